/*
 * Stand-in for the subscriptions API: each logged-in user's followed shows, "listen later"
 * episodes and listening progress, kept in memory by subscription type. GET /subscriptions?type=T
 * lists a type as {"subscriptions": [{id, type, value, audible}]}, where audible is the episode
 * from the audibles data (none for a show); POST /subscriptions with {type, value, resourceType,
 * resourceId} adds or updates an entry; DELETE /subscriptions/T/ID removes one. The user is the
 * one whose session the Authorization header names.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Subscriptions {

    /** user id → type → resource id → entry, in the order added */
    static final Map<String, Map<String, Map<Integer, JsonObject>>> byUser = new ConcurrentHashMap<>();

    private Subscriptions() {
    }

    public static void handle(HttpExchange ex) throws IOException {
        Accounts.Account user = Accounts.user(ex);
        if (user == null) {
            ContentServer.send(ex, 401, "application/json", "{\"error\":\"not logged in\"}");
            return;
        }
        Map<String, Map<Integer, JsonObject>> types = byUser.computeIfAbsent(user.id, k -> new ConcurrentHashMap<>());
        String method = ex.getRequestMethod();
        String[] path = ex.getRequestURI().getPath().split("/");
        synchronized (types) {
            if ("GET".equals(method)) {
                String type = ContentServer.params(ex).get("type");
                JsonArray list = new JsonArray();
                for (JsonObject entry : types.getOrDefault(type, new LinkedHashMap<>()).values()) {
                    list.add(entry);
                }
                JsonObject answer = new JsonObject();
                answer.add("subscriptions", list);
                ContentServer.send(ex, 200, "application/json; charset=utf-8", answer.toString());
            } else if ("POST".equals(method)) {
                JsonObject body = JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject();
                String type = body.get("type").getAsString();
                int id = body.get("resourceId").getAsInt();
                JsonObject entry = new JsonObject();
                entry.addProperty("id", id);
                entry.addProperty("type", type);
                entry.addProperty("value", body.has("value") ? body.get("value").getAsString() : null);
                String resourceType = body.has("resourceType") ? body.get("resourceType").getAsString() : "";
                if (resourceType.endsWith("_episode")) {
                    JsonObject audible = findAudible(id);
                    if (audible == null) {
                        ContentServer.send(ex, 404, "application/json", "{\"error\":\"no such episode\"}");
                        return;
                    }
                    entry.add("audible", audible);
                }
                types.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(id, entry);
                ContentServer.send(ex, 200, "application/json", "{\"status\":\"ok\"}");
            } else if ("DELETE".equals(method) && path.length == 4) {
                Map<Integer, JsonObject> entries = types.get(path[2]);
                boolean removed = entries != null && entries.remove(Integer.parseInt(path[3])) != null;
                ContentServer.send(ex, removed ? 200 : 404, "application/json", removed ? "{\"status\":\"ok\"}" : "{\"error\":\"not found\"}");
            } else {
                ContentServer.send(ex, 405, "application/json", "{\"error\":\"method not allowed\"}");
            }
        }
    }

    /** The episode with this id in the audibles data, or null. */
    static JsonObject findAudible(int id) throws IOException {
        File[] files = new File(ContentServer.DATA, "audibles").listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return null;
        for (File f : files) {
            JsonElement audibles = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("audibles");
            for (JsonElement audible : audibles.getAsJsonArray()) {
                if (audible.getAsJsonObject().get("id").getAsString().equals(String.valueOf(id))) {
                    return audible.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
