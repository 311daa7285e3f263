package com.fenroza.app;

import android.os.Bundle;

import com.fenroza.app.datamodel.SuggestionToMeet;

import java.util.ArrayList;

/**Feed fragment showing posts for a single SuggestionToMeet
 * @see BaseFeedFragment
 **/
public final class SuggestedPersonFragment extends BaseFeedFragment {

    public SuggestionToMeet suggestion; // SuggestionToMeet Model for fragment

    /**
     * {@inheritDoc}
     **/
    @Override
    public final void onFeedSetup() {
        super.onFeedSetup();
        // The analytics dimension is built from the upper-cased suggestion name, falling back to
        // the generic interest feed.
        if (suggestion != null && suggestion.name != null) {
            trackDimension(suggestion.name.toUpperCase()+"_FEED");
        }else{
            trackDimension("INTEREST_FEED");
        }
        if (emptyFeedCard != null) {
            emptyFeedCard.setSuggestionToMeet(suggestion);
        }
    }


    /**
     * {@inheritDoc}
     **/

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // Everything after this block expects the ARG_SUGGEST_TO_MEET argument to have set
        // suggestion.
        if (b != null && b.containsKey("ARG_SUGGEST_TO_MEET")) {
            suggestion = b.getParcelable("ARG_SUGGEST_TO_MEET"); // get SuggestionToMeet of fragment
            // The feed is keyed by the suggestion id, so each suggestion keeps its own feed state.
            feedKey = String.valueOf(suggestion.id);
        }

        // if a name is specified, use it in the message, else use generic message.
        if (suggestion.name != null) {
            // emptyMessage is HTML; the name is inserted as-is inside a bold, fixed-colour font
            // tag.
            String profileWrapStart = "<font color=\"#4a434e\" size=\"14\"><b>";
            String profileWrapEnd = "</b></font>";
            String profileText = profileWrapStart + suggestion.name + profileWrapEnd;
            emptyMessage = "No new posts in " + profileText + "<br/> Liven things up,post something you love.";
        } else {
            emptyMessage = "No new posts! <br/> Liven things up,post something you love.";
        }
        itemIds = new ArrayList<>(); //Initialize itemIds list
        // Limits the feed to posts for this single suggestion.
        itemIds.add(suggestion.id);     //Store suggestion id in the list.

        feedType = "INTEREST_SPECIFIC"; // set feed type
    }

    @Override
    public final void updateOnlineViewers() {

    }
}
