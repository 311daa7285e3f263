/*
 * Shows saved posts as an endless list, fetched page by page from getSavedPosts. onCreateView
 * builds the list, adapter, fake header, loading page and entry animation, and onViewCreated
 * requests the first page. Each successful page is appended to the adapter's items. An empty first
 * page shows the no_saved_posts view instead. The page counter is shared by the first load, the
 * scroll listener and the retry from the loading page.
 */
package com.fenroza.app;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class SavedPostsFragment extends HideOnScrollFragment {

    View rootView;
    ObservableRecyclerView postsList;
    SavedPostsAdapter adapter;
    /**
     * Number of the last page requested; it starts at 0, so the first loadNextPage asks for page
     * 1.
     */
    int page = 0;
    LoadingPage loadingPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_account_saved_posts, container, false);
        postsList = (ObservableRecyclerView) rootView.findViewById(R.id.fragment_user_account_saved_posts_list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        postsList.setLayoutManager(linearLayoutManager);
        postsList.setFlingFactor(.9f);
        adapter = new SavedPostsAdapter(getContext(), new JsonArray());
        View headerView = new View(getContext());
        // getDimension returns a float pixel size and the int cast drops any fraction. The empty
        // header view reserves that much space above the first post.
        int recyclerview_fake_header_height = (int) getResources().getDimension(R.dimen.recyclerview_fake_header_height);
        headerView.setMinimumHeight(recyclerview_fake_header_height);
        adapter.addHeaderView(headerView);

        loadingPage = (LoadingPage) rootView.findViewById(R.id.loading_page);
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public void onDismissed() {
                // reset page stage to fetch posts
                page = 0;
                // With page reset to 0, this call asks for page 1 again.
                loadNextPage();
            }
        });

        postsList.setAdapter(adapter);
        // Each onLoadMore goes straight to loadNextPage, which raises page by one before sending,
        // so every call requests the next page number.
        postsList.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) postsList.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
        EntryAnimator entryAnimator = new EntryAnimator(new AnimatorCallbacks() {
            @Override
            public void prepare(View view, int index) {
                // Rows start shifted down by a fifth of their height per index; for example, a
                // 300px row at index 2 starts 120px lower, and apply slides it back to 0.
                view.setTranslationY(.2f * view.getHeight() * index);
            }

            @Override
            public void apply(View view, int index, ViewPropertyAnimator animator) {
                animator.translationY(0);
            }
        });
        entryAnimator.setDuration(400);
        entryAnimator.start();
        postsList.addItemDecoration(entryAnimator);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        loadNextPage();
    }

    @Override
    public void scrollToTop() {
        // Past position 5, the list first jumps to 5, so the smooth scroll animates across at most
        // five rows. For example, with the first visible row at 40, it jumps to 5 and then glides
        // to 0.
        if (((LinearLayoutManager) postsList.getLayoutManager()).findFirstVisibleItemPosition() > 5) {
            postsList.scrollToPosition(5);
        }
        postsList.smoothScrollToPosition(0);
    }

    private void loadNextPage() {
        ++page;
        ApiClient.getMainService().getSavedPosts(page,
                new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        JsonElement res = (JsonElement) o;
                        // The loading page is dismissed before the status check, so it goes away
                        // even when checkStatusPass rejects the response.
                        loadingPage.dismiss();
                        JsonObject data = res.getAsJsonObject();
                        if (ApiClient.checkStatusPass(res, response)) {
                            JsonArray postsData = data.getAsJsonArray("posts");
                            // The server's "page" value decides the empty state: an empty page 1
                            // means there are no saved posts, while an empty later page just
                            // appends nothing.
                            int index = data.get("page").getAsInt();
                            if (postsData.size() == 0 && index == 1) {
                                View no_posts = rootView.findViewById(R.id.no_saved_posts);
                                if (no_posts != null) {
                                    no_posts.setVisibility(View.VISIBLE);
                                }
                            } else {
                                adapter.items.size();
                                adapter.items.addAll(postsData);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The error goes to the loading page, tagged with this class's simple
                        // name; dismissing it later restarts from page 1 through the listener set
                        // above.
                        loadingPage.showError(SavedPostsFragment.this.getClass().getSimpleName(), error);
                    }
                }
        );
    }
}
