/*
 * Runs an onboarding step where the user types a favorite, gets place suggestions while typing,
 * and is sent on to OnboardingMCPPostActivity with the first search hit. Typed text goes through a
 * TextWatcher to searchSuggestions, which calls the places suggest service and fills a
 * SuggestionAdapter. Picking a row, or pressing Done or Enter, calls searchMcp, which passes the
 * query to a SearchRequester whose results arrive in SearchCallback. The resultPicked flag,
 * cleared in onResume, lets only the first useful result batch open the next screen. Picking a
 * suggestion also stores that destination in preferences and sends it to the server.
 */
package com.fenroza.app.features.onboarding;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.CityChangeEvent;
import com.google.gson.Gson;
import com.fenroza.app.ImageLoader;
import com.squareup.picasso.Picasso;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.fenroza.app.OnboardingState;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.DisplayUtils;
import com.fenroza.app.SearchApis;
import com.fenroza.app.SearchRequester;
import com.fenroza.app.SuggestionAdapter;
import com.fenroza.app.ResultCategory;
import com.fenroza.app.UserDropManager;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.FenrozaLoaderView;
import com.fenroza.app.custom.widgets.OverlappingQueueLayout;
import com.fenroza.app.datamodel.BingImageData;
import com.fenroza.app.datamodel.MCPResultItemData;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.google.gson.JsonIOException;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OnboardingMCPChooseFavoriteActivity extends LocationHeaderActivity {

    /**
     * Static, so it is shared by every instance of this activity and read by CustomEditText's
     * hideResultsTask: while true, that task leaves the grid hidden.
     */
    private static boolean gridHidden;

    private TextView skipButton;
    private TextView captionView;
    private TextView hintText;
    /**
     * Set by SearchCallback just before it opens the next screen, so later result batches are
     * ignored; onResume clears it so a new search works after coming back.
     */
    private boolean resultPicked;
    SearchRequester searchFetcher;
    ObservableRecyclerView searchResultsList;
    SuggestionAdapter suggestionAdapter;
    FenrozaLoaderView loaderView;
    CustomEditText searchEdit;
    /**
     * Trimmed text of the search box, refreshed on every edit and on Done or Enter; used as the
     * first suggestion row and sent as the "search" extra.
     */
    String searchQuery;
    /**
     * Text of the last tapped suggestion; image results send it as the "title" extra.
     */
    String selectedTitle;

    /**
     * Set to AppPreferences.secondCode in onCreate; searchMcp maps it to a ResultCategory, and
     * onMcpResults uses it to choose the thumbnail size.
     */
    public String interestId;
    /**
     * Stored preference JSON; the default or an explicit "[]" yields an empty array without
     * running the parser.
     */
    private JsonArray sortedList;
    /**
     * Reported by onStop to UserDropManager; the skip and search handlers overwrite it, so the
     * latest action is what gets reported.
     */
    private String screenName = "MCP_Choose_Favourite_Screen";
    /**
     * Predictions array of the most recent suggest response; the suggestion click handler reads
     * description and id from it by row index.
     */
    private JsonArray latestPredictions;
    /**
     * True only while a tapped suggestion is written into the search box, so the TextWatcher does
     * not start another suggest request for it.
     */
    private boolean fillingSuggestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboarding_create_post);

        GridView grid = (GridView) findViewById(R.id.grid);

        // 12 dp converted to pixels, used for both horizontal and vertical grid spacing.
        int width = DisplayUtils.dpToPx(getApplicationContext(), 12);
        grid.setHorizontalSpacing(width);
        grid.setVerticalSpacing(width);
        TextView titleView = (TextView) findViewById(R.id.tv_header_title);
        ViewGroup containerView = (ViewGroup) findViewById(R.id.container_mcp);
        captionView = (TextView) findViewById(R.id.caption);

        // The container must already have a LayoutTransition from its layout; getLayoutTransition
        // returns null otherwise, and the calls below would fail.
        LayoutTransition transition = containerView.getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.APPEARING);
        transition.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGING);
        ImageView iconView = (ImageView) findViewById(R.id.iv_header_icon);
        final View lineProgress = findViewById(R.id.progress);
        // The progress line is resized to 300 dp by 2 dp, start-aligned, 600 ms after creation, so
        // the change happens after the screen first appears.
        int lineWidth = DisplayUtils.dpToPx(getApplicationContext(), 300);
        int lineHeight = DisplayUtils.dpToPx(getApplicationContext(), 2);
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(lineWidth, lineHeight);
        p.gravity = Gravity.START;
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                lineProgress.setLayoutParams(p);
            }
        }, 600);

        String myPrefSortListString = UserPreferences.getSharedPreferences().getString("KEY_MY_PREF_LIST_SORTED_JSON", "[]");
        if (myPrefSortListString.equals("[]")) {
            sortedList = new JsonArray();
        } else {
            sortedList = new JsonParser().parse(myPrefSortListString).getAsJsonArray();
        }


        loaderView = (FenrozaLoaderView) findViewById(R.id.loader);
        searchResultsList = (ObservableRecyclerView) findViewById(R.id.listview_search_results);
        searchResultsList.setLayoutManager(new LinearLayoutManager(this));
        searchResultsList.setNestedScrollingEnabled(false);

        bubbleContainer = (OverlappingQueueLayout) findViewById(R.id.people_list);
        bubbleContainer.setOverlap(0);
        bubbleContainer.setMaxItemCount(5);

        // The stored country place id, compared with "2914", selects which set of profile pictures
        // is shown.
        if (UserPreferences.getSharedPreferences().getString("KEY_COUNTRY_PLACE_ID", "").equals("2914")) {
            showProfileBubbles(OnboardingState.profilePictures);
        } else {
            showProfileBubbles(OnboardingState.otherProfilePictures);
        }


        Handler handler = new Handler();
        skipButton = (TextView) findViewById(R.id.skip_button);
        // After 5 seconds the skip button is shown, but only when the KEY_SHOW_MCP_SKIP preference
        // is true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_MCP_SKIP", false)) {
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
        }, 5000);

        skipButton.setTypeface(Typeface.DEFAULT_BOLD);
        hintText = (TextView) findViewById(R.id.text_container);

        /* *
         * Skip Button on MCP Screen
         * */

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // screenName is changed before finish(), so the onStop that follows reports the
                // skip rather than the screen name.
                screenName = "MCP_Skip_Choose_Favourite";
                FenrozaApp.trackEvent(screenName);

                int indexOfTabToLandAt = 0;
                // A missing or non-numeric stored value leaves the landing tab at 0.
                try {
                    indexOfTabToLandAt = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                } catch (Exception e) {

                }

                Intent intent = new Intent(getApplicationContext(), TabScreenActivity.class);
                intent.putExtra("app_start_flag", true);
                intent.putExtra("NEW_USER_FLAG", true);
                intent.putExtra("keyWhichTab", indexOfTabToLandAt);
                startActivity(intent);
                // Finishing removes this screen from the back stack; overridePendingTransition,
                // called after starting and finishing, applies the slide animation.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Results of every searchMcp call come back through this SearchCallback.
        searchFetcher = new SearchRequester(new SearchCallback());
        ApiClient.getMainService().getUserDetails("-1", new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                JsonObject responseObject = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    responseObject.getAsJsonArray("users");
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        searchEdit = (CustomEditText) findViewById(R.id.edittext_search);
        // Gives CustomEditText its own root view, so it can find the grid, skip button and result
        // list by id in the same hierarchy.
        searchEdit.setRootView(searchEdit.getRootView());

        /**
         * hide the grid and the skip button when the search box gets focus
         */
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus hides the grid and skip button unconditionally; the click handler
                // below hides the skip button only when the skip preference is on.
                if (hasFocus) {
                    GridView gridView = (GridView) findViewById(R.id.grid);
                    gridView.setVisibility(View.GONE);
                    skipButton.setVisibility(View.GONE);
                }
            }
        });
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridView gridView = (GridView) findViewById(R.id.grid);
                gridView.setVisibility(View.GONE);
                if (UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_MCP_SKIP", false)) {
                    skipButton.setVisibility(View.GONE);
                }
            }
        });

        TextWatcher autostartTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // searchQuery is updated before the fillingSuggestion check, so even a filled-in
                // suggestion becomes the current query.
                String locationSearchTerm = editable.toString().trim();
                searchQuery = editable.toString().trim();
                if (fillingSuggestion) {
                    return;
                }

                // Cleared input leaves the list as it is; one or two characters hide it; three or
                // more, for example "Par", start a suggest request.
                if (locationSearchTerm.isEmpty()) {
                    return;
                }

                if (locationSearchTerm.length() < 3) {
                    searchResultsList.setVisibility(View.GONE);
                } else {
                    searchSuggestions(locationSearchTerm);
                }
            }
        };

        searchEdit.addTextChangedListener(autostartTextWatcher);

        String detailedSearchHint;
        new ArrayList<>();

        detailedSearchHint = "<font><b>Search for your favorite Movie</b></font>";
        Html.fromHtml(detailedSearchHint);
        detailedSearchHint = "<font><b>Start typing your favorite Music</b></font>";
        Html.fromHtml(detailedSearchHint);
        detailedSearchHint = "<font><b>Start typing favorite travel destination?</b></font>";
        Html.fromHtml(detailedSearchHint);
        detailedSearchHint = "<font>Start typing your favorite dish?</b></font>";
        Html.fromHtml(detailedSearchHint);
        detailedSearchHint = "<font><b>Search for your favorite TV Show</b></font>";
        Html.fromHtml(detailedSearchHint);
        detailedSearchHint = "<font>and <b>32,529 more</b> like <b>TV Shows</b></font>";
        Html.fromHtml(detailedSearchHint);
        detailedSearchHint = "<font>and <b>30,023 more</b> like <b>Music</b></font>";
        Html.fromHtml(detailedSearchHint);
        detailedSearchHint = "<font>and <b>28,973 more</b> like <b>Food</b></font>";
        Html.fromHtml(detailedSearchHint);
        detailedSearchHint = "<font>and <b>33,500 more</b> like <b>Movies</b></font>";
        Html.fromHtml(detailedSearchHint);
        detailedSearchHint = "<font>and <b>27,523 more</b> like <b>Travel</b></font>";
        Spanned placesInApp = Html.fromHtml(detailedSearchHint);
        UserPreferences.getSharedPreferences().getString("facebook_id", "").length();
        // Only the last Spanned built above, the Travel line, is displayed.
        hintText.setText(placesInApp);
        titleView.setText("What is your dream travel\u00A0destination?");
        // Unless secondCode equals one of the earlier literals in searchMcp, this makes searchMcp
        // use ResultCategory.DESTINATION.
        interestId = AppPreferences.secondCode;
        Picasso.with(getApplicationContext()).load(R.drawable.mcp_travel).into(iconView, null);

        /* *
         * making the grid view immediately invisible to show the text
		 * */

        grid.setVisibility(View.GONE);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Done action; any other action is left to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    FenrozaApp.trackEvent("MCP_Search");
                    searchQuery = searchEdit.getText().toString().trim();
                    searchMcp(searchEdit.getText().toString().trim());
                    screenName = "MCP_Search";
                    FenrozaApp.showToast(getApplicationContext(), "Searching..");

                    return true;
                } else {
                    return false;
                }
            }
        });

        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key-down only, so one Enter press starts one search; unlike Done, this
                // path also shows the loader.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchQuery = searchEdit.getText().toString().trim();

                    searchMcp(searchEdit.getText().toString().trim());
                    FenrozaApp.showToast(getApplicationContext(), "Searching..");
                    loaderView.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });
        // Must run before any key reaches CustomEditText.onKeyPreIme, which reads interest.
        searchEdit.setInterest(interestId);
    }

    /**
     * Search box with a constructor that takes an AttributeSet, so it can be inflated from the
     * layout. When interest is "27" or "17", it restores the grid and skip button and hides the
     * result list after keys that arrive before the keyboard. setRootView and setInterest must
     * both be called first, because the posted task uses rootView and onKeyPreIme uses interest.
     */
    public static class CustomEditText extends AppCompatEditText {
        String interest;
        CustomEditText rootEditText;
        View rootView;
        TextView skipView;

        public CustomEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private void setInterest(String interestID) {
            interest = interestID;
        }

        public void setRootView(View rootView) {
            this.rootView = rootView;
            // Finds the search box inside the given root by id.
            rootEditText = (CustomEditText) rootView.findViewById(R.id.edittext_search);
        }

        /**
         * Created when the view is constructed, so posted tasks run on that thread's looper.
         */
        Handler handler = new Handler();

        /**
         * Shows the grid again unless gridHidden is set, shows the skip button only when the
         * preference allows, and hides the result list.
         */
        Runnable hideResultsTask = new Runnable() {
            @Override
            public void run() {
                GridView grid = (GridView) rootView.findViewById(R.id.grid);

                if (!gridHidden) {
                    grid.setVisibility(View.VISIBLE);
                }

                skipView = (TextView) rootView.findViewById(R.id.skip_button);
                if (UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_MCP_SKIP", false)) {
                    skipView.setVisibility(View.VISIBLE);
                }

                ObservableRecyclerView resultsList = (ObservableRecyclerView) rootView.findViewById(R.id.listview_search_results);
                resultsList.setVisibility(View.GONE);

            }
        };

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Every key seen before the keyboard, such as the back key that closes it, posts the
            // task again after 300 ms; super still receives the key.
            if (this.interest.equals("27") || this.interest.equals("17")) { //27 is tv show 17 is movies
                handler.postDelayed(hideResultsTask, 300);
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs whenever the screen stops, including when the next screen is opened, reporting
        // whatever screenName holds at that moment.
        UserDropManager.submitUserDrop(this, "LOGIN", screenName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resultPicked = false;
        // The loader may still be visible from the search that opened the next screen, so it is
        // hidden on return.
        loaderView.setVisibility(View.GONE);

    }

    OverlappingQueueLayout bubbleContainer;

    /**
     * Shows up to 7 randomly chosen profile pictures as bubbles; the container was limited to 5
     * items in onCreate. shuffleList shuffles the given array in place and returns it, so
     * jsonArray.get(i) already reads the shuffled order, and the shared OnboardingState array
     * stays reordered.
     */
    private void showProfileBubbles(JsonArray jsonArray) {
        ArrayList<String> pic_list = new ArrayList<>();
        // Clears earlier bubbles so repeated calls do not stack them.
        bubbleContainer.removeAllViews();
        JsonArray shuffledArray = shuffleList(jsonArray);
        for (int i = 0; i < Math.min(shuffledArray.size(), 7); i++) {
            JsonObject object = (JsonObject) jsonArray.get(i);
            String path = object.get("profile_picture").getAsString();
            pic_list.add(path);
        }

        for (String s : pic_list) {
            View bubble = LayoutInflater.from(getApplicationContext()).inflate(R.layout.chat_request_user_bubble, null);

            CircularImageView circularImageView = (CircularImageView) bubble.findViewById(R.id.user_pic);
            circularImageView.setBorderWidth(2);
            bubbleContainer.addView(bubble);
            ImageLoader.loadImage(getApplicationContext(), s, circularImageView);
        }
    }

    /**
     * In-place Fisher–Yates shuffle. With three elements: i=2 swaps with a random j in 0..2, i=1
     * with j in 0..1, and i=0 with itself. Every element must be a JsonObject, or getAsJsonObject
     * throws.
     */
    private static JsonArray shuffleList(JsonArray list) throws JsonIOException {
        Random rng = new Random();
        // Seeded with the current time, so each call produces a different order.
        rng.setSeed(System.currentTimeMillis());

        for (int i = list.size() - 1; i >= 0; i--) {
            int j = rng.nextInt(i + 1);
            JsonObject obj = list.get(j).getAsJsonObject();
            list.set(j, list.get(i));
            list.set(i, obj);
        }
        return list;
    }

    /**
     * Receives SearchRequester results. Only the first item of a non-empty list is used, and only
     * while resultPicked is false.
     */
    private class SearchCallback implements SearchRequester.SearchResultCallback {
        @Override
        public void onMcpResults(List<MCPResultItemData> mcpResultItemDatas) {
            if (!resultPicked) {
                // An empty list shows a toast and leaves resultPicked false, so another search can
                // still open the next screen.
                if (mcpResultItemDatas.size() != 0) {
                    MCPResultItemData itemData = mcpResultItemDatas.get(0);
                    Intent intent = new Intent(getApplicationContext(), OnboardingMCPPostActivity.class);
                    // Interest "86" passes the large thumbnail; every other interest passes the
                    // normal one.
                    if (OnboardingMCPChooseFavoriteActivity.this.interestId.equalsIgnoreCase("86")) {
                        intent.putExtra("image", itemData.thumbNailLarge);
                    } else {
                        intent.putExtra("image", itemData.thumbNail);
                    }
                    resultPicked = true;
                    loaderView.setVisibility(View.GONE);
                    Gson serializer = new Gson();
                    // The whole item is passed as a Gson JSON string, so the next screen can
                    // rebuild it.
                    intent.putExtra("mcp", serializer.toJson(itemData));
                    intent.putExtra("title", itemData.title);
                    intent.putExtra("interest", interestId);
                    intent.putExtra("search", searchQuery);
                    startActivity(intent);
                } else {
                    FenrozaApp.showToast(getApplicationContext(), "Search for something which belongs to this planet!");
                }
            }
        }

        @Override
        public void onImageResults(List<BingImageData> bingImagesList) {
            // Same guard as onMcpResults; the title comes from the last tapped suggestion rather
            // than from the image.
            if (!resultPicked) {
                if (bingImagesList.size() != 0) {
                    BingImageData imageData = bingImagesList.get(0);
                    Intent intent = new Intent(getApplicationContext(), OnboardingMCPPostActivity.class);
                    resultPicked = true;
                    loaderView.setVisibility(View.GONE);
                    intent.putExtra("image", imageData.imageurl);
                    intent.putExtra("title", selectedTitle);
                    intent.putExtra("interest", interestId);
                    intent.putExtra("search", searchQuery);
                    startActivity(intent);
                } else {
                    FenrozaApp.showToast(getApplicationContext(), "Search for something which belongs to this planet!");
                }
            }
        }
    }

    private void searchSuggestions(final String query) {
        // Passes the latest query to the existing adapter before the request, so the visible rows
        // match what is being typed.
        if (suggestionAdapter != null) {
            suggestionAdapter.query = searchQuery;
            suggestionAdapter.notifyDataSetChanged();
        }
        SearchApis.getPlacesService().searchSuggest(query, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                JsonObject jsonObject = apiResponse.getAsJsonObject();
                final JsonArray suggestionList = new JsonArray();
                // An error message is reported as an issue, but processing goes on with whatever
                // predictions the response holds.
                if (jsonObject.has("error_message")) {
                    String errorMessage = jsonObject.toString();
                    ApiClient.sendIssueReport("AUTO_COMPLETE_CITIES_API_FAIL", errorMessage);
                }
                final JsonArray predictions = jsonObject.getAsJsonArray("predictions");
                latestPredictions = predictions;
                // For the query "Par" with two predictions, the list becomes ["Par", first
                // description, second description]: row 0 is always the typed text.
                if (predictions.size() > 0) {
                    suggestionList.add(new JsonPrimitive(searchQuery));
                    for (int i = 0; i < predictions.size(); i++) {
                        suggestionList.add(predictions.get(i).getAsJsonObject().get("description"));
                    }
                    searchResultsList.setVisibility(View.VISIBLE);
                } else {
                    searchResultsList.setVisibility(View.GONE);
                }

                // The adapter is created on the first response and reused afterward through
                // updateData.
                suggestionAdapter = (SuggestionAdapter) searchResultsList.getAdapter();
                if (suggestionAdapter == null) {
                    suggestionAdapter = new SuggestionAdapter(getApplicationContext(), searchQuery, suggestionList, new SuggestionAdapter.OnSuggestionClickListener() {
                        @Override
                        public void onSuggestionClick(String value, Integer index) {
                            try {
                                selectedTitle = value;
                                loaderView.setVisibility(View.VISIBLE);
                                FenrozaApp.trackEvent("MCP_Picked_AutoSuggestResult");
                                // The flag is set around setText, so the TextWatcher skips the
                                // suggest request that filling in the text would trigger.
                                fillingSuggestion = true;
                                searchEdit.setText(value);
                                fillingSuggestion = false;

                                // The description and id are read from the latest response's
                                // predictions: row 0, the typed text, takes the first prediction,
                                // and each later row the prediction it shows, one index lower.
                                String name = latestPredictions.get(Math.max(index - 1, 0)).getAsJsonObject().get("description").getAsString();
                                String placeID = latestPredictions.get(Math.max(index - 1, 0)).getAsJsonObject().get("id").getAsString();
                                // Stores and sends the destination first, then searches for the
                                // tapped text.
                                saveDestination(name, placeID);
                                searchMcp(value);
                            } catch (Exception e) {
                                // Any failure, such as a prediction without an "id", hides the
                                // loader, and no search is started.
                                loaderView.setVisibility(View.GONE);
                            }

                        }
                    });
                    searchResultsList.setAdapter(suggestionAdapter);
                } else {
                    // An empty suggestion list gets an empty query string.
                    suggestionAdapter.updateData(suggestionList, suggestionList.size() > 0 ? searchQuery : "");
                    suggestionAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void searchMcp(String query) {
        // Queries shorter than three characters after trimming, such as "Ro", are ignored without
        // a toast from this method.
        if (query.trim().length() < 3) {
            return;
        }
        FenrozaApp.trackEvent("MCP", "MCP_2.0_SEARCH");

        // Clears the suggestion rows before the search starts.
        if (suggestionAdapter != null) {
            suggestionAdapter.updateData(new JsonArray(), "");
            suggestionAdapter.notifyDataSetChanged();
        }
        hideKeyboard();
        // Maps the interest id to a search category; an id that matches none of these starts no
        // search.
        if (interestId.equalsIgnoreCase("86")) {
            searchFetcher.search(query, ResultCategory.MUSIC);
        } else if (interestId.equalsIgnoreCase("17")) {
            searchFetcher.search(query, ResultCategory.MOVIE);
        } else if (interestId.equalsIgnoreCase("27")) {
            searchFetcher.search(query, ResultCategory.TVSHOW);
        } else if (interestId.equalsIgnoreCase("4")) {
            searchFetcher.search(query, ResultCategory.FOOD);
        } else if (interestId.equalsIgnoreCase("88")) {
            searchFetcher.search(query, ResultCategory.TRAVEL);
        } else if (interestId.equalsIgnoreCase(AppPreferences.secondCode)) {
            searchFetcher.search(query, ResultCategory.DESTINATION);
        }
    }

    private void saveDestination(final String name, final String placeId) {
        // An empty name or place id stores and sends nothing.
        if (name.isEmpty() || placeId.isEmpty()) {
            return;
        }

        // The destination is saved locally before the server call, whatever the server later
        // returns.
        UserPreferences.editor.putString("KEY_NEXT_DESTINATION_NAME", name);
        UserPreferences.editor.putString("KEY_NEXT_DESTINATION_PLACE_ID", placeId);
        UserPreferences.editor.commit();

        if (!"".equals(name)) {
            ApiClient.getMainService().setNextDestination(placeId, name, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    JsonElement apiResponse = (JsonElement) o;
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        apiResponse.getAsJsonObject();
                        // KEY_NEXT_DESTINATION is written only after the server reports success;
                        // listeners are then told through a CityChangeEvent.
                        UserPreferences.editor.putString("KEY_NEXT_DESTINATION", name).commit();
                        FenrozaApp.eventBus.post(new CityChangeEvent());
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

}
