/*
 * Configures the shared feed fragment for the question-recommendation feed. onCreate sets its key,
 * type, empty id list and HTML empty message, onFeedSetup adds an analytics dimension, and the
 * online-viewer update has an empty body.
 */
package com.fenroza.app;

import android.os.Bundle;

import java.util.ArrayList;

public final class AskRecosFeedFragment extends BaseFeedFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedKey = "ASK_RECOS";
        itemIds = new ArrayList<>();
        feedType = "ASK_RECOS";
        emptyMessage = "No new " + "<font color=\"#4a434e\" size=\"14\"><b>questions</b></font>" + " for you." +
                "<br/> Why don't you get rovers to answer?";
    }

    @Override
    public void onFeedSetup() {
        super.onFeedSetup();
        trackDimension("ASK_RECO_FEED");
    }

    @Override
    public void updateOnlineViewers() {

    }
}
