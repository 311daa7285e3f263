/*
 * RecyclerView adapter that shows a JsonArray of user objects as ExpandableCardView items with a
 * single view type. Binding resets each recycled card's expand state, then fills every field
 * straight from the item JSON, and the getters expect keys such as is_verified, distance and
 * people_to_meet to be present. A missing match score is fetched from the API and written back
 * into the item object, so later binds of the same item skip the request. appendItems extends the
 * current array, setItems replaces it, and both refresh the whole list.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.User;
import com.rove.travel.app.R;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class PeopleDiscoveryAdapter extends BaseRecyclerAdapter {
	protected Context context;
	public JsonArray items;

	/**
	 * The item view is the card itself, so onCreateItemViewHolder must pass an ExpandableCardView.
	 */
	final class PeopleCardHolder extends RecyclerView.ViewHolder {
		ExpandableCardView card;

		public PeopleCardHolder(View itemView) {
			super(itemView);
			card = (ExpandableCardView) itemView;
		}

	}

	public PeopleDiscoveryAdapter(Context context, JsonArray items) {
		this.context = context;
		this.items = items;
	}

	@Override
	protected final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
		final ExpandableCardView card = ((PeopleCardHolder) holder).card;
		final JsonObject data = (JsonObject) items.get(position);
		card.userData = data;
		User user = new User(data);
		card.userId = user.id;

		// A recycled card may still hold another item's collapsed ratio or expanded flag, so both
		// are reset to the full 0.99 ratio and false before binding.
		card.proportionLayout.setRatio(0.99f);
		card.proportionLayout.requestLayout();
		card.expanded = false;

		boolean isVerified = data.get("is_verified").getAsBoolean();
		card.verifiedTag.setVisibility(isVerified ? View.VISIBLE : View.GONE);

		card.userName.setText(user.firstName + " " + user.lastName);

		String imageUrl = data.get("profile_picture_large").getAsString();
		// An empty URL sets a transparent resource instead, so the previous user's picture does
		// not stay on the card.
		if (imageUrl.length() > 0) {
			ImageLoader.loadImage(card.getContext(), imageUrl, card.profilePicture);
		} else {
			card.profilePicture.setImageResource(R.color.transparent);
		}

		// Only male and female map to a letter; any other value leaves it empty. A 24-year-old
		// male reads M 24, followed by the location, and an unmapped gender makes the text start
		// with a space.
		String gender = "";
		if ("male".equals(user.gender)) {
			gender = "M";
		} else if ("female".equals(user.gender)) {
			gender = "F";
		}
		card.userDetail.setText(gender + " " + user.age + ", " + user.location);

		// The same two-key check that updateMatchScore uses decides between drawing the stored
		// score and fetching one.
		if (data.has("calculated_percentage_match") && !(data.get("calculated_percentage_match") instanceof JsonNull)
		    && data.has("percentage_match_topic") && !(data.get("percentage_match_topic") instanceof JsonNull)) {
			card.updateMatchScore();
		} else {
			// The match score is not part of the item yet, so fetch it for this user.
			ApiClient.getMainService().getOverallMatch(card.userId, new Callback() {
				@Override
				public final void success(Object o, Response response) {
					JsonElement apiResponse = (JsonElement) o;
					JsonObject jsonObject = apiResponse.getAsJsonObject();
					if (ApiClient.checkStatusPass(apiResponse, response)) {
						JsonObject topicObj = jsonObject.getAsJsonObject("topic");
						data.addProperty("calculated_percentage_match", jsonObject.get("percentage_match").getAsFloat());
						data.add("percentage_match_topic", topicObj);
						card.updateMatchScore();
					}
				}

				@Override
				public final void failure(RetrofitError error) {

				}
			});
		}

		StringBuilder workAndCollege = new StringBuilder("");

		// Work takes priority; education shows only when the work name is empty, and the line is
		// hidden when both are empty.
		if (data.get("work_name").getAsString().length() > 0) {
			workAndCollege.append(data.get("work_name").getAsString());
		} else if (data.get("education_name").getAsString().length() > 0) {
			workAndCollege.append(data.get("education_name").getAsString());
		}

		if (!TextUtils.isEmpty(workAndCollege)) {
			card.collegeName.setText(workAndCollege);
			card.collegeName.setVisibility(View.VISIBLE);
		} else {
			card.collegeName.setVisibility(View.GONE);
		}

		int distance = data.get("distance").getAsInt();
		// A distance of 0 hides the whole distance view rather than showing 0 with the unit.
		if (distance > 0) {
			card.distance.setText(distance + " " + UserPreferences.getDistanceUnit());
			card.findViewById(R.id.view_distance).setVisibility(View.VISIBLE);
		} else {
			card.findViewById(R.id.view_distance).setVisibility(View.GONE);
		}

		String status = data.get("status").getAsString().trim();
		boolean isDefaultStatus = data.get("is_status_default").getAsBoolean();
		card.userStatus.setText(status);
		// The status text is always set, but its container shows only when is_status_default is
		// false.
		card.findViewById(R.id.user_status_container).setVisibility(isDefaultStatus ? View.GONE : View.VISIBLE);

		// A recycled card keeps its old tiles, so the flow is emptied before new ones are added.
		card.peopleToMeetFlow.removeAllViews();
		JsonArray peopleToMeet = data.getAsJsonArray("people_to_meet");
		int count = peopleToMeet.size();
		if (count > 0) {
			StringBuilder peopleToMeetBuilder = new StringBuilder("");
			final int textColor = Color.parseColor("#666666");
			for (int i = 0; i < count; i++) {
				SuggestionToMeet peopleModel = new SuggestionToMeet((JsonObject) peopleToMeet.get(i));
				WhomToMeetTile peopleTile = new WhomToMeetTile(card.getContext()) {
					@Override
					public final void onSelectionChanged(WhomToMeetTile sender, boolean isSelected) {

					}
				};
				peopleTile.setColors(R.drawable.whom_to_meet_tile_bg_f3f3f3, R.drawable.whom_to_meet_tile_bg_f3f3f3, textColor,
				                     textColor);
				peopleTile.setCardHeight(20);
				peopleTile.setTextSize(12);
				peopleTile.setSpacing(2);
				peopleTile.bind(peopleModel);
				peopleTile.setDisabled(true);
				// Tiles are added only while getRows returns at most 2, so later entries are
				// dropped once the flow grows past that. Every entry is still parsed and bound.
				if (card.peopleToMeetFlow.getRows() <= 2) {
					card.peopleToMeetFlow.addView(peopleTile);
				}
			}
			// commonOptionText gets ...more whenever any entry exists, then is hidden below
			// whatever its content.
			if (count > 0) {
				peopleToMeetBuilder.append("...more");
			}
			card.commonOptionText.setText(peopleToMeetBuilder);
		} else {
			card.commonOptionText.setText("");
		}
		card.commonOptionText.setVisibility(View.GONE);

		card.setOnlieStatus(data.get("is_online").getAsBoolean());

		ImageView thanksIcon = (ImageView) card.findViewById(R.id.imageview_thanks_icon);
		ImageView likesIcon = (ImageView) card.findViewById(R.id.imageview_likes_icon);
		ImageView favouritesIcon = (ImageView) card.findViewById(R.id.imageview_views_icon);
		TextView thanksCount = (TextView) card.findViewById(R.id.textview_thanks_count);
		TextView likesCount = (TextView) card.findViewById(R.id.textview_likes_count);
		TextView favouritesCount = (TextView) card.findViewById(R.id.textview_views_count);
		String thanks = data.get("total_thanks").getAsString();
		String likes = data.get("total_likes").getAsString();
		String favourites = data.get("total_favourites").getAsString();
		thanksCount.setText(thanks);
		likesCount.setText(likes);
		favouritesCount.setText(favourites);

		// Counts are compared as strings, so only the exact text 0 picks the zero-state icon.
		if ("0".equals(thanks)) {
			thanksIcon.setImageResource(R.drawable.discover_people_card_thanks_zero);
		} else {
			thanksIcon.setImageResource(R.drawable.discover_people_card_thanks_default);
		}
		if ("0".equals(likes)) {
			likesIcon.setImageResource(R.drawable.discover_people_card_likes_zero);
		} else {
			likesIcon.setImageResource(R.drawable.discover_people_card_likes_default);
		}
		if ("0".equals(favourites)) {
			favouritesIcon.setImageResource(R.drawable.discover_people_card_favorite_zero);
		} else {
			favouritesIcon.setImageResource(R.drawable.discover_people_card_favorite_default);
		}

		final View statsLayout = card.findViewById(R.id.ll_stats_layout);
		final View viewProfileAction1 = card.findViewById(R.id.ll_view_profile_action1);
		final View viewProfileAction2 = card.findViewById(R.id.ll_view_profile_action2);
		// When all three counts are 0, the stats row is replaced by the second view-profile
		// action; otherwise the stats row shows and that action hides.
		if ("0".equals(thanks) && "0".equals(likes) && "0".equals(favourites)) {
			statsLayout.setVisibility(View.GONE);
			viewProfileAction2.setVisibility(View.VISIBLE);
		} else {
			statsLayout.setVisibility(View.VISIBLE);
			viewProfileAction2.setVisibility(View.GONE);
		}
	}

	@Override
	protected final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		ExpandableCardView cardView = new ExpandableCardView(context);
		// The card is built in code rather than inflated into the parent, so full-width,
		// wrap-content params are set here.
		cardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new PeopleCardHolder(cardView);
	}

	@Override
	public final int getContentItemCount() {
		return this.items.size();
	}

	@Override
	protected final int getContentItemViewType(int position) {
		return 0;
	}

	public final void appendItems(JsonArray items) {
		// Adds in place to the array the adapter already holds, which is the object passed to the
		// constructor or to setItems, then refreshes every row rather than just the new range.
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public final void setItems(JsonArray items) {
		this.items = items;
		notifyDataSetChanged();
	}
}
