/*
 * Shows people suggested to meet as tiles in a header above an otherwise empty recycler list.
 * onViewCreated builds the list and header, creates selectedPeople and starts loading.
 * PeopleToMeetCallback then fills the flow layout and selectedPeople. PeopleToMeetTile updates
 * both on taps and sets hasChanges, after which onPause clears a stored sync flag. The loading
 * page calls loadSuggestions again when it is dismissed.
 */
package com.fenroza.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.HorizontalFlowLayout;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.google.gson.JsonArray;
import com.rove.travel.app.R;

import java.util.ArrayList;

/**
 * Fragment showing suggested people to meet as selectable tiles in the list header.
 */
public final class LikeMindedInterestFragment extends HideOnScrollFragment {

    LoadingPage loadingPage;

    HorizontalFlowLayout interestsFlowLayout;
    LinearLayout headerLayout;
    ObservableRecyclerView recyclerView;

    /**
     * Suggestions currently followed. It is filled by PeopleToMeetCallback and changed by tile
     * taps, and its size drives the 5 and 15 selection limits.
     */
    ArrayList<SuggestionToMeet> selectedPeople;

    static Toast sharedToast;
    /**
     * One Toast is made on first use and afterwards only given new text, so repeated messages
     * replace each other.
     */
    static void showToast(Context context, int resId) {
        if(sharedToast == null) {
            sharedToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        }
        sharedToast.setText(resId);
        sharedToast.show();
    }

    static void showHeader() {
    }

    boolean hasChanges = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it selectedPeople and hasChanges, across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Only written once a tile tap has set hasChanges.
        if(hasChanges) {
            UserPreferences.editor.putBoolean("KEY_ARE_TAB_IMAGES_SYNCED", false).commit();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_like_minded_interest, container, false);
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {
        recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setFlingFactor(0.5f);

        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.my_interests_list_headerview, null);
        headerLayout = (LinearLayout) headerView.findViewById(R.id.my_interest_header_layout);
        headerLayout.setVisibility(View.VISIBLE);
        // The adapter gets an empty array and empty listener methods; it serves only to show
        // headerView at the top of the list.
        CommentListAdapter adapter = new CommentListAdapter(getActivity(), new JsonArray(), new CommentListAdapter.PostsListAdapterListener() {
            @Override
            public void onUserSelected(String userId) {

            }

            @Override
            public void onTextSelected(String text, String numberOfMatches) {

            }

            @Override
            public void onItemSelected(String postId, int position) {

            }

            @Override
            public void onRefresh() {

            }

            @Override
            public void onToggled(boolean isExpanded) {

            }
        });
        adapter.addHeaderView(headerView);
        recyclerView.setAdapter(adapter);

        interestsFlowLayout = (HorizontalFlowLayout) headerView.findViewById(R.id.flowlayout_whom_to_meet);

        loadingPage = (LoadingPage) rootView.findViewById(R.id.loading_page);
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public void onDismissed() {
                loadSuggestions();
            }
        });
        // Must exist before loadSuggestions, because the success callback clears and fills it.
        selectedPeople = new ArrayList<>();

        loadSuggestions();
    }

    private void loadSuggestions() {
        // Shown again because a failed load hides the header.
        headerLayout.setVisibility(View.VISIBLE);
        ApiClient.getMainService().getPeopleToMeet(new PeopleToMeetCallback(LikeMindedInterestFragment.this));
    }
}
