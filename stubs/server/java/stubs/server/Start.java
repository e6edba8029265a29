/*
 * The start command's host (README, "Start"): starts the content server replacement (unless
 * -Dstart.server=off), then lets Robolectric play the device (its media player, MediaPlayerDevice,
 * frames at clock time, and the manifest's content providers): it creates the application and the
 * launcher activity the manifest names, binds the app's own services when the app asks, opens each
 * screen the app starts in the order it starts them, and runs the main looper until a screen stays.
 * It prints that screen's name and visible texts, and those of a dialog open over it, and saves a
 * screenshot (-Dstart.screenshot, by default target/start-screen.png).
 */
package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * How long a screen must stay before it counts as the one shown (longer than a launch advert's
     * display time), and the longest wait.
     */
    private static final long SETTLE_MS = 6000;
    private static final long MAX_MS = 60000;
    /** The device draws a frame each this many ms of its clock. */
    private static final long FRAME_MS = 16;

    @Test
    public void start() throws Exception {
        if (!"off".equals(System.getProperty("start.server"))) {
            ContentServer.start();
        }
        try {
            device();
            bindServices(RuntimeEnvironment.getApplication());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
            launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Activity launcherScreen = open(launch);
            List<Activity> screens = new ArrayList<>();
            screens.add(launcherScreen);
            Activity screen = null;
            long end = System.currentTimeMillis() + MAX_MS;
            long settled = 0;
            while (System.currentTimeMillis() < end) {
                run(100);
                Intent next = next();
                if (next != null && next.getComponent() != null) {
                    screens.add(open(next));
                }
                // the screen on top is the last one opened that has not finished; the launcher is the
                // splash shown while the app loads, and stays until it opens the next screen
                screens.removeIf(Activity::isFinishing);
                Activity top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
                if (top != screen) {
                    screen = top;
                    settled = System.currentTimeMillis() + SETTLE_MS;
                } else if (screen != null && screen != launcherScreen && System.currentTimeMillis() > settled) {
                    break;
                }
            }
            report(screen);
        } finally {
            ContentServer.stop();
        }
    }

    /**
     * The system's part, which Robolectric leaves out: the services only the app itself uses (not
     * exported) are created and hand their binders to the app when it binds them.
     */
    public static void bindServices(Application app) throws Exception {
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            if (!info.exported) {
                Intent intent = new Intent().setClassName(app, info.name);
                Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            }
        }
    }

    /**
     * The screen the app started first of those not opened yet, as the system stacks them in the
     * order they start (Robolectric's getNextStartedActivity takes the last one).
     */
    public static Intent next() {
        List<Intent> started = ReflectionHelpers.getField(shadowOf(ShadowInstrumentation.getInstrumentation()), "startedActivities");
        return started.isEmpty() ? null : started.remove(0);
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Start: opening " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The device's part, which Robolectric leaves out: its media player, frames drawn at clock time
     * (the choreographer paused, so that an endless animation lets the looper go idle), and the
     * manifest's content providers, which the system creates as the app's process starts.
     */
    public static void device() throws Exception {
        MediaPlayerDevice.install();
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class));
        }
    }

    /** Runs the main looper for a while, real time passing too for the feeds' threads. */
    public static void run(long ms) throws InterruptedException {
        frames(ms);
        Thread.sleep(ms);
    }

    /** Lets the main looper's clock run that long a frame at a time, as the device draws them. */
    public static void frames(long ms) {
        for (long t = 0; t < ms; t += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, ms - t)));
        }
    }

    private static void report(Activity screen) throws Exception {
        if (screen == null) {
            throw new AssertionError("no screen stayed open");
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Start: the screen shown is " + screen.getClass().getName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && activity(dialog.getContext()) == screen) {
            // a dialog's window lies over the screen's, centred and dimming what is behind it
            View window = dialog.getWindow().getDecorView();
            System.out.println("Start: over it shows the dialog " + dialog.getClass().getName());
            print(window);
            canvas.drawARGB((int) (255 * dialog.getWindow().getAttributes().dimAmount), 0, 0, 0);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: screenshot " + file.getAbsolutePath());
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static void print(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("Start:   " + text);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
