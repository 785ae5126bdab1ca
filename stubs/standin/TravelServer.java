/*
 * Stand-in for the travel-planner server, which cannot be had here. It runs on this machine
 * (loopback) and answers the app's GET requests, computing each answer from the small network
 * data file beside it (travel-network.txt), in the XML element layout that the app's handlers
 * read. Started by the README's start command and by the tests; the app finds it through the
 * travel_server_url setting.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import javax.imageio.ImageIO;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TravelServer extends StandIn {

    /** The port that the travel_server_url setting names. */
    public static final int PORT = 8870;
    private static final String DATA = "stubs/standin/travel-network.txt";
    /** The app's zone (TravelUtils): "now" and "today" are taken in it. */
    private static final ZoneId STOCKHOLM = ZoneId.of("Europe/Stockholm");
    /** Walking speeds in metres a minute, by the walkingSpeed option: 0 normal, 1 slow, 2 fast. */
    private static final double[] WALKING_SPEEDS = {80, 60, 100};
    private static TravelServer running;

    private final Map<String, Function<Map<String, String>, String>> pages = new HashMap<>();
    /** Pages that answer with bytes (images), looked up like pages. */
    private final Map<String, Function<Map<String, String>, byte[]>> filePages = new HashMap<>();

    /** Starts the stand-in once for this process and returns it. */
    public static synchronized TravelServer start() throws IOException {
        if (running == null) {
            // Kept only once it listens, so a failed start is tried again by the next call.
            TravelServer s = new TravelServer();
            s.listen(DATA, PORT);
            running = s;
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("travel server stand-in on http://127.0.0.1:" + PORT + "/");
    }

    private TravelServer() {
        // The pages, grouped by the screens that read them.
        // Journeys, stops of a leg, journey paths, line colours, line type icons.
        pages.put("resultspage.asp", this::resultsPage);
        pages.put("lineresults.asp", this::lineResults);
        pages.put("journeypath.asp", this::journeyPath);
        pages.put("colors.asp", this::colors);
        filePages.put("img/", this::icon);
        // Name search and transport modes.
        pages.put("querypage.asp", this::queryPage);
        pages.put("trafficmeans.asp", this::trafficMeans);
        // Nearest stops, departures at a stop, timetables and their files.
        pages.put("timetabletypes.asp", this::timetableTypes);
        pages.put("timetablequery.asp", this::timetableQuery);
        pages.put("timetableupdates.asp", this::timetableUpdates);
        pages.put("timetables/", this::timetableFile);
        pages.put("neareststation.asp", this::nearestStation);
        pages.put("departures.asp", this::departures);
        // Traffic messages, push subscriptions (kept per device id), token changes, the journey widget.
        pages.put("infomessage.asp", this::infoMessage);
        pages.put("1/getprenumerations.aspx", this::getSubscriptions);
        pages.put("1/addpush.aspx", this::addSubscription);
        pages.put("1/removepush.aspx", this::removeSubscription);
        pages.put("1/getsingleprenumeration.aspx", this::getSubscriptionLines);
        pages.put("1/removeline.aspx", this::removeLine);
        pages.put("1/changedevtoken.aspx", this::changeDevToken);
        pages.put("getjourneywidget.asp", this::journeyWidget);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        Function<Map<String, String>, String> page = pages.get(path.toLowerCase());
        if (page == null && path.indexOf('/') > 0) {
            // A page for a folder ("name/") answers for every file in it; it finds the path under "path".
            page = pages.get(path.substring(0, path.indexOf('/') + 1).toLowerCase());
        }
        byte[] body;
        int status = 200;
        if (page == null) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            q.put("path", path);
            body = page.apply(q).getBytes(StandardCharsets.UTF_8);
        }
        if (page == null && path.indexOf('/') > 0 && filePages.containsKey(path.substring(0, path.indexOf('/') + 1).toLowerCase())) {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            q.put("path", path);
            body = filePages.get(path.substring(0, path.indexOf('/') + 1).toLowerCase()).apply(q);
            status = 200;
        }
        send(exchange, status, page == null && status == 200 ? "application/octet-stream" : "text/xml; charset=utf-8", body);
    }

    static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- Nearest stops, departures at a stop ----

    /** The stops within 1500 m of the position x (latitude), y (longitude), nearest first, ten at most. */
    private String nearestStation(Map<String, String> q) {
        String[] error = customerError(q);
        double lat = Double.parseDouble(q.get("x"));
        double lng = Double.parseDouble(q.get("y"));
        geo.Rt90Converter rt90 = new geo.Rt90Converter();
        rt90.setProjection("rt90_2.5_gon_v");
        List<Object[]> near = new ArrayList<>();
        for (String[] s : records("stop")) {
            if (s[3].equals("STOP_AREA")) {
                double[] p = rt90.convert(Double.parseDouble(s[4]), Double.parseDouble(s[5]));
                double dLat = Math.toRadians(p[0] - lat), dLng = Math.toRadians(p[1] - lng);
                double h = Math.pow(Math.sin(dLat / 2), 2)
                        + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p[0])) * Math.pow(Math.sin(dLng / 2), 2);
                long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
                if (metres <= 1500) {
                    near.add(new Object[] {s, metres});
                }
            }
        }
        near.sort(Comparator.comparing(n -> (Long) n[1]));
        StringBuilder b = new StringBuilder("<GetNearestStopAreaResponse><GetNearestStopAreaResult><Code>")
                .append(error == null ? "0" : error[0]).append("</Code><Message>").append(error == null ? "" : xml(error[1]))
                .append("</Message><NearestStopAreas>");
        for (Object[] n : near.subList(0, error == null ? Math.min(10, near.size()) : 0)) {
            String[] s = (String[]) n[0];
            b.append("<NearestStopArea><Id>").append(s[1]).append("</Id><Name>").append(xml(s[2])).append("</Name><X>").append(s[4])
                    .append("</X><Y>").append(s[5]).append("</Y><Distance>").append(n[1]).append("</Distance></NearestStopArea>");
        }
        return soapEnvelope(b.append("</NearestStopAreas></GetNearestStopAreaResult></GetNearestStopAreaResponse>").toString());
    }

    /**
     * The runs that leave stop selPointFrKey (selDirection 0) or arrive there (1) at or after
     * inpDate (yyMMdd) inpTime (HHmm), of the lines whose transport mode is in transportMode (a sum
     * of mode ids; none: all modes), in time order, twenty at most; towards is the run's last stop
     * for a departure and its first for an arrival.
     */
    private String departures(Map<String, String> q) {
        String[] error = customerError(q);
        String stop = q.getOrDefault("selPointFrKey", "");
        boolean arrivals = "1".equals(q.get("selDirection"));
        LocalDateTime time = LocalDateTime.parse(q.get("inpDate") + q.get("inpTime"), DateTimeFormatter.ofPattern("yyMMddHHmm"));
        List<Leg> runs = new ArrayList<>();
        for (String[] s : records("service")) {
            String[] stops = s[6].split(",");
            for (int i = arrivals ? 1 : 0; i < stops.length - (arrivals ? 0 : 1); i++) {
                if (stops[i].startsWith(stop + "+") && inModes(s, q.getOrDefault("transportMode", "-1"))) {
                    for (LocalDate day = time.toLocalDate(); !day.isAfter(time.toLocalDate().plusDays(1)); day = day.plusDays(1)) {
                        for (int run = 0; run < Integer.parseInt(s[5]); run++) {
                            Leg leg = arrivals ? new Leg(s, day, run, 0, i) : new Leg(s, day, run, i, stops.length - 1);
                            if (!(arrivals ? leg.arr : leg.dep).isBefore(time)) {
                                runs.add(leg);
                            }
                        }
                    }
                }
            }
        }
        runs.sort(Comparator.comparing(l -> arrivals ? l.arr : l.dep));
        StringBuilder b = new StringBuilder("<GetDepartureArrivalResponse><GetDepartureArrivalResult><Code>")
                .append(error == null ? "0" : error[0]).append("</Code><Message>").append(error == null ? "" : xml(error[1]))
                .append("</Message><Lines>");
        for (Leg l : runs.subList(0, error == null ? Math.min(20, runs.size()) : 0)) {
            String[] line = find("line", l.service[2]);
            String[] type = find("traffictype", line[3]);
            b.append("<Line><Name>").append(xml(line[2])).append("</Name><No>").append(xml(line[2])).append("</No><JourneyDateTime>")
                    .append((arrivals ? l.arr : l.dep).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))).append("</JourneyDateTime><LineTypeId>")
                    .append(type[1]).append("</LineTypeId><LineTypeName>").append(xml(type[2])).append("</LineTypeName><Towards>")
                    .append(xml(l.stop(arrivals ? 0 : l.to)[2])).append("</Towards><StopPoint></StopPoint></Line>");
        }
        return soapEnvelope(b.append("</Lines></GetDepartureArrivalResult></GetDepartureArrivalResponse>").toString());
    }

    // ---- Timetables ----

    /** Line types, each with its municipalities, and all municipalities. */
    private String timetableTypes(Map<String, String> q) {
        StringBuilder b = new StringBuilder("<GetLineTypesResponse><GetLineTypesResult><Code>0</Code><Message></Message><LineTypes>");
        for (String[] t : records("linetype")) {
            b.append("<LineType><LineTypeKey>").append(xml(t[1])).append("</LineTypeKey><Name>").append(xml(t[2]))
                    .append("</Name><Municipalities>").append(municipalities(t[3])).append("</Municipalities></LineType>");
        }
        b.append("</LineTypes><AllMunicipalities>").append(municipalities(null)).append("</AllMunicipalities>");
        return soapEnvelope(b.append("</GetLineTypesResult></GetLineTypesResponse>").toString());
    }

    /** The municipalities with the given ids (comma-separated), or all of them for null. */
    private String municipalities(String ids) {
        StringBuilder b = new StringBuilder();
        for (String[] m : records("municipality")) {
            if (ids == null || ("," + ids + ",").contains("," + m[1] + ",")) {
                b.append("<Municipality><Id>").append(m[1]).append("</Id><Name>").append(xml(m[2])).append("</Name></Municipality>");
            }
        }
        return b.toString();
    }

    /** Timetables whose line, header or name holds the search text, of the given municipality and line type. */
    private String timetableQuery(Map<String, String> q) {
        String text = q.getOrDefault("searchstring", "").toLowerCase();
        List<String[]> found = new ArrayList<>();
        for (String[] t : records("timetable")) {
            boolean matches = (t[2] + " " + t[3] + " " + t[7]).toLowerCase().contains(text)
                    && (!q.containsKey("linetypekey") || t[1].equals(q.get("linetypekey")))
                    && (!q.containsKey("municipalityid") || ("," + t[9] + ",").contains("," + q.get("municipalityid") + ","));
            if (matches) {
                found.add(t);
            }
        }
        return timetables("TimetableQueryResponse", found);
    }

    /** Of the asked "file#date#file#date..." the timetables whose version is newer than the date. */
    private String timetableUpdates(Map<String, String> q) {
        String[] asked = q.getOrDefault("tables", "").split("#");
        List<String[]> newer = new ArrayList<>();
        for (int i = 0; i + 1 < asked.length; i += 2) {
            for (String[] t : records("timetable")) {
                if (t[8].equals(asked[i]) && t[10].compareTo(asked[i + 1]) > 0) {
                    newer.add(t);
                }
            }
        }
        return timetables("TimetableUpdatesResponse", newer);
    }

    private String timetables(String response, List<String[]> list) {
        StringBuilder b = new StringBuilder("<" + response + "><TimetableQueryResult><Code>0</Code><Message></Message><Timetables>");
        for (String[] t : list) {
            b.append("<TimetableInfo><LineTypeKey>").append(xml(t[1])).append("</LineTypeKey><Name>").append(xml(t[2]))
                    .append("</Name><Header>").append(xml(t[3])).append("</Header><ValidFromDate>").append(t[4])
                    .append("</ValidFromDate><ValidToDate>").append(t[5]).append("</ValidToDate><TimetableRef>").append(xml(t[6]))
                    .append("</TimetableRef><TimetableName>").append(xml(t[7])).append("</TimetableName><URL>http://127.0.0.1:")
                    .append(PORT).append("/timetables/").append(xml(t[8])).append("</URL></TimetableInfo>");
        }
        return soapEnvelope(b.append("</Timetables></TimetableQueryResult></" + response + ">").toString());
    }

    /** The SOAP envelope and body around an answer, with the tag names that BaseSoapHandler matches. */
    static String soapEnvelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + inner + "</soap:Body></soap:Envelope>";
    }

    /** A timetable's file: its name, header, validity and version, as text. */
    private String timetableFile(Map<String, String> q) {
        String file = q.get("path").substring(q.get("path").indexOf('/') + 1);
        for (String[] t : records("timetable")) {
            if (t[8].equals(file)) {
                return t[7] + "\n" + t[3] + "\n" + t[4] + " - " + t[5] + "\nVersion " + t[10] + "\n";
            }
        }
        return "";
    }

    // ---- Name search, transport modes ----

    /** An error answer's code and message when the request names no known customer, else null. */
    private String[] customerError(Map<String, String> q) {
        for (String[] c : records("customer")) {
            if (c[1].equals(q.get("customer"))) {
                return null;
            }
        }
        return new String[] {"2", "Unknown customer"};
    }

    /**
     * Name search: the stops (and with type=4 also the places and addresses) whose name holds the
     * text, those whose name or a word of it starts with the text first.
     */
    private String queryPage(Map<String, String> q) {
        String text = q.getOrDefault("inppointfr", "").trim().toLowerCase();
        String[] error = customerError(q);
        if (error == null && text.isEmpty()) {
            error = new String[] {"1", "No search text"};
        }
        StringBuilder b = new StringBuilder("<GetStartEndPointResponse><GetStartEndPointResult>");
        b.append("<Code>").append(error == null ? "0" : error[0]).append("</Code><Message>")
                .append(error == null ? "" : xml(error[1])).append("</Message><StartPoints>");
        if (error == null) {
            List<String[]> first = new ArrayList<>();
            List<String[]> rest = new ArrayList<>();
            for (String[] s : records("stop")) {
                String name = s[2].toLowerCase();
                if ((s[3].equals("STOP_AREA") || "4".equals(q.get("type"))) && name.contains(text)) {
                    (name.startsWith(text) || name.contains(" " + text) ? first : rest).add(s);
                }
            }
            first.addAll(rest);
            for (String[] s : first) {
                b.append("<Point><Id>").append(xml(s[1])).append("</Id><Name>").append(xml(s[2])).append("</Name><Type>")
                        .append(xml(s[3])).append("</Type><X>").append(s[4]).append("</X><Y>").append(s[5]).append("</Y></Point>");
            }
        }
        return soapEnvelope(b.append("</StartPoints></GetStartEndPointResult></GetStartEndPointResponse>").toString());
    }

    /** The transport modes, named in the asked language (sv, else English). */
    private String trafficMeans(Map<String, String> q) {
        String[] error = customerError(q);
        StringBuilder b = new StringBuilder("<GetMeansOfTransportResponse><GetMeansOfTransportResult>");
        b.append("<Code>").append(error == null ? "0" : error[0]).append("</Code><Message>")
                .append(error == null ? "" : xml(error[1])).append("</Message><TransportModes>");
        if (error == null) {
            boolean sv = "sv".equals(q.get("lang"));
            for (String[] m : records("mode")) {
                b.append("<TransportMode><Id>").append(m[1]).append("</Id><Name>").append(xml(sv ? m[2] : m[3]))
                        .append("</Name><DefaultChecked>").append(m[4]).append("</DefaultChecked></TransportMode>");
            }
        }
        return soapEnvelope(b.append("</TransportModes></GetMeansOfTransportResult></GetMeansOfTransportResponse>").toString());
    }

    // ---- Journeys, stops of a leg, journey paths, line colours, line type icons ----

    /**
     * One ride: run "run" of a service on a date, boarded at its stop index from, left at index to;
     * or a walk (service null) from its point 0 to its point 1.
     */
    private class Leg {
        final String[] service;
        final LocalDate date;
        final int run, from, to;

        final String toId;
        final LocalDateTime dep, arr;
        /** A walk's two points, stop records or a position's; null for a ride. */
        final String[][] walk;

        Leg(String[] service, LocalDate date, int run, int from, int to) {
            this.service = service;
            this.date = date;
            this.run = run;
            this.from = from;
            this.to = to;
            toId = service[6].split(",")[to].split("\\+")[0];
            walk = null;
            dep = time(from);
            arr = time(to);
        }

        /** A walk from one point to another, leaving at dep and taking minutes. */
        Leg(String[] start, String[] end, LocalDateTime dep, long minutes) {
            service = null;
            date = dep.toLocalDate();
            run = 0;
            from = 0;
            to = 1;
            toId = end[1];
            walk = new String[][] {start, end};
            this.dep = dep;
            arr = dep.plusMinutes(minutes);
        }

        /** Read back from key(): "service_yyMMdd_run_from_to". */
        Leg(String key) {
            this(find("service", key.split("_")[0]), LocalDate.parse(key.split("_")[1], DateTimeFormatter.ofPattern("yyMMdd")),
                    Integer.parseInt(key.split("_")[2]), Integer.parseInt(key.split("_")[3]), Integer.parseInt(key.split("_")[4]));
        }

        String key() {
            return service[1] + "_" + date.format(DateTimeFormatter.ofPattern("yyMMdd")) + "_" + run + "_" + from + "_" + to;
        }

        String[] stop(int i) {
            if (service == null) {
                return walk[i];
            }
            String s = service[6].split(",")[i];
            return find("stop", s.substring(0, s.indexOf('+')));
        }

        LocalDateTime time(int i) {
            if (service == null) {
                return i == 0 ? dep : arr;
            }
            String s = service[6].split(",")[i];
            return date.atTime(LocalTime.parse(service[3])).plusMinutes(
                    (long) run * Integer.parseInt(service[4]) + Integer.parseInt(s.substring(s.indexOf('+') + 1)));
        }

        /** The line record of a ride; for a walk one of the walking traffic type (LineTypeId 0), named as it. */
        String[] line() {
            return service != null ? find("line", service[2]) : new String[] {"line", "", find("traffictype", "0")[2], "0"};
        }
    }

    /** Every ride on a service from stop "from" onwards, on the days around date, to any later stop. */
    private List<Leg> ridesFrom(String from, LocalDate date) {
        List<Leg> rides = new ArrayList<>();
        for (String[] s : records("service")) {
            String[] stops = s[6].split(",");
            for (int i = 0; i < stops.length; i++) {
                if (!stops[i].startsWith(from + "+")) {
                    continue;
                }
                for (LocalDate day = date.minusDays(1); !day.isAfter(date.plusDays(1)); day = day.plusDays(1)) {
                    for (int run = 0; run < Integer.parseInt(s[5]); run++) {
                        for (int j = i + 1; j < stops.length; j++) {
                            rides.add(new Leg(s, day, run, i, j));
                        }
                    }
                }
            }
        }
        return rides;
    }

    /**
     * The journeys of a search key "from_to_yyMMdd_HHmm_direction_modes_changeTime_priority_walkingSpeed"
     * (from, to: a stop, place or address id, or a position "lat:lng"; direction 0: leaving at or
     * after the time, 1: arriving at or before it; modes: a sum of transport mode ids, -1 for all):
     * direct rides and rides with one change (at least two minutes, five or ten more for changeTime
     * 1 or 2, to another line), each ride of a line in the modes, none slower than one that leaves
     * later (with priority 1: of as many changes), five of them, in time order (with priority 1:
     * fewest changes first). A place, address or position is left or reached by a walk from or to
     * its nearest stop.
     */
    private List<List<Leg>> journeys(String key) {
        String[] k = key.split("_");
        String[] fromPoint = point(k[0]), toPoint = point(k[1]);
        String[] fromStop = nearestStop(fromPoint), toStop = nearestStop(toPoint);
        long walkFrom = walkMinutes(fromPoint, fromStop, k[8]), walkTo = walkMinutes(toPoint, toStop, k[8]);
        boolean arrive = "1".equals(k[4]);
        // The rides are searched for at the time less the walks.
        LocalDateTime time = LocalDateTime.parse(k[2] + k[3], DateTimeFormatter.ofPattern("yyMMddHHmm"))
                .plusMinutes(arrive ? -walkTo : walkFrom);
        int change = 2 + 5 * Integer.parseInt(k[6]);
        List<List<Leg>> all = new ArrayList<>();
        Map<String, List<Leg>> onward = new HashMap<>();
        for (Leg first : ridesFrom(fromStop[1], time.toLocalDate())) {
            if ((arrive ? first.dep.isAfter(time) : first.dep.isBefore(time)) || !inModes(first.service, k[5])) {
                continue;
            }
            if (first.toId.equals(toStop[1])) {
                all.add(List.of(first));
                continue;
            }
            Leg next = null;
            for (Leg second : onward.computeIfAbsent(first.toId, x -> ridesFrom(x, time.toLocalDate()))) {
                if (second.toId.equals(toStop[1]) && !second.service[2].equals(first.service[2]) && inModes(second.service, k[5])
                        && !second.dep.isBefore(first.arr.plusMinutes(change)) && (next == null || second.arr.isBefore(next.arr))) {
                    next = second;
                }
            }
            if (next != null) {
                all.add(List.of(first, next));
            }
        }
        all.removeIf(j -> arrive ? dep(j).isAfter(time) || arr(j).isAfter(time) : dep(j).isBefore(time));
        all.sort(Comparator.comparing((List<Leg> j) -> dep(j)).thenComparing(j -> arr(j), Comparator.reverseOrder())
                .thenComparing(j -> -j.size()));
        // With priority 1 (fewest changes) a journey is weighed only against those of as many
        // changes, and the fewer changes come first.
        boolean fewest = "1".equals(k[7]);
        List<List<Leg>> best = new ArrayList<>();
        Map<Integer, LocalDateTime> earliest = new HashMap<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Integer group = fewest ? all.get(i).size() : 0;
            if (!earliest.containsKey(group) || arr(all.get(i)).isBefore(earliest.get(group))) {
                earliest.put(group, arr(all.get(i)));
                best.add(0, all.get(i));
            }
        }
        List<List<Leg>> found = new ArrayList<>();
        for (List<Leg> rides : arrive ? best.subList(Math.max(0, best.size() - 5), best.size()) : best.subList(0, Math.min(5, best.size()))) {
            List<Leg> j = new ArrayList<>(rides);
            if (walkFrom > 0) {
                j.add(0, new Leg(fromPoint, fromStop, dep(rides).minusMinutes(walkFrom), walkFrom));
            }
            if (walkTo > 0) {
                j.add(new Leg(toStop, toPoint, arr(rides), walkTo));
            }
            found.add(j);
        }
        if (fewest) {
            found.sort(Comparator.comparing(j -> rides(j).size()));
        }
        return found;
    }

    /** The rides of a journey, without its walks. */
    private static List<Leg> rides(List<Leg> journey) {
        return journey.stream().filter(l -> l.service != null).collect(Collectors.toList());
    }

    /** Whether the line of a service has a transport mode of modes (a sum of mode ids; -1: all). */
    private boolean inModes(String[] service, String modes) {
        String[] type = find("traffictype", find("line", service[2])[3]);
        return (Long.parseLong(modes) & Long.parseLong(type[5])) != 0;
    }

    /** The point of a search key's end: its stop, place or address record, or for "lat:lng" a position's with its RT90 coordinates. */
    private String[] point(String end) {
        if (!end.contains(":")) {
            return find("stop", end);
        }
        String[] latLng = end.split(":");
        double[] xy = rt90(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        // The app's journey legs show their own from or to label for a point named so.
        return new String[] {"stop", end, "user defined coordinate: " + end, "LOCATION", Math.round(xy[0]) + "", Math.round(xy[1]) + ""};
    }

    /** The RT90 x and y of a latitude and longitude, found by stepping the grid converter's answer towards them. */
    private static double[] rt90(double lat, double lng) {
        geo.Rt90Converter converter = new geo.Rt90Converter();
        converter.setProjection("rt90_2.5_gon_v");
        double x = 6167982, y = 1323253;
        for (int i = 0; i < 8; i++) {
            double[] p = converter.convert(x, y);
            x += (lat - p[0]) * 111200;
            y += (lng - p[1]) * 111200 * Math.cos(Math.toRadians(lat));
        }
        return new double[] {x, y};
    }

    /** The stop nearest to a point by RT90 distance (a stop is its own). */
    private String[] nearestStop(String[] point) {
        String[] nearest = null;
        for (String[] s : records("stop")) {
            if (s[3].equals("STOP_AREA") && (nearest == null || metres(point, s) < metres(point, nearest))) {
                nearest = s;
            }
        }
        return nearest;
    }

    /** The RT90 distance in metres between two points. */
    private static double metres(String[] a, String[] b) {
        return Math.hypot(Double.parseDouble(a[4]) - Double.parseDouble(b[4]), Double.parseDouble(a[5]) - Double.parseDouble(b[5]));
    }

    /** The minutes of the walk between a point and a stop at a walkingSpeed option, 0 from a stop to itself. */
    private static long walkMinutes(String[] point, String[] stop, String walkingSpeed) {
        return (long) Math.ceil(metres(point, stop) / WALKING_SPEEDS[Integer.parseInt(walkingSpeed)]);
    }

    private static LocalDateTime dep(List<Leg> journey) {
        return journey.get(0).dep;
    }

    private static LocalDateTime arr(List<Leg> journey) {
        return journey.get(journey.size() - 1).arr;
    }

    /** The stop id of a point "|id|type" of type 0 (a stop), else null. */
    private String stopOf(String point) {
        String[] p = point == null ? new String[0] : point.split("\\|");
        return p.length == 3 && "0".equals(p[2]) && find("stop", p[1]) != null ? p[1] : null;
    }

    /** A search key's end for a point "|id|type" of the data (a stop, address or place) or "|lat:lng|3" (a position), else null. */
    private String pointOf(String point) {
        String[] p = point == null ? new String[0] : point.split("\\|");
        return p.length == 3 && ("3".equals(p[2]) ? p[1].contains(":") : find("stop", p[1]) != null) ? p[1] : null;
    }

    private static String answer(String root, String[] error, String body) {
        return "<" + root + "><Code>" + (error == null ? "0" : error[0]) + "</Code><Message>"
                + (error == null ? "" : xml(error[1])) + "</Message>" + (error == null ? body : "") + "</" + root + ">";
    }

    private static String stopXml(String tag, String[] stop) {
        return "<" + tag + "><Id>" + stop[1] + "</Id><Name>" + xml(stop[2]) + "</Name><X>" + stop[4] + "</X><Y>" + stop[5]
                + "</Y></" + tag + ">";
    }

    /**
     * Journey search between two points (stops, places, addresses or positions): selpointfr,
     * selpointto, inpDate (yyMMdd), inpTime (HHmm), selDirection, transportMode, changeTime,
     * priority, walkingSpeed. changeStop is not used: no stop of the network has stop points to
     * change between. A journey whose first and last ride's stops lie in ticket zones has the
     * journey ticket key "first stop id-last stop id" and costs each fare times its zones.
     */
    private String resultsPage(Map<String, String> q) {
        String from = pointOf(q.get("selpointfr"));
        String to = pointOf(q.get("selpointto"));
        String[] error = customerError(q);
        if (error == null && (from == null || to == null || nearestStop(point(from)) == nearestStop(point(to)))) {
            error = new String[] {"3", "Journeys are found between two different stops only"};
        }
        StringBuilder b = new StringBuilder("<Journeys>");
        if (error == null) {
            String key = String.join("_", from, to, q.get("inpDate"), q.get("inpTime"), q.getOrDefault("selDirection", "0"),
                    q.getOrDefault("transportMode", "-1"), q.getOrDefault("changeTime", "0"), q.getOrDefault("priority", "0"),
                    q.getOrDefault("walkingSpeed", "0"));
            List<List<Leg>> journeys = journeys(key);
            DateTimeFormatter iso = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            for (int n = 0; n < journeys.size(); n++) {
                List<Leg> j = journeys.get(n);
                List<Leg> rides = rides(j);
                String first = rides.get(0).stop(rides.get(0).from)[1];
                String last = rides.get(rides.size() - 1).toId;
                String[] firstZone = zoneOf(first), lastZone = zoneOf(last);
                String ticketKey = firstZone != null && lastZone != null ? first + "-" + last : null;
                int zones = ticketKey == null ? 1 : Math.abs(Integer.parseInt(lastZone[1]) - Integer.parseInt(firstZone[1])) + 1;
                b.append("<Journey><SeqNo>").append(n).append("</SeqNo><JourneyResultKey>").append(key)
                        .append("</JourneyResultKey><JourneyKey>").append(rides.stream().map(Leg::key).collect(Collectors.joining("_")))
                        .append("</JourneyKey><DepDateTime>").append(dep(j).format(iso)).append("</DepDateTime><ArrDateTime>")
                        .append(arr(j).format(iso)).append("</ArrDateTime><NoOfChanges>").append(rides.size() - 1)
                        .append("</NoOfChanges><Guaranteed>false</Guaranteed>").append(ticketKey != null ? "<SalesRestriction/>" : "")
                        .append("<Prices>");
                for (String[] fare : records("fare")) {
                    b.append("<PriceInfo><PriceType>").append(xml(fare[1])).append("</PriceType><Price>").append(Integer.parseInt(fare[2]) * zones)
                            .append("</Price><JourneyTicketKey>").append(ticketKey == null ? "" : ticketKey).append("</JourneyTicketKey></PriceInfo>");
                }
                b.append("</Prices><RouteLinks>");
                for (Leg leg : j) {
                    String[] line = leg.line();
                    String[] type = find("traffictype", line[3]);
                    b.append("<RouteLink><DepDateTime>").append(leg.time(leg.from).format(iso)).append("</DepDateTime><ArrDateTime>")
                            .append(leg.time(leg.to).format(iso)).append("</ArrDateTime>").append(stopXml("From", leg.stop(leg.from)))
                            .append(stopXml("To", leg.stop(leg.to))).append("<Line><Name>").append(xml(line[2])).append("</Name><No>")
                            .append(xml(line[2])).append("</No><LineTypeId>").append(type[1]).append("</LineTypeId><LineTypeName>")
                            .append(xml(type[2])).append("</LineTypeName><Towards>")
                            .append(leg.service == null ? "" : xml(leg.stop(leg.service[6].split(",").length - 1)[2])).append("</Towards><RouteLinkKey>")
                            .append(leg.service == null ? "" : leg.key()).append("</RouteLinkKey></Line></RouteLink>");
                }
                b.append("</RouteLinks></Journey>");
            }
        }
        return answer("GetJourneyResult", error, b.append("</Journeys>").toString());
    }

    /** The stops of one leg (key: its RouteLinkKey), each with its time. */
    private String lineResults(Map<String, String> q) {
        String[] error = customerError(q);
        Leg leg = null;
        try {
            leg = new Leg(q.getOrDefault("key", ""));
        } catch (RuntimeException e) {
            error = error != null ? error : new String[] {"4", "Unknown route link"};
        }
        StringBuilder b = new StringBuilder("<Stops>");
        for (int i = leg == null ? 0 : leg.from; leg != null && i <= leg.to; i++) {
            b.append("<Stop><Name>").append(xml(leg.stop(i)[2])).append("</Name><Time>")
                    .append(leg.time(i).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append("</Time><Plain>true</Plain></Stop>");
        }
        return answer("GetLineResult", error, b.append("</Stops>").toString());
    }

    /**
     * The path of journey number id of the search cf: per leg its stops and the stops it passes,
     * ending with its end stop twice, escaped in ResultXML.
     */
    private String journeyPath(Map<String, String> q) {
        String[] error = customerError(q);
        List<Leg> journey = null;
        try {
            journey = journeys(q.getOrDefault("cf", "")).get(Integer.parseInt(q.getOrDefault("id", "")));
        } catch (RuntimeException e) {
            error = error != null ? error : new String[] {"4", "Unknown journey"};
        }
        StringBuilder inner = new StringBuilder();
        for (int n = 0; journey != null && n < journey.size(); n++) {
            Leg leg = journey.get(n);
            String[] line = leg.line();
            inner.append("<Part>").append(stopXml("From", leg.stop(leg.from))).append(stopXml("To", leg.stop(leg.to)))
                    .append("<Line><Name>").append(xml(line[2])).append("</Name><No>").append(xml(line[2])).append("</No><LinTName>")
                    .append(xml(find("traffictype", line[3])[2])).append("</LinTName></Line><Coords>");
            // The end stop comes once more: the app's map leaves off the last point of a part with
            // more than two, and so its line still reaches the end stop.
            for (int i = leg.from; i <= leg.to + 1; i++) {
                String[] stop = leg.stop(Math.min(i, leg.to));
                inner.append("<Coord><X>").append(stop[4]).append("</X><Y>").append(stop[5]).append("</Y></Coord>");
            }
            inner.append("</Coords></Part>");
        }
        return answer("GetJourneyPathResult", error, "<ResultXML>" + xml(inner.toString()) + "</ResultXML>");
    }

    /** The colours of the lines of each traffic type. */
    private String colors(Map<String, String> q) {
        StringBuilder b = new StringBuilder("<Colors>");
        for (String[] t : records("traffictype")) {
            b.append("<LineColor><Color>").append(t[3]).append("</Color><SecondColor>").append(t[4])
                    .append("</SecondColor><LineTypes><LineType>").append(xml(t[2])).append("</LineType></LineTypes></LineColor>");
        }
        return b.append("</Colors>").toString();
    }

    /** img/<name>.gif: a plain square in the colour of the traffic type of that name (grey for others), as a PNG. */
    private byte[] icon(Map<String, String> q) {
        String name = q.get("path").substring(q.get("path").indexOf('/') + 1).replace(".gif", "");
        int rgb = 0x808080;
        for (String[] t : records("traffictype")) {
            if (t[2].toLowerCase().replace("ö", "o").replace("å", "a").replace("ä", "a").replace(" ", "").equals(name)) {
                rgb = Integer.parseInt(t[3].substring(1), 16);
            }
        }
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- Traffic messages, push subscriptions, the journey widget ----

    /** Subscriptions by device id, then by seq: the parameters they were added with. */
    private final Map<String, Map<String, Map<String, String>>> subscriptions = new HashMap<>();
    /** The push tokens that the devices have handed in through changeDevToken.aspx. */
    private final List<String> tokens = new ArrayList<>();

    /** The messages whose days (from, to, yyyy-MM-dd) hold today. */
    private String infoMessage(Map<String, String> q) {
        StringBuilder b = new StringBuilder("<Messages>");
        String today = LocalDate.now(STOCKHOLM).toString();
        for (String[] m : records("info")) {
            if (m[1].compareTo(today) <= 0 && m[2].compareTo(today) >= 0) {
                b.append("<InfoMessage><Text>").append(xml(m[5])).append("</Text><Urgent>").append(m[3])
                        .append("</Urgent><CaseNo>").append(m[4]).append("</CaseNo></InfoMessage>");
            }
        }
        return answer("Result", customerError(q), b.append("</Messages>").toString());
    }

    private Map<String, Map<String, String>> subscriptionsOf(Map<String, String> q) {
        return subscriptions.computeIfAbsent(q.getOrDefault("dev", ""), d -> new LinkedHashMap<>());
    }

    private static String[] noDevice(Map<String, String> q) {
        return q.getOrDefault("dev", "").isEmpty() ? new String[] {"1", "No device id"} : null;
    }

    private String subscriptionsXml(Map<String, String> q) {
        StringBuilder b = new StringBuilder("<Subscriptions>");
        for (Map<String, String> s : subscriptionsOf(q).values()) {
            b.append("<Subscription><Seq>").append(s.get("Seq")).append("</Seq><From>").append(xml(s.get("from")))
                    .append("</From><To>").append(xml(s.get("to"))).append("</To><StartTime>").append(clock(s.get("start")))
                    .append("</StartTime><EndTime>").append(clock(s.get("end"))).append("</EndTime><Days>").append(s.get("days"))
                    .append("</Days><TrafficMeans>").append(s.get("trafficmeans")).append("</TrafficMeans><SelPointFr>")
                    .append(xml(s.get("selpointfr"))).append("</SelPointFr><SelPointTo>").append(xml(s.get("selpointto")))
                    .append("</SelPointTo></Subscription>");
        }
        return b.append("</Subscriptions>").toString();
    }

    /** "0730" as "07:30". */
    private static String clock(String hhmm) {
        return hhmm.substring(0, 2) + ":" + hhmm.substring(2);
    }

    private String getSubscriptions(Map<String, String> q) {
        return answer("Result", noDevice(q), subscriptionsXml(q));
    }

    /** Adds a subscription between two stops: dev, Seq, from, to, selpointfr, selpointto, start, end (HHmm), days, trafficmeans. */
    private String addSubscription(Map<String, String> q) {
        String[] error = noDevice(q);
        if (error == null && (stopOf(q.get("selpointfr")) == null || stopOf(q.get("selpointto")) == null)) {
            error = new String[] {"4", "Choose two stops"};
        } else if (error == null && subscriptionsOf(q).containsKey(q.get("Seq"))) {
            error = new String[] {"2", "The subscription is already there"};
        }
        if (error == null) {
            Map<String, String> s = new HashMap<>(q);
            s.put("removed", "");
            subscriptionsOf(q).put(q.get("Seq"), s);
        }
        return answer("Result", error, subscriptionsXml(q));
    }

    private String removeSubscription(Map<String, String> q) {
        String[] error = noDevice(q);
        if (error == null && subscriptionsOf(q).remove(q.get("Seq")) == null) {
            error = new String[] {"3", "No such subscription"};
        }
        return answer("Result", error, subscriptionsXml(q));
    }

    /** The runs that leave a subscription's first stop for its second within its hours, less the removed ones; id "service_run". */
    private String subscriptionLines(Map<String, String> q, String[] error) {
        Map<String, String> s = subscriptionsOf(q).get(q.get("seq") != null ? q.get("seq") : q.get("Seq"));
        if (error == null && s == null) {
            error = new String[] {"3", "No such subscription"};
        }
        StringBuilder b = new StringBuilder("<Lines>");
        if (error == null) {
            LocalDate today = LocalDate.now(STOCKHOLM);
            LocalTime start = LocalTime.parse(clock(s.get("start"))), end = LocalTime.parse(clock(s.get("end")));
            List<Leg> legs = new ArrayList<>();
            for (Leg l : ridesFrom(stopOf(s.get("selpointfr")), today)) {
                String id = l.service[1] + "_" + l.run;
                if (l.date.equals(today) && l.toId.equals(stopOf(s.get("selpointto"))) && !l.dep.toLocalTime().isBefore(start)
                        && !l.dep.toLocalTime().isAfter(end) && !("," + s.get("removed") + ",").contains("," + id + ",")) {
                    legs.add(l);
                }
            }
            legs.sort(Comparator.comparing(l -> l.dep));
            for (Leg l : legs) {
                b.append("<Line><Id>").append(l.service[1]).append('_').append(l.run).append("</Id><Name>")
                        .append(xml(find("line", l.service[2])[2])).append("</Name><From>").append(xml(l.stop(l.from)[2]))
                        .append("</From><To>").append(xml(l.stop(l.to)[2])).append("</To><DepTime>")
                        .append(l.dep.toLocalTime()).append("</DepTime></Line>");
            }
        }
        return answer("Result", error, b.append("</Lines>").toString());
    }

    private String getSubscriptionLines(Map<String, String> q) {
        return subscriptionLines(q, noDevice(q));
    }

    private String removeLine(Map<String, String> q) {
        Map<String, String> s = subscriptionsOf(q).get(q.get("Seq"));
        if (s != null) {
            s.put("removed", s.get("removed") + "," + q.get("Id"));
        }
        return subscriptionLines(q, noDevice(q));
    }

    /** A device's push token changed from old to new. */
    private String changeDevToken(Map<String, String> q) {
        String[] error = customerError(q);
        if (error == null) {
            tokens.remove(q.get("old"));
            tokens.add(q.get("new"));
        }
        return answer("Result", error, "");
    }

    /**
     * The next departure of the journeys from selpointfr to selpointto (points as the journey
     * search takes them), with the real-time deviation of its first ride's service (records "delay").
     */
    private String journeyWidget(Map<String, String> q) {
        String[] error = customerError(q);
        String from = pointOf(q.get("selpointfr")), to = pointOf(q.get("selpointto"));
        LocalDateTime now = LocalDateTime.now(STOCKHOLM);
        // Leaving from now on, by every mode, without options.
        List<List<Leg>> found = error != null || from == null || to == null ? List.of()
                : journeys(from + "_" + to + "_" + now.format(DateTimeFormatter.ofPattern("yyMMdd_HHmm")) + "_0_-1_0_0_0");
        if (error == null && found.isEmpty()) {
            error = new String[] {"5", "No departure found"};
        }
        StringBuilder b = new StringBuilder();
        if (error == null) {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            b.append("<ServerDateTime>").append(now.format(f)).append("</ServerDateTime><DepDateTime>")
                    .append(dep(found.get(0)).format(f)).append("</DepDateTime>");
            if (found.size() > 1) {
                b.append("<NextDepDateTime>").append(dep(found.get(1)).format(f)).append("</NextDepDateTime>");
            }
            String[] delay = find("delay", rides(found.get(0)).get(0).service[1]);
            if (delay != null) {
                b.append("<DepRealTime><DepTimeDeviation>").append(delay[2]).append("</DepTimeDeviation><DepDeviationAffect>")
                        .append(delay[3]).append("</DepDeviationAffect><Canceled>false</Canceled></DepRealTime>");
            }
        }
        return soapEnvelope("<GetJourneyWidgetResponse>" + answer("GetJourneyWidgetResult", error, b.toString()) + "</GetJourneyWidgetResponse>");
    }
}
