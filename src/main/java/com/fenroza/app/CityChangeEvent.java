/*
 * A final class with no fields or methods, used only as a type.
 */
package com.fenroza.app;

public final class CityChangeEvent {
}
