/*
 * Stand-in for the ad SDK's AdSize (the ad service is not rebuilt): the adaptive banner size the
 * home page's banner row takes, 50 dp high whatever the width.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private static final int HEIGHT_DP = 50;

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }

    public int getHeightInPixels(Context context) {
        return Math.round(HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }
}
