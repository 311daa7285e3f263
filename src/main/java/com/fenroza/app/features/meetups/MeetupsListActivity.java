/*
 * Shows a list of meetups that grows a page at a time as the user scrolls. A scroll listener asks
 * for the next page unless the end was reached, appends the returned meetups to the adapter's
 * array and updates a loading footer. The adapter builds either an online or an in-person card for
 * each item. The page counter and endReached are shared between the listener and its response
 * callback.
 */
package com.fenroza.app.features.meetups;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.BaseRecyclerAdapter;
import com.fenroza.app.BottomSpacing;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.MeetupFeedCardView;
import com.fenroza.app.ViewUtils;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Page listing meetups, loaded page by page as the list scrolls
 */
public class MeetupsListActivity extends LocationHeaderActivity {

	RecyclerView recyclerView;
	MeetupsAdapter adapter;
	/**
	 * Spinner footer shown while later pages load. It is added before the second request and
	 * removed once the end is reached.
	 */
	View loadingView;
	/**
	 * Once set, onLoadMore returns at once and no more pages are requested.
	 */
	boolean endReached;
	/**
	 * Last page requested. The first load asks for page 1.
	 */
	int page = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meetup_list);
		TextView headerText = (TextView) findViewById(R.id.headerTextView);
		headerText.setText(R.string.meetup_list_header);
		setupBackButton();

		loadingView = ViewUtils.createLoadingView(this);
		recyclerView = (RecyclerView) findViewById(R.id.list_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.addItemDecoration(BottomSpacing.createDecoration((int)getResources().getDimension(R.dimen.vertical_margin_8dp)));

		adapter = new MeetupsAdapter(this, new JsonArray());
		// A header and a footer inflated from the same layout wrap the meetup cards.
		adapter.addHeaderView(LayoutInflater.from(this).inflate(R.layout.view_empty_header_filter_topic_list, null));
		adapter.addFooterView(LayoutInflater.from(this).inflate(R.layout.view_empty_header_filter_topic_list, null));
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
			@Override
			public void onLoadMore() {
				if (endReached) {
					return;
				}
				if (recyclerView != null) {
					// The loading footer is taken off before the first request and added before
					// the second, so it only shows from page 2 on.
					if (page == 0) {
						adapter.removeFooterView(loadingView);
					} else if (page == 1) {
						adapter.addFooterView(loadingView);
					}
				}


				// Stepped back in failure, so a failed page is requested again on the next load.
				MeetupsListActivity.this.page++;
				ApiClient.getMainService().getMeetups(MeetupsListActivity.this.page, new Callback<JsonElement>() {
					@Override
					public void success(JsonElement apiResponse, Response response) {
						JsonObject contents = apiResponse.getAsJsonObject();
						if (ApiClient.checkStatusPass(apiResponse, response)) {
							JsonArray meetups = apiResponse.getAsJsonObject().getAsJsonArray("meetups");
							int itemsPerPage = contents.get("items_per_page").getAsInt();
							// This local page is the page number reported in the response, and it
							// shadows the activity's counter.
							int page = contents.get("page").getAsInt();
							// An empty first page adds nothing and leaves endReached clear.
							if (meetups.size() == 0 && page == 1) {
								return;
							}
							// With items_per_page 20, a page of 7 sets endReached, which then stays
							// set, and the loading footer is then removed. A full page leaves
							// endReached clear.
							if (meetups.size() < itemsPerPage || endReached) {
								endReached = true;
							} else {
								endReached = false;
							}
							adapter.items.addAll(meetups);
							adapter.notifyDataSetChanged();
							if (endReached) {
								adapter.removeFooterView(loadingView);
							}
						}
					}

					@Override
					public void failure(RetrofitError error) {
						MeetupsListActivity.this.page--;
					}
				});
			}
		});
		
	}

	/**
	 * Items are the meetup objects in load order. View type 1 marks online meetups and 0 marks the
	 * rest, so each card is created with the matching online flag.
	 */
	final class MeetupsAdapter extends BaseRecyclerAdapter {
		int onlineViewType = 1;
		Context context;
		JsonArray items;
		MeetupsAdapter(Context context, JsonArray items) {
			this.context = context;
			this.items = items;
		}

		@Override
		protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			MeetupFeedCardView meetupFeedCardView;
			if (viewType == onlineViewType) {
				meetupFeedCardView = new MeetupFeedCardView(context, true);
			} else {
				meetupFeedCardView = new MeetupFeedCardView(context, false);
			}
			// The card fills the list width and wraps its height. The inner card layout gets the
			// same sizing so it stretches across the row.
			meetupFeedCardView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			View cardParent = meetupFeedCardView.findViewById(R.id.linearlayout_feed_meetup_card);
			cardParent.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			));
			return new MeetupViewHolder(meetupFeedCardView);
		}

		@Override
		protected int getContentItemViewType(int position) {
			JsonObject meetup = (JsonObject) items.get(position);
			boolean isOnline = meetup.get("is_online").getAsBoolean();
			if (isOnline) {
				return onlineViewType;
			}
			return 0;
		}

		@Override
		public int getContentItemCount() {
			return items.size();
		}

		@Override
		protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int i) {
			MeetupViewHolder meetupHolder = (MeetupViewHolder) holder;
			JsonObject meetupJson = (JsonObject) items.get(i);
			meetupHolder.card.bindMeetup(meetupJson);
		}


	}

	/**
	 * The item view is always the MeetupFeedCardView that onCreateItemViewHolder builds, so the
	 * cast holds.
	 */
	final class MeetupViewHolder extends RecyclerView.ViewHolder {
		MeetupFeedCardView card;
		public MeetupViewHolder(View itemView) {
			super(itemView);
			card = (MeetupFeedCardView) itemView;
		}
	}
}
