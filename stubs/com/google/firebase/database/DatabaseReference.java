/*
 * Stand-in for the Firebase Realtime Database client: a reference to one path of the in-memory tree
 * that FirebaseDatabase keeps. setValue stores at once and answers with a succeeded Task; reads are
 * delivered on the main thread, as the real client does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Segments are not checked here, while the real client throws a DatabaseException for keys
     * containing '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        ArrayList<String> parts = new ArrayList<>(Arrays.asList(path));
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return new DatabaseReference(database, parts.toArray(new String[0]));
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Task<Void> setValue(Object value) {
        Object stored = toTree(value);
        synchronized (database) {
            Map<String, Object> node = database.root;
            if (path.length == 0) {
                node.clear();
                // A leaf value written at the root is dropped here, leaving an empty tree, whereas
                // the real client stores it at the root.
                if (stored instanceof Map) node.putAll(asNode(stored));
                return Tasks.forResult(null);
            }
            for (int i = 0; i < path.length - 1; i++) {
                Object next = node.get(path[i]);
                if (!(next instanceof Map)) {
                    if (stored == null) return Tasks.forResult(null);
                    next = new TreeMap<String, Object>();
                    node.put(path[i], next);
                }
                node = asNode(next);
            }
            if (stored == null) node.remove(path[path.length - 1]);
            else node.put(path[path.length - 1], stored);
        }
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(copy(read()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private Object read() {
        synchronized (database) {
            Object node = database.root;
            for (String part : path) {
                if (!(node instanceof Map)) return null;
                node = ((Map<?, ?>) node).get(part);
            }
            return node;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asNode(Object value) {
        return (Map<String, Object>) value;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> node = new TreeMap<>();
        for (Map.Entry<String, Object> e : asNode(value).entrySet()) node.put(e.getKey(), copy(e.getValue()));
        return node;
    }

    /** Turns a value into what the tree stores: leaves as they are, maps, lists and objects as nodes. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(node, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) put(node, String.valueOf(i++), item);
        } else {
            try {
                // Public getters are read even when marked @Exclude, which the real client's
                // mapper skips, and @PropertyName names are not honoured.
                for (Method m : value.getClass().getMethods()) {
                    String name = propertyName(m);
                    if (name == null) continue;
                    m.setAccessible(true);
                    put(node, name, m.invoke(value));
                }
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) put(node, f.getName(), f.get(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not serialize " + value.getClass().getName(), e);
            }
            if (node.isEmpty()) {
                // Failures surface here as IllegalStateException, where the real client throws
                // DatabaseException.
                throw new IllegalStateException("No properties to serialize found on class " + value.getClass().getName());
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        Object stored = toTree(value);
        if (stored != null) node.put(key, stored);
    }

    private static String propertyName(Method m) {
        if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = m.getName();
        int start = name.startsWith("get") ? 3 : name.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
        if (start == 0 || name.length() == start) return null;
        return Character.toLowerCase(name.charAt(start)) + name.substring(start + 1);
    }
}
