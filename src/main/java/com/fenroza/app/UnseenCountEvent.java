/*
 * Carries one int count in a public field set at construction.
 */
package com.fenroza.app;

public final class UnseenCountEvent {

  public int value = 0;

  public UnseenCountEvent(int value) {
    this.value = value;
  }
}
