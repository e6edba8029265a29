/*
 * Runs as a bound and started service while media plays on a cast device. It keeps an
 * AimPlayerNotification in step with the cast sender's state, holds the audio focus while the
 * notification is shown, and copies title, artist, art and playback state into the shared media
 * session. A client binds through ChromecastBinder, adds its button configs and can set a builder.
 * It must then call an initNotification variant, because updateNotification and showNotification
 * return early while notify is null. Button intents come back through onStartCommand and go to
 * whatever getSender returns.
 */
package com.renvolia.framework.chromecast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;

/**
 * Shows the player notification while media plays on the cast device, and turns the notification's
 * button actions (package of the service + ".action.PLAY" etc.) into calls on the cast sender. It
 * is started and bound by the sender's initialise; a subclass may be passed there instead.
 */
public class AimChromecastService extends Service {

    /**
     * This fixed id goes to both updateNotification and cancel, so each update replaces the same
     * notification and cancel removes it.
     */
    public static final int NOTIFICATION_ID = 12345679;

    // set false while the in-car service owns the media session and the audio focus
    public static boolean remoteControlRefreshEnabled = true;
    /**
     * Read on each showNotification and each focus change. Clearing it stops new focus requests
     * and makes the listener ignore losses, but cancelNotification still abandons a focus already
     * held.
     */
    public static boolean focusHandlingEnabled = true;

    /**
     * What the service asks of the cast sender: state for the notification, and the controls its
     * buttons send.
     */
    public interface AimChromecastServiceInterface {

        boolean isPlaying();

        boolean isPaused();

        boolean isLive();

        /**
         * Live streams use play and stop, while on-demand media uses pauseResumeOnDemand as a
         * toggle; onStartCommand and the focus listener choose between them with isLive.
         */
        void play();

        void stop();

        void pauseResumeOnDemand();

        void next();

        void previous();

        void forward();

        void rewind();

        /**
         * Called only for the CLOSE action, just before the service cancels its own notification.
         */
        void close();
    }

    /**
     * onBind returns this binder, and a client in the same process uses getService to call the
     * service's methods directly.
     */
    public class ChromecastBinder extends Binder {
        public AimChromecastService getService() {
            return AimChromecastService.this;
        }
    }

    private final IBinder binder = new ChromecastBinder();
    /**
     * Set by setNotificationBuilder, or else created by init on its first run and then kept for
     * later init calls.
     */
    private AimPlayerNotification.Builder notificationBuilder;
    private AimPlayerNotificationProtocol notify;
    /**
     * init reads these configs only when it runs. It picks the on-demand one for the OnDemand
     * variants, so add the configs before the matching init.
     */
    private MediaButtonConfig mediaButtonConfig, onDemandMediaButtonConfig;
    /**
     * Replaced by a drawable resolved by name in init, or by a placeholder id passed to
     * updateNotification.
     */
    private int smallIconId = R.drawable.status;
    private Bitmap largeImage;
    /**
     * The lines persist between updates, so an update that passes only info keeps the current
     * title and description.
     */
    private String line1, line2, line3;
    /**
     * True only after a granted request. showNotification uses it to request once, and
     * cancelNotification uses it to abandon only a focus it holds.
     */
    private boolean haveAudioFocus;

