package com.renvolia.framework.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the hardware media buttons.
 */
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
