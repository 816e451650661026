// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore): a copy of one document as it was read.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = (Map<String, Object>) FirebaseFirestore.value(data);
    }

    public String getId() { return id; }

    public boolean exists() { return data != null; }

    /** The value at a dotted field path (publication.ends_at), or null. */
    public Object get(String field) {
        Object value = data;
        for (String name : field.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        return value;
    }

    public String getString(String field) { return (String) get(field); }

    public Timestamp getTimestamp(String field) { return (Timestamp) get(field); }

    public Date getDate(String field) {
        Timestamp timestamp = getTimestamp(field);
        return timestamp == null ? null : timestamp.toDate();
    }
}
