package com.mirivia.ekismid.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.n;

// Custom request builder returned by the custom request manager.
public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.j_2<TranscodeType> implements Cloneable {

    /**
     * Package-private, so builders are made from within this package, as AppRequestManager.g does,
     * and not by callers elsewhere.
     */
    AppRequestBuilder(com.bumptech.glide.c_2 glide, com.bumptech.glide.k_2 requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * The superclass result is discarded and this is returned, so the listener must be stored on
     * this builder itself.
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> q0(@Nullable com.bumptech.glide.r.g_2<TranscodeType> requestListener) {
        super.q0(requestListener);
        return this;
    }

    /**
     * These casts check only the raw class; the TranscodeType argument is unchecked and rests on
     * the superclass returning this same builder.
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> b(@NonNull com.bumptech.glide.r.a<?> requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.b(requestOptions);
    }

    /**
     * The cast needs the copy to keep AppRequestBuilder as its runtime class, or it throws
     * ClassCastException.
     */
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> f(@NonNull Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.f(resourceClass);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> g(@NonNull com.bumptech.glide.load.p.j_2 diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.g(diskCacheStrategy);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> h(@NonNull com.bumptech.glide.load.r.d.l_2 downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.h(downsampleStrategy);
    }

    /**
     * D0, E0 and F0 return this instead of the superclass result, so each model must be set on
     * this builder and not on a copy.
     */
    @Override
    public AppRequestBuilder<TranscodeType> D0(Uri uri) {
        super.D0(uri);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> E0(Object model) {
        super.E0(model);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> F0(String string) {
        super.F0(string);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> T(boolean flag) {
        return (AppRequestBuilder<TranscodeType>) super.T(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> U() {
        return (AppRequestBuilder<TranscodeType>) super.U();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> V() {
        return (AppRequestBuilder<TranscodeType>) super.V();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> W() {
        return (AppRequestBuilder<TranscodeType>) super.W();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> Z(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.Z(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> a0(int value) {
        return (AppRequestBuilder<TranscodeType>) super.a0(value);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> c0(@NonNull com.bumptech.glide.g_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.c0(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <T> AppRequestBuilder<TranscodeType> g0(@NonNull com.bumptech.glide.load.i_2<T> option, @NonNull T value) {
        return (AppRequestBuilder<TranscodeType>) super.g0(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> i0(@NonNull com.bumptech.glide.load.g_2 signature) {
        return (AppRequestBuilder<TranscodeType>) super.i0(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> j0(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.j0(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> k0(boolean flag) {
        return (AppRequestBuilder<TranscodeType>) super.k0(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> l0(@NonNull n<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.l0(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> p0(boolean flag) {
        return (AppRequestBuilder<TranscodeType>) super.p0(flag);
    }
}
