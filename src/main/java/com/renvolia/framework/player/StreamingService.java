/*
 * Android audio service that turns intent actions into commands on a player binder, which onBind
 * creates as either the native (simple) binder or the EXO binder. onBind chooses by a boolean
 * "EXO" extra, or by the static audioLibrary setting when that extra is absent. Every request
 * helper tries binderSimple first and then binderExo, so if both exist the simple binder wins, and
 * if neither exists the request does nothing. Intent actions are ignored while the Chromecast
 * singleton reports a connection.
 */
package com.renvolia.framework.player;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.renvolia.framework.chromecast.AimChromecast;

/**
 * Class for streaming audio. This uses either the simple (native) binder or the EXO binder.
 */
public class StreamingService extends AudioService {

  /**
   * Both binder fields stay null until onBind creates one; each bind replaces only the field for
   * the type it creates.
   */
  protected com.renvolia.framework.player.StreamingServiceBinderSimple binderSimple = null;
  protected com.renvolia.framework.player.StreamingServiceBinderExo binderExo = null;

  /**
   * Static, so the choice is shared by every instance; it is read only when the binding intent has
   * no "EXO" extra.
   */
  private static AudioLibrary audioLibrary = AudioLibrary.NATIVE;

  public static AudioLibrary getAudioLibrary() {
    return audioLibrary;
  }

  public static void setAudioLibrary(AudioLibrary library) {
    audioLibrary = library;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // A null intent or an active Chromecast connection skips all handling, and the service still
    // returns START_NOT_STICKY.
    if (intent != null && !AimChromecast.getInstance().isConnected()) {

      String action = intent.getAction();
      Log.d("HLS", "action: " + action);
      if (action != null) {
        // Each action name is the runtime class's package name plus a suffix such as
        // ".action.PLAY".
        if (action.equals(getClass().getPackage().getName() + ".action.PLAY")) {
          processPlayRequest();
        }
        else if (action.equals(getClass().getPackage().getName() + ".action.STOP")) {
          processStopRequest();
        }
        else if (action.equals(getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND")) {
          processPauseResumeRequest();
        }
        else if (action.equals(getClass().getPackage().getName() + ".action.NEXT")) {
          processNextRequest();
        }
        else if (action.equals(getClass().getPackage().getName() + ".action.PREVIOUS")) {
          processPreviousRequest();
        }
        else if (action.equals(getClass().getPackage().getName() + ".action.PLAY_PAUSE")) {
          processPlayPauseRequest();
        }
        else if (action.equals(getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND")) {
          processPauseRequest();
        }
        else if (action.equals(getClass().getPackage().getName() + ".action.CLOSE")) {
          processCloseRequest();
        }
      }

    }

    return START_NOT_STICKY;
  }

  private void processPauseResumeRequest() {
    if (binderSimple != null) {
      binderSimple.pauseResumeStreaming();
    }
    else if (binderExo != null) {
      binderExo.pauseResumeStreaming();
    }
  }

  public void processPlayPauseRequest() {
    // Playing stops, paused resumes, and anything else starts streaming.
    if (isPlaying()) {
      processStopRequest();
    }
    else if (isPaused()) {
      processPauseResumeRequest();
    }
    else {
      processPlayRequest();
    }
  }

  private boolean isPaused() {
    if (binderSimple != null) {
      // Reads the binder's isPaused field directly rather than calling a method.
      return binderSimple.isPaused;
    }
    else if (binderExo != null) {
      return binderExo.isPaused;
    }
    return false;
  }

  private boolean isPlaying() {
    if (binderSimple != null) {
      return binderSimple.isPlaying();
    }
    else if (binderExo != null) {
      return binderExo.isPlaying();
    }
    return false;
  }

  private void updateNotification() {
    if (binderSimple != null) {
      binderSimple.updateNotification();
    }
    else if (binderExo != null) {
      binderExo.updateNotification();
    }
  }

  private void closeNotification() {
    if (binderSimple != null) {
      binderSimple.hideNotification();
    }
    else if (binderExo != null) {
      binderExo.hideNotification();
    }
  }

  public void processPreviousRequest() {
    if (binderSimple != null) {
      binderSimple.previousStation();
    }
    else if (binderExo != null) {
      binderExo.previousStation();
    }
  }

  public void processNextRequest() {
    if (binderSimple != null) {
      binderSimple.nextStation();
    }
    else if (binderExo != null) {
      binderExo.nextStation();
    }
  }

  @Override
  public void onDestroy() {
    // Unlike the request helpers, this cleans up both binders when both exist.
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
    // An explicit "EXO" extra takes priority over audioLibrary; true selects EXO and false selects
    // the simple binder.
    if (intent.getExtras() != null && intent.getExtras().containsKey("EXO")) {
      if (intent.getExtras().getBoolean("EXO")) {
        binderExo = new com.renvolia.framework.player.StreamingServiceBinderExo(this);
        binderExo.onCreate(this);
        return binderExo;
      }
      else {
        binderSimple = new com.renvolia.framework.player.StreamingServiceBinderSimple();
        binderSimple.onCreate(this);
        return binderSimple;
      }
    }
    else {
      if (audioLibrary == AudioLibrary.EXO) {
        binderExo = new com.renvolia.framework.player.StreamingServiceBinderExo(this);
        binderExo.onCreate(this);
        return binderExo;
      }
      else {
        binderSimple = new com.renvolia.framework.player.StreamingServiceBinderSimple();
        binderSimple.onCreate(this);
        return binderSimple;
      }
    }
  }

  public void processPlayRequest() {
    if (binderSimple != null) {
      binderSimple.startStreaming();
    }
    else if (binderExo != null) {
      // EXO resumes a paused stream instead of restarting it; the simple binder always calls
      // startStreaming.
      if (binderExo.isStreamingPaused()) {
        binderExo.pauseResumeStreaming();
      }
      else {
        binderExo.startStreaming();
      }
    }
  }

  public void processStopRequest() {
    if (binderSimple != null) {
      binderSimple.stopStreaming();
    }
    else if (binderExo != null) {
      binderExo.stopStreaming();
    }
  }

  public void processPauseRequest() {
    if (binderSimple != null) {
      // For the simple binder, pause is done by stopping; EXO toggles pause and resume.
      binderSimple.stopStreaming();
    }
    else if (binderExo != null) {
      binderExo.pauseResumeStreaming();
    }
  }

  public void processCloseRequest() {
    if (binderSimple != null) {
      binderSimple.close();
    }
    else if (binderExo != null) {
      binderExo.close();
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // When the app's task is removed, playback stops and the notification is hidden on whichever
    // binder the helpers would use.
    if (binderSimple != null) {
      binderSimple.stopStreaming();
      binderSimple.hideNotification();
    }
    else if (binderExo != null) {
      binderExo.stopStreaming();
      binderExo.hideNotification();
    }
  }
}
