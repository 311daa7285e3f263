/*
 * An empty final class; its type alone carries any meaning.
 */
package com.fenroza.app;

public final class NewUpdateEvent {
}
