package com.bratebex.listen.model;

import android.net.Uri;

/**
 * Holds the app link waiting to be handled: from the launch, a notification or a home block.
 */
public class DeepLinkManager {

    private static DeepLinkManager instance;

    private DeepLink deepLink;

    public static DeepLinkManager getInstance() {
        if (instance == null) {
            instance = new DeepLinkManager();
        }
        return instance;
    }

    public void setLink(Uri uri) {
        deepLink = uri != null ? new DeepLink(uri) : null;
    }

    public boolean hasLink() {
        return deepLink != null;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }

    public void clearLink() {
        deepLink = null;
    }
}
