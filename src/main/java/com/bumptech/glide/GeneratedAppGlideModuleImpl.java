package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralbetor.edu.android.DeliGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module wiring, written by hand in place of Glide's annotation processor:
 * Glide 4.8.0 loads this class by name and hands its calls to [DeliGlideModule].
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final DeliGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new DeliGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    @NonNull
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
