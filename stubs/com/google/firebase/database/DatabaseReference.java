// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a location in the
// in-memory tree of FirebaseDatabase; writes apply at once and notify the listeners whose data changed.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) { super(db, path); }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(split(path));
        return new DatabaseReference(db, childPath);
    }

    public DatabaseReference push() { return child(db.pushId()); }

    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    public Task<Void> setValue(Object value) { return db.write(path, Collections.singletonMap("", value)); }

    // Keys may be paths below this location; a null value removes that child.
    public Task<Void> updateChildren(Map<String, Object> update) { return db.write(path, update); }

    public Task<Void> removeValue() { return setValue(null); }
}
