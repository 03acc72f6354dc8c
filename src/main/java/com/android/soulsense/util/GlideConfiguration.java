package com.android.soulsense.util;

import android.content.Context;

import com.bumptech.glide.g_2;
import com.bumptech.glide.h_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public void a(Context context, h_2 builder) {
        // Disk cache named "image_catch", limited to 150,000,000 bytes
        builder.a(new com.bumptech.glide.load.b.b.f(context, "image_catch", 150000000));
    }

    @Override
    public void a(Context context, g_2 glide) {
    }
}
