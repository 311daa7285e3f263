/*
 * Single-method callback that hands one boolean result back to its caller.
 */
package com.fenroza.app;

public interface BooleanCallback {
  void onResult(boolean param);
}
