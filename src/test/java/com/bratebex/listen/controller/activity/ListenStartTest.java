/*
 * Exercises the app's start: the home page with the stations feed, playing a station from a home
 * row or from the play bar, and opening shows from a notification link or from the now-playing
 * screen's result. setUp launches the main screen against the local server and waits until the
 * home fragment fills the content frame, which fragmentOnTop reads. Tests that play audio first
 * answer the consent dialog through consentAndTitles. That helper also starts collecting stream
 * metadata titles, so the later waits can check the player state and the title heard together.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.run;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ListenStartTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        TestLaunch.resetManagers();
        main = TestLaunch.launchMain();
        // Every test begins only once the home fragment is on top of the content frame.
        waitFor(() -> fragmentOnTop() instanceof HomeFragment);
    }

    @After
    public void tearDown() {
        app().stopStreaming();
        ContentServer.stop();
    }

    private Fragment fragmentOnTop() {
        // Returns whatever fragment currently occupies the content frame, or null before one is
        // added; the tests compare it by type.
        return main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
    }

    /** The home's row of a station of the app's stations feed, once it shows, scrolled to. */
    private View homeRow(String station) throws InterruptedException {
        // The list is taken from the fragment on top at call time, so this only works while the
        // home is showing.
        RecyclerView recItems = fragmentOnTop().getView().findViewById(R.id.recItems);
        Object item = app().appStationsFeed.getStationListItem(station);
        // Rows are recycled views, and the row tagged with the station's item exists only once it
        // is scrolled into view, so each failed check scrolls down 100 pixels and tries again.
        waitFor(() -> {
            if (recItems.findViewWithTag(item) != null) return true;
            recItems.scrollBy(0, 100);
            return false;
        });
        return recItems.findViewWithTag(item);
    }

    @Test
    public void startShowsTheHomeWithTheFeedsStations() throws Exception {
        homeRow("rock");
        assertEquals("Home", ((TextView) main.findViewById(R.id.txtMenuHome)).getText().toString());
    }

    /**
     * Answers the consent question (the cast button's introduction then pulses over the screen);
     * the stream titles heard from then on.
     */
    private List<String> consentAndTitles() throws InterruptedException {
        // Confirms the latest alert dialog, which is the consent question at this point; the
        // following 500 ms run lets the cast button's introduction play before listening starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        // A copy-on-write list, because the listener may add titles while the test's wait reads
        // the list.
        List<String> titles = new CopyOnWriteArrayList<>();
        app().addAudioEventListener(event -> {
            // Only METADATA events are kept, using their metadata string; every other player state
            // is ignored.
            if (event.state == PlayerState.METADATA) titles.add(event.data.getString("metadata"));
        });
        return titles;
    }

    @Test
    public void tappingAHomeStationPlaysItAndThePlayBarShowsIt() throws Exception {
        List<String> titles = consentAndTitles();
        homeRow("rock").performClick();
        // Idling the main looper runs the work the click posted before the station, the saved
        // setting and the play bar are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("rock", app().currentStation.getId());
        // The choice is also saved in the app settings under lastPlayedStationId.
        assertEquals("rock", app().settings.getString("lastPlayedStationId"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lytControls).getVisibility());
        assertEquals("Listen Rock", ((TextView) main.findViewById(R.id.txtPlayBarTitle)).getText().toString());
        // the device's player reads the stream through the app's proxy, which passes on its title
        waitFor(() -> app().getCurrentStreamingState() == PlayerState.PLAYING && titles.contains("Now playing on rock"));
    }

    @Test
    public void thePlayBarsPlayPlaysTheStationItShowsOnAFreshStart() throws Exception {
        List<String> titles = consentAndTitles();
        // On a fresh start with nothing played yet, the bar already shows Listen Hits, and its
        // play button must play that station.
        assertEquals("Listen Hits", ((TextView) main.findViewById(R.id.txtPlayBarTitle)).getText().toString());
        main.findViewById(R.id.btnPlayerPlayStop).performClick();
        waitFor(() -> app().getCurrentStreamingState() == PlayerState.PLAYING && titles.contains("Now playing on hits"));
    }

    @Test
    public void aNotificationLinkToAShowOpensIt() throws Exception {
        // the system hands the running main screen the notification's intent
        main.onNewIntent(new Intent().putExtra("url", "listen://podcast/103"));
        waitFor(() -> fragmentOnTop() instanceof AudiblesFragment);
    }

    @Test
    public void nowPlayingsResultOpensTheShowAskedFor() throws Exception {
        // The now-playing screen is started for a result; the test hands back RESULT_OK naming the
        // shows page and a show, which must put that show's episode list on top.
        main.onNowPlayingButtonListener(null);
        Intent nowPlaying = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NowPlayingActivity.class.getName(), nowPlaying.getComponent().getClassName());
        Intent result = new Intent().putExtra("page", MainActivity.SHOWS_PAGE).putExtra("show", "Jazz Notes");
        shadowOf(main).receiveResult(nowPlaying, Activity.RESULT_OK, result);
        waitFor(() -> fragmentOnTop() instanceof AudiblesFragment);
    }
}
