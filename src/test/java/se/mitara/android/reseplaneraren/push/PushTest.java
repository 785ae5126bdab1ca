/*
 * Tests push subscriptions and delivered push messages. The first test creates a subscription
 * through PushActivity and NewPrenumerationActivity, which talk to TravelServer in the background.
 * It then builds fresh screens, which shows that the list, the subscription's lines and the
 * removals come from the server and not from screen state. The second test delivers a message
 * bundle through NotificationsManager.deliver and checks that the posted notification opens
 * MainActivity with the message in a dialog. It then unchecks push in the preferences and checks
 * that a further delivery posts nothing.
 */
package se.mitara.android.reseplaneraren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.Screens.await;
import static se.mitara.android.reseplaneraren.Screens.pick;
import static se.mitara.android.reseplaneraren.Screens.stop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.microsoft.windowsazure.notifications.NotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.MainActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import standin.TravelServer;

/** Push subscriptions against the travel server's stand-in, and pushed messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Waits, up to Screens.await's ten seconds, until the list has an adapter holding exactly rows
     * items, which covers a background load still in flight. Zero is a valid target for an empty
     * list.
     */
    static ListView loaded(Activity screen, int rows) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void addingListingAndRemovingASubscriptionRoundTripsThroughTheStandIn() throws Exception {
        TravelServer.start();
        PushActivity push = Robolectric.buildActivity(PushActivity.class).setup().get();
        loaded(push, 0);
        shadowOf(push).clickMenuItem(R.id.menu_search);
        IntentForResult add = shadowOf(push).getNextStartedActivityForResult();
        // The new subscription's sequence number is passed in as extra_seq. It is 2 here, and the
        // same value later comes back as the seq of the listed row.
        assertEquals(2, add.intent.getIntExtra("extra_seq", 0));

        NewPrenumerationActivity form = Robolectric.buildActivity(NewPrenumerationActivity.class, add.intent).setup().get();
        pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
        pick(form, R.id.travelplan_stopfieldto, stop("80140", "Malmö Hyllie"));
        ((EditText) form.findViewById(R.id.subscription_start_time)).setText("07:00");
        ((EditText) form.findViewById(R.id.subscription_end_time)).setText("08:00");
        shadowOf(form).clickMenuItem(R.id.menu_search);
        // Saving goes to the server in the background, so the test waits for the form to finish
        // before handing its result to PushActivity.
        await(form::isFinishing);
        shadowOf(push).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());

        // A freshly built PushActivity shows that the server stored the subscription; it was not
        // only kept in the first screen.
        PushActivity again = Robolectric.buildActivity(PushActivity.class).setup().get();
        ListView list = loaded(again, 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Malmö C - Malmö Hyllie", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // Only a start and an end time were entered, and the subtitle shows those times with the
        // weekdays Mon to Fri.
        assertEquals("07:00 - 08:00 Mon, Tue, Wed, Thu, Fri", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());

        // Its lines: line 2 leaves Malmö C every quarter hour; one removed stays removed.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals("2", open.getStringExtra("seq"));
        PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class, open).setup().get();
        // The subscription has five lines. Tapping the first row's refresh view removes one, and a
        // newly built detail screen also shows four, so the removal reached the server.
        ListView lines = loaded(detail, 5);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.refresh).performClick();
        loaded(detail, 4);
        loaded(Robolectric.buildActivity(PushDetailActivity.class, open).setup().get(), 4);

        // The row came from getView on the adapter of again, so its refresh view deletes the
        // subscription. After that, both again and a new PushActivity list none.
        row.findViewById(R.id.refresh).performClick();
        loaded(again, 0);
        loaded(Robolectric.buildActivity(PushActivity.class).setup().get(), 0);
    }

    @Test
    public void aPushedMessageOpensTheDashboardWithItAndNothingIsPostedWithPushOff() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle message = new Bundle();
        message.putString("message", "Line 2 is late");
        // deliver returns true for the bundle, and exactly one notification is then posted, with
        // the app icon as its small icon.
        assertTrue(NotificationsManager.deliver(app, message));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.drawable.icon, posted.getSmallIcon().getResId());
        // A pending intent can hold several intents, and the last one is the activity that opens,
        // here MainActivity.
        Intent[] opens = shadowOf(posted.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, open).setup();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Line 2 is late", shadowOf(shown).getMessage().toString());

        PushPreferencesActivity settings = Robolectric.buildActivity(PushPreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.push_preferences_container);
        ((CheckBoxPreference) fragment.findPreference(AppConfig.PUSH_ENABLED_KEY)).setChecked(false);
        // With the push-enabled box unchecked, a delivery still returns true, but the manager
        // still holds only the first notification.
        message.putString("message", "Line 5 is late");
        assertTrue(NotificationsManager.deliver(app, message));
        assertEquals(1, shadowOf(manager).size());
    }
}
