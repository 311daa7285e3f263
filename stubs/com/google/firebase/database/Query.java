// Replacement for Firebase Realtime Database's Query, written for this project: listens to a node
// of the in-memory tree (see Tree), optionally ordering its children by one child's value.
package com.google.firebase.database;

public class Query {
    final String path;
    final String orderBy;

    Query(String path, String orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, Tree.normalize(path));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Tree.INSTANCE.addListener(new Tree.Registration(this, listener, null), true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Tree.INSTANCE.addListener(new Tree.Registration(this, listener, null), false);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Tree.INSTANCE.addListener(new Tree.Registration(this, null, listener), true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Tree.INSTANCE.removeListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Tree.INSTANCE.removeListener(listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }
}
