/*
 * Lists polls in a paged recycler view. showHeader requests the next page with the current filter
 * ids. It is called on creation, when scrolling nears the end, and after the loading page is
 * dismissed with page reset to 0. An empty first page shows the empty-state view. An empty later
 * page appends an end marker item once. Any other page's polls are passed to the adapter.
 */
package com.fenroza.app;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;

import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class PollsFragment extends HideOnScrollFragment {

    View rootView;
    LoadingPage loadingPage;
    LinearLayout headerLayout;

	/**
	 * Four duration values in ascending order, public for other classes.
	 */
	public static final ArrayList<Long> pollDurations;
	static {
		pollDurations = new ArrayList<>();
        pollDurations.add(15L);
        pollDurations.add(30L);
        pollDurations.add(60L);
        pollDurations.add(120L);
	}

	View footerView, backdropView;
	String userId;
	private final String TAG = "PollsFragment";
	ObservableRecyclerView        questionList;

	/**
	 * Number of the last page requested; showHeader increments it before each request, so the
	 * first request asks for page 1.
	 */
	int     page    = 0;
    /**
     * True after an empty page has added the end marker; a non-empty page resets it.
     */
    boolean endReached;

	PollsAdapter pollAdapter;
	EntryAnimator tileAnimator;

    List<String> pollFilterIds = new ArrayList<>();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		userId = UserPreferences.getUserInfo().get("id").toString();
		rootView = inflater.inflate(R.layout.fragment_tab_polls, container, false);
		footerView = getActivity().findViewById(R.id.footer);
		backdropView = getActivity().findViewById(R.id.view_improve_network_backdrop);
		questionList = (ObservableRecyclerView) rootView.findViewById(R.id.question_list);

        questionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        questionList.addItemDecoration(BottomSpacing.createDecoration((int) getResources().getDimension(R.dimen.vertical_margin_8dp)));
        questionList.setFlingFactor(0.5f);
		questionList.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) questionList.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                showHeader();
            }
        });
        tileAnimator = new EntryAnimator(new AnimatorCallbacks() {
            @Override
            public void prepare(View view, int position) {
                // Each row starts lower in proportion to its position and slides up to 0; e.g. a
                // 200-pixel row at position 2 starts 160 pixels down.
                view.setTranslationY(0.4f * view.getHeight() * position);
            }
            @Override
            public void apply(View view, int position, ViewPropertyAnimator anim) {
                anim.translationY(0);
            }
        });
        tileAnimator.setDuration(600);
        tileAnimator.start();
        questionList.addItemDecoration(tileAnimator);

        pollAdapter = new PollsAdapter(getContext(), new JsonArray(), new PollsAdapter.VoteListener() {
            @Override
            public void onVote(Long pollId) {
            }

            @Override
            public void onUnvote(Long pollId) {
            }
        });

		loadingPage = (LoadingPage) rootView.findViewById(R.id.loading_page);
		loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
			@Override
			public void onDismissed() {
				// Reset so the retry starts again at page 1.
				page = 0;
				showHeader();
			}
		});

        // The fake header is added before the text header, so it sits above it.
        View fakeHeader = LayoutInflater.from(getActivity()).inflate(R.layout.view_fake_header, null);
        pollAdapter.addHeaderView(fakeHeader);

        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.polls_list_header_text, null);
        pollAdapter.addHeaderView(headerView);
        headerLayout = (LinearLayout) headerView.findViewById(R.id.poll_header_layout);
        headerLayout.setVisibility(View.VISIBLE);

        page = 0;

        // Adapter and headerLayout must be set up before showHeader, which touches headerLayout
        // and rootView straight away.
        questionList.setAdapter(pollAdapter);
        showHeader();
        return rootView;
    }

    public void showHeader() {
        page++;
        // Captured so the callback knows which page it answered even if a later request has since
        // incremented page.
        final int requestPage = page;
        headerLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.no_polls).setVisibility(View.GONE);

        ApiClient.getMainService().getPolls(pollFilterIds, page, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                JsonObject body = apiResponse.getAsJsonObject();
                loadingPage.dismiss();
                if (ApiClient.checkStatusPass(apiResponse, response)) {

                    // This local array shadows the questionList view field for the rest of the
                    // callback.
                    JsonArray questionList = body.getAsJsonArray("polls");
                    // An empty first page means there are no polls at all: only the empty-state
                    // view is shown and the adapter is not updated.
                    if(questionList.size() == 0 && requestPage == 1) {
                        rootView.findViewById(R.id.no_polls).setVisibility(View.VISIBLE);
                        return;
                    }
                    // A later empty page appends a single POLLS_END object, which the adapter
                    // receives in place of polls; endReached keeps this from repeating on the next
                    // empty page.
                    if (questionList.size() == 0 && !endReached) {
                        JsonParser parser = new JsonParser();
                        questionList.add(parser.parse("{\n" +
                                "    \"type\": \"POLLS_END\"\n" +
                                "}\n").getAsJsonObject());
                        endReached = true;
                    } else if(questionList.size() > 0) {
                        endReached = false;
                    }
                    // The loading footer is created and attached on the first successful response.
                    if(endFooterView == null) {
                        endFooterView = ViewUtils.createLoadingView(getActivity());
                        pollAdapter.addFooterView(endFooterView);
                    }
                    if(endReached && endFooterView != null) {
                        pollAdapter.addFooterView(endFooterView);
                    }
                    pollAdapter.setItems(questionList);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loadingPage.showError(PollsFragment.this.getClass().getSimpleName(), retrofitError);
                // Only the header is hidden here; showHeader makes it visible again on the next
                // attempt.
                headerLayout.setVisibility(View.GONE);
            }
        });
    }

    View endFooterView;
}
