/*
 * Shows a paged list of opinion polls that loads more as the user scrolls, with a bottom popup for
 * filtering the list by the user's followed topics. loadPolls keeps a page counter and a paging
 * generation, so a filter change restarts paging and drops answers to older requests. The filter
 * popup snapshots the selected topics when it opens, and the topic cards, Reset and Done all work
 * on that shared selection; Done saves it and reloads from page one. Each counted opinion adds one
 * to a stored count, and at set counts matches are refreshed and a popup shows up to three matched
 * users.
 */
package com.fenroza.app.features.polls;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.MatchFilterType;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.NavigationIntents;
import com.fenroza.app.PollsAdapter;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PollsActivity extends SidePaneActivity implements
		View.OnClickListener {
	/**
	 * Opinion counts at which matches are refreshed, filled once by the static block below; the
	 * entries are boxed Long values, so contains in onUnvote matches by value.
	 */
	static final ArrayList<Long> refreshIntervals = new ArrayList<>();
	/**
	 * Copy of selectedTopics taken each time the filter popup opens; hasFilterChanged compares the
	 * live selection against it.
	 */
	private List<String> savedTopics;
	private ImageView backIcon;
	/**
	 * Last page number requested; 0 means the next loadPolls starts a new paging generation at
	 * page 1.
	 */
	int pageNumber = 0;
	/**
	 * Counts restarts of paging, so responses to requests sent before a restart are ignored.
	 */
	private int loadGeneration = 0;
	/**
	 * Built in onCreate; DoneClickListener checks it for null before clearing its items.
	 */
	PollsAdapter adapter;
	/**
	 * True once the end marker item has been appended, so only one marker is added until a
	 * non-empty page arrives.
	 */
	private boolean endReached = false;
	/**
	 * Footer spinner, added when page 2 is requested and removed on a restart or once the end is
	 * reached.
	 */
	private View footerLoadingView;
	/**
	 * Anchor view for both popups, which are shown at the bottom of the window relative to it.
	 */
	View footerView;
	private ImageView doneIcon;
	/**
	 * Replaced by a new window each time the filter layout is tapped; the listeners reach it
	 * through the activity.
	 */
	PopupWindow filterPopup;
	/**
	 * Row inside the current filter popup that FollowedTopicsCallback fills with topic cards, each
	 * tagged with its topic id.
	 */
	LinearLayout filterListLayout;
	/**
	 * Topic ids the user has ticked; sent with every polls request and saved by Done.
	 */
	List<String> selectedTopics = new ArrayList<>();
	private RecyclerView questionList;
	private ImageView homeIcon;
	ImageView filterIcon;
	private View noPollsView;
	/**
	 * Set by onUnvote and read in onPause to decide whether a match refresh is sent when leaving
	 * the screen.
	 */
	boolean opinionSubmitted = false;
	/**
	 * Derived by Done from whether any topic is selected; it only picks the filter icon image.
	 */
	boolean filterApplied = false;
	/**
	 * Read in a field initializer, so it is taken when the activity object is created, before
	 * onCreate runs.
	 */
	private String userId = UserPreferences.getUserInfo().get("id").toString();

	@Override
	protected final void navigateTo(String label) {
		// Labels other than the one passed to setupSidePane in onCreate go to the base class; the
		// "OPINIONS" entry does nothing on this screen.
		if (!"OPINIONS".equals(label)) {
			super.navigateTo(label);
		}
	}

	static {
		// Counts 15, 30, 60 and 120 are the thresholds; see onUnvote.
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

		// The adapter starts with an empty array; pages arrive later through setItems in the
		// loadPolls callback.
		adapter = new PollsAdapter(this, new JsonArray(),
                new OpinionCountListener(this));

		// Inflated with no parent and added as a header before the adapter is attached to the
		// list.
		View header = LayoutInflater.from(this).inflate(
				R.layout.view_fake_header, null);
		adapter.addHeaderView(header);

		// The scroll listener calls loadPolls for each further page; the first page comes from the
		// loadPolls call at the end of onCreate.
		questionList.addOnScrollListener(new LoadMoreScrollListener(this, (LinearLayoutManager) questionList
				.getLayoutManager()));
		questionList.setAdapter(adapter);
		String headerText = this.getString(R.string.opinions_activity_header);
		TextView headerName = (TextView) findViewById(R.id.headerTextView);
		headerName.setText(headerText);
		// With pageNumber at 0 this starts generation 1 and requests page 1.
		loadPolls();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only set when onUnvote ran during this visit; the empty callback means the outcome of
		// the refresh is ignored.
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
            case R.id.filter_layout:
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.popup_polls_filter,
                        null, false);
                // The popup spans the full screen width and is as tall as its measured content.
                int screenWidth = Math.round(getResources()
                        .getDisplayMetrics().widthPixels);

                int popupHeight = ViewUtils.measureHeight(popupView);
                filterPopup = new PopupWindow(popupView,
                        screenWidth, popupHeight, true);
                filterPopup.setContentView(popupView);
                // A background drawable is set together with outside-touchable so that a touch
                // outside the popup dismisses it.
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
                // The popup sits above the navigation bar by offsetting it by that bar's height.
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

                // Topic cards are added when this answer arrives, after the popup is already
                // showing; a failed request leaves the row empty.
                ApiClient.getMainService().getUserTopics(userId, "following",
                        new FollowedTopicsCallback(this));

                // Dismissing by any route, including the close button, an outside touch or Done,
                // goes through this listener, which hides the back drop.
                filterPopup
                        .setOnDismissListener(new FilterPopupDismissListener(this, layout));

                filterPopup.getContentView()
                        .findViewById(R.id.reset)
                        .setOnClickListener(new ResetClickListener(this));

                filterPopup.getContentView()
                        .findViewById(R.id.done)
                        .setOnClickListener(new DoneClickListener(this));

                filterPopup
                        .getContentView()
                        .findViewById(R.id.close)
                        .setOnClickListener(new CloseClickListener(this));
                break;
        }
	}

	/**
	 * Greys the done icon when the selection equals the snapshot and returns whether it differs.
	 * Both directions are checked with removeAll, so order does not matter: saved [a, b] and
	 * selected [b, a] leave both lists empty and count as unchanged, while selected [a] against
	 * saved [a, b] leaves b in removedTopics and counts as changed. It needs savedTopics set,
	 * which happens when the popup opens.
	 */
	final boolean hasFilterChanged() {
		// Saturation 0 turns the image grey; clearing the filter restores its colours.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

		@SuppressWarnings("unchecked")
		List<String> addedTopics = new ArrayList<>(
                selectedTopics);
		@SuppressWarnings("unchecked")
		List<String> removedTopics = new ArrayList<>(savedTopics);

		addedTopics.removeAll(savedTopics);
		removedTopics.removeAll(selectedTopics);

		boolean hasChanged = (addedTopics.size() != 0 || removedTopics.size() != 0);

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
	 * Requests the next page of polls for the current selected topics. A call with pageNumber 0
	 * starts a new generation and drops the footer spinner; the call that requests page 2 adds the
	 * spinner. Example: after a Done, pageNumber is 0, so loadGeneration goes from 1 to 2 and page
	 * 1 is requested; an answer still in flight for generation 1 is then discarded by the check at
	 * the top of both callbacks.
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
		// Copies taken now, because pageNumber and loadGeneration may change before the answer
		// arrives.
		final int requestPage = pageNumber;
		final int requestGeneration = loadGeneration;

		// The empty-state view is hidden on every request and shown again only if page 1 comes
		// back empty.
		noPollsView.setVisibility(View.GONE);
		Callback callback = new Callback() {

			@Override
			public void success(Object o, Response response) {
				// An answer from before the last restart would mix old results into the new list,
				// so it is dropped.
				if (requestGeneration != loadGeneration) {
					return;
				}
				JsonElement apiResponse = (JsonElement) o;
				JsonObject jsonResponse = apiResponse.getAsJsonObject();
				// The loading view is hidden only when the status check passes.
				if (ApiClient.checkStatusPass(apiResponse, response)) {
					View loading = findViewById(R.id.loading);
					loading.setVisibility(View.GONE);
					JsonArray polls = jsonResponse.getAsJsonArray("polls");
					// An empty first page means no polls at all for this filter, so the empty view
					// is shown and nothing is given to the adapter.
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
                    // The spinner is removed once the end is reached, so it does not sit under the
                    // end marker.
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
				// Steps back only if no newer request has moved the counter. Example: page 3 fails
				// while pageNumber is still 3, so it becomes 2 and the next call requests 3 again;
				// if page 4 was already requested, pageNumber stays 4.
				if (requestPage == pageNumber) {
					pageNumber--;
				}
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		};
		// pageNumber here equals requestPage, the page the callback is waiting for.
		ApiClient.getMainService().getPolls(selectedTopics, pageNumber,
				callback);
	}

	// toggles the selection of the topic card that was tapped
	static void toggleTopic(PollsActivity activity, View view) {
		// The tag is the topic id set by FollowedTopicsCallback when the card was built.
		String topicId = (String) view.getTag();
		View tickView = view.findViewById(R.id.tick_mark);
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(
				colorMatrix);
		// A selected topic is removed and its card greyed with the tick hidden; otherwise it is
		// added, coloured and ticked.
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
		// Updates the done icon so it shows colour only while the selection differs from the
		// snapshot.
		activity.hasFilterChanged();
	}

	/**
	 * Gets vote callbacks from the adapter; only onUnvote acts on them.
	 */
	static final class OpinionCountListener implements PollsAdapter.VoteListener {
		final PollsActivity activity;

		OpinionCountListener(PollsActivity pollsActivity) {
	        this.activity = pollsActivity;
	    }

		@Override
		public void onVote(Long pollId) {
		}

		@Override
		public void onUnvote(Long pollId) {
	        // Adds one to the stored opinion count and commits it at once. When the new total is
	        // in refreshIntervals, for example 14 stored becomes 15, matches are refreshed and the
	        // first page of matched users, sorted by percentage match with no filters, is fetched
	        // to show the match popup.
	        this.activity.opinionSubmitted = true;
	        Long count = Long.valueOf(AppPreferences.getPreferences().getLong(
	                "KEY_OPINION_COUNT", 0) + 1);
	        AppPreferences.editor.putLong("KEY_OPINION_COUNT",
	                count);
	        AppPreferences.editor.commit();
	        if (PollsActivity.refreshIntervals.contains(count)) {
	            ApiClient.getMainService().refreshMatches(
	                    new MatchRefreshCallback(this.activity));
	            ApiClient.getMainService().getMatchedUsers(MatchFilterType.percentageMatch,
	                    new ArrayList<>(), 1,
	                    new MatchedUsersCallback(this.activity));
	        }
	    }
	}

	/**
	 * Passes the layout manager to the base listener, which decides when more items are needed and
	 * then calls onLoadMore.
	 */
	static final class LoadMoreScrollListener extends EndlessRecyclerScrollListener {
		final PollsActivity activity;

		LoadMoreScrollListener(PollsActivity pollsActivity, LinearLayoutManager layoutManager) {
			super(layoutManager);
			this.activity = pollsActivity;
		}

		@Override
		public void onLoadMore() {
			this.activity.loadPolls();
		}
	}

	static final class FollowedTopicsCallback implements Callback {
		final PollsActivity activity;

		FollowedTopicsCallback(PollsActivity pollsActivity) {
			this.activity = pollsActivity;
		}

		@Override
		public void success(Object o, Response response) {
			// Each topic needs "id", "image" and "topic" fields read as strings.
			JsonArray topics = ((JsonElement) o).getAsJsonObject().getAsJsonArray("topics");
			for (int i = 0; i < topics.size(); i++) {

				LayoutInflater inflator = LayoutInflater.from(this.activity);
				View filterCardView = inflator.inflate(R.layout.cardview_interest_filter, null, false);
				JsonObject topicJObject = topics.get(i).getAsJsonObject();
				String imageUrl = topicJObject.get("image").getAsString(), 
						topicName = topicJObject.get("topic").getAsString();

				String topicId = topicJObject.get("id").getAsString();
				// Cards are looked up by their topic id tag, so a topic listed twice in the answer
				// gets only one card.
				if (this.activity.filterListLayout.findViewWithTag(topicId) != null) {
					continue;
				}
				filterCardView.setTag(topicId);

				ColorMatrix colorMatrix = new ColorMatrix();
		        colorMatrix.setSaturation(0);
		        final ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(colorMatrix);

				ImageView topicImageView = (ImageView) filterCardView.findViewById(R.id.feed_filter_topic_image);
				ImageLoader.loadImage(this.activity, imageUrl, topicImageView);
				// A card for a topic that is already selected starts ticked and in colour; the
				// others start grey with no tick.
				if(this.activity.selectedTopics.contains(topicId)){
					filterCardView.findViewById(R.id.tick_mark).setVisibility(View.VISIBLE);
				} else {
					topicImageView.setColorFilter(grayscaleFilter);
				}	

				((TextView) filterCardView.findViewById(R.id.feed_filter_topic_name)).setText(topicName);
				// The card's click toggles the topic through toggleTopic.
				filterCardView.setOnClickListener(new TopicCardClickListener(this));
				this.activity.filterListLayout.addView(filterCardView);
			}

		}

		@Override
		public void failure(RetrofitError error) {
		}
	}

	static final class TopicCardClickListener implements View.OnClickListener {
		final FollowedTopicsCallback callback;

		TopicCardClickListener(FollowedTopicsCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onClick(View v) {
			PollsActivity.toggleTopic(this.callback.activity, v);
		}
	}

	/**
	 * Holds the back drop shown when the filter popup opened, so it can be hidden again when the
	 * popup goes away.
	 */
	static final class FilterPopupDismissListener implements PopupWindow.OnDismissListener {
		final PollsActivity activity;
		final LinearLayout layout;

		FilterPopupDismissListener(PollsActivity pollsActivity, LinearLayout linearLayout) {
	        this.activity = pollsActivity;
	        this.layout = linearLayout;
	    }

		@Override
	    public void onDismiss() {
	        this.layout.setVisibility(View.GONE);
	        this.activity.filterPopup.dismiss();
	    }
	}

	static final class ResetClickListener implements View.OnClickListener {
		final PollsActivity activity;

		ResetClickListener(PollsActivity pollsActivity) {
	        this.activity = pollsActivity;
	    }

		@Override
		public void onClick(View v) {
	        // Clears the selection and sets every card to the unselected look, grey and with no
	        // tick; the result is only saved if Done is tapped afterwards.
	        this.activity.selectedTopics.clear();
	        // The check matters only if the followed topics have not arrived yet and no cards
	        // exist.
	        if (this.activity.filterListLayout.getChildCount() != 0) {
	            for (int i = 0; i < this.activity.filterListLayout.getChildCount(); i++) {
	                View filterCard = this.activity.filterListLayout.getChildAt(i);
	                ImageView topicImageView = (ImageView) filterCard.findViewById(R.id.feed_filter_topic_image);
	                ColorMatrix colorMatrix = new ColorMatrix();
	                colorMatrix.setSaturation(0);
	                topicImageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	                View tickView = filterCard.findViewById(R.id.tick_mark);
	                tickView.animate().alpha(0);
	                tickView.setVisibility(View.INVISIBLE);
	            }
	        }
	        // Reset counts as a change only if the snapshot held any topics.
	        this.activity.hasFilterChanged();
	    }
	}

	static final class DoneClickListener implements View.OnClickListener {
		final PollsActivity activity;

		DoneClickListener(PollsActivity pollsActivity) {
	        this.activity = pollsActivity;
	    }

		/**
		 * Applies the selection whether or not it changed: it clears the list, saves the topic
		 * ids, and restarts paging from page 1.
		 */
		@Override
		public void onClick(View v) {
	        if (this.activity.adapter != null) {
	            PollsAdapter adapter = this.activity.adapter;
	            // Emptying the items before the reload keeps polls from the old filter off the
	            // screen while the new page loads.
	            adapter.items = new JsonArray();
	            adapter.notifyDataSetChanged();
	        }
	        UserPreferences.saveFilterTopicIds(this.activity.selectedTopics);
	        // Setting pageNumber to 0 makes loadPolls start a new generation, so answers to
	        // requests sent before this are ignored.
	        this.activity.pageNumber = 0;
	        this.activity.loadPolls();
	        this.activity.filterApplied = false;
	        // filterApplied is true only when at least one topic is selected, and this picks the
	        // filter icon image.
	        if (this.activity.selectedTopics.size() > 0) {
	            this.activity.filterApplied = true;
	        }
	        if (this.activity.filterApplied) {
	            this.activity.filterIcon.setImageResource(R.drawable.footer_filter_applied);
	        } else {
	            this.activity.filterIcon.setImageResource(R.drawable.footer_filter);
	        }
	        // The loading view is hidden again by the page 1 answer once its status check passes,
	        // or by a failure.
	        this.activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
	        this.activity.filterPopup.dismiss();
	    }
	}

	static final class CloseClickListener implements View.OnClickListener {
		final PollsActivity activity;

		CloseClickListener(PollsActivity pollsActivity) {
	        this.activity = pollsActivity;
	    }

		@Override
		public void onClick(View v) {
			this.activity.filterPopup.dismiss();
		}
	}

	/**
	 * Answer to the match refresh started at an opinion-count threshold. It is ignored either way.
	 */
	static final class MatchRefreshCallback implements Callback {
		final PollsActivity activity;

		MatchRefreshCallback(PollsActivity pollsActivity) {
			this.activity = pollsActivity;
		}

		@Override
		public void success(Object o, Response response) {
		}

		@Override
		public void failure(RetrofitError error) {
		}
	}

	/**
	 * Builds and shows a popup with the total number of matched users and up to three of them,
	 * each with a picture, a match ring and a percentage.
	 */
	static final class MatchedUsersCallback implements Callback {
		final PollsActivity activity;

		MatchedUsersCallback(PollsActivity pollsActivity) {
			this.activity = pollsActivity;
		}

		@Override
		public void success(Object o, Response response) {
			JsonElement apiResponse = (JsonElement) o;
			JsonObject jsonResponse = apiResponse.getAsJsonObject();
			if (ApiClient.checkStatusPass(apiResponse, response)) {
				final JsonArray people = jsonResponse.getAsJsonArray("users");

				LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View popupView = inflater.inflate(R.layout.popup_people_network_update, null, false);
				int screenWidth = Math.round(this.activity.getResources().getDisplayMetrics().widthPixels);

				int popupHeight = ViewUtils.measureHeight(popupView);
				// Unlike the filter popup this one is neither focusable nor outside-touchable; it
				// is closed through Continue, whose dismiss goes through
				// MatchPopupDismissListener.
				final PopupWindow popupWindow = new PopupWindow(popupView, screenWidth, popupHeight, true);
				popupWindow.setContentView(popupView);
				popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				popupWindow.setFocusable(false);
				popupWindow.setOutsideTouchable(false);

				popupWindow.setAnimationStyle(R.style.CreatePostPopupAnimation);
				final View backDrop = this.activity.findViewById(R.id.back_drop);

				TextView seeAllText = (TextView) popupView.findViewById(R.id.match_popup_see_all);

				Button continueButton = (Button) popupView.findViewById(R.id.match_popup_continue);
				continueButton.setTransformationMethod(null);

				final TextView improvedMatchText = (TextView) popupView.findViewById(R.id.match_popup_improved_matches);

				CircularImageView toastUser1 = (CircularImageView) popupView.findViewById(R.id.toast_user_profilepic1);
				CircularImageView toastUser2 = (CircularImageView) popupView.findViewById(R.id.toast_user_profilepic2);
				CircularImageView toastUser3 = (CircularImageView) popupView.findViewById(R.id.toast_user_profilepic3);
				final TextView toastUser1Match = (TextView) popupView.findViewById(R.id.toast_user1_match);
				final TextView toastUser2Match = (TextView) popupView.findViewById(R.id.toast_user2_match);
				final TextView toastUser3Match = (TextView) popupView.findViewById(R.id.toast_user3_match);
				CircularImageView toastUserMore = (CircularImageView) popupView.findViewById(R.id.toast_more_user);
				toastUser1.setBorderWidth(5);
				toastUser2.setBorderWidth(5);
				toastUser3.setBorderWidth(5);
				toastUserMore.setBorderWidth(5);
				continueButton.setOnClickListener(new ContinueClickListener(this.activity, popupWindow));

				seeAllText.setOnClickListener(new SeeAllClickListener(this.activity));
				// "total_users" is read as a long and formatted into the headline string.
				improvedMatchText.setText(this.activity.getString(R.string.match_popup_improved_matches, Long.valueOf(jsonResponse.get("total_users").getAsLong()).toString()));

				// Each of the three slots is filled only if the array has that many users; unused
				// slots keep their layout defaults.
				int maxUsers = people.size();
				String tempUrl;
				if (maxUsers > 0) {
					tempUrl = people.get(0).getAsJsonObject().get("profile_picture").getAsString();
					ImageLoader.loadImage(this.activity, tempUrl, toastUser1);
					// percentage_match is a fraction: 0.834 gives a ring of 0.834 and text "83%",
					// because (int) (0.834 * 100) truncates 83.4 to 83.
					Float percentageMatch = people.get(0).getAsJsonObject().get("percentage_match").getAsFloat();
					toastUser1.setCircumferenceParameters(percentageMatch);
					toastUser1Match.setText((int) (percentageMatch * 100) + "%");
					// The user id is passed to the click listener, which opens that user's
					// profile.
					final String useraccount = people.get(0).getAsJsonObject().get("id").getAsString();
	                toastUser1.setOnClickListener(new FirstMatchClickListener(this.activity, useraccount));
	            }
				if (maxUsers > 1) {

					tempUrl = people.get(1).getAsJsonObject().get("profile_picture").getAsString();
					ImageLoader.loadImage(this.activity, tempUrl, toastUser2);
					Float percentageMatch = people.get(1).getAsJsonObject().get("percentage_match").getAsFloat();
					toastUser2.setCircumferenceParameters(percentageMatch);
					toastUser2Match.setText((int) (percentageMatch * 100) + "%");
					final String useraccount = people.get(1).getAsJsonObject().get("id").getAsString();
	                toastUser2.setOnClickListener(new SecondMatchClickListener(this.activity, useraccount));
	            }
				if (maxUsers > 2) {

					tempUrl = people.get(2).getAsJsonObject().get("profile_picture").getAsString();
					ImageLoader.loadImage(this.activity, tempUrl, toastUser3);
					Float percentageMatch = people.get(2).getAsJsonObject().get("percentage_match").getAsFloat();
					toastUser3.setCircumferenceParameters(percentageMatch);
					toastUser3Match.setText((int) (percentageMatch * 100) + "%");

					final String useraccount = people.get(2).getAsJsonObject().get("id").getAsString();
	                toastUser3.setOnClickListener(new ThirdMatchClickListener(this.activity, useraccount));
	            }

				// The back drop is shown just before the popup, and the dismiss listener set below
				// hides it.
				backDrop.setVisibility(View.VISIBLE);
				int y = ViewUtils.getNavigationBarHeight(this.activity);
				popupWindow.showAtLocation(this.activity.footerView, Gravity.BOTTOM, 0, y);
				popupWindow.setOnDismissListener(new MatchPopupDismissListener(this.activity, backDrop));
			}
		}

		@Override
		public void failure(RetrofitError error) {
		}
	}

	static final class ContinueClickListener implements View.OnClickListener {
		final PollsActivity activity;
		final PopupWindow popupWindow;

		ContinueClickListener(PollsActivity pollsActivity, PopupWindow window) {
			this.activity = pollsActivity;
			this.popupWindow = window;
		}

		@Override
		public void onClick(View v) {
			// Continue closes the match popup; its dismiss listener hides the back drop.
			this.popupWindow.dismiss();
		}
	}

	static final class SeeAllClickListener implements View.OnClickListener {
		final PollsActivity activity;

		SeeAllClickListener(PollsActivity pollsActivity) {
			this.activity = pollsActivity;
		}

		@Override
		public void onClick(View v) {
			// See all opens the discovery tab (index 1), where matched people are listed.
			Intent intent = new Intent(this.activity, TabScreenActivity.class);
			intent.putExtra("keyWhichTab", 1);
			this.activity.startActivity(intent);
		}
	}

	/**
	 * Opens the first matched user's profile on its default tab.
	 */
	static final class FirstMatchClickListener implements View.OnClickListener {
		final PollsActivity activity;
		final String userAccount;

		FirstMatchClickListener(PollsActivity pollsActivity, String userId) {
			this.activity = pollsActivity;
			this.userAccount = userId;
		}

		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(this.activity, UserProfileActivity.class);
			myIntent.putExtra("argUserID", this.userAccount);
			myIntent.putExtra("whichTab", UserProfileActivity.defaultTab);
			this.activity.startActivity(myIntent);
		}
	}

	/**
	 * Opens the second matched user's profile on its default tab, the same way as the first.
	 */
	static final class SecondMatchClickListener implements View.OnClickListener {
		final PollsActivity activity;
		final String userAccount;

		SecondMatchClickListener(PollsActivity pollsActivity, String userId) {
			this.activity = pollsActivity;
			this.userAccount = userId;
		}

		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(this.activity, UserProfileActivity.class);
			myIntent.putExtra("argUserID", this.userAccount);
			myIntent.putExtra("whichTab", UserProfileActivity.defaultTab);
			this.activity.startActivity(myIntent);
		}
	}

	/**
	 * Opens the third matched user's profile on its default tab, the same way as the first.
	 */
	static final class ThirdMatchClickListener implements View.OnClickListener {
		final PollsActivity activity;
		final String userAccount;

		ThirdMatchClickListener(PollsActivity pollsActivity, String userId) {
			this.activity = pollsActivity;
			this.userAccount = userId;
		}

		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(this.activity, UserProfileActivity.class);
			myIntent.putExtra("argUserID", this.userAccount);
			myIntent.putExtra("whichTab", UserProfileActivity.defaultTab);
			this.activity.startActivity(myIntent);
		}
	}

	/**
	 * Used for the match popup; it hides the back drop that MatchedUsersCallback turned on.
	 */
	static final class MatchPopupDismissListener implements PopupWindow.OnDismissListener {
		final PollsActivity activity;
		final View backDrop;

		MatchPopupDismissListener(PollsActivity pollsActivity, View view) {
			this.activity = pollsActivity;
			this.backDrop = view;
		}

		@Override
		public void onDismiss() {
			// Hides the back drop that the match popup turned on.
			this.backDrop.setVisibility(View.GONE);
		}
	}
}
