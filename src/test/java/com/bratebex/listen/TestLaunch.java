package com.bratebex.listen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.ListenIntroActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.SearchFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.ShowsFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.cyrolio.kisskube.BauerOnDemandService;
import com.cyrolio.kisskube.BauerStreamingService;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingService;

import java.time.Duration;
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

import stubs.server.ContentServer;

/**
 * For the app's tests: plays the system's part in starting the app (the player services the
 * application binds, the launcher and each screen it opens) and gives a new user a session.
 */
public final class TestLaunch {

    private TestLaunch() {
    }

    public static ListenMainApplication app() {
        return (ListenMainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The app's single instances, its pages' and the media router's outlive one test's
     * application; each test starts without them.
     */
    public static void resetManagers() throws Exception {
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        for (Class<?> single : new Class<?>[]{ListeningManager.class, SubscriptionsManager.class, BookmarkManager.class,
                HomeFragment.class, StationsFragment.class, ShowsFragment.class, AudiblesFragment.class, MyListFragment.class,
                SettingsFragment.class, SearchFragment.class}) {
            ReflectionHelpers.setStaticField(single, "instance", null);
        }
        ListeningManager.getInstance().init();
    }

    private static <T extends Service> void bind(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), type),
                new ComponentName(app(), type), service.onBind(new Intent(app(), type)));
    }

    /**
     * Opens the launcher, then every screen started after it, until the main screen shows.
     */
    public static MainActivity launchMain() throws Exception {
        StreamingService.setAudioLibrary(AudioService.AudioLibrary.EXO);
        OnDemandService.setAudioLibrary(AudioService.AudioLibrary.EXO);
        bind(BauerStreamingService.class);
        bind(BauerOnDemandService.class);
        bind(AimChromecastService.class);
        Activity screen = Robolectric.buildActivity(ListenIntroActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (!(screen instanceof MainActivity)) {
            assertTrue("no main screen, still " + screen, System.currentTimeMillis() < end);
            run(100);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
            }
        }
        run(500);
        return (MainActivity) screen;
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
