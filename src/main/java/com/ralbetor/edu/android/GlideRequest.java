/*
 * Request builder returned by GlideRequests that keeps fluent calls typed as GlideRequest.
 * placeholder, error and transform store their result in the inherited requestOptions field: if
 * the mutable options are already GlideOptions the value is set on them, otherwise a new
 * GlideOptions first copies the current options through apply and then takes the value. For
 * example, a request whose options are plain RequestOptions becomes GlideOptions on its first
 * placeholder call, and later error or transform calls take the first branch. The remaining
 * methods delegate to RequestBuilder and cast its return value.
 */
package com.ralbetor.edu.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * The [RequestBuilder] for Glide generated API extensions.
 *
 * @param <TranscodeType> The type of resource that will be decoded by Glide.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so instances come from GlideRequests.as, which passes the shared Glide
     * instance, owning manager, result class and context.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
        // The instanceof test chooses between setting the value directly and copying the options
        // into a new GlideOptions; both branches return this same builder for chaining.
        if (getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions) getMutableOptions())
                    .placeholder(resourceId);
        } else {
            requestOptions = new GlideOptions()
                    .apply(requestOptions)
                    .placeholder(resourceId);
        }
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
        // Same conversion as placeholder; the resource id is the drawable shown when the load
        // fails.
        if (getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions) getMutableOptions())
                    .error(resourceId);
        } else {
            requestOptions = new GlideOptions()
                    .apply(requestOptions)
                    .error(resourceId);
        }
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> value) {
        // Same conversion; the transformation applies to Bitmap resources.
        if (getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions) getMutableOptions())
                    .transform(value);
        } else {
            requestOptions = new GlideOptions()
                    .apply(requestOptions)
                    .transform(value);
        }
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> apply(@NonNull RequestOptions options) {
        // Merging options goes through the superclass, and the cast relies on it returning this
        // builder.
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
        // listener sets the request listener, while addListener adds one to those already set.
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        // Each load overload accepts null, as its annotation states, and hands the model to the
        // superclass.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@DrawableRes @Nullable @RawRes Integer integer) {
        // The integer is an Android drawable or raw resource id, per its annotations.
        return (GlideRequest<TranscodeType>) super.load(integer);
    }

    @CheckResult
    public GlideRequest<TranscodeType> clone() {
        // The cast holds because cloning keeps the runtime class GlideRequest.
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
