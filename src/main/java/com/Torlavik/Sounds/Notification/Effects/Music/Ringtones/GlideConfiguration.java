/*
 * Glide module that makes Glide prefer ARGB_8888 when decoding bitmaps, keeping alpha and full
 * colour depth at four bytes per pixel, and registers no extra components.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
