/*
 * Robolectric tests cover what the app shows at startup: the consent dialog and how it affects the
 * Serendipity SDK, the rate prompt and its postponement, the store link, and the no-data screen.
 * Before each test the stub content server is started, the stub Serendipity server is reset,
 * managers are reset and the migration promo manager is initialised; tearDown stops streaming and
 * then the server. startAgain builds a further MainActivity over the same saved settings, so
 * values written and saved during one start are read by the next, as on a later launch.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.run;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.model.migration.MigrationPromoManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.ContentServer;
import stubs.server.SerendipityServer;

@RunWith(RobolectricTestRunner.class)
public class StartupPromptsTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        SerendipityServer.reset();
        TestLaunch.resetManagers();
        MigrationPromoManager.getInstance().init();
    }

    @After
    public void tearDown() {
        // Any stream a test started is stopped before the server it streams from goes away.
        app().stopStreaming();
        ContentServer.stop();
    }

    private static void answerConsent(int button) {
        // The consent prompt is the most recent alert dialog, and it must be showing before the
        // given DialogInterface button is pressed.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        consent.getButton(button).performClick();
    }

    @Test
    public void consentGivenAtStartLetsTheSdkRegister() throws Exception {
        TestLaunch.launchMain();
        // firstRun is absent until consent has been answered and is written once it has, whatever
        // the answer.
        assertFalse(app().settings.contains("firstRun"));
        answerConsent(DialogInterface.BUTTON_POSITIVE);
        run(200);
        assertTrue(app().settings.contains("firstRun"));
        // Registration with the SDK server happens after the looper runs, so the test polls until
        // exactly one registration has arrived.
        waitFor(() -> SerendipityServer.registrations() == 1);

        // After a user id is saved, updateMetadata copies it into the SDK's own storage, where a
        // fresh SerendipityStorage reads it back as "42".
        app().settings.set("userIdv9", "42");
        app().settings.save();
        SerendipityManager.getInstance().updateMetadata();
        assertEquals("42", new SerendipityStorage(app()).getUserMetadata().optString("userId"));
    }

    @Test
    public void consentRefusedStillStartsTheAppWithTheSdkOff() throws Exception {
        TestLaunch.launchMain();
        answerConsent(DialogInterface.BUTTON_NEGATIVE);
        run(200);
        assertTrue(app().settings.contains("firstRun"));
        // Refusing still completes startup, but the SDK's stored consent stays off and no
        // registration is ever sent.
        assertFalse(new SerendipityStorage(app()).isUserConsentGranted());
        assertEquals(0, SerendipityServer.registrations());
    }

    private MainActivity startAgain() throws Exception {
        // setup runs the activity through create, start and resume, and the 200 ms let the prompts
        // it posts appear.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(200);
        return main;
    }

    @Test
    public void rateShowsOnTheConfiguredStartAndLaterPostponesIt() throws Exception {
        TestLaunch.launchMain();
        // These saved settings place the next start at counts where the rate prompt is expected;
        // they are saved so the new activity reads them.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app().settings.set("firstRun", true);
        app().settings.delete("displayPlayBarInfo");
        app().settings.set("appStarts", 1);
        app().settings.set("alexaStartsUntilNextDisplay", 5);
        app().settings.set("rateUsesSinceLastDisplay", 10);
        app().settings.save();
        // The rate prompt's fragment is tagged with its title from the init feed, which is how the
        // lookups below find it.
        String title = app().initFeed.settingsItem.appRateMeTitle;

        DialogFragment rate = (DialogFragment) startAgain().getSupportFragmentManager().findFragmentByTag(title);
        AlertDialog dialog = (AlertDialog) rate.getDialog();
        assertEquals("Please rate the app in the store.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button postpones the prompt and stores rateLastDisplayTime.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        run(200);
        assertTrue(app().settings.contains("rateLastDisplayTime"));

        // A start straight after postponing shows no prompt.
        assertNull(startAgain().getSupportFragmentManager().findFragmentByTag(title));

        // once the configured days have passed since "later", it asks again
        int days = Integer.parseInt(app().globalConfigFeed.getValue("all", "rateDaysBeforeReminding"));
        // The last display is moved back by one day more than configured, in milliseconds at
        // 86400000 per day; with 3 days it lies 4 × 86400000 = 345600000 ms in the past. The L
        // suffix keeps the product in long.
        app().settings.set("rateLastDisplayTime", System.currentTimeMillis() - (days + 1) * 86400000L);
        app().settings.save();
        assertNotNull(startAgain().getSupportFragmentManager().findFragmentByTag(title));
    }

    @Test
    public void rateYesOpensTheStorePage() throws Exception {
        MainActivity main = TestLaunch.launchMain();
        main.onRateYesClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
        assertTrue(app().settings.contains("rateDisable"));
    }

    @Test
    public void withoutTheServerTheNoDataScreenShowsAndExits() throws Exception {
        // The server is stopped first, so launching the no-data screen has no content to load.
        ContentServer.stop();
        NoDataActivity screen = TestLaunch.launch(NoDataActivity.class);
        assertEquals(app().getLanguageString("no_data_info"), ((TextView) screen.findViewById(R.id.txtNoData)).getText().toString());
        screen.findViewById(R.id.btnExit).performClick();
        // Exit finishes the screen, leaves the framework uninitialised and sends the
        // clear-activity-stack action as the app's last broadcast.
        assertTrue(screen.isFinishing());
        assertFalse(app().frameworkInitialised);
        assertEquals("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK", shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1).getAction());
    }
}
