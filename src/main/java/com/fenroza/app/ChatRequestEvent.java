/*
 * Marker type: a final class with no state or behaviour.
 */
package com.fenroza.app;

public final class ChatRequestEvent {
}
