/*
 * Shows a paged list of people of one kind, chosen by the KEY_ARG_DATA_TYPE argument, and passes
 * select and dismiss taps on each person to listener. onCreateView inflates the list, attaches an
 * EndlessRecyclerScrollListener that calls loadNextPage near the end of the list, and loads the
 * first page. loadNextPage sends one of four requests by dataType. Its success path hands the body
 * to populateUsers, which builds the adapter from the first page and appends later pages to it.
 * Its failure path steps page back through onPageFailed and clears the scroll listener's loading
 * flag.
 */
package com.fenroza.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This fragment is a list of followers/friends/college friends/college followers the user has in the app
 * so that the user can select one or more people from the list.
 */

public final class InvitePeopleFragment extends AnalyticsFragment {

    /**
     * The argument key and the four values loadNextPage accepts for it, compared with equals.
     */
    public static String KEY_ARG_DATA_TYPE = "KEY_ARG_DATA_TYPE";
    public static String TYPE_FRIEND = "FRIEND";
    public static String TYPE_FOLLOW = "FOLLOW";
    public static String TYPE_COLLEGE_FRIEND = "COLLEGE_FRIEND";
    public static String TYPE_COLLEGE_FOLLOW = "COLLEGE_FOLLOW";

    public InviteSelectionListener listener;
    private Context context;
    private String dataType;
    public View rootView;
    /**
     * Read when the fragment object is constructed, so the stored user info must already hold an
     * id then; a null id would throw on toString.
     */
    private String userId = UserPreferences.getUserInfo().get("id").toString();
    private TextView hintText;
    private InviteListener callback;
    public RecyclerView recyclerView;
    /**
     * Kept so onPageFailed can clear its loading flag.
     */
    private EndlessRecyclerScrollListener scrollListener;
    /**
     * Stays 0 until the first load. loadNextPage increments it first, so the first request asks
     * for page 1. A failed request steps it back, so the next call asks for that page again.
     */
    public int page = 0;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment must be created with an arguments bundle, since getArguments is not
        // null-checked.
        dataType = getArguments().getString(KEY_ARG_DATA_TYPE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fenroza_invite_people, container, false);
        hintText = (TextView) rootView.findViewById(R.id.fragment_invite_hint_text);
        hintText.setVisibility(View.GONE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_invite_people_listview);
        // The RecyclerView must already have a LinearLayoutManager from the layout, or this cast
        // fails.
        recyclerView.addOnScrollListener(scrollListener = new EndlessRecyclerScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
        // onCreateView can run again for the same fragment object; resetting page makes the new
        // view start from page 1 with a new adapter.
        page = 0;
        loadNextPage();
        return rootView;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        callback = null;
    }

    public final void loadNextPage() {
        page++;
        // Only the friends request omits userId. All four branches handle the reply the same way.
        if (TYPE_FOLLOW.equals(dataType)) {
            ApiClient.getMainService().getUserFollowers(userId, page, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    JsonElement res = (JsonElement) o;
                    JsonObject data = res.getAsJsonObject();
                    // A reply whose status check fails shows nothing and does not step page back,
                    // unlike a transport failure, which goes through onPageFailed.
                    if (ApiClient.checkStatusPass(res, response)) {
                        populateUsers(data);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    onPageFailed();

                }
            });

        } else if (TYPE_FRIEND.equals(dataType)) {
            ApiClient.getMainService().getUserFriends(page, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    JsonElement res = (JsonElement) o;
                    JsonObject data = res.getAsJsonObject();
                    if (ApiClient.checkStatusPass(res, response)) {
                        populateUsers(data);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    onPageFailed();

                }
            });

        } else if (TYPE_COLLEGE_FOLLOW.equals(dataType)) {
            // The college types also show a hint line above the list, set again on every page
            // load.
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.invite_college_followers));
            ApiClient.getMainService().getCollegeFollowers(userId, page, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    JsonElement res = (JsonElement) o;
                    JsonObject data = res.getAsJsonObject();
                    if (ApiClient.checkStatusPass(res, response)) {
                        populateUsers(data);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    onPageFailed();

                }
            });

        } else if (TYPE_COLLEGE_FRIEND.equals(dataType)) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getContext().getString(R.string.invite_college_friends));
            ApiClient.getMainService().getCollegeFriends(userId, page, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    JsonElement res = (JsonElement) o;
                    JsonObject data = res.getAsJsonObject();
                    if (ApiClient.checkStatusPass(res, response)) {
                        populateUsers(data);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    onPageFailed();

                }
            });

        }
    }

    /**
     * A failed page is asked for again at the next load, which scrolling may start again.
     */
    private void onPageFailed() {
        page--;
        scrollListener.loading = false;
        FenrozaApp.showToastResource(context, R.string.error_occured);
    }

    /**
     * Expects a "users" array and an integer "page" in the body.
     */
    public final void populateUsers(JsonObject data) {
        JsonArray userArr = data.getAsJsonArray("users");
        int responsePage = data.get("page").getAsInt();
        // Only an empty first page shows the no_data view. An empty later page, say page 3 with no
        // users, goes to the else branch and appends nothing.
        if (userArr.size() == 0 && responsePage == 1) {
            View noDataView = rootView.findViewById(R.id.no_data);
            if (noDataView != null) {
                noDataView.setVisibility(View.VISIBLE);
            }
        } else {
            // No adapter yet means this is the first non-empty page since the view was created.
            PeopleRecyclerAdapter adapter = (PeopleRecyclerAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                // The callbacks read listener at tap time, so it may be set after the list loads;
                // while it is null, taps are dropped.
                adapter = new PeopleRecyclerAdapter(context, userArr, "SELECT", new PeopleRecyclerAdapter.PeopleSelectionListener() {
                    @Override
                    public void onPersonSelected(String id) {
                        if (listener != null) {
                            listener.onPersonSelected(id);
                        }
                    }

                    @Override
                    public void onPersonDismissed(String id) {
                        if (listener != null) {
                            listener.onPersonDismissed(id);
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
            } else {
                // notifyDataSetChanged rebinds every row, not just the appended ones.
                adapter.items.addAll(userArr);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public interface InviteListener {
    }

    public interface InviteSelectionListener {
        void onPersonSelected(String id);

        void onPersonDismissed(String id);
    }
}
