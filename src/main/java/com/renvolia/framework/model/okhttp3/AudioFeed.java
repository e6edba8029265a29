package com.renvolia.framework.model.okhttp3;

import java.io.InputStream;

/**
 * Loads an audio file into the cache. Observers get the path of the cached file, or an Exception
 * when there is none.
 */
public class AudioFeed extends Feed {

    @Override
    public void parseData(InputStream inputStream) {
        String path = getPathFromCache();
        setChanged();
        notifyObservers(path != null ? path : new Exception("Audio not cached"));
    }
}
