/*
 * Identifies a message config by name, id and type; ConfigItem fills all three.
 */
package com.fenroza.app;

public final class MetaInfo {

    public String name;
    public String id;
    String type;
    private final String nameKey = "name";
    private final String typeKey = "type";

    MetaInfo() {
    }
}
