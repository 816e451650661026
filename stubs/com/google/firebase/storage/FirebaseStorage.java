// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase): the app's bucket, kept as
// files under the app's files dir (firebase-storage/).
package com.google.firebase.storage;

import com.google.firebase.provider.FirebaseInitProvider;
import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return instance; }

    public StorageReference getReference() { return new StorageReference(this, "/"); }

    public StorageReference getReference(String location) { return getReference().child(location); }

    File file(String path) { return new File(FirebaseInitProvider.appContext.getFilesDir(), "firebase-storage" + path); }
}
