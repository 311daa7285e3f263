package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.rove.travel.app.R;

/**
 * Feed header offering to post the link last copied to the clipboard. "Post" opens the create-post
 * screen with the link as its text; the close icon dismisses the card.
 */
public final class LinkPostCardView extends LinearLayout {

    public interface LinkPostListener {
        void onPostSent();

        void onPostDismissed();
    }

    public LinkPostCardView(Context context, final LinkPostListener listener, final String link) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cardview_link_post, this);
        ((TextView) findViewById(R.id.link_post_text)).setText(link);
        findViewById(R.id.link_post_action).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), CreatePostRecoActivity.class)
                        .putExtra("argPostText", link).putExtra("ARG_ENTRY_POINT", "LinkPostCard"));
                listener.onPostSent();
            }
        });
        findViewById(R.id.link_post_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPostDismissed();
            }
        });
    }
}
