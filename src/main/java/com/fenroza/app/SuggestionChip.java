/*
 * Displays one "person to meet" suggestion as a capsule chip. InterestedInMeetingView sets the
 * suggestion and the name text through the package-visible fields. setRemovable swaps the blue
 * icon for a remove icon and attaches a click handler to it.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.rove.travel.app.R;

public final class SuggestionChip extends LinearLayout {
    SuggestionToMeet suggestion;
    TextView nameView;

    public SuggestionChip(Context context) {
        super(context);
        // inflate with this as root attaches the capsule layout and returns this view, so
        // findViewById searches the new children.
        nameView = (TextView) LayoutInflater.from(context).inflate(R.layout.capsule_interested_in_meeting, this).findViewById(R.id.meet_suggestion);
    }

    public void setRemovable(final RemovableListener listener) {
        findViewById(R.id.blue_icon).setVisibility(View.GONE);
        View removeIcon = findViewById(R.id.remove_icon);
        removeIcon.setVisibility(View.VISIBLE);
        removeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SuggestionToMeet clicked = suggestion;
            }
        });
    }

    public interface RemovableListener{

    }

}
