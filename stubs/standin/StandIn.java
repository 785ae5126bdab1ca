/*
 * The part that the two server stand-ins (TravelServer, TicketServer) share: it reads a stand-in's
 * data file, listens on loopback, parses query strings and sends an answer. Stands in for nothing
 * of its own.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public abstract class StandIn {

    private final Map<String, List<String[]>> records = new LinkedHashMap<>();

    /** Reads the data file, then answers every request on loopback at port through handle. */
    void listen(String data, int port) throws IOException {
        load(new File(data));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    /** Data file: one record a line, "kind|field|field...", '#' starts a comment. */
    void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            records.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
    }

    /** The records of one kind, each with its kind at index 0. */
    public List<String[]> records(String kind) {
        return records.getOrDefault(kind, new ArrayList<>());
    }

    /** The record of a kind whose first field is id, or null. */
    String[] find(String kind, String id) {
        for (String[] r : records(kind)) {
            if (r[1].equals(id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * The travel network's ticket zone (zone number, big zone name) that a stop lies in: the one
     * whose digits its id starts with; null if none. Both server stand-ins price a journey by it.
     */
    String[] zoneOf(String stopId) {
        for (String[] z : records("ticketzone")) {
            if (stopId.startsWith(z[3])) {
                return z;
            }
        }
        return null;
    }

    /** Hands each name=value pair of a query string or form, decoded, to each. */
    static void pairs(String raw, Charset charset, BiConsumer<String, String> each) {
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                each.accept(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
            }
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        pairs(raw, StandardCharsets.UTF_8, q::put);
        return q;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
