package com.fenroza.app.features.polls;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;

import com.rove.travel.app.R;

final class PollsActivity$6 implements View.OnClickListener {
	final PollsActivity activity;

	PollsActivity$6(PollsActivity pollsActivity) {
        this.activity = pollsActivity;
    }

	/**
	 * Reset clears the selection and makes the cards look unselected, then updates the done icon
	 * against the snapshot. Polls are not reloaded until done is pressed.
	 */
	@Override
	public void onClick(View v) {
        this.activity.selectedTopics.clear();
        if (this.activity.filterListLayout.getChildCount() != 0) {
            for (int i = 0; i < this.activity.filterListLayout.getChildCount(); i++) {
                View filterCard = this.activity.filterListLayout.getChildAt(i);
                ImageView topicImageView = (ImageView) filterCard.findViewById(R.id.feed_filter_topic_image);
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);
                topicImageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                View tickView = filterCard.findViewById(R.id.tick_mark);
                tickView.animate().alpha(0);
                tickView.setVisibility(View.INVISIBLE);
            }
        }
        this.activity.hasFilterChanged();
    }
}
