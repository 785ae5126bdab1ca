/*
 * Runs BimGlobalDialogActivity under Robolectric and checks two ways it shows dialogs. The first
 * test starts it with the show-dialog action and title and message extras, expects the latest
 * AlertDialog to carry those texts, and expects the activity to finish after OK. The second test
 * shows a BimDialogFragment with an empty message over the activity. It checks that the positive
 * button reaches the callback and that no negative button is shown.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;

/** The ticket part's dialogs: the global error dialog and a dialog whose text may be empty. */
@RunWith(RobolectricTestRunner.class)
public class BimGlobalDialogActivityTest {

    @Test
    public void globalDialogShowsTheTextsAndClosesWithOk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BimGlobalDialogActivity.class)
                .setAction(BimGlobalDialogActivity.ACTION_SHOW_DIALOG)
                .putExtra("title", "Biljetten kan inte aktiveras").putExtra("message", "Försök igen senare.");
        BimGlobalDialogActivity activity = Robolectric.buildActivity(BimGlobalDialogActivity.class, intent).setup().get();
        // Idling the main looper runs the posted work, so the dialog exists before
        // getLatestAlertDialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alertDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Biljetten kan inte aktiveras", shadowOf(alertDialog).getTitle().toString());
        assertEquals("Försök igen senare.", shadowOf(alertDialog).getMessage().toString());
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK on the dialog is what finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDialogWithAnEmptyTextShowsAndAnswers() {
        // The purchase shows the server's customer information this way, which may be empty.
        BimGlobalDialogActivity activity = Robolectric.buildActivity(BimGlobalDialogActivity.class).setup().get();
        // A one-element array, so the anonymous listener can set a flag that the test reads
        // afterwards.
        final boolean[] positive = new boolean[1];
        // The empty string is the message under test.
        BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.dialog_default_ok, "", R.string.dialog_ok_label, 0);
        dialog.setCallback(new BimDialogFragmentListener() {
            public void onPositiveButton() {
                positive[0] = true;
            }

            public void onNegativeButton() {
            }

            public void onDismiss() {
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alertDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alertDialog.isShowing());
        // Only a positive label is given, so the negative button must not be visible.
        assertFalse(alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive click has reached the listener set on the fragment.
        assertTrue(positive[0]);
    }
}
