/*
 * Wraps the RequestManager from Glide.with so that each load starts a GlideRequest over Drawable.
 * Both load overloads go through asDrawable, which builds a new request from the held Glide,
 * manager and context each time, so no request is shared between loads.
 */
package com.valtevik.siirler.Functions;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/** Starts GlideRequests on the RequestManager that Glide.with gives. */
public class GlideRequests {
    private final Glide glide;
    private final RequestManager manager;
    private final Context context;

    /**
     * Package-private, so requests are obtained through GlideApp.with.
     */
    GlideRequests(Glide glide, RequestManager manager, Context context) {
        this.glide = glide;
        this.manager = manager;
        this.context = context;
    }

    public GlideRequest<Drawable> load(String string) {
        return asDrawable().load(string);
    }

    public GlideRequest<Drawable> load(Integer resourceId) {
        return asDrawable().load(resourceId);
    }

    private GlideRequest<Drawable> asDrawable() {
        return new GlideRequest<>(glide, manager, Drawable.class, context);
    }
}
