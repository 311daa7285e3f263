package com.fenroza.app.features.polls;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.fenroza.app.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fills the filter popup with one card per followed topic. Each card is tagged with its topic id,
 * which toggleTopic reads back. Cards for topics already selected show the tick; the others are
 * grayscale. Each popup is freshly inflated, so the list starts empty. On failure the popup stays
 * empty.
 */
final class PollsActivity$4 implements Callback {
	final PollsActivity activity;

	PollsActivity$4(PollsActivity pollsActivity) {
		this.activity = pollsActivity;
	}

	@Override
	public void success(Object o, Response response) {
		JsonArray topics = ((JsonElement) o).getAsJsonObject().getAsJsonArray("topics");
		for (int i = 0; i < topics.size(); i++) {
			
			LayoutInflater inflator = LayoutInflater.from(this.activity);
			View filterCardView = inflator.inflate(R.layout.cardview_interest_filter, null, false);
			JsonObject topicJObject = topics.get(i).getAsJsonObject();
			String imageUrl = topicJObject.get("image").getAsString(), 
					topicName = topicJObject.get("topic").getAsString();
		
			String topicId = topicJObject.get("id").getAsString();
			if (this.activity.filterListLayout.findViewWithTag(topicId) != null) {
				continue;
			}
			filterCardView.setTag(topicId);
			
			ColorMatrix colorMatrix = new ColorMatrix();
	        colorMatrix.setSaturation(0);
	        final ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(colorMatrix);
			
			ImageView topicImageView = (ImageView) filterCardView.findViewById(R.id.feed_filter_topic_image);
			ImageLoader.loadImage(this.activity, imageUrl, topicImageView);
			if(this.activity.selectedTopics.contains(topicId)){
				filterCardView.findViewById(R.id.tick_mark).setVisibility(View.VISIBLE);
			} else {
				topicImageView.setColorFilter(grayscaleFilter);
			}	
			
			((TextView) filterCardView.findViewById(R.id.feed_filter_topic_name)).setText(topicName);
			filterCardView.setOnClickListener(new PollsActivity$4$1(this));
			this.activity.filterListLayout.addView(filterCardView);
		}

	}

	@Override
	public void failure(RetrofitError error) {
	}
}
