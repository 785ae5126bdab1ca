/*
 * Drives ServerCommunicator's asynchronous messages against a local TicketServer started before
 * each test, collecting each reply in an Answer listener. Tests go through send, data or
 * errorTitle, which hand a fresh Answer to the message lambda and then spin the Robolectric main
 * looper until a callback marks it done. register() must run before any message that needs appId
 * and guid, and it reads the activation code the server logged. Further tests check that the
 * message queue keeps going after listener-less and cancelled messages, that SHExecutor sends
 * credentials and encodes params, and that BimHostVerifier rejects a certificate naming another
 * host.
 */
package se.cytatia.bim.http.model.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.SwishPayment;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.http.BimHostVerifier;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHExecutor;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.model.GetAgreementModel;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import standin.Billing;
import standin.TicketServer;

/** Each message that a ticket job sends, through ServerCommunicator to the ticket server's stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommunicatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests fetch ServerCommunicator through getInstance rather than constructing it, so every
     * message in a test goes through the same instance.
     */
    private final ServerCommunicator sc = ServerCommunicator.getInstance();
    private TicketServer server;
    /**
     * Set only by register(); tests that skip registration pass empty strings in their place.
     */
    private String appId;
    private String guid;

    /**
     * Records the last callback. done is set by all three callbacks, so a cancelled message also
     * ends await, leaving data and error both null. The fields are volatile so writes made on
     * another thread are seen by the thread polling in await.
     */
    static class Answer implements OnHttpModelControlListener {
        volatile Object data;
        volatile SHError error;
        volatile boolean done;

        @Override
        public void onData(Object data, Object extra) {
            this.data = data;
            done = true;
        }

        @Override
        public void onError(SHError e) {
            error = e;
            done = true;
        }

        @Override
        public void onCancel() {
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Starts the server before each test; tests then read server-side values such as the last
        // logged code through this handle.
        server = TicketServer.start();
    }

    /**
     * Returns a new stream on each call, so each message built with keystore() is given its own
     * stream.
     */
    private InputStream keystore() {
        return app.getResources().openRawResource(R.raw.keystore);
    }

    /** Sends from the main thread, as the screens do, and waits for the answer. */
    private Answer send(Consumer<Answer> message) throws Exception {
        Answer a = new Answer();
        message.accept(a);
        return await(a);
    }

    /**
     * Tries up to 200 rounds of idling the main looper and sleeping 20 ms, about four seconds plus
     * the looper work. Idling is what lets callbacks posted to the main thread run, so without it
     * done could never turn true for main-thread listeners.
     */
    private static Answer await(Answer a) throws Exception {
        for (int i = 0; i < 200 && !a.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", a.done);
        return a;
    }

    private Object data(Consumer<Answer> message) throws Exception {
        Answer a = send(message);
        // The error's label is the assertion message, so a failing test shows the title the server
        // sent; the conditional avoids dereferencing a null error.
        assertNull(a.error == null ? null : a.error.getLabel(), a.error);
        return a.data;
    }

    /**
     * Fails the test if the message succeeded, and returns the error title for comparison with the
     * server's text.
     */
    private String errorTitle(Consumer<Answer> message) throws Exception {
        Answer a = send(message);
        assertNotNull(a.error);
        return a.error.getLabel();
    }

    /**
     * Two steps in this order: phone registration gives the ids, then the activation code the
     * server logged for that registration confirms them.
     */
    private void register() throws Exception {
        RegisterPhone rp = (RegisterPhone) data(a -> sc.registerPhoneAsync("0701112233", a, keystore()));
        appId = rp.getAppId();
        guid = rp.getAppGuid();
        data(a -> sc.registerActivationCodeAsync(appId, guid, server.lastLoggedCode(), a, keystore()));
    }

    /**
     * Uses a fixed e-mail and the same route string as getTicketTypesAsync; the counts are per
     * ticket type in the order the types list gives, and the two false flags are passed as they
     * are.
     */
    private PreparePayment prepare(String total, String... counts) throws Exception {
        return (PreparePayment) data(a -> sc.preparePaymentAsync(appId, guid, "a@b.se", "80000-81000", total,
                counts, false, false, a, keystore()));
    }

    @Test
    public void registrationGivesIdsAndACodeAndAWrongCodeIsRefused() throws Exception {
        RegisterPhone rp = (RegisterPhone) data(a -> sc.registerPhoneAsync("0701234567", a, keystore()));
        assertFalse(rp.getAppId().isEmpty());
        assertTrue(rp.getAppGuid().length() > 5);
        String code = server.lastLoggedCode();
        // Appending "1" makes the code differ from the logged one, so the server refuses it; the
        // correct code is still accepted afterwards.
        assertEquals("Fel kod", errorTitle(a -> sc.registerActivationCodeAsync(rp.getAppId(), rp.getAppGuid(),
                code + "1", a, keystore())));
        RegisterCode rc = (RegisterCode) data(a -> sc.registerActivationCodeAsync(rp.getAppId(), rp.getAppGuid(),
                code, a, keystore()));
        assertEquals("Välkommen", rc.getMessage());

        // A new phone number (sw28) gets a new code by SMS
        RegisterPhone moved = (RegisterPhone) data(a -> new UpdatePhoneNumberControl(new String[] {rp.getAppId(),
                rp.getAppGuid(), "sv", "0709998877"}, a, keystore()).execute());
        // The update replies with a RegisterPhone carrying the new number, and the ids from the
        // first registration stay in use for the next activation.
        assertEquals("0709998877", moved.getPhoneNumber());
        RegisterCode rc2 = (RegisterCode) data(a -> sc.registerActivationCodeAsync(rp.getAppId(), rp.getAppGuid(),
                server.lastLoggedCode(), a, keystore()));
        assertTrue(rc2.getDetailedMessage().contains("0709998877"));
    }

    @Test
    public void ticketTypesComeWithPricesAndAPreparedPaymentStaysUnpaid() throws Exception {
        register();
        TicketTypesContainer types = (TicketTypesContainer) data(a -> sc.getTicketTypesAsync(appId, guid, "80000-81000", a, keystore()));
        assertEquals(3, types.getTicketTypeList().size());
        assertEquals("Vuxen", types.getTicketTypeList().get(0).getName());
        assertEquals(48.0, types.getTicketTypeList().get(0).getPrice(), 0.001);
        assertEquals("Lund C", types.getTicketInfo().getTo());
        assertEquals(2, types.getUserAgreementVersion());
        assertTrue(types.getReturnTicketEnabled());

        assertEquals("Köpet gick inte", errorTitle(a -> sc.preparePaymentAsync(appId, guid, "a@b.se", "80000-81000", "70",
                new String[] {"1", "1", "0"}, false, false, a, keystore())));
        PreparePayment pp = prepare("76", "1", "1", "0");
        assertTrue(pp.isRegistered());
        assertTrue(pp.getUrl().endsWith("/Psp.aspx?id=" + pp.getTransactionId()));

        String id = pp.getTransactionId();
        // Before any payment the status is "0"; the Swish call returns the same transaction id,
        // and a preregistered-card purchase answers "1" with no tickets.
        PaymentStatus pending = (PaymentStatus) data(a -> sc.sendGetPaidTicketsIfStatusOkAsync(appId, guid, id, a, keystore()));
        assertEquals("0", pending.getStatus());
        SwishPayment swish = (SwishPayment) data(a -> sc.payWithSwish(appId, guid, id, a, keystore()));
        assertEquals(id, swish.getTransactionId());
        PaymentStatus declined = (PaymentStatus) data(a -> sc.sendBuyTicketWithPreregisteredCardAsync(appId, guid, id, a, keystore()));
        assertEquals("1", declined.getStatus());
        assertTrue(declined.getTicketList().isEmpty());
        // An unpaid transaction has no card info and no receipt, so both come back as errors with
        // these titles.
        assertEquals("Inget kort", errorTitle(a -> sc.getCreditCardInfoAsync(appId, guid, id, a, keystore())));
        assertEquals("Inget kvitto", errorTitle(a -> sc.sendTicketReceipt(appId, guid, id, "a@b.se", a, keystore())));
    }

    @Test
    public void aPaidPaymentDeliversTicketsThatTheServerKnows() throws Exception {
        register();
        String id = prepare("48", "1", "0", "0").getTransactionId();
        // Marks the transaction paid on the server side, so the next status poll answers "2" with
        // the ticket and 8 pattern templates.
        Billing.pay(id);
        PaymentStatus paid = (PaymentStatus) data(a -> sc.sendGetPaidTicketsIfStatusOkAsync(appId, guid, id, a, keystore()));
        assertEquals("2", paid.getStatus());
        Ticket t = paid.getTicketList().get(0);
        assertEquals(Arrays.asList("1", "2"), t.getZoneList());
        assertEquals(8, paid.getTemplateList().size());
        // A successful registration of fetched tickets answers with the transaction id itself.
        assertEquals(id, data(a -> sc.registerFetchedTicketsAsync(appId, guid, id, a, keystore())));

        OkToActivateTicketResponse ok = (OkToActivateTicketResponse) data(a -> sc.getOkToActivateTicket(appId, guid,
                t.getTicketId(), t.getTicketGUID(), a, keystore()));
        assertTrue(ok.getIsOkToActivate());
        // A ticket id the server does not know is refused as data with the flag false, not as an
        // error.
        OkToActivateTicketResponse refused = (OkToActivateTicketResponse) data(a -> sc.getOkToActivateTicket(appId, guid,
                "999999", t.getTicketGUID(), a, keystore()));
        assertFalse(refused.getIsOkToActivate());
        RefreshPatternResponse refresh = (RefreshPatternResponse) data(a -> sc.refreshTicketPatternAsync(appId, guid,
                t.getTicketId(), t.getTicketGUID(), a, keystore()));
        assertEquals(8, refresh.templateList.size());

        // Built only locally, so the server does not know it; the sync lists exactly this ticket
        // for removal and keeps t.
        Ticket unknown = new Ticket.Builder().setTicketId("999999").setTicketUUID("x").build();
        TicketSynchParser.TicketSynchResponse sync = (TicketSynchParser.TicketSynchResponse) data(a -> sc.sendTicketSync(
                MessagePolicy.DEFAULT, appId, guid, "sv", "0701112233", keystore(),
                new ArrayList<>(Arrays.asList(t, unknown)), new ArrayList<Ticket>(), a));
        assertEquals(1, sync.ticketsToRemove.size());
        assertEquals("999999", sync.ticketsToRemove.get(0).getTicketId());

        ArrayList<StatusReportType> reports = new ArrayList<>();
        // Status 0 with the current time; this report, the alarm log and the receipt only need to
        // succeed. The receipt now works because the transaction was paid, unlike the unpaid case
        // above.
        reports.add(new StatusReportType(t.getTicketId(), t.getTicketGUID(), 0, System.currentTimeMillis()));
        data(a -> sc.registerTicketStatus(appId, guid, reports, keystore(), a));
        data(a -> sc.logAlarmWarning(appId, guid, t.getTicketId(), "white pattern", keystore(), a));
        data(a -> sc.sendTicketReceipt(appId, guid, id, "a@b.se", a, keystore()));
    }

    @Test
    public void agreementAndClock() throws Exception {
        // The agreement version is fetched with empty ids, before any registration, and matches
        // the version the ticket types report.
        assertEquals(2, data(a -> sc.sendGetCurrentUserAgreementAsync("", "", a, keystore())));
        GetAgreementModel page = new GetAgreementModel();
        // updateDataSynch runs without a listener and returns null on success or the error
        // otherwise, so no await is needed.
        assertNull(page.updateDataSynch(sc.buildUserAgreementUrl(2)));
        assertTrue(((String) page.getData()).contains("Version 2"));
        // A missing page keeps its HTTP status as the error
        assertEquals("404", new GetAgreementModel().updateDataSynch(sc.buildUserAgreementUrl(99)).getCode());

        // Shifts the server clock by one hour, so the synced time must be about now plus 3600000
        // ms, within 5000 ms. The finally block resets the offset so later tests get the unshifted
        // clock.
        Billing.setClockOffset(3600000L);
        try {
            ClockSynchResponse clock = (ClockSynchResponse) data(a -> sc.sendClockSync(MessagePolicy.FAST_LANE, "", "",
                    1, 0, keystore(), a));
            assertEquals(System.currentTimeMillis() + 3600000L, clock.getCurrentDateTimeUTC(), 5000);
        } finally {
            Billing.setClockOffset(0);
        }
    }

    @Test
    public void theQueueGoesOnAfterMessagesWithoutAListenerAndAfterACancelledSync() throws Exception {
        InputStream ks = keystore();
        // Sent with no listener from the test thread; the following message with a listener must
        // still get its answer, showing the queue did not stall on the first.
        sc.sendGetCurrentUserAgreementAsync("", "", null, ks);
        assertEquals(2, data(a -> sc.sendGetCurrentUserAgreementAsync("", "", a, keystore())));
        // The same listener-less message from another thread, joined before the next message so it
        // is queued first.
        Thread worker = new Thread(() -> sc.sendGetCurrentUserAgreementAsync("", "", null, ks));
        worker.start();
        worker.join();
        assertEquals(2, data(a -> sc.sendGetCurrentUserAgreementAsync("", "", a, keystore())));

        // A status report cancels the running sync: the sync is told, the report is sent once
        register();
        // The sync is started without waiting; the status report is then sent and awaited, and
        // only afterwards is the sync's Answer awaited. Done with null data and null error fits
        // the onCancel callback.
        Answer sync = new Answer();
        sc.sendTicketSync(MessagePolicy.DEFAULT, appId, guid, "sv", "0", keystore(), new ArrayList<Ticket>(),
                new ArrayList<Ticket>(), sync);
        data(a -> sc.registerTicketStatus(appId, guid, new ArrayList<StatusReportType>(), keystore(), a));
        await(sync);
        assertNull(sync.data);
        assertNull(sync.error);
    }

    @Test
    public void requestsSendTheirCredentialsAndEncodeTheirParams() throws Exception {
        // Port 0 lets the system pick a free port; the handler replies 200 with no body, and the
        // authenticator accepts only user "u" with password "p".
        HttpServer guarded = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        guarded.createContext("/", x -> {
            x.sendResponseHeaders(200, -1);
            x.close();
        }).setAuthenticator(new BasicAuthenticator("bim") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return "u".equals(user) && "p".equals(password);
            }
        });
        guarded.start();
        try {
            SHHttpMethod login = new SHHttpMethod("http://127.0.0.1:" + guarded.getAddress().getPort() + "/", SHHttpMethod.GET);
            login.setUsernamePasswordCredentials("u", "p");
            // A 200 here means the credentials set on SHHttpMethod reached the server; wrong or
            // missing ones would not pass the authenticator.
            assertEquals(200, new SHExecutor().execute(login, true).getResponseCode());
        } finally {
            guarded.stop(0);
        }

        SHHttpMethod page = new SHHttpMethod(sc.buildUserAgreementUrl(2), SHHttpMethod.GET);
        // The value holds a space, an ampersand and an equals sign; the request must still get 200
        // from the agreement URL.
        page.addParam("note", "a b&id=99");
        assertEquals(200, new SHExecutor().execute(page, true).getResponseCode());
    }

    @Test
    public void theTicketHostIsAcceptedOnlyWithACertificateInItsName() throws Exception {
        BimHostVerifier verifier = new BimHostVerifier();
        // The host appears in the second array, so verify returns normally; the third array is
        // null here.
        verifier.verify("mb.transit.example", new String[] {"mb.transit.example"}, null);
        try {
            // The host is in neither array, so verify must throw SSLException; reaching fail means
            // the host was accepted.
            verifier.verify("mb.transit.example", new String[] {"other.example"}, new String[] {"www.other.example"});
            fail("a certificate of another host was accepted");
        } catch (SSLException expected) {
        }
    }
}
