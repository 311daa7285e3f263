/*
 * Shows a compact preview of pending chat requests: up to five requester avatars, then a bubble
 * with the total count. Tapping anywhere on it opens ChatRequestListActivty with that count.
 * bindRequests must run first, or the count sent is 0.
 */
package com.fenroza.app.features.chat;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenroza.app.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.OverlappingQueueLayout;
import com.fenroza.app.datamodel.User;
import com.rove.travel.app.R;

import java.util.ArrayList;

public class ChatRequestListHeader extends FrameLayout implements View.OnClickListener{
    OverlappingQueueLayout peopleList;
    /**
     * The total given to bindRequests, not the number of avatars; passed on as "keyRequestCount".
     */
    int requestCount = 0;

    public ChatRequestListHeader(Context context) {
        super(context);
        initView(context);
    }

    public ChatRequestListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChatRequestListHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    public void onClick(View v) {
        getContext().startActivity(new Intent(getContext(), ChatRequestListActivty.class).putExtra("keyRequestCount", requestCount));
    }

    /**
     * Every constructor ends here. The people list, the show-all action, the view itself and each
     * avatar all route to the same onClick.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.caht_request_list_header, this);
        peopleList = (OverlappingQueueLayout) findViewById(R.id.people_list);
        peopleList.setOnClickListener(this);
        // The overlap between bubbles is a pixel size read from a dimen resource.
        peopleList.setOverlap(getResources().getDimensionPixelSize(R.dimen.vertical_margin_8dp));
        findViewById(R.id.action_show_all).setOnClickListener(this);
	    this.setOnClickListener(this);
    }

	public int getRequestsCount() {
		return requestCount;
	}

    /**
     * The count is independent of the array size. With 3 entries and count 12, three avatars and a
     * "12" bubble are shown. Old views are cleared first, so binding again does not stack bubbles.
     */
    public final void bindRequests(JsonArray requests, int count) {
        this.requestCount = count;
        ArrayList<User> users = new ArrayList<User>();
        peopleList.removeAllViews();
        // Caps the avatars at five: 8 requests use indices 0 to 4. Each element must be a JSON
        // object holding a "user" object.
        for (int i = 0; i < Math.min(requests.size(), 5); i++) {
            // Extract User from requests
            final JsonObject requestJson = (JsonObject) requests.get(i);
            User user = new User(requestJson.getAsJsonObject("user"));
            users.add(user);
        }
        for (User user : users) {
            // Inflated with no parent, so the bubble gets its layout params from addView.
            final View userBubble = LayoutInflater.from(getContext()).inflate(R.layout.chat_request_user_bubble, null);
            CircularImageView userImage = (CircularImageView) userBubble.findViewById(R.id.user_pic);
            userImage.setBorderWidth(2);
            userImage.setOnClickListener(this);
            peopleList.addView(userBubble);
            ImageLoader.loadImage(getContext(), user.profilePicture, userImage);
        }

        // Add total request count bubble
        final View remainingCountView = LayoutInflater.from(getContext()).inflate(R.layout.user_request_count_view, null);
        ((TextView) remainingCountView.findViewById(R.id.requests_count)).setText(String.valueOf(count));
        // Added last, so the count bubble always sits after the avatars, centered vertically.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        peopleList.addView(remainingCountView, params);
    }
}
