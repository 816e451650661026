package com.mirivia.ekismid.utilities;

import android.content.Context;

import java.io.InputStream;

// Registers a loader so Glide can read Firebase storage objects as input streams.
public class MyAppGlideModule extends com.bumptech.glide.p.a {
    @Override
    public void a(Context context,
                  com.bumptech.glide.c_2 glide,
                  com.bumptech.glide.i_2 registry) {
        // Any k_2 given to Glide as a model is read through the a_2 factory as an InputStream.
        registry.d(com.google.firebase.storage.k_2.class, InputStream.class,
                new e.c.a.a.a.a.a_2());
    }

}
