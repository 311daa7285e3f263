/*
 * Shows the user's notifications as a paged, pull-to-refresh list with an unread badge and a
 * mark-all-read action. TabView calls onViewReady after layout; it wires the views, the endless
 * scroll listener, the adapter with a footer spinner, and an intro header on first use, then calls
 * refresh. refresh resets the page counters, and getData fetches one page at a time, using
 * currentPage and lastPage as a guard so that only one request is outstanding. Each response
 * replaces or extends the adapter items and updates unreadCount, the badge and the footer.
 * onTabSelected shows a one-time autostart popup, records the intro as shown and reports the tab
 * seen.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.features.feed.cardview.EmptyCityFeedCardView;
import com.fenroza.app.features.tabscreen.TabItemView;
import com.fenroza.app.service.GcmService;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class NotificationsTab extends TabView {

    NotificationAdapter notificationAdapter;
    RecyclerView notificationList;
    SwipeRefreshLayout swipeRefresh;
    View markAllReadView, loadMoreView;
    EndlessRecyclerScrollListener scrollListener;
    float density;
    /**
     * currentPage is the page last requested and lastPage the page last answered. They are equal
     * when no request is pending, provided the server echoes the page it was asked for.
     */
    int currentPage = 0, lastPage = 0, padding16;
    TextView newCountText;
    /**
     * Mirrors the server's unread_notifs value and is lowered locally as single notifications are
     * read.
     */
    private int unreadCount = 0;
    LoadingPage loadingPage;

    public NotificationsTab(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.notifications_tab;
    }

    @Override
    protected void onViewReady(View view) {

        markAllReadView = findViewById(R.id.activity_notifications_mark_all_read);
        markAllReadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items are marked read locally before the server call so the list updates at
                // once. The server result is ignored either way.
                for (JsonElement item : notificationAdapter.items) {
                    ((JsonObject) item).addProperty("is_read", Boolean.valueOf(true));
                }
                notificationAdapter.notifyDataSetChanged();
                markAllReadView.setVisibility(View.GONE);
                // Zeroes the local counter and reports the tab seen. The badge was already hidden
                // above.
                fetchUnreadCount();
                ApiClient.getMainService().markAllNotificationsRead(new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }
        });

        newCountText = (TextView) findViewById(R.id.new_notif_count);
        newCountText.setTypeface(newCountText.getTypeface(), Typeface.BOLD);

        EmptyCityFeedCardView emptyCard = (EmptyCityFeedCardView) findViewById(R.id.empty_card);
        emptyCard.setCreatePostTV("POST YOUR STORY NOW");
        emptyCard.setEntryPoint("NotificationTab");
        emptyCard.setEmptyFeedMessage(getResources().getString(R.string.no_notifications));

        density = getResources().getDisplayMetrics().density;
        // 16dp converted to pixels and rounded up; for example, density 2.75 gives ceil(44.0) =
        // 44.
        padding16 = (int) Math.ceil(16 * density);

        loadingPage = (LoadingPage) findViewById(R.id.loading_page);
        // Dismissing the loading page triggers a reload from page one.
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public void onDismissed() {
                refresh();
            }
        });

        notificationList = (RecyclerView) findViewById(R.id.notification_listView);
        notificationList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        int spacing = (int) getResources().getDimension(R.dimen.padding_4dp);
        notificationList.addItemDecoration(BottomSpacing.createDecoration(spacing));

        // onLoadMore goes straight to getData, whose guard drops the call while a page is still
        // loading.
        scrollListener = new EndlessRecyclerScrollListener((LinearLayoutManager) notificationList.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                getData();
            }
        };
        notificationList.addOnScrollListener(scrollListener);

        notificationAdapter = new NotificationAdapter(activity, new JsonArray(), new NotificationCardView.NotificationReadListener() {
            @Override
            public void onNotificationRead(JsonObject notif) {
                boolean isRead = notif.get("is_read").getAsBoolean();
                // Only an item still flagged unread lowers the count. A count of zero or less
                // hides the mark-all-read bar; otherwise the badge shows the new number.
                if (!isRead) {
                    unreadCount--;
                    if (unreadCount <= 0) {
                        markAllReadView.setVisibility(View.GONE);
                    } else {
                        newCountText.setText(String.valueOf(unreadCount));
                        markAllReadView.setVisibility(View.VISIBLE);
                    }
                    if (notificationAdapter != null)
                        notificationAdapter.notifyDataSetChanged();
                }
            }
        });

        loadMoreView = ViewUtils.createLoadingView(activity);
        notificationAdapter.addFooterView(loadMoreView);
        // The loading view is added first, then a second inflated footer below it.
        notificationAdapter.addFooterView(LayoutInflater.from(activity).inflate(R.layout.view_fake_header_8, null));

        notificationList.setAdapter(notificationAdapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_color_2);
        // The spinner shows from the start and is stopped in getData's success callback.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The intro header is added only until the shown flag is stored. Its close listener just
        // removes it here, because TabIntroHeader itself writes the flag.
        boolean introShown = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_TAB_INTRO_HEADER_NOTIFICATION", false);
        if (!introShown) {
            final TabIntroHeader tabIntroHeader = new TabIntroHeader(getContext());
            tabIntroHeader.setup(TabItemView.Tab.Notification, new TabIntroHeader.CloseListener() {
                @Override
                public void onClose() {
                    notificationAdapter.removeHeaderView(tabIntroHeader);
                }
            });
            notificationAdapter.addHeaderView(tabIntroHeader);
        }
        // Loads page one right away, before the tab is ever selected.
        refresh();
    }

    @Override
    public void onTabSelected() {

        AppPreferences.getPreferences().getBoolean("KEY_SHOWN_TAB_INTRO_HEADER_NOTIFICATION", false);

        // Only OK in the popup stores this flag, so until then the popup appears on each selection
        // where autostart is supported.
        boolean isAutostartPopupShown = AppPreferences.getPreferences().getBoolean("KEY_AUTO_START_SETTING_SET", false);
        // Captured as final so that the anonymous popup can use it in its tracking event.
        final String manufacturer = Build.MANUFACTURER;
        if (!isAutostartPopupShown && TextFormatter.isAutoStartSupported(getContext())) {
            AutoStartPopup popup = new AutoStartPopup(getContext()) {
                @Override
                public void onOkClicked() {
                    FenrozaApp.trackEvent("ENABLE_AUTOSTART", "FROM_POPUP", manufacturer.toUpperCase());
                    TextFormatter.openAutoStartSettings(getContext());
                    AppPreferences.editor.putBoolean("KEY_AUTO_START_SETTING_SET", true);
                    AppPreferences.editor.commit();
                }
            };
            popup.setHeaderText("Enable Notifications");
            popup.setBodyText("Enable autostart for Wayfarer to start receiving important notifications.");
            popup.setOkText("OK");
            popup.crossIcon.setVisibility(View.VISIBLE);
            popup.show();
        }

        // This is the introShown field inherited from TabView, not the local read in onViewReady.
        // The first selection therefore writes the shown flag, so later constructions of this tab
        // skip the intro header.
        if (!introShown) {
            AppPreferences.editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_NOTIFICATION", true);
            AppPreferences.editor.commit();
            introShown = true;
        }

        fetchUnreadCount();
        UserPreferences.editor.putInt("KEY_NUM_NOTIFICATION_ANIMATION_INDEX", 0);
        UserPreferences.editor.commit();
        GcmService.cancelPushNotif(activity);
    }

    @Override
    public void onScrollToTop() {
        // Jumping to item 5 first keeps the smooth scroll short; for example, from item 40 it
        // jumps to 5 and then animates only five rows.
        if (((LinearLayoutManager) notificationList.getLayoutManager()).findFirstVisibleItemPosition() > 5) {
            notificationList.scrollToPosition(5);
        }
        notificationList.smoothScrollToPosition(0);
    }

    /**
     * Zeroes the local count at once and tells the server the NOTIFS tab was seen. The response is
     * ignored, so only the next page response refills the count.
     */
    void fetchUnreadCount() {
        unreadCount = 0;
        ApiClient.getMainService().markTabSeen("NOTIFS", new Callback() {
            @Override
            public void success(Object o, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    public void refresh() {
        // Setting both counters to 0 clears the guard even if an earlier request never answered,
        // so getData starts a fresh page-one request.
        currentPage = 0;
        lastPage = 0;
        getData();
    }

    public void getData() {

        // Only one page request may be in flight at a time
        if (currentPage != lastPage) return;

        // For example, after page 2 arrives both counters are 2. This call makes currentPage 3,
        // and further calls are blocked until a response sets lastPage.
        currentPage++;

        // On a fresh load the footer spinner is hidden, and the response decides whether to show
        // it again.
        if (currentPage == 1 && loadMoreView != null) {
            loadMoreView.setVisibility(GONE);
        }

        ApiClient.getMainService().getNotifications(currentPage, new retrofit.Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;

                if (loadingPage != null)
                    loadingPage.dismiss();

                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject json = apiResponse.getAsJsonObject();

                    JsonArray notifs = json.getAsJsonArray("notifications");
                    int page = json.get("page").getAsInt();
                    // lastPage takes the page number from the server, which reopens the guard.
                    lastPage = page;

                    // Page one replaces the list and resets the scroll listener's loading flag, so
                    // a refresh starts from an empty adapter.
                    if (page == 1 && notificationAdapter != null) {
                        notificationAdapter.items = new JsonArray();
                        notificationAdapter.notifyDataSetChanged();
                        scrollListener.loading = false;
                    }
                    View emptyView = findViewById(R.id.no_notifications);
                    // The empty view shows only when page one has no items. An empty later page
                    // keeps the list and also skips the unread update.
                    if (notifs.size() == 0 && page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        unreadCount = json.get("unread_notifs").getAsInt();
                        if (unreadCount <= 0) {
                            markAllReadView.setVisibility(View.GONE);
                        } else {
                            newCountText.setText(String.valueOf(unreadCount));
                            markAllReadView.setVisibility(View.VISIBLE);
                        }
                        notificationAdapter.addItems(notifs);
                    }
                    if (loadMoreView != null) {
                        // Fewer than 10 items is taken as the last page; for example, a page of 7
                        // hides the spinner and a page of 10 shows it.
                        if (notifs.size() < 10) {
                            loadMoreView.setVisibility(GONE);
                        } else {
                            loadMoreView.setVisibility(VISIBLE);
                        }
                    }
                }
                // The refresh spinner stops after any success callback, whether or not the status
                // passed. The failure path does not stop it.
                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure lastPage is not updated, so further getData calls are blocked until
                // refresh resets the counters.
                loadingPage.showError(NotificationsTab.this.getClass().getSimpleName(), error);
            }
        });
    }
}
