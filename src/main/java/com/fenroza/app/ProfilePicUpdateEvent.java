/*
 * Empty final class; it holds no data and is identified only by its type.
 */
package com.fenroza.app;

public final class ProfilePicUpdateEvent {
}
