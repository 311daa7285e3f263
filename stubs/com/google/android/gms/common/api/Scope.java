// Stand-in for Play services' Scope, written for this project (see GoogleSignInOptions).
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
