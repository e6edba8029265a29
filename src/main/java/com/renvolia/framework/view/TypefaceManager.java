package com.renvolia.framework.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Fonts from the assets, loaded once and kept by file name
 */
public class TypefaceManager {
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static synchronized void addTypeface(Context context, String assetFileName) {
        if (!typefaces.containsKey(assetFileName)) {
            typefaces.put(assetFileName, Typeface.createFromAsset(context.getAssets(), assetFileName));
        }
    }

    /**
     * @return the font added under this name, or null
     */
    public static synchronized Typeface getTypeface(String name) {
        return typefaces.get(name);
    }
}
