// Stand-in for com.google.firebase.firestore.Query (Cloud Firestore): the filters the app puts on a collection,
// applied to the documents kept by the FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    final String orderField;
    private final List<Object[]> filters;

    Query(FirebaseFirestore firestore, String path, List<Object[]> filters, String orderField) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orderField = orderField;
    }

    public Query whereEqualTo(String field, Object value) { return where('=', field, value); }

    public Query whereGreaterThan(String field, Object value) { return where('>', field, value); }

    public Query whereArrayContains(String field, Object value) { return where('c', field, value); }

    /**
     * Any list is taken here, empty or long, whereas Firestore rejects an empty list for an in
     * filter and throws past its limit on values.
     */
    public Query whereIn(String field, List<?> values) { return where('i', field, values); }

    private Query where(char op, String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{op, field, FirebaseFirestore.value(value)});
        return new Query(firestore, path, more, op == '>' ? field : orderField);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watch(this, null, listener);
    }

    boolean matches(Map<String, Object> doc) {
        if (doc == null) return false;
        DocumentSnapshot snapshot = new DocumentSnapshot(null, doc);
        for (Object[] filter : filters) {
            Object field = snapshot.get((String) filter[1]), value = filter[2];
            boolean match;
            switch ((char) filter[0]) {
                case '=': match = equal(field, value); break;
                case '>': match = FirebaseFirestore.compare(field, value) > 0; break;
                case 'c': match = field instanceof List && contains((List<?>) field, value); break;
                default: match = contains((List<?>) value, field);
            }
            if (!match) return false;
        }
        return true;
    }

    private static boolean equal(Object a, Object b) { return Objects.equals(a, b) || FirebaseFirestore.compare(a, b) == 0; }

    private static boolean contains(List<?> list, Object value) {
        for (Object o : list) if (equal(o, value)) return true;
        return false;
    }
}
