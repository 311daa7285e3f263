/*
 * Map of AbstractTask entries by string key; releaseAll calls onReset on each, then empties the
 * map.
 */
package com.fenroza.app;

import java.util.HashMap;

public final class ResourceRegistry {
    public final HashMap<String, AbstractTask> entries = new HashMap<>();

    public final void releaseAll() {
        for (AbstractTask handle : entries.values()) {
            handle.onReset();
        }
        entries.clear();
    }
}
