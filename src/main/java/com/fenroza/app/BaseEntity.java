/*
 * Abstract base type that declares no fields or methods of its own.
 */
package com.fenroza.app;

public abstract class BaseEntity {

}
