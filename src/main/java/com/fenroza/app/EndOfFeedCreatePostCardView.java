/*
 * A feed-end card that invites the user to create a post. Tapping the call-to-action opens
 * CreatePostRecoActivity with the entry-point tag and, if one was set, a SuggestionToMeet. Both
 * values are read when the tap happens, so setters can be called any time before it. The other
 * setters change the HTML message, the button label and its background.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.rove.travel.app.R;

public final class EndOfFeedCreatePostCardView extends LinearLayout {

    /**
     * Sent as ARG_ENTRY_POINT unless setEntryPointTag replaces it.
     */
    String entryPointTag = "EndOfFeedCreatePostCard";
    SuggestionToMeet suggestion;

    public EndOfFeedCreatePostCardView(Context context) {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.cardview_end_of_feed_create_post, this);

        view.findViewById(R.id.tv_create_post).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EndOfFeedCreatePostCardView.this.getContext(), CreatePostRecoActivity.class);
                intent.putExtra("ARG_ENTRY_POINT", entryPointTag);
                // The suggestion extra is added only when one has been set, so the activity may
                // receive just the entry point.
                if (suggestion != null) {
                    intent.putExtra("ARG_SUGGEST_TO_MEET", suggestion);
                }
                EndOfFeedCreatePostCardView.this.getContext().startActivity(intent);
            }
        });

    }

    public void setEntryPointTag(String tag) {
        entryPointTag = tag;
    }

    public void setSuggestionToMeet(SuggestionToMeet suggestion) {
        this.suggestion = suggestion;
    }

    public void setMessage(String message) {
        TextView messageTv = (TextView) findViewById(R.id.tv_message);
        // The message is interpreted as HTML, so markup such as bold tags is rendered rather than
        // shown literally.
        messageTv.setText(TextFormatter.fromHtml(message));
    }

    public void setCTA(String cta) {
        TextView ctaTv = (TextView) findViewById(R.id.tv_create_post);
        ctaTv.setText(cta);
    }

    public void setCTABackground(int background) {
        TextView ctaTv = (TextView) findViewById(R.id.tv_create_post);
        ctaTv.setBackgroundResource(background);
    }

    public void setActionListener(OnClickListener listener) {
        // This replaces the default listener, so the create-post activity is no longer opened
        // unless the new listener does so.
        findViewById(R.id.tv_create_post).setOnClickListener(listener);
    }
}
