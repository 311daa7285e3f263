/*
 * Feeds an expandable list in which each topic row can open into rows of suggested people, both
 * built from TopicSuggestionItem groups. Topic rows with child items expand and collapse through
 * the base class, while a topic holding a single suggestion acts like a suggestion row itself. Any
 * suggestion tap collapses every group and hands the chosen TopicMeetPair to the public listener.
 */
package com.fenroza.app;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.TopicTileImageView;
import com.fenroza.app.datamodel.Topic;
import com.rove.travel.app.R;

import java.util.List;

public final class TopicListAdapter extends ExpandableAdapter {
    /**
     * The same list handed to the base class.
     */
    List<TopicSuggestionItem> items;

    public TopicListAdapter(List<TopicSuggestionItem> items) {
        super(items);
        this.items = items;
    }

    @Override
    public final ChildViewHolder createTopicHolder(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without a parent, so full-width layout params are set by hand.
        View topicCell = inflater.inflate(R.layout.topic_list_item, null);
        topicCell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TopicViewHolder viewHolder = new TopicViewHolder(topicCell);
        return viewHolder;
    }

    @Override
    public final ItemViewHolder createSubTopicHolder(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View subTopicCell = inflater.inflate(R.layout.layout_sub_topic, null);
        subTopicCell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        SubTopicViewHolder viewHolder = new SubTopicViewHolder(subTopicCell);
        return viewHolder;
    }

    @Override
    public final void bindTopic(ChildViewHolder childViewHolder, ItemGroup item) {
        TopicViewHolder holder = (TopicViewHolder) childViewHolder;;
        TopicSuggestionItem topicSuggestion = (TopicSuggestionItem) item;
        final Topic topic = topicSuggestion.topic;
        holder.item = topicSuggestion;
        // colorCode is stored without a leading '#', so "FF5722" becomes "#FF5722" before parsing.
        holder.imageBackground.setBackgroundColor(Color.parseColor("#"+topic.colorCode));
        holder.image.loadImage(topic.id, topic.imageUrl);
        // Only topics with child items show the drop-down arrow. Others show the single
        // suggestion's name instead of their own title, when they have one.
        if (topicSuggestion.hasItems()) {
            holder.dropDown.setVisibility(View.VISIBLE);
            // The arrow is set to 180 degrees for an expanded holder and 0 otherwise, matching the
            // holder's current state when it is rebound.
            holder.dropDown.setRotation(holder.expanded?180f:0f);
            holder.titleView.setText(topic.title);
        } else {
            holder.dropDown.setVisibility(View.GONE);
            if (topicSuggestion.singleSuggestion != null) {
                holder.titleView.setText(topicSuggestion.singleSuggestion.suggestion.name);
            } else {
                holder.titleView.setText(topic.title);
            }
        }
    }

    @Override
    public final void bindSubTopic(ItemViewHolder itemViewHolder, Object item) {
        SubTopicViewHolder holder = (SubTopicViewHolder) itemViewHolder;
        // Child items are TopicMeetPair entries, including the trailing "All" group entry.
        TopicMeetPair pair = (TopicMeetPair) item;
        holder.pair = pair;
        holder.titleView.setText(pair.suggestion.name);
    }

    final class SubTopicViewHolder extends ItemViewHolder implements View.OnClickListener {
        TopicMeetPair pair;
        TextView titleView;

        public SubTopicViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Collapses every group before reporting, so the list is closed when the listener
            // runs.
            TopicListAdapter.this.collapseAll();
            // listener is a public field and may be null; the tap then only collapses the list.
            if (listener != null) {
                listener.onSubTopicClicked(pair);
            }
        }
    }

    final class TopicViewHolder extends ChildViewHolder {
        View imageBackground;
        TopicTileImageView image;
        TextView titleView;
        View dropDown;
        TopicSuggestionItem item;

        public TopicViewHolder(View view) {
            super(view);
            imageBackground = view.findViewById(R.id.image_background);
            image = (TopicTileImageView) view.findViewById(R.id.image);
            titleView = (TextView) view.findViewById(R.id.title);
            dropDown = view.findViewById(R.id.drop_down);
        }

        @Override
        public void onExpansionToggled(boolean animate) {
            super.onExpansionToggled(animate);
            // Putting the pivot at the arrow's center makes it turn in place.
            dropDown.setPivotX(dropDown.getMeasuredWidth()/2);
            dropDown.setPivotY(dropDown.getMeasuredHeight()/2);
            // The animate flag picks the end angle: true turns the arrow to 0 degrees, false to
            // 180.
            dropDown.animate().setDuration(200).rotation(animate?0f:180f).start();
        }

        @Override
        public void onClick(View v) {
            // Expandable topics defer to the base class toggle. Others collapse everything and
            // report their single suggestion, and do nothing when there is no listener.
            if (item.hasItems()) {
                super.onClick(v);
            } else if (listener != null) {
                TopicListAdapter.this.collapseAll();
                if (item.singleSuggestion != null) {
                    listener.onSubTopicClicked(item.singleSuggestion);
                }
            }
        }
    }

    /**
     * Receives the suggestion chosen from a sub-topic row or from a single-suggestion topic row.
     */
    public interface OnSubTopicClickListener {
        public void onSubTopicClicked(TopicMeetPair pair);
    }

    public OnSubTopicClickListener listener;

}
