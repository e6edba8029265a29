/*
 * Drives the app's main screen. It hosts five tab pages in one fragment container, with a bottom
 * nav bar, a toolbar whose look follows the top fragment, and first-run and GDPR panels. Tab
 * history is kept in tabBackStack and currentPage. The fragment back stack always holds one root
 * entry with pushed pages above it, and the Back key, the toolbar up button and switchPage all
 * rely on that shape. onCreate builds the views and opens Home; the later consent callback
 * consumes the one-shot autoplay flag to route a pending deep link or restore playback. Logout,
 * re-init, audible-episode and premium feeds report back through update().
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.transition.Fade;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.AlexaPromotionDialogFragment;
import com.bratebex.listen.controller.fragment.AllStationsFragment;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.BrandFragment;
import com.bratebex.listen.controller.fragment.BrandMoreStationsFragment;
import com.bratebex.listen.controller.fragment.BrandShowsFragment;
import com.bratebex.listen.controller.fragment.BrowserFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.MigrationPromoDialogFragment;
import com.bratebex.listen.controller.fragment.MoreStationsFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.PowerManagementDialogFragment;
import com.bratebex.listen.controller.fragment.ProgressDialogFragment;
import com.bratebex.listen.controller.fragment.RateDialogFragment;
import com.bratebex.listen.controller.fragment.SearchFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.ShowsFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.bratebex.listen.model.AlexaPromotionManager;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PremiumStatusItem;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.model.migration.MigrationPromoManager;
import com.bratebex.listen.model.qualtrics.QualtricsManager;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.ChromecastMonitor;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.SerendipityManager;
import com.bratebex.listen.view.AnimationDrawableCallback;
import com.bratebex.listen.view.OnSwipeTouchListener;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.player.OnDemandInfo;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

/**
 * Observer receives completion of the logout, init, audibles and premium-status feeds. The
 * listener interfaces supply the rate dialog buttons, Chromecast teardown and Sourcepoint consent
 * callbacks.
 */
