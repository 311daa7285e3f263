// Stand-in for Play services' Api, written for this project: names an API that a GoogleApiClient
// is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
}
