/*
 * Shows a paginated list of the people checked in at a place, fetched from the API one page per
 * request. The place id comes from the "placeId" intent extra and falls back to "-1". loadPage
 * advances a shared page counter before each request and rolls it back on failure, so the next
 * scroll trigger retries the same page. The first non-empty page creates a PeopleAdapter, and
 * later pages append to that adapter's data. A spacer header the height of the real header keeps
 * the first row from starting under it.
 */
package com.fenroza.app.features.people;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.ViewUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.fenroza.app.custom.observablescrollview.ObservableListView;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.PaginatedScrollListener;
import com.fenroza.app.PeopleCardView;
import com.fenroza.app.PeopleWithInvitesAdapter;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PeopleListActivity extends SidePaneActivity {

    private ObservableListView checkedInList;
    private ProgressBar progressBar;
    private TextView checkedInCount;
    private TextView placeName;
    private TextView placeNameLabel;

    /**
     * Last page number requested; it starts at 0 so the first loadPage asks for page 1.
     */
    int page = 0;

    /**
     * Sent to the API as is when no usable place id extra is given.
     */
    private String placeId = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Object placeIdObj = extras.get("placeId");
            if (placeIdObj != null) {
                placeId = extras.getString("placeId");
            }
        }

        // Reached with null when the extra is present but Bundle.getString cannot return it as a
        // String; that case, and an empty string, both fall back to "-1".
        if (placeId == null || TextUtils.isEmpty(placeId)) {
            placeId = Integer.toString(-1);
        }

        setContentView(R.layout.activity_checked_in_people_list);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        ViewUtils.styleProgressBar(this, progressBar);
        checkedInList = (ObservableListView) findViewById(R.id.checked_in_people_list);
        loadPage();
        checkedInCount = (TextView) findViewById(R.id.checked_in_count);
        placeName = (TextView) findViewById(R.id.checked_in_place_name);
        placeNameLabel = (TextView) findViewById(R.id.textview_checked_in_place_name_label);

        // onLoadNextPage ignores page_count; the activity's own page field decides which page is
        // fetched.
        checkedInList.setOnScrollListener(new PaginatedScrollListener() {
            @Override
            public void onLoadNextPage(int page_count) {
                loadPage();
            }

            @Override
            public void onScrollIdle() {

            }
        });

        final View headerLayout = findViewById(R.id.header_layout);

        // Inflated with no parent, so its only job is to reserve space at the top of the list
        // equal to header_layout's height.
        final View fakeHeader = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_fake_header, null);
        // Posting defers the height read until after layout; read directly in onCreate, getHeight
        // would still be 0 and the spacer would have no height.
        headerLayout.post(new Runnable() {
            @Override
            public void run() {
                fakeHeader.setMinimumHeight(headerLayout.getHeight());
            }
        });
        // Added here so the header is in place before the first successful page sets the adapter.
        checkedInList.addHeaderView(fakeHeader);

        findViewById(R.id.header_info_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToTop();
            }
        });

        // The same list and header views are handed to the base class, which moves the header as
        // the list scrolls.
        setupHeaderScroll(checkedInList, findViewById(R.id.header_layout), findViewById(R.id.header));

        setupSidePane(selectedMenu);
    }

    private void loadPage() {
        // Incremented before the request; failure undoes it, but a failed status check or an empty
        // page leaves it advanced.
        page++;
        ApiClient.getMainService().getCheckedInPeople(placeId, page, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                JsonObject data = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray usersJson = data.getAsJsonArray("users");
                    int totalCount = data.get("total_users").getAsInt();
                    JsonObject placeObj = data.getAsJsonObject("place");
                    String placeStr = placeObj.get("name").getAsString();

                    // Count and place name are overwritten by every page with the latest values
                    // the server sent.
                    checkedInCount.setText(String.valueOf(totalCount));
                    placeName.setText(placeStr);

                    // The label depends on whether the user has any active check-in, not on which
                    // placeId this screen was opened with.
                    if (UserPreferences.getActiveCheckinPlaceId() != null) {
                        placeNameLabel.setText(R.string.all_checked_into);
                    } else {
                        placeNameLabel.setText(R.string.city_currently_in);
                    }

                    if (usersJson.size() > 0) {
                        ListAdapter adapter = checkedInList.getAdapter();
                        PeopleAdapter peopleAdapter = null;

                        // the list has a header view, so the real adapter is wrapped
                        if(adapter != null ) {
                            if (adapter instanceof HeaderViewListAdapter) {
                                peopleAdapter = (PeopleAdapter)((HeaderViewListAdapter) adapter).getWrappedAdapter();
                            } else {
                                peopleAdapter = (PeopleAdapter)adapter;
                            }
                        }

                        if (peopleAdapter != null) {
                            // Appending keeps earlier pages in the list; for example, 20 users on
                            // page 1 and 20 on page 2 show 40 rows.
                            peopleAdapter.dataSource.addAll(usersJson);
                            peopleAdapter.notifyDataSetChanged();
                        } else {
                            PeopleWithInvitesAdapter firstPageAdapter = new PeopleAdapter(PeopleListActivity.this, usersJson);
                            checkedInList.setAdapter(firstPageAdapter);
                        }
                    }
                }
                // Runs after every success response, including ones that fail the status check.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                // Puts the counter back so the next scroll trigger requests the same page again.
                page--;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Binds one user JSON object to a PeopleCardView, reusing the recycled card when the list
     * supplies one.
     */
    final class PeopleAdapter extends PeopleWithInvitesAdapter {

        @Override
        public View getPeopleCard(JsonObject userObj, View peoplesView) {
            PeopleCardView peopleCard = null;
            if (peoplesView != null) {
                // The cast holds because this adapter only ever creates PeopleCardView rows.
                peopleCard = (PeopleCardView) peoplesView;
            } else {
                peopleCard = new PeopleCardView(context);
            }

            peopleCard.user = userObj;

            final String name = peopleCard.user.get("first_name").getAsString() + " " + peopleCard.user.get("last_name").getAsString();
            peopleCard.nameText.setText(name);

            // Gender is read only when the field is not a JsonNull. "male" maps to "M", "female" to
            // "F", and anything else to an empty string. For example, female, age "29" and
            // location "Lisbon" give "F 29, Lisbon".
            String genderKey = "";
            if(!(userObj.get("gender") instanceof JsonNull))
                 genderKey = userObj.get("gender").getAsString();
            String gender = "male".equals(genderKey) ? "M" : ("female".equals(genderKey) ? "F" : "");

            final String textTitle = gender + " " + userObj.get("age").getAsString() + ", " + userObj.get("location").getAsString();

            peopleCard.detailsText.setText(textTitle);

            // The placeholder is set first so a recycled card does not show the previous user's
            // photo while the new one loads.
            peopleCard.profileImage.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
            ImageLoader.loadImage(peopleCard.getContext(),userObj.get("profile_picture").getAsString(),peopleCard.profileImage);

            final float percentage = userObj.get("percentage_match").getAsFloat();
            TextView percentageText = (TextView) peopleCard.findViewById(R.id.user_percentage_match);
            // percentage_match is a fraction scaled to a whole percent and truncated: 0.873
            // becomes 87.3, shown as "87".
            percentageText.setText(Integer.toString((int) (percentage * 100)));
            peopleCard.profileImage.setCircumferenceParameters(percentage);

            View statusContainer = peopleCard.findViewById(R.id.user_status_container);
            // Trimmed first, so a status made only of spaces hides the container just like an
            // empty one.
            final String status = userObj.get("status").getAsString().trim();
            if (status.length() > 0) {
                statusContainer.setVisibility(View.VISIBLE);
                TextView statusView = (TextView) peopleCard.findViewById(R.id.user_status);
                statusView.setText(status);
            } else {
                statusContainer.setVisibility(View.GONE);
            }

            String durationString = DateTimeUtils.formatTimeAgo(userObj.get("last_login_time").getAsString());
            TextView time = (TextView) peopleCard.findViewById(R.id.checked_in_duration);
            time.setText(durationString);

            // The message action is disabled only on the card that belongs to the signed-in user.
            peopleCard.findViewById(R.id.user_message_action).setEnabled(!UserPreferences.isCurrentUserId(userObj.get("id").getAsString()));

            peopleCard.getMatchDetails();

            return peopleCard;
        }

        public PeopleAdapter(Context context, JsonArray items) {
            super(context, items);
        }
    }
}
