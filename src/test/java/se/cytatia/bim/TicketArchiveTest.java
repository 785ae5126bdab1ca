/*
 * Runs the ticket archive and ticket screens under Robolectric against the local TicketServer,
 * with a phone already registered and a trusted clock. A ticket either comes from a paid purchase
 * posted to the server, whose transaction id is then stored for fetching, or is written straight
 * into the database. The tests drive the archive's three tabs by pager position: 0 for active, 1
 * for inactive and 2 for used. They also drive the archive's dialogs, the ticket screen and the
 * server's status reports. Every activity opened is kept and torn down after the test, and the
 * last tests draw single ticket views on a recording Canvas.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.ticket.AztecImageView;
import se.cytatia.bim.ticket.DestinationTextView;
import se.cytatia.bim.ticket.TicketTemplateAnimationView;
import se.cytatia.bim.ticket.TicketValidTimerView;
import se.cytatia.bim.util.PrefUtil;
import standin.Billing;
import standin.TicketServer;

/** The ticket archive: paid tickets arrive, are activated and shown, used ones are deleted. */
@RunWith(RobolectricTestRunner.class)
public class TicketArchiveTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000L;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private DatabaseAdapter db;
    /**
     * Each controller opened, so closeScreens can take all of them down.
     */
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        BimSingletons.reset();
        TicketServer.start();
        // Registered and confirmed at the server, so the ticket entry goes straight to the
        // archive.
        RegisteredPhone.register(ctx, true);
        // The clock was synced with the server, whose clock is this machine's.
        PrefUtil.set_rt_utc_Pref(ctx, SystemClock.elapsedRealtime() - System.currentTimeMillis());
        // Marked trusted with no sync pending, to go with the offset just stored.
        PrefUtil.setClockCanBeTrusted(ctx, true);
        PrefUtil.setClockSyncNeeded(ctx, false);
        // Fetched after the reset, so it is this test's new instance.
        db = DatabaseAdapter.getInstance(ctx);
    }

    /** The archive listens to the store, and a ticket to the second ticker, through static lists:
     * the screens must leave as the app's would. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        // Runs anything the teardown posted before the next test resets the singletons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 600 polls 50 ms apart, about 30 seconds, with main-looper work run between them.
        // The assertion after the loop checks the condition one last time.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    /** The dashboard's ticket button on an English phone: the ticket part's entry, which routes to the archive. */
    private TicketArchiveActivity openArchive() throws Exception {
        Intent start = new Intent(ctx, RegisterActivity.class).setAction("se.cytatia.bim.ticketarchive.START")
                .putExtra("lang", "en");
        RegisterActivity register = open(RegisterActivity.class, start);
        // peek leaves the intent in place, so getNextStartedActivity below can still take it.
        await(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent archive = shadowOf(register).getNextStartedActivity();
        assertEquals(TicketArchiveActivity.class.getName(), archive.getComponent().getClassName());
        return open(TicketArchiveActivity.class, archive);
    }

    private static ListView tab(TicketArchiveActivity archive, int page) {
        ListFragment list = (ListFragment) archive.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return list.getListView();
    }

    private static void tapDialog(TicketArchiveActivity activity, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        // The archive's confirmation dialogs are DialogFragments tagged "fire Tickets".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fire Tickets");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Ticket ticket(String id, int status, long activatedUtc) {
        // The values are fixed. Only the id, status and activation time differ between callers,
        // and the UUID is "guid-" plus the id.
        return new Ticket.Builder().setTicketId(id).setTicketUUID("guid-" + id).setTypeName("Vuxen").setPrice("24")
                .setFrom("Malmö C").setTo("Lund C").setTypeIconId(1).setMinimumValidityDuration(30)
                .setExplicitValidityEndTime(-1).setActivationTimeStampUtc(activatedUtc).setUsesUtcTimeStamps(true)
                .addZone("1").setStatus(status).build();
    }

    /** The status reports that the server stand-in holds for a ticket ("kind@time"). */
    @SuppressWarnings("unchecked")
    private static java.util.List<String> reportsAtServer(String ticketId) throws Exception {
        // Reads TicketServer's private ticket map through reflection, then that ticket's
        // statusReports list.
        java.lang.reflect.Field tickets = TicketServer.class.getDeclaredField("tickets");
        tickets.setAccessible(true);
        Object serverTicket = ((java.util.Map<String, Object>) tickets.get(TicketServer.start())).get(ticketId);
        java.lang.reflect.Field reports = serverTicket.getClass().getDeclaredField("statusReports");
        reports.setAccessible(true);
        return (java.util.List<String>) reports.get(serverTicket);
    }

    /** One adult ticket bought and paid at the server, whose tickets the app has not fetched yet. */
    private void paidPurchase() throws Exception {
        // The app id and guid identify the phone. The answer's first field must be "0", and its
        // third field is the transaction id used below.
        String[] payment = RegisteredPhone.post("m=pw56&p0=" + PrefUtil.getApplicationAppidPref(ctx) + "&p1="
                + PrefUtil.getApplicationGuidPref(ctx) + "&p3=80000-81000&p4=48&p4=1&p4=0&p4=0&p5=&p6=F&p7=CARD");
        assertEquals("0", payment[0]);
        // Completes payment of that transaction.
        Billing.pay(payment[2]);
        // Stores the transaction id, so the app fetches its tickets when the archive opens.
        FetchedTicketsHandler.getInstance(ctx).addTransactionIdToDB(payment[2]);
    }

    @Test
    public void paidTicketIsActivatedShownThenUsedAndDeleted() throws Exception {
        paidPurchase();
        final TicketArchiveActivity archive = openArchive();
        // Waits for the paid ticket to appear in the inactive tab.
        await(() -> tab(archive, 1).getAdapter().getCount() == 1);
        assertEquals(0, tab(archive, 0).getAdapter().getCount());

        ListView inactive = tab(archive, 1);
        // The server's Swedish type name shows in the phone's language.
        assertEquals("Adult", ((TextView) inactive.getAdapter().getView(0, null, inactive)
                .findViewById(R.id.ticket_list_row_type)).getText().toString());
        // The activate button asks for confirmation first, and the positive button confirms.
        inactive.getAdapter().getView(0, null, inactive).findViewById(R.id.ticket_list_row_activate_button).performClick();
        tapDialog(archive, DialogInterface.BUTTON_POSITIVE);
        await(() -> tab(archive, 0).getAdapter().getCount() == 1 && tab(archive, 1).getAdapter().getCount() == 0);
        assertEquals(Ticket.TicketStatus.ACTIVE, db.getTickets().get(0).getStatus());
        final String id = db.getTickets().get(0).getTicketId();
        // Activation is reported to the server, and the single report must have kind "0".
        await(() -> reportsAtServer(id).size() == 1);
        assertTrue(reportsAtServer(id).get(0).startsWith("0@"));

        // Activation opens TicketActivity with the active-ticket action and the just-activated
        // flag.
        Intent open = shadowOf(archive).getNextStartedActivity();
        assertEquals(ctx.getString(R.string.start_ticket_activity_active_ticket_action_intent), open.getAction());
        assertTrue(open.getBooleanExtra(TicketActivity.EXTRA_JUST_ACTIVATED_TICKET, false));
        final TicketActivity shown = open(TicketActivity.class, open);
        ViewPager pager = (ViewPager) shown.findViewById(R.id.ticket_activity_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("ADULT", ((TextView) shown.findViewById(R.id.ticket_front_ticket_type_ticket_type)).getText().toString());
        final TicketValidTimerView countdown = (TicketValidTimerView) shown.findViewById(R.id.ticket_front_remaining_circle_clock);
        final long valid = db.getTickets().get(0).getActivationValidTime();
        // Within a minute of opening, the countdown must lie above valid − MIN and at most at
        // valid.
        await(() -> countdown.getCurentTimerValue() > valid - MIN);
        assertTrue(countdown.getCurentTimerValue() <= valid);
        // ac43 lets the ticket be: it stays and the screen stays open.
        Thread.sleep(300);
        // Runs the work posted during the pause before the test checks that the ticket was kept.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isFinishing());
        assertEquals(1, db.getTickets().size());

        // Its valid time runs out: it moves to the used tab, opens there, and can be deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(valid + MIN));
        await(() -> tab(archive, 2).getAdapter().getCount() == 1 && tab(archive, 0).getAdapter().getCount() == 0);
        assertEquals(Ticket.TicketStatus.CONSUMED, db.getTickets().get(0).getStatus());
        ListView used = tab(archive, 2);
        // An item click on a used ticket opens it in TicketActivity.
        used.performItemClick(used.getAdapter().getView(0, null, used), 0, 0);
        TicketActivity usedShown = open(TicketActivity.class, shadowOf(archive).getNextStartedActivity());
        assertEquals(1, ((ViewPager) usedShown.findViewById(R.id.ticket_activity_pager)).getAdapter().getCount());

        // A long press asks to delete the ticket, and confirming removes it from the tab and the
        // database.
        used.getOnItemLongClickListener().onItemLongClick(used, null, 0, 0);
        tapDialog(archive, DialogInterface.BUTTON_POSITIVE);
        await(() -> tab(archive, 2).getAdapter().getCount() == 0);
        assertTrue(db.getTickets().isEmpty());
    }

    /** The pager may detach a list and attach it again, which makes its view anew. */
    @Test
    public void aListWhoseViewIsMadeAgainShowsEachTicketOnce() throws Exception {
        paidPurchase();
        paidPurchase();
        // Two unactivated paid tickets and one used ticket activated two hours ago (120 × MIN).
        // After one activation each tab holds exactly one ticket.
        db.addTicket(ticket("USED1", Ticket.TicketStatus.CONSUMED.ordinal(), System.currentTimeMillis() - 120 * MIN));
        final TicketArchiveActivity archive = openArchive();
        await(() -> tab(archive, 1).getAdapter().getCount() == 2);
        ListView inactive = tab(archive, 1);
        inactive.getAdapter().getView(0, null, inactive).findViewById(R.id.ticket_list_row_activate_button).performClick();
        tapDialog(archive, DialogInterface.BUTTON_POSITIVE);
        await(() -> tab(archive, 0).getAdapter().getCount() == 1 && tab(archive, 1).getAdapter().getCount() == 1);

        android.support.v4.app.FragmentManager fm = archive.getSupportFragmentManager();
        for (int page = 0; page < 3; page++) {
            android.support.v4.app.Fragment list = fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
            // Each list is detached and attached again with every transaction executed, so its
            // view is made anew and must not list a ticket twice.
            fm.beginTransaction().detach(list).commit();
            fm.executePendingTransactions();
            fm.beginTransaction().attach(list).commit();
            fm.executePendingTransactions();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("page " + page, 1, tab(archive, page).getAdapter().getCount());
        }
    }

    @Test
    public void refusedActivationRemovesTheTicketWithTheServersMessage() throws Exception {
        // Inserted as active under an id that was never bought at the server, so the ticket
        // screen's check is refused.
        db.addTicket(ticket("UNKNOWN1", Ticket.TicketStatus.ACTIVE.ordinal(), System.currentTimeMillis()));
        Intent open = new Intent(ctx, TicketActivity.class)
                .setAction(ctx.getString(R.string.start_ticket_activity_active_ticket_action_intent))
                .putExtra(ctx.getString(R.string.bundle_curent_ticket_pos_key), 999666)
                .putExtra(TicketActivity.EXTRA_JUST_ACTIVATED_TICKET, true);
        final TicketActivity shown = open(TicketActivity.class, open);

        // The refusal finishes the ticket screen and starts BimGlobalDialogActivity with the
        // server's title and message.
        await(shown::isFinishing);
        Intent dialog = shadowOf(shown).getNextStartedActivity();
        assertEquals(BimGlobalDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Biljetten gäller inte", dialog.getStringExtra("title"));
        assertEquals("Biljetten finns inte hos oss och har tagits bort.", dialog.getStringExtra("message"));
        // The refused ticket is then deleted from the store.
        await(() -> db.getTickets().isEmpty());
    }

    /** Where a ticket view draws its bitmaps: the last target rectangle and the last offset. */
    private static class DrawnAt extends Canvas {
        /**
         * Every rectangle-target drawBitmap overwrites this, so it holds the last target drawn.
         */
        final android.graphics.Rect target = new android.graphics.Rect();
        final android.graphics.PointF offset = new android.graphics.PointF();

        @Override
        public void drawBitmap(Bitmap bitmap, android.graphics.Rect src, android.graphics.Rect dst,
                android.graphics.Paint paint) {
            target.set(dst);
        }

        /**
         * Offset drawing is ignored, and only rectangle targets are recorded.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, android.graphics.Paint paint) {
        }

        @Override
        public void translate(float dx, float dy) {
            // Only the last translation is kept.
            offset.set(dx, dy);
        }
    }

    /** The destination and the code set on views that are already laid out show at once. */
    @Test
    public void ticketViewsShowWhatIsSetAfterTheirLayout() {
        android.app.Activity host = Robolectric.setupActivity(android.app.Activity.class);
        DestinationTextView destination = new DestinationTextView(host);
        // Laid out first, so text set afterwards must show without another layout.
        destination.layout(0, 0, 400, 20);
        destination.setDestinationText("Lund C", "Lund");
        // Both names are upper-cased, with the second one in parentheses.
        assertEquals("LUND C (LUND)", destination.getText().toString());

        AztecImageView code = new AztecImageView(host, null);
        code.layout(0, 0, 300, 200);
        // Drawn once before a bitmap is set, so setting one afterwards must ask for a new draw.
        code.draw(new DrawnAt());
        code.setImageBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertTrue("redraw asked for", code.isDirty());
        DrawnAt shown = new DrawnAt();
        code.draw(shown);
        // A 20×20 bitmap fitted to the 300×200 view becomes 200×200 and is centered: (300 − 200) /
        // 2 = 50 on each side, so left is 50 and right is 250.
        assertEquals(new android.graphics.Rect(50, 0, 250, 200), shown.target);
    }

    /** Patterns turned 180 or 270 degrees move on the ticket. */
    @Test
    public void ticketPatternsTurned180Or270DegreesMove() {
        android.app.Activity host = Robolectric.setupActivity(android.app.Activity.class);
        // Each direction value gets a fresh pattern and view.
        for (int direction : new int[] {4, 6}) {
            TicketPattern pattern = new TicketPattern();
            pattern.addColor(0x336699);
            pattern.setAnimationDirection(direction);
            TicketTemplateAnimationView animation = new TicketTemplateAnimationView(host);
            animation.layout(0, 0, 480, 300);
            animation.setTemplate(pattern);
            shadowOf(Looper.getMainLooper()).idle();
            // pauseAnimation(false) is called before drawing, and the two draws that follow must
            // translate by different offsets.
            animation.pauseAnimation(false);
            DrawnAt frame = new DrawnAt();
            animation.draw(frame);
            android.graphics.PointF first = new android.graphics.PointF(frame.offset.x, frame.offset.y);
            animation.draw(frame);
            // A moving pattern translates to a different offset on the second draw.
            assertFalse("direction " + direction, first.equals(frame.offset.x, frame.offset.y));
        }
    }

    @Test
    public void ticketViewsTakeOneColourPatternsAndNarrowWidths() {
        android.app.Activity host = Robolectric.setupActivity(android.app.Activity.class);
        TicketPattern pattern = new TicketPattern();
        pattern.addColor(0x336699);
        TicketTemplateAnimationView animation = new TicketTemplateAnimationView(host);
        // A one-colour pattern is set without any layout.
        animation.setTemplate(pattern);
        shadowOf(Looper.getMainLooper()).idle();
        // The surfaceview variant takes the same pattern.
        new se.cytatia.bim.ticket.surfaceview.TicketTemplateAnimationView(host, null).setTemplate(pattern);

        DestinationTextView destination = new DestinationTextView(host);
        destination.setDestinationText("Helsingborg C", "Helsingborg");
        // At 5 pixels wide only the parenthesized second name remains.
        destination.layout(0, 0, 5, 20);
        assertEquals(" (HELSINGBORG)", destination.getText().toString());
    }

    @Test
    public void ticketViewsTakeAPatternWithoutColours() {
        android.app.Activity host = Robolectric.setupActivity(android.app.Activity.class);
        TicketTemplateAnimationView animation = new TicketTemplateAnimationView(host);
        // A pattern with no colours is set on both variants, and the test passes if nothing
        // throws.
        animation.setTemplate(new TicketPattern());
        shadowOf(Looper.getMainLooper()).idle();
        new se.cytatia.bim.ticket.surfaceview.TicketTemplateAnimationView(host, null).setTemplate(new TicketPattern());
    }
}
