/*
 * Holds a label and amount; matches throws when label is null.
 */
package com.fenroza.app;

public final class EventAttribute {
    public String label;
    public double amount;

    public final boolean matches(String value) {
        return this.label.equals(value);
    }
}
