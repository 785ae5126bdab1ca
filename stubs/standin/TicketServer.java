/*
 * Stand-in for the mobile-ticket server, which cannot be had here. It runs on this machine
 * (loopback, port 8871) and answers the app's POST Konverter.ashx messages (message code in field
 * "m", answer fields split by byte 0x1E, "0" = ok, "-1" = error title and text) and GET
 * Agreement.aspx. It keeps its state in memory: registrations (the activation code "goes by SMS":
 * it is written to the log), agreements and ticket types (ticket-data.txt beside it), prepared
 * payments, tickets, status reports and its clock. A journey's stops, zones and prices per zone come
 * from the travel server stand-in's network file (travel-network.txt), so both price a journey alike. Its payment part stands in for a
 * billing service and never takes a payment: a new card is declined on the payment page, a saved
 * card is declined, Swish stays pending. Started by the README's start command and by the tests;
 * the app finds it through the ticket_server_url setting.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;

public class TicketServer extends StandIn {

    /** The port that the ticket_server_url setting names. */
    public static final int PORT = 8871;
    private static final String DATA = "stubs/standin/ticket-data.txt";
    private static final String NETWORK = "stubs/standin/travel-network.txt";
    private static final String RS = String.valueOf((char) 30);
    private static final TimeZone LOCAL = TimeZone.getTimeZone("Europe/Stockholm");
    /** A clock sync round trip longer than this is not trusted (ms). */
    private static final long MIN_ACCEPTABLE_SYNC_MS = 3000;
    private static final int JUST_ACTIVATED_SECS = 120;
    private static final long DAY = 24 * 3600 * 1000L;
    private static TicketServer running;

    private final Map<String, Function<Form, String>> messages = new HashMap<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int sequence = 1000;
    /** Added to this machine's clock to give the server's UTC time. */
    volatile long clockOffset;

    static class Registration {
        String appId, guid, phone, pendingPhone, code;
        boolean confirmed;
        /** panHash -> card from the payment page: masked number, type, valid date */
        final Map<String, String[]> cards = new LinkedHashMap<>();
    }

    static class Payment {
        String id, appId, method, email, card, swishToken;
        String[] journey;
        int[] counts;
        boolean returnTicket;
        /** "0" pending, "1" declined, "2" paid */
        String status = "0";
        boolean fetched;
        final List<Ticket> tickets = new ArrayList<>();
    }

    static class Ticket {
        String id, guid, appId, transactionId, price, typeName, icon, minutes;
        String[] journey;
        long created;
        final List<String> statusReports = new ArrayList<>();
    }

    /** A posted form: its fields in order, a name may repeat. */
    static class Form {
        final List<String[]> fields = new ArrayList<>();
        String host;

        String get(String name) {
            for (String[] f : fields) {
                if (f[0].equals(name)) {
                    return f[1];
                }
            }
            return "";
        }

        List<String> all(String name) {
            List<String> values = new ArrayList<>();
            for (String[] f : fields) {
                if (f[0].equals(name)) {
                    values.add(f[1]);
                }
            }
            return values;
        }
    }

    /** Starts the stand-in once for this process and returns it. */
    public static synchronized TicketServer start() throws IOException {
        if (running == null) {
            TicketServer s = new TicketServer();
            s.load(new java.io.File(NETWORK));
            s.listen(DATA, PORT);
            running = s;
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("ticket server stand-in on http://127.0.0.1:" + PORT + "/");
    }

    private TicketServer() {
        messages.put("rp36", this::registerPhone);
        messages.put("sw28", this::newPhoneNumber);
        messages.put("qp87", this::activationCode);
        messages.put("ua93", f -> ok(currentAgreement()));
        messages.put("td21", this::ticketTypes);
        messages.put("pw56", f -> preparePayment(f, f.get("p5"), f.get("p6"), f.get("p7"), null));
        messages.put("pe72", f -> preparePayment(f, f.get("p6"), f.get("p7"), "CARD", f.get("p5")));
        messages.put("ps11", this::swish);
        messages.put("qc59", f -> paymentStatus(f, false));
        messages.put("bt19", f -> paymentStatus(f, true));
        messages.put("ci18", this::cardInfo);
        messages.put("f33", this::fetched);
        messages.put("f34", this::fetchedDistributed);
        messages.put("ac43", this::okToActivate);
        messages.put("ar17", this::refreshPatterns);
        messages.put("ts78", this::ticketSync);
        messages.put("s14", this::statusReports);
        messages.put("tr63", this::receipt);
        messages.put("lw81", this::logAlarm);
        messages.put("cs42", this::clockSync);
    }

    /** The log's last activation code, as the SMS gateway sent it. */
    public synchronized String lastLoggedCode() {
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith("SMS ")) {
                return log.get(i).substring(log.get(i).lastIndexOf(' ') + 1);
            }
        }
        return null;
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[ticket server] " + line);
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /**
     * Test code among the tests alone calls this: the billing service took the payment. With a
     * return ticket each ticket bought has a second one of its type on the journey turned round.
     */
    synchronized void markPaid(String transactionId) {
        Payment p = payments.get(transactionId);
        p.status = "2";
        List<String[]> types = records("type");
        String[] back = journey(p.journey[1].replaceAll("(.*)-(.*)", "$2-$1"));
        for (int i = 0; i < p.counts.length; i++) {
            String[] type = types.get(i);
            for (int n = 0; n < p.counts[i] * (p.returnTicket ? 2 : 1); n++) {
                Ticket t = new Ticket();
                t.id = String.valueOf(++sequence);
                t.guid = UUID.randomUUID().toString();
                t.appId = p.appId;
                t.transactionId = p.id;
                t.journey = n % 2 == 1 && p.returnTicket ? back : p.journey;
                t.price = String.valueOf(price(type, t.journey));
                t.typeName = type[2];
                t.icon = type[5];
                t.minutes = type[6];
                t.created = now();
                p.tickets.add(t);
                tickets.put(t.id, t);
            }
        }
        if (p.email != null && !p.email.isEmpty()) {
            log("receipt of " + p.id + " mailed to " + p.email);
        }
    }

    @Override
    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "").toLowerCase();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String host = exchange.getRequestHeaders().getFirst("Host");
        String body = null;
        String type = "text/html; charset=utf-8";
        if (path.equals("konverter.ashx") && "POST".equals(exchange.getRequestMethod())) {
            Form form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            form.host = host;
            Function<Form, String> message = messages.get(form.get("m"));
            body = message == null ? error("Okänt meddelande", form.get("m")) : message.apply(form);
            type = "text/plain; charset=utf-8";
        } else if (path.equals("agreement.aspx")) {
            for (String[] a : records("agreement")) {
                if (a[1].equals(query.get("id"))) {
                    body = a[2];
                }
            }
        } else if (path.equals("psp.aspx") && payments.containsKey(query.get("id"))) {
            body = "<html><body><h1>Kortbetalning</h1><form method=\"get\" action=\"psp/declined\">"
                    + "<input type=\"hidden\" name=\"id\" value=\"" + query.get("id") + "\"/>"
                    + "Kortnummer <input name=\"card\"/> Giltigt till (MM/ÅÅ) <input name=\"valid\"/> CVC <input name=\"cvc\"/>"
                    + "<input type=\"submit\" value=\"Betala\"/></form></body></html>";
        } else if (path.equals("psp/declined") && payments.containsKey(query.get("id"))) {
            body = declineCard(payments.get(query.get("id")), query.getOrDefault("card", ""), query.getOrDefault("valid", ""));
        }
        send(exchange, body == null ? 404 : 200, type, (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8));
    }

    /** The app encodes its form as ISO-8859-1. */
    private static Form form(String raw) {
        Form form = new Form();
        pairs(raw, StandardCharsets.ISO_8859_1, (key, value) -> form.fields.add(new String[] {key, value}));
        return form;
    }

    private static String ok(Object... fields) {
        StringBuilder sb = new StringBuilder("0");
        for (Object f : fields) {
            sb.append(RS).append(f);
        }
        return sb.toString();
    }

    private static String error(String title, String text) {
        return "-1" + RS + title + RS + text;
    }

    private static String unknownApp() {
        return error("Okänd app", "Registrera appen igen.");
    }

    /** The registration that p0 (app id) and p1 (app GUID) name, or null. */
    private Registration app(Form f) {
        Registration r = registrations.get(f.get("p0"));
        return r != null && r.guid.equals(f.get("p1")) ? r : null;
    }

    private void sendCode(Registration r, String phone) {
        r.code = String.format("%04d", random.nextInt(10000));
        log("SMS to " + phone + ": activation code " + r.code);
    }

    // rp36: p1 phone number
    private String registerPhone(Form f) {
        String phone = f.get("p1").trim();
        if (!phone.matches("\\+?[0-9 -]{7,}")) {
            return error("Felaktigt telefonnummer", "Ange ditt mobilnummer.");
        }
        Registration r = new Registration();
        r.appId = String.valueOf(++sequence);
        r.guid = UUID.randomUUID().toString();
        r.phone = phone;
        registrations.put(r.appId, r);
        sendCode(r, phone);
        return ok(r.appId, r.guid, phone);
    }

    // sw28: p0 app id, p1 GUID, p2 language, p3 new phone number
    private String newPhoneNumber(Form f) {
        Registration r = app(f);
        if (r == null) {
            return unknownApp();
        }
        r.pendingPhone = f.get("p3").trim();
        sendCode(r, r.pendingPhone);
        return ok(r.pendingPhone);
    }

    // qp87: p0, p1, p3 activation code
    private String activationCode(Form f) {
        Registration r = app(f);
        if (r == null) {
            return unknownApp();
        }
        if (r.code == null || !r.code.equals(f.get("p3").trim())) {
            return error("Fel kod", "Koden stämmer inte. Kontrollera SMS:et och försök igen.");
        }
        r.code = null;
        r.confirmed = true;
        if (r.pendingPhone != null) {
            r.phone = r.pendingPhone;
            r.pendingPhone = null;
        }
        return ok("Välkommen", "Telefonen " + r.phone + " är registrerad.");
    }

    private int currentAgreement() {
        int v = 0;
        for (String[] a : records("agreement")) {
            v = Math.max(v, Integer.parseInt(a[1]));
        }
        return v;
    }

    /**
     * The journey of a journey ticket key "<from stop id>-<to stop id>", as {key, from, from big
     * zone, to, to big zone, zones (comma-separated), return ticket offered T/F}, or null when an
     * end is no stop in a ticket zone. Its zones are every zone from its first stop's to its last's;
     * a return ticket is offered for a journey of more than one zone.
     */
    private String[] journey(String key) {
        String[] ends = key.split("-");
        String[] from = ends.length == 2 ? find("stop", ends[0]) : null, to = ends.length == 2 ? find("stop", ends[1]) : null;
        String[] fromZone = from == null ? null : zoneOf(from[1]), toZone = to == null ? null : zoneOf(to[1]);
        if (fromZone == null || toZone == null) {
            return null;
        }
        int first = Integer.parseInt(fromZone[1]), last = Integer.parseInt(toZone[1]);
        List<String> zones = new ArrayList<>();
        for (int z = first; ; z += Integer.signum(last - first)) {
            zones.add(String.valueOf(z));
            if (z == last) {
                break;
            }
        }
        return new String[] {"journey", key, from[2], fromZone[2], to[2], toZone[2], String.join(",", zones),
                zones.size() > 1 ? "T" : "F"};
    }

    /** The fare of the type's name a zone times the journey's zones. */
    private int price(String[] type, String[] journey) {
        return Integer.parseInt(find("fare", type[2])[2]) * journey[6].split(",").length;
    }

    // td21: p0, p1, t journey ticket key
    private String ticketTypes(Form f) {
        if (app(f) == null) {
            return unknownApp();
        }
        String[] j = journey(f.get("t"));
        if (j == null) {
            return error("Ingen biljett", "Det finns ingen mobilbiljett för den här resan.");
        }
        List<Object> out = new ArrayList<>();
        List<String[]> types = records("type");
        out.add(types.size());
        for (String[] t : types) {
            out.add(t[1]);
            out.add(t[2]);
            out.add(t[3]);
            out.add(price(t, j));
            out.add(t[4]);
            out.add(t[5]);
        }
        String[] purchase = records("purchase").get(0);
        out.add(j[2]);
        out.add(j[4]);
        out.add(purchase[1]);
        out.add(currentAgreement());
        out.add(purchase[2]);
        out.add(j[7]);
        return ok(out.toArray());
    }

    // pw56: p0, p1, p3 jtk, p4 total, p5 e-mail, p6 return T/F, p7 SW/CC, u, o, p4 count per type.
    // pe72: p0, p1, p3 jtk, p4 total, p6 e-mail, p7 return T/F, u, o, p4 count per type, p5 panHash.
    private String preparePayment(Form f, String email, String returnTicket, String method, String panHash) {
        Registration r = app(f);
        if (r == null) {
            return unknownApp();
        }
        if (!r.confirmed) {
            return ok("F");
        }
        String[] j = journey(f.get("p3"));
        List<String> p4 = f.all("p4");
        List<String[]> types = records("type");
        if (j == null || p4.size() != types.size() + 1) {
            return error("Köpet gick inte", "Biljetterna passar inte resan.");
        }
        int[] counts = new int[types.size()];
        int total = 0;
        int number = 0;
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Integer.parseInt(p4.get(i + 1));
            total += counts[i] * price(types.get(i), j);
            number += counts[i];
        }
        if (number == 0 || !String.valueOf(total).equals(p4.get(0))) {
            return error("Köpet gick inte", "Priset stämmer inte. Försök igen.");
        }
        if (panHash != null && !r.cards.containsKey(panHash)) {
            return error("Okänt kort", "Kortet finns inte sparat. Betala med ett nytt kort.");
        }
        Payment p = new Payment();
        p.id = "T" + (++sequence);
        p.appId = r.appId;
        p.journey = j;
        p.counts = counts;
        p.email = email;
        p.returnTicket = "T".equals(returnTicket);
        p.method = method;
        p.card = panHash;
        payments.put(p.id, p);
        String url = "http://" + f.host + "/Psp.aspx?id=" + p.id;
        return ok("T", p.id, URLEncoder.encode(url, StandardCharsets.UTF_8));
    }

    /** The payment page's form: the card is noted for the app, and the billing service declines. */
    private String declineCard(Payment p, String number, String valid) {
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() >= 4) {
            String[] card = {"**** **** **** " + digits.substring(digits.length() - 4),
                    digits.startsWith("4") ? "VISA" : digits.startsWith("5") ? "MASTERCARD" : "KORT", valid};
            p.card = sha1(digits);
            registrations.get(p.appId).cards.put(p.card, card);
        }
        if (!"2".equals(p.status)) {
            p.status = "1";
        }
        log("payment " + p.id + " declined by billing");
        return "<html><body><h1>Betalningen nekades</h1></body></html>";
    }

    private static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payment that p3 names for the app of p0/p1, or null. */
    private Payment payment(Form f, String field) {
        Registration r = app(f);
        Payment p = payments.get(f.get(field));
        return r != null && p != null && p.appId.equals(r.appId) ? p : null;
    }

    // ps11: p0, p1, p3 transaction id
    private String swish(Form f) {
        Payment p = payment(f, "p3");
        if (p == null) {
            return error("Okänt köp", "Köpet finns inte.");
        }
        p.swishToken = UUID.randomUUID().toString().replace("-", "");
        return ok(p.swishToken, p.id);
    }

    // qc59 and bt19: p0, p1, p3 transaction id
    private String paymentStatus(Form f, boolean withSavedCard) {
        Payment p = payment(f, "p3");
        if (p == null) {
            return error("Okänt köp", "Köpet finns inte.");
        }
        if (withSavedCard && !"2".equals(p.status)) {
            p.status = "1";
            log("payment " + p.id + " with saved card declined by billing");
        }
        String payType = "SW".equals(p.method) ? "W" : "C";
        switch (p.status) {
            case "2":
                List<Object> out = new ArrayList<>(List.of(p.id, "2", "Tack för ditt köp",
                        "Biljetterna finns i ditt biljettarkiv.", payType, p.tickets.size()));
                for (Ticket t : p.tickets) {
                    out.add(t.id);
                    out.add(t.guid);
                    out.add(t.created);
                    out.add(t.price);
                    out.add(t.journey[2]);
                    out.add(t.journey[3]);
                    out.add(t.journey[4]);
                    out.add(t.journey[5]);
                    out.add("F");
                    out.add(t.typeName);
                    out.add(t.icon);
                    out.add(0);
                    out.add(t.minutes);
                    out.add("");
                    out.add("");
                    String[] zones = t.journey[6].split(",");
                    out.add(zones.length);
                    out.addAll(List.of(zones));
                }
                patterns(out);
                out.add(JUST_ACTIVATED_SECS);
                return ok(out.toArray());
            case "1":
                return ok(p.id, "1", "Betalningen genomfördes inte", "Inga pengar har dragits.", payType);
            default:
                return ok(p.id, "0", "Betalningen pågår", "Vänta medan betalningen behandlas.", payType);
        }
    }

    /**
     * Ticket patterns: one a day from yesterday for a week, each with 2 colors (24-bit RGB, as many
     * as the app's pattern table keeps), a direction (0-7) and its valid start and end (UTC ms).
     */
    private void patterns(List<Object> out) {
        long today = now() / DAY;
        out.add(8);
        for (long d = today - 1; d < today + 7; d++) {
            out.add(2);
            out.add((d * 0x3f1d57) & 0xffffff);
            out.add((d * 0x1b87e3) & 0xffffff);
            out.add(d % 8);
            out.add(d * DAY);
            out.add((d + 1) * DAY);
        }
    }

    // ci18: p0, p1, t transaction id
    private String cardInfo(Form f) {
        Payment p = payment(f, "t");
        if (p == null || !"2".equals(p.status) || p.card == null) {
            return error("Inget kort", "Det finns inget kort från det här köpet att spara.");
        }
        String[] card = registrations.get(p.appId).cards.get(p.card);
        return ok(p.id, p.card, card[0], card[1], card[2]);
    }

    // f33: p0, p1, p2 transaction id
    private String fetched(Form f) {
        Payment p = payment(f, "p2");
        if (p == null) {
            return error("Okänt köp", "Köpet finns inte.");
        }
        p.fetched = true;
        return ok(p.id);
    }

    // f34: p0, p1, then (p2 ticket id, p3 fetched value) per ticket
    private String fetchedDistributed(Form f) {
        if (app(f) == null) {
            return unknownApp();
        }
        List<String> ids = f.all("p2");
        List<Object> out = new ArrayList<>();
        out.add(ids.size());
        out.addAll(ids);
        return ok(out.toArray());
    }

    /** The ticket that p3 (id) and p4 (GUID) name for the app of p0/p1, or null. */
    private Ticket ticket(Form f) {
        Registration r = app(f);
        Ticket t = tickets.get(f.get("p3"));
        return r != null && t != null && t.appId.equals(r.appId)
                && t.guid.replace("-", "").equals(f.get("p4").replace("-", "")) ? t : null;
    }

    // ac43: p0, p1, p3 ticket id, p4 ticket GUID
    private String okToActivate(Form f) {
        if (ticket(f) == null) {
            return ok("F", "Biljetten gäller inte", "Biljetten finns inte hos oss och har tagits bort.");
        }
        return ok("T", "", "");
    }

    // ar17: p0, p1, p3 ticket id, p4 ticket GUID
    private String refreshPatterns(Form f) {
        Ticket t = ticket(f);
        if (t == null) {
            return error("Okänd biljett", "Biljetten finns inte.");
        }
        List<Object> out = new ArrayList<>();
        out.add(t.id);
        patterns(out);
        out.add("");
        out.add("");
        out.add(JUST_ACTIVATED_SECS);
        return ok(out.toArray());
    }

    // ts78: p0, p1, p2 language, (p3 id, p4 GUID) per inactive ticket, (p5, p6) per active one,
    // p7 phone number, o. Answers the tickets that the app must remove: those we don't know.
    private String ticketSync(Form f) {
        Registration r = app(f);
        if (r == null) {
            return unknownApp();
        }
        List<String> ids = new ArrayList<>(f.all("p3"));
        ids.addAll(f.all("p5"));
        List<Object> out = new ArrayList<>();
        for (String id : ids) {
            Ticket t = tickets.get(id);
            if (t == null || !t.appId.equals(r.appId)) {
                out.add(id);
                out.add("1");
            }
        }
        out.add(0, out.size() / 2);
        out.add(0);
        return ok(out.toArray());
    }

    // s14: l, p0, p1, then (p2 ticket id, p3 GUID, p4 0 activated / 1 valid time passed, p5 server local ms)
    private String statusReports(Form f) {
        Registration r = app(f);
        if (r == null) {
            return unknownApp();
        }
        List<String> ids = f.all("p2");
        List<String> kinds = f.all("p4");
        List<String> times = f.all("p5");
        for (int i = 0; i < ids.size(); i++) {
            Ticket t = tickets.get(ids.get(i));
            if (t != null && t.appId.equals(r.appId)) {
                t.statusReports.add(kinds.get(i) + "@" + times.get(i));
            }
        }
        return ok();
    }

    // tr63: p0, p1, p3 transaction id, p4 e-mail
    private String receipt(Form f) {
        Payment p = payment(f, "p3");
        if (p == null || !"2".equals(p.status)) {
            return error("Inget kvitto", "Det finns inget betalt köp att skicka kvitto för.");
        }
        log("receipt of " + p.id + " mailed to " + f.get("p4"));
        return ok();
    }

    // lw81: p0, p1, p2 W, p3 ticket id, p4 text
    private String logAlarm(Form f) {
        log("alarm " + f.get("p2") + " from app " + f.get("p0") + ", ticket " + f.get("p3") + ": " + f.get("p4"));
        return ok();
    }

    // cs42: p0, p1, p2 attempt, p3 last round trip ms
    private String clockSync(Form f) {
        long utc = now();
        return ok(utc, MIN_ACCEPTABLE_SYNC_MS, utc + LOCAL.getOffset(utc));
    }
}
