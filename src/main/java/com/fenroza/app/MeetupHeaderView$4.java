package com.fenroza.app;

import android.view.View;

import com.rove.travel.app.R;

/** The meetup's picture has loaded: it shows, under a gradient that keeps the title readable. */
public final class MeetupHeaderView$4 extends ImageLoadCallback {
    final MeetupHeaderView header;

    public MeetupHeaderView$4(MeetupHeaderView header) {
        this.header = header;
    }

    @Override
    public void onSuccess() {
        header.meetupImage.setVisibility(View.VISIBLE);
        header.findViewById(R.id.linearlayout_feed_meetup_image_gradient).setVisibility(View.VISIBLE);
    }
}
