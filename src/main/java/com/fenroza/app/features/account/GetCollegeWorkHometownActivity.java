/*
 * Collects a user's next destination, previous destination and college by letting them pick from
 * remote autocomplete suggestions, then saves the picked destinations to the server and to local
 * preferences. onCreate wires a details view of three edit texts to a shared search panel:
 * touching a field records it in searchField and swaps in the panel, and typed queries go to a
 * places autocomplete or a school search, with results shown through SuggestionAdapter. Tapping a
 * suggestion row stores its raw JSON in a selected* field, writes its text into the matching edit
 * text and calls updateNextAction, which enables the action button. The button then sends each
 * picked destination and closes the screen when a request succeeds. An intent extra selects an
 * edit mode that prefills saved destinations instead of the add flow.
 */
package com.fenroza.app.features.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.SearchApis;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.YesNoDialog;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.login.PreferenceSelectionActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The listeners and the inner adapter all read and write this activity's fields, so searchField
 * and the selected* fields are the state that ties the search panel to the details view.
 */
public class GetCollegeWorkHometownActivity extends LocationHeaderActivity {

    public static String focusFieldArg = "ARG_FOCUS_FIELD";
    /**
     * Intent extra key naming the field that should take focus on open; onCreate reads it only
     * alongside ARG_VIEW_TYPE.
     */
    public static String focusFieldKey = "KEY_FOCUS_FIELD";
    /**
     * The field the settings screen last asked to edit; it hands it on under focusFieldKey.
     */
    public static String editType = "HOMETOWN";
    TextView skipButton;
    /**
     * One toast is reused for every "No results found" notice, so rapid empty searches update a
     * single message instead of queuing several.
     */
    Toast toast;
    /**
     * VIEW_ADD is the add flow with a NEXT button; any other value puts onCreate into edit mode
     * with UPDATE and prefilled destinations.
     */
    String viewType = "VIEW_ADD";
    /**
     * Names the field whose search panel is open; set by the touch listeners and read by the text
     * watcher, the adapter rows and the row click to route queries and picks.
     */
    String searchField = "";
    /**
     * The default HOMETOWN matches none of the focus branches in onCreate, so no field is asked
     * for focus unless an extra names one.
     */
    String focusField = "HOMETOWN";

    /**
     * Filled from the picked suggestion's structured_formatting.main_text when the action button
     * is pressed, and saved to preferences only after the server accepts it.
     */
    String nextDestinationName = "";
    String previousDestinationName = "";

    /**
     * Set true by a row pick; together with non-empty text these flags decide which update
     * requests the action button sends.
     */
    boolean nextDestinationSelected = false;
    boolean previousDestinationSelected = false;

    /**
     * Raw suggestion JSON from the last pick for each field; null until picked, and any non-null
     * one enables the action button.
     */
    JsonObject selectedNextDestination;
    JsonObject selectedPreviousDestination;
    JsonObject selectedCollege;

