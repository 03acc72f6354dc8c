/*
 * Glide module that replaces the default disk cache with one kept in a named subdirectory of the
 * app's internal cache directory; registerComponents adds nothing, so Glide's default components
 * stay in place.
 */
package com.android.soulsense.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Disk cache named "image_catch", limited to 150,000,000 bytes
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, "image_catch", 150000000));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
