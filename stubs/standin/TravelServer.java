/*
 * Stand-in for the travel-planner server, which cannot be had here. It runs on this machine
 * (loopback) and answers the app's GET requests, computing each answer from the small network
 * data file beside it (travel-network.txt), in the XML element layout that the app's handlers
 * read. Started by the README's start command and by the tests; the app finds it through the
 * travel_server_url setting.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class TravelServer {

    /** The port that the travel_server_url setting names. */
    public static final int PORT = 8870;
    private static final String DATA = "stubs/standin/travel-network.txt";
    private static TravelServer running;

    private final Map<String, Function<Map<String, String>, String>> pages = new HashMap<>();
    private final Map<String, List<String[]>> records = new LinkedHashMap<>();
    private HttpServer server;

    /** Starts the stand-in once for this process and returns it. */
    public static synchronized TravelServer start() throws IOException {
        if (running == null) {
            running = new TravelServer();
            running.load(new File(DATA));
            running.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            running.server.createContext("/", running::handle);
            running.server.start();
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("travel server stand-in on http://127.0.0.1:" + PORT + "/");
    }

    private TravelServer() {
        // Each area registers its pages here.
    }

    /** Data file: one record a line, "kind|field|field...", '#' starts a comment. */
    private void load(File file) throws IOException {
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

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        Function<Map<String, String>, String> page = pages.get(path.toLowerCase());
        byte[] body;
        int status = 200;
        if (page == null) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else {
            body = page.apply(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
