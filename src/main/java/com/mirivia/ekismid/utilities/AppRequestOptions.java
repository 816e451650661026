/*
 * Extends Glide's RequestOptions so that every chained option call returns AppRequestOptions.
 * AppRequestManager.setRequestOptions wraps any other options type with new
 * AppRequestOptions().apply(...), which means the apply override here is part of how that manager
 * keeps its stored options of this type. All overrides other than lock cast the superclass result,
 * and each of those casts holds only when the superclass returns this object or an instance of
 * this final class.
 */
package com.mirivia.ekismid.utilities;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;

// Custom request options for use with the custom request builder.
public final class AppRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    @NonNull
    @Override
    public AppRequestOptions lock() {
        // The superclass result is dropped and this is returned, so lock has to change this object in
        // place to take effect.
        super.lock();
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions onlyRetrieveFromCache(boolean flag) {
        // Setting the flag to true limits loads to what is already cached.
        return (AppRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions optionalCenterCrop() {
        // The optional transforms forward to the superclass, which applies each one where the
        // decoded resource supports it.
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    /**
     * Sets the target size in pixels, so override(64, 64) asks for a 64 by 64 result.
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions override(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions placeholder(int value) {
        // The value is used as a resource id for the drawable shown while the load runs.
        return (AppRequestOptions) super.placeholder(value);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions priority(@NonNull com.bumptech.glide.Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> AppRequestOptions set(@NonNull com.bumptech.glide.load.Option<Y> option, @NonNull Y value) {
        // The value's type has to match the option's type parameter, and the generic signature
        // checks this at compile time.
        return (AppRequestOptions) super.set(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions signature(@NonNull com.bumptech.glide.load.Key signature) {
        // Changing the signature changes the cache key, so a model that was already cached loads
        // again.
        return (AppRequestOptions) super.signature(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Scales the target size, so 0.25f on a 400 by 400 target asks for 100 by 100.
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions skipMemoryCache(boolean flag) {
        return (AppRequestOptions) super.skipMemoryCache(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions useAnimationPool(boolean flag) {
        return (AppRequestOptions) super.useAnimationPool(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
        // AppRequestManager calls this on a new instance to copy another options object into it.
        // The cast succeeds only when super.apply returns this object or another
        // AppRequestOptions.
        return (AppRequestOptions) super.apply(requestOptions);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions autoClone() {
        // The result is cast to AppRequestOptions, so callers keep this type even if the
        // superclass returns a copy rather than this object.
        return (AppRequestOptions) super.autoClone();
    }

    @CheckResult
    @Override
    public AppRequestOptions clone() {
        // The copy can be changed separately, and the cast holds while the superclass copy keeps
        // the runtime class.
        return (AppRequestOptions) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions decode(@NonNull Class<?> resourceClass) {
        // Sets the class the resource is decoded to before it reaches the caller.
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions downsample(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (AppRequestOptions) super.downsample(downsampleStrategy);
    }
}
