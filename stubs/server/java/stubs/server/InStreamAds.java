/*
 * Stand-in for an ad-inserting stream server: /instream/<station>.mp3 is the stream server's short
 * live stream whose ICY metadata, after the first block, cues an in-stream ad: adw_ad='true', its
 * length in durationMilliseconds (AD_MS) and its page's event feed (DATA/instream/ad.xml) in
 * StreamUrl. Its other paths are data files.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class InStreamAds {

    public static final int AD_MS = 15000;

    private InStreamAds() {
    }

    public static void live(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().endsWith(".mp3")) {
            ContentServer.serveFile(ex);
            return;
        }
        String station = AudioStreams.station(ex);
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        byte[] title = block("StreamTitle='Now playing on " + station + "';");
        byte[] cue = block("StreamTitle='Advert';StreamUrl='http://" + ex.getRequestHeaders().getFirst("Host")
                + "/instream/ad.xml';adw_ad='true';durationMilliseconds='" + AD_MS + "';insertionType='midroll';");
        byte[] audio = AudioStreams.mp3(AudioStreams.LIVE_SECONDS);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int pos = 0; pos + AudioStreams.META_INT <= audio.length; pos += AudioStreams.META_INT) {
            body.write(audio, pos, AudioStreams.META_INT);
            if (icy) body.write(pos == 0 ? title : cue);
        }
        ex.getResponseHeaders().set("icy-name", station);
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(AudioStreams.META_INT));
        ContentServer.send(ex, 200, "audio/mpeg", body.toByteArray());
    }

    /** A metadata block: its length in 16-byte units, then the text padded with zeros. */
    private static byte[] block(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        byte[] meta = new byte[1 + blocks * 16];
        meta[0] = (byte) blocks;
        System.arraycopy(bytes, 0, meta, 1, bytes.length);
        return meta;
    }
}
