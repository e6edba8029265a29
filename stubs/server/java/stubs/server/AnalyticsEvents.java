/*
 * Stand-in for the hosted analytics service that the app's analytics library sends to: POST
 * /analytics/events with a JSON record (an event's name and parameters, or the user id set) keeps
 * it, in the order received.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AnalyticsEvents {

    private static final List<JsonObject> records = new ArrayList<>();

    private AnalyticsEvents() {
    }

    /** The records received so far, oldest first. */
    public static synchronized List<JsonObject> received() {
        return new ArrayList<>(records);
    }

    static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ContentServer.send(ex, 405, "application/json", "{\"error\":\"method not allowed\"}");
            return;
        }
        JsonObject record = JsonParser.parseString(ContentServer.body(ex)).getAsJsonObject();
        synchronized (AnalyticsEvents.class) {
            records.add(record);
        }
        ContentServer.send(ex, 200, "application/json", "{\"status\":\"ok\"}");
    }
}
