/*
 * Launches the app. It configures the framework from string resources and stores any deep link
 * from the launch intent. Once the framework is up, it waits for every feed that startFeeds
 * returns to report. route() then picks the first screen: no data, migration, login or main. A
 * migration screen's result either routes again with migration skipped or ends the launcher; the
 * other routes finish it at once.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.migration.MigrationManager;
import com.renvolia.framework.controller.activity.AimAdvertActivity;
import com.renvolia.framework.controller.activity.IntroActivity;

import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

/**
 * The launcher: starts the framework from the configured servers, keeps the launch link, loads the
 * app's feeds and opens the first screen: no data, migration, login or the main screen, with the due
 * advert over it.
 */
public class ListenIntroActivity extends IntroActivity {

    private static final int MIGRATION_REQUEST_CODE = 1241;

    /**
     * The feeds still awaited. Updates arrive on feed threads, so every access locks on the set
     * itself.
     */
    private final Set<Observable> pendingFeeds = new HashSet<>();

    @Override
    protected void initConfig() {
        configUrl = getString(R.string.config_url);
        stationsUrl = getString(R.string.stations_url);
        if (getIntent() != null && getIntent().getData() != null) {
            // The link is stored before any feed loads, so it is ready when the first screen
            // opens.
            DeepLinkManager.getInstance().setLink(getIntent().getData());
        }
    }

    /**
     * The route finishes this screen itself, once it is not waiting for the migration screen's answer.
     */
    @Override
    protected void onFrameworkAlreadyInitialised() {
        startMainActivity(true);
    }

    @Override
    protected void startMainActivity(boolean frameworkAlreadyInitialised) {
        ListenMainApplication listenApp = (ListenMainApplication) app;
        // Already-parsed data needs no reload, so routing goes ahead at once; otherwise the feeds
        // start and update() waits for them.
        if (frameworkAlreadyInitialised && listenApp.initFeed.dataParsed) {
            route(false);
            return;
        }
        synchronized (pendingFeeds) {
            pendingFeeds.addAll(listenApp.startFeeds(this));
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        synchronized (pendingFeeds) {
            // Only feeds this screen is waiting for are handled here; the observer is removed so
            // that a later refresh of the feed does not route again.
            if (pendingFeeds.remove(observable)) {
                observable.deleteObserver(this);
                // The last feed to report triggers routing, which goes to the UI thread because it
                // starts activities.
                if (pendingFeeds.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            route(false);
                        }
                    });
                }
                return;
            }
        }
        super.update(observable, data);
    }

    /**
     * Without a network or the config there are no data to show.
     */
    @Override
    protected void showNetworkErrorDialog() {
        startActivity(new Intent(this, NoDataActivity.class));
        finish();
    }

    private void route(boolean migrationSkipped) {
        ListenMainApplication listenApp = ListenMainApplication.getInstance();
        Class<?> next;
        // Missing, failed or empty station data all lead to the no-data screen before any other
        // check.
        if (!listenApp.initFeed.dataParsed || listenApp.initFeed.error || listenApp.initFeed.stationItems.isEmpty()) {
            next = NoDataActivity.class;
        } else if (!migrationSkipped && MigrationManager.getInstance().isMigrationActive()) {
            startActivityForResult(new Intent(this, MigrationActivity.class), MIGRATION_REQUEST_CODE);
            // Returns without finishing, so that onActivityResult can route again once the
            // migration screen answers.
            return;
        } else if (listenApp.isUserLogInRequired() && !listenApp.isUserLoggedIn()) {
            // A sign-in incentive gives the login screen that can be skipped; without one the
            // plain login screen opens.
            next = listenApp.initFeed.hasSignInIncentiveItem() ? LoginSkipActivity.class : LoginActivity.class;
        } else {
            next = listenApp.getMainActivityClass();
        }
        startActivity(new Intent(this, next));
        // The due advert is started after the next screen, so it appears over it.
        AimAdvertActivity.showDueAdvert(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MIGRATION_REQUEST_CODE) {
            // Any result other than OK, including the user backing out, closes the launcher
            // without opening another screen.
            if (resultCode == RESULT_OK) {
                route(true);
            } else {
                finish();
            }
        }
    }
}
