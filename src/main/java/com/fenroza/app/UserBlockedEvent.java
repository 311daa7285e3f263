package com.fenroza.app;

/**
 * Marker event posted on the bus once the user has blocked someone; only its type is meaningful.
 */
public final class UserBlockedEvent {
}
