/*
 * Fragment that lists one user's posts in a paged recycler, with a spacer header, an end-of-feed
 * card for requesting a post and a slide-in animation for rows. Pages come from getUserPosts
 * through loadNextPage, which is called from onViewCreated, the scroll listener and the loading
 * page's dismiss. requestedPage and loadedPage gate it so that only one request is outstanding.
 * Adapter callbacks open dialogs that report or delete a post, forward follow toggles to
 * profileListener, and open CreatePostActivity for a post. The hosting code supplies the user id
 * in the arguments.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class UserPostsFragment extends HideOnScrollFragment {


    /**
     * Read from the argUserID argument in onCreate and sent with every page request.
     */
    String userId;
    /**
     * Set through setUser; while it is null, a tap on the end-of-feed card changes its label but
     * sends no request.
     */
    public User user;
    ObservableRecyclerView postsList;
    public CommentListAdapter postsAdapter;
    public EndOfFeedCreatePostCardView ctaView;
    /**
     * Page number of the last request sent. It is incremented before each request, so the first
     * request asks for page 1.
     */
    int requestedPage = 0;
    /**
     * Page number the server reported in the last passing reply. For example, after page 2 is
     * asked for, this stays 1 until page 2 arrives.
     */
    int loadedPage = 0;
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
        // The fragment must be created with arguments holding argUserID; without arguments
        // getArguments returns null and this line throws.
        userId = getArguments().getString("argUserID");
    }

    private LoadingPage loadingPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_profile_posts, container, false);

        postsList = (ObservableRecyclerView) rootView.findViewById(R.id.fragment_user_profile_posts_list_view);
        postsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        postsList.setFlingFactor(0.5f);
        loadingPage = (LoadingPage) rootView.findViewById(R.id.loading_page);
        // requestedPage is reset before calling loadNextPage. The gate there sends only while
        // loadedPage equals requestedPage, so this asks for page 1 only if nothing has loaded yet.
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public void onDismissed() {
                requestedPage = 0;
                loadNextPage();
            }
        });
        // The adapter starts empty. Rows arrive only through loadNextPage.
        postsAdapter = new CommentListAdapter(getActivity(), new JsonArray(), new CommentListAdapter.PostsListAdapterListener() {
            @Override
            public void onTextSelected(String postId, String postURL) {
                // Opens CreatePostActivity for the selected post id.
                Intent intent = new Intent(getActivity(), CreatePostActivity.class);
                intent.putExtra("argPostId", postId);
                startActivity(intent);
            }

            @Override
            public void onUserSelected(final String postId) {

                final Dialog reportDialog = new Dialog(getActivity());
                reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                reportDialog.setContentView(R.layout.popup_report_post);
                Button btnYes = (Button) reportDialog.findViewById(R.id.btnYes);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed right after the request is sent. A toast appears
                        // later only if the fragment is still attached to an activity.
                        ApiClient.getMainService().reportPost(postId, new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                // A reply that does not pass shows no toast.
                                if (ApiClient.checkStatusPass(apiResponse, response) && getActivity() != null) {

                                    Toast.makeText(getActivity(), "Post reported for moderation", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Could not report post", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        reportDialog.dismiss();
                    }
                });
                Button btnNo = (Button) reportDialog.findViewById(R.id.btnNo);
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reportDialog.dismiss();
                    }
                });
                reportDialog.show();

            }

            @Override
            public void onToggled(boolean status) {
                if (profileListener != null) {

                    // A player is made only for a positive toggle, and MediaPlayer.create can
                    // return null, which the check below handles.
                    MediaPlayer mp = status ? MediaPlayer.create(FacebookSdk.getApplicationContext(), R.raw.like_sound) : null;
                    // The listener hears the change before the sound starts; when profileListener
                    // is null, neither happens.
                    profileListener.onFollowChanged(status);
                    if (status && mp != null) {
                        // Releasing on completion frees the player once the sound has played.
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();
                    }
                }
            }

            @Override
            public void onItemSelected(final String postId, final int position) {
                {

                    // The post's row is found by its id and removed only after the server
                    // confirms the delete.
                    final Dialog deleteDialog = new Dialog(getActivity());
                    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deleteDialog.setContentView(R.layout.popup_delete_post);
                    Button btnYes = (Button) deleteDialog.findViewById(R.id.btnYes);
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ApiClient.getMainService().deletePost(postId, new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement apiResponse, Response response) {
                                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                                        // Runs even if the fragment has lost its activity by now;
                                        // only the toast checks getActivity.
                                        postsAdapter.removePost(postId);
                                        postsAdapter.notifyDataSetChanged();
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), "Post deleted", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Could not delete post", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            // Dismissed as soon as the request is sent, before its reply arrives.
                            deleteDialog.dismiss();
                        }
                    });
                    Button btnNo = (Button) deleteDialog.findViewById(R.id.btnNo);
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteDialog.dismiss();
                        }
                    });
                    deleteDialog.show();

                }
            }

            @Override
            public void onRefresh() {
                // Redraws every row from the adapter's current data.
                postsList.getAdapter().notifyDataSetChanged();
            }
        });
        postsAdapter.cardType = UserPostCardView.MYPOST_CARD_TYPE;
        // Empty view whose minimum height, taken from recyclerview_fake_header_height, reserves
        // space above the first post.
        View fakeTopHeader = new View(getContext());
        fakeTopHeader.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.recyclerview_fake_header_height));
        postsAdapter.addHeaderView(fakeTopHeader);
        ctaView = new EndOfFeedCreatePostCardView(getContext());
        ctaView.setCTA("REQUEST A POST");
        ctaView.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Label and background change before the request is sent. On failure the label is
                // reset; on any success reply it stays.
                ctaView.setCTA("POST REQUESTED");
                ctaView.setCTABackground(R.drawable.custom_button_round_corner_grey);


                if (user != null) {
                    ApiClient.getMainService().requestPost(user.id, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            // The status check's result is not used, so a non-passing reply still
                            // leaves the card showing POST REQUESTED.
                            ApiClient.checkStatusPass(apiResponse, response);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ctaView.setCTA("REQUEST A POST");
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Could not request post", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
        postsAdapter.addFooterView(ctaView);
        postsList.setAdapter(postsAdapter);
        // Scroll-driven loads go through the same gate in loadNextPage, so repeated triggers send no
        // duplicate requests.
        postsList.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) postsList.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
        EntryAnimator entryAnimator = new EntryAnimator(new AnimatorCallbacks() {
            @Override
            public void prepare(final View view, final int index) {
                // Each row starts lower by 0.4 of its height per index, then slides back to 0 over
                // the 600 ms duration. For example, index 3 of a 200 px row starts 240 px down.
                view.setTranslationY(0.4f * view.getHeight() * index);
            }

            @Override
            public void apply(View view, int index, ViewPropertyAnimator animator) {
                animator.translationY(0);
            }
        });
        entryAnimator.setDuration(600);
        entryAnimator.start();
        postsList.addItemDecoration(entryAnimator);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // First page load; the gate in loadNextPage stops a second request while one is still
        // unanswered.
        loadNextPage();
    }

    public UserProfileActivity.FollowListener profileListener;

    public void setUser(User user) {
        this.user = user;
    }

    public void setProfileListener(UserProfileActivity.FollowListener profileListener) {
        this.profileListener = profileListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulled so that replies arriving after destruction skip the loading page through their
        // null checks.
        loadingPage = null;
    }

    @Override
    public void scrollToTop() {
        if (postsList != null) {
            // From far down the list, jump to row 5 first so the smooth scroll animates across at
            // most five rows. For example, from row 40 it jumps to 5 and then glides to 0.
            if (((LinearLayoutManager) postsList.getLayoutManager()).findFirstVisibleItemPosition() > 5) {
                postsList.scrollToPosition(5);
            }

            postsList.smoothScrollToPosition(0);
        }
    }


    private void loadNextPage() {

        // Only ask for the next page once the previous request has been answered
        if (loadedPage != requestedPage) {
            return;
        }
        // Incremented before the call, so a failed or non-passing reply leaves requestedPage one
        // ahead of loadedPage. That blocks later loads until the loading page's dismiss resets
        // requestedPage to 0.
        requestedPage++;
        ApiClient.getMainService().getUserPosts(userId, requestedPage, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                // Read before the status check, so the body must be a JSON object whatever its
                // status.
                JsonObject responseData = apiResponse.getAsJsonObject();
                if (loadingPage != null) {
                    // The loading page is dismissed on any reply, passing or not.
                    loadingPage.dismiss();
                }
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray data = responseData.getAsJsonArray("activities");
                    // loadedPage takes the page the server reports, not requestedPage. If they
                    // differ, for example 2 asked and 1 returned, the gate stays shut.
                    int page = responseData.get("page").getAsInt();
                    loadedPage = page;

                    // An empty first page leaves the adapter untouched, so only the header and the
                    // end-of-feed card show. An empty later page is still passed on.
                    if (data.size() == 0 && page == 1) {

                    } else {

                        // Each page's activities array is handed to replaceComments as it arrives.
                        postsAdapter.replaceComments(data);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (loadingPage != null) {
                    // The error is shown on the loading page, tagged with this fragment's class
                    // name, and the page counters stay as they were.
                    loadingPage.showError(UserPostsFragment.this.getClass().getSimpleName(), error);
                }
            }
        });

    }
}
