/*
 * Robolectric tests of the advert screen. The feed's due advert is started over the listen app's
 * main screen and closes after its display time. Clicking an advert opens its link, and returning
 * from the link closes it. An advert without a display time closes after thirty seconds even when
 * its audio fails, and a closed advert stops its audio and its timer. show() builds an AimAdvert
 * from JSON written with single quotes and starts the screen with it as the "ad" extra. wait()
 * moves the main looper's clock so that timers fire without real time passing.
 */
package com.renvolia.framework.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.okhttp3.AimAdvert;
import com.renvolia.framework.model.okhttp3.AimAdvertFeed;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.ContentServer;
import stubs.server.MediaPlayerDevice;
import stubs.server.Start;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AimAdvertActivityTest {

    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        ContentServer.start();
    }

    private AimAdvertActivity show(String advert) throws Exception {
        // Single quotes are swapped for double quotes so that the test strings can stay free of
        // escapes.
        AimAdvert ad = new AimAdvert(new JSONObject(advert.replace('\'', '"')));
        return Robolectric.buildActivity(AimAdvertActivity.class,
                new Intent(app, AimAdvertActivity.class).putExtra("ad", ad)).setup().get();
    }

    private static void wait(int seconds) {
        // Moves the looper's clock by the given number of seconds and runs each task that falls
        // due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    @Config(application = ListenMainApplication.class)
    public void theDueAdvertOfTheFeedShowsOverTheFirstScreenAndClosesOntoItAfterItsDisplayTime() throws Exception {
        TestLaunch.resetManagers();
        MainActivity main = TestLaunch.launchMain();
        // the launcher starts it after the main screen, so it shows over it
        Intent shown = Start.next();
        assertEquals(AimAdvertActivity.class.getName(), shown.getComponent().getClassName());
        // The advert the launcher started is the one with id "listen-live" from the stub feed.
        assertEquals("listen-live", shown.<AimAdvert>getParcelableExtra("ad").getId());

        AimAdvertActivity activity = Robolectric.buildActivity(AimAdvertActivity.class, shown).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgAd).getVisibility());
        // The advert closes between the fourth and fifth second of looper time, and the main
        // screen under it stays open.
        wait(4);
        assertFalse(activity.isFinishing());
        wait(1);
        assertTrue(activity.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void clickingOpensTheLinkAndReturningClosesTheAdvert() throws Exception {
        AimAdvertActivity activity = show("{'id':'a','imageUrl':'" + ContentServer.BASE + "/adverts/advert.png',"
                + "'linkUrl':'" + ContentServer.BASE + "/adverts/page.html','displayTime':'60'}");
        // Clicking the image starts a VIEW of the link URL and leaves the advert open.
        activity.findViewById(R.id.imgAd).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ContentServer.BASE + "/adverts/page.html", browser.getDataString());
        assertFalse(activity.isFinishing());

        // A result coming back from the browser is what closes the advert.
        shadowOf(activity).receiveResult(browser, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAdvertWithoutDisplayTimeTimesOutAfterThirtySecondsEvenWhenItsAudioFails() throws Exception {
        // The screen's update expects the feed as its first argument, so the app gets a fresh
        // feed.
        app.aimAdverts = new AimAdvertFeed(app);
        AimAdvertActivity activity = show("{'id':'a','imageUrl':'" + ContentServer.BASE + "/adverts/advert.png'}");
        // The advert feed posts null when the audio could not be fetched
        activity.update(app.aimAdverts, null);
        // With no display time set, the advert closes between the 29th and 30th second.
        wait(29);
        assertFalse(activity.isFinishing());
        wait(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClosedAdvertStopsItsAudioAndItsTimer() throws Exception {
        MediaPlayerDevice.install();
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // The listener captures the shadow of the media player the advert creates, so the test can
        // read its state.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));
        app.aimAdverts = new AimAdvertFeed(app);
        AimAdvert ad = new AimAdvert(new JSONObject(("{'id':'a','imageUrl':'" + ContentServer.BASE + "/adverts/advert.png','displayTime':'5'}").replace('\'', '"')));
        ActivityController<AimAdvertActivity> advert = Robolectric.buildActivity(AimAdvertActivity.class,
                new Intent(app, AimAdvertActivity.class).putExtra("ad", ad)).setup();
        // Posts the audio URL as the feed would once the audio has been fetched, and the player
        // has started a second later.
        advert.get().update(app.aimAdverts, ContentServer.BASE + "/adverts/advert.wav");
        wait(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());

        // Taking the screen to destroy releases the player, which is then in state END.
        advert.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
        // 5 seconds is the advert's display time. The screen is still not finishing after them,
        // which shows the timer was cancelled with the screen.
        wait(5);
        assertFalse(advert.get().isFinishing());
    }
}
