package com.renvolia.framework.player;

import android.app.Service;

/**
 * Base of the live and on-demand player services; each hands out its player binder from onBind.
 */
public abstract class AudioService extends Service {

    /**
     * The playback library of the binder a service hands out: the platform MediaPlayer or
     * ExoPlayer.
     */
    public enum AudioLibrary {NATIVE, EXO}
}
