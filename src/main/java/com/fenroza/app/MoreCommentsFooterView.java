/*
 * A footer row for a comment list with two links: one loads the next comments and one loads the
 * latest. Taps on either are forwarded to the OnLoadMoreListener given at construction. Callers
 * toggle the links with setLatestHidden and showLoadNext, and each of these recomputes the divider
 * so that it appears only when both links are visible.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rove.travel.app.R;

public final class MoreCommentsFooterView extends LinearLayout {

    public interface OnLoadMoreListener {
        void onLoadNext();

        void onLoadLatest();
    }

    /**
     * May be null, in which case the click handlers below do nothing.
     */
    private OnLoadMoreListener listener;

    ImageView iconShowNext;

    TextView loadNextView;

    TextView loadLatestView;

    View dividerBar;

    public MoreCommentsFooterView(Context context, OnLoadMoreListener listener) {
        super(context);
        this.listener = listener;

        // Inflating with this as root attaches the layout's children to the footer itself, so the
        // findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.more_comments_footer, this);

        iconShowNext = (ImageView) findViewById(R.id.icon_show_next);

        loadNextView = (TextView) findViewById(R.id.load_next);

        loadLatestView = (TextView) findViewById(R.id.load_latest);

        dividerBar = findViewById(R.id.divider_bar);

        loadNextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MoreCommentsFooterView.this.listener != null)
                    MoreCommentsFooterView.this.listener.onLoadNext();
            }
        });

        loadLatestView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MoreCommentsFooterView.this.listener != null)
                    MoreCommentsFooterView.this.listener.onLoadLatest();
            }
        });
    }

    /**
     * Example: latest VISIBLE and next GONE gives a GONE divider, and both VISIBLE gives a VISIBLE
     * divider. INVISIBLE on either link also hides the divider.
     */
    private void updateDividerVisibility() {
        if(loadLatestView.getVisibility() == VISIBLE && loadNextView.getVisibility() == VISIBLE) {
            dividerBar.setVisibility(VISIBLE);
        } else {
            dividerBar.setVisibility(GONE);
        }
    }

    /**
     * Passing true makes the latest link GONE, and false makes it VISIBLE.
     */
    public void setLatestHidden(boolean isShow) {
        loadLatestView.setVisibility(isShow ? GONE : VISIBLE);
        updateDividerVisibility();
    }

    public void showLoadNext() {
        loadNextView.setVisibility(VISIBLE);
        iconShowNext.setVisibility(VISIBLE);
        updateDividerVisibility();
    }
}
