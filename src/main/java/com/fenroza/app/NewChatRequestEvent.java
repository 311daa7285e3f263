/*
 * A final class with no fields or methods; it serves as a type only.
 */
package com.fenroza.app;

public final class NewChatRequestEvent {
}
