package com.fenroza.app;

/**
 * A user named in a text: the user's id and where the name stands (offset and length in
 * characters). Sent to and read from the server as JSON with these field names.
 */
public final class Mention {
    public final String id;
    public final int offset;
    public final int length;
    public final String type;

    public Mention(String id, int offset, int length, String type) {
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.type = type;
    }
}
