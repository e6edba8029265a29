/*
 * Drives the main screen against the local content server to check the play bar while an episode
 * is cast, and after casting stops. The test selects a cast device and loads the first show's
 * episode feed. It plays the third episode and toggles the play bar button, reading state both
 * from the app and from the button's content description. It then drops the cast route and expects
 * the same episode to play on the phone.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageButton;

import androidx.mediarouter.media.MediaRouter;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.CastTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class EpisodeCastTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server is up and the managers are reset before the main screen launches, so the
        // launch runs against a fresh state and a live server.
        ContentServer.start();
        TestLaunch.resetManagers();
        main = TestLaunch.launchMain();
    }

    @After
    public void tearDown() {
        // Both kinds of playback are stopped while the server is still running; the server stops
        // last.
        app().stopStreaming();
        app().stopOnDemand();
        ContentServer.stop();
    }

    @Test
    public void playBarFollowsTheEpisodeOnTheDeviceAndPlaysItOnThePhoneAfterCasting() throws Exception {
        // the user picks the cast device with the main screen's cast button
        CastTest.castDevice(main).select();
        waitFor(() -> AimChromecast.getInstance().isConnected());

        AudiblesFeed episodes = new AudiblesFeed();
        episodes.setShow(app().showsFeed.getShows().get(0));
        episodes.setUrl(APIManager.getAudiblesUrl(app().showsFeed.getShows().get(0)));
        episodes.load();
        // Index 2 is the third episode, which the next assertion pins by its title.
        AudibleOnDemandItem episode = episodes.getAudibles().get(2).toAudibleOnDemandItem();
        assertEquals("Breakfast with Sam: episode 3", episode.title);
        app().playAudibleOnDemand(episode);
        ImageButton button = main.findViewById(R.id.btnPlayerPlayStop);
        // Both conditions must hold at once: the player state reported by the app and the label
        // the play bar button shows.
        waitFor(() -> app().isOnDemandPlaying() && "Pause".equals(String.valueOf(button.getContentDescription())));
        button.performClick();
        waitFor(() -> app().isOnDemandPaused() && "Play".equals(String.valueOf(button.getContentDescription())));
        button.performClick();
        waitFor(() -> app().isOnDemandPlaying() && "Pause".equals(String.valueOf(button.getContentDescription())));

        // "Stop casting": the play bar's play starts the episode on the phone
        MediaRouter.getInstance(main).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        // Once the route is unselected, the session must be disconnected and the bar must offer
        // Play; the next assertion also requires the buffering spinner to be hidden.
        waitFor(() -> !AimChromecast.getInstance().isConnected() && "Play".equals(String.valueOf(button.getContentDescription())));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.prgBuffering).getVisibility());
        button.performClick();
        waitFor(() -> app().isOnDemandPlaying() && "Pause".equals(String.valueOf(button.getContentDescription())));
        // The phone's player service must have selected the same episode's high-quality URL, so
        // the phone plays that episode and not some other stream.
        assertEquals(episode.hqUrl, app().onDemandServiceBinder.getSelectedStream().hqUrl);
    }
}
