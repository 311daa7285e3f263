package com.fenroza.app;

import android.view.View;

import com.rove.travel.app.R;

/** The preview picture has loaded: it shows until the full picture replaces it. */
public final class MeetupHeaderView$5 extends ImageLoadCallback {
    final MeetupHeaderView header;

    public MeetupHeaderView$5(MeetupHeaderView header) {
        this.header = header;
    }

    @Override
    public void onSuccess() {
        header.meetupImage.setVisibility(View.VISIBLE);
        header.findViewById(R.id.linearlayout_feed_meetup_image_gradient).setVisibility(View.VISIBLE);
    }
}
