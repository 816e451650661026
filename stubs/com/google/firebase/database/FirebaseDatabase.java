// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): one JSON-like tree
// in memory for the life of the process. Its nodes are never changed in place (a write copies the path it
// changes), so a snapshot keeps its data. Listeners are called on the main looper, later than the call
// that registered them, and again after each write that changed their data.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    // Firebase's key order: keys that are 32-bit integers first, by value, then the others as strings.
    private static final Comparator<String> KEYS = (a, b) -> {
        Integer x = index(a), y = index(b);
        return x != null && y != null ? x.compareTo(y) : x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    /** For tests: reads at or below these paths are cancelled (onCancelled), as the security rules would. */
    public final Set<String> deniedReads = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private Object root;
    private long lastPushTime;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) backend.AppBackend.start(instance = new FirebaseDatabase());
        return instance;
    }

    // The tree lives in memory for the life of the process either way.
    public void setPersistenceEnabled(boolean isEnabled) {}

    public DatabaseReference getReference(String path) { return new DatabaseReference(this, Query.split(path)); }

    // 8 characters of time, then 12 random ones: unique keys that sort in the order they were made.
    synchronized String pushId() {
        long time = lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, time >>= 6) id[i] = PUSH_CHARS.charAt((int) (time & 63));
        for (int i = 8; i < 20; i++) id[i] = PUSH_CHARS.charAt(random.nextInt(64));
        return new String(id);
    }

    synchronized Task<Void> write(List<String> base, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(Query.split(e.getKey()));
            root = put(root, path, 0, normalize(e.getValue()));
        }
        for (Registration r : registrations) main.post(() -> fire(r));
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.setResult(null);
        return done.getTask();
    }

    void listen(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        synchronized (this) { registrations.add(r); }
        main.post(() -> fire(r));
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(query.path));
    }

    private void fire(Registration r) {
        Object value;
        boolean denied = false;
        synchronized (this) {
            if (!registrations.contains(r)) return;
            for (String d : deniedReads) {
                List<String> p = Query.split(d);
                denied |= r.query.path.size() >= p.size() && r.query.path.subList(0, p.size()).equals(p);
            }
            value = r.query.read(root);
            if (r.once || denied) registrations.remove(r);
            else if (Objects.equals(value, r.last)) return;
            r.last = value;
        }
        if (denied) r.listener.onCancelled(new DatabaseError("Permission denied"));
        else r.listener.onDataChange(new DataSnapshot(new DatabaseReference(this, r.query.path), value));
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    // A copy of node with value at path; empty objects vanish.
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<>(KEYS);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i)); else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    // What Firebase stores: strings, booleans, Long for whole numbers, Double, objects (lists as objects
    // keyed "0", "1", ...); null and empty objects are nothing.
    private static Object normalize(Object value) {
        if (value instanceof Collection) {
            Map<String, Object> indexed = new HashMap<>();
            for (Object o : (Collection<?>) value) indexed.put(String.valueOf(indexed.size()), o);
            value = indexed;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        throw new DatabaseException("Unsupported type: " + value.getClass().getName());
    }

    // A node as getValue() gives it: objects as HashMap, or as ArrayList when their keys are the indexes
    // 0..n of a list that is at least half full.
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        HashMap<String, Object> map = new HashMap<>();
        int max = -1;
        boolean list = true;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            String key = (String) e.getKey();
            map.put(key, plain(e.getValue()));
            Integer i = index(key);
            if (i == null || i < 0) list = false; else max = Math.max(max, i);
        }
        if (!list || max >= 2 * map.size()) return map;
        List<Object> result = new ArrayList<>();
        for (int i = 0; i <= max; i++) result.add(map.get(String.valueOf(i)));
        return result;
    }

    private static Integer index(String key) {
        try {
            return key.matches("-?(0|[1-9][0-9]*)") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException tooLong) {
            return null;
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Object last = this; // nothing delivered yet

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