public class MainActivity extends ListenActivity implements Observer, RateDialogFragment.RateDialogListener,
        ChromecastMonitor.ChromecastMonitorListener, SourcepointManager.SourcepointEventHandler {

    /**
     * Used as the log tag only when logout launches the sign-in incentive screen.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Armed at the end of onCreate and consumed once in consentReady. Later consent callbacks
     * during the same activity lifetime then do not replay the deep link or restart the last
     * station.
     */
    private boolean autoplay = false;

    // Activity

    protected static MainActivity mainActivityInstance;

    /**
     * Set in onCreate after setup succeeds and cleared in onDestroy. Callers can get null before
     * creation, after destruction, or when onCreate returned early.
     */
    public static MainActivity getMainActivityInstance() {
        return mainActivityInstance;
    }

    // Utils

    protected static final long FADE_DEFAULT_TIME       = 300;
    protected static final long MOVE_DEFAULT_TIME       = 1000;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic. checkRate divides
     * elapsed milliseconds by it with integer division, so 2.9 days counts as 2.
     */
    protected static final long DAY_IN_MS               = 1000 * 60 * 60 * 24;

    /**
     * Delay passed to showPremiumDialog, both from the launch check and from the PREMIUM deep
     * link.
     */
    protected static final int PREMIUM_DIALOG_DELAY_MS  = 2000;

    // Navigation

    public static final int NO_PAGE = -1;
    /**
     * The numeric order matters: switchPage compares old and new values to pick the slide
     * direction. The value is also used, via String.valueOf, as the tag of the root fragment.
     * NO_PAGE (-1) means no tab has been opened yet, which the episode deep link branch checks.
     */
    public static final int HOME_PAGE = 0;
    public static final int STATIONS_PAGE = 1;
    public static final int SHOWS_PAGE = 2;
    public static final int LATER_PAGE = 3;
    public static final int SETTINGS_PAGE = 4;

    // Fragments

    protected static final String BACK_STACK_ROOT_TAG   = "root_fragment";

    /**
     * Stays null if onCreate returned early because the framework was not initialised;
     * setFragmentRoot checks for that.
     */
    protected FragmentManager fragmentManager;
    /**
     * Created fresh on each logout and dismissed from update() once the logout feed reports either
     * an error or success.
     */
    protected ProgressDialogFragment loadingDialog;

    // Toolbar & Navbar

    protected Toolbar tlbMain;
    /**
     * Written by updateToolbar and updateToolbarParent, then read by onCreateOptionsMenu after
     * invalidateOptionsMenu rebuilds the menu.
     */
    protected int toolbarMenuResourceId = R.menu.main_menu;

    /**
     * Hidden by the addFragmentOnTop variants when fromSettings is true, and shown again by Back
     * and by closeFragmentOnTop.
     */
    protected LinearLayout navMenu;

    /**
     * Starts at NO_PAGE and changes only in switchPage. tint highlights this tab; any value other
     * than 0 to 3 highlights Settings.
     */
    protected int currentPage = NO_PAGE;

    protected TextView txtMenuHome;
    protected ImageView imgMenuHome;

    protected TextView txtMenuStations;
    protected ImageView imgMenuStations;

    protected TextView txtMenuShows;
    protected ImageView imgMenuShows;

    protected TextView txtMenuLater;
    protected ImageView imgMenuLater;

    protected TextView txtMenuSettings;
    protected ImageView imgMenuSettings;

    // Tab/Back handling

    protected Stack<Integer> tabBackStack = new Stack<>();

    /**
     * When true, the Back key is consumed and nothing happens. tabBackStack, declared above, holds
     * visited tab indices in order, and Back walks it once no pushed fragment is left above the
     * root.
     */
    protected boolean disableBack = false;

    // First Run / GDPR

    protected boolean gdprDialogDisplayed = false;
    /**
     * These flags and gdprDialogDisplayed mark panels still pending. Back and closeFragmentOnTop
     * make those panels visible again after a pushed page is removed, because the GDPR privacy
     * link may have hidden them.
     */
    protected boolean firstRunDialogDisplayed = false;

    // Shows

    protected AudiblesFeed audiblesFeed = new AudiblesFeed();

    //////////
    //////////        Activity
    //////////

    //region Activity

    void updateDefaultUnityStation() {
        // Runs only before the firstRun flag exists, which consentReady sets. For Unity apps it
        // looks up the station code configured as deepLinkDefaultStation for the base app id. It
        // stores that code in locationSettings under the station's root "id" attribute and saves,
        // so a first launch has a default station to resolve.
        Log.d("UNI", "updateDefaultUnityStation()");
        // Set deep link station as default station on first run for Unity apps that don't have a last played station
        if (!app.settings.contains("firstRun")) {
            if (listenApp.isUnityApp()) {
                String deeplinkStationCode = listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation");
                Log.d("UNI", "deepLinkDefaultStation: " + deeplinkStationCode);
                StationItem deepLinkStationItem = listenApp.initFeed.getStation(deeplinkStationCode);
                if (deepLinkStationItem != null) {
                    // The key is the station's id attribute and the value is the station code that
                    // was configured.
                    listenApp.locationSettings.set(deepLinkStationItem.getRootAttribute("id"), deeplinkStationCode);
                    listenApp.locationSettings.save();
                } else {
                    Log.e("UNI", "Can't find default station");
                }
            }
        }
    }

    /**
     * Builds the screen. Almost all setup sits in a try block: any exception marks the framework
     * uninitialised and finishes the activity. The steps after the try still run, and the method
     * ends by opening the Home tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("NET", "onCreate(MainActivity)");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Check if app has been initialised properly (eg. clean install)
        // If not, simply restart it
        if (app == null || !app.frameworkInitialised) {
            // Returns before any fields are set, so fragmentManager, tlbMain and navMenu stay
            // null, and the lifecycle methods guard on app or listenApp before using them.
            return;
        }

        try {

            // Hide action bar title
            setTitle("\u00a0");

            // Get FragmentManager
            fragmentManager = getSupportFragmentManager();

            // Init Toolbar
            initToolbar();

            // Init Navbar
            initNavBar();

            // Must come before the first-run checks; it does nothing once the firstRun flag
            // exists.
            updateDefaultUnityStation();

            // Display Playbar Info
            boolean playbarInfoDisplayed = false;
            // displayPlayBarInfo is set by consentReady on the very first consent, after this
            // method has already run. The panel therefore appears on a later creation, and
            // deleting the flag keeps it to a single showing.
            if (listenApp.currentStation != null) {
                if (app.settings.contains("displayPlayBarInfo")) {
                    showPlaybarInfoPanel();
                    app.settings.delete("displayPlayBarInfo");
                    app.settings.save();
                    playbarInfoDisplayed = true;
                }
            }

            // Display first run screens
            if (app.settings.contains("firstRun")) { // note: if gdpr message is displayed there will be no firstRun flag to check until the user agrees
                // Short-circuit chain: each check returns true once it has displayed something, so
                // at most one of migration promo, premium, Alexa promo, power management or rate
                // appears per launch, tried in that order. Qualtrics starts only when none did.
                // checkRate is reached, and advances its use counter, only when every earlier
                // check returned false.
                if (!hasNotificationsPermission()) {
                    requestNotificationPermission();
                } else if (!playbarInfoDisplayed
                        && !checkShowMigrationPromoDialog()
                        && !checkShowPremiumDialog()
                        && !checkShowAlexaPromotionDialog()
                        && !checkShowPowerManagementDialog()
                        && !checkRate()) {
                    QualtricsManager.getInstance().initialiseQualtrics(this);
                }
            }

            // Init now playing button (to get into now playing screen)
            final View btnNowPlaying = findViewById(R.id.btnNowPlaying);
            // OnSwipeTouchListener takes over touch handling for the now-playing bar, so a swipe
            // up opens Now Playing.
            if (btnNowPlaying != null) {
                btnNowPlaying.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {

                    @Override
                    public void onPressDown(MotionEvent e) {
                        com.renvolia.framework.utils.Log.d("SWI onPressDown()");

                        // Forwards the raw down event so the button's own pressed state and click
                        // handling still run alongside swipe detection.
                        btnNowPlaying.onTouchEvent(e);
                    }

                    @Override
                    public void onSingleTap() {
                        com.renvolia.framework.utils.Log.d("SWI onSingleTap()");
                    }

                    @Override
                    public void onSwipeUp() {
                        com.renvolia.framework.utils.Log.d("SWI onSwipeUp()");

                        // Passes a null view; onNowPlayingButtonListener either closes the
                        // first-run panel or starts NowPlayingActivity.
                        onNowPlayingButtonListener(null);
                    }

                });
            }
            // Looks the view up again without a null check, unlike the listener setup above.
            findViewById(R.id.btnNowPlaying).setContentDescription(listenApp.getLanguageString("access_playbar_button"));
        } catch (Exception e) {
            // Any failure in the setup above lands here; clearing frameworkInitialised makes later
            // lifecycle checks treat the app as needing initialisation.
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();

            // App has not initialised properly, simply restart it
            app.frameworkInitialised = false;
            finish();
        }

        // Load a hidden WebView
        loadHiddenWebView();

        // Clear Activity Stack
        Intent intent = new Intent();
        // Sent to any registered receiver listening for this action; this activity only sends it.
        intent.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
        sendBroadcast(intent);

        // Init Framework
        Feed.setDebugLogging(false);

        // Activity Listeners
        mainActivityInstance = this;
        // mainActivityInstance is published on the line above, and this activity becomes the
        // Chromecast listener. onDestroy undoes both.
        ChromecastMonitor.getInstance().setListener(this);

        // Init subscriptions feeds
        if (listenApp.isUserLoggedIn()) {
            // Subscription, bookmark and listening feeds start only for a logged-in user; logout
            // stops the same three.
            SubscriptionsManager.getInstance().startSubscriptionsFeed();
            BookmarkManager.getInstance().startSubscriptionsFeed();
            ListeningManager.getInstance().startSubscriptionsFeed();
        }

        boolean skipLogin = false;
        if (getIntent() != null) {
            // The "skippedSession" extra defaults to false when the launching intent lacks it.
            skipLogin = getIntent().getBooleanExtra("skippedSession", false);
        }

        listenApp.setSkippedSession(skipLogin);

        // The first call moves currentPage from NO_PAGE to HOME_PAGE and pushes Home as the first
        // tabBackStack entry. It also commits the root fragment with no slide animation, because
        // the back stack is still empty.
        switchPage(HOME_PAGE, true);

        // Set last, so a consentReady arriving later triggers autoplay or deep link handling
        // exactly once.
        autoplay = true;
    }

    @Override
    public void onPause() {
        // Stopping the memory timer here pairs with setMemoryTimer in onResume, so logging runs
        // only while the screen is in the foreground.
        super.onPause();

        cancelMemoryTimer();
    }

    @Override
    public void onResume() {
        // Every resume restarts the memory timer and re-runs the consent check. Toolbar,
        // RevenueCat customer info, premium status feed and Alexa linking refresh only when the
        // framework is initialised. Exceptions in that block are swallowed.
        super.onResume();

        setMemoryTimer();

        checkGdprConsent();

        try {
            if (app != null && listenApp != null && app.frameworkInitialised) {
                // A null fragment manager counts as a single root entry, which restores the main
                // toolbar.
                updateToolbarParent(fragmentManager != null ? fragmentManager.getBackStackEntryCount(): 1);

                // Revenue Cat
                RevenueCatManager.getInstance().updateCustomerInfo();

                // Premium Status
                listenApp.initFeed.startPremiumStatusFeed(this);

                // AlexaAccountManager
                if (AlexaAccountManager.getInstance().getLink() != null) {
                    // Completes a pending Alexa app-to-app link whenever a link value is present
                    // on resume.
                    AlexaAccountManager.getInstance().linkAppToApp();
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Stops the shows and audibles feeds and drops the static instance and Chromecast listener. It
     * then leaves the framework marked initialised only if keepAppInitialised is set or audio is
     * still active. handlePotentialAppExit runs afterwards, even when listenApp is null.
     */
    @Override
    public void onDestroy() {
        Log.d("NET", "onDestroy(MainActivity)");

        if (listenApp != null) {
            listenApp.showsFeed.stopFeed();

            audiblesFeed.deleteObserver(this);
            audiblesFeed.stopFeed();

            mainActivityInstance = null;

            ChromecastMonitor.getInstance().setListener(null);

            // Example: a live stream playing keeps the framework initialised; on-demand paused
            // with no stream lets it be cleared.
            if (!listenApp.keepAppInitialised &&
                (!listenApp.isPlaying()                             // Nothing is streaming or playing
                    && (!listenApp.isOnDemandPlaying() || listenApp.isOnDemandPaused())
                )
            ) {
                listenApp.frameworkInitialised = false;
            }
        }

        handlePotentialAppExit();

        super.onDestroy();
    }

    @Override
    public void finish() {
        Log.d("NET", "finish(MainActivity)");
        super.finish();
    }

    /**
     * Exits the application only when keepAppInitialised is false, this activity is the task root
     * and the app still reports initialised. The flag is then reset whatever happened, so one
     * Back-to-exit or logout affects one destroy only.
     */
    protected void handlePotentialAppExit() {
        Log.e("NET", "handlePotentialAppExit()");
        Log.e("NET", "keepAppInitialised: " + ListenMainApplication.getInstance().keepAppInitialised);
        Log.e("NET", "isAppInitialised: " + ListenMainApplication.getInstance().isAppInitialised());
        Log.e("NET", "isTaskRoot: " + isTaskRoot());
        // Back-to-exit and the logout-to-login path both set keepAppInitialised before finish,
        // which skips exit() here.
        if (!ListenMainApplication.getInstance().keepAppInitialised && isTaskRoot() && ListenMainApplication.getInstance().isAppInitialised()) {
            Log.e("NET", "exit()");
            ListenMainApplication.getInstance().exit();
        }

        // Reset the flag
        ListenMainApplication.getInstance().keepAppInitialised = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles returns from login (request code 1234) and Now Playing (1238). The consent check
        // runs first for any result.
        super.onActivityResult(requestCode, resultCode, data);
        com.renvolia.framework.utils.Log.d("LOG onActivityResult(" + requestCode + ", " + resultCode + ")");

        if (listenApp != null) {
            checkGdprConsent();
        }

        // 1234: login activity, 1238: now playing activity
        if (requestCode == 1234) {
            // After login, a station chosen before login takes priority. Otherwise a redirect URL
            // stored by the LOGIN deep link opens in a browser fragment, and both values are
            // cleared after use.
            if (listenApp.isUserLoggedIn()) {
                if (listenApp.postLoginStation != null) {
                    changeStation(listenApp.postLoginStation, false);
                    listenApp.postLoginStation = null;
                }
                else {
                    com.renvolia.framework.utils.Log.d("AUTH requestCode == LOGIN_ACTIVITY_ID");
                    // Redirect to web page
                    String loginRedirectUrl = listenApp.getLoginRedirectUrl();
                    if (loginRedirectUrl != null) {
                        BrowserFragment browserFragment = BrowserFragment.newInstance();
                        browserFragment.setUrl(loginRedirectUrl);
                        browserFragment.setTitle("");
                        // commitAllowingStateLoss inside addFragmentOnTopWithFade lets this commit
                        // happen during result delivery.
                        addFragmentOnTopWithFade(browserFragment, true);
                        listenApp.setLoginRedirectUrl(null);
                    }
                }
            }
        } else if (requestCode == 1238) {
            com.renvolia.framework.utils.Log.d("MOR requestCode == NOW_PLAYING_ACTIVITY_ID");

            // The "page" extra marks a request from Now Playing to navigate; a missing extra reads
            // as NO_PAGE and nothing happens.
            if (data != null && data.getIntExtra("page", NO_PAGE) != NO_PAGE) {
                final int page = data.getIntExtra("page", SHOWS_PAGE);
                final String showName = data.getStringExtra("show");
                // The thread does no work of its own; it posts the navigation to the UI thread so
                // it runs after the result callback returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without a show name it switches tabs. With one, it looks the
                                // show up by name, pops one pushed fragment if any sits above the
                                // root, and opens the show's episodes page.
                                if (showName == null) {
                                    switchPage(page, true);
                                } else {
                                    ShowItem showItem = listenApp.showsFeed.getShowItemByName(showName);
                                    if (showItem != null) {
                                        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                                            getSupportFragmentManager().popBackStackImmediate();
                                        }

                                        AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                                        audiblesFragment.setShow(showItem);
                                        audiblesFragment.setAnimEnabled(false);
                                        addFragmentOnTopWithFade(audiblesFragment, false);
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    //endregion

    //////////
    //////////        Key Events
    //////////

    //region Key Events

    @Override
    public void onNewIntent(Intent intent) {
        // Handling is posted to a Handler so it runs after the new intent has been delivered. A
        // link already held by DeepLinkManager wins; otherwise a "url" extra, or "app_url" when
        // "url" is absent, is parsed into DeepLinkManager and routed.
        com.renvolia.framework.utils.Log.d("DEEP onNewIntent()");
        super.onNewIntent(intent);

        final Intent activityIntent = intent;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Bundle extras = activityIntent.getExtras();

                if (DeepLinkManager.getInstance().hasLink()) {
                    handleDeepLink(DeepLinkManager.getInstance().getDeepLink());
                } else if (extras != null) {
                    // Intents with extras but neither URL key are ignored.
                    com.renvolia.framework.utils.Log.d("DEEP extras: " + extras.toString());

                    if (activityIntent.hasExtra("url") || activityIntent.hasExtra("app_url")) {
                        com.renvolia.framework.utils.Log.d("DEEP Starting from intent (Notification)");
                        String urlExtra = activityIntent.getStringExtra("url");
                        if (urlExtra == null) {
                            urlExtra = activityIntent.getStringExtra("app_url");
                        }

                        com.renvolia.framework.utils.Log.d("DEEP url: " + urlExtra);
                        DeepLinkManager.getInstance().setLink(Uri.parse(urlExtra));

                        handleDeepLink(DeepLinkManager.getInstance().getDeepLink());
                    }
                }
            }
        });
    }

    /**
     * Back key order: first pop a pushed fragment above the root, then step back through tab
     * history, and finally finish the activity. The Back key is always consumed, even when
     * disableBack is set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        com.renvolia.framework.utils.Log.d("onKeyDown()");

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!disableBack) {
                // Restores the nav bar that fromSettings pages hide.
                navMenu.setVisibility(View.VISIBLE);
                // Lets an open episodes page set up its exit transition before it is popped.
                if (AudiblesFragment.getInstance() != null) {
                    AudiblesFragment.getInstance().prepareExitTransition();
                }

                // Count 1 is just the root tab fragment, so more than 1 means a pushed page is on
                // top.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStackImmediate();
                    if (firstRunDialogDisplayed) {
                        findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
                    }
                    if (gdprDialogDisplayed) {
                        findViewById(R.id.lytGdprConsent).setVisibility(View.VISIBLE);
                    }
                    // Recomputes the toolbar from the new top fragment, or the main toolbar when
                    // only the root remains.
                    updateToolbarParent(getSupportFragmentManager().getBackStackEntryCount());
                } else if (tabBackStack.size() > 1) {
                    // Example: visiting Home, Stations, Shows gives [0,1,2]; Back pops 2 and shows
                    // Stations with addToBackStack false, leaving [0,1] instead of pushing 1
                    // again.
                    tabBackStack.pop();
                    switchPage(tabBackStack.peek(), false);
                    if (firstRunDialogDisplayed) {
                        findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
                    }
                    if (gdprDialogDisplayed) {
                        findViewById(R.id.lytGdprConsent).setVisibility(View.VISIBLE);
                    }
                } else {
                    // Finishing from the last tab keeps the framework initialised, so onDestroy
                    // and handlePotentialAppExit do not tear it down.
                    ListenMainApplication.getInstance().keepAppInitialised = true;
                    LoginSkipActivity.exiting = true;
                    finish();
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    //endregion

    //////////
    //////////        Button Listeners
    //////////

    //region Button Listeners

    public void onHomeButtonListener(View v) {
        // Tapping the tab that is already showing makes switchPage call resetCurrentTab: pushed
        // pages are popped, or the list scrolls to the top.
        switchPage(HOME_PAGE, true);
    }

    public void onStationsButtonListener(View v) {
        switchPage(STATIONS_PAGE, true);
    }

    public void onShowsButtonListener(View v) {
        switchPage(SHOWS_PAGE, true);
    }

    public void onLaterButtonListener(View v) {
        switchPage(LATER_PAGE, true);
    }

    public void onSettingsButtonListener(View v) {
        switchPage(SETTINGS_PAGE, true);
    }

    public void onNowPlayingButtonListener(View v) {
        // While the first-run panel is visible, the first tap or swipe only dismisses it. Later
        // ones open NowPlayingActivity with request code 1238, whose result onActivityResult
        // handles.
        com.renvolia.framework.utils.Log.d("SWI onNowPlayingButtonListener()");

        if (findViewById(R.id.lytPlayBarInfo).getVisibility() == View.VISIBLE) {
            onClosePlayBarInfoButtonListener(v);
        } else {
            Intent intent = new Intent(this, NowPlayingActivity.class);
            startTransitionActivity(intent, 1238);
        }
    }

    public void onClosePlayBarInfoButtonListener(View v) {
        // Clearing the flag stops Back and closeFragmentOnTop from showing the panel again, and
        // the Cast intro is then forced.
        findViewById(R.id.lytPlayBarInfo).setVisibility(View.GONE);
        firstRunDialogDisplayed = false;
        checkCastIntro(true);
    }

    protected void checkCastIntro(boolean forceDisplay) {
        // Shows the Cast introductory overlay when forced or after first run, but only if
        // Chromecast is enabled and the media route item is present and visible. setSingleTime
        // asks the Cast framework to show the overlay only once.
        com.renvolia.framework.utils.Log.d("CAST checkCastIntro()");
        if (forceDisplay || app.settings.contains("firstRun")) {
            com.renvolia.framework.utils.Log.d("CAST app.settings.contains(\"castIntroDisplayed\") == false");
            MenuItem mediaRouteMenuItem = tlbMain.getMenu().findItem(R.id.media_route_menu_item);
            if (chromecastEnabled && mediaRouteMenuItem != null && mediaRouteMenuItem.isVisible()) {
                com.renvolia.framework.utils.Log.d("CAST chromecastEnabled && mediaRouteMenuItem != null && mediaRouteMenuItem.isVisible() == true");
                new IntroductoryOverlay.Builder(this, mediaRouteMenuItem).setTitleText(listenApp.getLanguageString("main_cast_intro_info"))
                        .setOverlayColor(R.color.cast_intro_overlay)
                        .setSingleTime()
                        .build().show();
            }
        }
    }

    //endregion

    //////////
    //////////        First Run / GDPR
    //////////

    //region First Run / GDPR

    protected void showPlaybarInfoPanel() {
        // The down-arrow image must hold an AnimationDrawable for the cast to work;
        // setVisible(true, true) restarts the frame animation from its first frame. Setting
        // firstRunDialogDisplayed lets Back and closeFragmentOnTop show the panel again.
        findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtPlayBarInfoTitle)).setText(listenApp.getLanguageString("first_run_title"));
        ((TextView) findViewById(R.id.txtPlayBarInfoMessage)).setText(listenApp.getLanguageString("first_run_message"));
        AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.imgDownArrow)).getDrawable();
        frameAnimation.setVisible(true, true);
        com.renvolia.framework.utils.Log.d("FRA frameAnimation.start()");
        frameAnimation.start();

        Button btnOkGotIt = findViewById(R.id.btnOkGotIt);
        btnOkGotIt.setText(listenApp.getLanguageString("first_run_ok_got_it"));
        btnOkGotIt.setContentDescription(listenApp.getLanguageString("first_run_ok_got_it"));
        firstRunDialogDisplayed = true;
    }

    /**
     * Chooses one of two consent flows. With Sourcepoint enabled it builds the consent library and
     * loads its message, and consentReady is the callback. Otherwise it shows the built-in
     * slide-down panel when the app reports one is needed, or hides it. Any exception is
     * swallowed, since this runs on every resume.
     */
    public void checkGdprConsent() {
        try {
            if (listenApp != null) {
                Log.d("Sourcepoint", "checkGdprConsent()");
                if (SourcepointManager.getInstance().isEnabled()) {
                    SourcepointManager.getInstance().buildGDPRConsentLib(this);
                    SourcepointManager.getInstance().loadMessage();
                } else {
                    final LinearLayout lytGdprConsent = findViewById(R.id.lytGdprConsent);

                    if (listenApp.displayGdprConsentMessage()) {
                        TextView txtGdprConsent = lytGdprConsent.findViewById(R.id.txtGdprConsent);
                        txtGdprConsent.setText(Html.fromHtml(listenApp.getLanguageString("gdpr_consent_info")));
                        txtGdprConsent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The privacy link opens a browser fragment; pending panels are
                                // hidden after a 300 ms delay. Their flags stay set, so closing
                                // the page brings them back.
                                if (firstRunDialogDisplayed || gdprDialogDisplayed) {
                                    navMenu.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (firstRunDialogDisplayed) {
                                                findViewById(R.id.lytPlayBarInfo).setVisibility(View.GONE);
                                            }
                                            if (gdprDialogDisplayed) {
                                                findViewById(R.id.lytGdprConsent).setVisibility(View.GONE);
                                            }
                                        }
                                    }, FADE_DEFAULT_TIME);
                                }

                                BrowserFragment browserFragment = BrowserFragment.newInstance();
                                browserFragment.setUrl(listenApp.getPrivacyUrl());
                                browserFragment.setTitle(listenApp.getLanguageString("settings_account_privacy"));
                                addFragmentOnTop(browserFragment, true);
                            }
                        });
                        Button btnGdprConsentDismiss = findViewById(R.id.btnGdprConsentDismiss);
                        btnGdprConsentDismiss.setText(listenApp.getLanguageString("gdpr_consent_dismiss"));
                        btnGdprConsentDismiss.setContentDescription(listenApp.getLanguageString("gdpr_consent_dismiss"));
                        btnGdprConsentDismiss.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismiss clears the flag so the panel is not shown again, stores
                                // gdprConsent and forces the Cast intro.
                                gdprDialogDisplayed = false;
                                hideGdprConsent(lytGdprConsent);

                                app.settings.set("gdprConsent", true);
                                app.settings.save();

                                // now we have consent show cast intro if it hasn't been shown!
                                checkCastIntro(true);
                            }
                        });

                        gdprDialogDisplayed = true;

                        // Posted so it runs after the layout pass, when getHeight() returns the
                        // real height used as the slide distance.
                        lytGdprConsent.post(new Runnable() {
                            @Override
                            public void run() {
                                showGdprConsent(lytGdprConsent);
                            }
                        });
                    } else {
                        lytGdprConsent.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) { }
    }

    @Override
    public void consentReady() {
        Log.d("Sourcepoint", "consentReady()");
        try {
            if (app != null && listenApp != null) {
                // firstRun gates the first-run dialogs and Cast intro; displayPlayBarInfo is read
                // by onCreate the next time it runs.
                if (!app.settings.contains("firstRun")) {
                    app.settings.set("firstRun", true);

                    // Indicate to MainActivity that we need to display the playbar info panel
                    app.settings.set("displayPlayBarInfo", true);
                    app.settings.save();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        app.settings.set("gdprConsent", true);
                        app.settings.save();

                        // Resetting autoplay first means a repeated consent callback only stores
                        // consent again.
                        if (autoplay) {
                            autoplay = false;

                            com.renvolia.framework.utils.Log.d("DEEP DeepLinkManager.getInstance().hasLink(): " + DeepLinkManager.getInstance().hasLink());
                            if (DeepLinkManager.getInstance().hasLink()) {
                                handleDeepLink(DeepLinkManager.getInstance().getDeepLink());
                            } else {
                                // Restore order when nothing is playing: the last played station
                                // id from settings; then, for non-aggregator apps, the configured
                                // deep link default station; then the first station at index 0.
                                // Aggregator apps can be left without a current station.
                                if (!app.isPlaying() && !app.isOnDemandPlaying()) {
                                    StationManager.getInstance().setCurrentStation(listenApp.initFeed.getStation(listenApp.settings.getString("lastPlayedStationId")));
                                    if (listenApp.currentStation == null) {
                                        // If we can't find a station and we're not an aggregator app then default back to deep link station or first station
                                        if (!listenApp.isAggregator()) {
                                            StationManager.getInstance().setCurrentStation(listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation")));
                                            if (listenApp.currentStation == null) {
                                                StationManager.getInstance().setCurrentStation(listenApp.initFeed.getStation(0));
                                            }
                                        }
                                    }
                                    handleAutoplay();
                                    // Starts the now-playing feed for the chosen station after
                                    // handleAutoplay decides what to start or prepare.
                                    listenApp.startNowPlayingStoppedFeed(APIManager.getNowPlayingStationsUrl(listenApp.currentStation));
                                }

                                switchPage(HOME_PAGE, true);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) { }
    }

    /**
     * Makes the panel visible, slides it up by its own height over 300 * 10 / 6 = 500 ms, and sets
     * it GONE when the animation ends.
     */
    public void hideGdprConsent(final View lytGdprConsent) {
        lytGdprConsent.setVisibility(View.VISIBLE);

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -lytGdprConsent.getHeight());
        anim.setDuration(FADE_DEFAULT_TIME * 10 / 6);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                lytGdprConsent.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        lytGdprConsent.startAnimation(anim);
    }

    /**
     * Slides the panel down from minus its height to its resting place over 500 ms. fillAfter
     * holds the end position, and after the same 500 ms a Handler clears the animation and marks
     * the view VISIBLE.
     */
    public void showGdprConsent(final View lytGdprConsent) {
        com.renvolia.framework.utils.Log.d("GDPR showGdprConsent()");
        TranslateAnimation anim = new TranslateAnimation(0, 0, -lytGdprConsent.getHeight(), 0);
        anim.setDuration(FADE_DEFAULT_TIME * 10 / 6);
        anim.setFillAfter(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                com.renvolia.framework.utils.Log.d("GDPR onAnimationEnd()");
                lytGdprConsent.clearAnimation();
                lytGdprConsent.setVisibility(View.VISIBLE);
            }
        }, FADE_DEFAULT_TIME * 10 / 6);
        lytGdprConsent.startAnimation(anim);
    }

    //endregion

    //////////
    //////////        Toolbar & Navbar
    //////////

    //region Toolbar & Navbar

    protected void initToolbar() {
        // Colours the toolbar with the app colour and makes it the action bar before Glide
        // cross-fades in the header logo.
        tlbMain = findViewById(R.id.tlbMain);
        tlbMain.setBackgroundColor(listenApp.getAppColor());
        setSupportActionBar(tlbMain);

        GlideApp.with(this).load(listenApp.getHeaderLogoUrl()).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) findViewById(R.id.imgToolbar));
    }

    /**
     * More than one back stack entry means a pushed page sits on the root, so the toolbar is
     * styled for that top fragment. With one or none it restores the main toolbar: no up arrow,
     * main menu, logo, premium badge, empty title and app colour. Nothing is changed when there is
     * no action bar.
     */
    protected void updateToolbarParent(int fragmentCount) {
        if (fragmentCount > 1) {
            Fragment fragmentOnTop = getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
            if (fragmentOnTop != null) {
                updateToolbar(fragmentOnTop);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                toolbarMenuResourceId = R.menu.main_menu;
                findViewById(R.id.imgToolbar).setVisibility(View.VISIBLE);
                updatePremiumImage();
                ((TextView) tlbMain.findViewById(R.id.txtToolbar)).setText(null);
                tlbMain.setBackgroundColor(listenApp.getAppColor());
                invalidateOptionsMenu();
            }
        }
    }

    protected void updatePremiumImage() {
        // The badge is shown only for premium users; pushed pages hide it in updateToolbar.
        findViewById(R.id.imgPremium).setVisibility(listenApp.isUserPremium() ? View.VISIBLE : View.GONE);
    }

    protected void updateToolbarChild(Fragment fragmentOnTop) {
        // Called by every addFragmentOnTop variant with the new fragment, before the transaction
        // has run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateToolbar(fragmentOnTop);
    }

    /**
     * Matches on exact class, so subclasses of the listed fragments fall into the default
     * branches. The menu choice takes effect through invalidateOptionsMenu, which re-runs
     * onCreateOptionsMenu. Titles are set only for brand pages, so other pages keep whatever title
     * was last set.
     */
    private void updateToolbar(Fragment fragmentOnTop) {
        // Common updates
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.imgToolbar).setVisibility(View.GONE);
        findViewById(R.id.imgPremium).setVisibility(View.GONE);

        if (fragmentOnTop.getClass().equals(BrowserFragment.class)) {
            toolbarMenuResourceId = R.menu.browser_menu;
        } else if (fragmentOnTop.getClass().equals(SearchFragment.class)) {
            toolbarMenuResourceId = R.menu.search_menu;
        } else {
            toolbarMenuResourceId = R.menu.main_menu;
        }

        // Toolbar colors for specific fragments
        if (fragmentOnTop.getClass().equals(MoreStationsFragment.class) ||
            fragmentOnTop.getClass().equals(AllStationsFragment.class)  ||
            fragmentOnTop.getClass().equals(BrandMoreStationsFragment.class)) {
            // The station-listing pages use a fixed toolbar colour; every other pushed page gets
            // the app colour.
            tlbMain.setBackgroundColor(getResources().getColor(R.color.more_stations_toolbar));
        } else {
            tlbMain.setBackgroundColor(listenApp.getAppColor());
        }

        // Automatic titles for specific fragments
        if (fragmentOnTop.getClass().equals(BrandShowsFragment.class)) {
            ((TextView) tlbMain.findViewById(R.id.txtToolbar)).setText(listenApp.getCurrentBrandName() + " " + listenApp.getLanguageString("home_shows_button"));

        } else if (fragmentOnTop.getClass().equals(BrandFragment.class)) {
            ((TextView) tlbMain.findViewById(R.id.txtToolbar)).setText(listenApp.getCurrentBrandName());
        }
        invalidateOptionsMenu();
    }

    public void updateToolbarText(String title) {
        ((TextView) findViewById(R.id.txtToolbar)).setText(title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.renvolia.framework.utils.Log.d("CC onCreateOptionsMenu()");
        // Clearing first avoids duplicate items, since this runs again after every
        // invalidateOptionsMenu.
        menu.clear();
        getMenuInflater().inflate(toolbarMenuResourceId, menu);

        initCastButton(menu);
        // Without forcing, the Cast intro appears only after first run has completed.
        checkCastIntro(false);

        MenuItem search = menu.findItem(R.id.menSearch);
        if (search != null) {
            // Search is shown only when search is enabled, whichever menu was inflated.
            search.setVisible(SearchPageManager.getInstance().isEnabled());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow pops one pushed page, the same as closeFragmentOnTop.
        if (itemId == android.R.id.home) {
            closeFragmentOnTop();
            return true;
        } else if (itemId == R.id.menSearch) {
            // Search opens with fromSettings true, which hides the nav bar until the page is
            // closed.
            addFragmentOnTopWithFade(SearchFragment.newInstance(), true);

            AnalyticsManager.getInstance().sendEvent("Search", "Click", "AppTopMenuSearchBox", 0);

            return true;
        } else if (itemId == R.id.menOpenExternal) {
            // Open browser with current URL
            try {
                // Opens the browser fragment's current URL in an external app; failures from
                // parsing or starting the activity are ignored.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BrowserFragment.getCurrentWebsiteURL())));
            } catch (Exception e) { }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void initNavBar() {
        // Sets tab labels and accessibility descriptions from language strings. tint also calls
        // this when navMenu is still null.
        navMenu = findViewById(R.id.navMenu);

        txtMenuHome         = navMenu.findViewById(R.id.txtMenuHome);
        txtMenuHome.setText(listenApp.getLanguageString("main_navbar_home"));
        txtMenuHome.setContentDescription(listenApp.getLanguageString("access_home_tab", "access_suffix_tab"));
        txtMenuStations     = navMenu.findViewById(R.id.txtMenuStations);
        txtMenuStations.setText(listenApp.getLanguageString("main_navbar_stations"));
        txtMenuStations.setContentDescription(listenApp.getLanguageString("access_stations_tab", "access_suffix_tab"));
        txtMenuShows        = navMenu.findViewById(R.id.txtMenuShows);
        txtMenuShows.setText(listenApp.getLanguageString("main_navbar_shows"));
        txtMenuShows.setContentDescription(listenApp.getLanguageString("access_shows_tab", "access_suffix_tab"));
        txtMenuLater        = navMenu.findViewById(R.id.txtMenuLater);
        txtMenuLater.setText(listenApp.getLanguageString("main_navbar_my_list"));
        txtMenuLater.setContentDescription(listenApp.getLanguageString("access_my_list_tab", "access_suffix_tab"));
        txtMenuSettings     = navMenu.findViewById(R.id.txtMenuSettings);
        txtMenuSettings.setText(listenApp.getLanguageString("settings_settings_title"));
        txtMenuSettings.setContentDescription(listenApp.getLanguageString("access_settings_tab", "access_suffix_tab"));

        imgMenuHome         = navMenu.findViewById(R.id.imgMenuHome);
        imgMenuStations     = navMenu.findViewById(R.id.imgMenuStations);
        imgMenuShows        = navMenu.findViewById(R.id.imgMenuShows);
        imgMenuLater        = navMenu.findViewById(R.id.imgMenuLater);
        imgMenuSettings     = navMenu.findViewById(R.id.imgMenuSettings);

        // Without shows, the My List and Shows tabs are hidden and the weight sum drops to 3, so
        // the remaining three tabs share the full width.
        if (!listenApp.showsFeed.hasShows()) {
            navMenu.findViewById(R.id.lytMenuLater).setVisibility(View.GONE);
            navMenu.findViewById(R.id.lytMenuShows).setVisibility(View.GONE);
            navMenu.setWeightSum(3);
        }
    }

    /**
     * Opens a tab. For a new page it records history, recolours the nav bar, replaces the root
     * fragment, and sends analytics and an accessibility announcement. Re-selecting the current
     * page resets that tab instead. The main toolbar is restored in both cases, and any exception
     * is swallowed.
     */
    public void switchPage(int page, boolean addToBackStack) {
        try {
            if (currentPage != page) {
                // Moving to a lower index slides the other way. Example: Settings (4) to Home (0)
                // gives reverse true, so slide_in_left is used; NO_PAGE (-1) to Home gives false.
                boolean reverse = (currentPage > page);
                currentPage = page;

                if (addToBackStack) {
                    // Duplicates are allowed: Home, Stations, Home gives [0,1,0], and Back then
                    // returns to Stations.
                    tabBackStack.add(currentPage);
                }

                tint();

                if (currentPage == HOME_PAGE) {
                    setFragmentRoot(HomeFragment.newInstance(), currentPage, reverse);
                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "home", 0);
                    AnalyticsManager.getInstance().sendPageView("/home/");
                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_home_page"));
                } else if (currentPage == STATIONS_PAGE) {
                    setFragmentRoot(StationsFragment.newInstance(), currentPage, reverse);
                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "stations", 0);
                    AnalyticsManager.getInstance().sendPageView("/stations/");
                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_stations_page"));
                } else if (currentPage == SHOWS_PAGE) {
                    setFragmentRoot(ShowsFragment.newInstance(), currentPage, reverse);
                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "shows", 0);
                    AnalyticsManager.getInstance().sendPageView("/shows/");
                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_shows_page"));
                } else if (currentPage == LATER_PAGE) {
                    setFragmentRoot(MyListFragment.newInstance(), currentPage, reverse);
                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "later", 0);
                    AnalyticsManager.getInstance().sendPageView("/queue/");
                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_my_list_page"));
                } else {
                    // Every value other than 0 to 3 lands on Settings.
                    setFragmentRoot(SettingsFragment.newInstance(), currentPage, reverse);
                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "settings", 0);
                    AnalyticsManager.getInstance().sendPageView("/settings/");
                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_settings_page"));
                }
            } else {
                resetCurrentTab();
            }

            // Always passes 1 rather than the real count, because the new root replaces whatever
            // was pushed.
            updateToolbarParent(1);
        } catch (Exception e) { }
    }

    /**
     * Pops pushed pages one by one until only the root entry remains. If none were pushed, it
     * scrolls the tab's list to the top instead. Exceptions are printed and ignored.
     */
    private void resetCurrentTab() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                while(true) {
                    if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                        break;
                    }
                    getSupportFragmentManager().popBackStackImmediate();
                }
            } else {
                scrollToTop(currentPage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog, then starts the logout and init feeds and drops the stored user id.
     * It also stops the subscription feeds and logs out of RevenueCat. The result is handled in
     * update() when the logout feed completes.
     */
    public void logout() {
        com.renvolia.framework.utils.Log.d("logout()");

        loadingDialog = new ProgressDialogFragment();
        loadingDialog.init(listenApp.getLanguageString("settings_logging_out"));
        loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

        startFeeds(APIManager.getLogoutUrl(listenApp.getLoggedInUserId()), APIManager.getInitUrl(app.currentLocation, "-1"));
        listenApp.settings.delete("userIdv9");
        listenApp.settings.save();

        SubscriptionsManager.getInstance().stopSubscriptionsFeed();
        BookmarkManager.getInstance().stopSubscriptionsFeed();
        ListeningManager.getInstance().stopSubscriptionsFeed();

        RevenueCatManager.getInstance().logout();

        // Alexa
        app.settings.delete("alexa_refresh_token");
    }

    /**
     * Both feeds are stopped and reconfigured before starting: update interval -1 and this
     * activity as observer. The logout feed allows no load errors; the init feed allows one and
     * has its post data cleared. Each completion arrives in update(), which identifies the feed by
     * reference.
     */
    protected void startFeeds(String logoutUrl, String initUrl) {
        listenApp.logoutFeed.stopFeed();
        listenApp.logoutFeed.addObserver(thisActivity);
        listenApp.logoutFeed.setUpdateInterval(-1);
        listenApp.logoutFeed.setMaxLoadErrors(0);
        listenApp.logoutFeed.setUrl(logoutUrl);
        listenApp.logoutFeed.startFeed();

        listenApp.initFeed.stopFeed();
        listenApp.initFeed.addObserver(thisActivity);
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(1);
        listenApp.initFeed.clearPostData();
        listenApp.initFeed.setUrl(initUrl);
        listenApp.initFeed.startFeed();
    }

    /**
     * Dispatches on which feed fired, comparing by reference. Whatever the feed, it then refreshes
     * an open Settings page and the toolbar on the UI thread and passes the event to the
     * superclass. Nothing happens if the app objects are gone.
     */
    @Override
    public void update(Observable observable, Object data) {
        Log.d("MAND", "update()");
        if (app != null && listenApp != null) {
            // The logout feed fires once: it is stopped and emptied of observers, and the
            // authorisation token is cleared before either outcome is handled.
            if (observable == listenApp.logoutFeed) {
                Log.d("MAND", "observable == listenApp.logoutFeed");
                listenApp.logoutFeed.stopFeed();
                listenApp.logoutFeed.deleteObservers();

                listenApp.clearAuthorizationToken();

                // On error the feed's popup message is toasted and the dialog dismissed; the
                // earlier local logout steps are not undone.
                if (listenApp.logoutFeed.error) {
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(thisActivity, listenApp.logoutFeed.popupMessage,
                                    Toast.LENGTH_SHORT).show();
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
                } else if (listenApp.logoutFeed.loggedOut) {
                    // Subscriptions and bookmarks are cleared here, off the UI thread; the rest
                    // runs via runOnUiThread.
                    Log.d("MAND", "Logged out");
                    // subscriptions and bookmarks
                    SubscriptionsManager.getInstance().clearSubscriptions();
                    BookmarkManager.getInstance().clearBookmarkAudibles();

                    // Logged out
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(null);
                            SerendipityManager.getInstance().updateMetadata();

                            checkGdprConsent();

                            // No user, login if user login is required.
                            if (listenApp.isUserLogInRequired()) {
                                Log.d("MAND", "App login enabled (not optional)");
                                // Stop feeds
                                listenApp.initFeed.stopFeed();
                                listenApp.initFeed.deleteObserver(thisActivity);

                                listenApp.logoutFeed.stopFeed();
                                listenApp.logoutFeed.deleteObserver(thisActivity);

                                // Stop playback
                                if (app.isOnDemandPlaying()) {
                                    app.stopOnDemand();
                                }
                                if (app.isPlaying()) {
                                    app.stopStreaming();
                                }

                                listenApp.keepAppInitialised = true;
                                finish();

                                if (listenApp.initFeed.hasSignInIncentiveItem()) {
                                    Log.d(TAG, "LoginSkipActivity [Migration]");

                                    Intent intent = new Intent(thisActivity, LoginSkipActivity.class);
                                    startActivity(intent);
                                } else {
                                    // Launch the login drawer activity
                                    Intent intent = new Intent(thisActivity, LoginActivity.class);
                                    startActivity(intent);
                                }
                            } else if (listenApp.currentStation != null && listenApp.currentStation.getAttribute("loginRequired") != null && listenApp.currentStation.getAttribute("loginRequired").equalsIgnoreCase("yes")) {
                                // User login is optional, change stations to an optional one / fallback to first optional station available that doesnt require login.
                                Log.d("MAND", "App login optional");
                                // Stop feeds
                                listenApp.initFeed.stopFeed();
                                listenApp.initFeed.deleteObserver(thisActivity);

                                listenApp.logoutFeed.stopFeed();
                                listenApp.logoutFeed.deleteObserver(thisActivity);

                                // Stop playback
                                if (app.isOnDemandPlaying()) {
                                    app.stopOnDemand();
                                }
                                if (app.isPlaying()) {
                                    app.stopStreaming();
                                }

                                // For the optional-login case: the first station whose
                                // loginRequired attribute is absent, "no" or "optional" becomes
                                // current. Example: stations marked yes, optional, no give the
                                // second one.
                                for (StationItem stationItem : listenApp.initFeed.getStations()) {
                                    if (stationItem.getAttribute("loginRequired") == null || stationItem.getAttribute("loginRequired").equalsIgnoreCase("no") || stationItem.getAttribute("loginRequired").equalsIgnoreCase("optional")) {
                                        changeStation(stationItem, false);
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            } else if (observable == listenApp.initFeed) {
                Log.d("MAND", "observable == listenApp.initFeed");

                // The init feed also fires once per start; with observers removed, later reloads
                // need startFeeds again.
                listenApp.initFeed.stopFeed();
                listenApp.initFeed.deleteObservers();

                // Reload the current station's stream unless a required login is missing
                if (!listenApp.isUserLogInRequired() || listenApp.isUserLoggedIn()) {

                    // Swaps in the refreshed station object with the same id and re-initialises
                    // its stream with the previous HQ choice. It stops and restarts streaming only
                    // when something was playing.
                    if (listenApp.currentStation != null) {
                        boolean hq = StationManager.getInstance().isHq();
                        com.renvolia.framework.utils.Log.d("HQ/LQ: HQ: " + hq);

                        StationManager.getInstance().setCurrentStation(listenApp.initFeed.getStation(listenApp.currentStation.getId()));

                        if (app.isPlaying()) {
                            stopStreaming();
                            app.initStream(listenApp.currentStation.getRootAttribute("name"),
                                           listenApp.currentStation.getDescription(),
                                           listenApp.currentStation.getHqUrl(),
                                           listenApp.currentStation.getLqUrl(),
                                           hq, true);
                            startStreaming();
                        } else {
                            app.initStream(listenApp.currentStation.getRootAttribute("name"),
                                           listenApp.currentStation.getDescription(),
                                           listenApp.currentStation.getHqUrl(),
                                           listenApp.currentStation.getLqUrl(),
                                           hq, true);
                        }
                    }
                }
            } else if (observable == audiblesFeed) {
                com.renvolia.framework.utils.Log.d("observable == audiblesFeed");
                // The observer is removed before handling, so each startFeed call results in one
                // deepLinkHandleAudible.
                audiblesFeed.deleteObserver(this);
                deepLinkHandleAudible();
            } else if (observable == listenApp.initFeed.premiumStatusFeed) {
                Log.d("PRE", "observable == app.initFeed.premiumStatusFeed");
                // Observer from the premium status feed; the result is only logged here, and the
                // observer is removed.
                listenApp.initFeed.premiumStatusFeed.deleteObserver(this);

                PremiumStatusItem premiumStatusItem = listenApp.initFeed.premiumStatusFeed.getPremiumStatusItem();
                Log.d("PRE", "premiumStatusItem: " + (premiumStatusItem != null ? premiumStatusItem.toString() : "null"));
            }

            // SettingsFragment.getInstance() is non-null only while a Settings page exists; its
            // buttons and the toolbar follow any change to login or premium state.
            final SettingsFragment settingsFragment = SettingsFragment.getInstance();
            if (settingsFragment != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            settingsFragment.updateAccountButtons();
                            settingsFragment.updatePremiumButtons();
                            updateToolbarParent(getSupportFragmentManager().getBackStackEntryCount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            super.update(observable, data);
        }
    }

    @Override
    protected void tint() {
        // Colours the current tab's icon and label with the app colour and the other four grey.
        // Settings is the else branch, so NO_PAGE also highlights Settings. Exceptions are
        // swallowed.
        super.tint();
        try {
            if (navMenu == null) {
                initNavBar();
            }
            if (listenApp != null) {
                if (currentPage == HOME_PAGE) {
                    imgMenuHome.setColorFilter(listenApp.getAppColor());
                    txtMenuHome.setTextColor(listenApp.getAppColor());
                    imgMenuStations.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuStations.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
                } else if (currentPage == STATIONS_PAGE) {
                    imgMenuStations.setColorFilter(listenApp.getAppColor());
                    txtMenuStations.setTextColor(listenApp.getAppColor());
                    imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
                } else if (currentPage == SHOWS_PAGE) {
                    imgMenuShows.setColorFilter(listenApp.getAppColor());
                    txtMenuShows.setTextColor(listenApp.getAppColor());
                    imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuStations.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuStations.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
                } else if (currentPage == LATER_PAGE) {
                    imgMenuLater.setColorFilter(listenApp.getAppColor());
                    txtMenuLater.setTextColor(listenApp.getAppColor());
                    imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuStations.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuStations.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
                } else {
                    imgMenuSettings.setColorFilter(listenApp.getAppColor());
                    txtMenuSettings.setTextColor(listenApp.getAppColor());
                    imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));
                    imgMenuStations.setColorFilter(getResources().getColor(R.color.grey_555));
                    txtMenuStations.setTextColor(getResources().getColor(R.color.grey_555));
                }
            }
        } catch (Exception e) { }
    }

    //endregion

    //////////
    //////////        Rate
    //////////

    //region Rate

    protected boolean checkRate() {
        // Decides whether to prompt for a rating, unless the user already answered yes or no.
        // Before any "later", the prompt shows when the stored use count reaches
        // rateUsesUntilPrompt. After "later", it shows when whole days since rateLastDisplayTime
        // reach rateDaysBeforeReminding. A config value that cannot be parsed throws, which is
        // caught: false is returned and the counter is left as it was.
        com.renvolia.framework.utils.Log.d("RATE checkRate()");
        if (!app.settings.contains("rateDisable")) {
            long currentTime = System.currentTimeMillis();
            // With no stored time the current time is used, so days elapsed is 0; the time is only
            // consulted once "later" has stored one.
            long rateLastDisplayTime = app.settings.contains("rateLastDisplayTime") ? app.settings.getLong("rateLastDisplayTime") : currentTime;
            try {
                int rateUsesUntilPrompt = Integer.parseInt(listenApp.globalConfigFeed.getValue("all", "rateUsesUntilPrompt"));
                int rateDaysSinceReminding = (int) ((currentTime - rateLastDisplayTime) / DAY_IN_MS);
                int rateDaysBeforeReminding = Integer.parseInt(listenApp.globalConfigFeed.getValue("all", "rateDaysBeforeReminding"));
                boolean rateTestMode = Boolean.parseBoolean(listenApp.globalConfigFeed.getValue("all", "rateTestMode"));
                int rateUsesSinceLastDisplay;
                if (app.settings.contains("rateUsesSinceLastDisplay")) {
                    rateUsesSinceLastDisplay = app.settings.getInt("rateUsesSinceLastDisplay");
                } else {
                    rateUsesSinceLastDisplay = 0;
                    app.settings.set("rateUsesSinceLastDisplay", rateUsesSinceLastDisplay);
                }

                com.renvolia.framework.utils.Log.d("RATE rateUsesSinceLastDisplay: " + rateUsesSinceLastDisplay);
                com.renvolia.framework.utils.Log.d("RATE rateLastDisplayTime: " + rateLastDisplayTime);

                com.renvolia.framework.utils.Log.d("RATE currentTime: " + currentTime);
                com.renvolia.framework.utils.Log.d("RATE rateUsesUntilPrompt: " + rateUsesUntilPrompt);
                com.renvolia.framework.utils.Log.d("RATE rateDaysSinceReminding: " + rateDaysSinceReminding);
                com.renvolia.framework.utils.Log.d("RATE rateDaysBeforeReminding: " + rateDaysBeforeReminding);
                com.renvolia.framework.utils.Log.d("RATE rateTestMode: " + rateTestMode);

                boolean rateDisplayed;
                // Example with rateUsesUntilPrompt 5: the counter reads 0,1,2,3,4 on the first
                // five checks, and the sixth sees 5 and shows. With rateDaysBeforeReminding 7, a
                // stored time 6.9 days old gives 6, so no prompt.
                if ((!app.settings.contains("rateLastDisplayTime") && rateUsesSinceLastDisplay >= rateUsesUntilPrompt) ||
                        app.settings.contains("rateLastDisplayTime") && rateDaysSinceReminding >= rateDaysBeforeReminding) {
                    RateDialogFragment rateDialogFragment = new RateDialogFragment();
                    rateDialogFragment.setRateDialogListener(this);
                    rateDialogFragment.setRateTitle(listenApp.initFeed.settingsItem.appRateMeTitle);
                    rateDialogFragment.setRateMessage(listenApp.initFeed.settingsItem.appRateMeMessage);
                    rateDialogFragment.setRateYes(listenApp.initFeed.settingsItem.appRateMeYes);
                    rateDialogFragment.setRateNo(listenApp.initFeed.settingsItem.appRateMeNo);
                    rateDialogFragment.setRateLater(listenApp.initFeed.settingsItem.appRateMeLater);
                    rateDialogFragment.show(getSupportFragmentManager(), listenApp.initFeed.settingsItem.appRateMeTitle);
                    rateDisplayed = true;
                } else {
                    rateDisplayed = false;
                }

                // The counter advances on every completed check, even when the dialog was just
                // shown.
                app.settings.set("rateUsesSinceLastDisplay", rateUsesSinceLastDisplay + 1);
                app.settings.save();

                return rateDisplayed;
            } catch (Exception e) {
                com.renvolia.framework.utils.Log.d("RATE Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onRateYesClick() {
        com.renvolia.framework.utils.Log.d("RATE onRateYesClick()");
        // Yes opens the store rating flow and permanently disables the prompt.
        onRateButtonListener(null);
        app.settings.set("rateDisable", true);
        app.settings.save();
    }

    @Override
    public void onRateNoClick() {
        com.renvolia.framework.utils.Log.d("RATE onRateNoClick()");
        app.settings.set("rateDisable", true);
        app.settings.save();
    }

    @Override
    public void onRateLaterClick() {
        com.renvolia.framework.utils.Log.d("RATE onRateLaterClick()");
        // Later restarts the use count and records the time, which switches checkRate to its
        // days-based rule.
        app.settings.set("rateUsesSinceLastDisplay", 0);
        app.settings.set("rateLastDisplayTime", System.currentTimeMillis());
        app.settings.save();
    }

    public void onRateButtonListener(View v) {
        listenApp.rateThisApp(thisActivity);
    }

    //endregion

    //////////
    //////////        Premium
    //////////

    //region Premium

    protected boolean checkShowPremiumDialog() {
        // Runs only when the app offers premium and the user lacks it. It uses the lapsed or
        // first-time interval from config and shows the premium dialog when the stored appStarts
        // count is an exact multiple. Example: interval 3 shows on starts 3, 6, 9; start 7 gives
        // remainder 1 and nothing shows.
        Log.d("PREX", "checkShowPremiumDialog()");
        if (listenApp.isAppPremium() && !listenApp.isUserPremium()) {
            boolean isLapsed = listenApp.isUserLapsedPremium();
            int premiumPromptInterval = Integer.parseInt(listenApp.globalConfigFeed.getValue("all", isLapsed ? "premiumPromptLapsedDisplay" : "premiumPromptFirstDisplay"));
            Log.d("PREX", "isUserLapsedPremium: " + isLapsed);
            Log.d("PREX", "premiumPromptInterval: " + premiumPromptInterval);

            int appStarts = app.settings.getInt("appStarts");
            Log.d("PREX", "appStarts: " + appStarts);

            Log.d("PREX", "premiumPromptInterval: " + premiumPromptInterval);
            int appStartsModulo = appStarts % premiumPromptInterval;
            Log.d("PREX", "appStarts % premiumPromptInterval: " + appStartsModulo);
            if (appStartsModulo == 0) {
                showPremiumDialog(PREMIUM_DIALOG_DELAY_MS);

                AnalyticsManager.getInstance().sendEvent("premium_source", "generic onboarding", null, 1);

                return true;
            }
        }
        return false;
    }

    //endregion

    //////////
    //////////        Deep Linking
    //////////

    //region Deep Linking

    public void handleDeepLink(DeepLink deepLink) {
        // Routes a parsed deep link by its action, usually switching to a tab first. Most branches
        // clear the link afterwards. The episode branch keeps it, because deepLinkHandleAudible
        // reads it from DeepLinkManager after the audibles feed loads and clears it there.
        Log.d("DEEP", "handleDeepLink()");
        Log.d("DEEP", "deepLink:" + deepLink.toString());

        switch (deepLink.action) {
            case PREMIUM:
                Log.d("DEEP", "PREMIUM");

                switchPage(HOME_PAGE, true);

                // The tab switch happens whether or not the app offers premium; the dialog only
                // when it does.
                if (listenApp.isAppPremium()) {
                    showPremiumDialog(PREMIUM_DIALOG_DELAY_MS);
                }

                DeepLinkManager.getInstance().clearLink();
                break;
            case EVENT:
                Log.d("IMD", "EVENT");

                // segment1 is the event id. The player opens directly only when segment2 is
                // "play", the event is live and either no login is needed or the user is logged
                // in. Otherwise the event's detail screen opens, and a missing or expired event
                // gives a toast.
                String eventId = deepLink.segment1;
                Log.d("IMD", "eventId: " + eventId);

                VideoEventItem videoEventItem = VideoManager.getInstance().getEvent(eventId);
                if (videoEventItem != null && !videoEventItem.isExpired()) {
                    Log.d("IMD", "videoEventItem: " + videoEventItem.toString());

                    if (deepLink.segment2 != null && deepLink.segment2.equals("play") && videoEventItem.isLive() && (!videoEventItem.isLoginRequired || listenApp.isUserLoggedIn())) {
                        Log.d("IMD", "play");
                        Intent intent = new Intent(thisActivity, VideoPlayerActivity.class);
                        intent.putExtra("videoEventItem", videoEventItem);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, VideoEventActivity.class);
                        intent.putExtra("videoEventItem", videoEventItem);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, listenApp.getLanguageString("video_event_expired"), Toast.LENGTH_LONG).show();
                }
                switchPage(HOME_PAGE, true);
                break;
        case ALEXA_FLOW:
            Log.d("IMD", "ALEXA_FLOW");

            // An unavailable Alexa account returns straight away, without switching tab. Logged-in
            // users get the app-to-app intent; others go to login with a reason text and request
            // code 1234.
            if (AlexaAccountManager.getInstance().status == AlexaAccountManager.STATUS_UNAVAILABLE) {
                return;
            } else if (listenApp.isUserLoggedIn()) {
                // logged in
                Intent intent = AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this);
                startActivity(intent);
            } else {
                // not logged in

                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("fromSettings", true);
                intent.putExtra("alexaReasonText", listenApp.getLanguageString("alexa_user_login_reason_message"));
                startActivityForResult(intent, 1234);
            }
            switchPage(HOME_PAGE, true);

            break;
        case NONE:
            case HOME:
                switchPage(HOME_PAGE, true);

                DeepLinkManager.getInstance().clearLink();
                break;
            case RADIO:
                switchPage(STATIONS_PAGE, true);

                // The stations tab always opens; playback starts only when the link asks to play.
                if (deepLink.play) {
                    deepLinkPlayStation(deepLink.segment1);
                }

                DeepLinkManager.getInstance().clearLink();
                break;
            case STATIONS:
                switchPage(STATIONS_PAGE, true);

                DeepLinkManager.getInstance().clearLink();
                break;
            case SHOWS:
                switchPage(SHOWS_PAGE, true);
                DeepLinkManager.getInstance().clearLink();
                break;
            case MY_LIST:
            case QUEUE:
                switchPage(LATER_PAGE, true);
                DeepLinkManager.getInstance().clearLink();
                break;
            case SETTINGS:
                switchPage(SETTINGS_PAGE, true);
                DeepLinkManager.getInstance().clearLink();
                break;
            case LISTEN_AGAIN:
            case BOX_SET:
            case PODCAST:
                // Without segment2 it opens the Shows tab, and a show page too unless segment1
                // equals the host, meaning no show segment was given. With segment2 it loads the
                // episode. The show page is pushed first only when no tab existed yet, as on a
                // cold start.
                if (deepLink.segment2 == null) {
                    switchPage(SHOWS_PAGE, true);
                    if (!deepLink.segment1.equals(deepLink.getHost())) {
                        deepLinkShow(deepLink);
                    }
                    DeepLinkManager.getInstance().clearLink();
                } else {
                    boolean loadShow = (currentPage == NO_PAGE);
                    if (loadShow) {
                        switchPage(HOME_PAGE, true);
                        deepLinkShow(deepLink);
                    }
                    deepLinkEpisode(deepLink);
                }
                break;
            case STATION_CODE:
                switchPage(HOME_PAGE, true);
                deepLinkPlayStation(deepLink.segment1);
                DeepLinkManager.getInstance().clearLink();
                break;
            case WEB:
                switchPage(HOME_PAGE, true);

                String webUrl = deepLink.getUrl();
                // Only URLs starting with "http" (which includes https) open in the browser
                // fragment; others are dropped.
                if (webUrl != null && webUrl.startsWith("http")) {
                    BrowserFragment browserFragment = BrowserFragment.newInstance();
                    browserFragment.setUrl(webUrl);
                    browserFragment.setTitle("");
                    addFragmentOnTopWithFade(browserFragment, true);
                }
                DeepLinkManager.getInstance().clearLink();
                break;
        case LOGIN:
            switchPage(HOME_PAGE, true);

                String loginUrl = deepLink.getUrl();
                if (loginUrl != null && loginUrl.startsWith("http")) {
                    // The stored user id is taken as being logged in. Otherwise the URL is saved
                    // and login starts with request code 1234, and onActivityResult opens the
                    // saved URL after a successful login.
                    if (listenApp.settings.contains("userIdv9")) {
                        com.renvolia.framework.utils.Log.d("AUTH User logged in, so go straight to the web page");
                        // Redirect to web page
                        BrowserFragment browserFragment = BrowserFragment.newInstance();
                        browserFragment.setUrl(loginUrl);
                        browserFragment.setTitle("");
                        addFragmentOnTopWithFade(browserFragment, true);
                    }
                    else {
                        com.renvolia.framework.utils.Log.d("AUTH User not logged in, so log in first and then redirect to web page");
                        listenApp.setLoginRedirectUrl(loginUrl);
                        // Login
                        Intent intent = new Intent(thisActivity, LoginActivity.class);
                        intent.putExtra("fromSettings", true);
                        startActivityForResult(intent, 1234);
                    }
                }
                DeepLinkManager.getInstance().clearLink();
                break;
            case BRAND:
                switchPage(HOME_PAGE, true);

                // Brand links work only in aggregator apps. The brand page is pushed, and when
                // segment2 is present a brand shows page is pushed on top with the ids of every
                // station in that brand.
                if (listenApp.isAggregator()) {
                    String brandCode = deepLink.segment1;
                    addFragmentOnTop(BrandFragment.newInstance(brandCode), false);

                    // Check if we need to display Brand Shows
                    if (deepLink.segment2 != null) {
                        ArrayList<StationListItem> stationListItems = listenApp.appStationsFeed.getStationsByBrand(brandCode);
                        ArrayList<Integer> stationIds = new ArrayList<>();
                        for (StationListItem stationListItem : stationListItems) {
                            stationIds.add(stationListItem.stationId);
                        }
                        addFragmentOnTop(BrandShowsFragment.newInstance(brandCode, stationIds), false);
                    }
                }
                DeepLinkManager.getInstance().clearLink();
                break;
        }
    }

    public void deepLinkPlayStation(String stationCode) {
        // Changes to the station for the code; for aggregator apps whose station belongs to a
        // brand, it also pushes that brand's page. Any exception is swallowed.
        com.renvolia.framework.utils.Log.d("DEEP deepLinkPlayStation(" + stationCode + ")");
        try {
            changeStation(listenApp.initFeed.getStation(stationCode), false);

            // Check if station has a brandCode and force switch to brand so that PlayBar navigation (next/prev) works on brand
            if (listenApp.isAggregator()) {
                String brandCode = listenApp.appStationsFeed.getStationBrandCodeByStationCode(stationCode);
                if (brandCode != null) {
                    switchToBrand(brandCode);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the show named by segment1 by trying, in order: a direct show lookup; a box set
     * station's id; the show's app URL. A match opens the episodes page without animation; no
     * match shows the search error message.
     */
    public void deepLinkShow(DeepLink deepLink) {
        com.renvolia.framework.utils.Log.d("DEEP deepLinkShow(" + deepLink.toString() + ")");
        com.renvolia.framework.utils.Log.d("DEEP segment1: " + deepLink.segment1);
        ShowItem show = listenApp.showsFeed.getShowItem(deepLink.segment1);
        if (show == null) {
            StationListItem station = listenApp.boxSetStationsFeed.getStationListItem(deepLink.segment1);
            com.renvolia.framework.utils.Log.d("DEEP station: " + station);
            if (station != null) {
                show = listenApp.showsFeed.getShowItemByStationId(station.stationId);
            }
            if (show == null) {
                show = listenApp.showsFeed.getShowItemByAppUrl(deepLink.segment1);
            }
        }
        if (show != null) {
            com.renvolia.framework.utils.Log.d("DEEP show: " + show.toString());

            AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
            audiblesFragment.setShow(show);
            audiblesFragment.setAnimEnabled(false);
            addFragmentOnTopWithFade(audiblesFragment, false);
        } else {
            displayMessage(listenApp.getLanguageString("show_search_error"));
        }
    }

    /**
     * Same three-step lookup as deepLinkShow. A match starts the audibles feed, whose completion
     * calls update() and then deepLinkHandleAudible for the episode.
     */
    public void deepLinkEpisode(DeepLink deepLink) {
        com.renvolia.framework.utils.Log.d("DEEP deepLinkEpisode(" + deepLink.toString() + ")");

        ShowItem show = listenApp.showsFeed.getShowItem(deepLink.segment1);
        if (show == null) {
            StationListItem station = listenApp.boxSetStationsFeed.getStationListItem(deepLink.segment1);
            if (station != null) {
                show = listenApp.showsFeed.getShowItemByStationId(station.stationId);
            }
            if (show == null) {
                show = listenApp.showsFeed.getShowItemByAppUrl(deepLink.segment1);
            }
        }
        if (show != null) {
            startFeed(show);
        } else {
            displayMessage(listenApp.getLanguageString("show_search_error"));
        }
    }

    /**
     * Reads the pending link again, since it was kept until the audibles feed loaded. segment2 is
     * parsed as the episode id. A play link plays the episode; otherwise it is added to the
     * listen-later list, or login is started if the user is logged out. The link is cleared at the
     * end in every case, including when segment2 is null.
     */
    public void deepLinkHandleAudible() {
        com.renvolia.framework.utils.Log.d("DEEP deepLinkHandleAudible()");

        DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();

        com.renvolia.framework.utils.Log.d("DEEP deepLink: " + deepLink.toString());
        if (deepLink.segment2 != null) {
            int episodeId = Integer.parseInt(deepLink.segment2);
            final AudibleItem audibleItem = audiblesFeed.getAudibleByEpisodeId(episodeId);
            com.renvolia.framework.utils.Log.d("DEEP audibleItem: " + audibleItem);

            if (audibleItem != null) {
                if (deepLink.play) {
                    com.renvolia.framework.utils.Log.d("DEEP play");

                    listenApp.playAudible(audibleItem);
                    // Links from the blocks feed are tagged "feed" in analytics instead of the
                    // item's category.
                    AnalyticsManager.getInstance().sendEvent(!deepLink.isFromBlocksFeed() ? audibleItem.getCategory() : "feed", "play", String.valueOf(audibleItem.getAnalyticsId()), 0);
                } else { // add to listen later
                    com.renvolia.framework.utils.Log.d("DEEP listenlater");
                    if (listenApp.isUserLoggedIn()) {
                        final AudibleOnDemandItem onDemandItem = audibleItem.toAudibleOnDemandItem();
                        com.renvolia.framework.utils.Log.d("DEEP onDemandItem.isExpired(): " + onDemandItem.isExpired());

                        // Expired items are skipped silently.
                        if (!onDemandItem.isExpired()) {
                            AnalyticsManager.getInstance().sendEvent(!deepLink.isFromBlocksFeed() ? onDemandItem.getCategory() : "feed", "later", onDemandItem.getAnalyticsId(), 0);

                            // The bookmark check and the Snackbar or animation run on the UI
                            // thread, since this method is reached from a feed callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (BookmarkManager.getInstance().containsBookmarkAudible(onDemandItem.id)) {
                                        com.renvolia.framework.utils.Log.d("DEEP Already added");
                                        Snackbar.make(findViewById(R.id.root), listenApp.getLanguageString("later_already_added"), Toast.LENGTH_SHORT).show();
                                    } else {
                                        com.renvolia.framework.utils.Log.d("DEEP addListenLater(" + onDemandItem.toString() + ")");

                                        BookmarkManager.getInstance().addBookmarkAudible(onDemandItem);
                                        startLaterAddedAnim();
                                    }
                                }
                            });
                        }
                    } else {
                        Intent intent = new Intent(thisActivity, LoginActivity.class);
                        intent.putExtra("fromSettings", true);
                        startActivityForResult(intent, 1234);
                    }
                }
                updateNowPlaying();
            } else {
                displayMessage(listenApp.getLanguageString("episode_search_error"));
            }
        }
        DeepLinkManager.getInstance().clearLink();
    }

    //endregion

    //////////
    //////////        Shows
    //////////

    //region Shows

    protected void startFeed(ShowItem show) {
        // The show is set and the feed stopped before it is reconfigured as one-shot with no load
        // errors allowed. The observer is added before startFeed so the completion reaches
        // update().
        com.renvolia.framework.utils.Log.d("DEEP startFeed()");

        audiblesFeed.setShow(show);
        audiblesFeed.stopFeed();
        audiblesFeed.setUpdateInterval(-1);
        audiblesFeed.setMaxLoadErrors(0);
        audiblesFeed.setUrl(APIManager.getAudiblesUrl(show));
        com.renvolia.framework.utils.Log.d("DEEP audiblesUrl: " + APIManager.getAudiblesUrl(show));
        audiblesFeed.addObserver(this);
        audiblesFeed.startFeed();
    }

    /**
     * Shows a one-off frame animation over the My List tab icon; the callback hides the overlay
     * again when the last frame has played. Nothing happens if the layout lacks the overlay view.
     */
    public void startLaterAddedAnim() {
        com.renvolia.framework.utils.Log.d("FRA startLaterAddedAnim()");
        final ImageView laterAdded = findViewById(R.id.imgMenuLaterAdded);
        if (laterAdded != null) {
            com.renvolia.framework.utils.Log.d("FRA imgMenuLaterAdded != null");

            laterAdded.setVisibility(View.VISIBLE);
            laterAdded.setImageResource(R.drawable.anim_add_later);
            AnimationDrawable frameAnimation = (AnimationDrawable) laterAdded.getDrawable();
            frameAnimation.setCallback(new AnimationDrawableCallback(frameAnimation, laterAdded) {
                @Override
                public void onAnimationComplete() {
                    com.renvolia.framework.utils.Log.d("FRA onAnimationComplete()");
                    findViewById(R.id.imgMenuLaterAdded).setVisibility(View.GONE);
                }

            });
            frameAnimation.setVisible(true, true);
            com.renvolia.framework.utils.Log.d("FRA frameAnimation.start()");
            frameAnimation.start();
        }
    }

    //endregion

    //////////
    //////////        Fragments
    //////////

    //region Fragments

    public void setFragmentRoot(Fragment fragment, int index, boolean reverse) {
        // Makes the given fragment the single root entry of the back stack, tagged with its page
        // index. The first tab is added with no animation. Later tabs first pop back to and
        // including the root tag, removing the old root and all pages above it, then add the new
        // root with a slide whose direction follows reverse.
        com.renvolia.framework.utils.Log.d("FRA setFragmentRoot()");
        if (fragmentManager != null) {
            if (fragmentManager.getBackStackEntryCount() == 0) {
                com.renvolia.framework.utils.Log.d("FRA Set first tab");

                // First fragment always goes to bottom of the stack so onBackPressed() will always restores Home tab

                fragmentManager.beginTransaction()
                        .replace(R.id.lytContentFrame, fragment, String.valueOf(index))
                        .addToBackStack(BACK_STACK_ROOT_TAG)
                        .commit();
            } else {
                com.renvolia.framework.utils.Log.d("FRA Pop back stack and set next tab");

                // Clear back stack then set next tab
                fragmentManager.popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction()
                        .setCustomAnimations(reverse ? R.anim.slide_in_left : R.anim.slide_in_right, reverse ? R.anim.slide_out_left : R.anim.slide_out_right)
                        .replace(R.id.lytContentFrame, fragment, String.valueOf(index))
                        .addToBackStack(BACK_STACK_ROOT_TAG)
                        .commit();
                updateToolbarParent(getSupportFragmentManager().getBackStackEntryCount());
            }
        }
    }

    /**
     * Replaces the container content with the fragment and records the transaction under the
     * fragment's class name. Back or the up arrow pops it to restore the page beneath. Does
     * nothing once the activity is destroyed.
     */
    public void addFragmentOnTop(Fragment fragment, boolean fromSettings) {
        com.renvolia.framework.utils.Log.d("FRA addFragmentOnTop(" + fragment.getClass().getSimpleName() + ")");
        if (isDestroyed()) {
            return;
        }
        if (fromSettings) {
            navMenu.setVisibility(View.GONE);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.lytContentFrame, fragment)
                .addToBackStack(fragment.getClass().getSimpleName()) // save the transaction to the back
                .commit();
        updateToolbarChild(fragment);
    }

    /**
     * Adds rather than replaces, so the page below stays in the container under a 300 ms fade-in.
     * commitAllowingStateLoss lets this run after state is saved, such as from activity results or
     * feed callbacks, at the cost of the transaction not being in saved state.
     */
    public void addFragmentOnTopWithFade(Fragment fragment, boolean fromSettings) {
        com.renvolia.framework.utils.Log.d("FRA addFragmentOnTopWithFade(" + fragment.getClass().getSimpleName() + ")");
        if (isDestroyed()) {
            return;
        }
        if (fromSettings) {
            navMenu.setVisibility(View.GONE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fade fade  = new Fade();
        fade.setDuration(FADE_DEFAULT_TIME);
        fragment.setEnterTransition(fade);
        transaction.add(R.id.lytContentFrame, fragment);
        transaction.addToBackStack(fragment.getClass().getSimpleName()).commitAllowingStateLoss();
        updateToolbarChild(fragment);
    }

    /**
     * Replaces the current page with a shared-element transition on the fanart image, matched by
     * its transition name. The outgoing page fades out and the incoming one fades in, each over
     * 300 ms.
     */
    public void addFragmentOnTopShow(Fragment fragment, ImageView imgFanart) {
        com.renvolia.framework.utils.Log.d("ANI addFragmentOnTopShow(" + fragment.getClass().getSimpleName() + ")");
        if (isDestroyed()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fragmentParent = fragmentManager.findFragmentById(R.id.lytContentFrame);
        android.transition.Fade fade  = new android.transition.Fade();
        fade.setDuration(FADE_DEFAULT_TIME);
        fragmentParent.setExitTransition(fade);

        transaction.replace(R.id.lytContentFrame, fragment);

        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.addSharedElement(imgFanart, imgFanart.getTransitionName());
        // Commit
        transaction.commitAllowingStateLoss();
        com.renvolia.framework.utils.Log.d("ANI transitionName: " + imgFanart.getTransitionName());

        android.transition.Fade fadeIn  = new android.transition.Fade();
        fadeIn.setDuration(FADE_DEFAULT_TIME);
        fragment.setEnterTransition(fadeIn);

        updateToolbarChild(fragment);
    }

    /**
     * Restores the nav bar and any pending first-run or GDPR panel. It then pops one pushed page,
     * never the root, and refreshes the toolbar for whatever is now on top.
     */
    public void closeFragmentOnTop() {
        com.renvolia.framework.utils.Log.d("FRA closeFragmentOnTop()");
        navMenu.setVisibility(View.VISIBLE);
        if (firstRunDialogDisplayed) {
            findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
        }
        if (gdprDialogDisplayed) {
            findViewById(R.id.lytGdprConsent).setVisibility(View.VISIBLE);
        }
        com.renvolia.framework.utils.Log.d("FRA fragmentManager.getBackStackEntryCount(): " + fragmentManager.getBackStackEntryCount());
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate();
        }
        com.renvolia.framework.utils.Log.d("FRA fragmentManager.getBackStackEntryCount(): " + fragmentManager.getBackStackEntryCount());
        updateToolbarParent(fragmentManager.getBackStackEntryCount());
    }

    public void switchToBrand(String brandCode) {
        // Pushes the brand page without hiding the nav bar.
        addFragmentOnTop(BrandFragment.newInstance(brandCode), false);
    }

    /**
     * Each tab fragment exposes a static instance; if that tab's fragment does not exist, the null
     * access throws and is swallowed.
     */
    public void scrollToTop(int tabIndex) {
        try {
            if (tabIndex == HOME_PAGE) {
                HomeFragment.getInstance().scrollToTop();
            } else if (tabIndex == STATIONS_PAGE) {
                StationsFragment.getInstance().scrollToTop();
            } else if (tabIndex == SHOWS_PAGE) {
                ShowsFragment.getInstance().scrollToTop();
            } else if (tabIndex == LATER_PAGE) {
                MyListFragment.getInstance().scrollToTop();
            } else {
                SettingsFragment.getInstance().scrollToTop();
            }
        } catch (Exception e) { }
    }

    //endregion

    //////////
    //////////        Cast
    //////////

    //region Cast

    @Override
    public void onChromecastTeardown() {
        // Resetting only the current tab leaves tab history and the activity as they are.
        Log.d("ChromecastMonitor", "onChromecastTeardown()");

        // Chromecast has disconnect so reset the tab stack
        // Do not break out of the app, just reset the tab
        resetCurrentTab();
    }

    //endregion

    //////////
    //////////        Misc
    //////////

    //region Misc

    private void handleAutoplay() {
        // Runs once from consentReady, and only with location permission. When the "autoplay"
        // setting is 0, the last on-demand item plays if still valid; otherwise the current
        // station is changed to. In any other case the last valid item is only prepared as a
        // one-item playlist and seeked without playing. A valid item is not expired, and not
        // premium-only unless the user is premium.
        Log.d("AUT", "handleAutoplay()");

        Log.d("AUT", "hasLocationPermission: " + hasLocationPermission());

        // Reset the HLS info
        StationManager.getInstance().resetHlsInfo();

        if (hasLocationPermission()) {
            if (listenApp.settings.contains("autoplay") && listenApp.settings.getInt("autoplay") == 0) {
                AudibleOnDemandItem lastPlayedOnDemand = listenApp.retrieveLastPlayedOnDemand();

                if (lastPlayedOnDemand != null && !lastPlayedOnDemand.isExpired() && (!lastPlayedOnDemand.isPremiumOnly || listenApp.isUserPremium())) {
                    Log.d("AUT", "lastPlayedOnDemand: " + lastPlayedOnDemand.hqUrl);
                    listenApp.playAudibleOnDemand(lastPlayedOnDemand);
                } else if (listenApp.currentStation != null) {
                    changeStation(listenApp.currentStation, false);
                }
            } else {
                AudibleOnDemandItem lastPlayedOnDemand = listenApp.retrieveLastPlayedOnDemand();

                if (lastPlayedOnDemand != null && !lastPlayedOnDemand.isExpired() && (!lastPlayedOnDemand.isPremiumOnly || listenApp.isUserPremium())) {
                    listenApp.playlist.clear();
                    listenApp.playlist.add(lastPlayedOnDemand);
                    listenApp.playlistIdx = 0;

                    listenApp.initOnDemand(listenApp.playlist, listenApp.playlistIdx, false);

                    int startPosition = 0;
                    OnDemandInfo onDemandInfo = app.getOnDemandInfo(lastPlayedOnDemand.id);
                    com.renvolia.framework.utils.Log.d("AUT info: " + (onDemandInfo != null ? onDemandInfo.toString() : "null"));
                    if (onDemandInfo != null) {
                        int position = onDemandInfo.position;
                        com.renvolia.framework.utils.Log.d("AUT startPosition: " + position);
                        com.renvolia.framework.utils.Log.d("AUT duration: " + onDemandInfo.duration);
                        // Rewind 15 seconds, unless that would land within the last 15 seconds
                        if (position > 15000) {
                            position -= 15000;
                            if (position <= onDemandInfo.duration - 15000) {
                                startPosition = position;
                            }
                        }
                    }

                    listenApp.seekOnDemand(startPosition);
                } else {
                    Log.d("AUT", "4");
                }
            }
        }
        // Refreshes the now-playing UI whichever branch ran, including when permission is missing.
        updateNowPlaying();
    }

    protected boolean checkShowAlexaPromotionDialog() {
        Log.d("PREX", "checkShowAlexaPromotionDialog()");

        // The manager decides the promotion type; any type other than NONE shows the dialog and
        // ends the launch checks.
        AlexaPromotionManager.PromotionType type = AlexaPromotionManager.getInstance().showDialog();

        if (type == AlexaPromotionManager.PromotionType.NONE) {
            return false;
        } else {
            AlexaPromotionDialogFragment alexaPromotionDialogFragment = AlexaPromotionDialogFragment.newInstance();
            alexaPromotionDialogFragment.setType(type);
            alexaPromotionDialogFragment.show(getSupportFragmentManager(), "AlexaPromotionDialog");

            return true;
        }
    }

    /***
     * Shows a dialog about Power Saver mode / battery optimisation
     */
    private boolean checkShowPowerManagementDialog() {
        // Enabled when the config value is missing or "true". It shows at most once, since the
        // stored flag is set only when the dialog actually appears, and only when power saver is
        // on and the app is not exempt from battery optimisation.
        Log.d("PWR", "checkShowPowerManagementDialog()");
        String enablePowerManagementDialog = listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "enableBatteryOptimisationCheck");

        if (enablePowerManagementDialog == null || enablePowerManagementDialog.equalsIgnoreCase("true")) {
            Log.d("PWR", "enableBatteryOptimisationCheck: true");
            boolean dialogDisplayed = listenApp.settings.getBoolean("BatteryOptimisationCheckDisplayed");
            if (!dialogDisplayed) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (powerManager != null) {
                    boolean isPowerSaveMode = powerManager.isPowerSaveMode();
                    boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());

                    Log.d("PWR", "isPowerSaveMode: " + isPowerSaveMode);
                    Log.d("PWR", "isIgnoringBatteryOptimizations: " + isIgnoringBatteryOptimizations);

                    if (isPowerSaveMode && !isIgnoringBatteryOptimizations) {
                        PowerManagementDialogFragment fragment = PowerManagementDialogFragment.newInstance();
                        fragment.show(getSupportFragmentManager(), "PowerManagementDialog");

                        listenApp.settings.set("BatteryOptimisationCheckDisplayed", true);
                        listenApp.settings.save();
                        return true;
                    }
                } else {
                    Log.e("PWR", "No PowerManager available");
                }
            } else {
                Log.e("PWR", "Power Management dialog already displayed");
            }
        } else {
            Log.e("PWR", "Power Management dialog check disabled");
            Log.d("PWR", "enableBatteryOptimisationCheck: false");
        }

        return false;
    }

    /***
     * Migration
     */
    private boolean checkShowMigrationPromoDialog() {
        // FULL_SCREEN opens a separate activity and DRAWER a bottom dialog; both send the same
        // analytics event and return true. Any other type returns false so the launch chain
        // continues.
        Log.d("Migration", "checkShowMigrationPromoDialog()");

        MigrationPromoManager.PromotionType type = MigrationPromoManager.getInstance().showDialog();
        if (type == MigrationPromoManager.PromotionType.FULL_SCREEN) {
            AnalyticsManager.getInstance().sendEvent("migration", "promo_prompt_view", "", 0);

            Intent intent = new Intent(thisActivity, MigrationPromoActivity.class);
            startActivity(intent);

            return true;
        } else if (type == MigrationPromoManager.PromotionType.DRAWER) {
            AnalyticsManager.getInstance().sendEvent("migration", "promo_prompt_view", "", 0);

            MigrationPromoDialogFragment dialogFragment = MigrationPromoDialogFragment.newInstance();
            dialogFragment.show(getSupportFragmentManager(), "MigrationPromoDialog");

            return true;
        }

        return false;
    }


    // Tracking Data

    protected void setMemoryTimer() {
        // Removing before posting keeps at most one pending run. The task re-posts itself, so
        // memory is logged every 10 seconds until onPause cancels it.
        handler.removeCallbacks(startMemoryUpdateTask);
        handler.postDelayed(startMemoryUpdateTask, 10 * 1000);
    }

    protected void cancelMemoryTimer() {
        handler.removeCallbacks(startMemoryUpdateTask);
    }

    /**
     * Stops rescheduling once listenApp is null.
     */
    protected Runnable startMemoryUpdateTask = new Runnable() {
        @Override
        public void run() {
            if (listenApp != null) {
                listenApp.logAvailableMemory();
                setMemoryTimer();
            }
        }
    };

    //endregion

}
