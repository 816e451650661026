package com.mirivia.ekismid.utilities;

import android.content.Context;

import java.io.InputStream;

// Registers a loader so Glide can read Firebase storage objects as input streams.
public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void registerComponents(Context context,
                  com.bumptech.glide.Glide glide,
                  com.bumptech.glide.Registry registry) {
        // Any StorageReference given to Glide as a model is read through the FirebaseImageLoader factory as an InputStream.
        registry.append(com.google.firebase.storage.StorageReference.class, InputStream.class,
                new com.firebase.ui.storage.images.FirebaseImageLoader.Factory());
    }

}
