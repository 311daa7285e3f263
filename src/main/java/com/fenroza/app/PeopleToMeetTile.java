/*
 * Keeps a people-to-meet selection between 5 and 15 when a tile is tapped. Otherwise it sends
 * follow or unfollow for that person and flips the tile without waiting for the reply. It then
 * updates the fragment's selectedPeople, stores the new size in preferences and marks the fragment
 * changed.
 */
package com.fenroza.app;

import android.content.Context;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;

final class PeopleToMeetTile extends WhomToMeetTile {

    final PeopleToMeetCallback callback;

    PeopleToMeetTile(PeopleToMeetCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public final void onSelectionChanged(WhomToMeetTile whomToMeetTile, boolean wasChosen) {
        int size = callback.likeMindedInterestFragment.selectedPeople.size();
        // wasChosen means the tap deselects: with 5 selected the removal is refused and with 6 it
        // goes ahead; adding is refused at 15 and allowed at 14, reaching 15.
        if (wasChosen && size <= 5) {
            LikeMindedInterestFragment.showToast(callback.likeMindedInterestFragment.getContext(), R.string.minm_interest_msg);
        } else if (!wasChosen && size >= 15) {
            LikeMindedInterestFragment.showToast(callback.likeMindedInterestFragment.getContext(), R.string.max_interest_msg);
        } else {
            final SuggestionToMeet suggestionToMeet = whomToMeetTile.getSuggestionToMeet();
            List list = new ArrayList();
            list.add(suggestionToMeet.id);
            OnboardingState.pendingTopics=null;
            if (!wasChosen) {
                ApiClient.getMainService().followPeople(list, "false", new FollowMeetCallback(callback.likeMindedInterestFragment, suggestionToMeet));
            } else {
                ApiClient.getMainService().unfollowPeople(list, new UnfollowMeetCallback(callback.likeMindedInterestFragment, whomToMeetTile, suggestionToMeet));
            }
            whomToMeetTile.setIsChosen(!wasChosen);
            if (wasChosen) {
                callback.likeMindedInterestFragment.selectedPeople.remove(suggestionToMeet);
            } else {
                callback.likeMindedInterestFragment.selectedPeople.add(suggestionToMeet);
            }
            // Written after the list change, so the stored count matches the new selection, e.g. 7
            // after adding to 6.
            UserPreferences.editor.putInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", callback.likeMindedInterestFragment.selectedPeople.size());
            UserPreferences.editor.commit();
            size = callback.likeMindedInterestFragment.selectedPeople.size();
        }
        // Set even when a limit refused the tap.
        callback.likeMindedInterestFragment.hasChanges = true;
    }
}
