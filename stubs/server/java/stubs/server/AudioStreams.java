/*
 * Stand-in for the stream server: live stations as short MP3 streams with ICY metadata
 * (/live/<station>.mp3, 30 s sent whole, title "Now playing on <station>") and episodes as MP3 files
 * (/episodes/<id>.mp3?seconds=N, 60 s by default, with byte ranges for seeking). The audio is
 * made here: silent MPEG-1 Layer III frames, 32 kbit/s mono at 44.1 kHz.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public final class AudioStreams {

    /** Audio bytes between two ICY metadata blocks. */
    public static final int META_INT = 8000;
    public static final int LIVE_SECONDS = 30;
    /** 144 * 32000 / 44100 bytes: a header (sync, MPEG-1, layer III, no CRC, 32 kbit/s, 44.1 kHz, mono), zeros after it. */
    private static final int FRAME_SIZE = 104;
    private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x10, (byte) 0xC0};

    private AudioStreams() {
    }

    /** n seconds of silence, in whole frames of 1152 samples. */
    public static byte[] mp3(int seconds) {
        int frames = seconds * 44100 / 1152;
        byte[] out = new byte[frames * FRAME_SIZE];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(HEADER, 0, out, i * FRAME_SIZE, HEADER.length);
        }
        return out;
    }

    public static String station(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1).replace(".mp3", "");
    }

    /**
     * The short stream, whole and with its length, with a metadata block after each META_INT bytes
     * when the client asks for them.
     */
    public static void live(HttpExchange ex) throws IOException {
        String station = station(ex);
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        byte[] audio = mp3(LIVE_SECONDS);
        byte[] text = ("StreamTitle='Now playing on " + station + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] meta = new byte[1 + blocks * 16];
        meta[0] = (byte) blocks;
        System.arraycopy(text, 0, meta, 1, text.length);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int pos = 0; pos + META_INT <= audio.length; pos += META_INT) {
            body.write(audio, pos, META_INT);
            if (icy) {
                body.write(meta);
            }
        }
        ex.getResponseHeaders().set("icy-name", station);
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        ContentServer.send(ex, 200, "audio/mpeg", body.toByteArray());
    }

    /** The episode file, or the byte range asked for. */
    public static void episode(HttpExchange ex) throws IOException {
        Map<String, String> params = ContentServer.params(ex);
        byte[] audio = mp3(params.containsKey("seconds") ? Integer.parseInt(params.get("seconds")) : 60);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            ContentServer.send(ex, 200, "audio/mpeg", audio);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int from = Integer.parseInt(bounds[0]);
        int to = bounds[1].isEmpty() ? audio.length - 1 : Math.min(Integer.parseInt(bounds[1]), audio.length - 1);
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + audio.length);
            ContentServer.send(ex, 416, "text/plain", "");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + audio.length);
        ContentServer.send(ex, 206, "audio/mpeg", Arrays.copyOfRange(audio, from, to + 1));
    }
}
