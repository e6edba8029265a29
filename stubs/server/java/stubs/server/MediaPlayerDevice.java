/*
 * Stand-in for the device's media player (the platform's network reader and decoders, which this
 * host has not got): Robolectric's ShadowMediaPlayer keeps the player's states and its clock, and
 * this media-info provider does the device's part when the app gives the player a source. It opens
 * the URL and reads the audio on, as a player does (so a StreamProxy in front of it gets its client
 * and passes on the stream's ICY titles), tells an MP3 file's length from its first frame as the
 * cast device does, and refuses a source it cannot open, which the player reports as its error.
 * The start host and the tests' launch install it.
 */
package stubs.server;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class MediaPlayerDevice {

    private MediaPlayerDevice() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(MediaPlayerDevice::open);
    }

    private static MediaInfo open(DataSource source) {
        String url = ReflectionHelpers.getField(source, "dataSource");
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            byte[] start = new byte[4];
            int read = in.read(start);
            if (read <= 0) {
                in.close();
                throw new IOException("no audio");
            }
            new Thread(() -> {
                // the player reads the rest as it plays, until the source ends or is closed
                try (InputStream audio = in) {
                    while (audio.read(new byte[8192]) >= 0) {
                    }
                } catch (IOException e) {
                }
            }).start();
            long length = VideoCastManager.mp3Duration(start, read, connection.getContentLength());
            if (length > 0) {
                return new MediaInfo((int) length, 0);
            }
            // a length it cannot tell (a live stream) plays on until the player stops
            MediaInfo live = new MediaInfo(Integer.MAX_VALUE, 0);
            live.duration = -1;
            return live;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot open " + url + ": " + e.getMessage(), e);
        }
    }
}
