/*
 * Builds the parameter list for each server message and queues it for sending. Each public method
 * puts the message id under "m" and its arguments under positional keys p0 to p7 plus a few fixed
 * extras. It then picks the parser for the reply and calls dispatchMessage with that same id as
 * the message name. dispatchMessage wraps the request in an AsyncTask-based dispatcher on the main
 * thread, or a plain-thread dispatcher elsewhere, and hands it to the one ServerMessageQueue under
 * a MessagePolicy, DEFAULT unless the caller passes one. Because the name equals the "m" value,
 * the queue's name-based duplicate checks and cancellation match messages of the same kind.
 */
package se.cytatia.bim.http.model.control;

import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.BimNetworkMessages;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.http.model.parser.ClockSynchParser;
import se.cytatia.bim.http.model.parser.CurrentUserAgreementParser;
import se.cytatia.bim.http.model.parser.GetCreditcardInfoParser;
import se.cytatia.bim.http.model.parser.GetPaidTicketsIfStatusOkParser;
import se.cytatia.bim.http.model.parser.GetRefreshTicketPatternParser;
import se.cytatia.bim.http.model.parser.LogAlarmParser;
import se.cytatia.bim.http.model.parser.OkToActivateTicketParser;
import se.cytatia.bim.http.model.parser.PreparePaymentParser;
import se.cytatia.bim.http.model.parser.RegisterCodeParser;
import se.cytatia.bim.http.model.parser.RegisterFetchedDistributedTicketsParser;
import se.cytatia.bim.http.model.parser.RegisterFetchedTicketsParser;
import se.cytatia.bim.http.model.parser.RegisterPhoneParser;
import se.cytatia.bim.http.model.parser.RegisterTicketStatusParser;
import se.cytatia.bim.http.model.parser.SendTicketReceiptParser;
import se.cytatia.bim.http.model.parser.SwishParser;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.http.model.parser.TicketTypeParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.datastructure.NameValuePairListBuilder;

public class ServerCommunicator {
    private static final String TAG = "ServerCommunicator";
    private static final boolean DEBUG_THREADS = false;

    /**
     * Created on the first getInstance call and reused after that, so every caller shares one
     * message queue.
     */
    private static ServerCommunicator sInstance;

    /**
     * The single queue for all dispatched messages. Under DEFAULT it holds them in order and sends
     * the next one only after the previous one has reported back, whichever thread queued them.
     */
    private ServerMessageQueue mServerMessageQueue = new ServerMessageQueue();

    private ServerCommunicator() {
    }

    public static synchronized ServerCommunicator getInstance() {
        // getInstance is synchronized, so two threads calling at once cannot both see null and
        // create two instances with separate queues.
        if (sInstance == null) {
            sInstance = new ServerCommunicator();
        }
        return sInstance;
    }

    /**
     * bt19
     */
    public void sendBuyTicketWithPreregisteredCardAsync(String resellerId, String phoneId, String transactionId,
                                                        OnHttpModelControlListener listener, InputStream keyStore) {
        // The layout is shared with qc59: p0 reseller id, p1 phone id, p3 transaction id, and no
        // p2. The reply is read by the same GetPaidTicketsIfStatusOkParser.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.BUY_TICKETS_WITH_PREREGISTERED_CARD)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p3", transactionId)
                .getList();
        dispatchMessage(BimNetworkMessages.BUY_TICKETS_WITH_PREREGISTERED_CARD, params, new GetPaidTicketsIfStatusOkParser(), keyStore, listener);
    }

    /**
     * ua93
     */
    public void sendGetCurrentUserAgreementAsync(String resellerId, String phoneId,
                                                 OnHttpModelControlListener listener, InputStream keyStore) {
        // Only the reseller and phone ids are sent, with no p3.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.GET_CURRENT_USER_AGREEMENT)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .getList();
        dispatchMessage(BimNetworkMessages.GET_CURRENT_USER_AGREEMENT, params, new CurrentUserAgreementParser(), keyStore, listener);
    }

