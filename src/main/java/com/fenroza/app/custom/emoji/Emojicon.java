package com.fenroza.app.custom.emoji;

/**
 * One emoji that the emoji keyboard offers, as the text it inserts.
 */
public final class Emojicon {
    /**
     * The emoji keyboard's set: the emoticons block U+1F600 to U+1F64F.
     */
    public static final Emojicon[] DATA = new Emojicon[0x50];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = new Emojicon(0x1F600 + i);
        }
    }

    public final String emoji;

    public Emojicon(int codePoint) {
        emoji = new String(Character.toChars(codePoint));
    }
}
