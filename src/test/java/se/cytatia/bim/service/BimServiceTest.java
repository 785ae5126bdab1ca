/*
 * Runs BimService and the clock-sync parts under Robolectric, each test starting from reset
 * singletons, a running TicketServer and an app registered with its clock synced at
 * TicketRulesTest.T0. Intents from alarms and broadcasts reach the service through run(), which
 * creates it and delivers one start command, and results are awaited by polling preferences, the
 * database or shadow state through TicketRulesTest.await. Further tests cover ClockSyncScheduler's
 * failure report when offline and the TimeKeeper's server time after a reading taken earlier than
 * one already seen.
 */
package se.cytatia.bim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import se.cytatia.bim.BimSingletons;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.timekeeping.ClockSyncDispatcher;
import se.cytatia.bim.timekeeping.ClockSyncRequestAlarmDelayer;
import se.cytatia.bim.timekeeping.ClockSyncScheduler;
import se.cytatia.bim.timekeeping.NetworkStateChecker;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.timekeeping.TimeKeeperValues;
import se.cytatia.bim.util.PrefUtil;
import standin.TicketServer;

/** BimService's background work, as the alarms and the system's broadcasts start it. */
@RunWith(RobolectricTestRunner.class)
public class BimServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the server starts and registerAt writes the registration and
        // clock preferences.
        BimSingletons.reset();
        TicketServer.start();
        TicketRulesTest.registerAt(app, TicketRulesTest.T0);
    }

    private static void run(Intent intent) {
        // Start flags 0 and start id 1; this is the only start command delivered.
        Robolectric.buildService(BimService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void scheduledClockSyncRetrySetsTheServerTime() throws Exception {
        // The arguments are passed as they are; the test then takes the alarm this call scheduled
        // instead of waiting for it to fire.
        new ClockSyncRequestAlarmDelayer(app).doSyncAfterDelay(2, 30000);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The intent saved in the alarm's PendingIntent is delivered to the service, as the alarm
        // would deliver it.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        run(fired);

        // A nonzero time of last successful sync marks the sync as done; since the server clock
        // offset is 0, the deduced server time must then be within 5 s of local time.
        TicketRulesTest.await(() -> PrefUtil.getTimeOfLastSuccessfulSync(app) != 0);
        long deduced = BimConstants.getInstance().getTimeKeeper(app).getCurrentServerUtcTime();
        assertTrue(Math.abs(deduced - System.currentTimeMillis()) < 5000);
        assertTrue(BimConstants.getInstance().getTimeKeeper(app).canClockBeTrusted());
    }

    @Test
    public void offlineFailedSyncTellsThatNoRetryComes() {
        // Empty ids and real parts; the test only watches what the listener is told after the
        // attempt fails.
        ClockSyncScheduler scheduler = new ClockSyncScheduler(new ClockSyncDispatcher(ServerCommunicator.getInstance(),
                "", "", new TimeKeeperValues(app)), new NetworkStateChecker(app), new ClockSyncRequestAlarmDelayer(app));
        // A one-element array so the anonymous listener can write the reported wait.
        final long[] told = {0};
        scheduler.setListener(new ClockSyncScheduler.ClockSyncSchedulerListener() {
            public void onClockSyncFailed(int numRetries, long timeUntilNextAttempt) {
                told[0] = timeUntilNextAttempt;
            }

            public void onClockSyncSuccess(long st, long rt) {
            }
        });
        // No active network makes the device look offline, so the failure is reported with -1
        // instead of a time until the next attempt.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        scheduler.onClockSyncTookTooLong();

        assertEquals(-1, told[0]);
    }

    /** A reading taken a second earlier, as by another thread, counts as the clock going back. */
    @Test
    public void serverClockRunsOnAfterItWasSeenGoingBack() {
        TimeKeeper clock = BimConstants.getInstance().getTimeKeeper(app);
        // Two readings two minutes apart on the simulated clock, so the TimeKeeper has seen time
        // move forward.
        clock.getCurrentServerUtcTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        clock.getCurrentServerUtcTime();

        // The reading is dated a second earlier, after the later readings above; one more minute
        // later the server time must still be at least T0 plus the 2 + 1 minutes that passed.
        clock.deduceServerUTCTime(SystemClock.elapsedRealtime() - 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(clock.getCurrentServerUtcTime() >= TicketRulesTest.T0 + 3 * TicketRulesTest.MIN);

        long local = clock.getCurrentServerLocalTime();
        // Same check for local server time; after the backward reading the clock is reported as
        // untrusted.
        clock.deduceServerLocalTime(SystemClock.elapsedRealtime() - 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(clock.getCurrentServerLocalTime() >= local + TicketRulesTest.MIN);
        assertFalse(clock.canClockBeTrusted());
    }

    @Test
    public void receiverHandsBroadcastsOnAndConnectivitySendsStoredReports() throws Exception {
        DatabaseAdapter db = DatabaseAdapter.getInstance(app);
        // One stored report; the connectivity broadcast must start BimService, and running that
        // start sends the report so the table empties.
        db.addStatus(new StatusReportType("C1", "guid-C1", 1, TicketRulesTest.T0));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TicketRulesTest.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BimService.class.getName(), started.getComponent().getClassName());
        run(started);
        TicketRulesTest.await(() -> db.getStatusRepports().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TicketRulesTest.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, shadowOf(app).getNextStartedService().getAction());

        // Set to false first so the await proves the shutdown broadcast set it.
        PrefUtil.setShutdownHandled(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        TicketRulesTest.await(() -> PrefUtil.getShutdownHandled(app));
    }

    @Test
    public void serviceStopsForItsLatestStartOnly() throws Exception {
        // Two start commands with ids 1 and 2; the await requires the service's stopSelf id to
        // reach 2, the latest start.
        final BimService service = Robolectric.buildService(BimService.class, new Intent())
                .create().startCommand(0, 1).startCommand(0, 2).get();

        TicketRulesTest.await(() -> shadowOf(service).getStopSelfId() == 2);
    }
}
