// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore): reads, writes and watches one
// document of the in-memory store; the tasks are complete when returned, their listeners run on the main looper.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String path, String id) {
        this.firestore = firestore;
        this.path = path;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(firestore.read(path, id)); }

    /**
     * Only a Map is accepted here, so a plain Java object throws ClassCastException, unlike
     * Firestore, which turns an object's properties into fields.
     */
    public Task<Void> set(Object data) { return write((Map<String, ?>) data, false); }

    public Task<Void> update(Map<String, Object> data) { return write(data, true); }

    public Task<Void> update(String field, Object value) { return write(Collections.singletonMap(field, value), true); }

    public Task<Void> delete() { return write(null, false); }

    private Task<Void> write(Map<String, ?> data, boolean fieldPaths) {
        try {
            firestore.write(path, id, data, fieldPaths);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watch(firestore.collection(path), id, listener);
    }
}
