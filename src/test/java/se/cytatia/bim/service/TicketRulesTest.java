/*
 * Checks TicketHandler, StatusRepportHandler and TemplateHandler against the database, each test
 * starting from reset singletons, a running TicketServer and an app whose server clock reads T0.
 * Handlers are driven by registering listeners and then idling or advancing the Robolectric main
 * looper, so checks scheduled there run on simulated time; background sends are awaited by
 * polling. registerAt, active, await, T0 and MIN are shared with BimServiceTest.
 */
package se.cytatia.bim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.cytatia.bim.BimSingletons;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.util.PrefUtil;
import standin.TicketServer;

/** Ticket expiry, pattern validity and status reports, on the server clock the TimeKeeper keeps. */
@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {

    /** The server UTC time at the start of each test. */
    static final long T0 = 1577836800000L;
    /**
     * One minute in milliseconds.
     */
    static final long MIN = 60000L;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private DatabaseAdapter db;

    @Before
    public void setUp() throws Exception {
        BimSingletons.reset();
        TicketServer.start();
        registerAt(ctx, T0);
        db = DatabaseAdapter.getInstance(ctx);
    }

    /** An app registered at the ticket server whose clock was synced to the server at t. */
    static void registerAt(Context ctx, long t) throws Exception {
        // Posts straight to the server rather than through ServerCommunicator, then splits the
        // reply on 0x1E; field 0 is the status, fields 1 and 2 the app id and guid.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TicketServer.PORT
                + "/Konverter.ashx").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("m=rp36&p1=0701234567".getBytes(StandardCharsets.UTF_8));
        String[] answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\u001e");
        PrefUtil.setApplicationAppidPref(ctx, answer[1]);
        PrefUtil.setApplicationGuidPref(ctx, answer[2]);
        PrefUtil.setIsApplicationRegistredAndConfirmedPref(ctx, true);
        // Stores elapsed realtime minus t, so the TimeKeeper reads t now and t plus the elapsed
        // simulated time later, as the other tests assert (for example T0 + 3 minutes after three
        // minutes).
        PrefUtil.set_rt_utc_Pref(ctx, SystemClock.elapsedRealtime() - t);
        PrefUtil.setClockCanBeTrusted(ctx, true);
        PrefUtil.setClockSyncNeeded(ctx, false);
    }

    /**
     * An ACTIVE ticket whose guid is "guid-" plus the id, matching statusOf, valid for the given
     * minutes from activatedUtc with no explicit end time (-1).
     */
    static Ticket active(String id, long activatedUtc, long minutes) {
        return new Ticket.Builder().setTicketId(id).setTicketUUID("guid-" + id).setMinimumValidityDuration(minutes)
                .setExplicitValidityEndTime(-1).setActivationTimeStampUtc(activatedUtc)
                .setStatus(TicketStatus.ACTIVE.ordinal()).build();
    }

    /**
     * Up to 200 rounds of idling the main looper and sleeping 50 ms, about ten seconds; the final
     * assert evaluates the condition once more so a late success still passes.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    private String statusOf(String id) {
        return db.getTicketByGuid("guid-" + id).getStatus().name();
    }

    @Test
    public void expiredTicketBecomesUsedAndIsReported() throws Exception {
        // Activated 31 minutes before T0 with 30 minutes of validity, so it ended a minute ago;
        // registering the listener and idling runs the check that consumes it, notifies the
        // listener and sends the status report.
        db.addTicket(active("E1", T0 - 31 * MIN, 30));
        final int[] told = {0};
        TicketHandler.getInstance(ctx).registerForTicketState(new OnTicketStateChange() {
            @Override
            public void OnTicketStateChanged() {
                told[0]++;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("CONSUMED", statusOf("E1"));
        assertTrue(told[0] > 0);
        await(() -> db.getStatusRepports().isEmpty());
    }

    @Test
    public void nextExpiryCheckFollowsTheTicketThatEndsFirst() {
        // DAY ends 23 hours after T0 and SHORT 20 minutes after T0; advancing 21 minutes must
        // consume SHORT while DAY stays active, so the next check is scheduled for the earlier
        // end.
        db.addTicket(active("DAY", T0 - 60 * MIN, 24 * 60));
        db.addTicket(active("SHORT", T0, 20));
        TicketHandler.getInstance(ctx).registerForTicketState(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACTIVE", statusOf("SHORT"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));

        assertEquals("CONSUMED", statusOf("SHORT"));
        assertEquals("ACTIVE", statusOf("DAY"));
    }

    @Test
    public void onlyTheSentStatusReportsAreDeleted() throws Exception {
        // S1 goes through the handler while S2 is written straight to the database; only S1 is
        // deleted by that send, and S2 stays until the explicit check sends it.
        StatusRepportHandler.getInstance(ctx).registerTicketStatus(new StatusReportType("S1", "guid-S1", 0, T0));
        db.addStatus(new StatusReportType("S2", "guid-S2", 1, T0 + MIN));

        await(() -> db.getStatusRepports().size() < 2);
        List<StatusReportType> left = db.getStatusRepports();
        assertEquals(1, left.size());
        assertEquals("S2", left.get(0).getTicketId());

        StatusRepportHandler.getInstance(ctx).checkIfThereIsStatusReportToReport();
        await(() -> db.getStatusRepports().isEmpty());
    }

    private static TicketPattern pattern(int color, long start, long end) {
        TicketPattern p = new TicketPattern();
        p.addColor(color);
        p.setValidTime(new ValidTime(start, end));
        return p;
    }

    @Test
    public void ticketIsToldWhenNoValidPatternIsLeft() {
        // The first pattern ended 10 minutes before T0 and the second is valid until a minute
        // after, so registration reports color 2; after two more minutes neither is valid and the
        // listener gets null.
        db.bulkInsertTicketTemplate(new ArrayList<TicketPattern>(Arrays.asList(
                pattern(1, T0 - 20 * MIN, T0 - 10 * MIN), pattern(2, T0 - 10 * MIN, T0 + MIN))));
        final List<TicketPattern> told = new ArrayList<TicketPattern>();
        OnTemplateStateChange first = told::add;
        TemplateHandler templates = TemplateHandler.getInstance(ctx);
        templates.registerForTemplateStatusChange(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) told.get(told.size() - 1).getColorList().get(0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(told.get(told.size() - 1));

        templates.removeForTemplateStatusChange(first);
        // Starts non-null so assertNull proves the new listener was actually called on
        // registration.
        final TicketPattern[] later = {pattern(0, 0, 0)};
        templates.registerForTemplateStatusChange(p -> later[0] = p);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(later[0]);
        assertSame(null, templates.getActiveTempate());
    }

    @Test
    public void everyTicketIsToldWhenThereIsNoPattern() {
        // No patterns are stored, so each listener gets null, in the order they were registered.
        final List<String> told = new ArrayList<String>();
        TemplateHandler templates = TemplateHandler.getInstance(ctx);
        templates.registerForTemplateStatusChange(p -> told.add("first " + p));
        templates.registerForTemplateStatusChange(p -> told.add("second " + p));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("first null", "second null"), told);
    }

    @Test
    public void ticketListsStoredTogetherAreBothKept() throws Exception {
        TicketHandler tickets = TicketHandler.getInstance(ctx);
        // Two separate calls in a row; both tickets must end up stored, and the test awaits this
        // rather than checking at once.
        tickets.addTicketListToDb(Arrays.asList(active("L1", T0, 20)));
        tickets.addTicketListToDb(Arrays.asList(active("L2", T0, 20)));

        await(() -> db.getTicketByGuid("guid-L1") != null && db.getTicketByGuid("guid-L2") != null);
    }
}
