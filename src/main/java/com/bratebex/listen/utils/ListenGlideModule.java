package com.bratebex.listen.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Makes Glide generate GlideApp, the app's image loader.
 */
@GlideModule
public final class ListenGlideModule extends AppGlideModule {
}
