/*
 * Lists the people going to an event, one page at a time, reusing the shared event-detail layout
 * with its comment composer hidden. onEventLoaded sets the "Going" count and loads the first page.
 * It also attaches an endless-scroll listener that shows the loading footer and asks for each
 * further page. The adapter is looked up on recyclerView each time and created on first use, and
 * each page's users are appended to its items.
 */
package com.fenroza.app.features.events.details;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.fenroza.app.ApiClient;
import com.fenroza.app.BaseRecyclerAdapter;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.fenroza.app.EventMetaActivity;
import com.fenroza.app.PeopleRecyclerAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.rove.travel.app.R;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventFollowersListActivity extends EventMetaActivity {
    @Override
    public final BaseRecyclerAdapter getListAdapter() {
        return getPeopleAdapter();
    }

    /**
     * Raises pageIndex before the request, and failure lowers it again so the same page is tried
     * next time.
     */
    @Override
    public final void loadNextPage() {
        pageIndex++;
        ApiClient.getMainService().getEventFollowers(eventId, pageIndex, new retrofit.Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                setProgressVisible(false);
                showLoadingFooter(false);
                JsonArray moreUsers = apiResponse.getAsJsonObject().get("users").getAsJsonArray();
                PeopleRecyclerAdapter countryRecyclerAdapter = getPeopleAdapter();
                // Appends the page's "users" directly to the adapter's items and then redraws.
                countryRecyclerAdapter.items.addAll(moreUsers);
                countryRecyclerAdapter.notifyDataSetChanged();
                // An empty page marks the end of the list, so the invite card is added as a
                // footer, and only once.
                if (moreUsers.size() == 0 && countryRecyclerAdapter.getFooterCount() == 0) {
                    countryRecyclerAdapter.addFooterView(createInviteCard());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                pageIndex--;
                setProgressVisible(false);
                showLoadingFooter(false);
            }
        });
    }

    protected final PeopleRecyclerAdapter getPeopleAdapter() {
        // Reads the adapter back from recyclerView. The first call creates it with an empty list
        // and a selection listener that does nothing.
        PeopleRecyclerAdapter adapter = (PeopleRecyclerAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PeopleRecyclerAdapter(this, new JsonArray(), " ", new PeopleRecyclerAdapter.PeopleSelectionListener() {
                @Override
                public final void onPersonSelected(String user) {
                }

                @Override
                public final void onPersonDismissed(String user) {
                }
            });
            recyclerView.setAdapter(adapter);
        }
        return adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the comment composer, which this screen does not use.
        findViewById(R.id.comment_edit_text_holder).setVisibility(View.GONE);
    }

    @Override
    public final void onEventLoaded() {
        super.onEventLoaded();

        View inviteFriendsButton = findViewById(R.id.invite_friends_button_pink);
        inviteFriendsButton.setVisibility(View.VISIBLE);
        inviteFriendsButton.setOnClickListener(this);

        metaCountText.setText(event.goingCount + " Going");
        loadNextPage();
        // Each scroll near the end shows the loading footer and then requests the next page.
        recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                showLoadingFooter(true);

                loadNextPage();
            }
        });

        super.bindRsvpButtons();
    }

    @Override
    public final String getCountSuffix() {
        return " Going";
    }
}
