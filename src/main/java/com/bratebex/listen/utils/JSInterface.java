package com.bratebex.listen.utils;

import android.webkit.JavascriptInterface;

/**
 * Exposed to web pages as "jsinterface"; a page closes itself with jsinterface.closePanel().
 */
public class JSInterface {

    private OnCloseFullScreenListener onCloseFullScreenListener;

    public void setOnCloseFullScreenListener(OnCloseFullScreenListener listener) {
        onCloseFullScreenListener = listener;
    }

    @JavascriptInterface
    public void closePanel() {
        if (onCloseFullScreenListener != null) {
            onCloseFullScreenListener.onClosePanel();
        }
    }
}
