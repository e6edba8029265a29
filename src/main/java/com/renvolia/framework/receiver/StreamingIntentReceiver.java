package com.renvolia.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.renvolia.framework.controller.MainApplication;

/**
 * Receives the media buttons (headset, lock screen, car) and sends each as a
 * "<service package>.action.*" intent to the player it is for: the on-demand service while an
 * item is playing or paused, else the live stream service. The app names its two services.
 */
public abstract class StreamingIntentReceiver extends BroadcastReceiver {

    protected abstract Class getStreamingServiceClass();

    protected abstract Class getOnDemandServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = "PLAY_PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "PLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "PAUSE_ONDEMAND";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "STOP";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "PREVIOUS";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action = "FORWARD";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action = "REWIND";
                break;
            default:
                return;
        }
        MainApplication app = MainApplication.getInstance();
        Class service = (app.isOnDemandPlaying() || app.isOnDemandPaused())
                ? getOnDemandServiceClass() : getStreamingServiceClass();
        context.startService(new Intent(service.getPackage().getName() + ".action." + action).setClass(context, service));
    }
}
