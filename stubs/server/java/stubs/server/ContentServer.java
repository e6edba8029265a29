/*
 * Stand-in for the app's outside servers (content, stream, account and SDK servers): a small HTTP
 * server on 127.0.0.1 that serves the data files under stubs/server/data by their path, and the
 * endpoints with behaviour that are registered in start(). The app finds it through its settings
 * (PORT is the port they name).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class ContentServer {

    public static final int PORT = 8089;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    public static final File DATA = new File("stubs/server/data");

    private static HttpServer server;

    private ContentServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ContentServer::serveFile);
        server.createContext("/live/", AudioStreams::live);
        server.createContext("/episodes/", AudioStreams::episode);
        server.createContext("/queue/", AnalyticsQueue::handle);
        server.createContext("/analytics/events", AnalyticsEvents::handle);
        server.createContext("/account/", Accounts::handle);
        server.createContext("/init.xml", Accounts::init);
        server.createContext("/subscriptions", Subscriptions::handle);
        server.createContext("/premium/status", Premium::status);
        server.createContext("/video/events.json", VideoEvents::events);
        server.createContext("/video/hls/", VideoEvents::hls);
        server.createContext("/instream/", InStreamAds::live);
        server.createContext("/alexa/link", AlexaLinking::link);
        server.createContext("/search/", Search::handle);
        server.createContext(SerendipityServer.PATH, new SerendipityServer());
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** Serves DATA/path; 404 when there is no such file. */
    static void serveFile(HttpExchange ex) throws IOException {
        File f = new File(DATA, ex.getRequestURI().getPath());
        if (!f.isFile() || !f.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    static String contentType(String name) {
        if (name.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    public static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** Query string and, for form posts, the body's fields. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), out);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body(ex), out);
        }
        return out;
    }

    public static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            in.transferTo(bos);
            return bos.toString(StandardCharsets.UTF_8);
        }
    }

    private static void parse(String query, Map<String, String> out) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
