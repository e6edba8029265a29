/*
 * A Glide bitmap transformation that crops to a circle through Glide's circleCrop. Equality, hash
 * and disk cache key depend only on the class, so every instance shares cached results.
 */
package com.bratebex.listen.view;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Crops an image to a circle.
 */
public class GlideCircleTransformation extends BitmapTransformation {

    /**
     * These fixed bytes feed the disk cache key, so changing them makes earlier cached circle
     * crops miss.
     */
    private static final byte[] ID = "com.bratebex.listen.view.GlideCircleTransformation".getBytes();

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object o) {
        // Any instance equals any other, which matches the class-based hashCode and fixed key,
        // since the transformation has no parameters.
        return o instanceof GlideCircleTransformation;
    }

    @Override
    public int hashCode() {
        return GlideCircleTransformation.class.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID);
    }
}
