/*
 * Hosts a paged feed in a RecyclerView inside a pull-to-refresh layout, loading pages through
 * ApiClient and appending them to FeedAdapter. fetchFeed advances pageNumber and requests that
 * page. resetFeed must run before it to start over from page 1, and the endless scroll listener
 * calls it again only while hasMorePages is true. When the fragment is hidden after its view
 * exists, its items and page number are parked in OnboardingState under feedKey, and restoreFeed
 * puts them back instead of fetching again. Scrolling drives a floating more posts link and a bar
 * of users viewing the same place; that bar is fed from a Firebase list, used only when getPlaceId
 * is non-empty, which also holds this client's entry until onDestroy. Pull-to-refresh is locked
 * for 8 s after the view is created and after every refresh.
 */
package com.fenroza.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.widgets.FenrozaLoaderView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.feed.cardview.EmptyCityFeedCardView;
import com.fenroza.app.features.posts.details.OnlineUsersTopBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseFeedFragment extends Fragment {

    /**
     * Five suggestion ids, copied into suggestionIds when the instance is built and compared with
     * SuggestionToMeet.id in onItemAction.
     */
    private String tabIdFirst = "17";
    private String tabIdSecond = "86";
    private String tabIdThird = "22";
    private String tabIdFourth = "88";
    private String tabIdFifth = "27";
    /**
     * Sent unchanged with every getFeed request, together with feedType and sortOrder.
     */
    List<String> itemIds = new ArrayList<>();
    /**
     * Passed to getFeed and compared with equals in the refresh listener, so it has to be set
     * before the first pull-to-refresh reaches that comparison.
     */
    String feedType;
    boolean reloadRequested;
    /**
     * Set when a main-feed item is clicked and cleared by the adapter's onRefresh callback; this
     * class only writes it.
     */
    private boolean suppressScroll;
    private String sortOrder = "recent";
    protected RecyclerView recyclerView;
    EndlessRecyclerScrollListener scrollStateListener;
    FeedAdapter feedAdapter;
    EmptyFrameLayout feedCard;
    EmptyCityFeedCardView cityCardView;
    EndOfFeedCreatePostCardView emptyFeedCard;
    /**
     * Smallest single scroll step, in pixels, that counts in onScrolledBy; onCreateView sets it to
     * 3 dp. With density 2.0 it is 6 px, so a dy of 5 is ignored while 6 or -6 acts.
     */
    private float scrollThreshold = 0;
    /**
     * Last page requested. fetchFeed increments it before the call, so 0 means the next request is
     * page 1.
     */
    int pageNumber = 0;
    /**
     * Gates onLoadMore: set true when page 1 arrives or a cached list is restored, and false once
     * a later page comes back empty.
     */
    boolean hasMorePages = false;
    /**
     * Delays in milliseconds, held as Long objects, read by scheduleNextMoreLink. It starts empty,
     * and while it is empty that method does nothing.
     */
    public ArrayList retryDelays;
    /**
     * Index into retryDelays of the delay last used; scheduleNextMoreLink advances it and stops at
     * the last entry.
     */
    public int retryIndex;
    SwipeRefreshLayout swipeRefresh;
    private boolean pendingRefresh;
    /**
     * Set by resetFeed. The next successful response empties the adapter before appending and then
     * clears the flag, so a refresh replaces the list instead of adding to it.
     */
    boolean refreshPending;
    LoadingPage loadingPage;
    private FenrozaLoaderView loaderView;
    /**
     * handler and showLinkRunnable are used without null checks by scheduleNextMoreLink and
     * ShowMoreLinkRunnable, so both must be set before either runs with a non-empty retryDelays.
     */
    public Handler handler;
    public Runnable showLinkRunnable;
    public View moreLinkView;
    View rootView;
    String emptyMessage;
    public boolean unusedFlag;
    public EmptyCityFeedCardView emptyCard;
    FenrozaItCardView retryItem;
    public Handler hideLinkHandler;
    public Runnable hideLinkRunnable;
    public boolean canLoadMore;
    public boolean firstSession;
    /**
     * Turns pull-to-refresh back on; it is posted 8 s after the view is created and again after
     * every refresh.
     */
    Runnable enableRefreshRunnable;
    HomeTabView.SuggestionListener meetSelectionListener;
    public View footerLoaderView;
    public boolean resetRequested;
    /**
     * Key under which setUserVisibleHint parks the list and page number in OnboardingState and
     * under which restoreFeed reads them back; fragments using the same key share that cache.
     */
    public String feedKey;
    Boolean userVisible;
    Boolean initialized;
    /**
     * True from onCreateView until an empty page arrives. fetchFeed copies it into the footer
     * loader's visibility, so the bottom spinner stays while more pages may follow.
     */
    boolean loading;
    private DatabaseReference connectionRef;
    private ValueEventListener connectionListener;
    private DatabaseReference viewingRef;
    /**
     * Child key this client writes under viewingRef; onDestroy deletes that child.
     */
    private String viewingKey;
    private ValueEventListener viewingCountListener;
    private ChildEventListener viewingChildListener;
    OnlineUsersTopBar onlineUsersBar;
    boolean loadedOnce;
    boolean suppressLoad;
    FeedTabsAdapter tabsAdapter;
    /**
     * Set while the viewers bar slide runs, so animateOnlineUsersBar starts no second slide on top
     * of it.
     */
    boolean footerAnimating;
    boolean showFooterTabs;
    boolean introShown;
    /**
     * False during the 8 s lockout; a pull while it is false only stops the spinner.
     */
    boolean refreshEnabled;

    /**
     * showFooterTabs keeps the preference value read here; animateOnlineUsersBar reads the same
     * preference again on every call rather than using this field.
     */
    public BaseFeedFragment() {
        hasMorePages = false;
        retryDelays = new ArrayList();
        retryIndex = 0;
        pendingRefresh = false;
        refreshPending = false;
        loadedOnce = false;
        suppressLoad = false;
        loading = false;
        showFooterTabs = UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_FOOTER_TABS_IN_FIRST_SESSION", true);
        feedKey = "MY_FEED";
        introShown = false;
        refreshEnabled = false;
        reloadRequested = true;
        unusedFlag = false;
        canLoadMore = true;
        firstSession = false;
        resetRequested = false;
    }

    // Suggestions with these ids are also inserted further down the feed.
    ArrayList<String> suggestionIds = new ArrayList<String>() {
        {
            // Instance initializers run in declaration order before the constructor body and after
            // the tabId fields above, so these adds see their values. The list order is first,
            // second, fifth, fourth, third.
            add(tabIdFirst);
            add(tabIdSecond);
            add(tabIdFifth);
            add(tabIdFourth);
            add(tabIdThird);
        }

    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Can be called before onCreateView, while feedAdapter is still null; the visibility flag and
     * session count are updated anyway, but caching and restoring wait for the adapter.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            // The my feed session counter goes up on every transition to visible, whether or not
            // the view exists yet.
            UserPreferences.incrementMyFeedSessionCount();
        }
        if (this.feedAdapter == null) {
            return;
        }
        if (isVisibleToUser) {
            // Only an empty list is refilled; a non-empty one is left as it stands.
            if (this.feedAdapter.items.size() == 0) {
                restoreFeed();
            }
        } else {
            // Items and page number are always stored as a pair, which restoreFeed relies on when
            // it reads the page number for a non-empty cached list.
            OnboardingState.topicListMap.put(this.feedKey, this.feedAdapter.items);
            OnboardingState.topicIdMap.put(this.feedKey, Integer.valueOf(this.pageNumber));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(com.rove.travel.app.R.layout.fragment_my_feed, viewGroup, false);
        this.userVisible = false;
        this.initialized = false;
        // loading stays true until fetchFeed receives an empty page, and the footer spinner
        // follows it.
        this.loading = true;
        this.emptyCard = (EmptyCityFeedCardView) this.rootView.findViewById(com.rove.travel.app.R.id.empty_card);
        this.scrollThreshold = getResources().getDisplayMetrics().density * 3.0f;
        this.enableRefreshRunnable = new Runnable() {
            @Override
            public final void run() {
                BaseFeedFragment.this.refreshEnabled = true;
            }
        };
        // firstSession is only ever set here, when the session count is 1 or less; a
        // pull-to-refresh or a tap on the more link clears it.
        if (UserPreferences.getSessionCount() <= 1) {
            this.firstSession = true;
        }
        this.swipeRefresh = (SwipeRefreshLayout) this.rootView.findViewById(com.rove.travel.app.R.id.my_feed_swipe_refresh_layout);
        this.swipeRefresh.postDelayed(this.enableRefreshRunnable, 8000);
        this.swipeRefresh.setColorSchemeResources(com.rove.travel.app.R.color.swipe_refresh_color_2);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                FenrozaApp.trackEvent("Feed_Refresh");
                // While locked, the pull still shows the spinner, which is stopped 1.5 s later
                // without loading anything.
                if (!BaseFeedFragment.this.refreshEnabled) {
                    BaseFeedFragment.this.swipeRefresh.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            BaseFeedFragment.this.swipeRefresh.setRefreshing(false);
                        }
                    }, 1500);
                    return;
                }
                // Type-specific events are sent only for these four feed types; any other type
                // sends only Feed_Refresh.
                if (BaseFeedFragment.this.feedType.equals("INTEREST_SPECIFIC")) {
                    FenrozaApp.trackEvent("Interest_Tab_Refresh");
                } else if (BaseFeedFragment.this.feedType.equals("ASK_RECOS")) {
                    FenrozaApp.trackEvent("Questions_Tab_Refresh");
                } else if (BaseFeedFragment.this.feedType.equals("CITY")) {
                    FenrozaApp.trackEvent("City_Tab_Refresh");
                } else if (BaseFeedFragment.this.feedType.equals("FEATURED")) {
                    FenrozaApp.trackEvent("Featured_Tab_Refresh");
                }
                // Order matters: resetFeed zeroes pageNumber and sets refreshPending, so fetchFeed
                // asks for page 1 and its success replaces the list instead of appending to it.
                BaseFeedFragment.this.resetFeed();
                BaseFeedFragment.this.firstSession = false;
                BaseFeedFragment.this.fetchFeed();
                BaseFeedFragment.this.refreshEnabled = false;
                BaseFeedFragment.this.swipeRefresh.postDelayed(BaseFeedFragment.this.enableRefreshRunnable, 8000);
                BaseFeedFragment.this.moreLinkView.setVisibility(View.GONE);
                // moreLinkView is looked up later in onCreateView; it is set by the time any pull
                // reaches this line.
                scheduleNextMoreLink(BaseFeedFragment.this);
            }
        });
        this.recyclerView = (RecyclerView) this.rootView.findViewById(com.rove.travel.app.R.id.my_feed_player_container);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.getItemAnimator().setAddDuration(300);
        // The adapter starts with an empty JsonArray; restoreFeed below either fills it from the
        // cache or starts the first fetch.
        this.feedAdapter = new FeedAdapter(getActivity(), new JsonArray(), true);
        Context context = getContext();
        // The player manager is attached only when a network is available and Google Play services
        // report SUCCESS.
        if (ApiClient.isNetworkAvailable(context) && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            this.tabsAdapter = new FeedTabsAdapter(getActivity(), getChildFragmentManager());
            this.feedAdapter.playerManager = this.tabsAdapter;
        }
        this.feedAdapter.listener = new FeedActionListener() {
            @Override
            public final void onSuggestionSelected(SuggestionToMeet suggestionToMeet) {
                if (BaseFeedFragment.this.meetSelectionListener != null) {
                    BaseFeedFragment.this.meetSelectionListener.onSuggestionSelected(suggestionToMeet);
                }
            }

            @Override
            public final void onItemAction(int i, JsonObject jsonObject) {
                // Only the first entry of people_to_meet is read, so the item must carry that
                // array with at least one element.
                JsonArray peopleToMeet = jsonObject.getAsJsonArray("people_to_meet");
                SuggestionToMeet suggestionToMeet = new SuggestionToMeet(peopleToMeet.get(0).getAsJsonObject());
                if (BaseFeedFragment.this.suggestionIds.contains(suggestionToMeet.id)) {
                    FeedAdapter feedAdapter = BaseFeedFragment.this.feedAdapter;
                    // A matching suggestion is repeated recommendLikedPostPosition positions further down, and
                    // only if that spot is inside the list. With 20 items and recommendLikedPostPosition 5,
                    // position 14 inserts at 19, while position 15 inserts nothing.
                    if (i < feedAdapter.items.size() - feedAdapter.recommendLikedPostPosition) {
                        feedAdapter.insertItem(i + feedAdapter.recommendLikedPostPosition, jsonObject);
                    }
                }
            }

            // The offset is recycler height minus saved keyboard height minus the clicked view's
            // height. With 1800, 700 and 200 px the item's top lands at 900 px, so its bottom
            // meets the keyboard top at 1100 px. The header count is added because adapter
            // positions count the fake header first.
            @Override
            public final void onItemClick(View view, int i) {
                // Keep the item just above the keyboard.
                ((LinearLayoutManager) BaseFeedFragment.this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(i + BaseFeedFragment.this.feedAdapter.getHeaderCount(), BaseFeedFragment.this.recyclerView.getHeight() - ((Integer) AppPreferences.get("KEY_KEYBOARD_HEIGHT_PIXELS", "INT")).intValue() - view.getHeight());
                BaseFeedFragment.this.suppressScroll = true;
            }

            @Override
            public final void onRefresh() {
                BaseFeedFragment.this.suppressScroll = false;
            }
        };
        // The recommendation and destination listeners replace the item in place and line the
        // clicked card up above the keyboard the same way, but unlike the main listener they leave
        // suppressScroll alone.
        this.feedAdapter.recommendListener = new FeedItemListener() {
            @Override
            public final void onItemAction(int position, JsonObject item) {
                BaseFeedFragment.this.feedAdapter.updateItem(position, item);
            }

            @Override
            public final void onItemClick(View view, int position) {
                ((LinearLayoutManager) BaseFeedFragment.this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(position + BaseFeedFragment.this.feedAdapter.getHeaderCount(), BaseFeedFragment.this.recyclerView.getHeight() - ((Integer) AppPreferences.get("KEY_KEYBOARD_HEIGHT_PIXELS", "INT")).intValue() - view.getHeight());
            }
        };
        this.feedAdapter.destinationListener = new FeedItemListener() {
            @Override
            public final void onItemAction(int position, JsonObject item) {
                BaseFeedFragment.this.feedAdapter.updateItem(position, item);
            }

            @Override
            public final void onItemClick(View view, int position) {
                ((LinearLayoutManager) BaseFeedFragment.this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(position + BaseFeedFragment.this.feedAdapter.getHeaderCount(), BaseFeedFragment.this.recyclerView.getHeight() - ((Integer) AppPreferences.get("KEY_KEYBOARD_HEIGHT_PIXELS", "INT")).intValue() - view.getHeight());
            }
        };
        // An empty 8 dp spacer sits above the first item; at density 3.0 its minimum height is 24
        // px.
        View fakeHeader = LayoutInflater.from(getActivity()).inflate(com.rove.travel.app.R.layout.view_fake_header, null);
        fakeHeader.setMinimumHeight((int) (getResources().getDisplayMetrics().density * 8.0f));
        this.feedAdapter.addHeaderView(fakeHeader);
        // footerLoaderView is the adapter's footer loader. setFooterLoaderVisible toggles
        // this footer.
        this.footerLoaderView = ViewUtils.createLoadingView(getActivity());
        this.feedAdapter.addFooterView(this.footerLoaderView);
        this.recyclerView.setAdapter(this.feedAdapter);
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(false);
        }
        this.loaderView = (FenrozaLoaderView) this.rootView.findViewById(com.rove.travel.app.R.id.progress_bar);
        this.loadingPage = (LoadingPage) this.rootView.findViewById(com.rove.travel.app.R.id.loading_page);
        // Dismissing the loading page restarts at page 1: pageNumber is zeroed and fetchFeed
        // increments it to 1. refreshPending is not set here, so anything already in the adapter
        // stays and page 1 is appended after it.
        this.loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public final void onDismissed() {
                BaseFeedFragment.this.pageNumber = 0;
                BaseFeedFragment.this.fetchFeed();
            }
        });
        // When the loading page shows an error, retryItem, if one is set, is added as a header.
        this.loadingPage.setErrorListener(new LoadingPage.ErrorListener() {
            @Override
            public final void onErrorShown() {
                if (BaseFeedFragment.this.retryItem != null) {
                    BaseFeedFragment.this.feedAdapter.addHeaderView(BaseFeedFragment.this.retryItem);
                }
            }
        });
        // One end-of-feed card is built per view; fetchFeed adds it as a footer when a later page
        // comes back empty, and resetFeed removes it.
        this.emptyFeedCard = new EndOfFeedCreatePostCardView(getContext());
        this.emptyFeedCard.setMessage("<b>No new posts to show.</b><br/>Why don't you post something you love?");
        this.scrollStateListener = new EndlessRecyclerScrollListener((LinearLayoutManager) this.recyclerView.getLayoutManager()) {
            @Override
            public final void onLoadMore() {
                // Near the end of the list a new page is requested only while hasMorePages is
                // true; an empty later page sets it false and stops paging.
                if (BaseFeedFragment.this.hasMorePages) {
                    BaseFeedFragment.this.fetchFeed();
                }
            }

            @Override
            public final void onScrolledBy(int dy) {
                // A step of at least scrollThreshold in the positive direction schedules the link
                // to fade out in 3 s and shows the viewers bar only when it holds at least one
                // user view. An equally large negative step pops the link back if it is still
                // VISIBLE and hides the bar.
                if (((float) dy) >= BaseFeedFragment.this.scrollThreshold) {
                    if (BaseFeedFragment.this.hideLinkRunnable == null) {
                        BaseFeedFragment.this.hideLinkRunnable = new HideMoreLinkRunnable(BaseFeedFragment.this);
                    }
                    if (BaseFeedFragment.this.hideLinkHandler == null) {
                        BaseFeedFragment.this.hideLinkHandler = new Handler();
                    }
                    // Each qualifying step posts one more fade-out. Handler.removeCallbacks in
                    // showMoreLink clears every pending copy of the runnable at once.
                    BaseFeedFragment.this.hideLinkHandler.postDelayed(BaseFeedFragment.this.hideLinkRunnable, 3000);
                    animateOnlineUsersBar(BaseFeedFragment.this, BaseFeedFragment.this.onlineUsersBar.getOnLineUserViewCount() > 0);
                } else if (((float) dy) <= (-BaseFeedFragment.this.scrollThreshold)) {
                    if (BaseFeedFragment.this.moreLinkView != null && BaseFeedFragment.this.moreLinkView.getVisibility() == View.VISIBLE) {
                        BaseFeedFragment.this.showMoreLink();
                    }
                    animateOnlineUsersBar(BaseFeedFragment.this, false);
                }
            }

            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starting a scroll while an emoji field
                // has focus closes the keyboard and moves focus to the field's parent.
                if ((newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) && BaseFeedFragment.this.getView() != null) {
                    View focused = BaseFeedFragment.this.getView().findFocus();
                    if (focused != null && (focused instanceof EmojiconEditText)) {
                        // The cast fails when the host is not a LocationHeaderActivity; the
                        // keyboard is then not hidden, but focus still moves to the parent.
                        try {
                            ((LocationHeaderActivity) BaseFeedFragment.this.getContext()).hideKeyboard();
                        } catch (ClassCastException e) {
                        }
                        ((View) focused.getParent()).requestFocus();
                    }
                }
            }
        };
        this.recyclerView.addOnScrollListener(this.scrollStateListener);
        // restoreFeed runs before moreLinkView and onlineUsersBar are looked up; it touches only
        // the adapter, the footer loader, the scroll listener and the loading page.
        restoreFeed();
        this.moreLinkView = this.rootView.findViewById(com.rove.travel.app.R.id.linearlayout_home_activity_more_posts_link);
        // Alpha exactly 0 is the state showMoreLink waits for before it animates the link in.
        this.moreLinkView.setAlpha(0.0f);
        this.moreLinkView.setVisibility(View.GONE);
        updateOnlineViewers();
        this.onlineUsersBar = (OnlineUsersTopBar) this.rootView.findViewById(com.rove.travel.app.R.id.online_users_top_bar);
        // The viewers bar shows at most 10 avatars.
        this.onlineUsersBar.setMaxItemCount(10);
        this.onlineUsersBar.setCurrentlyViewingText("Viewing");
        // Both hooks run last, after the list, adapter, link and viewers bar are all in place.
        onFeedReady();
        onFeedSetup();
        return this.rootView;
    }

    /**
     * Empty hook called near the end of onCreateView; subclasses can override it.
     */
    public void onFeedReady() {
    }

    /**
     * Empty hook called right after onFeedReady; subclasses can override it.
     */
    public void onFeedSetup() {
    }

    /**
     * Takes this client's entry out of the viewing list and detaches Firebase listeners, then
     * drops the cards and loaders so a response arriving later skips them, and cancels every
     * posted link and refresh runnable.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.connectionRef != null) {
            if (this.connectionListener != null) {
                this.connectionRef.removeEventListener(this.connectionListener);
            }
        }
        if (this.viewingRef != null) {
            // Deletes this client's own entry; the onDisconnect removal set up in
            // updateOnlineViewers covers the case where the connection drops first.
            this.viewingRef.child(this.viewingKey).removeValue();
            if (this.viewingCountListener != null) {
                this.viewingRef.removeEventListener(this.viewingCountListener);
            }
            if (this.viewingChildListener != null) {
                this.viewingRef.removeEventListener(this.viewingChildListener);
            }
        }
        this.feedCard = null;
        this.cityCardView = null;
        this.emptyFeedCard = null;
        this.retryItem = null;
        this.footerLoaderView = null;
        this.loadingPage = null;
        if (!(this.handler == null || this.showLinkRunnable == null)) {
            this.handler.removeCallbacks(this.showLinkRunnable);
        }
        if (!(this.hideLinkHandler == null || this.hideLinkRunnable == null)) {
            this.hideLinkHandler.removeCallbacks(this.hideLinkRunnable);
        }
        if (!(this.swipeRefresh == null || this.enableRefreshRunnable == null)) {
            this.swipeRefresh.removeCallbacks(this.enableRefreshRunnable);
        }
    }

    /**
     * This is a no-op once onDestroy has nulled footerLoaderView.
     */
    final void setFooterLoaderVisible(boolean visible) {
        if (this.footerLoaderView != null) {
            if (visible) {
                this.footerLoaderView.setVisibility(View.VISIBLE);
            } else {
                this.footerLoaderView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the loader up again if the field is null, which needs rootView, so this can only run
     * after onCreateView.
     */
    final void setLoaderVisible(boolean visible) {
        if (this.loaderView == null) {
            this.loaderView = (FenrozaLoaderView) this.rootView.findViewById(com.rove.travel.app.R.id.progress_bar);
        }
        this.loaderView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancels any pending fade-out first, so the link is not hidden right after it appears. The
     * pop only starts from alpha exactly 0 and runs scale and alpha from 0 to 1 over 400 ms; the
     * overshoot briefly scales the link past full size before it settles at 1.
     */
    final void showMoreLink() {
        if (this.hideLinkHandler != null && this.hideLinkRunnable != null) {
            this.hideLinkHandler.removeCallbacks(this.hideLinkRunnable);
        }
        if (0.0f == this.moreLinkView.getAlpha()) {
            ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f}).setDuration(400);
            animator.setInterpolator(new OvershootInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                    BaseFeedFragment.this.moreLinkView.setScaleX(floatValue);
                    BaseFeedFragment.this.moreLinkView.setScaleY(floatValue);
                    BaseFeedFragment.this.moreLinkView.setAlpha(floatValue);
                }
            });
            animator.start();
        }
    }

    /**
     * Returns an empty id here, which makes updateOnlineViewers skip the viewers list; overriding
     * it with a non-empty id turns that list on.
     */
    public String getPlaceId() {
        return "";
    }

    /**
     * Sets the tracker's screen name field through the &cd parameter and sends a screen view hit;
     * the field stays set on the tracker for later hits.
     */
    public final void trackDimension(String screenName) {
        Tracker tracker = ((FenrozaApp) getActivity().getApplication()).getTracker();
        tracker.set("&cd", screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Jumping to position 5 first means the smooth scroll covers only a few items however deep the
     * list is scrolled.
     */
    public final void scrollToTop() {
        if (this.recyclerView != null) {
            this.recyclerView.scrollToPosition(5);
            this.recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Runs only with a network, a non-empty place id, a current user and no ban, and only once per
     * fragment, because viewingRef and viewingKey stay set afterwards. It adds this user under a
     * fresh key and listens for the users viewing the place.
     */
    public void updateOnlineViewers() {
        if (ApiClient.isNetworkAvailable(getContext().getApplicationContext()) && getPlaceId().length() != 0 && OnboardingState.currentUser != null && !UserPreferences.isBanned()) {
            if (this.viewingRef == null && this.viewingKey == null) {
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                StringBuilder stringBuilder = new StringBuilder("https://app-realtime.example/places/");
                stringBuilder.append(getPlaceId());
                stringBuilder.append("/viewing");
                this.viewingRef = database.getReferenceFromUrl(stringBuilder.toString());
                // push generates a new unique child key on the client; nothing is written until
                // setValue.
                this.viewingKey = this.viewingRef.push().getKey();
                // With KEY_GO_OFFLINE set, the client still listens to the list but writes no
                // entry of its own.
                if (!(UserPreferences.isBanned() || UserPreferences.getSharedPreferences().getBoolean("KEY_GO_OFFLINE", false))) {
                    // The removal on disconnect is registered before the write, so the entry is
                    // never stored without its cleanup.
                    this.viewingRef.child(this.viewingKey).onDisconnect().removeValue();
                    this.viewingRef.child(this.viewingKey).setValue(OnboardingState.currentUser);
                }
                this.viewingCountListener = new ValueEventListener() {
                    @Override
                    public final void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            // Children are keyed by user id, so duplicates count once: three
                            // entries where two share an id give a count of 2.
                            HashMap usersById = new HashMap();
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                User user = new User();
                                user.bindHashMap((HashMap) child.getValue());
                                usersById.put(user.id, user);
                            }
                            BaseFeedFragment.this.onlineUsersBar.setOnlineUserCount(usersById.size());
                        }
                    }

                    @Override
                    public final void onCancelled(DatabaseError databaseError) {
                    }
                };
                // The count is read once; later changes reach the bar only through the child
                // listener below.
                this.viewingRef.addListenerForSingleValueEvent(this.viewingCountListener);
                this.viewingChildListener = new ChildEventListener() {
                    @Override
                    public final void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                        if (dataSnapshot != null) {
                            User user = new User();
                            user.bindHashMap((HashMap) dataSnapshot.getValue());
                            BaseFeedFragment.this.onlineUsersBar.addOrUpdateUser(user);
                        }
                    }

                    @Override
                    public final void onChildRemoved(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            User user = new User();
                            user.bindHashMap((HashMap) dataSnapshot.getValue());
                            OnlineUsersTopBar onlineUsersTopBar = BaseFeedFragment.this.onlineUsersBar;
                            // Only users the bar already shows are removed, so a removal for an
                            // unknown id changes nothing.
                            if (onlineUsersTopBar.usersById.containsKey(user.id)) {
                                onlineUsersTopBar.queueLayout.removeView(onlineUsersTopBar.avatarAdapter.detachView(user));
                                onlineUsersTopBar.usersById.remove(user.id);
                            }
                        }
                    }

                    @Override
                    public final void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    }

                    @Override
                    public final void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                    }

                    @Override
                    public final void onCancelled(DatabaseError databaseError) {
                    }
                };
                // Only the last 30 children are watched, although the bar shows at most 10.
                this.viewingRef.limitToLast(30).addChildEventListener(this.viewingChildListener);
            }
        }
    }

    /**
     * Prepares a reload without touching the list: the next fetchFeed asks for page 1, and its
     * success empties the adapter first because refreshPending is set. The end-of-feed footers are
     * taken off so they do not trail the new list.
     */
    public final void resetFeed() {
        this.pageNumber = 0;
        this.refreshPending = true;
        this.reloadRequested = true;
        if (this.feedAdapter != null) {
            this.feedAdapter.removeFooterView(this.cityCardView);
            this.feedAdapter.removeFooterView(this.emptyFeedCard);
            this.feedAdapter.removeFooterView(this.feedCard);
        }
    }

    protected void onPageLoaded(int i, JsonArray jsonArray) {
    }

    public void onEmptyFeed() {
    }

    public void onFeedChanged() {
    }

    /**
     * A non-empty cache for feedKey is put back with its stored page number, so the next load
     * continues after it; an empty or missing cache falls back to fetching page 1.
     */
    private void restoreFeed() {
        setFooterLoaderVisible(false);
        JsonArray jsonArray = OnboardingState.topicListMap.get(this.feedKey);
        if (jsonArray == null || jsonArray.size() <= 0) {
            fetchFeed();
        } else if (this.feedAdapter != null) {
            this.feedAdapter.setItems(jsonArray);
            this.hasMorePages = true;
            this.pageNumber = OnboardingState.topicIdMap.get(this.feedKey).intValue();
            this.feedAdapter.wrapperAdapter.notifyDataSetChanged();
            // The scroll listener's loading flag is cleared so it can ask for the next page again.
            this.scrollStateListener.loading = false;
            if (this.loadingPage != null) {
                this.loadingPage.dismiss();
            }
        }
    }

    /**
     * pageNumber is incremented before the request, so the response is for the new value: 0
     * becomes 1 after a reset, and 3 becomes 4 when paging on.
     */
    public final void fetchFeed() {
        this.pageNumber++;
        if (this.pageNumber == 1) {
            setFooterLoaderVisible(false);
        }
        final long startTime = System.currentTimeMillis();
        ApiClient.getMainService().getFeed(this.pageNumber, this.feedType, this.itemIds, this.sortOrder, new Callback() {
            @Override
            public final void failure(RetrofitError retrofitError) {
                if (BaseFeedFragment.this.loadingPage != null) {
                    BaseFeedFragment.this.loadingPage.showError(BaseFeedFragment.this.getClass().getSimpleName(), retrofitError);
                }
                if (BaseFeedFragment.this.swipeRefresh != null) {
                    BaseFeedFragment.this.swipeRefresh.setRefreshing(false);
                }
                BaseFeedFragment.this.setLoaderVisible(false);
            }

            @Override
            public final void success(Object result, Response response) {
                JsonElement apiResponse = (JsonElement) result;
                // When checkStatusPass is false, none of the list, spinners or loaders is updated.
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    FenrozaApp.trackTiming(BaseFeedFragment.this.getActivity(), "API_RESPONSE_TIME", "MY_FEED", Long.valueOf(elapsed));
                    if (BaseFeedFragment.this.loadingPage != null) {
                        BaseFeedFragment.this.loadingPage.dismiss();
                    }
                    JsonObject data = apiResponse.getAsJsonObject();
                    // Clearing happens only on success, so after a failed refresh the old list
                    // stays visible.
                    if (BaseFeedFragment.this.refreshPending) {
                        if (BaseFeedFragment.this.feedAdapter != null) {
                            BaseFeedFragment.this.feedAdapter.setItems(new JsonArray());
                            BaseFeedFragment.this.feedAdapter.wrapperAdapter.notifyDataSetChanged();
                            BaseFeedFragment.this.scrollStateListener.loading = false;
                        }
                        BaseFeedFragment.this.refreshPending = false;
                    }
                    JsonArray feed = data.getAsJsonArray("feed");
                    data.get("items_per_page").getAsInt();
                    int page = data.get("page").getAsInt();
                    // hasMorePages is taken from the page number the server reports rather than
                    // from pageNumber.
                    if (page == 1) {
                        BaseFeedFragment.this.hasMorePages = true;
                    }
                    if (BaseFeedFragment.this.feedAdapter != null) {
                        FeedAdapter feedAdapter = BaseFeedFragment.this.feedAdapter;
                        // New items are appended and the subclass hook onPageLoaded sees the page
                        // number and its items before the empty checks run.
                        feedAdapter.items.addAll(feed);
                        feedAdapter.wrapperAdapter.notifyDataSetChanged();
                        BaseFeedFragment.this.onPageLoaded(page, feed);
                        if (feed.size() == 0) {
                            // An empty first page shows the empty card with emptyMessage and stops
                            // the footer spinner; the subclass hook onEmptyFeed runs after that.
                            if (page == 1) {
                                BaseFeedFragment.this.feedAdapter.removeFooterView(BaseFeedFragment.this.emptyFeedCard);
                                BaseFeedFragment.this.emptyCard.setEmptyFeedMessage(BaseFeedFragment.this.emptyMessage);
                                BaseFeedFragment.this.emptyCard.setVisibility(View.VISIBLE);
                                BaseFeedFragment.this.loading = false;
                                BaseFeedFragment.this.onEmptyFeed();
                            } else {
                                // The end-of-feed card is added only while the empty card is
                                // hidden, so the two never show together.
                                if (BaseFeedFragment.this.emptyCard.getVisibility() == View.GONE) {
                                    BaseFeedFragment.this.feedAdapter.addFooterView(BaseFeedFragment.this.emptyFeedCard);
                                }
                                BaseFeedFragment.this.hasMorePages = false;
                                BaseFeedFragment.this.loading = false;
                            }
                        } else {
                            BaseFeedFragment.this.emptyCard.setVisibility(View.GONE);
                        }
                        BaseFeedFragment.this.feedAdapter.wrapperAdapter.notifyDataSetChanged();
                    }
                    if (BaseFeedFragment.this.swipeRefresh != null) {
                        BaseFeedFragment.this.swipeRefresh.setRefreshing(false);
                    }
                    BaseFeedFragment.this.loadedOnce = true;
                    // The footer spinner follows loading, so it disappears only after an empty
                    // page has been seen.
                    BaseFeedFragment.this.setFooterLoaderVisible(BaseFeedFragment.this.loading);
                    BaseFeedFragment.this.setLoaderVisible(false);
                }
            }
        });
    }

    /**
     * Always returns true after marking the intro as shown.
     */
    static boolean markIntroShown(BaseFeedFragment fragment) {
        fragment.introShown = true;
        return true;
    }

    // Re-arms the more posts link check with the next delay from retryDelays.
    static void scheduleNextMoreLink(BaseFeedFragment fragment) {
        // With delays a, b and c and retryIndex 0, a call moves to index 1 and posts b; the next
        // moves to 2 and posts c; after that nothing more is posted. The entry at index 0 is never
        // posted here.
        if (fragment.retryDelays.size() != 0 && fragment.retryIndex < fragment.retryDelays.size() - 1) {
            fragment.retryIndex++;
            fragment.handler.removeCallbacks(fragment.showLinkRunnable);
            fragment.handler.postDelayed(fragment.showLinkRunnable, ((Long) fragment.retryDelays.get(fragment.retryIndex)).longValue());
        }
    }

    // Slides the online users bar in or out unless it is animating or already in place.
    static void animateOnlineUsersBar(BaseFeedFragment fragment, boolean show) {
        // The preference is read again on each call, so turning it off stops all slides at once.
        if (UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_FOOTER_TABS_IN_FIRST_SESSION", true)) {
            if (fragment.footerAnimating || show && fragment.onlineUsersBar.getVisibility() == View.VISIBLE || !show && fragment.onlineUsersBar.getVisibility() != View.VISIBLE) {
                return;
            }
            // With a bar height of 120 px, showing slides translationY from -120 to 0 over 500 ms
            // and hiding slides it from 0 to -120.
            float height = (float) fragment.onlineUsersBar.getHeight();
            ObjectAnimator animator = ObjectAnimator.ofFloat(fragment.onlineUsersBar, "translationY", new float[]{show ? -height : 0.0f, !show ? -height : 0.0f}).setDuration(500);
            animator.addListener(new OnlineUsersBarSlideListener(fragment, show));
            animator.start();
        }
    }

    /**
     * Only starts from alpha exactly 1. MoreLinkFadeOutListener applies one minus the animated value over 200 ms.
     */
    static void hideMoreLink(BaseFeedFragment fragment) {
        if (1.0f == fragment.moreLinkView.getAlpha()) {
            ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f}).setDuration(200);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new MoreLinkFadeOutListener(fragment));
            animator.start();
        }
    }

    /**
     * The animator runs from 0 to 1 and this listener turns that into a fade-out: at 0.75 the
     * remaining 0.25 sets alpha 0.25 while scale stops at 0.4. The fade ends at alpha 0, which is
     * what showMoreLink needs to pop the link again.
     */
    static final class MoreLinkFadeOutListener implements ValueAnimator.AnimatorUpdateListener {
        final BaseFeedFragment fragment;

        MoreLinkFadeOutListener(BaseFeedFragment feedFragment) {
            this.fragment = feedFragment;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator valueAnimator) {
            float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
            View moreLinkView = this.fragment.moreLinkView;
            float remaining = 1.0f - floatValue;
            moreLinkView.setScaleX(Math.max(0.4f, remaining));
            this.fragment.moreLinkView.setScaleY(Math.max(0.4f, remaining));
            this.fragment.moreLinkView.setAlpha(remaining);
        }
    }

    /**
     * footerAnimating blocks new slides while one runs. Show makes the bar VISIBLE at the start; hide
     * makes it INVISIBLE at the end, keeping its space.
     */
    static final class OnlineUsersBarSlideListener implements Animator.AnimatorListener {
        final BaseFeedFragment fragment;
        final boolean show;

        OnlineUsersBarSlideListener(BaseFeedFragment feedFragment, boolean show) {
            this.fragment = feedFragment;
            this.show = show;
        }

        @Override
        public final void onAnimationRepeat(Animator animator) {
        }

        @Override
        public final void onAnimationStart(Animator animator) {
            this.fragment.footerAnimating = true;
            if (this.show) {
                this.fragment.onlineUsersBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A cancelled slide only releases the flag; visibility and translation stay wherever the
         * slide stopped.
         */
        @Override
        public final void onAnimationCancel(Animator animator) {
            this.fragment.footerAnimating = false;
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            this.fragment.footerAnimating = false;
            if (!this.show) {
                this.fragment.onlineUsersBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Works on the fragment's shared handler and showLinkRunnable fields rather than on itself, so
     * it cancels and reposts whatever runnable the fragment holds there.
     */
    static final class ShowMoreLinkRunnable implements Runnable {
        final BaseFeedFragment fragment;

        ShowMoreLinkRunnable(BaseFeedFragment feedFragment) {
            this.fragment = feedFragment;
        }

        /**
         * Removing first avoids stacking posts. This re-polls every 2 s while the recycler is missing
         * or its first visible item is below 15, then pops the link once. Needs an attached activity.
         */
        @Override
        public final void run() {
            this.fragment.handler.removeCallbacks(this.fragment.showLinkRunnable);
            if (!this.fragment.getActivity().isFinishing()) {
                if (this.fragment.recyclerView == null || ((LinearLayoutManager) this.fragment.recyclerView.getLayoutManager()).findFirstVisibleItemPosition() < 15) {
                    this.fragment.handler.postDelayed(this.fragment.showLinkRunnable, 2000);
                    return;
                }
                // The link is made visible before the pop, which then scales it in from alpha 0.
                this.fragment.moreLinkView.setVisibility(View.VISIBLE);
                this.fragment.showMoreLink();
            }
        }
    }

    /**
     * A tap on the link scrolls to the top, fades and hides the link, shows the full-screen loader
     * and reloads from page 1 in place of the current list, then arms the next link delay.
     */
    static final class MoreLinkClickListener implements View.OnClickListener {
        final BaseFeedFragment fragment;

        MoreLinkClickListener(BaseFeedFragment feedFragment) {
            this.fragment = feedFragment;
        }

        @Override
        public final void onClick(View view) {
            FenrozaApp.trackEvent("New_Recos");
            this.fragment.scrollToTop();
            BaseFeedFragment.hideMoreLink(this.fragment);
            this.fragment.moreLinkView.setVisibility(View.GONE);
            // The full-screen loader shown here is hidden when fetchFeed's response arrives, on
            // success or failure.
            this.fragment.setLoaderVisible(true);
            this.fragment.resetFeed();
            this.fragment.firstSession = false;
            this.fragment.resetRequested = false;
            this.fragment.fetchFeed();
            // Refresh is switched off here, but no re-enable runnable is posted on this path.
            this.fragment.refreshEnabled = false;
            BaseFeedFragment.scheduleNextMoreLink(this.fragment);
        }
    }

    /**
     * Posted 3 s after a scroll step in the positive direction; it fades the link only if it is
     * fully shown by then.
     */
    static final class HideMoreLinkRunnable implements Runnable {
        final BaseFeedFragment fragment;

        HideMoreLinkRunnable(BaseFeedFragment feedFragment) {
            this.fragment = feedFragment;
        }

        @Override
        public final void run() {
            BaseFeedFragment.hideMoreLink(this.fragment);
        }
    }

    /**
     * Each TextSwitcher child is horizontally centred, 14 sp, gray text.
     */
    static final class MessageViewFactory implements ViewSwitcher.ViewFactory {
        final BaseFeedFragment fragment;

        MessageViewFactory(BaseFeedFragment feedFragment) {
            this.fragment = feedFragment;
        }

        @Override
        public final View makeView() {
            // TextSwitcher calls this for each of its two children, so both get the same style.
            TextView textView = new TextView(this.fragment.getContext());
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(14.0f);
            textView.setTextColor(Color.parseColor("#666666"));
            return textView;
        }
    }

    /**
     * Swaps the switcher to the second message, rendered from HTML; messages needs at least two
     * entries.
     */
    static final class ShowSecondMessageRunnable implements Runnable {
        final BaseFeedFragment fragment;
        final String[] messages;
        final TextSwitcher switcher;

        ShowSecondMessageRunnable(BaseFeedFragment feedFragment, TextSwitcher textSwitcher, String[] messages) {
            this.fragment = feedFragment;
            this.switcher = textSwitcher;
            this.messages = messages;
        }

        @Override
        public final void run() {
            this.switcher.setText(TextFormatter.fromHtml(this.messages[1]));
        }
    }

    /**
     * Swaps the switcher to the third message, rendered from HTML; messages needs at least three
     * entries.
     */
    static final class ShowThirdMessageRunnable implements Runnable {
        final BaseFeedFragment fragment;
        final String[] messages;
        final TextSwitcher switcher;

        ShowThirdMessageRunnable(BaseFeedFragment feedFragment, TextSwitcher textSwitcher, String[] messages) {
            this.fragment = feedFragment;
            this.switcher = textSwitcher;
            this.messages = messages;
        }

        @Override
        public final void run() {
            this.switcher.setText(TextFormatter.fromHtml(this.messages[2]));
        }
    }

    /**
     * Ends the intro: the feed fades in from alpha 0 over 1 s while the intro view fades out over
     * 500 ms and stops taking clicks.
     */
    static final class EndIntroRunnable implements Runnable {
        final BaseFeedFragment fragment;
        final View introView;

        EndIntroRunnable(BaseFeedFragment feedFragment, View view) {
            this.fragment = feedFragment;
            this.introView = view;
        }

        @Override
        public final void run() {
            // Alpha is set to 0 first, so the fade-in starts from fully transparent whatever the
            // current value is.
            this.fragment.swipeRefresh.setAlpha(0.0f);
            this.fragment.swipeRefresh.animate().alpha(1.0f).setDuration(1000);
            this.introView.animate().alpha(0.0f).setDuration(500);
            this.introView.setClickable(false);
            BaseFeedFragment.markIntroShown(this.fragment);
            // The 500 ms delay matches the intro's fade-out, so it is set to GONE once the fade
            // has finished and then stops taking layout space.
            this.introView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    EndIntroRunnable.this.introView.setVisibility(View.GONE);
                }
            }, 500);
        }
    }
}
