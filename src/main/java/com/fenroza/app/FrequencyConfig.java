/*
 * Frequency cap for a message; ConfigItem stores the remaining count after subtracting consumed.
 */
package com.fenroza.app;

public final class FrequencyConfig {
    public int count;
    public int consumed;
    public String validityType;
    public long timeInterval;
}
