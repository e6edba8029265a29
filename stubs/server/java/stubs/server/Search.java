/*
 * Stand-in for the search API: GET /search/T?q=QUERY searches the content data for real and
 * answers {"results": [{entityId, stationCodes, resource}]}. T is stations (stations/all.json),
 * podcasts or shows (shows.json: podcasts, or the other shows), podcast-episodes or show-episodes
 * (audibles/*.json; the episode is the result's resource). An item matches when each word of the
 * query is in its name or title, or in its strapline or description, whatever the case.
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
import java.util.Locale;

public final class Search {

    private Search() {
    }

    public static void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestURI().getPath().substring("/search/".length());
        String[] words = ContentServer.params(ex).getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        JsonArray results = new JsonArray();
        switch (type) {
            case "stations":
                for (JsonElement e : list("stations/all.json", "stations")) {
                    JsonObject station = e.getAsJsonObject();
                    if (matches(words, station, "stationName", "stationStrapline")) {
                        results.add(result(station.get("stationId").getAsString(), station.get("stationCode").getAsString(), null));
                    }
                }
                break;
            case "podcasts":
            case "shows":
                for (JsonElement e : list("shows.json", "shows")) {
                    JsonObject show = e.getAsJsonObject();
                    if (show.get("type").getAsString().equals("podcast") == type.equals("podcasts") && matches(words, show, "title", "description")) {
                        results.add(result(show.get("id").getAsString(), stationCode(show.get("stationId").getAsInt()), null));
                    }
                }
                break;
            case "podcast-episodes":
            case "show-episodes":
                File[] files = new File(ContentServer.DATA, "audibles").listFiles((dir, name) -> name.endsWith(".json"));
                for (File f : files != null ? files : new File[0]) {
                    for (JsonElement e : list("audibles/" + f.getName(), "audibles")) {
                        JsonObject episode = e.getAsJsonObject();
                        if (episode.get("type").getAsString().equals("podcast_episode") == type.equals("podcast-episodes") && matches(words, episode, "title", "description")) {
                            results.add(result(episode.get("id").getAsString(), stationCode(showStationId(episode.get("showId").getAsInt())), episode));
                        }
                    }
                }
                break;
            default:
                ContentServer.send(ex, 404, "application/json", "{\"error\":\"no such search\"}");
                return;
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        ContentServer.send(ex, 200, "application/json; charset=utf-8", answer.toString());
    }

    private static boolean matches(String[] words, JsonObject item, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (item.has(field)) text.append(item.get(field).getAsString().toLowerCase(Locale.ROOT)).append(' ');
        }
        for (String word : words) {
            if (word.isEmpty() || text.indexOf(word) < 0) return false;
        }
        return true;
    }

    private static JsonObject result(String entityId, String stationCode, JsonObject resource) {
        JsonObject result = new JsonObject();
        result.addProperty("entityId", entityId);
        JsonArray stationCodes = new JsonArray();
        if (stationCode != null) stationCodes.add(stationCode);
        result.add("stationCodes", stationCodes);
        if (resource != null) result.add("resource", resource);
        return result;
    }

    private static JsonArray list(String file, String name) throws IOException {
        File f = new File(ContentServer.DATA, file);
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray(name);
    }

    /** The code of the station with this id in the station lists, or null. */
    private static String stationCode(int stationId) throws IOException {
        for (String file : new String[]{"stations/all.json", "stations/boxset.json"}) {
            for (JsonElement e : list(file, "stations")) {
                if (e.getAsJsonObject().get("stationId").getAsInt() == stationId) return e.getAsJsonObject().get("stationCode").getAsString();
            }
        }
        return null;
    }

    private static int showStationId(int showId) throws IOException {
        for (JsonElement e : list("shows.json", "shows")) {
            if (e.getAsJsonObject().get("id").getAsInt() == showId) return e.getAsJsonObject().get("stationId").getAsInt();
        }
        return 0;
    }
}
