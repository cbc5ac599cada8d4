package com.mivorio.dev137436.app236905;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

// Prefer ARGB_8888 when decoding bitmaps.
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 keeps an alpha channel and full colour depth per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
