package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decode bitmaps as ARGB_8888, four bytes per pixel, favouring quality over memory.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
