// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore): collections of documents kept in
// memory in this process. A write tells the snapshot listeners whose document or query it changes, on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    /**
     * Documents live only in this map, so every write is lost when the process ends and no other
     * device sees it, unlike Firestore, which stores them on its servers.
     */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Watch> watches = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) backend.AppBackend.start(instance = new FirebaseFirestore());
        return instance;
    }

    public CollectionReference collection(String collectionPath) { return new CollectionReference(this, collectionPath); }

    private TreeMap<String, Map<String, Object>> docs(String path) {
        TreeMap<String, Map<String, Object>> docs = collections.get(path);
        if (docs == null) collections.put(path, docs = new TreeMap<>());
        return docs;
    }

    synchronized DocumentSnapshot read(String path, String id) { return new DocumentSnapshot(id, docs(path).get(id)); }

    synchronized QuerySnapshot read(final Query query) {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs(query.path).entrySet())
            if (query.matches(e.getValue())) found.add(new DocumentSnapshot(e.getKey(), e.getValue()));
        // An inequality filter orders the results by its field, then by id (the TreeMap's order).
        if (query.orderField != null) Collections.sort(found, (a, b) -> compare(a.get(query.orderField), b.get(query.orderField)));
        return new QuerySnapshot(found);
    }

    /** Writes data into the document: with fieldPaths its keys are dotted paths into the stored document, else the data replaces it. */
    synchronized void write(String path, String id, Map<String, ?> data, boolean fieldPaths) throws FirebaseFirestoreException {
        Map<String, Object> old = docs(path).get(id);
        if (fieldPaths && old == null) throw new FirebaseFirestoreException("No document to update: " + path + "/" + id, FirebaseFirestoreException.Code.NOT_FOUND);
        Map<String, Object> doc = null;
        if (data != null) {
            doc = fieldPaths ? (Map<String, Object>) value(old) : new HashMap<>();
            for (Map.Entry<String, ?> e : data.entrySet()) setField(doc, fieldPaths ? e.getKey().split("\\.") : new String[]{e.getKey()}, e.getValue());
            docs(path).put(id, doc);
        } else docs(path).remove(id);
        for (Watch w : watches)
            if (w.query.path.equals(path) && (w.id != null ? w.id.equals(id) : w.query.matches(old) || w.query.matches(doc))) w.fire();
    }

    private static void setField(Map<String, Object> doc, String[] fieldPath, Object value) {
        for (int i = 0; i < fieldPath.length - 1; i++) {
            Object child = doc.get(fieldPath[i]);
            if (!(child instanceof Map)) doc.put(fieldPath[i], child = new HashMap<String, Object>());
            doc = (Map<String, Object>) child;
        }
        String field = fieldPath[fieldPath.length - 1];
        if (value instanceof FieldValue) {
            FieldValue fieldValue = (FieldValue) value;
            // FieldValue.delete() is honoured in a plain set too, where it just leaves the field
            // out, whereas Firestore throws for it outside update() and merging sets.
            if (fieldValue.elements == null) { doc.remove(field); return; }
            Object old = doc.get(field);
            List<Object> list = old instanceof List ? (List<Object>) old : new ArrayList<>();
            for (Object element : (List<?>) value(fieldValue.elements)) {
                if (fieldValue.union) { if (!list.contains(element)) list.add(element); }
                else while (list.remove(element)) ;
            }
            doc.put(field, list);
        } else doc.put(field, value(value));
    }

    /** A copy of a value in Firestore's types: Long and Double numbers, Timestamp for dates, HashMap and ArrayList. */
    static Object value(Object v) {
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) map.put((String) e.getKey(), value(e.getValue()));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) list.add(value(o));
            return list;
        }
        return v;
    }

    /** Order of two values of one type (numbers together); Integer.MIN_VALUE when they can not be compared. */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) return ((Comparable<Object>) a).compareTo(b);
        return Integer.MIN_VALUE;
    }

    synchronized ListenerRegistration watch(Query query, String id, EventListener<?> listener) {
        Watch w = new Watch(query, id, (EventListener<Object>) listener);
        watches.add(w);
        w.fire();
        return w;
    }

    private final class Watch implements ListenerRegistration {
        private final Handler main = new Handler(Looper.getMainLooper());
        final Query query;
        final String id;
        final EventListener<Object> listener;
        volatile boolean active = true;

        Watch(Query query, String id, EventListener<Object> listener) { this.query = query; this.id = id; this.listener = listener; }

        void fire() {
            final Object snapshot = id != null ? read(query.path, id) : read(query);
            main.post(() -> { if (active) listener.onEvent(snapshot, null); });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) { watches.remove(this); }
        }
    }
}
