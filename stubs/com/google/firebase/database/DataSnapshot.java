// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): an unchanging copy of
// the data at a location (children in the order of the key or of the query).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() { return value != null; }

    // Whole numbers as Long, other numbers as Double, objects as HashMap, array-like objects as ArrayList.
    public Object getValue() { return FirebaseDatabase.plain(value); }

    public String getKey() { return ref.getKey(); }

    public DataSnapshot child(String path) { return new DataSnapshot(ref.child(path), FirebaseDatabase.at(value, Query.split(path))); }

    public boolean hasChild(String path) { return child(path).exists(); }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) for (Object key : ((Map<?, ?>) value).keySet()) children.add(child((String) key));
        return children;
    }
}
