/*
 * An empty final class with no members; only its type matters.
 */
package com.fenroza.app;

public final class LogoutEvent {
}
