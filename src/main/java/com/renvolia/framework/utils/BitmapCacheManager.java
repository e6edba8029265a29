/*
 * One shared LruCache whose budget and entry sizes are both counted in kilobytes. For a 256 MB
 * heap, the budget is 262144 / 8 = 32768 KB.
 */
package com.renvolia.framework.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps by URL, using up to an eighth of the VM's memory
 */
public class BitmapCacheManager {
    private static BitmapCacheManager instance;
    private final LruCache<String, Bitmap> memoryCache;

    private BitmapCacheManager() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        memoryCache = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // This must use the same unit as the budget, kilobytes, or eviction would be off
                // by a factor of 1024.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCacheManager getInstance() {
        if (instance == null) {
            instance = new BitmapCacheManager();
        }
        return instance;
    }

    public Bitmap getBitmapFromMemCache(String url) {
        // LruCache rejects null keys, so a null URL returns null instead.
        return url == null ? null : memoryCache.get(url);
    }
}
