/*
 * Handles the server reply to a follow request made from a people-to-meet tile. On success it
 * posts the followed suggestion to the app event bus with a true flag. The fragment's selection
 * list is left as the tile already set it.
 */
package com.fenroza.app;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.SuggestionToMeet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class FollowMeetCallback implements Callback {

    final LikeMindedInterestFragment fragment;
    final SuggestionToMeet suggestion;

    FollowMeetCallback(LikeMindedInterestFragment fragment, SuggestionToMeet suggestion) {
        this.fragment   = fragment;
        this.suggestion = suggestion;
    }

    @Override
    public final void success(Object o, Response response) {
        int size = fragment.selectedPeople.size();
        LikeMindedInterestFragment.showHeader();
        FenrozaApp.eventBus.post(new SuggestionHolder(suggestion, true));
    }

    @Override
    public final void failure(RetrofitError retrofitError) {

    }
}
