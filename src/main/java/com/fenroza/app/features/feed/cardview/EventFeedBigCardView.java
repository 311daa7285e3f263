/*
 * Builds a large feed card for one event. The Event constructor inflates the layout, loads the
 * poster, and fills in title, location, topic colour and label, and a status-dependent time. A tap
 * on the card opens EventDetailActivity with the event's id and the event itself. The AttributeSet
 * constructor only inflates and binds views and leaves event null, so taps do nothing for cards
 * built that way.
 */
package com.fenroza.app.features.feed.cardview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.datamodel.Event;
import com.fenroza.app.features.events.details.EventDetailActivity;
import com.rove.travel.app.R;

public class EventFeedBigCardView extends FrameLayout implements View.OnClickListener {

    private ImageView posterView;
    private TextView titleView;
    private TextView locationView;
    private TextView topicView;
    private TextView dayView;
    private TextView timeView;
    private Event event;

    public EventFeedBigCardView(Context context, Event event) {
        super(context);
        this.event = event;
        LayoutInflater.from(context).inflate(R.layout.cardview_event_feed_card_big, this);
        bindViews();

        this.event = event;
        ImageLoader.loadImage(getContext(), event.posterUrl, posterView);

        titleView.setText(event.title);
        locationView.setText(event.location);
        // The "a2" prefix turns the topic's colour code into an 8-digit #AARRGGBB string with
        // alpha 0xa2 (162 of 255). For example, colorCode "3366ff" gives "#a23366ff".
        // Color.parseColor throws if the result is not a valid colour string.
        topicView.setBackgroundColor(Color.parseColor("#a2" + event.topic.colorCode));
        topicView.setText(event.topic.title);

        String time;
        String status = DateTimeUtils.eventStatusLabel(event.startTime, event.endTime);
        // When the status label is "Ended", it is drawn in red next to the start time formatted by
        // formatDayMonth. Any other label is drawn in white next to the start time formatted by
        // formatTimeOfDay.
        if ("Ended".equals(status)) {
            time = DateTimeUtils.formatDayMonth(event.startTime);
            dayView.setTextColor(Color.parseColor("#ff2d55"));
        } else {
            dayView.setTextColor(Color.parseColor("#ffffff"));
            time = DateTimeUtils.formatTimeOfDay(event.startTime);
        }
        dayView.setText(status);
        timeView.setText(time);
    }

    public EventFeedBigCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.cardview_event_feed_card_big, this);
        bindViews();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Both checks guard the navigation: the view id must be event_card, and a null event (XML
        // constructor) turns the tap into a no-op.
        if (viewId != R.id.event_card || event == null) {
            return;
        }
        Context context = getContext();
        Intent intent = new Intent(context, EventDetailActivity.class);
        intent.putExtra("event_id", event.id);
        intent.putExtra("eventModel", event);
        context.startActivity(intent);
    }

    /**
     * Must run after inflation, because findViewById looks up children of the inflated layout. It
     * also registers this view as the click listener of event_card.
     */
    private void bindViews() {
        posterView = (ImageView) findViewById(R.id.event_poster);
        titleView = (TextView) findViewById(R.id.event_title);
        locationView = (TextView) findViewById(R.id.event_location);
        topicView = (TextView) findViewById(R.id.event_topic);
        dayView = (TextView) findViewById(R.id.event_day);
        timeView = (TextView) findViewById(R.id.event_time);
        View card = findViewById(R.id.event_card);
        card.setOnClickListener(this);
    }
}
