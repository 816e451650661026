package com.mirivia.ekismid.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

// Custom request manager to return the custom request builder.
public class AppRequestManager extends com.bumptech.glide.RequestManager {

    public AppRequestManager(@NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.manager.Lifecycle lifecycle,
                          @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Whatever options arrive, super.setRequestOptions only ever receives an AppRequestOptions, so code reading
     * them back can cast to it.
     */
    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // Any other options type goes through apply on a new AppRequestOptions first; a null
            // argument fails the instanceof test and reaches apply as null.
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }

    /**
     * Every builder this manager makes is an AppRequestBuilder. The casts in asBitmap, asDrawable, asFile and the load methods
     * hold only if the superclass builds its builders through this method.
     */
    @Override
    @NonNull
    @CheckResult
    public <ResourceType> AppRequestBuilder<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<File> asFile() {
        return (AppRequestBuilder<File>) super.asFile();
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (AppRequestBuilder<Drawable>) super.load(uri);
    }

    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Object model) {
        return (AppRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public AppRequestBuilder<Drawable> load(@Nullable String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }
}
