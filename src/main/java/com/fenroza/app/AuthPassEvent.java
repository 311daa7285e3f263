/*
 * Empty final class with no fields or methods; its type alone is its whole meaning.
 */
package com.fenroza.app;

public final class AuthPassEvent {
}
