// Replacement for Firebase Realtime Database's OnDisconnect, written for this project: the write
// is kept and made when DatabaseReference.goOffline() disconnects the in-memory tree (see Tree).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    private final String path;

    OnDisconnect(String path) {
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        Tree.INSTANCE.onDisconnect(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
