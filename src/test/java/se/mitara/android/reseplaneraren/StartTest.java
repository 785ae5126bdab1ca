/*
 * Checks the launch path under Robolectric. The launch intent leads to SplashActivity, and a tap
 * on the splash's content hands over to MainActivity. Each of the dashboard's five entries then
 * starts its own screen, with extra checks on the ticket register intent and on the traffic-info
 * web view. A second test holds the splash's background wait on a paused executor. It shows that a
 * splash destroyed before the wait ends starts nothing.
 */
package se.mitara.android.reseplaneraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.bimguide.GuidePagerActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.stops.StopsActivity;
import se.mitara.android.reseplaneraren.timetables.TimetablesActivity;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;

/** The app's start: launcher, splash, dashboard and its five entries. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesDashboardAndEachEntryOpensItsScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // A tap skips the wait.
        assertTrue(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick());
        // getNextStartedActivity removes the intent from the shadow's queue, so each later call
        // sees only what was started after it.
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The guide intent started on first launch comes first in the queue and is taken by the
        // next assertion. The loop below therefore reads only the intents its own clicks start.
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The first launch opens the ticket guide over the dashboard, once.
        assertEquals(GuidePagerActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // entries and screens are parallel arrays: a click on entries[i] must start screens[i], so
        // reordering one without the other breaks the test.
        int[] entries = {R.id.main_travelplan_text, R.id.main_stops_text, R.id.main_timetables_text,
                R.id.main_tickets_text, R.id.main_traffic_info_text};
        Class<?>[] screens = {TravelplanActivity.class, StopsActivity.class, TimetablesActivity.class,
                RegisterActivity.class, WebActivity.class};
        for (int i = 0; i < entries.length; i++) {
            View entry = dashboard.findViewById(entries[i]);
            assertEquals(View.VISIBLE, entry.getVisibility());
            // A positive width and height shows that the entry was laid out with a size, not only
            // marked visible.
            assertTrue(entry.getWidth() > 0 && entry.getHeight() > 0);
            assertTrue(entry.performClick());
            Intent opened = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // The register screen is not built here; only the intent that would open it is
            // checked.
            if (screens[i] == RegisterActivity.class) {
                assertEquals("se.cytatia.bim.ticketarchive.START", opened.getAction());
                assertEquals(AppConfig.currentLanguage(), opened.getStringExtra("lang"));
            }
            if (screens[i] == WebActivity.class) {
                // The web screen is built from the very intent the dashboard started. This checks
                // that the URL_KEY extra reaches the WebView's last load, that saving form data is
                // off, and that the title comes from the traffic information string.
                Activity web = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
                WebView webView = (WebView) web.findViewById(R.id.webview);
                assertEquals(opened.getStringExtra(WebActivity.URL_KEY), shadowOf(webView).getLastLoadedUrl());
                assertFalse(webView.getSettings().getSaveFormData());
                assertEquals(dashboard.getString(R.string.traffic_information_title), web.getTitle().toString());
            }
        }
        // Leaving the app asks once for feedback.
        dashboard.onResume();
        // The platform calls onUserLeaveHint when the user leaves for another app, for example
        // with Home; calling it directly simulates that.
        dashboard.onUserLeaveHint();
        assertTrue(se.mitara.android.reseplaneraren.util.FeedbackPrompt.getInstance(dashboard).isShown());
    }

    @Test
    public void leavingTheSplashBeforeItsSecondOpensNoMainScreen() {
        // The splash's second is held until the splash is gone.
        PausedExecutorService wait = new PausedExecutorService();
        // overrideExecutor routes paused AsyncTask work onto this executor, so nothing queued
        // there runs until runAll. The splash's wait therefore cannot finish before destroy.
        ShadowPausedAsyncTask.overrideExecutor(wait);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.pause().stop().destroy();
        // runAll then lets the held work finish, and the looper idle delivers its result to the
        // destroyed splash, which must start no activity.
        wait.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
