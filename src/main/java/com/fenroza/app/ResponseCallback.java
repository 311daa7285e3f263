package com.fenroza.app;

import android.util.Pair;

/**
 * Receives the answer of an {@link HttpClient} request: its status code (-1 when no answer came)
 * and its body.
 */
public interface ResponseCallback {
    void onResponse(Pair<Integer, String> response);
}
