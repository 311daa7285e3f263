/*
 * A compound bar that shows an online count and a row of overlapping avatars of users.
 * addOrUpdateUser keeps usersById in step with the queue layout: a new user's view is inserted at
 * the front, and a known user's view is detached and reinserted at the front. Avatar views come
 * from OnlineUserViewCache, which also receives the bar's click listener. The queue is capped at
 * five items unless setMaxItemCount changes it.
 */
package com.fenroza.app.features.posts.details;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.OnlineUserViewCache;
import com.fenroza.app.custom.widgets.OverlappingQueueLayout;
import com.fenroza.app.datamodel.User;
import com.rove.travel.app.R;

import java.util.HashMap;

public class OnlineUsersTopBar extends LinearLayout {

    public HashMap<String, User> usersById = new HashMap<>();
    public OverlappingQueueLayout queueLayout;
    TextView viewingTextView;
    TextView onlineCountView;
    public OnlineUserViewCache avatarAdapter;
    View rootView;

    public OnlineUsersTopBar(Context context) {
        super(context);
        init(context);
    }

    public OnlineUsersTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OnlineUsersTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as the parent attaches the layout's contents directly to this
        // LinearLayout.
        rootView = LayoutInflater.from(context).inflate(R.layout.post_online_users_top_layout, this);
        onlineCountView = (TextView) rootView.findViewById(R.id.online_user_count);
        onlineCountView.setTypeface(onlineCountView.getTypeface(), Typeface.BOLD);
        queueLayout = (OverlappingQueueLayout) rootView.findViewById(R.id.online_users_queue);
        queueLayout.setMaxItemCount(5);
        avatarAdapter = new OnlineUserViewCache();
    }

    public void setCurrentlyViewingText(String text){
        if (viewingTextView != null) {
            viewingTextView.setText(text);
        }
    }

    public void setMaxItemCount(int max){
        if (queueLayout != null) {
            queueLayout.setMaxItemCount(max);
        }
    }

    /**
     * The same listener handles taps on the bar and on each avatar view created after this call.
     */
    public void setClickListener(OnClickListener listener){
        this.setOnClickListener(listener);
        avatarAdapter.userClickListener = listener;
    }

    public void setOnlineUserCount(long count){
        if (onlineCountView != null) {
            onlineCountView.setText(String.valueOf(count));
        }
    }

    /**
     * Nothing in this class removes entries from usersById, so its size can exceed the number of
     * avatars the queue shows.
     */
    public final void addOrUpdateUser(User user) {
        if (!usersById.containsKey(user.id)) {
            usersById.put(user.id, user);
            queueLayout.addView(avatarAdapter.getOrCreateView(getContext(), user), 0);
        } else {
            // Move an already shown user to the front of the queue
            user = usersById.get(user.id);
            queueLayout.removeView(avatarAdapter.detachView(user));
            queueLayout.addView(avatarAdapter.getOrCreateView(getContext(), user), 0);
        }
    }

    public int getOnLineUserViewCount(){
        return usersById.size();
    }
}
