package com.mirivia.ekismid.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.o.m_2;

import java.io.File;

// Custom request manager to return the custom request builder.
public class AppRequestManager extends com.bumptech.glide.k_2 {

    public AppRequestManager(@NonNull com.bumptech.glide.c_2 glide, @NonNull com.bumptech.glide.o.h_2 lifecycle,
                          @NonNull m_2 treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Whatever options arrive, super.B only ever receives an AppRequestOptions, so code reading
     * them back can cast to it.
     */
    @Override
    protected void B(@NonNull com.bumptech.glide.r.h_2 requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.B(requestOptions);
        } else {
            // Any other options type goes through b on a new AppRequestOptions first; a null
            // argument fails the instanceof test and reaches b as null.
            super.B(new AppRequestOptions().b(requestOptions));
        }
    }

    /**
     * Every builder this manager makes is an AppRequestBuilder. The casts in m, n, q, u, v and w
     * hold only if the superclass builds its builders through this method.
     */
    @Override
    @NonNull
    @CheckResult
    public <ResourceType> AppRequestBuilder<ResourceType> g(
            @NonNull Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(g, this, resourceClass, h);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Bitmap> m() {
        return (AppRequestBuilder<Bitmap>) super.m();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> n() {
        return (AppRequestBuilder<Drawable>) super.n();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<File> q() {
        return (AppRequestBuilder<File>) super.q();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> u(@Nullable Uri uri) {
        return (AppRequestBuilder<Drawable>) super.u(uri);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> v(@Nullable Object model) {
        return (AppRequestBuilder<Drawable>) super.v(model);
    }

    @Override
    public AppRequestBuilder<Drawable> w(@Nullable String string) {
        return (AppRequestBuilder<Drawable>) super.w(string);
    }
}
