/*
 * Request manager that hands out GlideRequest builders and stores its default options as
 * GlideOptions. as creates each builder with this manager's Glide instance and context; asBitmap,
 * asDrawable, asFile and the load overloads cast superclass results, which holds because those
 * methods build their requests through as. setRequestOptions converts any plain RequestOptions to
 * GlideOptions before storing them, so the subclass type survives applyDefaultRequestOptions, as
 * used in DeliApp.
 */
package com.ralbetor.edu.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * The [RequestManager] for Glide generated API extensions.
 */
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @CheckResult
    @NonNull
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> clazz) {
        // Every typed builder of this manager starts here, tied to this manager and the given
        // result class.
        return new GlideRequest<ResourceType>(glide, this, clazz, context);
    }

    @NonNull
    public GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // The options are merged into this manager's defaults; the cast relies on the superclass
        // returning this manager.
        return (GlideRequests) super.applyDefaultRequestOptions(options);
    }

    @CheckResult
    @NonNull
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @CheckResult
    @NonNull
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable String string) {
        // load with a String, File or resource id gives a Drawable request.
        return (GlideRequest<Drawable>) super.load(string);
    }

    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@DrawableRes @Nullable @RawRes Integer integer) {
        return (GlideRequest<Drawable>) super.load(integer);
    }

    @CheckResult
    @NonNull
    public GlideRequest<File> asFile() {
        // asFile gives a request whose result is a File rather than a decoded image.
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // A GlideOptions is stored as given; any other options are copied into a new GlideOptions
        // through apply before being stored.
        if (options instanceof GlideOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideOptions().apply(options));
        }
    }
}
