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

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@FloatRange float value) {
        return sizeMultiplier(value);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@DrawableRes int resourceId) {
        return placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull Priority priority) {
        return priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull Option option, @NonNull Object argument) {
        return setOption(option, argument);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull Transformation transformation) {
        return transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull DownsampleStrategy strategy) {
        return downsample(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull RequestOptions requestOptions) {
        return apply(requestOptions);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(boolean value) {
        return skipMemoryCache(value);
    }

    @Override
    @CheckResult
    public RequestOptions b() {
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@DrawableRes int resourceId) {
        return error(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull Key key) {
        return signature(key);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull DiskCacheStrategy strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull Class clazz) {
        return resourceClass(clazz);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(boolean value) {
        return dontAnimate(value);
    }

    @Override
    @CheckResult
    public Object clone() {
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions e() {
        return centerCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions f() {
        return fitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions g() {
        return centerInside();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions h() {
        return circleCrop();
    }

    @Override
    @NonNull
    public RequestOptions i() {
        return dontTransform();
    }

    @Override
    @NonNull
    public RequestOptions j() {
        return lock();
    }

    @CheckResult
    @NonNull
    public final GlideOptions sizeMultiplier(@FloatRange float value) {
        return (GlideOptions) super.a(value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions skipMemoryCache(boolean value) {
        return (GlideOptions) super.a(value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideOptions) super.b(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions priority(@NonNull Priority priority) {
        return (GlideOptions) super.a(priority);
    }

    @CheckResult
    @NonNull
    public final GlideOptions placeholder(@DrawableRes int resourceId) {
        return (GlideOptions) super.a(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideOptions error(@DrawableRes int resourceId) {
        return (GlideOptions) super.b(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideOptions dontAnimate(boolean value) {
        return (GlideOptions) super.b(value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions overrideSize(int width, int height) {
        return (GlideOptions) super.a(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideOptions signature(@NonNull Key key) {
        return (GlideOptions) super.b(key);
    }

    @CheckResult
    public final GlideOptions copy() {
        return (GlideOptions) super.b();
    }

    @CheckResult
    @NonNull
    public final <T> GlideOptions setOption(@NonNull Option<T> option, @NonNull T argument) {
        return (GlideOptions) super.a(option, argument);
    }

    @CheckResult
    @NonNull
    public final GlideOptions resourceClass(@NonNull Class<?> clazz) {
        return (GlideOptions) super.b(clazz);
    }

    @CheckResult
    @NonNull
    public final GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideOptions) super.a(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions centerCrop() {
        return (GlideOptions) super.e();
    }

    @CheckResult
    @NonNull
    public final GlideOptions fitCenter() {
        return (GlideOptions) super.f();
    }

    @CheckResult
    @NonNull
    public final GlideOptions centerInside() {
        return (GlideOptions) super.g();
    }

    @CheckResult
    @NonNull
    public final GlideOptions circleCrop() {
        return (GlideOptions) super.h();
    }

    @CheckResult
    @NonNull
    public final GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.a(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideOptions apply(@NonNull RequestOptions requestOptions) {
        return (GlideOptions) super.a(requestOptions);
    }

    @NonNull
    public final GlideOptions dontTransform() {
        return (GlideOptions) super.i();
    }

    @NonNull
    public final GlideOptions lock() {
        return (GlideOptions) super.j();
    }
}
