/*
 * Tests the travel planner's info line against TravelServer's info records. One urgent record is
 * added to the server's shared list and removed in finally, so other tests see the list unchanged.
 * The first planner must show the ordinary message and open UrgentInfomessage for the urgent case.
 * A second planner, built after the stored fetch time is reset, must not open it again, and a tap
 * on its line must list both messages.
 */
package se.mitara.android.reseplaneraren.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.Screens.await;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;
import standin.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class InfoMessagesTest {

    /**
     * Waits, up to Screens.await's ten seconds, for the background fetch to fill the line, then
     * returns it.
     */
    static TextView line(TravelplanActivity planner) {
        TextView line = (TextView) planner.findViewById(R.id.main_info_message_text);
        await(() -> line.getText().length() > 0);
        return line;
    }

    @Test
    public void theInfoLineShowsTheCurrentMessagesAndAnUrgentOneOpensOnce() throws Exception {
        List<String[]> messages = TravelServer.start().records("info");
        // The True field and the case number 102 are what the popup checks below rely on; index 5
        // holds the message text.
        String[] urgent = {"info", "2020-01-01", "2099-12-31", "True", "102", "Malmö C: buses stop on Norra Vallgatan."};
        messages.add(urgent);
        try {
            TravelplanActivity planner = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
            assertEquals("Line 2: buses run every 15 minutes all day.", line(planner).getText().toString().trim());
            Intent popup = shadowOf(planner).getNextStartedActivity();
            assertEquals(UrgentInfomessage.class.getName(), popup.getComponent().getClassName());
            assertEquals(102, popup.getLongExtra("CASENO", 0));
            UrgentInfomessage shown = Robolectric.buildActivity(UrgentInfomessage.class, popup).setup().get();
            // The shown text ends with a space after the message, so the expected value appends
            // one.
            assertEquals(urgent[5] + " ", ((TextView) shown.findViewById(R.id.urgent_info_message_messagetext)).getText().toString());
            shown.findViewById(R.id.urgent_info_message_ok).performClick();
            assertTrue(shown.isFinishing());

            // The next fetch, a minute on, does not open it again; a tap lists every message.
            Application app = RuntimeEnvironment.getApplication();
            // Zeroing last_updated_infomessages makes the next planner fetch again instead of
            // reusing the last result.
            app.getSharedPreferences("prefs", 0).edit().putLong("last_updated_infomessages", 0).commit();
            TravelplanActivity again = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
            line(again).performClick();
            Intent all = shadowOf(again).getNextStartedActivity();
            assertEquals(InfoMessagesActivity.class.getName(), all.getComponent().getClassName());
            assertEquals(2, ((List<?>) all.getSerializableExtra("messages")).size());
            // No second intent follows the list, so the urgent popup for case 102 is not started
            // again.
            assertNull(shadowOf(again).getNextStartedActivity());
        } finally {
            messages.remove(urgent);
        }
    }
}
