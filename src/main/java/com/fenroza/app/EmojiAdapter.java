/*
 * List adapter that shows each Emojicon as a clickable EmojiView and forwards taps to the listener
 * field. getView recycles or creates an EmojiView and writes its position and emoji text. The
 * view's onClick then looks the item up again by that stored position.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.fenroza.app.custom.emoji.Emojicon;
import com.fenroza.app.custom.emoji.EmojiconTextView;
import com.rove.travel.app.R;

import java.util.List;

public final class EmojiAdapter extends ArrayAdapter<Emojicon> {

    /**
     * Must be assigned before any item is tapped, since onClick calls it without a null check.
     */
    EmojiGrid.OnEmojiClickListener listener;

    public EmojiAdapter(Context context, List<Emojicon> emojicons) {
        super(context, R.layout.emoji_item, emojicons);
    }

    public EmojiAdapter(Context context, Emojicon[] emojicons) {
        super(context, R.layout.emoji_item, emojicons);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        EmojiView view;
        if (convertView != null) {
            // Recycled views came from this method, so the cast holds.
            view = (EmojiView) convertView;
        } else {
            view = new EmojiView(getContext());
        }

        view.position = position;
        view.emojiText.setText(getItem(position).emoji);
        return view;
    }

    final class EmojiView extends FrameLayout implements View.OnClickListener {

        int position = 0;
        EmojiconTextView emojiText;

        public EmojiView(Context context) {
            super(context);
            // Inflates the item layout into this frame, so the findViewById below searches that
            // layout.
            LayoutInflater.from(context).inflate(R.layout.emoji_item, this);
            emojiText = (EmojiconTextView) findViewById(R.id.emoji_icon);
            this.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            listener.onEmojiClick(getItem(position));
        }
    }
}