    TextView autosuggestTitle;
    EditText nextDestinationEditText;
    EditText previousDestinationEditText;
    EditText collegeEditText;
    EditText searchBox;
    LinearLayout detailsView;
    LinearLayout autosuggestView;
    ListView resultsListView;
    LinearLayout nextActionLayout;
    TextView nextActionText;
    ImageView nextIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_work_hometown);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The focus extra is read only when a view type is passed, so an intent carrying just
            // the focus key keeps the HOMETOWN default.
            if (extras.get("ARG_VIEW_TYPE") != null) {
                viewType = extras.getString("ARG_VIEW_TYPE");
                focusField = extras.getString(focusFieldKey);
            }
        }

        detailsView = findViewById(R.id.ll_details_view);
        autosuggestView = findViewById(R.id.ll_autosuggest_view);
        resultsListView = findViewById(R.id.listview_autosuggestion_results);
        nextDestinationEditText = findViewById(R.id.edittext_next_destination);
        previousDestinationEditText = findViewById(R.id.edittext_previous_destination);
        collegeEditText = findViewById(R.id.edittext_college);

        if (focusField.equals("COLLEGE")) {
            collegeEditText.requestFocus();
        } else if (focusField.equals("NEXT_DESTINATION")) {
            nextDestinationEditText.requestFocus();
        } else if (focusField.equals("PREVIOUS_DESTINATION")) {
            previousDestinationEditText.requestFocus();
        }

        searchBox = findViewById(R.id.edittext_search_box);
        autosuggestTitle = findViewById(R.id.textview_autosuggest_title);
        nextActionLayout = findViewById(R.id.linearlayout_next_action);
        nextActionText = findViewById(R.id.textview_next_action_text);
        nextIcon = findViewById(R.id.imageview_next_icon);

        nextActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until at least one suggestion has been picked. This matches the
                // greyed-out look set by updateNextAction.
                if (selectedNextDestination != null || selectedPreviousDestination != null || selectedCollege != null) {

                    // The id stays empty for an unpicked field; the request checks below decide
                    // whether it is ever sent.
                    String nextDestinationPlaceId = "";
                    if (selectedNextDestination != null) {
                        // Place id and short name come from the places prediction shape; a college
                        // pick has neither key and is not read here.
                        nextDestinationPlaceId = selectedNextDestination.get("place_id").getAsString();
                        nextDestinationName = selectedNextDestination.getAsJsonObject("structured_formatting").get("main_text").getAsString();
                    }

                    String previousDestinationPlaceId = "";
                    if (selectedPreviousDestination != null) {
                        previousDestinationPlaceId = selectedPreviousDestination.get("place_id").getAsString();
                        previousDestinationName = selectedPreviousDestination.getAsJsonObject("structured_formatting").get("main_text").getAsString();
                    }

                    // In add mode the next screen opens at once, before the updates below reply,
                    // so it does not wait for the server.
                    if (viewType.equals("VIEW_ADD")) {
                        openPreferenceSelection();
                    }

                    // Sent only when the field shows text and the flag says it came from a pick;
                    // prefilled edit-mode text leaves the flag false and is not resent.
                    if (nextDestinationEditText.getText().length() != 0 && nextDestinationSelected) {
                        ApiClient.getMainService().setNextDestination(nextDestinationPlaceId, nextDestinationName, new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                if (ApiClient.checkStatusPass((JsonElement) o, response)) {
                                    // Preferences are written only after checkStatusPass accepts
                                    // the reply, keeping the local copy in step with the server.
                                    UserPreferences.editor.putString("KEY_NEXT_DESTINATION", nextDestinationName).commit();

                                    // When a previous destination is also being sent, finishing is
                                    // left to that request's callback; with only this one sent,
                                    // the screen finishes here.
                                    if (!previousDestinationSelected) {
                                        finish();
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failed request leaves the screen open so the user can press
                                // the button again.
                                FenrozaApp.showMessage(getApplicationContext(), "Could not update details. Please try again.");
                            }
                        });
                    }

                    if (previousDestinationEditText.getText().length() != 0 && previousDestinationSelected) {

                        ApiClient.getMainService().updatePreviousDestination(previousDestinationPlaceId, previousDestinationName, new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                if (ApiClient.checkStatusPass((JsonElement) o, response)) {

                                    UserPreferences.editor.putString("KEY_PREVIOUS_DESTINATION", previousDestinationName).commit();

                                    FenrozaApp.showMessage(getApplicationContext(), "Updated details successfully!");
                                    // This success path finishes whether or not a next destination
                                    // was sent alongside it.
                                    finish();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                FenrozaApp.showMessage(getApplicationContext(), "Could not update details. Please try again.");
                            }
                        });
                    }
                }
            }
        });

        skipButton = findViewById(R.id.textview_skip);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip moves on without saving and without finishing this screen.
                openPreferenceSelection();
            }
        });

        // Sets the greyed-out button look at start, since no suggestion is picked yet.
        updateNextAction();

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The titles are final so the touch listeners below can copy each one into the search
        // panel heading.
        final TextView nextDestinationTitle = findViewById(R.id.textview_title_next_destination);
        nextDestinationTitle.setTypeface(nextDestinationTitle.getTypeface(), Typeface.BOLD);
        final TextView previousDestinationTitle = findViewById(R.id.textview_title_previous_destination);
        previousDestinationTitle.setTypeface(previousDestinationTitle.getTypeface(), Typeface.BOLD);
        final TextView collegeTitle = findViewById(R.id.textview_title_college);
        collegeTitle.setTypeface(collegeTitle.getTypeface(), Typeface.BOLD);
        autosuggestTitle.setTypeface(autosuggestTitle.getTypeface(), Typeface.BOLD);
        nextDestinationEditText.setTypeface(nextDestinationEditText.getTypeface(), Typeface.BOLD);
        previousDestinationEditText.setTypeface(previousDestinationEditText.getTypeface(), Typeface.BOLD);
        collegeEditText.setTypeface(collegeEditText.getTypeface(), Typeface.BOLD);
        searchBox.setTypeface(searchBox.getTypeface(), Typeface.BOLD);

        // Every touch event switches to the search panel with an empty box and an empty list;
        // returning false lets the edit text still handle the touch itself.
        nextDestinationEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                searchField = "NEXT_DESTINATION";
                detailsView.setVisibility(View.GONE);
                autosuggestView.setVisibility(View.VISIBLE);
                autosuggestTitle.setText(nextDestinationTitle.getText());
                searchBox.setHint(nextDestinationEditText.getHint());
                showKeyboard(searchBox);
                searchBox.setText("");

                // An empty adapter clears results left from another field and gives the
                // keyboard-hide check below a count of zero.
                SuggestionAdapter adapter = new SuggestionAdapter(new JsonArray());
                resultsListView.setAdapter(adapter);

                return false;
            }
        });

        // Same switch as for the next destination, tagged PREVIOUS_DESTINATION.
        previousDestinationEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                searchField = "PREVIOUS_DESTINATION";
                detailsView.setVisibility(View.GONE);
                autosuggestView.setVisibility(View.VISIBLE);
                autosuggestTitle.setText(previousDestinationTitle.getText());
                searchBox.setHint(previousDestinationEditText.getHint());
                showKeyboard(searchBox);
                searchBox.setText("");

                SuggestionAdapter adapter = new SuggestionAdapter(new JsonArray());
                resultsListView.setAdapter(adapter);

                return false;
            }
        });

        // Same switch again, tagged COLLEGE, which the text watcher routes to the school search.
        collegeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                searchField = "COLLEGE";
                detailsView.setVisibility(View.GONE);
                autosuggestView.setVisibility(View.VISIBLE);
                autosuggestTitle.setText(collegeTitle.getText());
                searchBox.setHint(collegeEditText.getHint());
                showKeyboard(searchBox);
                searchBox.setText("");

                SuggestionAdapter adapter = new SuggestionAdapter(new JsonArray());
                resultsListView.setAdapter(adapter);

                return false;
            }
        });

        View rootView = findViewById(R.id.root_view);

        // A shown keyboard means the search panel; the 200 ms delay lets the view swap settle
        // before the search box takes focus.
        observeKeyboardVisibility(rootView, new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                if (keyboardVisible) {
                    detailsView.setVisibility(View.GONE);
                    autosuggestView.setVisibility(View.VISIBLE);
                    searchBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchBox.requestFocus();
                        }
                    }, 200);
                } else {
                    // The panel closes when the box is empty or no results are listed, so hiding
                    // the keyboard with results on screen keeps them available for a tap.
                    if (searchBox.getText().toString().length() == 0) {
                        detailsView.setVisibility(View.VISIBLE);
                        autosuggestView.setVisibility(View.GONE);
                    }
                    if (resultsListView.getAdapter().getCount() == 0) {
                        detailsView.setVisibility(View.VISIBLE);
                        autosuggestView.setVisibility(View.GONE);
                    }

                    // In add mode focus then moves, after the same delay, to the first field not
                    // yet picked, in the order next destination, previous destination, college;
                    // with all three picked none is focused.
                    if (viewType.equals("VIEW_ADD")) {
                        detailsView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (selectedNextDestination == null) {
                                    nextDestinationEditText.requestFocus();
                                } else if (selectedPreviousDestination == null) {
                                    previousDestinationEditText.requestFocus();
                                } else if (selectedCollege == null) {
                                    collegeEditText.requestFocus();
                                }
                            }
                        }, 200);
                    }
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                // The trimmed query must be at least three characters: "  Ro " trims to "Ro" and
                // sends nothing, while "Rom" sends a request.
                String searchQuery = searchBox.getText().toString().trim();

                if (searchQuery.length() > 2) {

                    // The loader shows only while the list is empty; refining a query with results
                    // on screen keeps them visible until the new reply replaces them.
                    Adapter adapter = resultsListView.getAdapter();
                    if (adapter != null) {
                        if (adapter.getCount() == 0) {
                            findViewById(R.id.fenroza_loader_view).setVisibility(View.VISIBLE);
                        }
                    }

                    // The three place-type fields share the city autocomplete in loadSuggestions.
                    if (searchField.equals("HOMETOWN")) {
                        loadSuggestions(searchQuery);
                    } else if (searchField.equals("NEXT_DESTINATION")) {
                        loadSuggestions(searchQuery);
                    } else if (searchField.equals("PREVIOUS_DESTINATION")) {
                        loadSuggestions(searchQuery);
                    } else if (searchField.equals("COLLEGE")) {
                        // School results arrive under school.resultList; the adapter reads each
                        // entry's displayName and optional imageUrl.
                        SearchApis.getLinkedinService().searchSchools(searchQuery, new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                JsonObject linkedInResponse = ((JsonElement) o).getAsJsonObject();
                                if (linkedInResponse.has("school")) {
                                    JsonObject school = linkedInResponse.getAsJsonObject("school");
                                    if (school.has("resultList")) {
                                        JsonArray results = school.getAsJsonArray("resultList");

                                        // After the toast, an empty list still replaces the
                                        // adapter, which clears the old suggestions.
                                        if (results.size() == 0) {
                                            if (toast == null) {
                                                toast = Toast.makeText(GetCollegeWorkHometownActivity.this, "No results found", Toast.LENGTH_SHORT);
                                            }
                                            toast.setText("No results found");
                                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }

                                        SuggestionAdapter adapter = new SuggestionAdapter(results);
                                        resultsListView.setAdapter(adapter);
                                        findViewById(R.id.fenroza_loader_view).setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                findViewById(R.id.fenroza_loader_view).setVisibility(View.GONE);
                                FenrozaApp.showMessage(getApplicationContext(), "Could not load suggestions. Please try again.");
                            }
                        });
                    } else if (searchField.equals("WORKPLACE")) {
                        // Company search mirrors the school branch but reads company.resultList.
                        SearchApis.getLinkedinService().searchCompanies(searchQuery, new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                JsonObject linkedInResponse = ((JsonElement) o).getAsJsonObject();
                                if (linkedInResponse.has("company")) {
                                    JsonObject school = linkedInResponse.getAsJsonObject("company");
                                    if (school.has("resultList")) {
                                        JsonArray results = school.getAsJsonArray("resultList");

                                        if (results.size() == 0) {
                                            if (toast == null) {
                                                toast = Toast.makeText(GetCollegeWorkHometownActivity.this, "No results found", Toast.LENGTH_SHORT);
                                            }
                                            toast.setText("No results found");
                                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }

                                        SuggestionAdapter adapter = new SuggestionAdapter(results);
                                        resultsListView.setAdapter(adapter);
                                        findViewById(R.id.fenroza_loader_view).setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                findViewById(R.id.fenroza_loader_view).setVisibility(View.GONE);
                                FenrozaApp.showMessage(getApplicationContext(), "Could not load suggestions. Please try again.");
                            }
                        });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Runs after updateNextAction above, and prefilled text sets no selected* object, so in
        // edit mode the button stays grey until a new pick.
        if (viewType.equals("VIEW_ADD")) {
            nextIcon.setVisibility(View.VISIBLE);
            nextActionText.setText("NEXT");
        } else {
            nextIcon.setVisibility(View.GONE);
            nextActionText.setText("UPDATE");

            // An empty saved value leaves the field blank and focusable; a non-empty one is shown
            // and made non-focusable so it does not take focus on its own, while its touch
            // listener still opens the search panel.
            String nextDestination = UserPreferences.getNextDestination();
            if (!nextDestination.equals("")) {
                nextDestinationEditText.setText(nextDestination);
                nextDestinationEditText.setFocusable(false);
            }

            String previousDestination = UserPreferences.getPreviousDestination();
            if (!previousDestination.equals("")) {
                previousDestinationEditText.setText(previousDestination);
                previousDestinationEditText.setFocusable(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back works in stages: first it closes the search panel, then it leaves at once if all
        // three fields are empty, and otherwise it asks before discarding.
        if (autosuggestView.getVisibility() == View.VISIBLE) {
            autosuggestView.setVisibility(View.GONE);
            detailsView.setVisibility(View.VISIBLE);
        } else if (nextDestinationEditText.getText().toString().equals("")
                && collegeEditText.getText().toString().equals("")
                && previousDestinationEditText.getText().toString().equals("")) {
            super.onBackPressed();
        } else {
            YesNoDialog yesNoDialog = new YesNoDialog(this) {
                @Override
                public void onYesClicked() {
                    // Yes finishes without saving anything; No leaves the screen as it is.
                    finish();
                }

                @Override
                public void onNoClicked() {

                }
            };
            yesNoDialog.setIconResource(R.drawable.dialog_delete_confirmation);
            yesNoDialog.setTitle(R.string.c_event_unsaved_popup_title);
            yesNoDialog.setMessage(R.string.c_collegeWorkHomeTown_unsaved_popup_message);
            yesNoDialog.setYesText("Yes");
            yesNoDialog.setNoText("No");
            yesNoDialog.show();
        }
    }

    @Override
    public final void hideKeyboard() {
        // Any view attached to the window gives the token hideSoftInputFromWindow needs; the
        // search panel is used because it hosts the search box.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(autosuggestView.getWindowToken(), 0);
    }

    /**
     * Each prediction needs description to draw its row, and place_id and
     * structured_formatting.main_text once the action button saves it.
     */
    private void loadSuggestions(String searchQuery) {
        SearchApis.getPlacesService().autocompleteCities(searchQuery, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonObject responseJson = ((JsonElement) o).getAsJsonObject();

                // An error_message in the reply is reported as an issue, and the method still goes
                // on to read predictions.
                if (responseJson.has("error_message")) {
                    ApiClient.sendIssueReport("AUTO_COMPLETE_CITIES_API_FAIL", responseJson.toString());
                }

                JsonArray suggestionsJsonArray = responseJson.getAsJsonArray("predictions");

                // The shared toast is created on first use and only retexted afterwards.
                if (suggestionsJsonArray.size() == 0) {
                    if (toast == null) {
                        toast = Toast.makeText(GetCollegeWorkHometownActivity.this, "No results found", Toast.LENGTH_SHORT);
                    }
                    toast.setText("No results found");
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }

                // A fresh adapter per reply replaces the whole list, so older results never mix
                // with new ones.
                SuggestionAdapter adapter = new SuggestionAdapter(suggestionsJsonArray);
                resultsListView.setAdapter(adapter);
                // Hidden on both success and failure.
                findViewById(R.id.fenroza_loader_view).setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                findViewById(R.id.fenroza_loader_view).setVisibility(View.GONE);
                FenrozaApp.showMessage(getApplicationContext(), "Could not load suggestions. Please try again.");
            }
        });
    }

    private void openPreferenceSelection() {
        // Starts the preference selection screen without finishing this one, so going back from
        // there returns here.
        Intent intent = new Intent(this, PreferenceSelectionActivity.class);
        startActivity(intent);
    }

    public final void updateNextAction() {
        // Called at start and after each pick; with any pick it also hides the keyboard and shows
        // the details view before switching the button to its white-on-pink enabled look.
        if (selectedNextDestination == null && selectedPreviousDestination == null && selectedCollege == null) {
            nextActionText.setTextColor(Color.parseColor("#d1d1d1"));
            nextIcon.setImageResource(R.drawable.next_button_lightgrey);
            nextActionLayout.setBackgroundResource(R.drawable.curved_edge_f5f5f5_2dp);
        } else {
            hideKeyboard();
            detailsView.setVisibility(View.VISIBLE);
            autosuggestView.setVisibility(View.GONE);
            nextActionText.setTextColor(Color.parseColor("#ffffff"));
            nextIcon.setImageResource(R.drawable.next_button_white);
            nextActionLayout.setBackgroundResource(R.drawable.curved_edge_pink_2dp);
        }
    }

    // ListView available suggestions
    public final class SuggestionAdapter extends BaseAdapter {

        /**
         * Replaced as a whole on every search and pick rather than changed in place; an empty
         * JsonArray clears the list.
         */
        public JsonArray suggestions;

        public SuggestionAdapter(JsonArray suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Object getItem(int i) {
            return this.suggestions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, and hasStableIds is false because each new result set comes in a
            // new adapter.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            SuggestionItemView sv;

            // The list only recycles rows this adapter made, and it makes only
            // SuggestionItemViews, so the cast holds.
            if (convertView == null) {
                sv = new SuggestionItemView(GetCollegeWorkHometownActivity.this);
            } else {
                sv = (SuggestionItemView) convertView;
            }

            JsonObject oj = (JsonObject) this.getItem(i);
            sv.item = oj;
            // Visibility is reset because a recycled row may have been hidden for an earlier entry
            // without displayName.
            sv.itemView.setVisibility(View.VISIBLE);

            // The layout of a row follows searchField at draw time: place rows read description,
            // school and company rows read displayName.
            if (searchField.equals("HOMETOWN") ||
                    searchField.equals("NEXT_DESTINATION") ||
                    searchField.equals("PREVIOUS_DESTINATION")) {

                String suggestionText = oj.get("description").getAsString();
                sv.textView.setText(suggestionText);

                sv.iconView.setVisibility(View.VISIBLE);
                sv.iconView.setImageResource(R.drawable.location_icon_grey);
            } else if (searchField.equals("COLLEGE") || searchField.equals("WORKPLACE")) {
                if (oj.has("displayName")) {
                    String suggestionText = oj.get("displayName").getAsString();
                    sv.textView.setText(suggestionText);
                    sv.iconView.setVisibility(View.VISIBLE);
                    // Cleared to transparent first so a recycled row does not keep showing the
                    // previous logo while the new image loads, or when the entry has no imageUrl.
                    sv.iconView.setImageResource(R.color.transparent);
                    if (oj.has("imageUrl")) {
                        String imageUrl = oj.get("imageUrl").getAsString();
                        ImageLoader.loadImage(sv.getContext(), imageUrl, sv.iconView);
                    }
                } else {
                    // Entries without displayName are hidden but still counted by getCount, so the
                    // list can hold invisible rows.
                    sv.itemView.setVisibility(View.GONE);
                }
            }

            return sv;
        }

        final class SuggestionItemView extends LinearLayout implements View.OnClickListener {

            /**
             * The JSON shown in this row, reassigned by getView on each bind and handed to a
             * selected* field on tap.
             */
            JsonObject item;
            View itemView;
            TextView textView;
            ImageView iconView;

            public SuggestionItemView(Context context) {
                super(context);

                // Given a parent, inflate attaches the layout to this view and returns this view
                // itself, so itemView is the whole row and hiding it hides the row.
                itemView = LayoutInflater.from(context).inflate(R.layout.autosuggest_cardview, this);
                textView = itemView.findViewById(R.id.textview_autosuggest_text);
                iconView = itemView.findViewById(R.id.imageview_autosuggest_icon);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // HOMETOWN fills both destinations from one pick; NEXT_DESTINATION and
                // PREVIOUS_DESTINATION each fill only their own field.
                if (searchField.equals("HOMETOWN") || searchField.equals("NEXT_DESTINATION")) {
                    selectedNextDestination = item;
                    String suggestionText = item.get("description").getAsString();
                    nextDestinationEditText.setText(suggestionText);
                    nextDestinationSelected = true;
                }

                if (searchField.equals("HOMETOWN") || searchField.equals("PREVIOUS_DESTINATION")) {
                    selectedPreviousDestination = item;
                    String suggestionText = item.get("description").getAsString();
                    previousDestinationEditText.setText(suggestionText);
                    previousDestinationSelected = true;
                } else if (searchField.equals("COLLEGE")) {
                    // A college entry without displayName is ignored and the search panel stays
                    // open.
                    if (!item.has("displayName")) {
                        return;
                    } else {
                        selectedCollege = item;
                        String suggestionText = item.get("displayName").getAsString();
                        collegeEditText.setText(suggestionText);
                    }
                }

                // Any pick that gets here, including a WORKPLACE one that sets no field, closes
                // the search panel and refreshes the button.
                detailsView.setVisibility(View.VISIBLE);
                autosuggestView.setVisibility(View.GONE);
                hideKeyboard();
                updateNextAction();

                // Clearing the list leaves the keyboard-hide check a count of zero, so the details
                // view stays in front.
                SuggestionAdapter adapter = new SuggestionAdapter(new JsonArray());
                resultsListView.setAdapter(adapter);
            }
        }
    }
}
