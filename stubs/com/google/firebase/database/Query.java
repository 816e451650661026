// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): the children of a location
// ordered by a child's value, within a range and a limit; value listeners on it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private String orderBy;
    private Object start, end;
    private int limit;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    public Query orderByChild(String path) { Query q = copy(); q.orderBy = path; return q; }

    public Query startAt(String value) { Query q = copy(); q.start = value; return q; }

    public Query endAt(String value) { Query q = copy(); q.end = value; return q; }

    public Query limitToFirst(int limit) { Query q = copy(); q.limit = limit; return q; }

    // The whole tree is in memory, so every location is always in sync.
    public void keepSynced(boolean keepSynced) {}

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { db.listen(this, listener, true); }

    public void removeEventListener(ValueEventListener listener) { db.unlisten(this, listener); }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.start = start;
        q.end = end;
        q.limit = limit;
        return q;
    }

    // This query's data in the given tree.
    Object read(Object root) {
        Object node = FirebaseDatabase.at(root, path);
        if (!(node instanceof Map) || orderBy == null && limit == 0) return node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        entries.removeIf(e -> start != null && compare(by(e), start) < 0 || end != null && compare(by(e), end) > 0);
        entries.sort((a, b) -> compare(by(a), by(b))); // stable, so equal values keep the key order
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) if (limit == 0 || result.size() < limit) result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object by(Map.Entry<String, Object> entry) { return orderBy == null ? null : FirebaseDatabase.at(entry.getValue(), split(orderBy)); }

    // Firebase's order of values: null, false, true, numbers, strings, objects.
    private static int compare(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) segments.add(s);
        return segments;
    }
}
