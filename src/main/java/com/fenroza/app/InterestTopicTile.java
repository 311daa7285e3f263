/*
 * A tappable tile for one interest topic that follows or unfollows the topic on the server. The
 * adapter assigns topic and sets the visible state. A tap flips the icons and grayscale filter
 * right away and then sends the request. The callbacks then either store the new state in the
 * topic repository and notify the list listener with the server's topic count, or roll the tile
 * back. Unfollowing is refused for the topic whose id equals lockedTopicId, and also when the
 * listener reports five or fewer selected topics.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.custom.widgets.TopicTileImageView;
import com.fenroza.app.datamodel.Topic;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class InterestTopicTile extends LinearLayout implements View.OnClickListener {
	private InterestsListAdapter.InterestsListListener listener;
	private Context      context;
	Topic        topic;

	public InterestTopicTile(Context context) {
		super(context);
		this.context = context;
        View inflate = LayoutInflater.from(context).inflate(R.layout.cardview_topic, this);
        titleView = (TextView) inflate.findViewById(R.id.text);
        pictureView = (TopicTileImageView) inflate.findViewById(R.id.picture);
        selectedIcon = (ImageView) inflate.findViewById(R.id.selectedIcon);
        unselectedIcon = (ImageView) inflate.findViewById(R.id.unselectedIcon);
        // A zero-saturation color matrix turns the picture gray; it is applied to topics that
        // aren't followed and removed for followed ones.
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(0);
        grayscaleFilter = new ColorMatrixColorFilter(saturationMatrix);
        inflate.findViewById(R.id.topic_layout).setOnClickListener(this);
	}

	TextView                   titleView;
	TopicTileImageView         pictureView;
	ImageView selectedIcon, unselectedIcon;
	ColorMatrixColorFilter     grayscaleFilter;
	private static Toast toast;

	/**
	 * Shared by all tiles, so a new message cancels the one still showing instead of queuing
	 * behind it.
	 */
	private static void showToast(Context context, String msg) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Sets the topic's following flag and, while the tile still shows that topic, its icons and
	 * picture.
	 */
	private void showFollowing(Topic t, boolean following) {
		t.isFollowing = following;
		// Tiles are recycled by the adapter, so by the time a callback runs this tile may show
		// another topic; the flag is still set on the original topic but the views are left alone.
		if (t != topic) {
			return;
		}
		selectedIcon.setVisibility(following ? VISIBLE : INVISIBLE);
		unselectedIcon.setVisibility(following ? INVISIBLE : VISIBLE);
		pictureView.setColorFilter(following ? null : grayscaleFilter);
	}

	/**
	 * Compared against the parsed topic id; Integer.parseInt throws NumberFormatException if the
	 * id isn't numeric.
	 */
	private int lockedTopicId = 10;

    @Override public final void onClick(View v) {

        if (v.getId() == R.id.topic_layout) {
            // Captured because the callbacks run later, when topic may already have been replaced
            // by the adapter.
            final Topic clickedTopic = topic;
            if (topic.isFollowing) {
                if (lockedTopicId == Integer.parseInt(topic.id)) {
                    showToast(getContext(), topic.title + " can't be unfollowed");
                    return;
                }
                // With exactly 5 selected the tap is refused; with 6 it goes ahead and leaves 5.
                if (listener.getSelectedCount() <= 5) {
                    showToast(getContext(), "You need to pick at least 5");
                    return;
                }

                // The UI is restored when the unfollow status check fails or the request fails.
                showFollowing(topic, false);

                ApiClient.getMainService().unfollowTopic(topic.id, new Callback() {

                    @Override
                    public void success(Object o, Response response) {
                        JsonElement apiResponse = (JsonElement) o;
                        // On a passing status the server's number_of_topics becomes the total
                        // passed to the listener and the repository copy is updated; a failing
                        // status only reverts the tile.
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            JsonObject body = apiResponse.getAsJsonObject();
                            int numLike = body.get("number_of_topics").getAsInt();
                            clickedTopic.isFollowing = false;
                            TopicRepository.getInstance(getContext()).updateFollowing(clickedTopic);
                            listener.onTopicFollowChanged(numLike, clickedTopic.id, false);
                        } else {
                            showFollowing(clickedTopic, true);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        showFollowing(clickedTopic, true);
                        showToast(getContext(), "Couldn't unfollow " + clickedTopic.title);
                    }
                });

            } else {
                // Following uses the same optimistic pattern, with no count check before the
                // request.
                showFollowing(topic, true);

                ApiClient.getMainService().followTopic(topic.id, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        JsonElement apiResponse = (JsonElement) o;
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            JsonObject body = apiResponse.getAsJsonObject();
                            int numLike = body.get("number_of_topics").getAsInt();

                            clickedTopic.isFollowing = true;
                            TopicRepository.getInstance(getContext()).updateFollowing(clickedTopic);
                            listener.onTopicFollowChanged(numLike, clickedTopic.id, true);
                        } else {
                            showFollowing(clickedTopic, false);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        showFollowing(clickedTopic, false);
                        showToast(getContext(), "Couldn't follow " + clickedTopic.title);
                    }
                });

            }
        }
    }

	public void setInterestsListAdapterListener(InterestsListAdapter.InterestsListListener listener) {
		this.listener = listener;
	}
}
