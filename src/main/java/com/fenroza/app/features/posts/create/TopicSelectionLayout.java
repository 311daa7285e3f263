/*
 * Builds a topic picker in code: a padded header text stacked over a list, both full width.
 * Tapping the header toggles the list. setTopics installs an adapter whose click handler writes
 * the chosen title into the header, collapses the list and reports the topic. Every open or close
 * goes through setExpanded, which stores the flag the header toggle reads and notifies the
 * listener. Set the listener before setTopics, or the opening that setTopics triggers goes
 * unreported.
 */
package com.fenroza.app.features.posts.create;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.app.TopicPickerAdapter;
import com.fenroza.app.datamodel.Topic;
import com.rove.travel.app.R;

import java.util.List;

/**
 * Picks one interest: a header showing the chosen topic, which opens and closes the list of
 * topics beneath it.
 */
public class TopicSelectionLayout extends LinearLayout {

    /**
     * A host gets the picked topic and every change in whether the list is shown.
     */
    public interface TopicSelectionListener {
        void onTopicSelected(Topic topic);

        void onExpandedChanged(boolean expanded);
    }

    private TopicSelectionListener listener;
    private final TextView selectedView;
    private final ListView topicList;
    /**
     * The header tap flips this flag, not the list's current visibility.
     */
    private boolean expanded;

    public TopicSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        selectedView = new TextView(context);
        selectedView.setText(R.string.choose_interest);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        selectedView.setPadding(padding, padding, padding, padding);
        addView(selectedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        topicList = new ListView(context);
        addView(topicList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        selectedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
    }

    public void setOnTopicSelectedListener(TopicSelectionListener listener) {
        this.listener = listener;
    }

    /** Shows topics in the list, opened. */
    public void setTopics(List<Topic> topics) {
        // Each call builds a new adapter that replaces any earlier one.
        topicList.setAdapter(new TopicPickerAdapter(getContext(), topics) {
            @Override
            public void onTopicClicked(Topic topic) {
                // The header and list update before the listener runs, so onExpandedChanged(false)
                // arrives before onTopicSelected.
                selectedView.setText(topic.title);
                setExpanded(false);
                if (listener != null) {
                    listener.onTopicSelected(topic);
                }
            }
        });
        setExpanded(true);
    }

    /**
     * GONE lets the collapsed list take no space, and the listener is told even when the value is
     * unchanged.
     */
    void setExpanded(boolean expanded) {
        this.expanded = expanded;
        topicList.setVisibility(expanded ? VISIBLE : GONE);
        if (listener != null) {
            listener.onExpandedChanged(expanded);
        }
    }
}
