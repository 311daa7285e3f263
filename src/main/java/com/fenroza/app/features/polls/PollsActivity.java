package com.fenroza.app.features.polls;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.NavigationIntents;
import com.fenroza.app.PollsAdapter;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Polls screen in the side pane. It pages polls from the server into a list and lets the user
 * filter them by followed topics. When the stored opinion count reaches a set value, it refreshes
 * matches and shows a popup of them.
 */
public class PollsActivity extends SidePaneActivity implements
		View.OnClickListener {
	/**
	 * Values of the stored opinion count that trigger a match refresh and the match popup. With
	 * 15, 30, 60 and 120, the 15th, 30th, 60th and 120th opinions trigger it, and no count after
	 * 120 does.
	 */
	static final ArrayList<Long> refreshIntervals = new ArrayList<>();
	private List<String> savedTopics;
	private ImageView backIcon;
	/**
	 * Last page requested. loadPolls increments it before sending, so the first request asks for
	 * page 1. Setting it back to 0 restarts paging.
	 */
	int pageNumber = 0;
	/**
	 * Counts restarts of paging, so responses to requests sent before a restart are ignored.
	 */
	private int loadGeneration = 0;
	PollsAdapter adapter;
	/**
	 * Set once the end-of-polls item has been appended, so a run of empty pages appends it only
	 * once. A non-empty page clears it.
	 */
	private boolean endReached = false;
	private View footerLoadingView;
	View footerView;
	private ImageView doneIcon;
	PopupWindow filterPopup;
	LinearLayout filterListLayout;
	/**
	 * Topic ids sent with every page request. savedTopics holds the copy taken when the filter
	 * popup opens.
	 */
	List<String> selectedTopics = new ArrayList<>();
	private RecyclerView questionList;
	private ImageView homeIcon;
	ImageView filterIcon;
	private View noPollsView;
	/**
	 * Set by the vote listener. onPause reads it to decide whether to refresh matches.
	 */
	boolean opinionSubmitted = false;
	boolean filterApplied = false;
	private String userId = UserPreferences.getUserInfo().get("id").toString();

	/**
	 * This screen is the "OPINIONS" entry, so choosing it again from the side pane does nothing.
	 */
	@Override
	protected final void navigateTo(String label) {
		if (!"OPINIONS".equals(label)) {
			super.navigateTo(label);
		}
	}

	static {
		refreshIntervals.add(15L);
		refreshIntervals.add(30L);
		refreshIntervals.add(60L);
		refreshIntervals.add(120L);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_polls);
		setupSidePane("OPINIONS");
		questionList = (RecyclerView) findViewById(R.id.question_list);
		questionList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));

        backIcon = (ImageView) findViewById(R.id.back_icon);
		homeIcon = (ImageView) findViewById(R.id.home_icon);
		noPollsView = findViewById(R.id.no_polls);
		filterIcon = (ImageView) findViewById(R.id.filter_icon);
		footerView = findViewById(R.id.footer);
		footerLoadingView = ViewUtils.createLoadingView(this);
		homeIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
		findViewById(R.id.filter_layout).setOnClickListener(this);

		adapter = new PollsAdapter(this, new JsonArray(),
                new PollsActivity$10(this));

		View header = LayoutInflater.from(this).inflate(
				R.layout.view_fake_header, null);
		adapter.addHeaderView(header);

		questionList.addOnScrollListener(new PollsActivity$11(this, (LinearLayoutManager) questionList
				.getLayoutManager()));
		questionList.setAdapter(adapter);
		String headerText = this.getString(R.string.opinions_activity_header);
		TextView headerName = (TextView) findViewById(R.id.headerTextView);
		headerName.setText(headerText);
		loadPolls();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches are refreshed on leaving only if an opinion was counted here. The response is
		// ignored either way.
		if (opinionSubmitted == true) {
			ApiClient.getMainService().refreshMatches(new Callback() {
				@Override
				public void success(Object o, Response response) {
				}

				@Override
				public void failure(RetrofitError error) {
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.home_icon:
				startActivity(NavigationIntents.getHomeIntent(this));
				finish();
				break;
            case R.id.back_icon:
                this.goBack();
                break;
            // Builds a new filter popup on each tap, shows it above the footer with the back drop
            // on, then fills it with followed topics once they arrive.
            case R.id.filter_layout:
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.popup_polls_filter,
                        null, false);
                int screenWidth = Math.round(getResources()
                        .getDisplayMetrics().widthPixels);

                int popupWidth = ViewUtils.measureHeight(popupView);
                filterPopup = new PopupWindow(popupView,
                        screenWidth, popupWidth, true);
                filterPopup.setContentView(popupView);
                filterPopup.setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
                filterPopup.setFocusable(true);
                filterPopup.setOutsideTouchable(true);

                filterPopup
                        .setAnimationStyle(R.style.CreatePostPopupAnimation);

                doneIcon = (ImageView) filterPopup.getContentView()
                        .findViewById(R.id.done);
                TextView filterPopupHeader = (TextView) filterPopup
                        .getContentView().findViewById(
                                R.id.common_filter_topic_header);
                filterPopupHeader
                        .setText(getString(R.string.opinions_topic_filter_popup_header));

                // snapshot of the selection, used to tell whether it has changed
                savedTopics = new ArrayList<>(
                        selectedTopics);

                filterListLayout = (LinearLayout) filterPopup
                        .getContentView().findViewById(
                                R.id.filter_horizontal_scroll_list);
                int y = ViewUtils.getNavigationBarHeight(this);

                filterPopup.showAtLocation(footerView, Gravity.BOTTOM, 0, y);

                // switch on back drop
                final LinearLayout layout = (LinearLayout) PollsActivity.this
                        .findViewById(R.id.back_drop);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout
                        .getLayoutParams();
                layout.setLayoutParams(params);
                layout.setVisibility(View.VISIBLE);

                // the done image is greyed out while nothing has changed
                hasFilterChanged();

                // Topic cards are added asynchronously, after the popup is already showing.
                ApiClient.getMainService().getUserTopics(userId, "following",
                        new PollsActivity$4(this));

                // Any dismissal hides the back drop: outside tap, back key, close or done.
                filterPopup
                        .setOnDismissListener(new PollsActivity$5(this, layout));

                filterPopup.getContentView()
                        .findViewById(R.id.reset)
                        .setOnClickListener(new PollsActivity$6(this));

                filterPopup.getContentView()
                        .findViewById(R.id.done)
                        .setOnClickListener(new PollsActivity$7(this));

                filterPopup
                        .getContentView()
                        .findViewById(R.id.close)
                        .setOnClickListener(new PollsActivity$8(this));
                break;
        }
	}

	/**
	 * Compares the selection with the snapshot taken when the popup opened and greys out the done
	 * icon when they match. Saved [a, b] against selected [b, a] is no change, while selected [a]
	 * is a change. Needs savedTopics, which is set only when the filter popup opens.
	 */
	final boolean hasFilterChanged() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

		@SuppressWarnings("unchecked")
		List<String> list1 = new ArrayList<>(
                selectedTopics);
		@SuppressWarnings("unchecked")
		List<String> list2 = new ArrayList<>(savedTopics);

		list1.removeAll(savedTopics);
		list2.removeAll(selectedTopics);

		// Checks the difference in both directions, so order and repeated ids never count as a
		// change.
		boolean hasChanged = (list1.size() != 0 || list2.size() != 0);

		// doneIcon is null until the filter popup has been opened once.
		if (doneIcon != null) {
			if (hasChanged) {
				doneIcon.clearColorFilter();
			} else {
				doneIcon.setColorFilter(filter);
			}
		}
		return hasChanged;
	}

	/**
	 * Requests the next page for the current topics. Page 0 marks a fresh start, so the loading
	 * footer is removed. The footer is added when page 2 is requested, so it appears only once a
	 * first page exists.
	 */
	public final void loadPolls() {
		if (pageNumber == 0) {
			loadGeneration++;
			adapter.removeFooterView(footerLoadingView);
		} else if (pageNumber == 1) {
			adapter.addFooterView(footerLoadingView);
		}
		// The callback keeps this request's page number and paging generation.
		pageNumber++;
		final int requestPage = pageNumber;
		final int requestGeneration = loadGeneration;

		noPollsView.setVisibility(View.GONE);
		Callback callback = new Callback() {

			@Override
			public void success(Object o, Response response) {
				if (requestGeneration != loadGeneration) {
					return;
				}
				JsonElement apiResponse = (JsonElement) o;
				JsonObject jsonResponse = apiResponse.getAsJsonObject();
				if (ApiClient.checkStatusPass(apiResponse, response)) {
					View loading = findViewById(R.id.loading);
					loading.setVisibility(View.GONE);
					JsonArray polls = jsonResponse.getAsJsonArray("polls");
					// An empty first page shows the no-polls view and adds nothing to the list.
					if (polls.size() == 0 && requestPage == 1) {
						noPollsView.setVisibility(View.VISIBLE);
						return;
					} else if (polls.size() == 0 && !endReached) {
						JsonParser jsonParser = new JsonParser();
						String jsonString = "{\n" + "    \"type\": "
								+ "\"POLLS_END\"\n" + "}\n";
						JsonObject endReachedItem = jsonParser
								.parse(jsonString).getAsJsonObject();
						polls.add(endReachedItem);
						endReached = true;
					} else if (polls.size() > 0) {
						endReached = false;
					}
                        adapter.setItems(polls);
                    // Once the end is reached, the loading footer is taken off.
                    if(endReached){
                        adapter.removeFooterView(footerLoadingView);
                    }
                    }
			}

			// On failure the page number steps back, so the next call asks for the same page.
			@Override
			public void failure(RetrofitError error) {
				if (requestGeneration != loadGeneration) {
					return;
				}
				if (requestPage == pageNumber) {
					pageNumber--;
				}
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		};
		ApiClient.getMainService().getPolls(selectedTopics, pageNumber,
				callback);
	}

	// toggles the selection of the topic card that was tapped
	static void toggleTopic(PollsActivity activity, View view) {
		String topicId = (String) view.getTag();
		View tickView = view.findViewById(R.id.tick_mark);
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(
				colorMatrix);
		// Selected cards show the tick in full colour and unselected ones are grayscale.
		// hasFilterChanged then updates the done icon.
		if (activity.selectedTopics.contains(topicId)) {
			activity.selectedTopics.remove(topicId);
			tickView.animate().alpha(0);
			tickView.setVisibility(View.INVISIBLE);
			((ImageView) view.findViewById(R.id.feed_filter_topic_image))
					.setColorFilter(grayscaleFilter);
		} else {
			activity.selectedTopics.add(topicId);
			tickView.animate().alpha(1);
			tickView.setVisibility(View.VISIBLE);
			((ImageView) view.findViewById(R.id.feed_filter_topic_image))
					.clearColorFilter();
		}
		activity.hasFilterChanged();
	}
}
