// Replacement for Firebase Realtime Database's DatabaseReference, written for this project: a path
// in the one in-memory tree of this process (see Tree). Writes complete at once.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, 0);
    }

    public static void goOffline() {
        Tree.INSTANCE.setConnected(false);
    }

    public static void goOnline() {
        Tree.INSTANCE.setConnected(true);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Tree.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(Tree.INSTANCE.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        Tree.INSTANCE.write(path, value);
        return Tasks.forResult(null);
    }

    /**
     * Firebase rejects an update whose paths nest; here they apply in order.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> paths = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths.put(Tree.join(path, e.getKey()), e.getValue());
        }
        Tree.INSTANCE.update(paths);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        // Firebase prints the full URL; this prints only the path.
        return "/" + path;
    }
}
