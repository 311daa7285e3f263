/*
 * Supplies list rows for the users held in the public users field. It builds each row in code the
 * first time and reuses it when the list hands back a recycled view. getView fills the row from
 * the user at that position: the first name goes into the text, and Picasso loads the picture URL
 * fitted and centre-cropped into the square. getCount, getItem and getUser all read the same list.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.datamodel.User;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of the users a mention can name, each with the user's picture and first name, 44 dp tall.
 */
public final class MentionUserAdapter extends BaseAdapter {
    /**
     * Public and reassignable, and every method reads it directly, so positions index whatever
     * list is held at the time of the call.
     */
    public List<User> users;
    private final Context context;

    public MentionUserAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    public User getUser(int position) {
        return users.get(position);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points at a different user once the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Sizes are in dp times the screen density: at density 2.0 the row is 88 px tall, the
        // picture 64 px square and the padding 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        // A recycled row is assumed to be one built here, because the binding below relies on
        // child 0 being the picture and child 1 the name.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));
            int pad = (int) (8 * density);
            row.setPadding(pad, 0, pad, 0);
            ImageView picture = new ImageView(context);
            row.addView(picture, new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
            TextView name = new TextView(context);
            name.setPadding(pad, 0, 0, 0);
            row.addView(name);
        }
        User user = users.get(position);
        ((TextView) row.getChildAt(1)).setText(user.firstName);
        ImageView picture = (ImageView) row.getChildAt(0);
        if (user.profilePicture != null && !user.profilePicture.isEmpty()) {
            Picasso.with(context).load(user.profilePicture).fit().centerCrop().into(picture);
        } else {
            // On a recycled row a load still pending for the previous user could land after the
            // clear and show the wrong face; cancelling stops it.
            Picasso.with(context).cancelRequest(picture);
            picture.setImageDrawable(null);
        }
        return row;
    }
}
