/*
 * An empty final class; only its type carries meaning.
 */
package com.fenroza.app;

public final class GroupFormedEvent {
}
