/*
 * Subclass of Glide's RequestOptions whose builder methods delegate to the superclass and cast the
 * result back to GlideOptions, so a chain such as placeholder(...).centerCrop() keeps the subclass
 * type and its own return types. Each cast holds only while the superclass method returns an
 * instance of this class, such as this object or a clone of it. GlideRequest and GlideRequests
 * convert plain RequestOptions into this class, so these overrides are what chained calls reach.
 */
package com.ralbetor.edu.android;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * The [RequestOptions] class for Glide generated API extensions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    @CheckResult
    @NonNull
    public final GlideOptions sizeMultiplier(@FloatRange float value) {
        // The float parameter is passed through unchanged; its range is checked, if at all, by the
        // superclass.
        return (GlideOptions) super.sizeMultiplier(value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions useUnlimitedSourceGeneratorsPool(boolean value) {
        return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        // The strategy controls which forms of a resource are kept in Glide's disk cache;
        // DeliApp's default uses ALL.
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions priority(@NonNull Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @CheckResult
    @NonNull
    public final GlideOptions placeholder(@DrawableRes int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideOptions error(@DrawableRes int resourceId) {
        return (GlideOptions) super.error(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideOptions skipMemoryCache(boolean value) {
        return (GlideOptions) super.skipMemoryCache(value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions override(int width, int height) {
        // Width and height are target pixel sizes for loading, replacing the size taken from the
        // target view.
        return (GlideOptions) super.override(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideOptions signature(@NonNull Key key) {
        return (GlideOptions) super.signature(key);
    }

    @CheckResult
    public final GlideOptions clone() {
        // Object.clone keeps the runtime class, which is why the returned copy can be cast to
        // GlideOptions.
        return (GlideOptions) super.clone();
    }

    @CheckResult
    @NonNull
    public final <T> GlideOptions set(@NonNull Option<T> option, @NonNull T argument) {
        // The type parameter ties the option to its value type, so a mismatched argument fails at
        // compile time.
        return (GlideOptions) super.set(option, argument);
    }

    @CheckResult
    @NonNull
    public final GlideOptions decode(@NonNull Class<?> clazz) {
        return (GlideOptions) super.decode(clazz);
    }

    @CheckResult
    @NonNull
    public final GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions centerCrop() {
        // centerCrop, fitCenter, centerInside and circleCrop each set a bitmap transformation; in
        // a chain the later call takes effect.
        return (GlideOptions) super.centerCrop();
    }

    @CheckResult
    @NonNull
    public final GlideOptions fitCenter() {
        return (GlideOptions) super.fitCenter();
    }

    @CheckResult
    @NonNull
    public final GlideOptions centerInside() {
        return (GlideOptions) super.centerInside();
    }

    @CheckResult
    @NonNull
    public final GlideOptions circleCrop() {
        return (GlideOptions) super.circleCrop();
    }

    @CheckResult
    @NonNull
    public final GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideOptions apply(@NonNull RequestOptions requestOptions) {
        // Merges the values set in the given options into this object; GlideRequest and
        // GlideRequests call this on a new GlideOptions to copy plain options.
        return (GlideOptions) super.apply(requestOptions);
    }

    @NonNull
    public final GlideOptions dontTransform() {
        // Unlike the other builders these two carry no CheckResult annotation, so ignoring their
        // return value raises no lint warning.
        return (GlideOptions) super.dontTransform();
    }

    @NonNull
    public final GlideOptions lock() {
        return (GlideOptions) super.lock();
    }
}
