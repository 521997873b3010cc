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

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable RequestListener listener) {
        return listener(listener);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@NonNull RequestOptions options) {
        return apply(options);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable File file) {
        return load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@DrawableRes @Nullable @RawRes Integer integer) {
        return load(integer);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable Object model) {
        return load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable String string) {
        return load(string);
    }

    @Override
    @CheckResult
    public RequestBuilder b() {
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder b(@Nullable RequestListener listener) {
        return thumbnailListener(listener);
    }

    @Override
    @CheckResult
    public Object clone() {
        return copy();
    }

    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
        if (a() instanceof GlideOptions) {
            b = ((GlideOptions) a())
                    .placeholder(resourceId);
        } else {
            b = new GlideOptions()
                    .apply(b)
                    .placeholder(resourceId);
        }
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
        if (a() instanceof GlideOptions) {
            b = ((GlideOptions) a())
                    .error(resourceId);
        } else {
            b = new GlideOptions()
                    .apply(b)
                    .error(resourceId);
        }
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> value) {
        if (a() instanceof GlideOptions) {
            b = ((GlideOptions) a())
                    .transform(value);
        } else {
            b = new GlideOptions()
                    .apply(b)
                    .transform(value);
        }
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> apply(@NonNull RequestOptions options) {
        return (GlideRequest<TranscodeType>) super.a(options);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.a(listener);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> thumbnailListener(@Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.b(listener);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        return (GlideRequest<TranscodeType>) super.a(model);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.a(string);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable File file) {
        return (GlideRequest<TranscodeType>) super.a(file);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@DrawableRes @Nullable @RawRes Integer integer) {
        return (GlideRequest<TranscodeType>) super.a(integer);
    }

    @CheckResult
    public GlideRequest<TranscodeType> copy() {
        return (GlideRequest<TranscodeType>) super.b();
    }
}
