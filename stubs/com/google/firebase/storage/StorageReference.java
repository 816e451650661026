// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase): an object of the bucket
// (a file under the app's files dir). Transfers run one after another off the main thread; their task listeners
// run on the main looper.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageReference {
    private static final ExecutorService transfers = Executors.newSingleThreadExecutor();
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The reference below this one; slashes in pathString add further levels. */
    public StorageReference child(String pathString) {
        String child = path;
        for (String name : pathString.split("/")) if (!name.isEmpty()) child += (child.endsWith("/") ? "" : "/") + name;
        return new StorageReference(storage, child);
    }

    public String getPath() { return path; }

    public String getName() { return path.substring(path.lastIndexOf('/') + 1); }

    /**
     * Gives a plain Task with no progress, pause or cancel, unlike Firebase, whose putFile returns
     * an UploadTask.
     */
    public Task<UploadTask.TaskSnapshot> putFile(final Uri uri) {
        return run(() -> {
            File file = storage.file(path);
            file.getParentFile().mkdirs();
            try (InputStream in = FirebaseInitProvider.appContext.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return new UploadTask.TaskSnapshot(this);
        });
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        return run(() -> {
            File file = existing();
            if (file.length() > maxDownloadSizeBytes) throw new StorageException(StorageException.ERROR_UNKNOWN, "the maximum allowed size was exceeded");
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            return bytes;
        });
    }

    public Task<Void> delete() {
        return run(() -> {
            existing().delete();
            return null;
        });
    }

    private File existing() throws StorageException {
        File file = storage.file(path);
        if (!file.isFile()) throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.");
        return file;
    }

    private static <T> Task<T> run(final Callable<T> transfer) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        transfers.execute(() -> {
            try {
                source.setResult(transfer.call());
            } catch (StorageException e) {
                source.setException(e);
            } catch (Exception e) {
                // Any other failure, such as an unreadable Uri, becomes ERROR_UNKNOWN here, so
                // codes that Firebase reports, such as ERROR_NOT_AUTHENTICATED or
                // ERROR_RETRY_LIMIT_EXCEEDED, never come from this stub.
                source.setException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
            }
        });
        return source.getTask();
    }

    @Override
    public boolean equals(Object other) { return other instanceof StorageReference && ((StorageReference) other).path.equals(path); }

    @Override
    public int hashCode() { return path.hashCode(); }

    /** Glide keys its caches on this. */
    @Override
    public String toString() { return "gs://" + path; }
}
