package com.renvolia.framework.player;

/**
 * Lets the app rewrite (e.g. sign) a stream URL before it is played. The answer goes to the given
 * UrlDecoratedListener, on any thread.
 */
public interface UrlDecorationListener {
    void decorateOnDemandUrl(String url, UrlDecoratedListener listener);

    void decorateLiveUrl(String url, UrlDecoratedListener listener);
}
