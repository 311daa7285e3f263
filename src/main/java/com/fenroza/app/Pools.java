package com.fenroza.app;

/** The pool types that ActivityPools holds its reusable rows and variables in. */
public final class Pools {

    public interface Pool<T> {
    }

    public static class SimplePool<T> implements Pool<T> {
    }

    private Pools() {
    }
}
