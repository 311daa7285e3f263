/*
 * Shows the user's chat conversations as a paged list loaded over HTTP and kept current by chat
 * socket events. The constructor registers the socket listeners and connects. onViewReady wires up
 * the views, the scroll pager, pull-to-refresh and the conversation adapter. reload resets the
 * paging counters and calls getMessageSummary, which fills adapter.conversations page by page and
 * then calls getChatRequests, which in turn calls getPeopleSuggestions. Socket listeners post
 * their edits of the shared adapter.conversations list to the list view, so the edits run on the
 * UI thread; onDetach disconnects the socket and removes each listener the constructor added.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.features.account.UserAccountSettingActivity;
import com.fenroza.app.features.chat.ChatRequestListHeader;
import com.fenroza.app.features.chat.EmptyMessagesPeopleSuggestionCard;
import com.fenroza.app.features.feed.cardview.EmptyCityFeedCardView;
import com.fenroza.app.features.tabscreen.TabItemView;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.service.GcmService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class MessageSummaryTab extends TabView{

    private static String TAG = "MESSAGE_SUMMARY";
    ListView messageListView;
    PaginatedScrollListener scrollListener;
    View noMessagesView;
    ConversationListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LoadingPage loadingPage;
    /**
     * Page number of the latest summary request. getMessageSummary sends only when this equals
     * lastPage, so one page is in flight at a time; for example after reload both are 0, page 1 is
     * requested and requestSeq becomes 1, and further scroll triggers return early until a
     * response sets lastPage to 1.
     */
    private int requestSeq = 0;
    int headerIndex = 0;
    /**
     * Page number reported by the last successful summary response; matching requestSeq reopens
     * the request gate.
     */
    int lastPage = 0;
    ImageView settingsIcon;
    /**
     * Total chat requests from the last getChatRequests response; zero is one of the conditions
     * for showing people suggestions.
     */
    private int chatRequestCount = 0;
    /**
     * Becomes true on the first successful summary response; update_summary and new_message events
     * are ignored before then because the list has not been filled.
     */
    private boolean hasLoaded = false;
    /**
     * Created at the end of onViewReady but added to the list as a header only by getChatRequests.
     */
    ChatRequestListHeader chatRequestHeader;
    /**
     * Cached suggestion list; once set, getPeopleSuggestions just shows the card again without
     * fetching.
     */
    private JsonArray suggestedUsers;

    /**
     * Runs once the tab layout is inflated: it wires the header-bar settings icon, the empty card,
     * the pager, the header views, pull-to-refresh and the adapter whose callbacks edit selection
     * and rows.
     */
    @Override
    public final void onViewReady(final View view) {

        // The settings icon lives in the activity's header bar, not inside this tab's layout.
        settingsIcon = activity.headerBar.findViewById(R.id.header_chat_settings);

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MessageSummaryTab.this.getContext(), UserAccountSettingActivity .class);
                // The extra asks the settings screen to focus the chat setting; the indicator dot
                // is hidden once the icon is tapped.
                intent.putExtra("KEY_FOCUS_SETTING", "KEY_CHAT_SETTING");
                MessageSummaryTab.this.getContext().startActivity(intent);
                activity.headerBar.findViewById(R.id.chat_settings_indicator).setVisibility(GONE);
                FenrozaApp.trackEvent("Friends_Setting_Icon");
            }
        });


        EmptyCityFeedCardView emptyCard = findViewById(R.id.empty_card);

        emptyCard.setCreatePostTV("POST YOUR STORY NOW");
        emptyCard.setEntryPoint("MessageSummary");
        emptyCard.setEmptyFeedMessage(getResources().getString(R.string.no_fenroza_friends_yet));

        // The indicator dot stays visible while this preference is false; this method only reads
        // the flag and never writes it.
        Boolean chatSettings = AppPreferences.getPreferences().getBoolean("KEY_IS_CHAT_SETTINGS_INDICATOR_SHOWN", false);
        if(!chatSettings) {
            activity.headerBar.findViewById(R.id.chat_settings_indicator).setVisibility(VISIBLE);
        } else {
            activity.headerBar.findViewById(R.id.chat_settings_indicator).setVisibility(GONE);
        }

        messageListView = findViewById(R.id.msgListView);
        // The page number passed to onLoadNextPage is ignored; getMessageSummary derives the next
        // page from requestSeq itself.
        scrollListener = new PaginatedScrollListener() {

            @Override
            public void onScrollIdle() {
            }

            @Override
            public void onLoadNextPage(int page) {
                getMessageSummary();
            }
        };
        messageListView.setOnScrollListener(scrollListener);

        View fakeHeader = LayoutInflater.from(activity).inflate(R.layout.view_fake_header, null);
        // The minimum height is 8 dp in pixels; for example, density 2.0 gives 16 px. This spacer
        // is added first.
        fakeHeader.setMinimumHeight((int) (getResources().getDisplayMetrics().density * 8));
        messageListView.addHeaderView(fakeHeader);

        loadingPage = findViewById(R.id.loading_page);
        // Dismissing the loading page, for example after an error, starts a fresh load from page
        // 1.
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public void onDismissed() {
                MessageSummaryTab.this.reload();
            }
        });

        noMessagesView = findViewById(R.id.no_messages_view);

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_2);
        // Pull-to-refresh reloads from page 1, which clears the current rows when the response
        // arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MessageSummaryTab.this.reload();
            }
        });
        refreshLayout.setRefreshing(false);

        {
            // The intro header is shown while this preference is false; onTabSelected sets it
            // true, so later instances skip it. It is added after the spacer, so it sits below it.
            boolean shownTabIntro = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_TAB_INTRO_HEADER_FRIENDS", false);

            if(!shownTabIntro) {
                final TabIntroHeader introHeader = new TabIntroHeader(getContext());
                introHeader.setup(TabItemView.Tab.Friends, new TabIntroHeader.CloseListener() {
                    @Override
                    public void onClose() {
                        messageListView.removeHeaderView(introHeader);
                    }
                });
                messageListView.addHeaderView(introHeader);
            }
        }

        // Row selection is kept in adapter.selectedPosition, where -1 means no row is selected;
        // each callback changes it and redraws the list.
        adapter = new ConversationListAdapter(getContext(), new ConversationSummaryView.ConversationActionListener() {
            @Override
            public void onUnfriendRequested(String partnerUserId) {
                // Removes only the first conversation whose partner matches, then clears the
                // selection because row positions have shifted.
                ArrayList<ChatRoom> list = adapter.conversations;
                for (int i = 0; i < list.size(); i++) {
                    if (partnerUserId.equals(list.get(i).getPartnerUserId())) {
                        list.remove(i);
                        break;
                    }
                }
                adapter.selectedPosition = -1;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onBlockRequested() {
                adapter.selectedPosition = -1;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSelectionChanged(boolean hasSelection) {
                // Clears the selection only when one exists; a false hasSelection leaves the list
                // untouched.
                if (adapter != null && hasSelection) {
                    adapter.selectedPosition = -1;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemClicked(int i, boolean hasSelection) {

                if (adapter != null) {
                    if (hasSelection) {
                        adapter.selectedPosition = -1;
                    } else {
                        adapter.selectedPosition = i;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        messageListView.setAdapter(adapter);
        chatRequestHeader = new ChatRequestListHeader(getContext());
    }

    /**
     * Marks the intro header as seen the first time the tab is selected, tells the server the
     * messages tab was seen (the response is ignored) and cancels pending message push
     * notifications.
     */
    @Override
    public final void onTabSelected() {
        if (!introShown) {
            AppPreferences.editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_FRIENDS", true);
            AppPreferences.editor.commit();
            introShown = true;
        }

        ApiClient.getMainService().markTabSeen("MESSAGES", new Callback() {
            @Override
            public final void success(Object o, Response response) {
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
            }
        });
        GcmService.cancelMessagePushNotif(activity);
    }

    /**
     * On leaving the tab it redraws rows, refetches chat requests and asks the server over the
     * socket to refresh the summary; nothing happens before onViewReady has created the adapter.
     */
    @Override
    public final void onTabHidden() {
        super.onTabHidden();
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            getChatRequests();

            if (socket != null) {
                socket.emit("refresh_summary", UserPreferences.getUserId());
            }
        }
    }


    /**
     * Chat socket shared through FenrozaApp; listeners are registered in the constructor and
     * removed in onDetach.
     */
    private Socket socket;

    /**
     * Listener fields are initialised before this body runs, so all of them are non-null when
     * registered, and they are registered before connect so the first connect event is handled.
     */
    public MessageSummaryTab(Context context) {
        super(context);
        getContext().getApplicationContext();

        socket = FenrozaApp.getChatSocket();
        socket.on("connect", connectListener);
        socket.on("disconnect", disconnectListener);
        socket.on("connect_error", connectErrorListener);
        // A connection timeout is handled by the same listener as a connection error.
        socket.on("connect_timeout", connectErrorListener);

        socket.on("update_summary", updateSummaryListener);
        socket.on("typing", typingListener);
        socket.on("stop_typing", stopTypingListener);
        socket.on("mark_message_seen", messageStatusListener);
        socket.on("mark_message_delivered", messageStatusListener);
        socket.on("un_friend", unFriendListener);
        socket.on("new_message", newMessageListener);
        socket.connect();
    }

    /**
     * Each connect, including reconnects, joins the user's summary channel again by user id.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            socket.emit("join_summary", UserPreferences.getUserId());
        }
    };

    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {

        }
    };

    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {

        }
    };

    /**
     * Replaces the matching conversation in place, keeping its position; an update for a room not
     * in the list is dropped.
     */
    private Emitter.Listener updateSummaryListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            // messageListView is null until onViewReady, so events arriving before the view is
            // ready are dropped instead of posted.
            if (messageListView == null) { return; }
            messageListView.post(() -> {
                if (!hasLoaded) { return; }
                JSONObject data = (JSONObject) args[0];

                if (data == null) {
                    return;
                }

                // The payload is parsed into a full ChatRoom, so the new object replaces the old
                // row's state entirely.
                ChatRoom filter = new ChatRoom(data);
                String roomId = filter.getRoomId();
                ArrayList<ChatRoom> list = adapter.conversations;
                for (int i = 0; i < list.size(); i++) {
                    if (roomId.equals(list.get(i).getRoomId())) {
                        list.set(i, filter);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            });
        }
    };

    /**
     * Sets the typing flag on the first row with the event's room id; the list is redrawn even
     * when no row matches.
     */
    private Emitter.Listener typingListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            if (messageListView == null) { return; }
            messageListView.post(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    // A payload without room_id throws JSONException, which is printed and the
                    // event is skipped.
                    String roomId = data.getString("room_id");
                    ArrayList<ChatRoom> list = adapter.conversations;
                    for (int i = 0; i < list.size(); i++) {
                        ChatRoom filter = list.get(i);
                        if (roomId.equals(filter.getRoomId())) {
                            filter.setTyping(true);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * Mirror of the typing listener: clears the typing flag on the matching room's row.
     */
    private Emitter.Listener stopTypingListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            if (messageListView == null) { return; }
            messageListView.post(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String roomId = data.getString("room_id");
                    ArrayList<ChatRoom> list = adapter.conversations;
                    for (int i = 0; i < list.size(); i++) {
                        ChatRoom filter = list.get(i);
                        if (roomId.equals(filter.getRoomId())) {
                            filter.setTyping(false);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * Updates the status only when both the room id and the id of the room's last message match,
     * so status events for older messages change nothing; rows with no last message are skipped.
     */
    private Emitter.Listener messageStatusListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            if (messageListView == null) { return; }
            messageListView.post(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String roomId = data.getString("room_id");
                    String messageId = data.getString("_id");
                    String status = data.getString("status");

                    ArrayList<ChatRoom> list = adapter.conversations;
                    for (int i = 0; i < list.size(); i++) {
                        ChatRoom filter = list.get(i);
                        String filterId = filter.getRoomId();
                        if (filter.getLastMessage() != null) {
                            String filterLast = filter.getLastMessage().getId();
                            if (roomId.equals(filterId) && filterLast.equals(messageId)) {
                                filter.getLastMessage().setStatus(status);
                                break;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * Removes the row for the unfriended room; if no row matches, the list is left as is and not
     * redrawn.
     */
    private Emitter.Listener unFriendListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            if (messageListView == null) { return; }
            messageListView.post(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String roomId = data.getString("room_id");

                    ArrayList<ChatRoom> list = adapter.conversations;
                    for (int i = 0; i < list.size(); i++) {
                        if (roomId.equals(list.get(i).getRoomId())) {
                            list.remove(i);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * Moves an existing room to the top with the new summary, so the newest conversation is first;
     * a message for a room not already in the list does not add a row.
     */
    private Emitter.Listener newMessageListener = new Emitter.Listener() {
        @Override
        public final void call(Object... args) {
            if (messageListView == null) { return; }
            messageListView.post(() -> {
                if (!hasLoaded) { return; }
                JSONObject data = (JSONObject) args[0];

                if (data == null) {
                    return;
                }

                ChatRoom filter = new ChatRoom(data);
                String roomId = filter.getRoomId();
                ArrayList<ChatRoom> list = adapter.conversations;
                for (int i = 0; i < list.size(); i++) {
                    if (roomId.equals(list.get(i).getRoomId())) {
                        list.remove(i);
                        list.add(0, filter);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }

                // if I didn't send the message and it is still only sent, mark as delivered
                if (filter.getLastMessage() != null) {
                    // The delivery acknowledgement is sent even when the room was not found in the
                    // list, since it depends only on the parsed message.
                    if (!UserPreferences.isCurrentUserId(filter.getLastMessage().getFromUserId())
                            && MessageStatus.SENT.equals(filter.getLastMessage().getStatus())) {
                        try {
                            JSONObject deliveredArgs = new JSONObject();
                            // The acknowledgement carries the message id and this user's id.
                            deliveredArgs.put("message_id", filter.getLastMessage().getId());
                            deliveredArgs.put("user_id", UserPreferences.getUserId());
                            socket.emit("mark_message_delivered", deliveredArgs);
                        } catch (JSONException ignored) { }
                    }
                }
            });
        }
    };


    /**
     * Disconnects and closes the socket, then removes every listener the constructor registered so
     * none fires after the tab is detached.
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        if (socket != null) {
            socket.disconnect();
            socket.close();
            socket.off("connect", connectListener);
            socket.off("disconnect", disconnectListener);
            socket.off("connect_error", connectErrorListener);
            socket.off("connect_timeout", connectErrorListener);
            socket.off("update_summary", updateSummaryListener);
            socket.off("typing", typingListener);
            socket.off("stop_typing", stopTypingListener);
            socket.off("mark_message_seen", messageStatusListener);
            socket.off("mark_message_delivered", messageStatusListener);
            socket.off("un_friend", unFriendListener);
            socket.off("new_message", newMessageListener);
        }
    }


    /**
     * When the list is far down it first jumps to position 5, so the smooth scroll covers at most
     * five rows; for example with position 40 visible it jumps to 5 and then animates to 0.
     */
    @Override
    public final void onScrollToTop() {
        if (messageListView != null && messageListView instanceof AbsListView) {
            if (messageListView.getFirstVisiblePosition() > 5) {
                messageListView.setSelection(5);
            }
            messageListView.smoothScrollToPosition(0);
        }
    }

    /**
     * An auth pass event triggers a full reload from page 1.
     */
    @Override
    public final void onEventReceived(AuthPassEvent event) {
        super.onEventReceived(event);
        this.reload();
    }

    /**
     * Requests the next page when the previous one has returned. On success it updates paging,
     * badge, rows, empty view and stored friend count, and chains getChatRequests; on failure it
     * shows the error on the loading page.
     */
    private void getMessageSummary() {
        if (requestSeq != lastPage) {
            return;
        }
        // Incrementing before the call closes the gate, since requestSeq now exceeds lastPage
        // until a successful response arrives.
        requestSeq++;
        final long startTime = System.currentTimeMillis();
        ChatClient.getChatService().getMessageSummary(UserPreferences.getUserId(), requestSeq, new Callback() {
            @Override
            public final void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;

                // Every successful response, not only page 1, hides the loading page, stops the
                // refresh spinner and refetches chat requests.
                loadingPage.dismiss();
                loadingPage.setVisibility(GONE);
                hasLoaded = true;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                getChatRequests();

                // A response that is not a pass leaves lastPage unchanged, so requestSeq stays
                // ahead and scroll paging stays blocked until reload resets both counters.
                if (ChatClient.isPassResponse(apiResponse)) {
                    JsonObject json = apiResponse.getAsJsonObject();
                    int page = json.get("page").getAsInt();

                    // Reopens the gate: after page 2 is requested and returned both counters are
                    // 2, so the next scroll requests page 3.
                    lastPage = page;

                    // update badge count
                    if (page == 1) {
                        int unreadCount = json.get("unread_conv_count").getAsInt();
                        if (unreadCount > 0) {
                            ((TabScreenActivity) getContext()).showMessageBadge(unreadCount);
                        }
                    }

                    // Page 1 replaces the list with a new one, so a reload discards old rows
                    // instead of appending to them, and the pager's loading flag is reset.
                    if (page == 1 && adapter != null) {
                        adapter.conversations = new ArrayList<>();
                        adapter.notifyDataSetChanged();
                        scrollListener.loading = false;
                    }
                    JsonArray summaries = json.getAsJsonArray("Summary");
                    try {
                        for (int i = 0; i < summaries.size(); i++) {
                            // Each Gson object is converted to an org.json object through its
                            // string form because ChatRoom is built from JSONObject; a parse
                            // failure stops the loop, keeps rows already added and skips the
                            // redraw.
                            JSONObject summary = new JSONObject(summaries.get(i).getAsJsonObject().toString());
                            ChatRoom item = new ChatRoom(summary);
                            adapter.conversations.add(item);
                        }
                        // The empty view is hidden here only when this page brought rows; the
                        // total-based check below may show it again.
                        if(summaries.size() > 0)
                            noMessagesView.setVisibility(GONE);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                    }

                    int total = json.get("total").getAsInt();
                    FenrozaApp.trackEvent("NEW_CHAT", "MESSAGE_SUMMARY_LOAD", String.format("%d", total));
                    // The empty view is wanted when the server's total is under 5, for example
                    // total 3 gives true even though three rows are listed.
                    boolean showNoMessagesView = (total < 5);

                    boolean shownNoMessage = (noMessagesView.getVisibility() == VISIBLE);

                    // Visibility changes only when the wanted state differs from the current one,
                    // unless scheduleReload set pendingReload, which forces the branch and is
                    // cleared here.
                    if(shownNoMessage != showNoMessagesView || pendingReload) {
                        pendingReload = false;
                        if(showNoMessagesView) {
                            noMessagesView.setVisibility(VISIBLE);
                            // With some conversations present, only the inner no-message block is
                            // hidden so the suggestion part of the empty view can still show; the
                            // fetched users here are not stored in suggestedUsers.
                            if(adapter.conversations.size()>0)
                                findViewById(R.id.ll_no_message).setVisibility(GONE);
                            //show people suggestion card
                            ApiClient.getMainService().fetchPeople(1, "-1", "NEARBY", "all", false, false, new Callback() {
                                @Override
                                public final void success(Object o, Response response) {
                                    JsonElement apiResponse = (JsonElement) o;
                                    // The chat-requests card is hidden before the status check, so
                                    // it is hidden even when the response is not a pass.
                                    findViewById(R.id.chat_requests_card).setVisibility(GONE);
                                    JsonObject json = apiResponse.getAsJsonObject();
                                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                                        JsonArray usersList = json.getAsJsonArray("users");
                                        EmptyMessagesPeopleSuggestionCard card = findViewById(R.id.people_suggestion_card);
                                        card.setVisibility(VISIBLE);
                                        card.bindUsers(usersList);
                                    }
                                }

                                @Override
                                public final void failure(RetrofitError retrofitError) {
                                }
                            });
                        } else {
                            messageListView.setVisibility(VISIBLE);
                            noMessagesView.setVisibility(GONE);
                        }
                    }

                    // Stores the server's total conversation count under the friends-count
                    // preference key.
                    UserPreferences.editor.putInt("KEY_NUM_FRIENDS", total).commit();

                    long endTime = System.currentTimeMillis();
                    // Elapsed time covers the request plus processing of the response, from before
                    // the call to the end of success handling.
                    long delta = endTime - startTime;

                    FenrozaApp.trackTiming(getContext(), "NEW_CHAT", "MESSAGE_SUMMARY_LOAD", delta);
                }
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                // On failure requestSeq stays ahead of lastPage, so further page loads wait for
                // reload, which the loading page's dismiss listener can trigger.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                loadingPage.showError(MessageSummaryTab.this.getClass().getSimpleName(), retrofitError);
            }
        });
    }

    /**
     * Shows suggestions only when there are no chat requests and fewer than 5 loaded
     * conversations, for example 0 requests and 3 rows shows the card, while 1 request hides it.
     * It fetches once and reuses suggestedUsers afterwards.
     */
    private void getPeopleSuggestions() {
        EmptyMessagesPeopleSuggestionCard card = findViewById(R.id.people_suggestion_card);
        if (chatRequestCount == 0 && adapter.conversations.size()<5) {

            if(suggestedUsers != null) {
                card.setVisibility(VISIBLE);
                return;
            }
            //show people suggestion card
            ApiClient.getMainService().fetchPeople(1, "-1", "NEARBY", "all", false, false, new Callback() {
                @Override
                public final void success(Object o, Response response) {
                    JsonElement apiResponse = (JsonElement) o;

                    // A successful fetch hides the chat-requests card so the two cards are not
                    // shown together.
                    findViewById(R.id.chat_requests_card).setVisibility(GONE);
                    JsonObject json = apiResponse.getAsJsonObject();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        suggestedUsers = json.getAsJsonArray("users");
                        card.bindUsers(suggestedUsers);
                        card.setVisibility(VISIBLE);
                    }
                }

                @Override
                public final void failure(RetrofitError retrofitError) {
                }
            });
        } else {
            card.setVisibility(GONE);
        }
    }

    /**
     * Fetches page 1 of chat requests and records the total, then decides where requests appear:
     * as a list header when conversations exist, as the standalone card when the list is empty, or
     * nowhere when there are none. getPeopleSuggestions runs first so it sees the new count.
     */
    public final void getChatRequests() {
        ApiClient.getMainService().getChatRequests(1, new Callback() {
            @Override
            public final void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                JsonObject json = apiResponse.getAsJsonObject();

                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray requests = json.getAsJsonArray("chat_requests");
                    chatRequestCount = json.get("total_chat_requests").getAsInt();
                    getPeopleSuggestions();

                    if (chatRequestCount > 0) {
                        ChatRequestListHeader header = findViewById(R.id.chat_requests_card);
                        header.setVisibility(GONE);
                        // The standalone card is bound while hidden so it is ready if the list
                        // turns out to be empty.
                        header.bindRequests(requests, chatRequestCount);

                        // The list header is rebound only when its count differs from the new
                        // total.
                        if(chatRequestHeader != null && chatRequestHeader.getRequestsCount() != chatRequestCount) {
                            chatRequestHeader.bindRequests(requests, chatRequestCount);
                        }

                        if (adapter.conversations.size() > 0) {
                            // Removed first, so the request header is in the list once, whether
                            // or not the intro header is shown.
                            messageListView.removeHeaderView(chatRequestHeader);
                            messageListView.addHeaderView(chatRequestHeader);
                        } else {
                            // Removing a header that was never added has no effect, so this call
                            // is harmless when the list had no request header.
                            messageListView.removeHeaderView(chatRequestHeader);
                            header.setVisibility(VISIBLE);
                        }
                    } else {
                        messageListView.removeHeaderView(chatRequestHeader);
                        ChatRequestListHeader header = findViewById(R.id.chat_requests_card);
                        header.setVisibility(GONE);
                    }
                }
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
            }
        });
    }

    /**
     * Reloads when the unread count is positive or the flag is enabled, and only while attached to
     * an activity; the reload is moved onto the UI thread.
     */
    public final void onUnreadChanged(FlagCounter event) {
        if ((event.count > 0 || event.enabled) && activity != null) {
            activity.runOnUiThread(() -> scheduleReload());
        }
    }

    private boolean pendingReload;

    /**
     * The flag is set after the request starts, and the success handler reads it later to re-apply
     * the empty-view state even when it would not change.
     */
    private void scheduleReload() {
        this.reload();
        pendingReload = true;
    }

    /**
     * Resetting both counters to 0 opens the gate so the next request is page 1, whose response
     * clears and refills the list.
     */
    public final void reload() {
        requestSeq = 0;
        lastPage = 0;
        getMessageSummary();
    }

    /**
     * Supplies the layout that the base tab inflates for this screen.
     */
    @Override
    protected final int getLayoutId() { return R.layout.message_summary_tab_screen; }
}
