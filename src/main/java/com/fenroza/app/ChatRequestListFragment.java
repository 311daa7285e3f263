/*
 * Shows incoming chat requests as a paged RecyclerView of cards that can be accepted or declined.
 * loadChatRequests advances page and sets loading. ChatRequestLoadCallback then clears loading,
 * appends the returned items to the adapter's requests array, manages the load-more footer and
 * sets endReached when a page comes back empty. Refresh triggers (dismissing the loading page, a
 * positive badge event, a chat request event) reset page to 0 before loading, so the next call
 * fetches page 1. Every card the adapter creates is kept in createdCards so onDestroyView can
 * detach the presence listener each bound card registered.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.UserAccountSettingActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public final class ChatRequestListFragment extends AnalyticsFragment {
    ChatRequestAdapter adapter;
    /**
     * Last page number requested; loadChatRequests increments it before calling, so 0 means the
     * next load asks for page 1.
     */
    int page = 0;
    LoadingPage loadingPage;
    private RecyclerView recyclerView;
    public ChatRequestCountListener countListener;
    /**
     * Set by ChatRequestLoadCallback when a page comes back empty; while true, loadChatRequests
     * does nothing.
     */
    boolean endReached;
    /**
     * True from the moment a request is sent until its callback runs, so overlapping loads are
     * dropped.
     */
    boolean loading;
    LoadMoreFooterView loadMoreFooter;
    View rootView;
    /**
     * Every card created by the adapter, kept only so onDestroyView can detach their presence
     * listeners, including cards scrolled off screen.
     */
    private final List<ChatRequestCard> createdCards = new ArrayList<>();

    /**
     * onRequestCountLoaded receives total_chat_requests from each successful page;
     * onRequestsChanged fires after a card is accepted or declined.
     */
    public interface ChatRequestCountListener {
        void onRequestsChanged();

        void onRequestCountLoaded(int total);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_request_list, container, false);
        loadingPage = (LoadingPage) rootView.findViewById(R.id.loading_page);
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public final void onDismissed() {
                // Retrying from the loading page restarts at page 1.
                ChatRequestListFragment.this.page = 0;
                ChatRequestListFragment.this.loadChatRequests();
            }
        });
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        // false keeps the normal item order.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        this.adapter = new ChatRequestAdapter(getContext(), new JsonArray());
        // Blank view of a fixed minimum height placed first in the adapter, so the first request
        // card sits below that space.
        View fakeHeaderView = new View(getContext());
        fakeHeaderView.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.recyclerview_fake_header_height));
        this.adapter.addHeaderView(fakeHeaderView);
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.chat_request_list_info_header, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.findViewById(R.id.change_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChatRequestListFragment.this.startActivity(new Intent(ChatRequestListFragment.this.getContext(), UserAccountSettingActivity.class));
            }
        });
        TextView infoHeader = (TextView) headerView.findViewById(R.id.info_header);
        // Applied on top of the view's current typeface.
        infoHeader.setTypeface(infoHeader.getTypeface(), Typeface.BOLD);
        this.recyclerView.setAdapter(this.adapter);
        EntryAnimator entryAnimator = new EntryAnimator(new AnimatorCallbacks() {
            @Override
            public final void prepare(View view, int index) {
                // Each row starts shifted down by half its own height times its index, e.g. a
                // 200px row at index 3 starts 300px lower, while index 0 does not move; apply then
                // slides every row back to 0 over 600 ms, giving a staggered entry.
                view.setTranslationY((view.getHeight() * 0.5f) * ((float) index));
            }

            @Override
            public final void apply(View view, int index, ViewPropertyAnimator vpa) {
                vpa.translationY(0.0f);
            }
        });
        entryAnimator.setDuration(600);
        entryAnimator.start();
        this.recyclerView.addItemDecoration(entryAnimator);
        return this.rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page loads only once the view hierarchy exists, because the callback writes
        // into rootView and the adapter.
        loadChatRequests();
    }

    @Override
    public final void onDestroyView() {
        // Each card holds at most one presence listener at a time; removing it here stops database
        // updates reaching views of a destroyed layout, and nulling the reference keeps a later
        // bind from removing it again.
        for (ChatRequestCard card : createdCards) {
            if (card.presenceRef != null) {
                card.presenceRef.removeEventListener(card.presenceListener);
                card.presenceRef = null;
            }
        }
        createdCards.clear();
        super.onDestroyView();
    }

    final void loadChatRequests() {
        // Example: with page 0 the call asks for page 1; further calls are ignored until the
        // callback clears loading, and all calls are ignored once endReached is set.
        if (!endReached && !loading) {
            page++;
            loading = true;
            ApiClient.getMainService().getChatRequests(this.page, new ChatRequestLoadCallback(this));
        }
    }

    /**
     * EventBus handler; only a badge count above zero triggers a refresh, and the refresh is
     * posted to the UI thread because it touches fragment and adapter state.
     */
    @Subscribe
    public final void appNotificationEventReceiver(FlagCounter badge) {
        if (badge.count > 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ChatRequestListFragment.this.page = 0;
                    ChatRequestListFragment.this.loadChatRequests();
                }
            });
        }
    }

    /**
     * Any chat request event refreshes from page 1, posted to the UI thread like the badge
     * handler.
     */
    @Subscribe
    public final void appChatRequestEventReceiver(ChatRequestEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ChatRequestListFragment.this.page = 0;
                ChatRequestListFragment.this.loadChatRequests();
            }
        });
    }

    /**
     * Each card gets the shared requestCallback once, when its holder is created, rather than on
     * every bind.
     */
    final class ChatRequestViewHolder extends RecyclerView.ViewHolder {
        ChatRequestCard requestView;

        public ChatRequestViewHolder(View itemView) {
            super(itemView);
            requestView = (ChatRequestCard) itemView;
            this.requestView.setChatRequestCallBack(requestCallback);
        }
    }

    /**
     * Both outcomes drop the row and notify countListener; position is the content index the card
     * stored at bind time, not the adapter position that includes headers.
     */
    ChatRequestCard.ChatRequestCallback requestCallback = new ChatRequestCard.ChatRequestCallback() {
        @Override
        public final void onDeclined(int position) {
            ChatRequestListFragment.this.adapter.removeItem(position);
            if (ChatRequestListFragment.this.countListener != null) {
                ChatRequestListFragment.this.countListener.onRequestsChanged();
            }
        }

        @Override
        public final void onAccepted(int position) {
            ChatRequestListFragment.this.adapter.removeItem(position);
            if (ChatRequestListFragment.this.countListener != null) {
                ChatRequestListFragment.this.countListener.onRequestsChanged();
            }
        }

    };

    /**
     * Adapter over the raw JSON array of requests; content positions index requests directly,
     * while header and footer views are added through BaseRecyclerAdapter.
     */
    final class ChatRequestAdapter extends BaseRecyclerAdapter {
        Context context;
        JsonArray requests;

        ChatRequestAdapter(Context context, JsonArray matches) {
            this.context = context;
            this.requests = matches;
        }

        @Override
        public final int getContentItemCount() {
            return this.requests.size();
        }

        @Override
        protected final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            ChatRequestCard v = new ChatRequestCard(parent.getContext());
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            createdCards.add(v);
            return new ChatRequestViewHolder(v);
        }

        @Override
        protected final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatRequestCard card = ((ChatRequestViewHolder) holder).requestView;
            JsonObject request = (JsonObject) requests.get(position);
            // Stored so the accept and decline callbacks can pass it back to removeItem.
            card.position = position;
            JsonObject userJson = request.getAsJsonObject("user");
            card.matchData = request;
            card.user = new User(userJson);
            card.userId = card.user.id;
            card.userName.setText(card.user.firstName + " " + card.user.lastName);
            ImageLoader.loadImage(card.getContext(), card.user.profilePicture, card.profilePicture);
            boolean verified = userJson.get("is_verified").getAsBoolean();
            card.verifiedTag.setVisibility(verified ? View.VISIBLE : View.GONE);
            // Gender becomes one letter: "male" gives M, "female" gives F, anything else gives
            // empty; e.g. a 27-year-old female in Lyon shows "F 27, Lyon", and an unknown gender
            // shows " 27, Lyon".
            String gender = "";
            if ("male".equals(card.user.gender)) {
                gender = "M";
            } else if ("female".equals(card.user.gender)) {
                gender = "F";
            }
            String details = gender + " " + card.user.age + ", " + card.user.location;
            card.userDetails.setText(details);
            // The match score is shown at once when the request already carries percentage_match
            // and topic; otherwise it is fetched for this user, and ChatRequestMatchCallback
            // receives both the card and this request object.
            if (card.matchData.has("percentage_match") && card.matchData.has("topic")) {
                card.updateMatchPercentage();
            } else {
                JsonObject currentRequest = card.matchData;
                String userId = card.userId;
                ApiClient.getMainService().getOverallMatch(userId, new ChatRequestMatchCallback(card, currentRequest));
            }
            String timestamp = card.matchData.get("timestamp").getAsString();
            card.timeStamp.setText(DateTimeUtils.formatTimeAgo(timestamp));
            JsonArray commonPeople = userJson.getAsJsonArray("common_people_to_meet");
            String message = card.matchData.get("message").getAsString();
            View postContainer = card.findViewById(R.id.post_container);
            postContainer.setOnClickListener(card);
            // The message area uses the first case that applies: a non-empty custom message, then
            // an invitation naming the first common person to meet, then the shared post, then the
            // default text.
            if (message.length() > 0) {
                postContainer.setVisibility(View.GONE);
                card.customMessage.setVisibility(View.VISIBLE);
                card.customMessage.setText(message);
            } else if (commonPeople.size() > 0) {
                SuggestionToMeet meet = new SuggestionToMeet((JsonObject) commonPeople.get(0));
                postContainer.setVisibility(View.GONE);
                card.customMessage.setVisibility(View.VISIBLE);
                String boldName = "<b>" + meet.name + "</b>";
                card.customMessage.setText(TextFormatter.fromHtml("Hey! I'd like to add you as a like-minded friend in " + boldName
                        + ". Check out my profile to know more about me."));
            } else if (request.has("post") && request.get("post") instanceof JsonObject) {
                card.customMessage.setVisibility(View.VISIBLE);
                card.customMessage.setText(R.string.chat_request_card_post_message);
                postContainer.setVisibility(View.VISIBLE);
                JsonObject post = request.get("post").getAsJsonObject();
                card.postId = post.get("id").getAsString();
                String image = post.get("image").getAsString();
                post.get("preview_link").getAsString();
                String previewImage = post.get("preview_image").getAsString();
                String title = post.get("title").getAsString();
                // A blank title falls back to preview_title; the title row is hidden if that is
                // blank too.
                if (title.trim().length() == 0) {
                    title = post.get("preview_title").getAsString();
                }
                if (!TextUtils.isEmpty(title.trim())) {
                    card.postTitle.setText(title);
                    card.postTitle.setVisibility(View.VISIBLE);
                } else {
                    card.postTitle.setVisibility(View.GONE);
                }
                String text = post.get("text").getAsString();
                if (!TextUtils.isEmpty(text)) {
                    card.postDescription.setText(text);
                    card.postDescription.setVisibility(View.VISIBLE);
                } else {
                    card.postDescription.setVisibility(View.GONE);
                }
                String source = post.get("preview_source").getAsString();
                if (!TextUtils.isEmpty(source)) {
                    card.postSource.setText(source);
                    card.postSource.setVisibility(View.VISIBLE);
                } else {
                    card.postSource.setVisibility(View.GONE);
                }
                View previewContainer = card.findViewById(R.id.post_preview_container);
                // The post's own image takes priority over the preview image; with neither, the
                // preview container is hidden.
                if (image != null && !TextUtils.isEmpty(image)) {
                    ImageLoader.loadImage(card.getContext(), image, card.postPreview);
                    previewContainer.setVisibility(View.VISIBLE);
                } else if (previewImage != null && !TextUtils.isEmpty(previewImage)) {
                    ImageLoader.loadImage(card.getContext(), previewImage, card.postPreview);
                    previewContainer.setVisibility(View.VISIBLE);
                } else {
                    previewContainer.setVisibility(View.GONE);
                }
                // place_icon is shown only when is_video is true.
                card.findViewById(R.id.place_icon).setVisibility(!post.get("is_video").getAsBoolean() ? View.GONE : View.VISIBLE);
            } else {
                card.customMessage.setText(R.string.chat_request_card_default_message);
                postContainer.setVisibility(View.GONE);
            }
            // The online indicator stays hidden until the status listener reports; the previous
            // listener is removed first because this card may already have been bound to another
            // user.
            card.onlineStatus.setVisibility(View.GONE);
            if (card.presenceRef != null) {
                card.presenceRef.removeEventListener(card.presenceListener);
            }
            // A listener on this user's status node is attached only while logged in, and
            // ChatRequestStatusListener is given the card to update.
            if (UserPreferences.isLoggedIn()) {
                card.presenceRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example/users/" + card.userId + "/status");
                card.presenceListener = new ChatRequestStatusListener(card);
                card.presenceRef.addValueEventListener(card.presenceListener);
            }
        }

        @Override
        protected final int getContentItemViewType(int position) {
            // One view type for every request card.
            return 0;
        }

        final void removeItem(int position) {
            // Positions at or beyond the array size, such as stale ones, are ignored.
            if (position < this.requests.size()) {
                this.requests.remove(position);
                // Notifications use adapter positions, so the header count is added; with one
                // header, removing request 2 notifies position 3. The range change rebinds the
                // rows below so their cards store their new, shifted positions.
                notifyItemRemoved(getHeaderCount() + position);
                int itemCount = getItemCount();
                notifyItemRangeChanged(getHeaderCount() + position, itemCount);
                if (this.requests.size() == 0) {
                    // The empty message appears once the last
                    // request is removed.
                    ChatRequestListFragment.this.rootView.findViewById(R.id.empty_list_msg).setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
