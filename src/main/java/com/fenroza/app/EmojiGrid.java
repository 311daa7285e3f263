package com.fenroza.app;

import android.content.Context;
import android.widget.GridView;

import com.fenroza.app.custom.emoji.Emojicon;

/**
 * Grid of the emoji keyboard's emojis; a tap reports the emoji to the OnEmojiClickListener.
 */
public final class EmojiGrid extends GridView {

    public EmojiGrid(Context context, Emojicon[] emojicons, OnEmojiClickListener listener) {
        super(context);
        setNumColumns(8);
        EmojiAdapter adapter = new EmojiAdapter(context, emojicons);
        adapter.listener = listener;
        setAdapter(adapter);
    }

    public interface OnEmojiClickListener {
        void onEmojiClick(Emojicon emojicon);
    }
}
