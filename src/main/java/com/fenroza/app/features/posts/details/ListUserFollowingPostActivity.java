/*
 * Shows a paged list of people for one of three list types chosen by the KEY_LIST_TYPE extra:
 * likers of a post, likers of a comment, or followers of a user. onCreate reads the IDs, sets the
 * title and empty text, builds the adapter and scroll listener, and starts the first page.
 * loadNextPage is the single entry point for the first load, scroll loads and retries. It shares
 * page, loading and endReached with the three response callbacks, which append users to the
 * adapter and add or remove the loading footer. Tapping the header either opens the post's detail
 * screen or closes this one.
 */
package com.fenroza.app.features.posts.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PeopleRecyclerAdapter;
import com.fenroza.app.PostType;
import com.fenroza.app.ViewUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListUserFollowingPostActivity extends LocationHeaderActivity implements View.OnClickListener {

    RecyclerView recyclerView;
    TextView countView;
    PeopleRecyclerAdapter adapter;

    String postId;
    String commentId;
    String userId;
    private TextView titleView;
    private String tag = "PostFollowersActivity";

    /**
     * True while a page request is in flight; loadNextPage returns early while it is set, and both
     * success and failure callbacks clear it.
     */
    boolean loading;
    View footerView;
    LoadingPage loadingPage;
    TextView emptyView;

    /**
     * Number of the last page requested, 1-based once a request is sent. It is raised before each
     * request and lowered again on failure.
     */
    int page = 0;
    /**
     * Set once an empty page arrives; after that loadNextPage returns at once, so no further
     * requests are made.
     */
    boolean endReached;

    /**
     * Expected to be KEY_POST_LIKE, KEY_COMMENT_LIKE or KEY_USER_FAVOURITE. With any other value
     * no title is set and loadNextPage sends no request.
     */
    String listType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each extra is optional; a missing key leaves its field null, and the matching request is
        // then made with a null ID.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("postId")) {
                postId = bundle.getString("postId");
            }
            if (bundle.containsKey("KEY_COMMENT_ID")) {
                commentId = bundle.getString("KEY_COMMENT_ID");
            }
            if (bundle.containsKey("KEY_USER_ID")) {
                userId = bundle.getString("KEY_USER_ID");
            }
            if (bundle.containsKey("KEY_LIST_TYPE")) {
                listType = bundle.getString("KEY_LIST_TYPE");
            }
        }

        setContentView(R.layout.activity_post_following_people);
        countView = (TextView) findViewById(R.id.activity_post_following_count);
        titleView = (TextView) findViewById(R.id.activity_post_following_title);
        emptyView = (TextView) findViewById(R.id.tv_no_followers);

        loadingPage = (LoadingPage) findViewById(R.id.loading_page);
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public void onDismissed() {
                // Dismissing the loading page retries the page that failed. endReached is left as
                // it is.
                loading = false;
                loadNextPage();
            }
        });

        // For post likes the title depends on the post's type, so the post is fetched first. This
        // runs alongside the first page load, so the title can change after the list appears.
        if ("KEY_POST_LIKE".equals(listType)) {
            ApiClient.getMainService().getSinglePost(postId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    final JsonObject data = apiResponse.getAsJsonObject();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        // Reads the type from the first element of the "posts" array in the
                        // response.
                        String type = data.getAsJsonArray("posts").get(0).getAsJsonObject().get("type").getAsString();
                        if (PostType.lookingToMeet.equals(type)) {
                            titleView.setText(R.string.post_followers_meetup_title);
                            emptyView.setText("This post doesn't have any followers yet");
                        } else {
                            titleView.setText(R.string.post_following_title);
                            // For post types other than lookingToMeet the empty text is hidden
                            // instead of reworded.
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });

        } else if ("KEY_COMMENT_LIKE".equals(listType)) {
            titleView.setText("People who liked this comment");
            emptyView.setVisibility(View.GONE);
        } else if ("KEY_USER_FAVOURITE".equals(listType)) {
            titleView.setText("People who follow you");
            emptyView.setText("You have no followers yet");
        }

        recyclerView = (RecyclerView) findViewById(R.id.activity_post_following_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The adapter starts with an empty array; each page's users are appended to adapter.items
        // by the callbacks. Selecting or dismissing a person has no effect here.
        adapter = new PeopleRecyclerAdapter(this, new JsonArray(), "FOLLOW", new PeopleRecyclerAdapter.PeopleSelectionListener() {
            @Override
            public void onPersonSelected(String userId) {

            }

            @Override
            public void onPersonDismissed(String userId) {

            }
        });

        // A header row inflated from view_fake_header_8 sits above the list items.
        adapter.addHeaderView(LayoutInflater.from(this).inflate(R.layout.view_fake_header_8, null));
        footerView = ViewUtils.createLoadingView(this);

        // Scroll loads go through loadNextPage. Its loading and endReached checks keep requests
        // from overlapping or running past the end.
        recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });

        recyclerView.setAdapter(adapter);
        // Reset before the first load so that loadNextPage removes the footer and requests page 1.
        page = 0;
        loading = false;
        loadNextPage();

        findViewById(R.id.header_back_button).setOnClickListener(this);
        findViewById(R.id.activity_post_following_header_view).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_back_button:
                onBackPressed();
                break;
            case R.id.activity_post_following_header_view:
                // When the extra is set, finishing returns to the detail screen that opened this
                // one, instead of starting a new copy of it.
                if (getIntent().getBooleanExtra("launchedFromPostDetial", false)) {
                    finish();
                } else {
                    if (postId != null) {
                        startActivity(
                                new Intent(ListUserFollowingPostActivity.this,
                                        PostDetailActivity.class).putExtra("argPostId", postId));
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Footer handling depends on the page count before the increment. For example, the first call
     * sees page 0, removes the footer and requests page 1. The second call sees page 1, adds the
     * footer if none is attached, and requests page 2. Later calls leave the footer alone until
     * the end is reached.
     */
    public final void loadNextPage() {
        if (endReached)
            return;
        if (loading) {
            return;
        }
        if (page == 0) {
            adapter.removeFooterView(footerView);
        } else if (page == 1 && adapter.getFooterCount() == 0) {
            adapter.addFooterView(footerView);
        }
        // Page numbers sent to the server start at 1.
        page++;

        loading = true;
        if ("KEY_POST_LIKE".equals(listType)) {
            ApiClient.getMainService().getPostLikers(postId, page, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    loading = false;
                    final JsonObject data = apiResponse.getAsJsonObject();
                    loadingPage.dismiss();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonArray users = data.getAsJsonArray("users");
                        // The count view shows the server's total_users on every page, not the
                        // number of items loaded so far.
                        Long totalUsers = data.get("total_users").getAsLong();
                        countView.setText("(" + totalUsers + ")");
                        // If users.size() is 0 on page 1, the no_following view is shown and paging
                        // ends before the adapter is touched. No footer was ever added in that
                        // case.
                        if (users.size() == 0 && page == 1) {
                            findViewById(R.id.no_following).setVisibility(View.VISIBLE);
                            endReached = true;
                            return;
                        } else if (users.size() == 0 && !endReached && page > 1) {
                            // Marker item that tells the adapter the list has ended
                            JsonParser parser = new JsonParser();
                            users.add(parser.parse("{\n    \"type\": \"RESULT_END\"\n}\n").getAsJsonObject());
                            endReached = true;
                        }

                        // Users are appended as raw JSON objects, together with the end marker
                        // when one was added.
                        adapter.items.addAll(users);
                        adapter.notifyDataSetChanged();
                        // Once the end is reached the loading footer is removed, so the marker
                        // item is the last visible row.
                        if (endReached) {
                            adapter.removeFooterView(footerView);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failure clears loading and steps page back, so the next scroll asks
                    // for the same page again.
                    loading = false;
                    page--;
                    loadingPage.showError(ListUserFollowingPostActivity.this
                            .getClass().getSimpleName(), error);
                }
            });
        } else if ("KEY_COMMENT_LIKE".equals(listType)) {
            // Comment likers are fetched by commentId. The response handling matches the post
            // likers callback above.
            ApiClient.getMainService().getCommentLikers(commentId, page, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    loading = false;
                    final JsonObject data = apiResponse.getAsJsonObject();
                    loadingPage.dismiss();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonArray users = data.getAsJsonArray("users");
                        Long totalUsers = data.get("total_users").getAsLong();
                        countView.setText("(" + totalUsers + ")");
                        if (users.size() == 0 && page == 1) {
                            findViewById(R.id.no_following).setVisibility(View.VISIBLE);
                            endReached = true;
                            return;
                        } else if (users.size() == 0 && !endReached && page > 1) {
                            // Marker item that tells the adapter the list has ended
                            JsonParser parser = new JsonParser();
                            users.add(parser.parse("{\n    \"type\": \"RESULT_END\"\n}\n").getAsJsonObject());
                            endReached = true;
                        }

                        adapter.items.addAll(users);
                        adapter.notifyDataSetChanged();
                        if (endReached) {
                            adapter.removeFooterView(footerView);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    loading = false;
                    // As with post likers, stepping the page back makes the next scroll or retry
                    // ask for the same page again.
                    page--;
                    loadingPage.showError(ListUserFollowingPostActivity.this
                            .getClass().getSimpleName(), error);
                }
            });
        } else if ("KEY_USER_FAVOURITE".equals(listType)) {
            // A user's followers are fetched by userId. The paging, end marker and failure
            // handling match the other two list types.
            ApiClient.getMainService().getUserFollowers(userId, page, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    loading = false;
                    final JsonObject data = apiResponse.getAsJsonObject();
                    loadingPage.dismiss();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonArray users = data.getAsJsonArray("users");
                        Long totalUsers = data.get("total_users").getAsLong();
                        countView.setText("(" + totalUsers + ")");
                        if (users.size() == 0 && page == 1) {
                            findViewById(R.id.no_following).setVisibility(View.VISIBLE);
                            endReached = true;
                            return;
                        } else if (users.size() == 0 && !endReached && page > 1) {
                            // Marker item that tells the adapter the list has ended
                            JsonParser parser = new JsonParser();
                            users.add(parser.parse("{\n    \"type\": \"RESULT_END\"\n}\n").getAsJsonObject());
                            endReached = true;
                        }

                        adapter.items.addAll(users);
                        adapter.notifyDataSetChanged();
                        if (endReached) {
                            adapter.removeFooterView(footerView);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    loading = false;
                    page--;
                    loadingPage.showError(ListUserFollowingPostActivity.this
                            .getClass().getSimpleName(), error);
                }
            });
        }
    }
}
