/*
 * Static entry points that cast Glide's request manager for a Context or FragmentActivity to
 * GlideRequests; the cast throws ClassCastException unless Glide builds GlideRequests instances.
 */
package com.ralbetor.edu.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Returns [GlideRequests] in place of Glide's [RequestManager].
 */
public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

}
