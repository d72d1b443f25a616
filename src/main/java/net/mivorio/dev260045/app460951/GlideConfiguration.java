package net.mivorio.dev260045.app460951;

import com.bumptech.glide.f_2;

/**
 * Changes only the bitmap decode preference; every other builder setting is left unchanged.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 when decoding bitmaps.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
