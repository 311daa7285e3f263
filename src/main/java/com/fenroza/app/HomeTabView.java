/*
 * Builds the home screen's tab pager and header. Once an activity is present, onViewReady wires
 * the header controls, fades the header image as the app bar collapses, and adds a page listener
 * that swaps the header image per page. It also creates the listener that jumps to a suggestion's
 * page, then loads the tab list. getUserPreference builds tabs from a cached JSON list in
 * preferences and refreshes that cache from the API. setTabs turns the JSON into SuggestionToMeet
 * objects, builds a FeedTabsPagerAdapter and attaches it on a posted runnable. All page-index math
 * assumes fixed tabs come first and one page per suggestion follows.
 */
package com.fenroza.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.SlidingTabLayout;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.feed.FeedViewPager;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rove.travel.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fields below are assigned in onViewReady and setTabs, and are shared with the anonymous
 * listeners registered there.
 */
public final class HomeTabView extends TabView {
    private static String TAG = "HomeTab";

    SlidingTabLayout tabLayout;
    /**
     * Replaced with a fresh list on each setTabs call; the header-image code indexes it by page
     * position minus the number of fixed tabs, so its order must match the adapter's suggestion
     * pages.
     */
    public ArrayList<SuggestionToMeet> suggestions = new ArrayList<>();
    public FeedViewPager viewPager;
    /**
     * Read once when the view is constructed; when true, the header-image code treats page 3 as a
     * city page and suggestions as starting at page 4, otherwise at page 3.
     */
    boolean showCityImages = UserPreferences.isShowMyFeed();
    ImageView headerImage;
    View headerImageLayer;
    Boolean scrollDirection;
    AppBarLayout appBarLayout;

    public interface SuggestionListener {
        void onSuggestionSelected(SuggestionToMeet suggestion);
    }

    private ValueEventListener valueEventListener;
    private DatabaseReference databaseReference;

    /**
     * Null until setTabs runs with an activity; the tab-click and suggestion-selected listeners
     * dereference it, so they expect tabs to have been set first.
     */
    public FeedTabsPagerAdapter pagerAdapter;

    public Context context;

    public HomeTabView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Created in onViewReady before getUserPreference runs, so setTabs can hand it to the adapter.
     */
    public SuggestionListener meetSelectedListener;

