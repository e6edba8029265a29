/*
 * Stand-in for the video events API and the video CDN. /video/events.json is DATA/video/events.json
 * with each {{now+M}} / {{now-M}} made the time M minutes from now (ISO 8601, UTC), so the events
 * stay live, upcoming or on demand whenever the server runs. /video/hls/live/<name>.m3u8 is a live
 * HLS playlist (a window of the latest segments, no end), /video/hls/vod/<name>.m3u8 a finished one
 * (VOD_SEGMENTS segments, then the end); their segments /video/hls/<kind>/<name>/<n>.mp3 are packed
 * audio of SEGMENT_SECONDS, made of the stream server's silent frames.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoEvents {

    public static final int SEGMENT_SECONDS = 6;
    public static final int VOD_SEGMENTS = 3;
    private static final int LIVE_WINDOW = 3;
    private static final Pattern NOW = Pattern.compile("\\{\\{now([+-]\\d+)\\}\\}");
    private static final Pattern PLAYLIST = Pattern.compile("/video/hls/(live|vod)/([\\w-]+)\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/video/hls/(live|vod)/([\\w-]+)/(\\d+)\\.mp3");

    private VideoEvents() {
    }

    public static void events(HttpExchange ex) throws IOException {
        String template = new String(Files.readAllBytes(new File(ContentServer.DATA, "video/events.json").toPath()), StandardCharsets.UTF_8);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        Matcher m = NOW.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, iso.format(new Date(now + Long.parseLong(m.group(1)) * 60000L)));
        }
        m.appendTail(out);
        ContentServer.send(ex, 200, "application/json; charset=utf-8", out.toString());
    }

    public static void hls(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher playlist = PLAYLIST.matcher(path);
        if (playlist.matches()) {
            boolean live = playlist.group(1).equals("live");
            long first = live ? System.currentTimeMillis() / 1000 / SEGMENT_SECONDS : 0;
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long n = first; n < first + (live ? LIVE_WINDOW : VOD_SEGMENTS); n++) {
                m3u8.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n")
                        .append(playlist.group(2)).append('/').append(n).append(".mp3\n");
            }
            if (!live) m3u8.append("#EXT-X-ENDLIST\n");
            ContentServer.send(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString());
        } else if (SEGMENT.matcher(path).matches()) {
            ContentServer.send(ex, 200, "audio/mpeg", AudioStreams.mp3(SEGMENT_SECONDS));
        } else {
            ContentServer.send(ex, 404, "text/plain", "not found");
        }
    }
}
