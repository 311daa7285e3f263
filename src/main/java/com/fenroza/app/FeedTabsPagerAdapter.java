/*
 * Supplies the home screen's feed tabs to a ViewPager: fixed leading tabs, then one tab for each
 * suggested person. The fixed tabs are All, Questions and Featured, plus City when
 * showQuestionsTab is true. getItem, getCount and getPageTitle each check showQuestionsTab and
 * offset into suggestions by the number of fixed tabs, so the three must stay in step. Every
 * fragment gets the shared suggestion listener, and instantiateItem sets it again on fragments the
 * pager restores. setPrimaryItem keeps the page now shown in currentFragment.
 */
package com.fenroza.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.SuggestionToMeet;

import java.util.ArrayList;
import java.util.HashMap;

public final class FeedTabsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Starts empty but is replaced by the constructor's list; its size sets how many tabs follow
     * the fixed ones.
     */
    public ArrayList<SuggestionToMeet> suggestions = new ArrayList<>();
    /**
     * Read once, when the adapter is made; it decides whether the city tab exists at index 3.
     */
    public boolean showQuestionsTab = UserPreferences.isShowMyFeed();
    /**
     * Null until the pager first sets a primary item.
     */
    public Fragment currentFragment;

    HomeTabView.SuggestionListener listener;

    public FeedTabsPagerAdapter(FragmentManager appFragmentManager, ArrayList<SuggestionToMeet> suggestions, HomeTabView.SuggestionListener listener) {
        super(appFragmentManager);
        this.suggestions = suggestions;
        this.listener = listener;
    }

    @Override
    public final Fragment getItem(int position) {
        // With the flag on there are four fixed tabs, so suggestion tabs start at index 4.
        if (showQuestionsTab) {
            switch (position) {
                case 0:
                    // The event is logged each time getItem builds the fragment, not each time the
                    // page is viewed.
                    trackTab("All_Tab", position);
                    PublicFeedFragment allPostFragment = new PublicFeedFragment();
                    allPostFragment.meetSelectionListener = listener;
                    return allPostFragment;
                case 1:
                    trackTab("Ask_Reco_Tab", position);
                    AskRecosFeedFragment askRecoFragment = new AskRecosFeedFragment();
                    askRecoFragment.meetSelectionListener = listener;
                    return askRecoFragment;
                case 2:
                    trackTab("Featured_Tab", position);
                    FeaturedFeedFragment featuredFragment = new FeaturedFeedFragment();
                    featuredFragment.meetSelectionListener = listener;
                    return featuredFragment;
                case 3:
                    trackTab("City_Tab", position);
                    CityFeedFragment cityFragment = new CityFeedFragment();
                    cityFragment.meetSelectionListener = listener;
                    return cityFragment;
                default:

                    // Example: with the city tab, position 5 maps to suggestions.get(1).
                    SuggestionToMeet suggestionToMeet = this.suggestions.get(position - 4);
                    trackTab(suggestionToMeet.name + "_Tab", position);
                    SuggestedPersonFragment suggestionFragment = new SuggestedPersonFragment();
                    Bundle bundle = new Bundle();
                    suggestionFragment.meetSelectionListener = listener;
                    // The person goes into the arguments bundle, so the fragment can read it again
                    // after being recreated.
                    bundle.putParcelable("ARG_SUGGEST_TO_MEET", suggestionToMeet);
                    suggestionFragment.setArguments(bundle);
                    return suggestionFragment;
            }
        } else {
            switch (position) {
                case 0:
                    trackTab("All_Tab", position);
                    PublicFeedFragment allPostFragment = new PublicFeedFragment();
                    allPostFragment.meetSelectionListener = listener;
                    return allPostFragment;
                case 1:
                    trackTab("Ask_Reco_Tab", position);
                    AskRecosFeedFragment askRecoFragment = new AskRecosFeedFragment();
                    askRecoFragment.meetSelectionListener = listener;
                    return askRecoFragment;
                case 2:
                    trackTab("Featured_Tab", position);
                    FeaturedFeedFragment featuredFragment = new FeaturedFeedFragment();
                    featuredFragment.meetSelectionListener = listener;
                    return featuredFragment;
                default:

                    // Without the city tab, suggestion tabs start at 3; position 3 maps to
                    // suggestions.get(0).
                    SuggestionToMeet suggestionToMeet = this.suggestions.get(position - 3);
                    trackTab(suggestionToMeet.name + "_Tab", position);
                    SuggestedPersonFragment suggestionFragment = new SuggestedPersonFragment();
                    Bundle bundle = new Bundle();
                    suggestionFragment.meetSelectionListener = listener;
                    bundle.putParcelable("ARG_SUGGEST_TO_MEET", suggestionToMeet);
                    suggestionFragment.setArguments(bundle);
                    return suggestionFragment;
            }
        }
    }

    /** A fragment that the pager restores after the screen is made again gets the listener too. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The next line casts the result to BaseFeedFragment, so every page's fragment must extend
        // it; the listener is set whether the fragment is new or restored.
        Object item = super.instantiateItem(container, position);
        ((BaseFeedFragment) item).meetSelectionListener = listener;
        return item;
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int index, Object object) {
        super.setPrimaryItem(container, index, object);
        // The reference changes only when a different page becomes primary.
        if(currentFragment != object) {
            currentFragment = (Fragment) object;
        }
    }

    private static void trackTab(String tabname, int position) {
        // The tab index is sent as a string property.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("tab_index", String.valueOf(position));

        FenrozaApp.trackEvent(tabname, properties);
    }

    @Override
    public final int getCount() {
        if (showQuestionsTab) {
            // Example: two suggestions give 6 pages with the city tab and 5 without it.
            return this.suggestions.size() + 4;
        } else {
            return this.suggestions.size() + 3;
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        if (showQuestionsTab) {
            switch (position) {
                case 0:
                    return "ALL";
                case 1:
                    return "QUESTIONS";
                case 2:
                    return "FEATURED";
                case 3:
                    // The city title is read from preferences on each call, falls back to "My
                    // City" and is upper-cased.
                    return UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "My City").toUpperCase();
                default:
                    // Uses the same offset of 4 as getItem, so each title matches its fragment.
                    return this.suggestions.get(position - 4).name.toUpperCase();
            }
        } else {
            switch (position) {
                case 0:
                    return "ALL";
                case 1:
                    return "QUESTIONS";
                case 2:
                    return "FEATURED";
                default:
                    return this.suggestions.get(position - 3).name.toUpperCase();
            }
        }
    }
}
