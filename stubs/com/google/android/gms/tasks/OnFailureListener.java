// Stand-in for Play services' OnFailureListener, written for this project (see Task).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
