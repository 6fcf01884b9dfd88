package com.valtevik.siirler.Functions;

import android.content.Context;

import com.bumptech.glide.Glide;

/** Entry point whose requests are the hand-kept GlideRequest. */
public final class GlideApp {
    private GlideApp() {
    }

    public static GlideRequests with(Context context) {
        return new GlideRequests(Glide.get(context), Glide.with(context), context);
    }
}
