package com.fenroza.app.features.polls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the matched-users response. It shows a popup above the footer with up to three matched
 * users, their match percentage and a tap-through to each profile, and turns the back drop on.
 */
final class PollsActivity$13 implements Callback {
	final PollsActivity activity;

	PollsActivity$13(PollsActivity pollsActivity) {
		this.activity = pollsActivity;
	}

	@Override
	public void success(Object o, Response response) {
		JsonElement apiResponse = (JsonElement) o;
		JsonObject jsonResponse = apiResponse.getAsJsonObject();
		if (ApiClient.checkStatusPass(apiResponse, response)) {
			final JsonArray people = jsonResponse.getAsJsonArray("users");

			LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View popupView = inflater.inflate(R.layout.popup_people_network_update, null, false);
			int screenWidth = Math.round(this.activity.getResources().getDisplayMetrics().widthPixels);

			int popupWidth = ViewUtils.measureHeight(popupView);
			final PopupWindow popupWindow = new PopupWindow(popupView, screenWidth, popupWidth, true);
			popupWindow.setContentView(popupView);
			popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			// Unlike the filter popup, it is neither focusable nor outside-touchable, so taps
			// outside it do not dismiss it.
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(false);

			popupWindow.setAnimationStyle(R.style.CreatePostPopupAnimation);
			final View backDrop = this.activity.findViewById(R.id.back_drop);

			TextView seeAllText = (TextView) popupView.findViewById(R.id.match_popup_see_all);

			Button continueButton = (Button) popupView.findViewById(R.id.match_popup_continue);
			continueButton.setTransformationMethod(null);

			final TextView improvedMatchText = (TextView) popupView.findViewById(R.id.match_popup_improved_matches);

			CircularImageView toastUser1 = (CircularImageView) popupView.findViewById(R.id.toast_user_profilepic1);
			CircularImageView toastUser2 = (CircularImageView) popupView.findViewById(R.id.toast_user_profilepic2);
			CircularImageView toastUser3 = (CircularImageView) popupView.findViewById(R.id.toast_user_profilepic3);
			final TextView toastUser1Match = (TextView) popupView.findViewById(R.id.toast_user1_match);
			final TextView toastUser2Match = (TextView) popupView.findViewById(R.id.toast_user2_match);
			final TextView toastUser3Match = (TextView) popupView.findViewById(R.id.toast_user3_match);
			CircularImageView toastUserMore = (CircularImageView) popupView.findViewById(R.id.toast_more_user);
			toastUser1.setBorderWidth(5);
			toastUser2.setBorderWidth(5);
			toastUser3.setBorderWidth(5);
			toastUserMore.setBorderWidth(5);
			continueButton.setOnClickListener(new PollsActivity$14(this.activity, popupWindow));

			seeAllText.setOnClickListener(new PollsActivity$15(this.activity));
			// Shows the server's total_users count, which can be larger than the three users
			// displayed.
			improvedMatchText.setText(this.activity.getString(R.string.match_popup_improved_matches, Long.valueOf(jsonResponse.get("total_users").getAsLong()).toString()));

			// Slot i is filled only when at least i+1 users came back. With fewer than three users
			// the remaining slots keep their layout defaults.
			int maxUsers = people.size();
			String tempUrl;
			if (maxUsers > 0) {
				tempUrl = people.get(0).getAsJsonObject().get("profile_picture").getAsString();
				ImageLoader.loadImage(this.activity, tempUrl, toastUser1);
				Float percentageMatch = people.get(0).getAsJsonObject().get("percentage_match").getAsFloat();
				toastUser1.setCircumferenceParameters(percentageMatch);
				// percentage_match is a fraction: 0.87 shows as "87%". The int cast truncates, so
				// 0.876 also shows "87%".
				toastUser1Match.setText((int) (percentageMatch * 100) + "%");
				final String useraccount = people.get(0).getAsJsonObject().get("id").getAsString();
                toastUser1.setOnClickListener(new PollsActivity$16(this.activity, useraccount));
            }
			if (maxUsers > 1) {

				tempUrl = people.get(1).getAsJsonObject().get("profile_picture").getAsString();
				ImageLoader.loadImage(this.activity, tempUrl, toastUser2);
				Float percentageMatch = people.get(1).getAsJsonObject().get("percentage_match").getAsFloat();
				toastUser2.setCircumferenceParameters(percentageMatch);
				toastUser2Match.setText((int) (percentageMatch * 100) + "%");
				final String useraccount = people.get(1).getAsJsonObject().get("id").getAsString();
                toastUser2.setOnClickListener(new PollsActivity$17(this.activity, useraccount));
            }
			if (maxUsers > 2) {

				tempUrl = people.get(2).getAsJsonObject().get("profile_picture").getAsString();
				ImageLoader.loadImage(this.activity, tempUrl, toastUser3);
				Float percentageMatch = people.get(2).getAsJsonObject().get("percentage_match").getAsFloat();
				toastUser3.setCircumferenceParameters(percentageMatch);
				toastUser3Match.setText((int) (percentageMatch * 100) + "%");

				final String useraccount = people.get(2).getAsJsonObject().get("id").getAsString();
                toastUser3.setOnClickListener(new PollsActivity$2(this.activity, useraccount));
            }

			backDrop.setVisibility(View.VISIBLE);
			int y = ViewUtils.getNavigationBarHeight(this.activity);
			popupWindow.showAtLocation(this.activity.footerView, Gravity.BOTTOM, 0, y);
			popupWindow.setOnDismissListener(new PollsActivity$3(this.activity, backDrop));
		}
	}

	/**
	 * Failures are ignored. The count was already saved, so this threshold does not trigger again.
	 */
	@Override
	public void failure(RetrofitError error) {
	}
}
