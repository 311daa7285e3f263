/*
 * Generic interface with a type parameter T and no methods.
 */
package com.fenroza.app;

public interface TypedCallback<T> {
}
