/*
 * Drives the SDK's push entry point under Robolectric and checks what the device and the stub
 * server see: the posted notification and its intents, the alarm set for a later action, and the
 * action states held in the pending list until they are uploaded. Each test registers first. Where
 * a notification must show, the test also creates the channel the scheduler posts to. Results are
 * polled with await because they appear only after background work.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrilor.serendipity.api.SdkTestBase;
import com.norrilor.serendipity.internal.storage.database.ContainerActionTable;
import com.norrilor.serendipity.internal.storage.database.DualListStore;
import com.norrilor.serendipity.internal.storage.database.TripleListStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.server.ContentServer;
import stubs.server.SerendipityServer;

public class NotificationSchedulerTest extends SdkTestBase {

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Registers the channel under the id NotificationChannelUtils gives for the app; tests that
     * expect a shown notification call this before pushing.
     */
    private void createChannel() {
        notifications().createNotificationChannel(new NotificationChannel(NotificationChannelUtils.getChannelId(app), "Offers", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static Map<String, String> push(String actionId, long timestamp, String uri) {
        return push(actionId, "TEXT_BUTTON", timestamp, uri);
    }

    /**
     * Builds a push's data map with one entry under the "serendipity" key, holding the action JSON
     * that MessageHandlingTask parses into a ContainerAction. The two buttons come in the order
     * Listen, then Later, so their order can be checked against the notification's actions.
     */
    private static Map<String, String> push(String actionId, String type, long timestamp, String uri) {
        JsonObject action = new JsonObject();
        action.addProperty("action_id", actionId);
        action.addProperty("notification_type", type);
        // The image is served by the local content server; the tests expect it to end up as the
        // notification's picture.
        action.addProperty("image_uri", ContentServer.BASE + "/offers/jazz.png");
        // The timestamp decides between showing at once and setting an alarm; the second test puts
        // it 3600000 ms, one hour, ahead.
        action.addProperty("timestamp", timestamp);
        action.addProperty("title", "Jazz at ten");
        action.addProperty("text", "Tonight on Listen");
        action.addProperty("uri", uri);
        JsonArray buttons = new JsonArray();
        for (String text : new String[]{"Listen", "Later"}) {
            JsonObject button = new JsonObject();
            button.addProperty("uri", "listen://station/jazz");
            button.addProperty("button_text", text);
            buttons.add(button);
        }
        action.add("buttons", buttons);
        return Map.of("serendipity", action.toString());
    }

    /**
     * The pending action states as one string, so the tests can match on their serialized fields.
     */
    private String pendingStates() {
        return new TripleListStore(app).loadPending().toString();
    }

    @Test
    public void pushBecomesANotificationWhoseTapAndSessionsAreUploaded() {
        register();
        createChannel();
        // A map without the push key is not claimed and returns false; the real push returns true.
        assertFalse(sdk.onMessageReceived(Map.of("other", "message"), null));
        assertTrue(sdk.onMessageReceived(push("a1", "IMAGE_BUTTON", System.currentTimeMillis(), "listen://show/7"), "push-token"));
        await("notification", () -> shadowOf(notifications()).size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Jazz at ten", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Listen", notification.actions[0].title.toString());
        assertEquals("Later", notification.actions[1].title.toString());
        assertEquals(235, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getIntExtra("click_action", 0));
        // resolveService returns null unless a declared service matches the dismiss intent.
        assertNotNull(app.getPackageManager().resolveService(shadowOf(notification.deleteIntent).getSavedIntent(), 0));

        // Opening an activity from the content intent plays a tap on the notification. The second
        // activity, built from a plain intent with the push extras, plays an app launch from a
        // push with action id p1.
        Robolectric.buildActivity(Activity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        Robolectric.buildActivity(Activity.class, new Intent().putExtra("serendipity", "1").putExtra("action_id", "p1")).create();
        // Both taps must appear as clicked states in the pending list, and two records must be
        // pending in DualListStore.
        await("clicks and sessions", () -> pendingStates().contains("\"action_id\":\"a1\",\"clicked\":true,\"shown\":true")
                && pendingStates().contains("\"action_id\":\"p1\",\"clicked\":true") && new DualListStore(app).loadPending().size() == 2);

        // After forceDebugLifecycle the test waits for both upload endpoints to receive a batch.
        sdk.forceDebugLifecycle();
        await("uploads", () -> !SerendipityServer.uploads("actions").isEmpty() && !SerendipityServer.uploads("sessions").isEmpty());
        // The first actions batch carries both states, a1 and p1.
        assertEquals(2, SerendipityServer.uploads("actions").get(0).getAsJsonObject("data").getAsJsonArray("actions").size());
        JsonObject session = SerendipityServer.uploads("sessions").get(0).getAsJsonObject("data").getAsJsonArray("sessions").get(0).getAsJsonObject();
        assertEquals("Activity", session.get("activity").getAsString());
        // Reported states leave the pending list, which then prints as [].
        await("states reported", () -> pendingStates().equals("[]"));
    }

    @Test
    public void laterPictureActionWaitsForItsAlarm() throws Exception {
        register();
        createChannel();
        // One hour ahead, so the action waits for an alarm and nothing is posted yet.
        sdk.onMessageReceived(push("a2", "IMAGE_BUTTON", System.currentTimeMillis() + 3600000L, null), null);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        await("alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(0, shadowOf(notifications()).size());

        // The alarm's PendingIntent is fired by hand and the main looper idled, after which the
        // picture notification must already be posted.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications()).size());
        assertNotNull(shadowOf(notifications()).getAllNotifications().get(0).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void eachNotificationKeepsItsOwnTapAndUnshowableActionsAreRemoved() {
        register();
        sdk.onMessageReceived(push("a3", System.currentTimeMillis(), null), null);
        // With no channel and no launcher activity yet, a3 cannot be shown. Its state is recorded
        // unclicked and unshown with status 422, and the stored action is gone from
        // ContainerActionTable.
        await("removal", () -> pendingStates().contains("\"action_id\":\"a3\",\"clicked\":false,\"shown\":false,\"flag\":false,\"status\":422"));
        assertNull(new ContainerActionTable(app).load("a3"));

        // A launcher activity is added through the package manager shadow before the next two
        // pushes, which do show.
        ComponentName launcher = new ComponentName(app, "com.bratebex.listen.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        createChannel();
        sdk.onMessageReceived(push("a4", System.currentTimeMillis(), null), null);
        await("first notification", () -> shadowOf(notifications()).size() == 1);
        sdk.onMessageReceived(push("a5", System.currentTimeMillis(), null), null);
        await("second notification", () -> shadowOf(notifications()).size() == 2);
        // Each notification's content and delete intents must carry the same action id, and the
        // two notifications must carry a4 and a5. This keeps a tap from being credited to the
        // other action.
        Set<String> tapped = new HashSet<>();
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            String actionId = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("EXTRA_SERENDIPITY_ACTION_ID");
            tapped.add(actionId);
            assertEquals(actionId, shadowOf(notification.deleteIntent).getSavedIntent().getStringExtra("EXTRA_SERENDIPITY_ACTION_ID"));
        }
        assertEquals(Set.of("a4", "a5"), tapped);

        Notification first = shadowOf(notifications()).getAllNotifications().get(0);
        // Tapping the first notification must mark its own action clicked in the pending list.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        Robolectric.buildActivity(Activity.class, tap).create();
        String clicked = tap.getStringExtra("EXTRA_SERENDIPITY_ACTION_ID");
        await("click", () -> pendingStates().contains("\"action_id\":\"" + clicked + "\",\"clicked\":true"));
    }
}
