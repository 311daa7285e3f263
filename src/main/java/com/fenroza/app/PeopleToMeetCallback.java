/*
 * Turns the people-to-meet response into tiles in the fragment's flow layout. On success it
 * dismisses the loading page. If the status passes and people_to_meet is non-empty, it adds one
 * PeopleToMeetTile per suggestion and rebuilds selectedPeople from those marked as followed. On
 * failure it shows the error on the loading page and hides the header.
 */
package com.fenroza.app;

import android.graphics.Color;
import android.view.View;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PeopleToMeetCallback implements Callback {

    final LikeMindedInterestFragment likeMindedInterestFragment;

    PeopleToMeetCallback(LikeMindedInterestFragment likeMindedInterestFragment) {
        this.likeMindedInterestFragment = likeMindedInterestFragment;
    }

    @Override
    public final void success(Object o, Response response) {
        JsonElement apiResponse = (JsonElement) o;
        likeMindedInterestFragment.loadingPage.dismiss();
        JsonObject body = apiResponse.getAsJsonObject();
        WhomToMeetTile whomToMeetTile;
        if (ApiClient.checkStatusPass(apiResponse, response)) {
            JsonArray topicJSONArray = body.getAsJsonArray("people_to_meet");
            int topicJSONArraySize = topicJSONArray.size();

            // An empty list leaves selectedPeople and the existing tiles untouched.
            if (topicJSONArraySize > 0) {
                // Cleared here so that the suggestions marked following in this response make up
                // the whole selection.
                likeMindedInterestFragment.selectedPeople.clear();
                WhomToMeetTile[] wheretoTileArray = new WhomToMeetTile[topicJSONArraySize];
                int color = Color.parseColor("#4a434e");
                for (int i = 0; i < topicJSONArraySize; i++) {
                    SuggestionToMeet suggestionToMeet = new SuggestionToMeet((JsonObject) topicJSONArray.get(i));
                    // Skipped once the fragment is detached, since tiles need the activity as
                    // context; such suggestions are neither shown nor counted.
                    if (likeMindedInterestFragment.getActivity() != null) {
                        // Each tile keeps this callback to reach the fragment when it is tapped.
                        whomToMeetTile = new PeopleToMeetTile(this, likeMindedInterestFragment.getActivity());
                        whomToMeetTile.setColors(R.drawable.whom_to_tile_bg_selected, R.drawable.whome_to_meet_tile_bg_white, color, color);
                        whomToMeetTile.bind(suggestionToMeet);
                        likeMindedInterestFragment.interestsFlowLayout.addView(whomToMeetTile);
                        if (suggestionToMeet.isFollowing) {
                            likeMindedInterestFragment.selectedPeople.add(suggestionToMeet);
                        }
                        wheretoTileArray[i] = whomToMeetTile;
                    }
                }
                int size = likeMindedInterestFragment.selectedPeople.size();
                LikeMindedInterestFragment.showHeader();
            }

        }
    }

    @Override
    public final void failure(RetrofitError ex) {
        // Dismissing the error page triggers onDismissed, which calls loadSuggestions again.
        likeMindedInterestFragment.loadingPage.showError(likeMindedInterestFragment.getClass().getSimpleName(), ex);
        likeMindedInterestFragment.headerLayout.setVisibility(View.GONE);
    }
}
