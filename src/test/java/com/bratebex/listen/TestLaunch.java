package com.bratebex.listen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.ListenIntroActivity;
import com.bratebex.listen.controller.activity.LoginSkipActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.NowPlayingActivity;
import com.bratebex.listen.controller.activity.PremiumActivity;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.SearchFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.ShowsFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.bratebex.listen.model.AlexaPromotionManager;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.model.migration.MigrationManager;
import com.bratebex.listen.model.migration.MigrationPromoManager;
import com.bratebex.listen.model.qualtrics.QualtricsManager;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.ChromecastMonitor;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.utils.MediaSessionHandler;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaRouter;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.CastDevice;
import stubs.server.ContentServer;
import stubs.server.Start;

/**
 * For the app's tests: plays the system's part in starting the app (the device's media player and
 * frame clock, the player services the application binds, the launcher and each screen it opens)
 * and gives a new user a session.
 */
public final class TestLaunch {

    private static ListenMainApplication last;

    private TestLaunch() {
    }

    public static ListenMainApplication app() {
        return (ListenMainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The single instances of the app, the framework and the libraries, the pages' and the open
     * screens' flags outlive one test's application (the pages of earlier tests would still
     * observe them); each test starts without them, as a new process does.
     */
    public static void resetManagers() throws Exception {
        // the last test's application stops its feeds, as an exit does
        if (last != null && last != app()) {
            last.clean();
        }
        last = app();
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        for (Class<?> single : new Class<?>[]{ListeningManager.class, SubscriptionsManager.class, BookmarkManager.class,
                SearchPageManager.class, VideoManager.class, StationManager.class, DeepLinkManager.class, RevenueCatManager.class,
                SourcepointManager.class, AlexaPromotionManager.class, AlexaAccountManager.class, MigrationManager.class,
                MigrationPromoManager.class, QualtricsManager.class, AnalyticsManager.class, ChromecastMonitor.class,
                HomeFragment.class, StationsFragment.class, ShowsFragment.class, AudiblesFragment.class, MyListFragment.class,
                SettingsFragment.class, SearchFragment.class, AimChromecast.class, VideoCastManager.class, MediaSessionHandler.class,
                OnDemandInfoManager.class, DynamicHostManager.class}) {
            ReflectionHelpers.setStaticField(single, "instance", null);
        }
        ReflectionHelpers.setStaticField(MainActivity.class, "mainActivityInstance", null);
        // and the device's cast context, whose resetter Robolectric does not call
        CastDevice.reset();
        NowPlayingActivity.isOpen = false;
        PremiumActivity.isOpen = false;
        LoginSkipActivity.exiting = false;
        ListeningManager.getInstance().init();
    }

    /**
     * Opens the launcher, then every screen started after it, until the main screen shows.
     */
    public static MainActivity launchMain() throws Exception {
        MainActivity main = launch(MainActivity.class);
        run(500);
        return main;
    }

    /**
     * Opens the launcher, then every screen started after it in the order they start, until a
     * screen of the given type shows (the due advert, started after it, is the next).
     */
    public static <T extends Activity> T launch(Class<T> type) throws Exception {
        Start.device();
        Start.bindServices(app());
        Activity screen = Robolectric.buildActivity(ListenIntroActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (!type.isInstance(screen)) {
            assertTrue("no " + type.getSimpleName() + ", still " + screen, System.currentTimeMillis() < end);
            run(100);
            Intent next = Start.next();
            if (next != null) {
                screen = open(next);
            }
        }
        return type.cast(screen);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The screen the app started last.
     */
    public static <T extends Activity> T openNext() throws Exception {
        return open(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Runs the main looper for a while, real time passing too for the feeds' and players' threads.
     */
    public static void run(long ms) throws InterruptedException {
        Start.run(ms);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Start.frames(100);
            Thread.sleep(20);
        }
    }

    /**
     * The page a getInstance() gives once it is the one the activity shows; pages of an earlier
     * test's activities may still be there.
     */
    public static <T extends Fragment> T shown(Activity activity, Supplier<T> instance) throws InterruptedException {
        waitFor(() -> instance.get() != null && instance.get().getActivity() == activity && instance.get().getView() != null);
        return instance.get();
    }

    /**
     * Registers a new account on the server and keeps its session, as logging in does.
     */
    public static void logIn() throws Exception {
        FormBody form = new FormBody.Builder().add("email", UUID.randomUUID() + "@listen.example").add("fullname", "Sam")
                .add("age", "30").add("password", "secret99").add("gender", "u").build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(ContentServer.BASE + "/account/register").post(form).build()).execute()) {
            String body = response.body().string();
            app().settings.set("userIdv9", body.replaceAll("(?s).*<userID>(.*)</userID>.*", "$1"));
            app().setAuthorizationInfo(response.header("X-Authorization"), null, Long.parseLong(response.header("X-Authorization-Expiry")));
        }
    }
}
