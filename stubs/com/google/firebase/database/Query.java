// Replacement for Firebase Realtime Database's Query, written for this project: listens to a node
// of the in-memory tree (see Tree), optionally ordering its children by one child's value and
// keeping only the first or last few of them.
package com.google.firebase.database;

public class Query {
    final String path;
    final String orderBy;
    final int limit;

    Query(String path, String orderBy, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, Tree.normalize(path), limit);
    }

    public Query orderByKey() {
        return new Query(path, null, limit);
    }

    // A positive limit keeps the first children, a negative one the last.
    public Query limitToFirst(int limit) {
        return new Query(path, orderBy, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, -limit);
    }

    public void keepSynced(boolean keepSynced) {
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
