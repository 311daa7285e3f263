/*
 * A list footer view inflates its layout into itself and shows an end-of-results message, an
 * invite message and a tappable share action, all set by callers. It also stops the animation on
 * its frame's background when it leaves the window.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rove.travel.app.R;

public final class CardFooterView extends FrameLayout {
    ImageView animatedFrame;
    TextView resultEndMessage;
    TextView inviteMessage;
    TextView shareActionText;
    public CardFooterView(Context context) {
        super(context);
        // The layout is attached to this view, so the finds below search only the footer's own
        // children.
        LayoutInflater.from(context).inflate(R.layout.cardview_post_footer, this);
        this.resultEndMessage = (TextView) findViewById(R.id.result_end_message);
        this.animatedFrame = (ImageView) findViewById(R.id.animated_frame);
        this.inviteMessage = (TextView) findViewById(R.id.textview_invite_message);
        this.shareActionText = (TextView) findViewById(R.id.textview_invite_action);
    }

    @Override
    protected final void onDetachedFromWindow() {
       super.onDetachedFromWindow();
        ((AnimationDrawable) this.animatedFrame.getBackground()).stop();
    }

    public final void setNoMoreCommentsMessage(String message) {
        this.resultEndMessage.setText(message);
    }

    public final void setNoMoreCommentsMessage(int resId) {
        this.resultEndMessage.setText(resId);
    }

    public final void setInviteMessage(String message) {
        this.inviteMessage.setText(message);
    }

    public final void setShareActionMessage(String message) {
        this.shareActionText.setText(message);
    }

    /**
     * The share row is looked up again on each call rather than held in a field.
     */
    public final void setShareActionListener(View.OnClickListener onClickListener) {
        findViewById(R.id.linearlayout_share_now_action).setOnClickListener(onClickListener);
    }
}
