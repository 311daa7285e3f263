package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenroza.app.features.meetups.MeetupsListActivity;
import com.rove.travel.app.R;

/**
 * Trailing card of the feed's meetup row: a tap opens the list of all meetups.
 */
public final class ActionCardView extends LinearLayout implements View.OnClickListener {

    public ActionCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cardview_meetups_action, this);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        getContext().startActivity(new Intent(getContext(), MeetupsListActivity.class));
    }
}
