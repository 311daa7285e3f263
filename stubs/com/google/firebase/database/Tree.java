// Part of the replacement for Firebase Realtime Database written for this project: the one
// in-memory tree of this process, its listeners, push keys and onDisconnect writes. Nodes are
// TreeMaps; leaves are String, Long, Double or Boolean; an empty node does not exist. Listeners
// are told on the main looper after each write that changes the data under them.
// ".info/connected" is true until DatabaseReference.goOffline(), which also runs the onDisconnect
// writes, and true again after goOnline().
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Tree {
    static final Tree INSTANCE = new Tree();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, Object> onDisconnect = new LinkedHashMap<>();
    private Handler mainHandler;
    private long pushCount;

    private Tree() {
        // The flag is stored in the data itself, so reading or listening at the root also shows an
        // .info child, and a setValue at the root wipes it; Firebase keeps .info apart from the
        // data.
        write(".info/connected", Boolean.TRUE);
    }

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return sb.toString();
    }

    static String join(String parent, String child) {
        String c = normalize(child);
        return parent.isEmpty() ? c : c.isEmpty() ? parent : parent + "/" + c;
    }

    // Keys sort in the order they were made: 8 characters of time, then 12 of a counter.
    synchronized String pushKey() {
        // Firebase fills the last 12 characters at random; here they come from a counter kept for
        // this process, starting at 1.
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        long count = ++pushCount;
        for (int i = 19; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt((int) (count % 64));
            count /= 64;
        }
        return new String(key);
    }

    synchronized Object get(String path) {
        Object node = root;
        if (path.isEmpty()) return node;
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    void write(String path, Object value) {
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(path, value);
        update(update);
    }

    // Applies each path's value (null removes) and then tells the listeners whose data changed.
    synchronized void update(Map<String, Object> pathValues) {
        List<Registration> affected = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (Registration r : registrations) {
            for (String path : pathValues.keySet()) {
                if (overlaps(r.query.path, path)) {
                    affected.add(r);
                    before.add(view(r.query));
                    break;
                }
            }
        }
        for (Map.Entry<String, Object> e : pathValues.entrySet()) {
            apply(e.getKey(), toData(e.getValue()));
        }
        for (int i = 0; i < affected.size(); i++) {
            Registration r = affected.get(i);
            Object after = view(r.query);
            if (!Objects.equals(before.get(i), after)) {
                dispatch(r, before.get(i), after);
            }
        }
    }

    private static boolean overlaps(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    @SuppressWarnings("unchecked")
    private void apply(String path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof Map ? value : null;
            return;
        }
        String[] parts = path.split("/");
        if (!(root instanceof Map)) root = new TreeMap<String, Object>(Tree::compareKeys);
        Map<String, Object>[] chain = new Map[parts.length];
        Map<String, Object> node = (Map<String, Object>) root;
        for (int i = 0; i < parts.length - 1; i++) {
            chain[i] = node;
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new TreeMap<String, Object>(Tree::compareKeys);
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        chain[parts.length - 1] = node;
        if (value == null) {
            node.remove(parts[parts.length - 1]);
            for (int i = parts.length - 1; i > 0 && chain[i].isEmpty(); i--) {
                chain[i - 1].remove(parts[i - 1]);
            }
        } else {
            node.put(parts[parts.length - 1], value);
        }
        if (((Map<?, ?>) root).isEmpty()) root = null;
    }

    synchronized void addListener(Registration r, boolean keep) {
        if (keep) registrations.add(r);
        dispatch(r, null, view(r.query));
    }

    // A copy of the query's node, with only the children that its limit keeps.
    private Object view(Query query) {
        Object node = copy(get(query.path));
        if (query.limit == 0 || !(node instanceof Map)) return node;
        List<String> keys = sortedKeys((Map<?, ?>) node, query.orderBy);
        int keep = Math.min(Math.abs(query.limit), keys.size());
        List<String> dropped = query.limit > 0 ? keys.subList(keep, keys.size()) : keys.subList(0, keys.size() - keep);
        ((Map<?, ?>) node).keySet().removeAll(dropped);
        return node;
    }

    /**
     * This drops the listener from every query it was added to, where Firebase's
     * removeEventListener removes it only from the query it is called on.
     */
    synchronized void removeListener(Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.valueListener == listener || r.childListener == listener) registrations.remove(i);
        }
    }

    synchronized void onDisconnect(String path, Object value) {
        onDisconnect.put(path, value);
    }

    synchronized void setConnected(boolean connected) {
        Map<String, Object> update = new LinkedHashMap<>();
        if (!connected) update.putAll(onDisconnect);
        onDisconnect.clear();
        update.put(".info/connected", connected);
        update(update);
    }

    // Value listeners get the whole new value; child listeners get each child added, changed or
    // removed, in the query's order, with the key of the child before it.
    private void dispatch(final Registration r, Object before, final Object after) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        final DatabaseReference ref = r.query.getRef();
        if (r.valueListener != null) {
            final DataSnapshot snapshot = new DataSnapshot(ref, after, r.query.orderBy);
            mainHandler.post(() -> r.valueListener.onDataChange(snapshot));
            return;
        }
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new HashMap<>();
        Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : new HashMap<>();
        for (Object key : old.keySet()) {
            if (!now.containsKey(key)) {
                final DataSnapshot child = new DataSnapshot(ref.child((String) key), old.get(key), null);
                mainHandler.post(() -> r.childListener.onChildRemoved(child));
            }
        }
        // Additions and changes come interleaved in the query's order and nothing is reported as
        // moved; Firebase sends removals, then additions, moves and changes as separate groups.
        String previous = null;
        for (String key : sortedKeys(now, r.query.orderBy)) {
            final DataSnapshot child = new DataSnapshot(ref.child(key), now.get(key), null);
            final String prev = previous;
            if (!old.containsKey(key)) {
                mainHandler.post(() -> r.childListener.onChildAdded(child, prev));
            } else if (!Objects.equals(old.get(key), now.get(key))) {
                mainHandler.post(() -> r.childListener.onChildChanged(child, prev));
            }
            previous = key;
        }
    }

    static List<String> sortedKeys(Map<?, ?> node, final String orderBy) {
        List<String> keys = new ArrayList<>();
        for (Object k : node.keySet()) keys.add((String) k);
        if (orderBy != null) {
            keys.sort(new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int c = compareValues(childOf(node.get(a), orderBy), childOf(node.get(b), orderBy));
                    return c != 0 ? c : compareKeys(a, b);
                }
            });
        }
        return keys;
    }

    private static Object childOf(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    // Keys that are whole numbers come first, in numeric order; the rest sort as strings.
    static int compareKeys(String a, String b) {
        // Firebase treats only keys that fit a 32-bit integer this way; here any key of up to 18
        // digits, with an optional leading minus sign, does.
        Long x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    }

    private static Long asIndex(String key) {
        if (key.isEmpty() || key.length() > 18) return null;
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i)) && !(i == 0 && key.charAt(0) == '-' && key.length() > 1)) return null;
        }
        return Long.parseLong(key);
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new TreeMap<>(Tree::compareKeys);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    // What setValue stores: numbers as Long or Double, maps, lists and objects (by their getters
    // and public fields) as nodes, null and empty nodes as nothing.
    static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Character || value instanceof Enum) return value.toString();
        Map<String, Object> node = new TreeMap<>(Tree::compareKeys);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                put(node, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) put(node, String.valueOf(i++), item);
        } else {
            // An object with no getters or public fields becomes nothing, so setValue deletes the
            // node; Firebase throws for a class with no properties.
            try {
                // Annotations such as Exclude and PropertyName are not read here, unlike Firebase.
                for (Method m : value.getClass().getMethods()) {
                    String name = m.getName();
                    if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length > 0
                            || m.getDeclaringClass() == Object.class) continue;
                    String property = name.startsWith("get") && name.length() > 3 ? name.substring(3)
                            : name.startsWith("is") && name.length() > 2 ? name.substring(2) : null;
                    if (property != null) put(node, decapitalize(property), m.invoke(value));
                }
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                        put(node, f.getName(), f.get(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                // Firebase throws DatabaseException where this throws IllegalArgumentException.
                throw new IllegalArgumentException("Failed to store " + value.getClass().getName(), e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        Object data = toData(value);
        if (data != null) node.put(key, data);
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    // What getValue gives: HashMaps for nodes, or the node converted to the class asked for.
    @SuppressWarnings("unchecked")
    static <T> T fromData(Object data, Class<T> type) {
        if (data == null) return null;
        if (type == Object.class || Map.class.isAssignableFrom(type)) {
            if (!(data instanceof Map)) {
                if (type == Object.class) return (T) data;
                throw new IllegalArgumentException("Failed to convert " + data + " to " + type.getName());
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
                map.put(e.getKey(), fromData(e.getValue(), Object.class));
            }
            return (T) map;
        }
        // Any leaf becomes its text here; Firebase refuses to read a number or boolean as a
        // String.
        if (type == String.class) return (T) data.toString();
        if (type == Boolean.class || type == boolean.class) return (T) data;
        if (data instanceof Number) {
            Number n = (Number) data;
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            // A long outside the int range wraps here; Firebase throws for it.
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class || type == float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (type.isEnum()) return (T) Enum.valueOf((Class<Enum>) type, data.toString());
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Failed to convert " + data + " to " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
                String setter = "set" + e.getKey();
                boolean set = false;
                for (Method m : type.getMethods()) {
                    if (m.getParameterTypes().length == 1 && m.getName().equalsIgnoreCase(setter)) {
                        m.invoke(object, fromData(e.getValue(), m.getParameterTypes()[0]));
                        set = true;
                        break;
                    }
                }
                if (!set) {
                    try {
                        Field f = type.getField(e.getKey());
                        f.set(object, fromData(e.getValue(), f.getType()));
                    } catch (NoSuchFieldException ignored) {
                        // Like Firebase, a property the class lacks is left out.
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Failed to convert a node to " + type.getName(), e);
        }
    }
}
