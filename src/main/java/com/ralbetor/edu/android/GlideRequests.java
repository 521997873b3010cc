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

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable File file) {
        return load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@NonNull Class clazz) {
        return as(clazz);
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
    public RequestBuilder a(@Nullable String string) {
        return load(string);
    }

    @Override
    @NonNull
    public RequestManager b(@NonNull RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder f() {
        return asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder g() {
        return asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder h() {
        return asFile();
    }

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @CheckResult
    @NonNull
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> clazz) {
        return new GlideRequest<ResourceType>(a, this, clazz, b);
    }

    @NonNull
    public GlideRequests applyOptions(@NonNull RequestOptions options) {
        return (GlideRequests) super.b(options);
    }

    @CheckResult
    @NonNull
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.f();
    }

    @CheckResult
    @NonNull
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.g();
    }

    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.a(string);
    }

    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.a(file);
    }

    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@DrawableRes @Nullable @RawRes Integer integer) {
        return (GlideRequest<Drawable>) super.a(integer);
    }

    @CheckResult
    @NonNull
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.h();
    }

    @Override
    protected void a(@NonNull RequestOptions options) {
        if (options instanceof GlideOptions) {
            super.a(options);
        } else {
            super.a(new GlideOptions().apply(options));
        }
    }
}
