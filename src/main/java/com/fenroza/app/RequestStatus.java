/*
 * Request states from BLANK to REJECT, each with a value string equal to its name.
 */
package com.fenroza.app;

public enum RequestStatus {
  BLANK("BLANK"), REQUESTED("REQUESTED"), REQUEST_RECEIVED("REQUEST_RECEIVED"), APPROVED("APPROVED"), REJECT(
      "REJECT");

  public String value;

  RequestStatus(String s) {
    value = s;
  }
}
