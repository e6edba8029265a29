package com.renvolia.framework.player;

/**
 * Answer to a UrlDecorationListener: the URL to play.
 */
public interface UrlDecoratedListener {
    void onOnDemandUrlDecorated(String url);

    void onLiveUrlDecorated(String url);
}
