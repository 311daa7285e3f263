/*
 * Shows a paged list of events for one place (an intent extra or the saved city place) and lets
 * the user check in to a nearby place. loadNextPage is the single loader: PaginatedScrollListener,
 * onCreate and readPlaceEvent all call it, and the shared page, reachedEnd and showingFeed fields
 * carry paging state between calls and callbacks. When the place's first page comes back empty,
 * the list is cleared and rebuilt from the general getEvents feed, headed by a marker row. A fake
 * header view pads the list below the overlaid header layout.
 */
package com.fenroza.app.features.events;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.EventAdapter;
import com.fenroza.app.EnableLocation;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.PaginatedScrollListener;
import com.fenroza.app.PlaceEvent;
import com.fenroza.app.SidePaneActivity;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.VisibilityType;
import com.fenroza.app.custom.observablescrollview.ObservableListView;
import com.fenroza.app.datamodel.GooglePlaceData;
import com.fenroza.app.datamodel.Place;
import com.fenroza.app.features.checkin.BusinessPlaceActivity;
import com.fenroza.app.features.events.create.LocationPickerActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventsListActivty extends SidePaneActivity {

    private static String noEventJson = "{\n" +
            "\"type\": \"EXTERNAL_NO_EVENT\"\n" +
            "}";

    private static String eventsEndJson = "{\n" +
            "\"type\": \"EVENTS_END\"\n" +
            "}";

    /**
     * Parsed once at class load from noEventJson; it becomes the first row of the general feed's
     * first page to mark that the place itself had no events.
     */
    static JsonObject noEventPayload = new JsonParser().parse(noEventJson).getAsJsonObject();


    ObservableListView listView;
    private ProgressBar progressBar;
    TextView checkinPlaceName;
    LinearLayout enableLocationLayout;

    /**
     * Written to preferences on every page load; the fallback to the general feed only happens
     * while it is VisibilityType.all.
     */
    String feedType = VisibilityType.all;
    /**
     * True once a response held fewer rows than items_per_page; the loading footer is then
     * removed.
     */
    boolean reachedEnd;
    /**
     * Once true, every later page comes from getEvents instead of getPlaceEvents for placeId.
     */
    boolean showingFeed;
    /**
     * Number of pages requested so far; it is incremented before each request and decremented when
     * a request fails, so a failed page is asked for again on the next load.
     */
    int page = 0;
    View loadingFooter;
    private View fakeHeader;
    Place place;
    /**
     * Defaults to the saved city place, and is replaced by a KEY_PLACE_ID intent extra when one is
     * present.
     */
    private String placeId = UserPreferences.getCityPlaceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Checking presence first keeps the preference default when the extras bundle lacks
            // the key.
            if(extras.get("KEY_PLACE_ID") != null) {
                placeId = extras.getString("KEY_PLACE_ID");
            }
        }

        setContentView(R.layout.activity_event_list);

        checkinPlaceName = (TextView) findViewById(R.id.textview_events_list_checkin_place_name);
        // The check-in place is picked among the places nearby.
        checkinPlaceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 90 is what onActivityResult matches to handle the picked place.
                startActivityForResult(new Intent(EventsListActivty.this, LocationPickerActivity.class), 90);
            }
        });
        // The label is filled asynchronously from the first entry of places; on failure or an
        // empty array it keeps its layout text.
        if(placeId.length() > 0) {
            ApiClient.getMainService().getPlaceDetails(placeId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    JsonObject responseData = apiResponse.getAsJsonObject();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonArray places = responseData.getAsJsonArray("places");
                        if(places.size() > 0) {
                            JsonObject placeData = (JsonObject) places.get(0);
                            place = new Place(placeData);
                            checkinPlaceName.setText(place.getName());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
        else {
            checkinPlaceName.setText("Worldwide");
        }

        setupSidePane(selectedMenu);

        listView = (ObservableListView) findViewById(R.id.fragment_events_list_view);

        loadingFooter = ViewUtils.createLoadingView(this);
        if (loadingFooter != null) {
            loadingFooter.findViewById(R.id.progressBar2).setVisibility(View.GONE);
        }

        progressBar = (ProgressBar) findViewById(R.id.done_progress_bar);
        ViewUtils.tintProgressBar(this, progressBar);

        final View headerLayout = findViewById(R.id.header_layout);
        fakeHeader = LayoutInflater.from(this).inflate(R.layout.view_fake_header, null);
        // Posting defers the read until after layout, when headerLayout has a measured height
        // instead of 0.
        headerLayout.post(new Runnable() {
            @Override
            public void run() {
                fakeHeader.setMinimumHeight(headerLayout.getHeight());
            }
        });

        if (listView != null) {
            // Adding a header before setAdapter makes ListView wrap the adapter in a
            // HeaderViewListAdapter, which is why getEventAdapter unwraps it.
            listView.addHeaderView(fakeHeader);
            listView.setOnScrollListener(new PaginatedScrollListener() {
                @Override
                public void onLoadNextPage(int page) {
                    // The listener's page argument is ignored; the activity's own page counter
                    // decides what is requested.
                    loadNextPage();
                }

                @Override
                public void onScrollIdle() {
                }
            });
        }

        setupHeaderScroll(listView, headerLayout, findViewById(R.id.header));

        findViewById(R.id.sticky_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        enableLocationLayout = (LinearLayout) findViewById(R.id.enable_location_layout);
        // With a place, the first page loads at once; without one, an enable-location card is
        // shown and loading waits for a PlaceEvent.
        if (placeId != null && !TextUtils.isEmpty(placeId)) {
            loadNextPage();
        } else {
            showProgress(false);
            EnableLocation enableLocationCard = new EnableLocation(this);
            enableLocationCard.setEnableLocationListener(new EnableLocation.EnableLocationListener() {
                @Override
                public void onEnableLocation() {
                    requestLocation(true);
                }
            });
            enableLocationCard.setTitle(R.string.enable_location_title_event_feed);
            enableLocationCard.setMessage(R.string.enable_location_message_event_feed);
            enableLocationCard.setActon(R.string.enable_location_action);
            enableLocationLayout.addView(enableLocationCard);
            enableLocationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the EventAdapter behind the list, unwrapping the header wrapper, or null before the
     * first successful page has set an adapter.
     */
    final EventAdapter getEventAdapter() {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            if (listAdapter instanceof HeaderViewListAdapter) {
                return (EventAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
            }
            return ((EventAdapter) listAdapter);
        }
        return null;
    }

    /**
     * EventBus delivers this when a place becomes known; it rereads the saved city place and
     * starts loading only if that id is non-empty.
     */
    @Subscribe
    public void readPlaceEvent(PlaceEvent placeEvent) {

        placeId = UserPreferences.getCityPlaceId();
        if(placeId != null && !TextUtils.isEmpty(placeId)) {
            enableLocationLayout.setVisibility(View.GONE);
            loadNextPage();
        }
    }

    /**
     * Requests the next page from the place endpoint or the general feed and appends the rows to
     * the adapter, creating it on the first successful response.
     */
    public final void loadNextPage() {

        if (null != listView) {
            // The first request uses the full-screen progress bar; from the second request on, the
            // footer at the list's bottom shows loading.
            if (page == 0) {
                listView.removeFooterView(loadingFooter);
                showProgress(true);
            } else if (page == 1) {
                listView.addFooterView(loadingFooter);
            }
        }

        page++;
        UserPreferences.editor.putString("KEY_FEED_EVENT_SWITCH", feedType);
        UserPreferences.editor.commit();

        Callback<JsonElement> pageCallback = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {

                JsonObject responseData = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    enableLocationLayout.setVisibility(View.GONE);
                    showProgress(false);

                    // The server's page number shadows the field, so the empty-place check uses
                    // the page the server reports.
                    int page = responseData.get("page").getAsInt();
                    int itemsPerPage = responseData.get("items_per_page").getAsInt();

                    JsonArray newEvents = responseData.getAsJsonArray("events");
                    // An empty first page for the place triggers the switch to the general feed,
                    // with the counter restarted from zero.
                    if (newEvents.size() == 0 && page == 1) {
                        if (feedType == VisibilityType.all) {
                            // No events for this place: reset the list and load the general feed instead
                            EventsListActivty.this.page = 0;
                            showingFeed = true;
                            reachedEnd = false;
                            if (listView != null) {

                                EventAdapter eventAdapter = getEventAdapter();
                                if (eventAdapter == null) {
                                    eventAdapter = new EventAdapter(EventsListActivty.this, new JsonArray()) {
                                    };
                                    listView.setAdapter(eventAdapter);
                                } else {
                                    eventAdapter.items = new JsonArray();
                                    eventAdapter.notifyDataSetChanged();
                                }

                                listView.removeFooterView(loadingFooter);
                                listView.setVisibility(View.VISIBLE);

                                showProgress(true);
                            }

                            // page was just reset to 0, so this branch removes the footer and the
                            // increment below requests feed page 1.
                            if (EventsListActivty.this.page == 0) {
                                listView.removeFooterView(loadingFooter);
                            } else if (EventsListActivty.this.page == 1) {
                                listView.addFooterView(loadingFooter);
                            }

                            EventsListActivty.this.page++;
                            ApiClient.getMainService().getEvents(EventsListActivty.this.page, new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement apiResponse, Response response) {

                                    JsonObject responseData = apiResponse.getAsJsonObject();
                                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                                        showProgress(false);

                                        int page = responseData.get("page").getAsInt();
                                        int itemsPerPage = responseData.get("items_per_page").getAsInt();

                                        JsonArray newEvents = new JsonArray();

                                        // The marker counts toward the short-page test: with 20
                                        // items per page and 19 feed events on page 1, size is 20,
                                        // so reachedEnd stays false.
                                        if (page == 1) {
                                            newEvents.add(noEventPayload);
                                        }

                                        JsonArray eventsJson = responseData.getAsJsonArray("events");
                                        newEvents.addAll(eventsJson);

                                        if (newEvents.size() < itemsPerPage && !reachedEnd) {
                                            reachedEnd = true;
                                        }

                                        EventAdapter eventAdapter = getEventAdapter();
                                        if (eventAdapter == null) {
                                            eventAdapter = new EventAdapter(EventsListActivty.this, newEvents) {
                                            };
                                            listView.setAdapter(eventAdapter);
                                        } else {
                                            eventAdapter.items.addAll(newEvents);
                                            eventAdapter.notifyDataSetChanged();
                                        }

                                        if (reachedEnd) {
                                            listView.removeFooterView(loadingFooter);
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    showProgress(false);
                                    // Rolls back the increment so the next load asks for the same
                                    // feed page.
                                    EventsListActivty.this.page--;
                                }
                            });

                            // Skips the place-list handling below, since the feed callback fills
                            // the adapter.
                            return;
                        }
                    } else {
                        // With 20 items per page, 12 events sets reachedEnd; a full page of 20, or
                        // a short page when reachedEnd was already true, clears it.
                        if (newEvents.size() < itemsPerPage && !reachedEnd) {
                            reachedEnd = true;
                        } else {
                            reachedEnd = false;
                        }

                        EventAdapter eventAdapter = getEventAdapter();
                        if (eventAdapter == null) {
                            eventAdapter = new EventAdapter(EventsListActivty.this, newEvents) {
                            };
                            listView.setAdapter(eventAdapter);
                        } else {
                            eventAdapter.items.addAll(newEvents);
                            eventAdapter.notifyDataSetChanged();
                        }

                        if (reachedEnd) {
                            listView.removeFooterView(loadingFooter);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                showProgress(false);
                // Undoes the earlier page++ so a failed page is requested again.
                EventsListActivty.this.page--;
            }
        };
        // showingFeed is only set by the empty-place fallback, so until then pages come from the
        // place's own events.
        if (showingFeed) {
            ApiClient.getMainService().getEvents(page, pageCallback);
        } else {
            ApiClient.getMainService().getPlaceEvents(placeId, page, pageCallback);
        }
    }

    /**
     * A place picked nearby (pickType 0) is checked into; the place's screen opens once the
     * server has the check-in, and asks to check out when left.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from this activity's request 90 with pickType 0 leads to a
        // check-in.
        if (requestCode == 90 && resultCode == RESULT_OK && data.getIntExtra("pickType", -1) == 0) {
            final GooglePlaceData picked = data.getParcelableExtra("place_data");
            ApiClient.getMainService().checkIn(picked.placeId, picked.name, "", new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        // The place id returned by the server, not the picked Google place id, is
                        // stored as the active check-in and passed to the place screen.
                        String placeId = apiResponse.getAsJsonObject().get("place_id").getAsString();
                        UserPreferences.setActiveCheckin(placeId);
                        checkinPlaceName.setText(picked.name);
                        startActivity(new Intent(EventsListActivty.this, BusinessPlaceActivity.class)
                                .putExtra("argPlaceId", placeId).putExtra("firstTime", true));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * GONE rather than INVISIBLE so the hidden bar takes no layout space.
     */
    public final void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
