/*
 * A final class with no members; its type is all it holds.
 */
package com.fenroza.app;

public final class PlaceEvent {
}
