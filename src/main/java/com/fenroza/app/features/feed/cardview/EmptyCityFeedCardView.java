/*
 * Inflates a card for an empty city feed with a message and a create-post link. Tapping the link
 * opens CreatePostRecoActivity with an entry-point extra. Setters replace the message, which is
 * parsed as HTML, and the link text.
 */
package com.fenroza.app.features.feed.cardview;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.rove.travel.app.R;

public class EmptyCityFeedCardView extends LinearLayout {

    TextView createPostView;
    /**
     * Sent as the ARG_ENTRY_POINT extra and defaults to the class name. The click listener reads
     * it at tap time, so a later setEntryPoint call still takes effect.
     */
    String entryPoint = "EmptyCityFeedCardView";

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public EmptyCityFeedCardView(Context context) {
        super(context);
        initView(context);
    }

    public EmptyCityFeedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EmptyCityFeedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Every constructor calls this, so createPostView is bound before setCreatePostTV can run.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cardview_empty_city_feed, this);
        createPostView = (TextView) findViewById(R.id.tv_create_post);
        createPostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), CreatePostRecoActivity.class);
                intent.putExtra("ARG_ENTRY_POINT", entryPoint);
                getContext().startActivity(intent);
            }
        });
    }

    public final void setEmptyFeedMessage(String message) {
        TextView messageView = (TextView) findViewById(R.id.tv_empty_feed_message);
        // The message goes through Html.fromHtml, so tags in it show as formatting rather than
        // literal text.
        messageView.setText(Html.fromHtml(message));
    }

    public void setCreatePostTV(String tvCreatePost) {
        createPostView.setText(tvCreatePost);
    }
}
