/*
 * Handles a successful unfollow reply. It removes the tile's suggestion from the fragment's
 * selectedPeople and posts the suggestion to the app event bus with a false flag.
 */
package com.fenroza.app;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.SuggestionToMeet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class UnfollowMeetCallback implements Callback {

    final LikeMindedInterestFragment likeMindedInterestFragment;
    final WhomToMeetTile            tile;
    final SuggestionToMeet          suggestion;

    UnfollowMeetCallback(LikeMindedInterestFragment likeMindedInterestFragment, WhomToMeetTile tile, SuggestionToMeet suggestionToMeet) {
        this.likeMindedInterestFragment = likeMindedInterestFragment;
        this.tile                       = tile;
        this.suggestion                 = suggestionToMeet;
    }

    @Override
    public final void success(Object o, Response response) {
        // The tap handler has already removed this suggestion, so this removal usually finds
        // nothing, and ArrayList.remove then leaves the list unchanged.
        likeMindedInterestFragment.selectedPeople.remove(this.tile.getSuggestionToMeet());
        FenrozaApp.eventBus.post(new SuggestionHolder(suggestion, false));
    }

    @Override
    public final void failure(RetrofitError retrofitError) {

    }
}
