package com.mirivia.ekismid.utilities;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.load.n;

// Custom request options for use with the custom request builder.
public final class AppRequestOptions extends com.bumptech.glide.r.h_2 implements Cloneable {

    /**
     * Each override here only narrows the return type so chained calls keep AppRequestOptions.
     * Each cast holds only while the superclass returns this same object; any other object throws
     * ClassCastException.
     */
    @NonNull
    @Override
    public AppRequestOptions S() {
        // The superclass result is dropped and this is returned, so S has to change this object in
        // place to take effect.
        super.S();
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions T(boolean flag) {
        return (AppRequestOptions) super.T(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions U() {
        return (AppRequestOptions) super.U();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions V() {
        return (AppRequestOptions) super.V();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions W() {
        return (AppRequestOptions) super.W();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions Z(int width, int height) {
        return (AppRequestOptions) super.Z(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions a0(int value) {
        return (AppRequestOptions) super.a0(value);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions c0(@NonNull com.bumptech.glide.g_2 priority) {
        return (AppRequestOptions) super.c0(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> AppRequestOptions g0(@NonNull com.bumptech.glide.load.i_2<Y> option, @NonNull Y value) {
        return (AppRequestOptions) super.g0(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions i0(@NonNull com.bumptech.glide.load.g_2 signature) {
        return (AppRequestOptions) super.i0(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions j0(float sizeMultiplier) {
        return (AppRequestOptions) super.j0(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions k0(boolean flag) {
        return (AppRequestOptions) super.k0(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions l0(@NonNull n<Bitmap> transformation) {
        return (AppRequestOptions) super.l0(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions p0(boolean flag) {
        return (AppRequestOptions) super.p0(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions b(@NonNull com.bumptech.glide.r.a<?> requestOptions) {
        return (AppRequestOptions) super.b(requestOptions);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions d() {
        return (AppRequestOptions) super.d();
    }

    @CheckResult
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions f(@NonNull Class<?> resourceClass) {
        return (AppRequestOptions) super.f(resourceClass);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions g(@NonNull com.bumptech.glide.load.p.j_2 diskCacheStrategy) {
        return (AppRequestOptions) super.g(diskCacheStrategy);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions h(@NonNull com.bumptech.glide.load.r.d.l_2 downsampleStrategy) {
        return (AppRequestOptions) super.h(downsampleStrategy);
    }
}
