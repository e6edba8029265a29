/*
 * Checks how an announced migration to another app and a drawer promotion appear. It covers the
 * migration screen launched from the intro with its store link and skip, a migration that cannot
 * be skipped, and the promotion drawer at start. setUp resets the migration and promotion
 * managers, launches the main screen, and points the init feed at the server's migration feed. It
 * then waits until the migration manager reports the migration as active. The tests build
 * activities with Robolectric and follow the intents they start.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.run;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.model.migration.MigrationManager;
import com.bratebex.listen.model.migration.MigrationPromoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        TestLaunch.resetManagers();
        MigrationManager.getInstance().init();
        // Both managers are reinitialised and skipping is set to false before the main screen
        // launches.
        MigrationManager.getInstance().setSkipping(false);
        MigrationPromoManager.getInstance().init();
        TestLaunch.launchMain();
        // the init feed now announces a migration that this app may skip, and a drawer promotion;
        // a feed loads while it is observed
        app().initFeed.addObserver((feed, data) -> { });
        // The URL is switched before startFeed so the load reads the migration feed; setUp then
        // waits until the manager has taken it in.
        app().initFeed.setUrl(ContentServer.BASE + "/migration/init.xml");
        app().initFeed.startFeed();
        waitFor(() -> MigrationManager.getInstance().isMigrationActive());
    }

    @After
    public void tearDown() {
        app().stopStreaming();
        ContentServer.stop();
    }

    @Test
    public void activeMigrationShowsItsScreenAndSkipReturnsToTheApp() throws Exception {
        // Building the intro with setup must start the migration screen, and not the main screen,
        // as the next started activity.
        ListenIntroActivity intro = Robolectric.buildActivity(ListenIntroActivity.class).setup().get();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(), started.getComponent().getClassName());
        MigrationActivity migration = TestLaunch.open(started);
        assertEquals("Listen has a new home", ((TextView) migration.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Listen+", ((TextView) migration.findViewById(R.id.txtAppName)).getText().toString());

        // The button must open the store page for the new app's package through a market URI.
        migration.findViewById(R.id.lytButton).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=com.bratebex.listenplus", store.getDataString());

        View skip = migration.findViewById(R.id.btnSkip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Skipping must finish the screen with RESULT_OK and turn the migration off.
        skip.performClick();
        assertTrue(migration.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(migration).getResultCode());
        assertFalse(MigrationManager.getInstance().isMigrationActive());

        // the launcher waits for the answer
        assertFalse(intro.isFinishing());
        // Only after the intro receives RESULT_OK for the migration intent must it start the main
        // screen.
        shadowOf(intro).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void migrationWithoutSkipKeepsTheUserOnItsScreen() throws Exception {
        // Reinitialising and then setting the status and segment directly yields an active
        // migration without the skip option, so the skip button is gone and calling its handler
        // leaves the screen open.
        MigrationManager.getInstance().init();
        MigrationManager.getInstance().setStatus("on");
        MigrationManager.getInstance().addSegmentOn("listen_android");
        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        assertEquals(View.GONE, migration.findViewById(R.id.btnSkip).getVisibility());
        migration.onSkipButtonListener(null);
        assertFalse(migration.isFinishing());
        assertTrue(MigrationManager.getInstance().isMigrationActive());
    }

    @Test
    public void promotionShowsAsDrawerAtStartAndOpensItsPage() throws Exception {
        // These settings, saved before launch, and the granted notification permission are the
        // start conditions under which the drawer is expected.
        app().settings.set("firstRun", true);
        app().settings.delete("displayPlayBarInfo");
        app().settings.save();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After a 200 ms run, the drawer is looked up by its MigrationPromoDialog tag; its button
        // must open the promo page in the in-app browser.
        run(200);
        DialogFragment drawer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MigrationPromoDialog");
        View view = drawer.getDialog().findViewById(R.id.txtTitle);
        assertEquals("Try the new Listen app", ((TextView) view).getText().toString());

        drawer.getDialog().findViewById(R.id.lytButton).performClick();
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ContentServer.BASE + "/migration/promo.html", page.getStringExtra("url"));
    }
}
