/*
 * Feeds each BimParser a UTF-8 byte stream of fields joined by the 0x1E separator and checks the
 * parsed object or the returned SHError. parse() requires parseData to return null, meaning
 * success, before it reads getData. goodAnswers builds the longer answers from shared pattern
 * fields with with(), while errorAnswers runs every parser on a "-1" answer and then checks that
 * malformed input gives the default communication-error title. UpdatePhoneNumberParser differs: it
 * takes its stream in the constructor and parseData takes an HTTP status.
 */
package se.cytatia.bim.http.model.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.domain.model.SwishPayment;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.ticket.AnimationDirection;

/** The answer parsers, each on one good answer and on the error answer; fields are split by byte 0x1E. */
@RunWith(RobolectricTestRunner.class)
public class BimParsersTest {

    /**
     * UTF-8 encoding makes letters such as "å" in "Från" reach the parser as the same bytes a
     * server reply would carry.
     */
    private static InputStream answer(String... fields) {
        return new ByteArrayInputStream(String.join("\u001e", fields).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first field of every answer is the status; "0" means success and leads to null from
     * parseData.
     */
    private static Object parse(BimParser parser, String... fields) {
        assertNull(parser.parseData(answer(fields)));
        return parser.getData();
    }

    /**
     * Pattern fields shared by the paid-tickets and refresh answers; the refresh test expects two
     * templates from them.
     */
    private static final String[] PATTERNS = {"2", "3", "255", "65280", "16711680", "2", "1000", "2000",
            "2", "1", "0", "7", "2000", "3000"};

    /**
     * Concatenates head, tail and end in that order, so ticket fields come before pattern fields
     * and trailing fields such as the indication seconds go last.
     */
    private static String[] with(String[] head, String[] tail, String... end) {
        List<String> all = new java.util.ArrayList<>(Arrays.asList(head));
        all.addAll(Arrays.asList(tail));
        all.addAll(Arrays.asList(end));
        return all.toArray(new String[0]);
    }

    @Test
    public void goodAnswers() {
        RegisterPhone rp = (RegisterPhone) parse(new RegisterPhoneParser(), "0", "17", "g-1", "0701");
        assertEquals("17", rp.getAppId());
        assertEquals("g-1", rp.getAppGuid());
        RegisterCode rc = (RegisterCode) parse(new RegisterCodeParser(), "0", "Titel", "Text");
        assertEquals("Text", rc.getDetailedMessage());
        assertEquals(4, parse(new CurrentUserAgreementParser(), "0", "4"));

        // The price is written with a decimal comma, "24,5", and must parse to 24.5.
        TicketTypesContainer tt = (TicketTypesContainer) parse(new TicketTypeParser(), "0", "1",
                "5", "Vuxen", "Från 20 år", "24,5", "6", "1", "A", "B", "1", "3", "Info", "T");
        assertEquals(24.5, tt.getTicketTypeList().get(0).getPrice(), 0.001);
        assertEquals("B", tt.getTicketInfo().getTo());
        assertEquals(3, tt.getUserAgreementVersion());

        // The URL arrives percent-encoded and getUrl returns it decoded; the shorter answer with
        // "F" gives an unregistered payment.
        PreparePayment pp = (PreparePayment) parse(new PreparePaymentParser(), "0", "T", "T7", "http%3A%2F%2Fh%2FPsp.aspx%3Fid%3DT7");
        assertEquals("T7", pp.getTransactionId());
        assertEquals("http://h/Psp.aspx?id=T7", pp.getUrl());
        assertFalse(((PreparePayment) parse(new PreparePaymentParser(), "0", "F")).isRegistered());

        SwishPayment sw = (SwishPayment) parse(new SwishParser(), "0", "tok", "T7");
        assertEquals("tok", sw.getPaymentRequestToken());

        // The GUID "ab-cd" comes back as "abcd", and the last three fields give the zone list "1",
        // "2" after a count.
        String[] ticket = {"1", "42", "ab-cd", "1000", "24", "A", "Az", "B", "Bz", "F", "Vuxen", "1", "1", "75", "600",
                "", "", "2", "1", "2"};
        // Order: status head, one ticket, PATTERNS, then "120", read as the just-activated
        // indication seconds.
        PaymentStatus ps = (PaymentStatus) parse(new GetPaidTicketsIfStatusOkParser(),
                with(new String[] {"0", "T7", "2", "t", "b", "W"}, ticket, with(PATTERNS, new String[0], "120")));
        Ticket t = ps.getTicketList().get(0);
        assertEquals("abcd", t.getTicketGUID());
        assertEquals(Arrays.asList("1", "2"), t.getZoneList());
        assertTrue(ps.isSwish());
        TicketPattern p = ps.getTemplateList().get(1);
        assertEquals(AnimationDirection.MOVE_315_DEG, p.getAnimationDirection());
        assertEquals(3000, p.getValidTime().getEnd());
        assertEquals(0xFF000000, p.getColors()[1]);
        assertEquals(120, ps.getJustActivatedIndicationSecs());
        // With "0" in the third field and no ticket fields, the ticket list is empty instead of a
        // parse failure.
        assertTrue(((PaymentStatus) parse(new GetPaidTicketsIfStatusOkParser(), "0", "T7", "0", "t", "b", "C"))
                .getTicketList().isEmpty());

        // After the id "42" come the pattern fields, two empty fields and then "90" as the
        // indication seconds.
        RefreshPatternResponse rr = (RefreshPatternResponse) parse(new GetRefreshTicketPatternParser(),
                with(new String[] {"0", "42"}, PATTERNS, "", "", "90"));
        assertEquals(2, rr.templateList.size());
        assertEquals(90, rr.justActivatedIndicationSecs);

        CreditCardInfo cc = (CreditCardInfo) parse(new GetCreditcardInfoParser(), "0", "T7", "h", "**** 1234", "VISA", "12/29");
        assertEquals("h", cc.getPanHash());
        OkToActivateTicketResponse ok = (OkToActivateTicketResponse) parse(new OkToActivateTicketParser(), "0", "F", "Nej", "Borta");
        assertFalse(ok.getIsOkToActivate());
        assertEquals("Borta", ok.getMessageBody());
        assertEquals("T7", parse(new RegisterFetchedTicketsParser(), "0", "T7"));
        // A count of "2" followed by exactly two ids gives the list of those ids.
        assertEquals(Arrays.asList("4", "5"), parse(new RegisterFetchedDistributedTicketsParser(), "0", "2", "4", "5"));
        TicketSynchParser.TicketSynchResponse sync = (TicketSynchParser.TicketSynchResponse) parse(new TicketSynchParser(),
                "0", "1", "42", "1", "0");
        assertEquals("42", sync.ticketsToRemove.get(0).getTicketId());
        ClockSynchResponse clock = (ClockSynchResponse) parse(new ClockSynchParser(), "0", "1000", "3000", "4600");
        assertEquals(3000, clock.getMinAcceptableClockSyncRequestTimeMs());
        // These three parsers carry only a status, so success is just the null return checked
        // inside parse.
        parse(new RegisterTicketStatusParser(), "0");
        parse(new SendTicketReceiptParser(), "0");
        parse(new LogAlarmParser(), "0");

        // The stream goes to the constructor and 200 is passed to parseData as the HTTP status.
        UpdatePhoneNumberParser up = new UpdatePhoneNumberParser(answer("0", "0709"));
        assertNull(up.parseData(200));
        assertEquals("0709", ((RegisterPhone) up.getData()).getPhoneNumber());
    }

    @Test
    public void errorAnswers() {
        // Every parser with the stream-taking parseData; UpdatePhoneNumberParser is checked
        // separately below because its API differs.
        BimParser[] parsers = {new RegisterPhoneParser(), new RegisterCodeParser(), new CurrentUserAgreementParser(),
                new TicketTypeParser(), new PreparePaymentParser(), new SwishParser(), new GetPaidTicketsIfStatusOkParser(),
                new GetRefreshTicketPatternParser(), new GetCreditcardInfoParser(), new OkToActivateTicketParser(),
                new RegisterFetchedTicketsParser(), new RegisterFetchedDistributedTicketsParser(), new TicketSynchParser(),
                new ClockSynchParser(), new RegisterTicketStatusParser(), new SendTicketReceiptParser(), new LogAlarmParser()};
        for (BimParser parser : parsers) {
            // A "-1" status carries the title into getLabel and the text into getDetailLabel; the
            // class name is the assertion message so a failure names the parser.
            SHError e = parser.parseData(answer("-1", "Titel", "Text"));
            assertEquals(parser.getClass().getSimpleName(), "Titel", e.getLabel());
            assertEquals("Text", e.getDetailLabel());
        }
        assertEquals("Titel", new UpdatePhoneNumberParser(answer("-1", "Titel", "Text")).parseData(200).getLabel());

        // An unknown status, a short answer, a bad number and a failed read are communication errors
        String comm = Localizer.getDefaultCommunicationErrorTitle();
        // In order: an unknown status "7", an answer too short for a RegisterPhone, a number with
        // a trailing newline, and a stream whose every read throws.
        assertEquals(comm, new RegisterPhoneParser().parseData(answer("7", "a", "b", "c")).getLabel());
        assertEquals(comm, new RegisterPhoneParser().parseData(answer("0", "a")).getLabel());
        assertEquals(comm, new ClockSynchParser().parseData(answer("0", "1000\n", "1", "2")).getLabel());
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("reset");
            }
        };
        assertEquals(comm, new RegisterPhoneParser().parseData(broken).getLabel());
    }
}
