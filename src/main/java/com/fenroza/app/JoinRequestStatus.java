/*
 * Join request states, each carrying a value string equal to its name.
 */
package com.fenroza.app;

public enum JoinRequestStatus {
    REQUESTED("REQUESTED"), APPROVED("APPROVED"), REVOKED("REVOKED"), REJECT("REJECT");

    public String value;

    JoinRequestStatus(String s) {
        value = s;
    }
}
