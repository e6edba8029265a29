package com.renvolia.framework.player;

import android.media.AudioManager;

/**
 * Registers a remote control client (lock screen controls) with the audio manager.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }
}
