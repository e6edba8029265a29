/*
 * Sends debug and error messages to android.util.Log under the tag Framework; a null message is
 * logged as the text null.
 */
package com.renvolia.framework.utils;

/**
 * Framework logging, under one tag
 */
public class Log {
    private static final String TAG = "Framework";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
