/*
 * Lists the current user's own posts page by page from getUserPosts, using a CommentListAdapter
 * set to the own-post card type. Two counters allow only one page request at a time: loadNextPage
 * advances requestedPage, and the response sets lastPage to the server's page number. The
 * adapter's listener opens report and delete confirmation dialogs, whose callbacks receive this
 * fragment, and opens an edit screen chosen by post type. An empty first page shows the no_posts
 * container, which holds a create-post card.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.features.meetups.AskRecomendationActivity;
import com.fenroza.app.features.meetups.CreateMeetupActivity;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

@SuppressWarnings("FieldCanBeLocal")
public final class UserAccountPostsFragment extends HideOnScrollFragment {

    View rootView;
    ObservableRecyclerView postsList;
    String userId;
    CommentListAdapter adapter;
    private LoadingPage loadingPage;
    /**
     * Page number last confirmed by the server; it equals requestedPage whenever no request is
     * pending.
     */
    int lastPage = 0;
    /**
     * Page number most recently sent; it runs one ahead of lastPage while a request is in flight,
     * for example 3 against 2.
     */
    int requestedPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; every getUserPosts call in loadNextPage sends this id.
        userId = UserPreferences.getUserInfo().get("id").toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_account_posts, container, false);
        postsList = (ObservableRecyclerView) rootView.findViewById(R.id.fragment_user_account_posts_list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        postsList.setLayoutManager(linearLayoutManager);
        postsList.setFlingFactor(0.5f);

        loadingPage = (LoadingPage) rootView.findViewById(R.id.loading_page);
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            // Setting requestedPage back to lastPage lets the next loadNextPage call retry the page
            // that failed.
            @Override
            public void onDismissed() {
                // reset page stage to fetch posts
                requestedPage = lastPage;
                // For example, if lastPage is 2 and requestedPage is 3 after a failure, the reset
                // sets requestedPage to 2, so this call asks for page 3 again.
                loadNextPage();
            }
        });

        adapter = new CommentListAdapter(getActivity(), new JsonArray(), new CommentListAdapter.PostsListAdapterListener() {

            @Override
            public void onToggled(boolean on) {

            }

            @Override
            public void onUserSelected(final String postId) {

                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.popup_report_post);
                Button btnYes = (Button) dialog.findViewById(R.id.btnYes);

                btnYes.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback receives this fragment so it can check getActivity before
                        // showing a result; the dialog closes right away without waiting for the
                        // server.
                        ApiClient.getMainService().reportPost(postId, new ReportPostCallback(UserAccountPostsFragment.this));
                        dialog.dismiss();
                    }
                });

                Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
                btnNo.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            @Override
            public void onItemSelected(final String postId, final int position) {
                // Confirmation dialog for deleting a post; DeletePostCallback removes the post's
                // row by its id when the server answers.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.popup_delete_post);
                Button btnYes = (Button) dialog.findViewById(R.id.btnYes);

                btnYes.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both position and postId go to the callback, and the dialog closes at
                        // once, before the server replies.
                        ApiClient.getMainService().deletePost(postId, new DeletePostCallback(UserAccountPostsFragment.this, position, postId));
                        dialog.dismiss();
                    }
                });

                Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
                btnNo.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            @Override
            public void onTextSelected(String postId, String postType) {

                Intent updatePostIntent = null;
                // Each post type maps to its own editing screen, for example "question" to
                // AskRecomendationActivity. A type that matches none of the three leaves
                // updatePostIntent null, so nothing is started.
                if (PostType.recommend.equals(postType)) {
                    updatePostIntent = new Intent(UserAccountPostsFragment.this.getContext(), CreatePostRecoActivity.class);

                } else if (PostType.question.equals(postType)) {
                    updatePostIntent = new Intent(UserAccountPostsFragment.this.getContext(), AskRecomendationActivity.class);

                } else if (PostType.lookingToMeet.equals(postType)) {
                    updatePostIntent = new Intent(UserAccountPostsFragment.this.getContext(), CreateMeetupActivity.class);
                }

                if (updatePostIntent != null) {
                    updatePostIntent.putExtra("argPostId", postId);
                    startActivity(updatePostIntent);
                }

            }

            @Override
            public void onRefresh() {
                // Refreshes through the list's own adapter, the same one attached with setAdapter
                // below.
                UserAccountPostsFragment.this.postsList.getAdapter().notifyDataSetChanged();
            }
        });
        adapter.cardType = UserPostCardView.MYPOST_CARD_TYPE;

        View headerView = new View(getContext());
        // getDimensionPixelSize gives an int pixel height, which becomes the minimum height of an
        // empty header that pushes the first post down by that amount.
        headerView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.recyclerview_fake_header_height));
        adapter.addHeaderView(headerView);
        postsList.setAdapter(adapter);

        // Scrolling near the end asks for the next page; loadNextPage drops the call while a page is
        // still pending.
        postsList.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) postsList.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });

        EntryAnimator entryAnimator = new EntryAnimator(new AnimatorCallbacks() {
            @Override
            public void prepare(View view, int index) {
                // Each row starts 0.4 of its height lower per index; for example, a 250px row at
                // index 3 starts 300px down, and apply slides it back to 0.
                view.setTranslationY(.4f * view.getHeight() * index);
            }

            @Override
            public void apply(View view, int index, ViewPropertyAnimator animator) {
                animator.translationY(0);
            }
        });
        entryAnimator.setDuration(600);

        entryAnimator.start();
        postsList.addItemDecoration(entryAnimator);

        // Add Create Post Card
        EndOfFeedCreatePostCardView noPostView = new EndOfFeedCreatePostCardView(this.getContext());
        // The HTML tags give the first line a color and bold weight, and the text after the break
        // tag carries no tags.
        String newPostMessage = "<font color=\"#4a434e\"><b>Share your first story</b></font><br/>\n" +
                "Share your travel stories \n" +
                "and discover travellers nearby";
        noPostView.setMessage(newPostMessage);
        noPostView.setEntryPointTag("MyProfileCreatePost");
        // The card sits in the no_posts container, which loadNextPage makes visible when the first
        // page comes back empty.
        FrameLayout noPostsContainer = (FrameLayout)rootView.findViewById(R.id.no_posts);
        // The create-post card lives in the no_posts container from this point on, so showing that
        // container is enough to show the card.
        noPostsContainer.addView(noPostView);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        loadNextPage();
    }

    @Override
    public void scrollToTop() {
        // Past position 5, the list jumps to 5 first, so the smooth scroll to 0 animates at most
        // five rows; for example, a first visible row of 40 jumps to 5 and then glides to 0.
        if (((LinearLayoutManager) postsList.getLayoutManager()).findFirstVisibleItemPosition() > 5) {
            postsList.scrollToPosition(5);
        }
        postsList.smoothScrollToPosition(0);
    }


    private void loadNextPage() {
        // skip while the previously requested page has not arrived yet
        if (lastPage != requestedPage)
            return;
        // Advancing requestedPage before the call keeps the guard above closed until the response
        // sets lastPage.
        requestedPage = requestedPage + 1;
        ApiClient.getMainService().getUserPosts(userId, requestedPage,
                new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        JsonElement res = (JsonElement) o;
                        JsonObject data = res.getAsJsonObject();
                        // The loading page is dismissed before the status check, so it also
                        // disappears when checkStatusPass fails.
                        loadingPage.dismiss();
                        if (ApiClient.checkStatusPass(res, response)) {

                            JsonArray postsData = data.getAsJsonArray("activities");
                            int index = data.get("page").getAsInt();
                            // lastPage takes the server's page number, which reopens the guard
                            // when it matches the page requested. If checkStatusPass fails,
                            // lastPage stays behind and later loadNextPage calls return early.
                            lastPage = index;
                            // Only an empty page 1 shows the create-post container; an empty later
                            // page still goes to replaceComments.
                            if (postsData.size() == 0 && index == 1) {
                                new StringBuilder("kiwi data size/index = ").append(postsData.size()).append("/").append(index);
                                View no_posts = rootView.findViewById(R.id.no_posts);
                                if (no_posts != null) {
                                    no_posts.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // The page's activities go to the adapter through replaceComments,
                                // and the adapter renders them.
                                UserAccountPostsFragment.this.adapter.replaceComments(postsData);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // lastPage is left unchanged here, so loadNextPage stays blocked until the
                        // loading page's dismissal resets requestedPage.
                        loadingPage.showError(UserAccountPostsFragment.this.getClass().getSimpleName(), error);
                    }
                }
        );
    }
}
