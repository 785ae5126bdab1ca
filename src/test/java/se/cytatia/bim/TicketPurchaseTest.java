/*
 * Drives ticket buying end to end under Robolectric: the register entry, the purchase screen, the
 * payment page, PIN entry, the confirmation, the receipt mail and the ticket archive. Robolectric
 * only records activity starts, so awaitStarted catches each recorded intent, the test builds the
 * next activity from it, and receiveResult hands results back to the caller. Much of the work is
 * asynchronous, so await runs the main looper and sleeps until a condition holds. setUp resets
 * shared singletons and starts TicketServer before every test, and the paid cases call Billing.pay
 * with the stored transaction id.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.CardAuthFragment;
import se.cytatia.bim.fragment.TicketPurchaseFragment;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;
import standin.Billing;
import standin.TicketServer;

/** Buying tickets: the purchase screen, the payment page, PIN, confirmation and receipt. */
@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseTest {

    /**
     * Application context used for intents, string resources, preferences and the ticket database
     * in every test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears singletons so tickets, cards and preferences from one test do not leak into the
        // next.
        BimSingletons.reset();
        TicketServer.start();
    }

    /**
     * Polls a condition, running posted main-thread work between checks, and fails the test if it
     * never becomes true.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds of sleep; each round first runs queued
        // looper tasks so posted UI updates can satisfy the condition.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The final check turns a timeout into a failure with the message "timed out" instead of
        // letting the test go on.
        assertTrue("timed out", condition.call());
    }

    /** A journey's "buy ticket" (key: its first and last stop): the ticket part's entry with the purchase action. */
    private TicketPurchaseActivity startPurchase(String journeyTicketKey) throws Exception {
        // The START action and JourneyTicketKey extra ask RegisterActivity to begin a purchase;
        // "sv" selects Swedish, which is why later assertions compare Swedish texts.
        Intent start = new Intent(ctx, RegisterActivity.class).setAction("se.cytatia.bim.ticketpurchase.START")
                .putExtra("lang", "sv").putExtra("JourneyTicketKey", journeyTicketKey);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, start).setup().get();
        // RegisterActivity only records its start of TicketPurchaseActivity, so the purchase
        // activity is built here from that recorded intent.
        final TicketPurchaseActivity purchase = Robolectric.buildActivity(TicketPurchaseActivity.class,
                awaitStarted(register, TicketPurchaseActivity.class).intent).setup().get();
        // The screen is ready only once the purchase fragment is in the content container and
        // resumed.
        await(() -> shownIn(purchase, R.id.ticket_purchase_bim_fragment_content) instanceof TicketPurchaseFragment);
        return purchase;
    }

    private static Fragment shownIn(FragmentActivity activity, int container) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        // Returns null both when the container is empty and when its fragment is not resumed yet,
        // so instanceof checks inside await stay false until the fragment is live.
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    /** Adds one adult ticket and taps Buy. */
    private static View buyOneTicket(TicketPurchaseActivity purchase) {
        View screen = shownIn(purchase, R.id.ticket_purchase_bim_fragment_content).getView();
        ListView types = (ListView) screen.findViewById(R.id.ticket_purchase_ticket_type_list);
        // Asks the adapter for a fresh view of row 0 and clicks its plus control, adding one
        // ticket of the first type.
        types.getAdapter().getView(0, null, types).findViewById(R.id.ticket_purchase_type_row_plus).performClick();
        screen.findViewById(R.id.ticket_purchase_buy_button).performClick();
        return screen;
    }

    /**
     * Waits for the next recorded start, consumes it and checks which activity it targets.
     */
    private static IntentForResult awaitStarted(final Activity activity, Class<?> started) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Unlike peek, get removes the start from the queue, so the next call sees the following
        // start.
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Compares full class names, so a flow that opens the wrong screen fails here instead of
        // later.
        assertEquals(started.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    private static void tapDialog(FragmentActivity activity, String tag, int button) throws Exception {
        // Lets a just-committed dialog fragment show before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Runs whatever the button click posted, so callers see its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterPin(FragmentActivity activity, int container, String pin) throws Exception {
        View pinView = shownIn(activity, container).getView();
        ((EditText) pinView.findViewById(R.id.card_manager_security_pin_view_enter_pin)).setText(pin);
        pinView.findViewById(R.id.card_manager_security_confirm_button).performClick();
        // Each PIN confirmation raises a dialog tagged "fire Tickets"; its positive button is
        // tapped so the flow goes on.
        tapDialog(activity, "fire Tickets", DialogInterface.BUTTON_POSITIVE);
    }

    /** New card: Buy opens the payment page, which the billing stand-in ends at /declined. */
    private IntentForResult payOnProviderPage(TicketPurchaseActivity purchase) throws Exception {
        buyOneTicket(purchase);
        // Buy with no stored card opens TicketPurchasePSPActivity with the page address in the
        // extra named by bundle_psp_url_key.
        IntentForResult psp = awaitStarted(purchase, TicketPurchasePSPActivity.class);
        String url = psp.intent.getStringExtra(ctx.getString(R.string.bundle_psp_url_key));
        TicketPurchasePSPActivity page = Robolectric.buildActivity(TicketPurchasePSPActivity.class, psp.intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.ticket_purchase_webview);
        // The payment activity must load exactly the address it was given.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The browser's part: the form on the page is sent with a card, and the next page starts.
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("psp/declined"));
        // Builds the form's target relative to the page address, keeping the page's query and
        // adding a card number, expiry and CVC as a browser would send them.
        URL sent = new URL(new URL(url), "psp/declined?" + new URL(url).getQuery() + "&card=4111111111111111&valid=12/30&cvc=123");
        // Fetching the address makes TicketServer see the submission before the WebView is told
        // the new page started.
        sent.openStream().readAllBytes();
        // Feeds the declined address to the page's WebViewClient, which is what makes the payment
        // activity end.
        shadowOf(web).getWebViewClient().onPageStarted(web, sent.toString(), null);

        // The payment activity finishes as soon as the declined page starts.
        assertTrue(page.isFinishing());
        // Returns the payment activity's own result code to the purchase, as when it closes.
        shadowOf(purchase).receiveResult(psp.intent, shadowOf(page).getResultCode(), null);
        // Even an unpaid purchase goes on to the confirmation screen.
        return awaitStarted(purchase, TicketPurchaseConfirmActivity.class);
    }

    /** The billing stand-in takes the payment that Buy started: the purchase goes on to its confirmation. */
    private IntentForResult paidByBilling(TicketPurchaseActivity purchase) throws Exception {
        IntentForResult psp = awaitStarted(purchase, TicketPurchasePSPActivity.class);
        // The transaction id is stored in preferences when Buy starts the payment.
        Billing.pay(PrefUtil.getTransactionId(ctx));
        // Delivers OK_RESULT_CODE as the payment page would after a completed payment.
        shadowOf(purchase).receiveResult(psp.intent, TicketPurchaseActivity.OK_RESULT_CODE, null);
        IntentForResult confirm = awaitStarted(purchase, TicketPurchaseConfirmActivity.class);
        return confirm;
    }

    @Test
    public void newCardPurchaseReachesTheProviderPageAndEndsUnpaid() throws Exception {
        // Registers the phone before the purchase begins.
        RegisteredPhone.register(ctx, true);
        // "80000-81000" is the journey from Malmö C to Lund C, as the destination text below
        // shows.
        TicketPurchaseActivity purchase = startPurchase("80000-81000");
        View screen = shownIn(purchase, R.id.ticket_purchase_bim_fragment_content).getView();
        assertEquals("Lund C", ((TextView) screen.findViewById(R.id.ticket_purchase_to_txt)).getText().toString());
        // Malmö to Lund crosses two zones: a return ticket is offered, and one adult ticket costs two zones.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ticket_purchase_return_ticket_layout).getVisibility());

        IntentForResult confirm = payOnProviderPage(purchase);
        // Both stops lie in different zones, so one adult ticket costs two zones, 48 kr.
        assertEquals("48 kr", ((TextView) screen.findViewById(R.id.ticket_purchase_total_price)).getText().toString());

        final TicketPurchaseConfirmActivity done = Robolectric.buildActivity(TicketPurchaseConfirmActivity.class,
                confirm.intent).setup().get();
        final TextView title = (TextView) done.findViewById(R.id.ticket_purchase_fragment_title);
        await(() -> title.getText().length() > 0);
        // A declined payment titles the confirmation "Betalningen genomfördes inte" and shows the
        // failed icon.
        assertEquals("Betalningen genomfördes inte", title.getText().toString());
        assertEquals(R.drawable.payment_confirmation_failed,
                shadowOf(((android.widget.ImageView) done.findViewById(R.id.ticket_purchase_confirm_icon)).getDrawable())
                        .getCreatedFromResId());
        // With nothing bought the link to the ticket list stays hidden and the database holds no
        // ticket.
        assertEquals(View.INVISIBLE, done.findViewById(R.id.ticket_purchase_confirm_list_button).getVisibility());
        assertTrue(DatabaseAdapter.getInstance(ctx).getTickets().isEmpty());
    }

    @Test
    public void savedCardAsksThePinAgainAfterReregisteringAndWrongPinsCountDown() throws Exception {
        // The phone is registered with false here, unlike the other purchase tests.
        RegisteredPhone.register(ctx, false);
        CreditCardInfo card = new CreditCardInfo();
        card.setName("Mitt kort");
        card.setPanHash("hash-1");
        card.setCreditCardMaskedNumber("**** 1111");
        card.setCreditCardType("VISA");
        card.setActive(true);
        // Stores a saved card by its PAN hash, so Buy uses it instead of the payment page.
        CreditCardHandler.getInstance(ctx).addPanHash(card);
        // A stored four-digit PIN makes the purchase ask for it before paying with the saved card.
        PrefUtil.setAutheticationPinCode(ctx, "1234");
        int content = R.id.ticket_purchase_bim_fragment_content;

        TicketPurchaseActivity purchase = startPurchase("80000-81000");
        View screen = buyOneTicket(purchase);
        // The card spinner preselects the saved card.
        assertEquals("hash-1", ((CreditCardInfo) ((Spinner) screen.findViewById(R.id.ticket_purchase_credit_card_spinner))
                .getSelectedItem()).getPanHash());
        // Buy with a saved card swaps the purchase fragment for the PIN fragment.
        await(() -> shownIn(purchase, content) instanceof CardAuthFragment);

        // Right PIN, but the server no longer knows the phone: it is registered again, and the
        // stored card's PIN is asked again.
        View pinView = shownIn(purchase, content).getView();
        ((EditText) pinView.findViewById(R.id.card_manager_security_pin_view_enter_pin)).setText("1234");
        pinView.findViewById(R.id.card_manager_security_confirm_button).performClick();
        // A correct PIN leads to the "unregistered" dialog.
        await(() -> purchase.getSupportFragmentManager().findFragmentByTag("unregistered") != null);
        tapDialog(purchase, "unregistered", DialogInterface.BUTTON_POSITIVE);
        IntentForResult reregister = awaitStarted(purchase, RegisterActivity.class);
        // Returning RESULT_OK from the recorded RegisterActivity start brings the PIN fragment
        // back.
        shadowOf(purchase).receiveResult(reregister.intent, Activity.RESULT_OK, null);
        await(() -> shownIn(purchase, content) instanceof CardAuthFragment);

        // Each wrong PIN raises the stored retry count by one, from 1 to 2.
        enterPin(purchase, content, "1111");
        assertEquals(1, PrefUtil.getAutheticationPinCodeRetries(ctx));
        enterPin(purchase, content, "2222");
        assertEquals(2, PrefUtil.getAutheticationPinCodeRetries(ctx));
        // The third wrong PIN ends PIN entry: the purchase screen returns, every saved PAN hash is
        // removed and the stored PIN is no longer four characters long.
        enterPin(purchase, content, "3333");
        await(() -> shownIn(purchase, content) instanceof TicketPurchaseFragment);
        assertTrue(CreditCardHandler.getInstance(ctx).getPanHash().isEmpty());
        assertFalse(PrefUtil.getAutheticationPinCode(ctx).length() == 4);

        // The PIN screen reached from the confirmation also leaves after the third wrong PIN.
        PrefUtil.setAutheticationPinCode(ctx, "1234");
        // Builds the PIN activity reached from the confirmation with a plain intent, so it uses
        // its own fragment container.
        TicketPurchaseCardAuthActivity auth = Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class,
                new Intent(ctx, TicketPurchaseCardAuthActivity.class)).setup().get();
        int authContent = R.id.ticket_purchase_card_auth_activity_bim_fragment_content;
        for (String pin : new String[] {"1111", "2222", "3333"}) {
            enterPin(auth, authContent, pin);
        }
        // After three wrong PINs this activity finishes with EXIT_RESULT_CODE for its caller.
        assertTrue(auth.isFinishing());
        assertEquals(TicketPurchaseActivity.EXIT_RESULT_CODE, shadowOf(auth).getResultCode());
    }

    @Test
    public void paidPurchaseStoresTheTicketsAndMailsTheReceipt() throws Exception {
        RegisteredPhone.register(ctx, true);
        // "80000-80120" runs from Malmö C to Malmö Triangeln within one zone.
        TicketPurchaseActivity purchase = startPurchase("80000-80120");
        View screen = buyOneTicket(purchase);
        // Within Malmö: one zone, no return ticket.
        assertEquals(View.GONE, screen.findViewById(R.id.ticket_purchase_return_ticket_layout).getVisibility());
        // Pays through Billing and waits for the confirmation start.
        IntentForResult confirm = paidByBilling(purchase);

        final TicketPurchaseConfirmActivity done = Robolectric.buildActivity(TicketPurchaseConfirmActivity.class,
                confirm.intent).setup().get();
        final View archive = done.findViewById(R.id.ticket_purchase_confirm_list_button);
        // The archive link becomes visible once the bought ticket is stored.
        await(() -> archive.getVisibility() == View.VISIBLE);
        assertEquals("Malmö C", DatabaseAdapter.getInstance(ctx).getTickets().get(0).getFrom());
        assertEquals("Malmö Triangeln", DatabaseAdapter.getInstance(ctx).getTickets().get(0).getTo());
        // One zone for one adult costs 24 kr, half the two-zone price.
        assertEquals("24 kr", ((TextView) screen.findViewById(R.id.ticket_purchase_total_price)).getText().toString());
        // A paid purchase also leaves eight ticket patterns in the database.
        assertEquals(8, DatabaseAdapter.getInstance(ctx).getTicketPatterns().size());

        // Receipt: a malformed address is refused at once, a valid one is sent.
        done.findViewById(R.id.ticket_purchase_send_receipt).performClick();
        IntentForResult receipt = awaitStarted(done, SendReceiptActivity.class);
        final SendReceiptActivity mail = Robolectric.buildActivity(SendReceiptActivity.class, receipt.intent).setup().get();
        EditText address = (EditText) mail.findViewById(R.id.set_email_input);
        // An address without a top-level domain is refused at once: the mail screen stays open and
        // no "save email" dialog appears.
        address.setText("anna@example");
        clickSend(mail);
        assertFalse(mail.isFinishing());
        assertTrue(mail.getSupportFragmentManager().findFragmentByTag("save email") == null);

        address.setText("anna@example.se");
        clickSend(mail);
        // A valid address raises the "save email" dialog; the negative button closes it.
        await(() -> mail.getSupportFragmentManager().findFragmentByTag("save email") != null);
        tapDialog(mail, "save email", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mail.isFinishing());
        // The mail screen ends with RESULT_OK and a result intent, which the confirmation receives
        // and shows as the receipt address.
        assertEquals(Activity.RESULT_OK, shadowOf(mail).getResultCode());
        shadowOf(done).receiveResult(receipt.intent, Activity.RESULT_OK, shadowOf(mail).getResultIntent());
        assertEquals("anna@example.se",
                ((TextView) done.findViewById(R.id.ticket_purchase_receipt_email)).getText().toString());

        // "To my tickets": the archive opens on the inactive tickets, where the bought one is.
        archive.performClick();
        // Tapping the archive link ends the confirmation; its result code goes back to the
        // purchase, which then opens the ticket archive.
        shadowOf(purchase).receiveResult(confirm.intent, shadowOf(done).getResultCode(), null);
        IntentForResult tickets = awaitStarted(purchase, TicketArchiveActivity.class);
        // page_to_show 1 opens the archive on the second page, that of inactive tickets.
        assertEquals(1, tickets.intent.getIntExtra("page_to_show", 0));
        TicketArchiveActivity list = Robolectric.buildActivity(TicketArchiveActivity.class, tickets.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Pager fragments are found by their "android:switcher:" tag, made of the pager id and
        // page index 1.
        ListView inactive = ((ListFragment) list.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getListView();
        // The single bought ticket, not activated yet, is the only row on that page.
        assertEquals(1, inactive.getAdapter().getCount());
    }

    @Test
    public void paidReturnTicketPurchaseStoresATicketEachWay() throws Exception {
        RegisteredPhone.register(ctx, true);
        TicketPurchaseActivity purchase = startPurchase("80000-81000");
        View screen = shownIn(purchase, R.id.ticket_purchase_bim_fragment_content).getView();
        // Checking the return box before Buy doubles the two-zone price: 2 × 48 = 96 kr.
        screen.findViewById(R.id.ticket_purchase_return_ticket_checkbox).performClick();
        buyOneTicket(purchase);
        assertEquals("96 kr", ((TextView) screen.findViewById(R.id.ticket_purchase_total_price)).getText().toString());
        IntentForResult confirm = paidByBilling(purchase);
        final TicketPurchaseConfirmActivity done = Robolectric.buildActivity(TicketPurchaseConfirmActivity.class,
                confirm.intent).setup().get();
        await(() -> done.findViewById(R.id.ticket_purchase_confirm_list_button).getVisibility() == View.VISIBLE);

        List<String> bought = new ArrayList<>();
        for (Ticket ticket : DatabaseAdapter.getInstance(ctx).getTickets()) {
            bought.add(ticket.getFrom() + " - " + ticket.getTo() + " " + ticket.getPrice());
        }
        // Sorting makes the comparison independent of the order in which the two tickets were
        // stored.
        Collections.sort(bought);
        // One ticket each way, each with half of the 96 kr total.
        assertEquals("[Lund C - Malmö C 48, Malmö C - Lund C 48]", bought.toString());
    }

    @Test
    public void confirmationStaysThroughARotation() throws Exception {
        RegisteredPhone.register(ctx, true);
        ActivityController<TicketPurchaseConfirmActivity> confirm = Robolectric.buildActivity(
                TicketPurchaseConfirmActivity.class, new Intent(ctx, TicketPurchaseConfirmActivity.class)).setup();
        TicketPurchaseConfirmActivity before = confirm.get();

        // Recreating destroys the confirmation and builds a new one from the same intent, as a
        // rotation does.
        confirm.recreate();

        // The rotation must not end the confirmation screen; neither instance is finishing.
        assertFalse(before.isFinishing());
        assertFalse(confirm.get().isFinishing());
    }

    /** The send item of the action bar, as a tap on it reaches the activity. */
    private static void clickSend(SendReceiptActivity mail) {
        // Runs pending looper work so the action bar item exists before it is found in the decor
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        mail.getWindow().getDecorView().findViewById(R.id.ic_register_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
