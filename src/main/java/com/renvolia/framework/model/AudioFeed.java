package com.renvolia.framework.model;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an audio file into the cache. Observers get the path of the cached file, or an Exception
 * when there is none.
 */
@Deprecated
public class AudioFeed extends Feed {

    @Override
    public void parseData(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
        }
        String path = getPathFromCache();
        setChanged();
        notifyObservers(path != null ? path : new Exception("Audio not cached"));
    }
}
