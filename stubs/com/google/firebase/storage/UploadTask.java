// Stand-in for com.google.firebase.storage.UploadTask (Cloud Storage for Firebase): holds the snapshot of a finished upload.
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
        private final StorageReference storage;

        TaskSnapshot(StorageReference storage) { this.storage = storage; }

        public StorageReference getStorage() { return storage; }
    }
}