    /**
     * Position whose header image was last applied; starting at -1 means the first update, even
     * for page 0, is not skipped.
     */
    private int lastPageIndex = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.home_tab;
    }

    @Override
    protected void onViewReady(View rootView) {
        // Everything after the activity check, including the pager and tab loading, runs only when
        // an activity is attached.
        scrollDirection = false;
        // nothing is set up without an activity
        if (activity == null)
            return;
        if (activity != null) {
            headerImage = (ImageView) findViewById(R.id.interest_header_image);
            headerImageLayer = findViewById(R.id.interest_header_image_layer);

            ((ImageView) findViewById(R.id.iv_tab_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(0, false);
                        FenrozaApp.trackEvent("ALL_TAB_BACK_ICON");
                    }
                }
            });
            tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            // Each tab is inflated from view_feed_interest_tab, with its title placed in
            // tv_tab_text.
            tabLayout.setCustomTabView(R.layout.view_feed_interest_tab, R.id.tv_tab_text);
            tabLayout.setTabTitleTextColor(getResources().getColor(R.color.follow_tabs_bg));
            tabLayout.selectedTabAlpha = 1.0f;
            // Unselected tabs are drawn at 40% opacity, while the selected tab stays fully opaque.
            tabLayout.unselectedTabAlpha = 0.4f;
            tabLayout.setTabTileTextBold(true);
            tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return getResources().getColor(R.color.tabs_indicator);
                }

                @Override
                public int getDividerColor(int position) {
                    return getResources().getColor(R.color.tabs_divider);
                }
            });
            tabLayout.setOnTabClickListener(new SlidingTabLayout.OnTabClickListener() {
                @Override
                public void onTabClick(int position) {
                    // Tapping any tab scrolls the adapter's current fragment to the top; the cast
                    // expects that fragment to be a BaseFeedFragment, and null means no fragment
                    // is current yet.
                    BaseFeedFragment currentFragment = (BaseFeedFragment) pagerAdapter.currentFragment;
                    if (currentFragment != null) {
                        currentFragment.scrollToTop();
                    }
                }
            });

            // Declared final so both click listeners below can hide it.
            final ImageView preferenceDot = (ImageView) findViewById(R.id.imageview_set_preference_dot);

            appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    float alphaLevel = 1;
                    // Alpha falls linearly with the collapse; with a total scroll range of 300 and
                    // an offset of -150, alpha is 1 - 0.5 = 0.5, and at -300 it reaches 0, so the
                    // image is set to GONE.
                    alphaLevel -= (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
                    headerImage.setAlpha(alphaLevel);

                    if (alphaLevel == 0) {
                        headerImage.setVisibility(View.GONE);
                    } else {
                        headerImage.setVisibility(View.VISIBLE);
                    }
                }
            });


            View accountIcon = findViewById(R.id.ll_account_icon);
            accountIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the account icon and the dot hide the dot and set
                    // TabScreenActivity.showPreferenceDot before opening the account screen.
                    preferenceDot.setVisibility(View.INVISIBLE);
                    TabScreenActivity.showPreferenceDot = true;
                    FenrozaApp.trackEvent("HEADER", "ACCOUNT_ICON");
                    FenrozaApp.trackEvent("My_Account_Icon");
                    getContext().startActivity(new Intent(getContext(), UserAccountActivity.class));
                }
            });

            // Unlike the account icon, the dot opens the account screen for a result, using
            // request code 99 and the launchedFromHome extra.
            preferenceDot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FenrozaApp.trackEvent("HEADER", "PREFERENCE_DOT");
                    preferenceDot.setVisibility(View.INVISIBLE);
                    TabScreenActivity.showPreferenceDot = true;
                    ((Activity) getContext()).startActivityForResult(new Intent(getContext(), UserAccountActivity.class).putExtra("launchedFromHome", true), 99);
                }
            });
            // The dot's state is decided from these stored values, each with a default for when it
            // is missing.
            int count = UserPreferences.getSharedPreferences().getInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", 0);
            boolean hasClicked = UserPreferences.getSharedPreferences().getBoolean("KEY_SEEN_PREFERENCE_DOT", false);
            String gender = UserPreferences.getSharedPreferences().getString("gender", "");
            boolean isDobSet = UserPreferences.getSharedPreferences().getBoolean("KEY_IS_DOB_SET", false);
            boolean showDot = UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_SETTINGS_DOT", false);
            // Trace: with DOB set, a non-empty gender, count 3 and no earlier click, the dot is
            // pink; with count 12, it is pink only if KEY_SHOW_SETTINGS_DOT is true. A missing DOB
            // or empty gender always gives the yellow dot.
            if (isDobSet && !gender.isEmpty()) {
                if (count < 10 && !hasClicked) {
                    //show pink dot
                    preferenceDot.setImageResource(R.drawable.pink_dot);
                    preferenceDot.setVisibility(View.VISIBLE);
                } else {
                    if (showDot) {
                        preferenceDot.setImageResource(R.drawable.pink_dot);
                        preferenceDot.setVisibility(View.VISIBLE);
                    } else {
                        preferenceDot.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                //just to show that the profile info is not complete.
                //so show it in yellow color.
                preferenceDot.setImageResource(R.drawable.profile_incomplete_yellow_dot);
                preferenceDot.setVisibility(View.VISIBLE);
            }
            UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "");

        }

        // This listener keeps its own swipe state in the fields below and writes the shared
        // lastPageIndex through updateHeaderImage.
        viewPager = (FeedViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The first onPageScrolled call at a settled offset calls onPageSelected(0) once, so
            // the first page's icons and header are applied.
            Boolean initialPending = true;
            int homeTab = 0;
            int questionsTab = 1;
            int featuredTab = 2;
            int lastPosition = 0;

            // Starts at featuredTab and returns to it on every idle state; the first scroll
            // callback afterwards chooses homeTab or questionsTab from the offset.
            int tabState = 2;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (initialPending) {
                    if (positionOffset == 0 && positionOffsetPixels == 0) {
                        onPageSelected(0);
                        initialPending = false;
                    }
                }
                // Trace: offset 0.3 gives 1 - 0.3 = 0.7 and picks homeTab; offset 0.8 gives 0.2
                // and picks questionsTab; exactly 0.5 takes the first branch, homeTab.
                if (tabState == featuredTab) {
                    if (1 - positionOffset >= 0.5) {
                        tabState = homeTab;
                    } else if (1 - positionOffset <= 0.5){
                        tabState = questionsTab;
                    }
                }

                // 1 at either resting page and 0 mid-swipe, so the layer alpha 1 - offsetRatio
                // peaks at mid-swipe; offset 0.25 gives 0.5 and alpha 0.5.
                float offsetRatio = Math.abs((0.5f - positionOffset) * 2);

                String tag = TAG;
                // Past halfway, the next page's image is shown; before halfway, the current one.
                // An offset of exactly 0.5 changes nothing here.
                if (tabState == questionsTab) {
                    if (positionOffset > 0.5){
                        lastPosition = position + 1;
                        updateHeaderImage(lastPosition);
                        headerImageLayer.setAlpha(1 - offsetRatio);
                    } else if (positionOffset < 0.5) {
                        lastPosition = position;
                        updateHeaderImage(lastPosition);
                        headerImageLayer.setAlpha(1 - offsetRatio);
                    }

                }

                // Below halfway, the current page's image is kept; at or past halfway, the next
                // page's image is shown and remembered in lastPosition.
                if (tabState == homeTab) {
                    if (positionOffset < 0.5) {
                        updateHeaderImage(position);
                        headerImageLayer.setAlpha(1 - offsetRatio);
                    } else {
                        lastPosition = position + 1;
                        updateHeaderImage(lastPosition);
                        headerImageLayer.setAlpha(1 - offsetRatio);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The account icon shows only on page 0, and the back icon only on other pages.
                if (activity != null) {
                    View accountIcon = findViewById(R.id.ll_account_icon);
                    ImageView backIcon = (ImageView) findViewById(R.id.iv_tab_back);
                    accountIcon.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                    backIcon.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                    updateHeaderImage(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Idle resets tabState, so each new swipe picks its mode again from its first
                // offset.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    tabState = featuredTab;
                }
            }

            // Returns early for a repeated position. The position is recorded before the
            // show_tab_images check, so it is recorded even when that preference is off and no
            // image is set.
            private void updateHeaderImage(int position) {
                if (lastPageIndex == position) {
                    //page not changed, do nothing
                    return;
                }
                lastPageIndex = position;
                if (UserPreferences.getSharedPreferences().getBoolean("show_tab_images", false)) {
                    if (showCityImages) {
                        switch (position) {
                            case 0:
                                headerImage.setImageResource(R.drawable.all_tab);
                                return;
                            case 1:
                                headerImage.setImageResource(R.drawable.questions);
                                return;
                            case 2:
                                headerImage.setImageResource(R.drawable.featured);
                                return;
                            case 3:
                                // all_tab is the default; only the place ids listed choose a
                                // different drawable, and an unmatched id keeps all_tab.
                                int id = R.drawable.all_tab;
                                String cityId = UserPreferences.getCityPlaceId();
                                switch (cityId) {
                                    case "82":
                                    case "61":
                                        id = R.drawable.pune;
                                        break;
                                    case "10":
                                        id = R.drawable.mumbai;
                                        break;
                                    case "2129":
                                    case "8":
                                        id = R.drawable.delhi;
                                        break;
                                    case "436":
                                        id = R.drawable.hyderabad;
                                        break;
                                    case "2":
                                        id = R.drawable.bangalore;
                                        break;
                                    case "1517":
                                        id = R.drawable.san_antonio;
                                        break;
                                }
                                headerImage.setImageResource(id);
                                return;
                            default:
                                // Suggestion pages start at 4 here, so position 5 maps to
                                // suggestions[1]. A bitmap from TextFormatter.getTabImage is used
                                // first, otherwise Picasso loads tabImageUrl scaled to fit the
                                // view.
                                SuggestionToMeet suggestion = suggestions.get(position - 4);
                                Bitmap map = TextFormatter.getTabImage(suggestion.id);
                                if (map != null) {
                                    headerImage.setImageBitmap(map);
                                } else {
                                    Picasso.with(FacebookSdk.getApplicationContext()).load(suggestion.tabImageUrl).fit().into(headerImage, null);
                                }
                                return;
                        }
                    } else {
                        switch (position) {
                            case 0:
                                headerImage.setImageResource(R.drawable.all_tab);
                                return;
                            case 1:
                                headerImage.setImageResource(R.drawable.questions);
                                return;
                            case 2:
                                headerImage.setImageResource(R.drawable.featured);
                                return;
                            default:
                                try {
                                    // Suggestion pages start at 3 here, so position 3 maps to
                                    // suggestions[0]. Any exception, such as an index past the
                                    // list, is logged to Crashlytics and leaves the header image
                                    // unchanged.
                                    SuggestionToMeet suggestion = suggestions.get(position - 3);

                                    Bitmap map = TextFormatter.getTabImage(suggestion.id);
                                    if (map != null) {
                                        headerImage.setImageBitmap(map);
                                    } else {
                                        Picasso.with(FacebookSdk.getApplicationContext()).load(suggestion.tabImageUrl).fit().into(headerImage, null);
                                    }
                                    return;
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }
                        }
                    }
                }
            }
        });

        meetSelectedListener = new SuggestionListener() {
            @Override
            public void onSuggestionSelected(SuggestionToMeet suggestion) {
                FeedTabsPagerAdapter adapter = pagerAdapter;
                int page = -1;
                // Matches by id; a match at index 2 gives page 6 when the adapter shows the
                // questions tab, or page 5 when it does not. With no match, page stays -1.
                for (int i = 0; i < adapter.suggestions.size(); i++) {
                    if (suggestion.id.equals(adapter.suggestions.get(i).id)) {
                        // suggestion pages come after the fixed tabs
                        page = adapter.showQuestionsTab ? i + 4 : i + 3;
                        break;
                    }
                }
                // The empty instance keeps current.id null unless the current fragment is a
                // SuggestedPersonFragment.
                SuggestionToMeet current = new SuggestionToMeet();
                Fragment frag = pagerAdapter.currentFragment;
                if (frag instanceof SuggestedPersonFragment) {
                    current = ((SuggestedPersonFragment) frag).suggestion;
                }
                // On a suggested person's page, selecting that same person (ids compared ignoring
                // case) only shows a toast.
                if (current.id != null) {
                    if (suggestion.id.equalsIgnoreCase(current.id)) {
                        FenrozaApp.showToast(getContext(), "Aren't you already here?\ud83e\udd14");
                        return;
                    }
                } else {
                    // From other pages, a found page is opened without animation; otherwise a
                    // toast names the suggestion.
                    if (page != -1 && viewPager != null) {
                        viewPager.setOffscreenPageLimit(1);
                        viewPager.setCurrentItem(page, false);
                        return;
                    }
                    FenrozaApp.showToast(getContext(), "You don't follow " + suggestion.name);
                }
            }
        };
        // Runs last because setTabs uses viewPager, tabLayout and meetSelectedListener, which are
        // all set above.
        getUserPreference();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true to consume the back press while off the first page, after jumping to page
        // 0; returns false so the caller handles it on page 0.
        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            viewPager.setOffscreenPageLimit(1);
            viewPager.setCurrentItem(0, false);
            return true;
        }
        return false;
    }

    @Override
    public void onTabSelected() {
        if (!introShown) {
            introShown = true;
        }
    }

    public static void refreshPreferenceTabs() {
    }
    public static void onProfilePicUpdated() {
    }
    public static void onLatLngRead() {
    }
    public static void onPlaceRead() {
    }
    public static void onCityChanged() {
    }

    /**
     * Null until onViewReady has run with an activity.
     */
    public AppBarLayout getAppBarLayout() {
        if (appBarLayout != null) {
            return appBarLayout;
        } else {
            return null;
        }
    }

    @Override
    public void onDetach() {
        // The database listener is detached only when both the reference and the listener are set.
        super.onDetach();
        if (databaseReference != null) {
            if (valueEventListener != null) {
                databaseReference.removeEventListener(valueEventListener);
            }
        }
    }

    @Override
    public void onScrollToTop() {
        if (viewPager != null) {
            viewPager.setCurrentItem(0, false);
        }
    }

    @Override
    public void onEventReceived(AuthPassEvent event) {
        super.onEventReceived(event);
    }


    private void getUserPreference() {
        String jsonObject = UserPreferences.getSharedPreferences().getString("KEY_MY_PREF_LIST_SORTED_JSON", null);
        // Cached tabs are built at once and then refreshed in the background with setTabs false,
        // so the visible tabs are not rebuilt. Without a cache, the tabs appear once the request
        // answers; if it fails, they are built without any interest's tab.
        if (jsonObject != null) {
            new JsonParser();
            // The cache is written by fetchPreferredTabs as a JSON array; getAsJsonArray throws if
            // the stored value is not an array.
            JsonArray toMeetJsonArray = JsonParser.parseString(jsonObject).getAsJsonArray();
            setTabs(toMeetJsonArray);
            fetchPreferredTabs(false);
        } else {
            fetchPreferredTabs(true);
        }
    }

    /**
     * Requests the list sorted by "-score". A passing response always overwrites the cache, but
     * rebuilds tabs only when setTabs is true; a response that fails the status check builds no
     * tabs.
     */
    public void fetchPreferredTabs(final boolean setTabs) {
        ApiClient.getMainService().getPeopleToMeet("-score", new Callback() {
            @Override
            public void success(Object result, Response response2) {
                // The callback result is expected to be a JsonElement holding a people_to_meet
                // array.
                JsonElement response = (JsonElement) result;
                if (ApiClient.checkStatusPass(response, response2)) {
                    final JsonArray toMeetJsonArray = response.getAsJsonObject().getAsJsonArray("people_to_meet");
                    Gson gson = new Gson();
                    // commit writes the cache synchronously, so the next getUserPreference call
                    // sees this list.
                    UserPreferences.editor.putString("KEY_MY_PREF_LIST_SORTED_JSON", gson.toJson(toMeetJsonArray)).commit();
                    if (setTabs){
                        setTabs(toMeetJsonArray);
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On a network failure, tabs are built from an empty array only when no cached
                // tabs were shown.
                if (setTabs) {
                    setTabs(new JsonArray());
                }
            }
        });

    }

    /**
     * Each array element must be a JSON object, since it is cast before building a
     * SuggestionToMeet. Without an activity, only the suggestions list is updated.
     */
    private void setTabs(JsonArray toMeetJsonArray) {
        suggestions = new ArrayList<>();
        for (int i = 0; i < toMeetJsonArray.size(); i++) {
            SuggestionToMeet suggestion = new SuggestionToMeet((JsonObject) toMeetJsonArray.get(i));
            suggestions.add(suggestion);
        }
        if (activity != null) {

            pagerAdapter = new FeedTabsPagerAdapter(activity.getSupportFragmentManager(), suggestions, meetSelectedListener);
            // The adapter is attached on a posted runnable, after the current pass, and the tab
            // strip is rebound to the pager there; the notifications below run before that
            // runnable.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setAdapterIfAttached(pagerAdapter);
                    tabLayout.setViewPager(viewPager);
                }
            });

            pagerAdapter.notifyDataSetChanged();
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }


    /**
     * Maps the current page back to its suggestion. With the questions tab, pages 0–3 give null
     * and page 5 gives suggestions[1]; without it, pages 0–2 give null and page 4 gives
     * suggestions[1]. Returns null before the pager or adapter exists.
     */
    public SuggestionToMeet getCurrentPreferenceTab() {
        if (viewPager != null && pagerAdapter != null) {
            FeedTabsPagerAdapter adapter = pagerAdapter;
            int currentItem = viewPager.getCurrentItem();
            if (adapter.showQuestionsTab) {
                switch (currentItem) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return null;
                    default:
                        return adapter.suggestions.get(currentItem - 4);
                }
            }
            switch (currentItem) {
                case 0:
                case 1:
                case 2:
                    return null;
                default:
                    return adapter.suggestions.get(currentItem - 3);
            }
        }
        return null;
    }
}
