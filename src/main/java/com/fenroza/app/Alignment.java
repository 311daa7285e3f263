/*
 * Five fixed alignment constants, each storing a label equal to its own name.
 */
package com.fenroza.app;

enum Alignment {
  LEFT("LEFT"),
  RIGHT("RIGHT"),
  TOP("TOP"),
  BOTTOM("BOTTOM"),
  CENTER("CENTER");

  private String label;

  private Alignment(String label) {
    this.label = label;
  }
}
