/*
 * A profile tab showing what the viewer has in common with another user. Four header sections
 * (posts, meeting preferences, likes and topic match) sit above a paged list of common activities.
 * The fragment owns one CommentListAdapter and adds a spacer and the sections as headers in
 * on-screen order. Activity pages are fetched through loadNextPage, guarded by loadedPage and
 * requestedPage, on first view, on scroll near the end and when the loading page is dismissed.
 * Each section and the first page reply dismiss the shared LoadingPage.
 */
package com.fenroza.app;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ProgressBar;

import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class UserProfileInterestFragment extends HideOnScrollFragment {
    CommentListAdapter adapter;
    public String displayName;
    CommonActivitiesHeader activitiesHeader;
    private LoadingPage loadingPage;
    CommonLikesView likesSection;
    /**
     * loadNextPage sends a request only while loadedPage equals requestedPage, so at most one page
     * is pending at a time.
     */
    int loadedPage = 0;
    public InterestedInMeetingView preferencesSection;
    CommonThingsView postsSection;
    public UserTopicMatchView topicMatchView;
    String userId;
    View rootView = null;
    ObservableRecyclerView recyclerView = null;
    /**
     * Page number of the request sent last; it runs one ahead of loadedPage while a request is
     * pending.
     */
    int requestedPage = 0;

    /** Names the user in the sections that show it; the interests in common are asked for then. */
    public void setUserName(String displayName) {
        this.displayName = displayName;
        // Before onCreateView the sections do not exist yet, so only displayName is stored;
        // onCreateView applies it once the sections are built.
        if (this.preferencesSection != null) {
            this.preferencesSection.setUserName(displayName);
            this.topicMatchView.setUserName(displayName);
        }
    }

    public interface OnDataLoadedListener {
        void onDataLoaded();
    }

    @Override
    public final void scrollToTop() {
        // Does nothing until onCreateView has created the list.
        if (this.recyclerView != null) {
            this.recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getArguments();
        // The user id must be in the arguments under "argUserID" before onCreate, as every section
        // and request below is built from it.
        this.userId = getArguments().getString("argUserID");
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_user_profile_interest, viewGroup, false);
        this.recyclerView = (ObservableRecyclerView) this.rootView.findViewById(R.id.fragment_user_common_posts_list_view);
        // Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 1, false));
        this.recyclerView.setFlingFactor(0.5f);
        this.loadingPage = (LoadingPage) this.rootView.findViewById(R.id.loading_page);
        this.loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public final void onDismissed() {
                // This resets requestedPage only. Because loadNextPage needs loadedPage to match,
                // this reloads only while loadedPage is still 0.
                UserProfileInterestFragment.this.requestedPage = 0;
                UserProfileInterestFragment.this.loadNextPage();
                UserProfileInterestFragment.this.preferencesSection.getCommonPreferences();
                UserProfileInterestFragment.this.likesSection.getCommonLikes();
                UserProfileInterestFragment.this.topicMatchView.getTopicMatch();
            }
        });
        // Each section gets the same user id and, judging by its constructor, may start its own
        // request as soon as it is built; UserTopicMatchView does.
        this.postsSection = new CommonThingsView(getContext(), this.userId);
        this.preferencesSection = new InterestedInMeetingView(getContext(), this.userId);
        this.topicMatchView = new UserTopicMatchView(getContext(), this.userId);
        if (this.displayName != null) {
            setUserName(this.displayName);
        }
        View view = new View(getContext());
        // An empty spacer of fixed height, added as the first header so the content starts below
        // it.
        view.setMinimumHeight((int) getResources().getDimension(R.dimen.recyclerview_fake_header_height));
        this.likesSection = new CommonLikesView(getContext(), this.userId);
        ViewUtils.styleProgressBar(getActivity(), (ProgressBar) this.rootView.findViewById(R.id.progress_bar));
        // Each item starts shifted down by 0.8 of its height times its index and slides up to 0.
        // For example, an item 100 px tall at index 2 starts 160 px down.
        EntryAnimator entryAnimator = new EntryAnimator(new AnimatorCallbacks() {
            @Override
            public final void prepare(View itemView, int index) {
                itemView.setTranslationY(itemView.getHeight() * 0.8f * index);
            }

            @Override
            public final void apply(View itemView, int index, ViewPropertyAnimator viewPropertyAnimator) {
                viewPropertyAnimator.translationY(0.0f);
            }
        });
        entryAnimator.setDuration(600);
        entryAnimator.start();
        this.adapter = new CommentListAdapter(getActivity(), new JsonArray(), new CommentListAdapter.PostsListAdapterListener() {
            @Override
            public final void onRefresh() {
                // Redraws the whole list, which the delete callback in CommentListAdapter relies
                // on after it removes a row.
                UserProfileInterestFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public final void onUserSelected(String userId) {
            }

            @Override
            public final void onItemSelected(String itemId, int position) {
            }

            @Override
            public final void onTextSelected(String itemId, String text) {
            }

            @Override
            public final void onToggled(boolean enabled) {
            }
        });
        this.activitiesHeader = new CommonActivitiesHeader(getContext());
        this.activitiesHeader.setVisibility(View.GONE);
        // Shared by all four sections; whichever reports first dismisses the loading page, and
        // later calls dismiss it again.
        OnDataLoadedListener onDataLoadedListener = new OnDataLoadedListener() {
            @Override
            public final void onDataLoaded() {
                // loadingPage is null after onDestroy, so late replies skip it.
                if (UserProfileInterestFragment.this.loadingPage != null) {
                    UserProfileInterestFragment.this.loadingPage.dismiss();
                }
            }
        };
        this.postsSection.setDataLoadListener(onDataLoadedListener);
        this.preferencesSection.setDataLoadListener(onDataLoadedListener);
        this.likesSection.setDataLoadListener(onDataLoadedListener);
        this.topicMatchView.setDataLoadListener(onDataLoadedListener);
        // Must be set before the adapter is attached, as cards read it when they are created.
        this.adapter.cardType = UserPostCardView.SIMILARITY_CARD_TYPE;
        // Header order here is the on-screen order. activitiesHeader goes last so it sits directly
        // above the activity rows.
        this.adapter.addHeaderView(view);
        this.adapter.addHeaderView(this.postsSection);
        this.adapter.addHeaderView(this.preferencesSection);
        this.adapter.addHeaderView(this.likesSection);
        this.adapter.addHeaderView(this.topicMatchView);
        this.adapter.addHeaderView(this.activitiesHeader);
        // The adapter is attached only after all headers are added, so the first layout already
        // has the full header list.
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addItemDecoration(entryAnimator);
        // The scroll listener may fire often; the page guard in loadNextPage keeps a second
        // request from starting while one is pending.
        this.recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) this.recyclerView.getLayoutManager()) {
            @Override
            public final void onLoadMore() {
                UserProfileInterestFragment.this.loadNextPage();
            }
        });
        // Both counters are reset so a recreated view starts again from page 1.
        this.loadedPage = 0;
        this.requestedPage = 0;
        loadNextPage();
        return this.rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cleared so network callbacks arriving after destroy skip the loading page.
        this.loadingPage = null;
    }

    private void loadNextPage() {
        // Any call made while a request is pending returns here. For example, with loaded 0 and
        // requested 1, scrolling sends nothing until the reply arrives.
        if (this.loadedPage != this.requestedPage) {
            return;
        }
        // The counter is raised before sending, so the guard above holds for the whole time the
        // request is pending.
        this.requestedPage++;
        ApiClient.getMainService().getCommonActivities(this.userId, this.requestedPage, new Callback() {
            @Override
            public final void success(Object result, Response response) {
                JsonElement apiResponse = (JsonElement) result;
                JsonObject data = apiResponse.getAsJsonObject();
                // The loading page is dismissed on any successful HTTP reply, even when the status
                // check below fails.
                if (UserProfileInterestFragment.this.loadingPage != null) {
                    UserProfileInterestFragment.this.loadingPage.dismiss();
                }
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray activities = data.getAsJsonArray("activities");
                    int page = data.get("page").getAsInt();
                    // loadedPage comes from the server's page field, not from requestedPage. If
                    // the two differ, later calls to loadNextPage return without a request.
                    UserProfileInterestFragment.this.loadedPage = page;
                    // activitiesHeader shows only when the first page has at least one activity.
                    if (activities.size() > 0 && page == 1) {
                        UserProfileInterestFragment.this.activitiesHeader.setVisibility(View.VISIBLE);
                    }
                    // Each page is appended after the rows already shown.
                    UserProfileInterestFragment.this.adapter.replaceComments(activities);
                } else {
                    // A failed status check rolls back like a network failure, so the same page is
                    // asked for again, but no error is shown.
                    UserProfileInterestFragment.this.requestedPage = UserProfileInterestFragment.this.loadedPage;
                }
            }

            @Override
            public final void failure(RetrofitError error) {
                // After a failure, requestedPage goes back to loadedPage, so scrolling asks for
                // the same page again.
                UserProfileInterestFragment.this.requestedPage = UserProfileInterestFragment.this.loadedPage;
                if (UserProfileInterestFragment.this.loadingPage != null) {
                    // The error goes to the loading page, labelled with this fragment's simple
                    // class name.
                    UserProfileInterestFragment.this.loadingPage.showError(UserProfileInterestFragment.this.getClass().getSimpleName(), error);
                }
            }
        });
    }
}
