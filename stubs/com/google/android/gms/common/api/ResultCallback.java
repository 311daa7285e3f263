// Stand-in for Play services' ResultCallback, written for this project (see PendingResult).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
