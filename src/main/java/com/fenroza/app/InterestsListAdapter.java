/*
 * Supplies interest topic tiles to a list, optionally preceded by plain header rows. Positions
 * below headerCount get a freshly inflated header with minimumHeaderHeight. Later positions map to
 * topics[position - headerCount]. A tile the list passes back is reused, with its listener, topic,
 * title, image and follow styling reset each time.
 */
package com.fenroza.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenroza.app.datamodel.Topic;
import com.rove.travel.app.R;

import java.util.List;

public final class InterestsListAdapter extends BaseAdapter {
	Context  context;
	private List<Topic> topics;
	private final String TAG = "InterestsListAdapter";

	/**
	 * Implemented by the screen holding the list. Tiles report follow changes with the server's
	 * total, and ask for the current selected count before allowing an unfollow.
	 */
	public interface InterestsListListener {
		void onTopicFollowChanged(int total, String topicId, boolean flag);

		int getSelectedCount();
	}

	private InterestsListListener listener;
	int minimumHeaderHeight = 0;

	private int headerCount = 0;

	public InterestsListAdapter(Context context, List<Topic> topics, InterestsListListener listener) {
		super();
		this.context = context;
		this.topics = topics;
		this.listener = listener;
	}

	@Override public final int getCount() {
		return headerCount + topics.size();
	}

	@Override public final Object getItem(int position) {
		return topics.get(position - headerCount);
	}
	@Override @TargetApi(Build.VERSION_CODES.LOLLIPOP) public final View getView(int position, View convertView, ViewGroup parent) {
		InterestTopicTile tile;

        if (position < headerCount) {

            View view = LayoutInflater.from(context).inflate(R.layout.view_fake_header, null);
            view.setMinimumHeight(minimumHeaderHeight);
            return view;
        }

        if (convertView != null) {
            // The cast holds because getItemViewType puts headers and tiles in separate types, so
            // a recycled view is only offered back for the same type.
            tile = (InterestTopicTile) convertView;
        } else {
            tile = new InterestTopicTile(context);
        }

        tile.setInterestsListAdapterListener(this.listener);
        // For example, with headerCount 1, position 3 shows topics.get(2).
        tile.topic = topics.get(position-headerCount);
        tile.titleView.setText(tile.topic.title);
        tile.pictureView.loadImage(tile.topic.id, tile.topic.imageUrl);
        if (tile.topic.isFollowing) {
            tile.selectedIcon.setVisibility(View.VISIBLE);
            tile.unselectedIcon.setVisibility(View.INVISIBLE);
            tile.pictureView.setColorFilter(null);
        } else {
            tile.selectedIcon.setVisibility(View.INVISIBLE);
            tile.unselectedIcon.setVisibility(View.VISIBLE);
            tile.pictureView.setColorFilter(tile.grayscaleFilter);
        }

        return tile;
    }

    @Override public final int getItemViewType(int position) {

        if (position < headerCount) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override public final long getItemId(int position) {
        return 0;
    }

    @Override public final int getViewTypeCount() {
        return 2;
    }
}
