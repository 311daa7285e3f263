// Stand-in for Play services' Result, written for this project (see PendingResult).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
