/*
 * Runs as a playback service that passes media commands to one of two binder implementations,
 * chosen when a client binds. onBind picks the Exo or the Simple binder from the intent's
 * "EXO"/"NATIVE" extras, or from the static audioLibrary setting when neither extra is present.
 * onStartCommand turns action strings prefixed with the runtime class's package name into process*
 * calls. It ignores them while a Chromecast session is connected. Every process* method uses
 * binderSimple when set, otherwise binderExo. If no binder has been created yet, commands do
 * nothing.
 */
package com.renvolia.framework.player;

import android.content.Intent;
import android.os.IBinder;

import com.renvolia.framework.chromecast.AimChromecast;

public class OnDemandService extends AudioService {

    /**
     * Static, so one setting is shared by every instance. onBind reads it only when the bind
     * intent carries neither a "NATIVE" nor an "EXO" extra.
     */
    private static AudioService.AudioLibrary audioLibrary =
            AudioService.AudioLibrary.NATIVE;

    public static AudioService.AudioLibrary getAudioLibrary() {
        return OnDemandService.audioLibrary;
    }

    public static void setAudioLibrary(
            AudioService.AudioLibrary audioLibrary) {
        OnDemandService.audioLibrary = audioLibrary;
    }

    /**
     * Assigned by onBind. If both binders end up set, every dispatch method uses binderSimple.
     */
    protected OnDemandServiceBinderSimple binderSimple = null;
    protected OnDemandServiceBinderExo binderExo = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // intent will be null when restoring the service i.e app is killed whilst in
        // the background etc..
        if (intent != null && !AimChromecast.getInstance().isConnected()) {
            // Each action is the runtime class's package name plus a suffix, for example
            // "com.renvolia.framework.player.action.PLAY" for this class. A subclass in another
            // package therefore answers to its own prefix. Unknown actions fall through untouched.
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(getClass().getPackage().getName()
                        + ".action.PLAY")) {
                    processPlayRequest();
                } else if (action.equals(getClass().getPackage().getName()
                        + ".action.STOP")) {
                    processStopRequest();
                } else if (action.equals(getClass().getPackage().getName()
                        + ".action.PAUSE_ONDEMAND")) {
                    processPauseRequest();
                } else if (action.equals(getClass().getPackage().getName()
                        + ".action.PLAY_PAUSE")) {
                    processPlayPauseRequest();
                } else if (action.equals(getClass().getPackage().getName()
                        + ".action.NEXT")) {
                    processNextRequest();
                } else if (action.equals(getClass().getPackage().getName()
                        + ".action.PREVIOUS")) {
                    processPreviousRequest();
                } else if (action.equals(getClass().getPackage().getName()
                        + ".action.FORWARD")) {
                    processForwardRequest();

                } else if (action.equals(getClass().getPackage().getName()
                        + ".action.REWIND")) {
                    processRewindRequest();
                }
            }
        }
        // Service should not be restarted after being killed
        return START_NOT_STICKY;
    }

    /**
     * Returns false when no binder has been created.
     */
    private boolean isPlaying() {
        if (binderSimple != null) {
            return binderSimple.isPlaying();
        } else if (binderExo != null) {
            return binderExo.isPlaying();
        }
        return false;
    }

    /**
     * Toggles using the binder's current state: a playing stream is paused, anything else goes
     * through the play path.
     */
    private void processPlayPauseRequest() {
        if (isPlaying()) {
            processPauseRequest();
        } else {
            processPlayRequest();
        }
    }

    /**
     * Refreshes the notification through whichever binder is active. If there is no binder,
     * nothing happens.
     */
    protected void updateNotification() {
        if (binderSimple != null) {
            binderSimple.updateNotification();
        } else if (binderExo != null) {
            binderExo.updateNotification();
        }
    }

    private void closeNotification() {
        if (binderSimple != null) {
            binderSimple.hideNotification();
        } else if (binderExo != null) {
            binderExo.hideNotification();
        }
    }

    @Override
    public void onDestroy() {
        // Cleans both binders if present, unlike the dispatch methods, which use only one. This
        // runs before the superclass teardown.
        if (binderSimple != null) {
            binderSimple.clean();
        }
        if (binderExo != null) {
            binderExo.clean();
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // An explicit extra wins over the static setting. {"EXO": true} gives Exo, while
        // {"NATIVE": true} or {"EXO": false} gives Simple, because getBoolean("EXO") defaults to
        // false. Every bind builds a new binder and stores it in the matching field.
        if ((intent.getExtras() != null) && (intent.getExtras()
                .containsKey("NATIVE") || intent.getExtras()
                .containsKey("EXO"))) {
            if (intent.getExtras().getBoolean("EXO")) { // default is Native
                // library
                binderExo = new OnDemandServiceBinderExo(this);
                binderExo.onCreate(this);

                return binderExo;

            } else {
                binderSimple = new OnDemandServiceBinderSimple();
                binderSimple.onCreate(this);

                return binderSimple;
            }

        } else { // default is native library if set on the Service
            // Reached only when the intent has no extras, or has extras without either key.
            if (OnDemandService.audioLibrary == AudioService.AudioLibrary.EXO) {
                binderExo = new OnDemandServiceBinderExo(this);
                binderExo.onCreate(this);

                return binderExo;
            } else {
                binderSimple = new OnDemandServiceBinderSimple();
                binderSimple.onCreate(this);

                return binderSimple;
            }
        }
    }

    /**
     * A paused binder is resumed with pauseResumeStreaming. Otherwise startStreaming begins a
     * stream.
     */
    public void processPlayRequest() {
        if (binderSimple != null) {
            if (binderSimple.isPaused()) {
                binderSimple.pauseResumeStreaming();
            } else {
                binderSimple.startStreaming();
            }
        } else if (binderExo != null) {
            if (binderExo.isPaused()) {
                binderExo.pauseResumeStreaming();
            } else {
                binderExo.startStreaming();
            }
        }
    }

    public void processStopRequest() {
        if (binderSimple != null) {
            binderSimple.stopStreaming();
        } else if (binderExo != null) {
            binderExo.stopStreaming();
        }
    }

    /**
     * Calls the same pauseResumeStreaming that processPlayRequest uses to resume, so its effect
     * depends on the binder's current state.
     */
    public void processPauseRequest() {
        if (binderSimple != null) {
            binderSimple.pauseResumeStreaming();
        } else if (binderExo != null) {
            binderExo.pauseResumeStreaming();
        }
    }

    public void processNextRequest() {
        if (binderSimple != null) {
            binderSimple.next();
        } else if (binderExo != null) {
            binderExo.next();
        }
    }

    public void processPreviousRequest() {
        if (binderSimple != null) {
            binderSimple.previous();
        } else if (binderExo != null) {
            binderExo.previous();
        }
    }

    /**
     * Seeking is left to the active binder's forward and rewind.
     */
    public void processForwardRequest() {
        if (binderSimple != null) {
            binderSimple.forward();
        } else if (binderExo != null) {
            binderExo.forward();
        }
    }

    public void processRewindRequest() {
        if (binderSimple != null) {
            binderSimple.rewind();
        } else if (binderExo != null) {
            binderExo.rewind();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Task has been removed
        if (binderSimple != null) {
            // When the app's task is swiped away, playback stops and the notification is hidden.
            // This touches only the binder that dispatch prefers.
            binderSimple.stopStreaming();
            binderSimple.hideNotification();
        } else if (binderExo != null) {
            binderExo.stopStreaming();
            binderExo.hideNotification();
        }
    }
}
