/*
 * Stand-in for the Serendipity SDK's server, served by ContentServer under /serendipity/ (the client
 * API URL the SDK is given). It registers frameworks for clients (a client id keeps the secret it
 * first came with) and issues their tokens, answers the default code of the caller's address and
 * the consent defaults from the data files under stubs/server/data/serendipity, and keeps what the
 * frameworks upload, by endpoint, for tokens it issued.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SerendipityServer implements HttpHandler {

    public static final String PATH = "/serendipity/";
    static final long TOKEN_SECONDS = 86400;
    static final File DATA = new File(ContentServer.DATA, "serendipity");

    static final Map<String, String> CLIENTS = new ConcurrentHashMap<>();
    static final Map<String, JsonObject> FRAMEWORKS = new ConcurrentHashMap<>();
    static final Map<String, List<JsonObject>> UPLOADS = new ConcurrentHashMap<>();

    /** The bodies uploaded to core/endpoint, oldest first. */
    public static List<JsonObject> uploads(String endpoint) {
        return new ArrayList<>(UPLOADS.getOrDefault(endpoint, List.of()));
    }

    /** How many frameworks were registered. */
    public static int registrations() {
        return FRAMEWORKS.size();
    }

    /** Forgets clients, frameworks and uploads, as a server that lost its data. */
    public static void reset() {
        CLIENTS.clear();
        FRAMEWORKS.clear();
        UPLOADS.clear();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PATH.length());
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post && path.equals("core/register")) {
            register(ex);
        } else if (!post && path.equals("core/default_acorn")) {
            JsonObject byAddress = read("default_acorn.json").getAsJsonObject();
            JsonElement found = byAddress.get(ex.getRemoteAddress().getAddress().getHostAddress());
            json(ex, 200, found != null ? found : JsonParser.parseString("{\"acorn_code\": -1, \"geographies\": {}}"));
        } else if (!post && path.equals("core/tcf")) {
            if (framework(ex) == null) {
                json(ex, 401, error("unknown or expired token"));
            } else {
                json(ex, 200, read("tcf.json"));
            }
        } else if (post && path.startsWith("core/")) {
            upload(ex, path.substring("core/".length()));
        } else {
            json(ex, 404, error("no such endpoint"));
        }
    }

    static void register(HttpExchange ex) throws IOException {
        JsonObject body = JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject();
        String clientId = string(body, "clientId");
        String secret = string(body, "clientSecret");
        if (clientId.isEmpty() || secret.isEmpty()) {
            json(ex, 400, error("client id and secret required"));
            return;
        }
        if (!CLIENTS.computeIfAbsent(clientId, id -> secret).equals(secret)) {
            json(ex, 401, error("wrong client secret"));
            return;
        }
        JsonObject framework = new JsonObject();
        framework.addProperty("client_id", clientId);
        framework.addProperty("framework_id", UUID.randomUUID().toString());
        framework.addProperty("authentication_token", UUID.randomUUID().toString());
        framework.addProperty("expires_in", TOKEN_SECONDS);
        JsonObject kept = framework.deepCopy();
        kept.addProperty("expires_at", System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        FRAMEWORKS.put(string(framework, "authentication_token"), kept);
        json(ex, 200, framework);
    }

    /** Keeps the body for a framework's token, when it comes from that framework. */
    static void upload(HttpExchange ex, String endpoint) throws IOException {
        JsonObject framework = framework(ex);
        JsonObject body = JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject();
        if (framework == null) {
            json(ex, 401, error("unknown or expired token"));
        } else if (!string(framework, "framework_id").equals(string(body, "framework_id"))) {
            json(ex, 403, error("framework id does not match the token"));
        } else {
            UPLOADS.computeIfAbsent(endpoint, e -> new CopyOnWriteArrayList<>()).add(body);
            json(ex, 200, new JsonObject());
        }
    }

    static JsonObject framework(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject framework = token == null ? null : FRAMEWORKS.get(token);
        return framework != null && framework.get("expires_at").getAsLong() > System.currentTimeMillis() ? framework : null;
    }

    static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        ContentServer.send(ex, code, "application/json; charset=utf-8", body.toString());
    }
}
