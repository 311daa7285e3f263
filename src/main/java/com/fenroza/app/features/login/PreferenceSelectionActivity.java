/*
 * Onboarding screen where the user picks interests from tiles before entering the app. Tiles are
 * built from OnboardingState.interests; names saved under KEY_PRE_SELECTED_PREFS start out chosen.
 * The shared selectedIds list, kept by each tile's selection callback, drives the Next button,
 * which is enabled only at five or more picks. Next follows the chosen ids, saves the count, marks
 * the user logged in, then opens either the details screen or the tab screen. screenName records
 * how far the user got and is reported in onStop.
 */
package com.fenroza.app.features.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.GraphRequest;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.NetworkStateHolder;
import com.fenroza.app.OnboardingState;
import com.fenroza.app.UserDropManager;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.WhomToMeetTile;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.HorizontalFlowLayout;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.onboarding.CollectNewUserDetailsActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PreferenceSelectionActivity extends LocationHeaderActivity {

    private HorizontalFlowLayout flowLayout;
    private View nextLayout;
    private TextView nextTextView;
    /**
     * Holds the tiles in the same order as OnboardingState.interests, so index i of both refers to
     * the same interest.
     */
    private WhomToMeetTile[] suggestionTiles;
    String screenName;
    /**
     * Ids of the chosen tiles; its size decides the button text and whether Next is enabled, and
     * it is the list sent to followPeople.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();
    private ImageView nextArrow;
    private List<String> preSelectedPrefs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_preferences);
        nextTextView = (TextView) findViewById(R.id.textview_whom_to_meet_next);
        nextLayout = findViewById(R.id.linearlayout_whom_to_meet_next);
        // Next stays disabled until enough interests are chosen.
        nextLayout.setEnabled(false);
        findViewById(R.id.progress);
        flowLayout = (HorizontalFlowLayout) findViewById(R.id.flowlayout_whom_to_meet);
        nextArrow = (ImageView) findViewById(R.id.next_arrow);
        ApiClient.getMainService().getPeopleToMeet(new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                apiResponse.getAsJsonObject();
                // Only the status check is applied to this reply; no data from it is stored here.
                ApiClient.checkStatusPass(apiResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        // Splits the saved comma list into names; for example "Travel,Food" gives ["Travel",
        // "Food"], and an empty setting gives a list with one empty string. buildInterestTiles
        // reads this list, so it must be filled before that call.
        preSelectedPrefs = new ArrayList<String>(Arrays.asList(UserPreferences.getSharedPreferences().getString("KEY_PRE_SELECTED_PREFS", "").split(",")));

        {
            buildInterestTiles();
        }

        String facebookId = UserPreferences.getSharedPreferences().getString("facebook_id", "");
        // The Facebook requests run only when a Facebook id is stored, and each is sent only when
        // the network holder reports a connection.
        if ((facebookId.length() > 0)) {
            NetworkStateHolder networkStateHolder = new NetworkStateHolder(getApplicationContext());
            if (networkStateHolder.networkAvailable) {
                // Asks the Graph API for up to 10 of the user's movies with the listed fields; the
                // reply goes to the callback supplied by NetworkStateHolder.
                GraphRequest request = GraphRequest.newGraphPathRequest(UserPreferences.getFacebookToken(), "/me/movies", networkStateHolder.getListMovieCallback());
                Bundle parameters = new Bundle();
                parameters.putString("fields", "picture.width(500),name,verification_status,directed_by");
                parameters.putString("limit", "10");
                request.setParameters(parameters);
                request.executeAsync();
            }

            if (networkStateHolder.networkAvailable) {
                GraphRequest request = GraphRequest.newGraphPathRequest(UserPreferences.getFacebookToken(), "/me/television", networkStateHolder.getListTvCallback());
                Bundle parameters = new Bundle();
                parameters.putString("fields", "name,picture.width(500),verification_status");
                parameters.putString("limit", "10");
                request.setParameters(parameters);
                request.executeAsync();
            }
        }


        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing screenName here makes the drop report sent from onStop record that the
                // user passed this step.
                screenName = "ONBRD_CHOSE_5_PREFERENCE";
                FenrozaApp.trackEvent("5 Pref Selected");
                // Stores how many interests were picked, for example 7, and commits before leaving
                // the screen.
                UserPreferences.editor.putInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", selectedIds.size());
                UserPreferences.editor.commit();
                // The user is marked logged in before the follow request returns, so a failed
                // request does not undo it.
                UserPreferences.markLoggedIn();
                ApiClient.getMainService().followPeople(selectedIds, "true", new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        JsonElement apiResponse = (JsonElement) o;
                        // The second request runs only after the follow call passes its status
                        // check.
                        if (ApiClient.checkStatusPass(apiResponse, response)) {

                            ApiClient.getMainService().getPeopleToMeet("-score", new Callback() {
                                @Override
                                public void success(Object o, Response response) {
                                    JsonElement userSortedResponse = (JsonElement) o;
                                    if (ApiClient.checkStatusPass(userSortedResponse, response)) {
                                        JsonObject userSortedJson = userSortedResponse.getAsJsonObject();
                                        JsonArray peopleToMeetArray = userSortedJson.getAsJsonArray("people_to_meet");
                                        int peopleToMeetArraySize = peopleToMeetArray.size();
                                        ArrayList<SuggestionToMeet> peopleToMeetList = new ArrayList<SuggestionToMeet>();
                                        if (peopleToMeetArraySize > 0) {
                                            peopleToMeetList.clear();
                                            for (int i = 0; i < peopleToMeetArraySize; i++) {
                                                SuggestionToMeet suggestionToMeet = new SuggestionToMeet((JsonObject) peopleToMeetArray.get(i));
                                                peopleToMeetList.add(suggestionToMeet);
                                            }
                                        }
                                        Gson jsonSerializer = new Gson();
                                        // The people_to_meet array is turned back into JSON text
                                        // and kept in preferences under
                                        // KEY_MY_PREF_LIST_SORTED_JSON.
                                        UserPreferences.editor.putString("KEY_MY_PREF_LIST_SORTED_JSON", jsonSerializer.toJson(peopleToMeetArray)).commit();
                                    }

                                }

                                @Override
                                public void failure(RetrofitError error) {


                                }
                            });
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
                // Builds a comma list of chosen tile names with a trailing comma; picking "Art"
                // and "Food" gives "Art,Food,".
                String interests = "";
                for (int i = 0; i < suggestionTiles.length; i++) {
                    WhomToMeetTile tile = suggestionTiles[i];
                    if (tile.getIsChosen()) {
                        interests += tile.getSuggestionToMeet().name + ",";
                    }
                }

                HashMap<String, String> myEvent = new HashMap<String, String>();
                myEvent.put("interests", interests);
                FenrozaApp.trackEvent("Interests_Selection", myEvent);


                int whichTab = 0;
                try {
                    // Reads the landing tab from preferences; a missing value gives 0, and text
                    // that is not a number is caught and leaves 0.
                    whichTab = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                } catch (Exception e) {
                }
                // When the details flag is set the user goes to the details screen; otherwise the
                // tab screen opens with the new-user flags and the tab index.
                if (UserPreferences.getSharedPreferences().getBoolean("KEY_COLLECT_ONBOARDING_DETAILS", false)) {
                    startActivity(new Intent(PreferenceSelectionActivity.this, CollectNewUserDetailsActivity.class));
                } else {
                    Intent toggleActivityIntent = new Intent(PreferenceSelectionActivity.this, TabScreenActivity.class);
                    toggleActivityIntent.putExtra("app_start_flag", true);
                    toggleActivityIntent.putExtra("NEW_USER_FLAG", true);
                    toggleActivityIntent.putExtra("keyWhichTab", whichTab);
                    startActivity(toggleActivityIntent);
                }
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // Set after the click listener is attached, so onStop reports this first step until Next
        // is tapped.
        screenName = "ONBRD_PREFERENCE_SCREEN";

    }


    @Override
    protected void onStop() {
        // Reports the step in screenName each time the activity stops, whether the user left early
        // or moved on.
        UserDropManager.submitUserDrop(PreferenceSelectionActivity.this, "LOGIN", screenName);
        super.onStop();
    }

    /**
     * Creates one tile per interest, gives each a callback that keeps selectedIds and the Next
     * button in step, picks the pre-selected ones, and adds the tiles to the flow layout once all
     * are built.
     */
    private void buildInterestTiles() {
        JsonArray jsonArray = OnboardingState.interests;
        suggestionTiles = new WhomToMeetTile[jsonArray.size()];

        for (int i = 0; i < jsonArray.size(); i++) {
            WhomToMeetTile tile = new WhomToMeetTile(PreferenceSelectionActivity.this) {
                @Override
                public void onSelectionChanged(WhomToMeetTile view, boolean isChosen) {
                    // isChosen is the state before the tap. Picking a new tile when 15 are already
                    // chosen shows a toast and leaves both the list and the tile as they were.
                    if(selectedIds.size()>=15 && !isChosen){
                        Toast.makeText(PreferenceSelectionActivity.this, R.string.max_interest_msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Unchoosing a tile when exactly five are chosen shows the minimum message but
                    // still goes ahead, which drops the count to four and disables Next below.
                    if(selectedIds.size()==5  && isChosen){
                        Toast.makeText(PreferenceSelectionActivity.this, R.string.minm_interest_msg, Toast.LENGTH_SHORT).show();
                    }
                    SuggestionToMeet suggestionToMeet = view.getSuggestionToMeet();
                    if (!isChosen) {
                        selectedIds.add(suggestionToMeet.id);
                    } else {
                        selectedIds.remove(suggestionToMeet.id);
                    }

                    // The tile state is flipped only after the id list is updated, so the list and
                    // the tiles agree.
                    view.setIsChosen(!isChosen);

                    // at least five interests are needed before moving on
                    if (selectedIds.size() < 5) {
                        // With three chosen this reads "CHOOSE 2 MORE" and the arrow is hidden.
                        nextTextView.setText("CHOOSE " + (5 - selectedIds.size()) + " MORE");
                        nextArrow.setVisibility(View.GONE);
                        if (nextLayout.getVisibility() == View.GONE) {
                            nextLayout.setVisibility(View.VISIBLE);
                            // If the bar was hidden it is made visible and faded in over 400 ms.
                            nextLayout.animate().alpha(1f).setDuration(400);
                        }
                        nextLayout.setEnabled(false);
                    } else {
                        nextLayout.setEnabled(true);
                        nextTextView.setText("NEXT");
                        nextArrow.setVisibility(View.VISIBLE);
                    }
                }
            };

            // The same text color is used for both chosen and unchosen tiles; only the background
            // changes.
            int chosenTextColor = Color.parseColor("#4a434e");
            tile.setColors(R.drawable.whom_to_tile_bg_selected, R.drawable.whome_to_meet_tile_bg_white, chosenTextColor, chosenTextColor);
            tile.bind(new SuggestionToMeet((JsonObject) jsonArray.get(i)));
            suggestionTiles[i] = tile;
            // Matches by display name against the saved list. A matching tile is clicked, its id
            // is added and it is marked chosen here, and the Next bar is updated the same way as
            // in the callback, without the fade.
            if(preSelectedPrefs.contains(tile.getSuggestionToMeet().name)){
                tile.performClick();
                selectedIds.add(tile.getSuggestionToMeet().id);
                tile.setIsChosen(true);
                if (selectedIds.size() < 5) {
                    nextTextView.setText("CHOOSE " + (5 - selectedIds.size()) + " MORE");
                    nextArrow.setVisibility(View.GONE);
                    if (nextLayout.getVisibility() == View.GONE) {
                        nextLayout.setVisibility(View.VISIBLE);
                    }
                    nextLayout.setEnabled(false);
                } else {
                    nextLayout.setEnabled(true);
                    nextTextView.setText("NEXT");
                    nextArrow.setVisibility(View.VISIBLE);
                }

            }
        }

        // Tiles join the flow layout only after the loop, so pre-selection is done before any tile
        // is shown.
        for (int i = 0; i < suggestionTiles.length; i++) {
            WhomToMeetTile tile = suggestionTiles[i];
            flowLayout.addView(tile);
        }


    }

}
