// Replacement for Firebase Realtime Database's DataSnapshot, written for this project: a copy of a
// node of the in-memory tree (see Tree) as it was when a listener was told.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object data;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object data, String orderBy) {
        this.ref = ref;
        this.data = data;
        this.orderBy = orderBy;
    }

    /**
     * Nodes always come back as HashMaps, even with keys 0, 1, 2, where Firebase gives a List for
     * such array-like nodes.
     */
    public Object getValue() {
        return Tree.fromData(data, Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return Tree.fromData(data, valueType);
    }

    public DataSnapshot child(String path) {
        Object node = data;
        for (String part : Tree.normalize(path).split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return new DataSnapshot(ref.child(path), node, null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (String key : Tree.sortedKeys((Map<?, ?>) data, orderBy)) {
                children.add(new DataSnapshot(ref.child(key), ((Map<?, ?>) data).get(key), null));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return data != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
