/*
 * Shows a tab of suggested people in a paged RecyclerView, fetched from the API by meetup,
 * location, gender and similar-tastes filters. onViewReady binds the views, restores the saved
 * filter from UserPreferences and builds an adapter with a spacer header, an optional intro header
 * and a loading footer; the other methods read the views assigned there, so it must run first.
 * Endless scrolling and the filter popup's onFilter both go through getPeopleNetwork, which
 * pre-increments page and appends each result page, while fetchByMeetup is a single unpaged search
 * started from the search-across-country action. The shared flags requesting, endOfResults,
 * loadFailed and introFailed decide whether a load may start and which request the error page
 * retries.
 */
package com.fenroza.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.PulsarLayout;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.peoplediscovery.PeopleFilterPopup;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.tabscreen.TabItemView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class DiscoverPeopleTab extends TabView implements View.OnClickListener {

    /**
     * Built in onViewReady: it moves each new item 120px down and animates it back to 0, and
     * onFilter resets it before a new search.
     */
    public EntryAnimator itemAnimator;
    public PeopleDiscoveryAdapter adapter;
    public RecyclerView recyclerView;
    public String meetupName;
    public String meetupId, searchQuery, searchSource;
    public boolean similarTastes = false;
    public String genderFilter = "all";
    public String locationFilter = "EVERYWHERE";
    /**
     * introHeaderShown mirrors a persisted AppPreferences flag. requesting is true while a paged
     * request is in flight, and getPeopleNetwork will not start another until it is cleared.
     * criteriaChanged is set only by the search-across-country action.
     */
    boolean introHeaderShown, criteriaChanged, requesting;
    /**
     * These record which request failed last. The loading page's dismiss listener retries the
     * paged fetch when loadFailed is set, and otherwise the meetup fetch when introFailed is set.
     */
    protected boolean loadFailed = false, introFailed = false;
    /**
     * endOfResults is set to true only inside setEndOfResult(true) and stops getPeopleNetwork from
     * loading more. Callers that start a new search clear it themselves.
     */
    public boolean endOfResults, hasSetupFilter;

    public PeopleFilterPopup filterPopup;
    View endOfResultView, loadingFooter;
    LinearLayout pulsarContainer;
    public PulsarLayout pulsarLayout;

    TextView statusText;
    int userAge;
    LoadingPage loadingPage;
    public PeopleDiscoveryHeader searchHeader;

    /**
     * These are loaded from preferences in onViewReady and copied into the popup by
     * showFilterPopup. onFilter does not change them.
     */
    private int distanceKm, minAge, maxAge;
    /**
     * Number of the last page requested, where 0 means none yet. getPeopleNetwork pre-increments
     * it, so a reset to 0 makes the next request ask for page 1.
     */
    public int page = 0;
    ImageView filterIcon;
    /**
     * Sent with every fetchPeople call and cleared right after the call is issued.
     */
    private boolean refreshRequested = false;
    private View backdropView;
    /**
     * Used by fetchByMeetup to delay the list reveal by 100ms.
     */
    Handler handler;

    public DiscoverPeopleTab(Context context) {
        super(context);
    }

    /**
     * Binds the tab's views and listeners
     */
    @Override
    protected void onViewReady(View view) {
        // Each time the views are bound, the refresh flag starts cleared.
        refreshRequested = false;
        pulsarContainer = (LinearLayout) findViewById(R.id.pulsar_layout_view_group);
        pulsarLayout = (PulsarLayout) findViewById(R.id.pulsar_layout);
        pulsarLayout.setInterpolator(2);
        pulsarLayout.startPulses();

        pulsarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPopup();
            }
        });

        statusText = (TextView) findViewById(R.id.message_view);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterPopup();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // Inflated once and reused. setEndOfResult swaps it in and out as the footer in place of
        // the loading footer.
        endOfResultView = LayoutInflater.from(getContext()).inflate(R.layout.people_list_end_owl_view, null);
        // The adapter starts empty. Because setEndOfResult can detach and re-attach the
        // end-of-results footer, its pulsar is restarted every time that view is attached.
        adapter = new PeopleDiscoveryAdapter(getContext(), new JsonArray()) {
            @Override
            protected void onFooterAttached(View view) {
                if (endOfResultView.equals(view)) {
                    PulsarLayout pulsarLayout = (PulsarLayout) endOfResultView.findViewById(R.id.pulsar_layout);
                    pulsarLayout.startPulses();
                }
            }
        };

        // 8dp spacer header at the top of the list
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_fake_header, null);
        // Converts 8dp to pixels, e.g. density 2.0 gives 16px and density 3.0 gives 24px; the cast
        // truncates any fraction.
        int headerHeight = (int) (8 * getResources().getDisplayMetrics().density);
        headerView.setMinimumHeight(headerHeight);
        adapter.addHeaderView(headerView);

        loadingFooter = ViewUtils.createLoadingView(getContext());
        // The loading footer is the first footer. setEndOfResult only swaps in the end view while
        // exactly one footer is attached.
        adapter.setFooter(loadingFooter);

        // Clicking this header opens the filter popup, the same as the pulsar and the status text.
        searchHeader = new PeopleDiscoveryHeader(getContext()) {
            @Override
            public void onHeaderClicked() {
                showFilterPopup();
            }
        };
        recyclerView.setAdapter(adapter);
        // Loading more is only triggered once the adapter holds items. The first page comes from
        // onFilter or the filter flow instead, and getPeopleNetwork itself ignores calls while a
        // request is in flight or results have ended.
        recyclerView.setOnScrollListener(new EndlessRecyclerScrollListener(((LinearLayoutManager) recyclerView.getLayoutManager())) {
            @Override
            public void onLoadMore() {
                if (adapter != null && adapter.items.size() > 0) {
                    getPeopleNetwork();
                }
            }
        });

        // Defaults to -1 when no age is stored. The filter defaults below use 25 instead.
        userAge = UserPreferences.getSharedPreferences().getInt("age", -1);

        // The filter icon sits in the host activity's header, so it is only bound when an activity
        // is attached.
        if (activity != null) {
            filterIcon = (ImageView) activity.findViewById(R.id.header_filter_discover);
            filterIcon.setImageResource(R.drawable.new_people_filter_white);
            filterIcon.setOnClickListener(this);
        }
        findViewById(R.id.action_change_search_criteria).setOnClickListener(this);

        handler = new Handler();
        hasSetupFilter = UserPreferences.getSharedPreferences().getBoolean("KEY_HAS_USER_SETUP_PEOPLE_FILTER", false);

        // With no saved filter and a stored age of 25, the age range defaults to 18 to 32, seven
        // years either side. Distance defaults to 100.
        int currentAge = UserPreferences.getSharedPreferences().getInt("age", 25);

        // An empty saved meetup id makes showFilterPopup skip pre-filling the popup.
        meetupId = UserPreferences.getSharedPreferences().getString("KEY_PEOPLE_FILTER_MEETUP_ID", "");
        distanceKm = UserPreferences.getSharedPreferences().getInt("KEY_PEOPLE_FILTER_DISTANCE", 100);
        minAge = UserPreferences.getSharedPreferences().getInt("KEY_PEOPLE_FILTER_MIN_AGE", currentAge - 7);
        maxAge = UserPreferences.getSharedPreferences().getInt("KEY_PEOPLE_FILTER_MAX_AGE", currentAge + 7);
        meetupName = UserPreferences.getSharedPreferences().getString("KEY_PEOPLE_FILTER_MEETUP_NAME", "");

        loadingPage = (LoadingPage) findViewById(R.id.loading_page);
        loadingPage.hide();
        // When the error page is dismissed, the list area comes back and the failed request is
        // retried. loadFailed is checked first, so if both flags are set, only the paged fetch is
        // retried.
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public void onDismissed() {

                loadingPage.setVisibility(View.GONE);
                pulsarContainer.setVisibility(View.VISIBLE);

                if (loadFailed) {
                    getPeopleNetwork();
                } else if (introFailed) {
                    fetchByMeetup(meetupId);
                }
            }
        });

        // check if we have already displayed an intro header view
        introHeaderShown = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_TAB_INTRO_HEADER_DISCOVER", false);
        if (!introHeaderShown) {
            final TabIntroHeader introHeader = new TabIntroHeader(getContext());
            introHeader.setup(TabItemView.Tab.Discover, new TabIntroHeader.CloseListener() {
                @Override
                public void onClose() {
                    adapter.removeHeaderView(introHeader);
                }
            });
            introHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adapter.addHeaderView(introHeader);
        }

        // Each item is prepared 120px below its place, and the animator then brings it back to
        // translation 0.
        this.itemAnimator = new EntryAnimator(new AnimatorCallbacks() {
            @Override
            public void prepare(View view, int position) {
                view.setTranslationY(120f);
            }

            @Override
            public void apply(View view, int position, ViewPropertyAnimator animator) {
                animator.translationY(0);
            }
        });

        backdropView = findViewById(R.id.framelayout_backdrop);
        filterPopup = (PeopleFilterPopup) findViewById(R.id.people_filter_popup);
        filterPopup.setVisibility(View.GONE);
        // Applying a filter resets the paging state before fetching. If ensureDobSet shows the
        // birthdate dialog, it returns early and leaves the current list and filter unchanged.
        filterPopup.setFilterActionListener(new PeopleFilterPopup.FilterActionListener() {
            @Override
            public void onFilter(SuggestionToMeet selectedMeetup,
                                        String location,
                                        String gender,
                                        boolean similarTastes) {

                if (!ensureDobSet()) {
                    return;
                }

                // Clearing page, endOfResults and the end footer lets getPeopleNetwork start again
                // from page 1. The list stays invisible until the first page slides it back in.
                page = 0;
                endOfResults = false;
                setEndOfResult(false);
                itemAnimator.reset();

                adapter.setItems(new JsonArray());
                recyclerView.setVisibility(View.INVISIBLE);

                // With no meetup selected, the id "-1" is sent to the server and the name becomes
                // "All", which both this header text and getPeopleNetwork's status text treat
                // specially.
                if (selectedMeetup != null) {
                    meetupId = selectedMeetup.id;
                } else {
                    meetupId = "-1";
                }

                locationFilter = location;

                DiscoverPeopleTab.this.similarTastes = similarTastes;
                DiscoverPeopleTab.this.genderFilter = gender;
                DiscoverPeopleTab.this.meetupName = selectedMeetup != null ? selectedMeetup.name : "All";

                pulsarLayout.startPulses();
                getPeopleNetwork();

                setEmptyState(false);

                String searchText;
                // Both "All" and "all" count as no meetup selected. Any other name is shown in the
                // header wrapped in a colour tag.
                if (!meetupName.equals("All") && !meetupName.equals("all"))
                    searchText = "Showing people interested in <Font color=\"#4a434e\" >" + meetupName + "</Font>";
                else
                    searchText = "Showing people with similar tastes as you";

                searchHeader.setSearchDetailsText(searchText);

                // Only the set-up flag and the meetup id and name are persisted. Location, gender
                // and similar tastes last only while this view lives.
                hasSetupFilter = true;
                UserPreferences.editor.putBoolean("KEY_HAS_USER_SETUP_PEOPLE_FILTER", hasSetupFilter);
                UserPreferences.editor.putString("KEY_PEOPLE_FILTER_MEETUP_ID", meetupId);
                UserPreferences.editor.putString("KEY_PEOPLE_FILTER_MEETUP_NAME", meetupName);
                UserPreferences.editor.commit();
                hideFilterPopup();
            }

            @Override
            public void onDismiss() {
                hideFilterPopup();
            }
        });

        // Entry animations run for 600ms per item.
        itemAnimator.setDuration(600);
        itemAnimator.start();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only to close an open filter popup. Otherwise it returns false so the
        // caller handles it.
        if (filterPopup != null && filterPopup.getVisibility() == View.VISIBLE) {
            hideFilterPopup();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTabSelected() {

        // introShown becomes true as soon as either fetch starts. Until then, every selection
        // clears the paging flags and re-runs updateSearchState, and it also persists that the
        // intro header was shown, so it is not added on the next onViewReady.
        if (!introShown) {
            endOfResults = false;
            requesting = false;
            updateSearchState();

            AppPreferences.editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_DISCOVER", true);
            AppPreferences.editor.commit();
        }
    }

    @Override
    public void onTabHidden() {
        // Reloads the popup's suggestions while the tab is hidden.
        if (filterPopup != null) {
            filterPopup.reloadSuggestions();
        }
    }

    @Override
    public void onScrollToTop() {

        // always scroll to top
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // A far scroll first jumps to position 5, so the smooth scroll covers at most five items.
        // For example, from position 40 the list jumps to 5 and then glides to 0.
        if (manager.findFirstVisibleItemPosition() > 5) {
            recyclerView.scrollToPosition(5);
        }
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Loads the next page of people from the network
     */
    public void getPeopleNetwork() {
        // Starting a load always hides the set-preferences card, even when the guard below skips
        // the request.
        findViewById(R.id.set_preferences_view).setVisibility(View.GONE);

        // This is a no-op while a request is in flight or after the last page, so repeated scroll
        // callbacks cannot send duplicate requests.
        if (!endOfResults && !requesting) {
            page++;

            // make network request
            requesting = true;
            introShown = true;

            String peopleAnimationText = getContext().getText(R.string.discover_people_animation_msg).toString() + " " + meetupName;

            // With no meetup selected, the generic message replaces the one that appends the
            // meetup name.
            if ("All".equals(meetupName)) {
                peopleAnimationText = getContext().getText(R.string.discover_people_animation_msg_all).toString();
            }

            statusText.setText(peopleAnimationText);

            // On the first page the pulsar shows progress, so the list's loading footer is hidden.
            if (page == 1) {
                loadingFooter.setVisibility(View.GONE);
            }

            ApiClient.getMainService().fetchPeople(page, meetupId, locationFilter, genderFilter, similarTastes, refreshRequested, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement response, Response response2) {
                    loadFailed = false;
                    loadingPage.hide();
                    requesting = false;
                    pulsarContainer.setVisibility(View.VISIBLE);
                    loadingPage.setVisibility(View.GONE);

                    JsonObject json = response.getAsJsonObject();
                    // When the status check fails, the callback only clears the loading state;
                    // page keeps its incremented value.
                    if (ApiClient.checkStatusPass(response, response2)) {
                        final JsonArray users = json.getAsJsonArray("users");
                        // Decisions below use the page number the server echoes back, not the
                        // local page counter.
                        int pageNumber = json.get("page").getAsInt();

                        pulsarLayout.stopPulses();

                        // The empty state appears only when the first page is empty. An empty
                        // later page leaves the list visible.
                        if (users.size() == 0 && pageNumber == 1) {
                            setEmptyState(true);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            setEmptyState(false);
                            recyclerView.setVisibility(View.VISIBLE);
                        }

                        // The first non-empty page slides the list up from one list height below.
                        // With height 1200 and an animated value of 0.25, the translation is 1200
                        // × 0.75 = 900, reaching 0 when the value is 1.
                        if (users.size() > 0 && pageNumber == 1) {
                            final float translationY = recyclerView.getHeight();
                            ValueAnimator listTransition = ValueAnimator.ofFloat(0f, 1f).setDuration(800);
                            listTransition.setInterpolator(new DecelerateInterpolator());
                            listTransition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (float) animation.getAnimatedValue();
                                    recyclerView.setTranslationY(translationY * (1f - value));
                                }
                            });
                            listTransition.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    pulsarLayout.stopPulses();

                                    recyclerView.setTranslationY(translationY);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            listTransition.start();
                        }

                        adapter.appendItems(users);
                        pulsarLayout.startPulses();

                        // Fewer than 10 users marks the last page. For example, 7 users swap in
                        // the end footer, which sets endOfResults and stops further loads, while
                        // 10 users keep the loading footer for the next scroll.
                        if (users.size() < 10) {
                            setEndOfResult(true);
                            loadingFooter.setVisibility(View.GONE);
                        } else {
                            setEndOfResult(false);
                            loadingFooter.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    // Failure shows the error page in place of the list and resets page to 0.
                    // Dismissing the error page then calls getPeopleNetwork again through
                    // loadFailed.
                    requesting = false;
                    loadFailed = true;
                    loadingPage.setVisibility(View.VISIBLE);
                    pulsarContainer.setVisibility(View.GONE);
                    page = 0;
                    loadingPage.showError(DiscoverPeopleTab.this.getClass().getSimpleName(), error);

                    new StringBuilder("error = ").append(error.toString());
                }
            });
            // Cleared as soon as the request is issued, before its response arrives.
            refreshRequested = false;
        }
    }

    private void fetchByMeetup(String meetupId) {
        int min = UserPreferences.getSharedPreferences().getInt("people_discovery_age", 7);
        int age = UserPreferences.getSharedPreferences().getInt("age", 25);

        // The header text is fixed for this search, whatever the meetup.
        searchHeader.setSearchDetailsText("Showing like-minded people across the country");

        findViewById(R.id.set_preferences_view).setVisibility(View.GONE);
        page++;
        // make network request
        introShown = true;
        statusText.setText("Finding people who share your interests ");


        // This request takes only the meetup id, with no page, location, gender or tastes. Unlike
        // getPeopleNetwork, it is not guarded by requesting or endOfResults.
        ApiClient.getMainService().fetchByMeetupId(meetupId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement response, retrofit.client.Response response2) {

                loadingPage.hide();
                introFailed = false;
                pulsarContainer.setVisibility(View.VISIBLE);
                loadingPage.setVisibility(View.GONE);

                JsonObject json = response.getAsJsonObject();
                if (ApiClient.checkStatusPass(response, response2)) {
                    final JsonArray users = json.getAsJsonArray("users");
                    // The reveal runs 100ms after the response on the handler, so the list height
                    // used for the slide is read at that time.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final float translationY = recyclerView.getHeight();
                            ValueAnimator listTransition = ValueAnimator.ofFloat(0f, 1f).setDuration(800);
                            listTransition.setInterpolator(new DecelerateInterpolator());
                            listTransition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (float) animation.getAnimatedValue();
                                    recyclerView.setTranslationY(translationY * (1f - value));
                                }
                            });
                            listTransition.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    pulsarLayout.stopPulses();
                                    recyclerView.setTranslationY(translationY);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            listTransition.start();

                            pulsarLayout.stopPulses();

                            // No users shows the empty state and removes any end footer. Otherwise
                            // the whole result is appended and marked as the end, since this
                            // search has no further pages and endless scrolling must not ask for
                            // more.
                            if (users.size() == 0) {
                                setEmptyState(true);
                                setEndOfResult(false);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                adapter.appendItems(users);
                                pulsarLayout.startPulses();
                                setEndOfResult(true);
                            }
                        }
                    }, 100);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // introFailed makes the dismissed error page retry fetchByMeetup with the current
                // meetupId.
                introFailed = true;
                loadingPage.setVisibility(View.VISIBLE);
                pulsarContainer.setVisibility(View.GONE);
                page = 0;
                loadingPage.showError(DiscoverPeopleTab.this.getClass().getSimpleName(), error);
            }
        });
    }

    /**
     * Switches the list footer between the loading view and the end-of-results view and starts or
     * stops that view's pulsar to match.
     */
    public void setEndOfResult(boolean atEos) {
        PulsarLayout listEndPulsarView = (PulsarLayout) endOfResultView.findViewById(R.id.pulsar_layout);

        if (atEos) {
            // The end view is swapped in only while exactly one footer is attached, and
            // endOfResults is set only in this case. Clearing does not reset endOfResults; callers
            // do that themselves.
            if (adapter.getFooterCount() == 1) {
                adapter.setFooter(endOfResultView);
                endOfResults = true;
                listEndPulsarView.startPulses();
            }
        } else {
            listEndPulsarView.stopPulses();
            adapter.removeFooterView(endOfResultView);
        }
    }

    /**
     * Shows or hides the no-results view. It fades in over 400ms, and its own pulsar stays paused
     * during the fade and starts at the end; hiding is immediate.
     */
    public void setEmptyState(boolean noResults) {

        if (noResults) {
            pulsarLayout.stopPulses();
        }

        final View noResultsView = findViewById(R.id.no_results_view);
        final PulsarLayout noResultPulsar = (PulsarLayout) findViewById(R.id.pulsar_layout_no_result);

        if (noResults) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(noResultsView, "alpha", 0f, 1f).setDuration(400);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    noResultPulsar.stopPulses();
                    noResultsView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    noResultPulsar.startPulses();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        } else {
            noResultPulsar.stopPulses();
            noResultsView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false and opens the birthdate dialog when gender is empty or no date of birth is
     * set, but only once. The shown flag is saved before the dialog opens, so every later call
     * returns true.
     */
    public boolean ensureDobSet() {
        String gender = UserPreferences.getSharedPreferences().getString("gender", "");
        boolean hasShownDob = UserPreferences.getSharedPreferences().getBoolean("KEY_DOB_POPUP_SHOWN", false);

        if (!hasShownDob) {
            boolean isDobSet = UserPreferences.getSharedPreferences().getBoolean("KEY_IS_DOB_SET", false);
            if (gender.isEmpty() || !isDobSet) {
                UserPreferences.getSharedPreferences().edit().putBoolean("KEY_DOB_POPUP_SHOWN", true).apply();
                new BirthdateDialog(getContext()) {
                    @Override
                    public void onProfileSaved(int code, String value) {
                    }
                }.show();
                return false;
            }
        }
        return true;
    }

    public void updateSearchState() {
        // Falls back to the literal "COUNTRY" when no country name is stored, and uppercases it
        // into the action label.
        String countryName = UserPreferences.getSharedPreferences().getString("KEY_COUNTRY_NAME", "COUNTRY");

        ((TextView) findViewById(R.id.action_change_search_criteria)).setText("SEARCH ACROSS " + countryName.toUpperCase());

        boolean hasPeopleToMeet = hasPeopleToMeet();

        // Checks run in order: the location request comes first, then the set-preferences card
        // when no people-to-meet count is stored, and only then the filter popup.
        if (!UserPreferences.hasLocation()) {
            activity.requestLocation(true);
        } else if (!hasPeopleToMeet) {
            findViewById(R.id.set_preferences_view).setVisibility(View.VISIBLE);
            ImageView iconView = (ImageView) findViewById(R.id.imageview_set_preference_view_icon);
            TextView titleView = (TextView) findViewById(R.id.textview_set_preference_view_title);
            TextView descView = (TextView) findViewById(R.id.textview_set_preference_view_desc);
            TextView actionView = (TextView) findViewById(R.id.texview_action_set_preferences);

            iconView.setImageResource(R.drawable.tile_choose_interest);
            titleView.setText("Who are you looking for?");
            descView.setText("Tell us the kind of people you are looking to meet by setting your preferences.");
            actionView.setText("SET PREFERENCES");
            actionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), UserAccountActivity.class);
                    // Opens the account screen on its tab with index 1.
                    intent.putExtra("SHOW_TAB", 1);
                    activity.startActivity(intent);
                }
            });
        } else {
            // Until the intro header has been shown, the popup's dismiss control is hidden. This
            // must come after showFilterPopup, which always turns it back on.
            if (!introHeaderShown) {
                showFilterPopup();
                filterPopup.setDismissVisible(false);
            } else {
                showFilterPopup();
                page = 0;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The header icon toggles the popup, using GONE to mean closed, matching the state
            // hideFilterPopup leaves it in.
            case R.id.header_filter_discover: {
                FenrozaApp.trackEvent("HEADER", "PEOPLE_DISCOVERY_FILTER");
                String label = "Clicked Discover Filter";
                FenrozaApp.trackLabel(getContext().getApplicationContext(), label);
                if (filterPopup.getVisibility() == View.GONE) {
                    showFilterPopup();
                } else {
                    hideFilterPopup();
                }
            }
            break;
            case R.id.action_change_search_criteria: {
                // Clears the list and runs the unpaged meetup search for the current meetupId. The
                // pulsar shows progress until the delayed reveal in fetchByMeetup.
                page = 0;
                criteriaChanged = true;
                adapter.setItems(new JsonArray());
                setEmptyState(false);
                recyclerView.setVisibility(View.INVISIBLE);
                pulsarLayout.startPulses();
                fetchByMeetup(meetupId);
            }
            break;
            default:
                break;

        }
    }

    /**
     * A missing count reads as 0, so users with no stored count are treated as having nobody to
     * meet.
     */
    public static boolean hasPeopleToMeet() {
        SharedPreferences prefs = UserPreferences.getSharedPreferences();
        int count = prefs.getInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", 0);
        return count > 0;
    }

    public void hideFilterPopup() {
        // Does nothing unless the popup is visible. It slides up by five of its own heights over
        // 800ms, and fillAfter keeps it off-screen until the end listener clears the animation and
        // sets it GONE.
        if (filterPopup != null && filterPopup.getVisibility() == View.VISIBLE) {
            TranslateAnimation transAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -5.0f);
            transAnimation.setDuration(800);
            transAnimation.setFillAfter(true);
            transAnimation.setFillEnabled(true);
            transAnimation.setInterpolator(new AccelerateInterpolator());
            filterPopup.startAnimation(transAnimation);
            transAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    filterPopup.clearAnimation();
                    filterPopup.setVisibility(View.GONE);
                }
            });
            // The backdrop fades out over 300ms alongside the slide.
            backdropView.animate().alpha(0).setDuration(300).start();
        }
    }

    public void showFilterPopup() {
        PeopleFilterPopup filterPopup = this.filterPopup;

        String meetupId = this.meetupId;
        String meetupName = this.meetupName;
        int distanceKm = this.distanceKm;
        int minAge = this.minAge;
        int maxAge = this.maxAge;
        // The popup is pre-filled with the stored meetup, age range and distance only when a
        // meetup id is saved. The age seek bar and label are updated to match the copied values.
        if (!TextUtils.isEmpty(meetupId)) {

            if (!meetupId.equals("")) {
                filterPopup.selectedSuggestion = new SuggestionToMeet();
                filterPopup.selectedSuggestion.id = meetupId;
                filterPopup.selectedSuggestion.name = meetupName;
            }
            filterPopup.selectedSuggestionText.setText(meetupName);

            filterPopup.minAge = minAge;
            filterPopup.maxAge = maxAge;
            filterPopup.searchRadius = distanceKm;

            filterPopup.ageRangeSeekBar.setSelectedMinValue(filterPopup.minAge);
            filterPopup.ageRangeSeekBar.setSelectedMaxValue(filterPopup.maxAge);
            filterPopup.updateAgeLabel();
        }

        // The dismiss control is made visible on every call, even if the popup is already open.
        // updateSearchState relies on calling setDismissVisible(false) afterwards.
        this.filterPopup.setDismissVisible(true);
        if (this.filterPopup != null && this.filterPopup.getVisibility() == View.GONE) {
            // Slides down from two of its own heights above over 600ms. Once it settles,
            // ensureDobSet may open the one-time birthdate dialog.
            TranslateAnimation transAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            transAnimation.setDuration(600);
            transAnimation.setFillAfter(true);
            transAnimation.setFillEnabled(true);
            transAnimation.setInterpolator(new DecelerateInterpolator());

            this.filterPopup.setVisibility(View.VISIBLE);

            this.filterPopup.startAnimation(transAnimation);
            transAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    DiscoverPeopleTab.this.filterPopup.clearAnimation();
                    ensureDobSet();
                }
            });
            // The backdrop fades in over 300ms while the popup slides.
            backdropView.animate().alpha(1).setDuration(300).start();
        }
    }

    @Override
    protected int getLayoutId() {
        // This layout supplies every view id that onViewReady and the other methods look up.
        return R.layout.discover_people_tab;
    }
}
