package com.bratebex.listen.utils;

/**
 * Told when a full-screen web page asks to be closed through JSInterface.
 */
public interface OnCloseFullScreenListener {
    void onClosePanel();
}
