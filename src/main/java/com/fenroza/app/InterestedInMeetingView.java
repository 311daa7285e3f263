/*
 * Shows the "people to meet" preferences this user shares with another user as chips in a flow
 * layout, or a fallback message when there are none. Construction only inflates and hides the
 * card. setUserName stores the name used in the fallback text and then starts the request, so it
 * must be called before anything loads. On a passed response the card appears, the listener is
 * notified, and either chips are added or the fallback is shown; a network failure runs the same
 * fallback path. The fallback offers an add-preference link, which opens the account screen, only
 * while the stored count is below 5.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.HorizontalFlowLayout;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.account.UserAccountActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class InterestedInMeetingView extends LinearLayout {
    private HorizontalFlowLayout suggestionFlow;
    private View cardView;
    /**
     * userName starts as an empty string, so a fallback message built before setUserName gets an
     * empty name rather than the text null.
     */
    private String userName = "", userId;
    private View addPreferenceButton;
    private UserProfileInterestFragment.OnDataLoadedListener loadListener;

    public InterestedInMeetingView(Context context, String userId) {
        super(context);
        this.userId = userId;
        cardView = LayoutInflater.from(context).inflate(R.layout.interested_in_meeting_card_view, this);
        cardView.setVisibility(View.GONE);
        suggestionFlow = (HorizontalFlowLayout) cardView.findViewById(R.id.flowlayout_user_profile_suggestion);
        TextView headerText = (TextView) findViewById(R.id.card_header_text);
        headerText.setTypeface(headerText.getTypeface(), Typeface.BOLD);
        addPreferenceButton = findViewById(R.id.textview_add_preference);
        addPreferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserAccountActivity.class);
                // Passes SHOW_TAB with value 1 to the account screen, which decides how to use it.
                intent.putExtra("SHOW_TAB", 1);
                // Started from the view's context, which needs no new-task flag only when that
                // context is an activity.
                getContext().startActivity(intent);
            }
        });
    }

    public void setUserName(String name) {
        userName = name;
        // The name is stored before the request so that the fallback text built in the callback
        // uses it.
        getCommonPreferences();
    }

    public final void getCommonPreferences() {
        ApiClient.getMainService().getCommonPreferences(userId, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                JsonObject json = apiResponse.getAsJsonObject();
                // A failed status check does nothing: the card stays hidden and the listener is
                // not called, unlike the network failure branch below.
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray commonMeetJsonArray = json.getAsJsonArray("people_to_meet");
                    cardView.setVisibility(View.VISIBLE);
                    if (loadListener != null) {
                        loadListener.onDataLoaded();
                    }
                    if (commonMeetJsonArray.size() > 0) {
                        for (int i = 0; i < commonMeetJsonArray.size(); i++) {
                            JsonObject suggestionJson = (JsonObject) commonMeetJsonArray.get(i);
                            SuggestionToMeet suggestion = new SuggestionToMeet(suggestionJson);
                            SuggestionChip chip = new SuggestionChip(getContext());
                            chip.suggestion = suggestion;
                            chip.nameView.setText(suggestion.name);
                            suggestionFlow.addView(chip);
                        }
                    } else {
                        suggestionFlow.setVisibility(View.GONE);
                        findViewById(R.id.linearlayout_no_common_preference).setVisibility(View.VISIBLE);
                        TextView noPrefMsg = (TextView) findViewById(R.id.textview_no_common_preference_msg);
                        View addIcon = findViewById(R.id.imageview_add_preference);
                        // The count defaults to 5 when it is missing, which falls into the else
                        // branch. For example, a stored 3 shows the add-preference message, link
                        // and icon, while 5 or more shows the plain no-common message with both
                        // hidden.
                        if (UserPreferences.getSharedPreferences().getInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", 5) < 5) {
                            noPrefMsg.setText(getContext().getString(R.string.add_preference_msg, userName));
                            addPreferenceButton.setVisibility(View.VISIBLE);
                            addIcon.setVisibility(View.VISIBLE);
                        } else {
                            noPrefMsg.setText(getContext().getString(R.string.no_common_preference, userName));
                            addPreferenceButton.setVisibility(View.GONE);
                            addIcon.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // A network failure is treated like an empty result: the card is shown, the listener
            // is notified, and the same count rule picks the fallback.
            @Override
            public void failure(RetrofitError error) {
                cardView.setVisibility(View.VISIBLE);
                if (loadListener != null) {
                    loadListener.onDataLoaded();
                }
                suggestionFlow.setVisibility(View.GONE);
                findViewById(R.id.linearlayout_no_common_preference).setVisibility(View.VISIBLE);
                TextView noPrefMsg = (TextView) findViewById(R.id.textview_no_common_preference_msg);
                View addIcon = findViewById(R.id.imageview_add_preference);
                if (UserPreferences.getSharedPreferences().getInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", 5) < 5) {
                    noPrefMsg.setText(getContext().getString(R.string.add_preference_msg, userName));
                    addPreferenceButton.setVisibility(View.VISIBLE);
                    addIcon.setVisibility(View.VISIBLE);
                } else {
                    noPrefMsg.setText(getContext().getString(R.string.no_common_preference, userName));
                    addPreferenceButton.setVisibility(View.GONE);
                    addIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setDataLoadListener(UserProfileInterestFragment.OnDataLoadedListener onDataLoaded) {
        this.loadListener = onDataLoaded;
    }
}
