/*
 * Shows a card of up to seven suggested users' avatars. Tapping an avatar opens that user's
 * profile. Tapping anywhere else switches the hosting TabScreenActivity to the Discover tab with
 * its people filter reset. If the view is not hosted directly by a TabScreenActivity, those other
 * taps do nothing.
 */
package com.fenroza.app.features.chat;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.fenroza.app.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.OverlappingQueueLayout;
import com.fenroza.app.features.tabscreen.TabItemView;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

public class EmptyMessagesPeopleSuggestionCard extends FrameLayout implements View.OnClickListener{
    OverlappingQueueLayout peopleList;

    public EmptyMessagesPeopleSuggestionCard(Context context) {
        super(context);
        initView(context);
    }

    public EmptyMessagesPeopleSuggestionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EmptyMessagesPeopleSuggestionCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    public void onClick(View v) {
        // Only a direct TabScreenActivity context matches; a wrapped context skips the tab switch.
        if (getContext() instanceof TabScreenActivity) {
            TabScreenActivity activity = (TabScreenActivity) getContext();
            // The flag is set before the switch, so it is already in place when Discover is
            // selected.
            activity.resetPeopleFilter = true;
            activity.selectTab(TabItemView.Tab.Discover);
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.empty_message_people_suggestion_card, this);
        peopleList = (OverlappingQueueLayout) findViewById(R.id.people_list);
        peopleList.setOnClickListener(this);
        peopleList.setOverlap(getResources().getDimensionPixelSize(R.dimen.vertical_margin_8dp));
        findViewById(R.id.action_show_all).setOnClickListener(this);
        this.setOnClickListener(this);
    }

    /**
     * Old avatars are removed first, so repeated binds replace the card's contents rather than
     * adding to them.
     */
    public final void bindUsers(JsonArray users) {
        peopleList.removeAllViews();
        // Caps the avatars at seven. Each element must be a JSON object with string
        // "profile_picture" and "id" fields.
        for (int i = 0; i < Math.min(users.size(), 7); i++) {
            // Each entry is a suggested user
            final JsonObject userJson = (JsonObject) users.get(i);
            final View userBubble = LayoutInflater.from(getContext()).inflate(R.layout.chat_request_user_bubble, null);
            final CircularImageView userImage = (CircularImageView) userBubble.findViewById(R.id.user_pic);
            userImage.setBorderWidth(2);
            peopleList.addView(userBubble);
            ImageLoader.loadImage(getContext(), userJson.get("profile_picture").getAsString(), userImage);
            // Each avatar gets its own listener instead of the card's. userJson is captured per
            // iteration, so each avatar opens its own user.
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profile = new Intent(getContext(), UserProfileActivity.class);
                    // The id is read from the captured JSON only when tapped, and passed as
                    // "argUserID".
                    profile.putExtra("argUserID", userJson.get("id").getAsString());
                    getContext().startActivity(profile);
                }
            });
        }
    }
}
