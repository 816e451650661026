/*
 * Extends Glide's RequestBuilder so that every chained call keeps returning AppRequestBuilder
 * rather than the base type. AppRequestManager.as creates these builders, callers chain option
 * methods on them, and a load call sets the model. Most overrides forward to the superclass and
 * cast its result. That cast succeeds only when the superclass hands back this builder or an
 * object of the same runtime class. The listener and load overrides drop the superclass result and
 * return this.
 */
package com.mirivia.ekismid.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Transformation;

// Custom request builder returned by the custom request manager.
public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so builders are made from within this package, as AppRequestManager.as does,
     * and not by callers elsewhere.
     */
    AppRequestBuilder(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        // All four arguments go to the superclass unchanged, and transcodeClass fixes the
        // TranscodeType that the finished request produces.
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> listener(@Nullable com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        // The superclass result is dropped, so the listener has to be stored on this builder
        // itself, or it would be lost.
        super.listener(requestListener);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
        // Merges the given options into this builder's own options, and the cast keeps the chain
        // typed as AppRequestBuilder for the calls that follow.
        return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // The copy can be changed without affecting this builder. The cast holds only while the
        // superclass copy keeps the runtime class.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
        // Sets the resource class the request decodes to, which is separate from TranscodeType,
        // the type the caller receives.
        return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> downsample(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        // The downsample strategy decides how the decoded image is scaled toward the target size,
        // for example when a size has been set through override.
        return (AppRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    /**
     * The three load methods return this instead of the superclass result, so each model must be set on
     * this builder and not on a copy.
     */
    @Override
    public AppRequestBuilder<TranscodeType> load(Uri uri) {
        super.load(uri);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(String string) {
        super.load(string);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        // Passing true keeps the load from fetching the source and limits it to what the caches
        // already hold.
        return (AppRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        // Fixes the target size in pixels, so override(200, 100) asks for a 200 by 100 result
        // whatever the view measures.
        return (AppRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> placeholder(int value) {
        // The value is used as a resource id for the drawable shown while the load runs.
        return (AppRequestBuilder<TranscodeType>) super.placeholder(value);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> priority(@NonNull com.bumptech.glide.Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <T> AppRequestBuilder<TranscodeType> set(@NonNull com.bumptech.glide.load.Option<T> option, @NonNull T value) {
        // The value's type has to match the option's type parameter, and the generic signature
        // checks this at compile time.
        return (AppRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> signature(@NonNull com.bumptech.glide.load.Key signature) {
        // The signature key is used in building cache keys, so changing it makes a model that was
        // already cached load again.
        return (AppRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Scales the target size, so 0.5f on a 200 by 100 target asks for 100 by 50.
        return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        // Passing true bypasses the memory cache for this request only.
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        // Only Bitmap transformations are accepted here.
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
        // Forwards the flag unchanged, so any behaviour it controls is whatever the superclass
        // attaches to it.
        return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
    }
}
