package com.fenroza.app;

/**
 * Posted on the bus to have an open profile screen load the profile again; only its type is
 * meaningful.
 */
public final class RefreshUserProfileEvent {
}
