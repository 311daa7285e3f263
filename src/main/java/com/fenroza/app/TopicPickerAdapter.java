/*
 * Lists topics for a ListView, each with a title and an image, and marks the tapped one with a
 * tick. A tap records the row position, redraws the list so only that row is ticked, and passes
 * the topic to the subclass's onTopicClicked.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.TopicTileImageView;
import com.fenroza.app.datamodel.Topic;
import com.rove.travel.app.R;

import java.util.List;

public abstract class TopicPickerAdapter extends BaseAdapter {

    public List<Topic> topics;
    /**
     * The row showing the tick; -1 means no row is ticked.
     */
    private int selectedPosition = -1;

    Context context;

    public TopicPickerAdapter(Context context, List<Topic> topics) {
        this.context = context;
        this.topics = topics;
    }

    final class TopicPickerItemView extends LinearLayout implements View.OnClickListener {

        TextView titleView;
        View tickView;
        TopicTileImageView imageView;
        /**
         * Reassigned in every getView call, so a recycled view reports the row it currently shows.
         */
        int position;

        public TopicPickerItemView(Context context) {
            super(context);
            final View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.cardview_interest_picker, this);

            titleView = (TextView) itemView.findViewById(R.id.fragment_feed_create_post_topic_popup_name);
            imageView = (TopicTileImageView) itemView.findViewById(R.id.fragment_feed_create_post_topic_popup_Image);
            tickView = findViewById(R.id.fragment_feed_create_post_topic_popup_tick_mark);
            itemView.findViewById(R.id.topic_layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.topic_layout) {
                // Stores the position before notifyDataSetChanged, so the redraw moves the tick to
                // this row only.
                selectedPosition = position;
                notifyDataSetChanged();
                onTopicClicked(topics.get(position));
            }
        }
    }

    public abstract void onTopicClicked(Topic topic);

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        TopicPickerItemView topicPickerItemView = null;
        // With a single view type, every recycled view was made here, so the cast holds.
        if (convertView != null) {
            topicPickerItemView = (TopicPickerItemView) convertView;
        } else {
            topicPickerItemView = new TopicPickerItemView(context);
        }
        topicPickerItemView.position = i;
        final Topic topic = topics.get(i);
        topicPickerItemView.titleView.setText(topic.title);
        topicPickerItemView.imageView.loadImage(topic.id, topic.imageUrl);
        // For example, after row 2 is tapped, only getView(2) shows the tick.
        topicPickerItemView.tickView.setVisibility(i == selectedPosition?View.VISIBLE:View.GONE);
        return topicPickerItemView;
    }
}
