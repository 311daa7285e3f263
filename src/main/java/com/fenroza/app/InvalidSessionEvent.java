/*
 * A final class with no members; its type is its whole content.
 */
package com.fenroza.app;

public final class InvalidSessionEvent {

}
