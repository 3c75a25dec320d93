package com.mivorio.dev809073.app926648;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decodes images as ARGB_8888, four bytes per pixel, instead of a lower-memory format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
