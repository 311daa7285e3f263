/*
 * A card for one person invited to an event that inflates its own layout and exposes its picture,
 * name and status views for the caller to fill; a tap opens UserProfileActivity for userId.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

/**
 * One person invited to an event: picture, name and answer. A tap opens their profile.
 */
public class InvitedPersonCardView extends LinearLayout implements View.OnClickListener {
    /**
     * Not set here; a tap sends it as the "argUserID" extra even while it is still null.
     */
    public String userId;
    public final ImageView pictureView;
    public final TextView nameView;
    public final TextView statusView;

    public InvitedPersonCardView(Context context) {
        super(context);
        // Inflating with this as the root attaches the layout under the card, which lets the
        // findViewById calls below find its views.
        LayoutInflater.from(context).inflate(R.layout.cardview_invited_person, this);
        pictureView = (ImageView) findViewById(R.id.invited_person_picture);
        nameView = (TextView) findViewById(R.id.invited_person_name);
        statusView = (TextView) findViewById(R.id.invited_person_status);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        getContext().startActivity(new Intent(getContext(), UserProfileActivity.class).putExtra("argUserID", userId));
    }
}
