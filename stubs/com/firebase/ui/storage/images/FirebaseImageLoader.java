// Stand-in for com.firebase.ui.storage.images.FirebaseImageLoader (FirebaseUI Storage, com.firebaseui:firebase-ui-storage,
// not served and built on the real Firebase Storage): a Glide ModelLoader that reads a StorageReference's bytes.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads the whole object with getBytes on the loading thread, and cancel and cleanup do nothing,
 * while FirebaseUI streams it with getStream, cancels that download and closes the stream.
 */
public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
        @Override
        public ModelLoader<StorageReference, InputStream> build(MultiModelLoaderFactory factory) { return new FirebaseImageLoader(); }

        @Override
        public void teardown() {}
    }

    @Override
    public LoadData<InputStream> buildLoadData(final StorageReference reference, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(reference), new DataFetcher<InputStream>() {
            @Override
            public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                try {
                    callback.onDataReady(new ByteArrayInputStream(Tasks.await(reference.getBytes(Long.MAX_VALUE))));
                } catch (Exception e) {
                    callback.onLoadFailed(e);
                }
            }

            @Override
            public void cleanup() {}

            @Override
            public void cancel() {}

            @Override
            public Class<InputStream> getDataClass() { return InputStream.class; }

            @Override
            public DataSource getDataSource() { return DataSource.REMOTE; }
        });
    }

    @Override
    public boolean handles(StorageReference reference) { return true; }
}
