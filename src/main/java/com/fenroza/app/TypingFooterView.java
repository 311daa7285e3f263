/*
 * Footer showing a typing indicator: the constructor inflates the layout into itself, keeps the
 * inflated root and the frame image as public fields, and sets and starts a frame animation as the
 * image's background right away.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rove.travel.app.R;

public final class TypingFooterView extends LinearLayout {
    public View footerView;
    public ImageView frameView;

    public TypingFooterView(Context context) {
        super(context);
        footerView = LayoutInflater.from(context).inflate(R.layout.cardview_chat_typing_footer, this);
        frameView = (ImageView) findViewById(R.id.imageview_typing_frame);
        frameView.setBackgroundResource(R.drawable.typing_frame_purple_animation);
        // The cast requires the background resource to be an animation list drawable; any other
        // drawable type throws here.
        AnimationDrawable animationDrawable = (AnimationDrawable) frameView.getBackground();
        animationDrawable.start();
    }
}
