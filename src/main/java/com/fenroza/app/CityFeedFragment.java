/*
 * Sets up a BaseFeedFragment for the user's city. onCreate sets the feed key, the type and an HTML
 * empty message built from the saved city name. onFeedSetup adds a one-time intro header to the
 * feed adapter and records the MY_FEED dimension. onFeedReady then makes the online-users bar open
 * a list of people viewing posts in that city. getPlaceId reads the city place id from
 * UserPreferences on each call, while the name in the empty message is read only once, in
 * onCreate.
 */
package com.fenroza.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.posts.details.ListUserViewingPostActivity;
import com.fenroza.app.features.tabscreen.TabItemView;

import java.util.ArrayList;

public final class CityFeedFragment extends BaseFeedFragment {
    /**
     * Set from AppPreferences in onFeedSetup and set to true once the intro header has been added.
     */
    boolean tabIntroShown;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is MY_FEED while the type is CITY; the same MY_FEED name is used for the intro
        // flag and for trackDimension.
        this.feedKey = "MY_FEED";
        this.itemIds = new ArrayList<>();
        this.feedType = "CITY";
        // The city name is wrapped in a bold font tag and the lines are split by <br/>, so this
        // text is HTML markup; with no saved city it reads "your CITY".
        this.emptyMessage = "No new posts in " + ("<font color=\"#4a434e\" size=\"14\"><b>" + UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "your CITY") + "</b></font>") + "<br/> Share something you love with your city.";
    }

    @Override
    public final void onFeedReady() {
        super.onFeedReady();
        // The bar can be null, so the click handler is attached only when the bar exists.
        if (this.onlineUsersBar != null) {
            this.onlineUsersBar.setClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FenrozaApp.trackEvent("ONLINE_PEOPLE_VIEWING", "CITY");
                    // Falls back to an empty name here, unlike the empty message, which falls back
                    // to "your CITY".
                    String userCityName = UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "");
                    Intent listUserViewingPostActivityIntent = new Intent(CityFeedFragment.this.getContext(), ListUserViewingPostActivity.class);
                    // The place id comes from UserPreferences.getCityPlaceId, while getPlaceId
                    // reads the KEY_CITY_PLACE_ID preference directly.
                    listUserViewingPostActivityIntent.putExtra("KEY_ARG_PLACE_ID", UserPreferences.getCityPlaceId());
                    listUserViewingPostActivityIntent.putExtra("KEY_ARG_PLACE_NAME", userCityName);
                    CityFeedFragment.this.startActivity(listUserViewingPostActivityIntent);
                }
            });
        }
    }

    @Override
    public final void onFeedSetup() {
        super.onFeedSetup();
        this.tabIntroShown = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_TAB_INTRO_HEADER_HOME_MY_FEED", false);
        // The flag is committed as true right after the header is added, so every later setup
        // skips this block.
        if (!this.tabIntroShown) {
            final TabIntroHeader tabIntroHeader = new TabIntroHeader(getContext());
            tabIntroHeader.setHomeTabFeedType(this.feedType);
            tabIntroHeader.setup(TabItemView.Tab.Home, new TabIntroHeader.CloseListener() {
                @Override
                public final void onClose() {
                    // Closing removes this same header instance from the adapter.
                    feedAdapter.removeHeaderView(tabIntroHeader);
                }
            });
            tabIntroHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.feedAdapter.removeHeaderView(tabIntroHeader);
            this.feedAdapter.addHeaderView(tabIntroHeader);
            // commit writes synchronously, so the flag is stored before any later setup reads it.
            AppPreferences.editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_HOME_MY_FEED", true).commit();
            this.tabIntroShown = true;
        }
        trackDimension("MY_FEED");
    }

    @Override
    public final String getPlaceId() {
        // Returns an empty string when no city place id has been saved.
        return UserPreferences.getSharedPreferences().getString("KEY_CITY_PLACE_ID", "");
    }
}