    /**
     * qc59
     */
    public void sendGetPaidTicketsIfStatusOkAsync(String resellerId, String phoneId, String transactionId,
                                                  OnHttpModelControlListener listener, InputStream keyStore) {
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.GET_PAID_TICKETS_IF_STATUS_OK)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p3", transactionId)
                .getList();
        // This differs from bt19 only in the message id, so the queue treats the two as separate
        // kinds when it matches by name.
        dispatchMessage(BimNetworkMessages.GET_PAID_TICKETS_IF_STATUS_OK, params, new GetPaidTicketsIfStatusOkParser(), keyStore, listener);
    }

    /**
     * td21
     */
    public void getTicketTypesAsync(String resellerId, String phoneId, String journeyTicketKey,
                                    OnHttpModelControlListener listener, InputStream keyStore) {
        // The journey ticket key goes under "t", not p3.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.GET_TICKET_TYPES)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("t", journeyTicketKey)
                .getList();
        dispatchMessage(BimNetworkMessages.GET_TICKET_TYPES, params, new TicketTypeParser(), keyStore, listener);
    }

    /**
     * rp36
     */
    public void registerPhoneAsync(String phoneNumber, OnHttpModelControlListener listener, InputStream keyStore) {
        // The phone number goes under p1 here, and no reseller id (p0) or phone id is
        // sent.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.REGISTER_PHONE)
                .append("p1", phoneNumber)
                .append("u", BimConstants.PHONE_MODEL)
                .append("o", BimConstants.OS_VERSION)
                .getList();
        // "u" and "o" carry the phone model and OS version, as in pe72 and pw56.
        dispatchMessage(BimNetworkMessages.REGISTER_PHONE, params, new RegisterPhoneParser(), keyStore, listener);
    }

    /**
     * ac43
     */
    public void getOkToActivateTicket(String resellerId, String phoneId, String ticketId, String ticketGuid,
                                      OnHttpModelControlListener listener, InputStream keyStore) {
        // The ticket id goes under p3 and the ticket GUID under p4. ar17 uses the same layout with
        // a different message id and parser.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.GET_OK_TO_ACTIVATE_TICKET)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p3", ticketId)
                .append("p4", ticketGuid)
                .getList();
        dispatchMessage(BimNetworkMessages.GET_OK_TO_ACTIVATE_TICKET, params, new OkToActivateTicketParser(), keyStore, listener);
    }

    /**
     * ci18
     */
    public void getCreditCardInfoAsync(String resellerId, String phoneId, String transactionId,
                                       OnHttpModelControlListener listener, InputStream keyStore) {
        // The transaction id goes under "t", as the journey ticket key does in td21.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.GET_CREDIT_CARD_INFO)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("t", transactionId)
                .getList();
        dispatchMessage(BimNetworkMessages.GET_CREDIT_CARD_INFO, params, new GetCreditcardInfoParser(), keyStore, listener);
    }

    /**
     * ar17
     */
    public void refreshTicketPatternAsync(String resellerId, String phoneId, String ticketId, String ticketGuid,
                                          OnHttpModelControlListener listener, InputStream keyStore) {
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.REFRESH_TICKET_PATTERN)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p3", ticketId)
                .append("p4", ticketGuid)
                .getList();
        dispatchMessage(BimNetworkMessages.REFRESH_TICKET_PATTERN, params, new GetRefreshTicketPatternParser(), keyStore, listener);
    }

    /**
     * pe72
     */
    public void preparePaymentWithPreRegisteredCreditcard(String resellerId, String phoneId, String email,
                                                          String journeyTicketKey, String totalSum, String[] ticketCounts, String panHash,
                                                          boolean returnTicket, OnHttpModelControlListener listener, InputStream keyStore) {
        // The key p4 is repeated: totalSum comes first, then one p4 per entry of ticketCounts, and
        // p5 is appended after the loop. For example, ticketCounts {"a","b"} gives p4=sum, p4=a,
        // p4=b, p5=panHash. ticketCounts must not be null; an empty array sends only the sum
        // under p4.
        NameValuePairListBuilder builder = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.PREPARE_PAYMENT_PREREGISTERED_CARD)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p3", journeyTicketKey)
                .append("p4", totalSum)
                .append("p6", email)
                .append("p7", returnTicket ? "T" : "F")
                .append("u", BimConstants.PHONE_MODEL)
                .append("o", BimConstants.OS_VERSION);

        for (String ticketCount : ticketCounts) {
            builder.append("p4", ticketCount);
        }

        List<NameValuePair> params = builder
                .append("p5", panHash)
                .getList();
        // Here the email goes under p6 and the return-ticket flag under p7. pw56 uses p5 and p6
        // for these and p7 for the payment method. Both replies are read by PreparePaymentParser.
        dispatchMessage(BimNetworkMessages.PREPARE_PAYMENT_PREREGISTERED_CARD, params, new PreparePaymentParser(), keyStore, listener);
    }

    /**
     * ps11
     */
    public void payWithSwish(String resellerId, String phoneId, String transactionId, OnHttpModelControlListener listener, InputStream keyStore) {
        // The Swish payment names the purchase only by transaction id under p3; no sum is sent in
        // this message.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.PAY_WITH_SWISH)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p3", transactionId)
                .getList();
        dispatchMessage(BimNetworkMessages.PAY_WITH_SWISH, params, new SwishParser(), keyStore, listener);
    }

    /**
     * Register activation code on server
     */
    public void registerActivationCodeAsync(String resellerId, String phoneId, String activationCode,
                                            OnHttpModelControlListener listener, InputStream keyStore) {
        // The activation code takes the p3 slot that other messages use for a transaction or
        // ticket id.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.REGISTER_ACTIVATION_CODE)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p3", activationCode)
                .getList();
        dispatchMessage(BimNetworkMessages.REGISTER_ACTIVATION_CODE, params, new RegisterCodeParser(), keyStore, listener);
    }

    /**
     * pw56
     */
    public void preparePaymentAsync(String resellerId, String phoneId, String email,
                                    String journeyTicketKey, String totalSum, String[] ticketCounts,
                                    boolean returnTicket, boolean payWithSwish,
                                    OnHttpModelControlListener listener, InputStream keyStore) {
        // As in pe72, totalSum is the first p4 and each ticket count adds another p4.
        // ticketCounts must not be null.
        NameValuePairListBuilder builder = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.PREPARE_PAYMENT_NEW_CARD)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p3", journeyTicketKey)
                .append("p4", totalSum)
                .append("p5", email)
                .append("p6", returnTicket ? "T" : "F")
                .append("p7", payWithSwish ? "SW" : "CC")
                .append("u", BimConstants.PHONE_MODEL)
                .append("o", BimConstants.OS_VERSION);
        // Nothing is appended after this loop, so the ticket counts end the build order. For
        // counts {"2","1"} the order ends with u, o, p4=2, p4=1.
        for (String ticketCount : ticketCounts) {
            builder.append("p4", ticketCount);
        }
        List<NameValuePair> params = builder.getList();
        dispatchMessage(BimNetworkMessages.PREPARE_PAYMENT_NEW_CARD, params, new PreparePaymentParser(), keyStore, listener);
    }

    /**
     * f33
     */
    public void registerFetchedTicketsAsync(String resellerId, String phoneId, String transactionId,
                                            OnHttpModelControlListener listener, InputStream keyStore) {
        // The transaction id goes under p2 in this message, not p3.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.REGISTER_FETCHED_TICKETS_BY_TRANSACTION)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p2", transactionId)
                .getList();
        // This names the whole purchase by transaction id, whereas f34 reports distributed tickets
        // one id pair at a time.
        dispatchMessage(BimNetworkMessages.REGISTER_FETCHED_TICKETS_BY_TRANSACTION, params, new RegisterFetchedTicketsParser(), keyStore, listener);
    }

    /**
     * tr63
     */
    public void sendTicketReceipt(String resellerId, String phoneId, String transactionId,
                                  String email, OnHttpModelControlListener listener, InputStream keyStore) {
        // The email goes under p4 here, the key that carries the total sum in the payment
        // messages.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.SEND_TICKET_RECEIPT)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p3", transactionId)
                .append("p4", email)
                .getList();
        dispatchMessage(BimNetworkMessages.SEND_TICKET_RECEIPT, params, new SendTicketReceiptParser(), keyStore, listener);
    }

    /**
     * cs42
     */
    public void sendClockSync(MessagePolicy messagePolicy, String resellerId, String phoneId,
                              int attemptNumber, long lastRequestDuration, InputStream keyStore, OnHttpModelControlListener listener) {
        // Both numbers are sent as decimal strings; for example, attemptNumber 3 becomes "3". The
        // caller's messagePolicy is passed through, unlike most messages here, which use DEFAULT.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.CLOCK_SYNC)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p2", String.valueOf(attemptNumber))
                .append("p3", String.valueOf(lastRequestDuration))
                .getList();
        // With IGNORE_IF_ONGOING the queue drops this call if a message of the same name is
        // already queued. With FAST_LANE it is sent at once, outside the queue, and the queue is
        // never told when it finishes. With REPLACE, queued and in-flight clock syncs are
        // cancelled first.
        dispatchMessage(BimNetworkMessages.CLOCK_SYNC, params, new ClockSynchParser(), keyStore, listener, messagePolicy);
    }

    /**
     * Message dispatching
     */
    private void dispatchMessage(String name, List<NameValuePair> params, BimParser responseParser, InputStream keyStore, OnHttpModelControlListener listener) {
        // DEFAULT appends the message to the end of the queue. It is sent at once only if the
        // queue was empty and not paused.
        dispatchMessage(name, params, responseParser, keyStore, listener, MessagePolicy.DEFAULT);
    }

    private void dispatchMessage(String name, List<NameValuePair> params, BimParser responseParser,
                                 InputStream keyStore, OnHttpModelControlListener listener, MessagePolicy messagePolicy) {
        // myLooper is null on a thread without a Looper, and it differs from the main looper on
        // other looper threads. So only the main thread takes the AsyncTask path, whose execute
        // must run there; every other thread gets a dispatcher that starts its own thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatchMessageFromUiThread(name, params, responseParser, keyStore, listener, messagePolicy);
        } else {
            dispatchMessageFromNonUiThread(name, params, responseParser, keyStore, listener, messagePolicy);
        }
    }

    private void dispatchMessageFromNonUiThread(String name, List<NameValuePair> params, BimParser responseParser,
                                                InputStream keyStore, OnHttpModelControlListener listener, MessagePolicy messagePolicy) {
        // Its listener callbacks will run on the worker thread that the dispatcher starts, not on
        // this one.
        BimServerQuestionNonLooperDispatcher message = new BimServerQuestionNonLooperDispatcher(name, params, responseParser, keyStore, listener);
        mServerMessageQueue.queue(message, messagePolicy);
    }

    private void dispatchMessageFromUiThread(String name, List<NameValuePair> params, BimParser responseParser,
                                             InputStream keyStore, OnHttpModelControlListener listener, MessagePolicy messagePolicy) {
        // Its listener callbacks run on the main thread, in onPostExecute or onCancelled.
        BimServerQuestionAsyncTaskDispatcher message = new BimServerQuestionAsyncTaskDispatcher(name, params, responseParser, keyStore, listener);
        mServerMessageQueue.queue(message, messagePolicy);
    }

    public String buildUserAgreementUrl(int id) {
        // For id 7 the result is the server URL, then "Agreement.aspx?id=7", the fixed v value,
        // and "&l=" with the current language. Only the id and the language vary.
        return BimConstants.getInstance().getServerUrl() + "Agreement.aspx?id=" + id +
                "&v=5.4.0&l=" + Localizer.getLanguage();
    }

    /**
     * f34 - Inform server which distributed tickets have been fetched
     */
    public void reportFetchedDistributedTicketsAsync(String resellerId, String phoneId,
                                                     List<String[]> fetchedTickets, InputStream keyStore, OnHttpModelControlListener listener) {
        NameValuePairListBuilder builder = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.REGISTER_FETCHED_DISTRIBUTED_TICKETS)
                .append("p0", resellerId)
                .append("p1", phoneId);
        // Notice that all ticket ids must be sent in pairs, one pair per ticket:
        // p2 = ticketId
        // p3 = fetched value
        for (String[] tickets : fetchedTickets) {
            // Only the first two entries of each array are read. A shorter array throws
            // ArrayIndexOutOfBoundsException, and a null list throws NullPointerException, before
            // anything is queued. An empty list sends just m, p0 and p1.
            builder.append("p2", tickets[0]);
            builder.append("p3", tickets[1]);
        }
        List<NameValuePair> params = builder.getList();
        // The message is queued with DEFAULT, so a second call queues a second message rather than
        // replacing the first.
        dispatchMessage(BimNetworkMessages.REGISTER_FETCHED_DISTRIBUTED_TICKETS, params, new RegisterFetchedDistributedTicketsParser(), keyStore, listener);

    }

    public void logAlarmWarning(String resellerId, String phoneId,
                                String ticketId, String message,
                                InputStream keyStore, OnHttpModelControlListener listener) {
        // p2 is the fixed level "W" for every call; the ticket id goes under p3 and the text under
        // p4.
        List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
                .append("m", BimNetworkMessages.LOG_ALARM)
                .append("p0", resellerId)
                .append("p1", phoneId)
                .append("p2", "W") // warning
                .append("p3", ticketId)
                .append("p4", message)
                .getList();
        dispatchMessage(BimNetworkMessages.LOG_ALARM, params, new LogAlarmParser(), keyStore, listener);
    }

    /**
     * This is package-private so that code in this package can reach the queue's package-private
     * members, such as setCommunicationPaused and getHistory.
     */
    ServerMessageQueue getMessageQueue() {
        return mServerMessageQueue;
    }

    public void sendTicketSync(MessagePolicy messagePolicy, String resellerId, String phoneId,
                               String language, String phoneNumber, InputStream keyStore,
                               ArrayList<Ticket> inactiveTickets, ArrayList<Ticket> activeTickets,
                               OnHttpModelControlListener listener) {
        // Built directly, without the list builder. Each inactive ticket adds a p3/p4 pair and each
        // active ticket adds a p5/p6 pair, and p7 comes after both lists. For example, one
        // inactive ticket and two active tickets give p3, p4, p5, p6, p5, p6, p7. Neither list
        // may be null.
        List<NameValuePair> params = new ArrayList<>();
        // p0 to p2 come first, and p7 and o are added only after both ticket loops. No "u" model
        // key is sent here, unlike the payment messages.
        params.add(new BasicNameValuePair("m", BimNetworkMessages.TICKET_SYNC_V2));
        params.add(new BasicNameValuePair("p0", resellerId));
        params.add(new BasicNameValuePair("p1", phoneId));
        params.add(new BasicNameValuePair("p2", language));

        for (Ticket ticket : inactiveTickets) {
            params.add(new BasicNameValuePair("p3", ticket.getTicketId()));
            params.add(new BasicNameValuePair("p4", ticket.getTicketGUID()));
        }

        for (Ticket ticket : activeTickets) {
            params.add(new BasicNameValuePair("p5", ticket.getTicketId()));
            params.add(new BasicNameValuePair("p6", ticket.getTicketGUID()));
        }
        params.add(new BasicNameValuePair("p7", phoneNumber));
        params.add(new BasicNameValuePair("o", BimConstants.OS_VERSION));

        // The caller's policy is used here. registerTicketStatus cancels every message of this
        // name, queued or running, before it queues itself.
        dispatchMessage(BimNetworkMessages.TICKET_SYNC_V2, params, new TicketSynchParser(), keyStore, listener, messagePolicy);
    }

    public void registerTicketStatus(String resellerId, String deviceGUID, ArrayList<StatusReportType> statusList, InputStream keyStore, OnHttpModelControlListener listener) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("m", BimNetworkMessages.REGISTER_TICKET_STATUS));
        // The language goes under "l" here, whereas ticket sync sends it under p2. The device GUID
        // takes the p1 slot that other messages use for the phone id.
        params.add(new BasicNameValuePair("l", Localizer.getLanguage()));
        params.add(new BasicNameValuePair("p0", resellerId));
        params.add(new BasicNameValuePair("p1", deviceGUID));

        // Each report adds four keys in order p2 to p5, so two reports give p2, p3, p4, p5, p2,
        // p3, p4, p5. An empty list sends only m, l, p0 and p1.
        for (int i = 0; i<statusList.size();i++) {
            StatusReportType report = statusList.get(i);

            params.add(new BasicNameValuePair("p2", report.getTicketId()));
            params.add(new BasicNameValuePair("p3", report.getTicketUuid()));
            params.add(new BasicNameValuePair("p4", String.valueOf(report.getStatusType())));
            params.add(new BasicNameValuePair("p5", String.valueOf(report.getServerLocalTime())));
        }

        // This runs before dispatching so that the status report is not queued behind pending
        // ticket syncs. Each removed sync is cancelled, and if it was in flight the queue sends
        // the next message at once. Unless it had already reported, its listener then gets
        // onCancel, or onError if the request failed, rather than onData.
        mServerMessageQueue.cancelOngoingAndQueuedMessages(BimNetworkMessages.TICKET_SYNC_V2);
        dispatchMessage(BimNetworkMessages.REGISTER_TICKET_STATUS, params, new RegisterTicketStatusParser(), keyStore, listener);
    }
}
