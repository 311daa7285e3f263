/*
 * Lets the user pick people from their friends list and send this post to them. The wording is for
 * asking a recommendation or for a plain share. Friends load page by page as the list scrolls:
 * page counts requests, lastPage holds the last page answered, and loadNextPage sends only when
 * the two match, so one request is pending at a time. Picks in selectedUserIds drive the count and
 * the action button, and the action shares once and then closes the screen.
 */
package com.fenroza.app.features.posts.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PeopleRecyclerAdapter;
import com.fenroza.app.PostType;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShareActivity
  extends LocationHeaderActivity
{
  private Button actionButton;
  private TextView countView;
  String postId;
  String postType;
  RecyclerView recyclerView;
  /**
   * Set on the first share, so shareWithSelectedUsers sends at most one request for each screen.
   */
  private boolean sharing = false;
  private TextView titleView;
  PeopleRecyclerAdapter userAdapter;
  /**
   * Holds the picked user ids in pick order. Selecting adds an id and dismissing removes one.
   */
  private List<String> selectedUserIds = new ArrayList();
  View footerView;
  /**
   * The page number the server last reported back. page runs one ahead of it while a request is
   * pending.
   */
  int lastPage = 0;
  private LoadingPage loadingPage;
  int page = 0;
  
  public final void loadNextPage()
  {
    // Example: starting from 0 and 0, page becomes 1 and is requested. Scrolls before the reply
    // find 1 against 0 and return. A reply for page 1 makes the two equal, so page 2 can follow.
    if (page != lastPage) {
      return;
    }
    page += 1;
    ApiClient.getMainService().getUserFriends(page, new Callback()
    {
      public final void failure(RetrofitError error)
      {
        // Errors go to the loading page, and dismissing it retries the failed page.
        loadingPage.showError(ShareActivity.this.getClass().getSimpleName(), error);
      }
      
      public final void success(Object result, Response response)
      {
        JsonElement apiResponse = (JsonElement)result;
        loadingPage.dismiss();
        JsonObject data = apiResponse.getAsJsonObject();
        if (ApiClient.checkStatusPass(apiResponse, response))
        {
          JsonArray users = data.getAsJsonArray("users");
          int returnedPage = data.get("page").getAsInt();
          // lastPage follows the page number in the reply, not the one that was requested.
          ShareActivity.this.lastPage = returnedPage;
          // An empty first page shows the no_following view instead of adding rows.
          if ((users.size() == 0) && (lastPage == 1))
          {
            findViewById(R.id.no_following).setVisibility(View.VISIBLE);
            return;
          }
          // New rows are appended below those of earlier pages.
          userAdapter.items.addAll(users);
          userAdapter.notifyDataSetChanged();
        }
      }
    });
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      postId = extras.getString("KEY_POST_ID");
      postType = extras.getString("KEY_POST_TYPE");
    }
    setContentView(R.layout.activity_share);
    titleView = ((TextView)findViewById(R.id.activity_share_title));
    countView = ((TextView)findViewById(R.id.activity_share_count));
    countView.setTypeface(countView.getTypeface(), Typeface.BOLD);
    actionButton = ((Button)findViewById(R.id.textview_share_action));
    // Only askRecommendation posts get the ask wording. Any other type, including none when the
    // extras are missing, gets the share wording.
    if (PostType.askRecommendation.equals(postType))
    {
      titleView.setText("Ask for Recommendation");
      actionButton.setText("Ask now");
    }
    else
    {
      titleView.setText("Share Post");
      actionButton.setText("Share");
    }
    recyclerView = ((RecyclerView)findViewById(R.id.activity_share_listview));
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    userAdapter = new PeopleRecyclerAdapter(this, new JsonArray(), "FOLLOW", new PeopleRecyclerAdapter.PeopleSelectionListener()
    {
      public final void onPersonDismissed(String userId)
      {
        // List.remove(Object) drops only the first match, so an id added twice leaves one copy
        // after one dismissal.
        selectedUserIds.remove(userId);
        countView.setText("" + selectedUserIds.size());
        if (selectedUserIds.size() > 0)
        {
          actionButton.setEnabled(true);
          actionButton.setSelected(true);
          return;
        }
        actionButton.setEnabled(false);
        actionButton.setSelected(false);
      }
      
      public final void onPersonSelected(String userId)
      {
        selectedUserIds.add(userId);
        countView.setText("" + selectedUserIds.size());
        if (selectedUserIds.size() > 0)
        {
          actionButton.setEnabled(true);
          actionButton.setSelected(true);
          return;
        }
        actionButton.setEnabled(false);
        actionButton.setSelected(false);
      }
    });
    userAdapter.sectionTitle = "SELECT";
    View headerView = LayoutInflater.from(this).inflate(R.layout.view_fake_header_8, null);
    userAdapter.addHeaderView(headerView);
    footerView = ViewUtils.createLoadingView(this);
    // Reaching the end of the list calls loadNextPage, whose guard drops the call while a page is
    // pending.
    recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager)recyclerView.getLayoutManager())
    {
      public final void onLoadMore()
      {
        ShareActivity.this.loadNextPage();
      }
    });
    recyclerView.setAdapter(userAdapter);
    findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        onBackPressed();
      }
    });
    actionButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        // Nothing happens when no one is selected. The button is disabled before sharing and the
        // screen finishes right after, so it cannot be pressed a second time.
        if (selectedUserIds.size() > 0)
        {
          actionButton.setEnabled(false);
          actionButton.setSelected(false);
          ShareActivity.shareWithSelectedUsers(ShareActivity.this);
          finish();
        }
      }
    });
    loadingPage = ((LoadingPage)findViewById(R.id.loading_page));
    loadingPage.setLoadingListener(new LoadingPage.LoadingListener()
    {
      public final void onDismissed()
      {
        // Resets page to the last loaded page so the load runs again.
        ShareActivity.this.page = ShareActivity.this.lastPage;
        ShareActivity.this.loadNextPage();
      }
    });
    // The first page is requested as soon as the screen is built.
    loadNextPage();
  }

  // sends the post to the selected users only once per screen
  static void shareWithSelectedUsers(ShareActivity activity)
  {
    if (!activity.sharing)
    {
      activity.sharing = true;
      ApiClient.getMainService().sharePost(activity.postId, activity.selectedUserIds, new ShareResultCallback(activity));
      // The success toast is shown when the request is sent, before any reply arrives.
      FenrozaApp.showToast(activity.getApplicationContext(), "Shared successfully!");
      // The list is replaced, not cleared, so the list object passed to sharePost is left as it
      // was.
      activity.selectedUserIds = new ArrayList();
    }
  }

  /**
   * The answer to a share: the screen has already said "Shared successfully!" and closed, so only
   * a failed answer is shown to the user.
   */
  static final class ShareResultCallback implements Callback<JsonElement> {
    final ShareActivity activity;

    ShareResultCallback(ShareActivity activity) {
      this.activity = activity;
    }

    @Override
    public void success(JsonElement response, Response raw) {
    }

    @Override
    public void failure(RetrofitError error) {
      // The application context is used because the activity may already be finished when the
      // reply arrives.
      Toast.makeText(activity.getApplicationContext(), "Share failed", Toast.LENGTH_SHORT).show();
    }
  }
}