    /**
     * Subclasses can return another sender here. Every button action, notification update and
     * focus change asks for the sender through this call.
     */
    protected AimChromecastServiceInterface getSender() {
        return AimChromecast.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            Log.d("AimChromecastService action: " + action);
            AimChromecastServiceInterface sender = getSender();
            // The prefix comes from the Java package of the runtime class. The base class expects
            // "com.renvolia.framework.chromecast.action.PLAY", so a subclass in another package
            // must be sent actions under its own package name.
            String prefix = getClass().getPackage().getName() + ".action.";
            if (action.equals(prefix + "PLAY")) {
                sender.play();
            } else if (action.equals(prefix + "STOP")) {
                sender.stop();
            } else if (action.equals(prefix + "PLAY_PAUSE")) {
                // A live stream has no pause, so PLAY_PAUSE stops it while it plays and starts it
                // otherwise. On-demand media toggles between pause and resume.
                if (!sender.isLive()) sender.pauseResumeOnDemand();
                else if (sender.isPlaying()) sender.stop();
                else sender.play();
            } else if (action.equals(prefix + "PAUSE_ONDEMAND")) {
                sender.pauseResumeOnDemand();
            } else if (action.equals(prefix + "NEXT")) {
                sender.next();
            } else if (action.equals(prefix + "PREVIOUS")) {
                sender.previous();
            } else if (action.equals(prefix + "FORWARD")) {
                sender.forward();
            } else if (action.equals(prefix + "REWIND")) {
                sender.rewind();
            } else if (action.equals(prefix + "CLOSE")) {
                sender.close();
                // CLOSE drops the notification and any held audio focus right away rather than
                // waiting for onDestroy.
                cancelNotification();
            }
        }
        // With START_NOT_STICKY, a killed service is not restarted just to redeliver a button
        // press.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // cancelNotification also abandons a held focus, so destroying the service releases it.
        cancelNotification();
        super.onDestroy();
    }

    /**
     * Affects only the next init. A notification that is already built keeps what its builder set.
     */
    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * Null until an init variant has run.
     */
    public AimPlayerNotificationProtocol getNotification() {
        return notify;
    }

    public void addMediaButtons(MediaButtonConfig config) {
        mediaButtonConfig = config;
    }

    public void addOnDemandMediaButtons(MediaButtonConfig config) {
        onDemandMediaButtonConfig = config;
    }

    /**
     * Passing null for largeIcon and cancellable leaves those builder settings as they were, which
     * can be left over from an earlier init, since the builder is reused.
     */
    public void initNotification(Class cls, String icon, Object image) {
        init(cls, icon, image, false, null, null);
    }

    public void initNotification(Class cls, String icon, Object image, boolean largeIcon) {
        init(cls, icon, image, false, largeIcon, null);
    }

    public void initNotification(Class cls, String icon, Object image, boolean largeIcon, boolean cancellable) {
        init(cls, icon, image, false, largeIcon, cancellable);
    }

    /**
     * The OnDemand variants choose the on-demand button config and mark the built notification as
     * on-demand.
     */
    public void initNotificationOnDemand(Class cls, String icon, Object image) {
        init(cls, icon, image, true, null, null);
    }

    public void initNotificationOnDemand(Class cls, String icon, Object image, boolean largeIcon) {
        init(cls, icon, image, true, largeIcon, null);
    }

    public void initNotificationOnDemand(Class cls, String icon, Object image, boolean largeIcon, boolean cancellable) {
        init(cls, icon, image, true, largeIcon, cancellable);
    }

    /**
     * cls is the activity the notification opens, icon the name of the small icon's drawable, image
     * the large image as a Bitmap or an image url. A cancellable notification is not kept in the
     * foreground.
     */
    private void init(Class cls, String icon, Object image, boolean onDemand, Boolean largeIcon, Boolean cancellable) {
        if (notificationBuilder == null) notificationBuilder = new AimPlayerNotification.Builder();
        AimPlayerNotification.Builder builder = notificationBuilder.setService(this)
                .setMediaButtonConfig(onDemand ? onDemandMediaButtonConfig : mediaButtonConfig);
        // The Boolean parameters are boxed so that null can mean "keep the builder's current
        // setting".
        if (largeIcon != null) builder.setUseNewNotificationBehaviour(largeIcon);
        // The flag is inverted: a cancellable notification has foreground showing turned off.
        if (cancellable != null) builder.setShowNewNotificationInForeground(!cancellable);
        // Each init builds a new notification object and replaces notify, so later updates go to
        // this one.
        notify = builder.build(this, cls);
        notify.setOnDemand(onDemand);

        // A null name skips the lookup and an unknown name resolves to 0; in both cases the
        // earlier smallIconId stays.
        int iconId = icon == null ? 0 : getResources().getIdentifier(icon, "drawable", getPackageName());
        if (iconId != 0) smallIconId = iconId;
        // A Bitmap is used at once, a String is loaded in the background and redraws the
        // notification when it arrives, and any other value, null included, keeps the current
        // image.
        if (image instanceof Bitmap) largeImage = (Bitmap) image;
        else if (image instanceof String) loadImage((String) image);
    }

    public void updateNotification() {
        if (notify == null) return;
        AimChromecastServiceInterface sender = getSender();
        // Playing and paused are asked of the sender on each update rather than stored here, so
        // both the notification and the session show the sender's present state.
        boolean playing = sender.isPlaying(), paused = sender.isPaused();
        notify.updateNotification(NOTIFICATION_ID, smallIconId, largeImage, null, line1, line2, line3, playing, paused);
        if (remoteControlRefreshEnabled) refreshRemoteControl(playing, paused);
    }

    /**
     * Changes only the third line, which is then drawn with the stored title, description and
     * image.
     */
    public void updateNotification(String info) {
        line3 = info;
        updateNotification();
    }

    public void updateNotification(int placeholderId, String info) {
        setSmallIcon(placeholderId);
        updateNotification(info);
    }

    public void updateNotification(int placeholderId, Bitmap imageBitmap) {
        setSmallIcon(placeholderId);
        // A null bitmap clears the large image.
        largeImage = imageBitmap;
        updateNotification();
    }

    public void updateNotification(int placeholderId, Bitmap imageBitmap, String title, String description) {
        // Passes null as info, which clears the third line.
        updateNotification(placeholderId, imageBitmap, title, description, null);
    }

    public void updateNotification(int placeholderId, Bitmap imageBitmap, String title, String description, String info) {
        line1 = title;
        line2 = description;
        line3 = info;
        updateNotification(placeholderId, imageBitmap);
    }

    /** The image url is loaded in the background; the notification is updated again once it arrives. */
    public void updateNotification(int placeholderId, String imageUrl, String title, String description) {
        // The cast to Bitmap picks that overload. The notification is first drawn with no large
        // image and is redrawn when loadImage delivers one.
        updateNotification(placeholderId, (Bitmap) null, title, description, null);
        loadImage(imageUrl);
    }

    private void setSmallIcon(int placeholderId) {
        // -1 keeps the icon already set
        if (placeholderId != -1) smallIconId = placeholderId;
    }

    private void loadImage(final String url) {
        // A null or empty url is ignored, so the image stays as it was.
        if (url == null || url.length() == 0) return;
        // The Glide request is posted to the main thread, so this method can be called from any
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Requests a 72x72 bitmap. When several loads overlap, each result sets largeImage
                // and redraws, so the one that finishes last wins.
                Glide.with(getApplicationContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>(72, 72) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        largeImage = resource;
                        updateNotification();
                    }

                    // Clearing the target leaves largeImage as it is.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
            }
        });
    }

    /** Shows the notification with the given ticker text, and takes the audio focus for the cast media. */
    public void showNotification(String message) {
        if (notify == null) return;
        notify.setTickerText(message);
        notify.showNotification();
        // A request is made only while no focus is held, so repeated shows do not stack requests,
        // and a denied request is tried again on the next show.
        if (focusHandlingEnabled && !haveAudioFocus) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Only AUDIOFOCUS_REQUEST_GRANTED counts as held. cancelNotification abandons the
            // focus with this same listener object.
            haveAudioFocus = am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    public void cancelNotification() {
        // Before any init only the focus release can run, because notify is still null.
        if (notify != null) notify.cancel(NOTIFICATION_ID);
        if (haveAudioFocus) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusChangeListener);
            haveAudioFocus = false;
        }
    }

    /** Another player or a call takes the focus: on-demand media pauses, a live stream stops. */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only permanent and transient losses act. Ducking losses and gains are ignored, and
            // nothing resumes playback when focus returns.
            if (!focusHandlingEnabled || (focusChange != AudioManager.AUDIOFOCUS_LOSS && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT))
                return;
            AimChromecastServiceInterface sender = getSender();
            // This check matters because pauseResumeOnDemand is a toggle: without it, a focus loss
            // would resume on-demand media that is already paused.
            if (!sender.isPlaying()) return;
            if (sender.isLive()) sender.stop();
            else sender.pauseResumeOnDemand();
        }
    };

    /** The lock screen and media controls show what plays on the cast device. */
    private void refreshRemoteControl(final boolean playing, final boolean paused) {
        // The fields are copied before posting, so the session gets this update's values even if a
        // later update changes the fields before the Runnable runs.
        final String title = line1, description = line2;
        final Bitmap art = largeImage;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MediaSessionHandler session = MediaSessionHandler.getInstance(MainApplication.getInstance());
                MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, description);
                if (art != null) metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
                session.setMetadata(metadata.build());
                // Paused takes priority: if the sender reports both playing and paused, the
                // session shows PAUSED, and if it reports neither, STOPPED. The position is
                // unknown, the speed is 1, and the same four actions are offered for live and
                // on-demand media.
                session.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(paused ? PlaybackStateCompat.STATE_PAUSED : playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED,
                                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .build());
            }
        });
    }
}
