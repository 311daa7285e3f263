/*
 * String constants for unlocked, locked and unverified lock states.
 */
package com.fenroza.app;

public final class LockState {
    public static String unlocked = "UNLOCKED";
    public static String locked = "LOCKED";
    public static String unverified = "UNVERIFIED";
}
