/*
 * Runs a new user's onboarding screen. An optional welcome intro fades in, then the user picks a
 * topic, searches for an item or picks a photo, writes a description and submits it as a first
 * post through ApiClient. Topic choice sets the search hint and mode, typing drives live
 * suggestions and full searches through SearchRequester, and a tapped result or photo fills the
 * selected-result view and enables next. The fields selectedTopic, selectedResult, imageUrl,
 * lastSearchTopic and searching carry state between these listeners. Submitting or skipping writes
 * the same onboarding preferences and opens TabScreenActivity, and sourceState is logged whenever
 * the activity stops.
 */
package com.fenroza.app.features.mcp;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.BingPhotoAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.ImagePicker;
import com.fenroza.app.InvalidSessionEvent;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.McpResultAdapter;
import com.fenroza.app.MediaStoreAdapter;
import com.fenroza.app.ResultCategory;
import com.fenroza.app.SearchApis;
import com.fenroza.app.SearchRequester;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.SuggestionAdapter;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.datamodel.BingImageData;
import com.fenroza.app.datamodel.MCPResultItemData;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.posts.create.TopicSelectionLayout;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * showKeyboard, hideKeyboard, observeKeyboardVisibility and KeyboardVisibilityListener are used
 * here without being declared in this class, so they come through the LocationHeaderActivity
 * superclass chain.
 */
public class MCPActivity extends LocationHeaderActivity {

    /**
     * Intent extra key for showIntro. When the extra is absent, showIntro keeps its default of
     * true.
     */
    private static final String ARG_SHOW_INTRO = "ARG_SHOW_INTRO";

    /**
     * selectedTopic stays null until the first pick in topicLayout. The clear, search and submit
     * paths check it before they act.
     */
    TopicSelectionLayout topicLayout;
    Topic selectedTopic;

    /**
     * Shows the chosen search result, image-search photo or device image. Its remove button
     * returns the screen to the search state.
     */
    MCPSelectedSearchResultView selectedResultView;

    View autoSuggestContainer;
    ObservableRecyclerView autoSuggestList;

    /**
     * Stays null until the first suggestion response creates it. Every search path therefore
     * checks for null before clearing its data.
     */
    SuggestionAdapter autoSuggestAdapter;

    View searchContainer;
    ImageView clearSearchIcon;
    EditText searchInput;
    /**
     * Step label sent by onStop through logScreenState. Listeners overwrite it as the user moves
     * on: INTEREST_SELECTED, RECOMMENDING, RECOMMENDED, DESCRIBED, SUBMITTED, SKIPPED or INTEREST.
     * The initial value stays only until the first of these runs.
     */
    String sourceState = "ROSALIND";
    /**
     * Double-back exit flag. onBackPressed sets it on a first press and a Handler clears it 3000
     * ms later.
     */
    private boolean exitPending = false;

    // RecyclerView for search result cards
    View resultsContainer;
    /**
     * This one list is shared by three adapters: McpResultAdapter in a vertical linear layout, and
     * BingPhotoAdapter and MediaStoreAdapter in a 3-column grid. Each result path checks the
     * current adapter type to decide whether to update it in place or swap adapter and layout
     * manager.
     */
    ObservableRecyclerView resultsList;

    private View postActionContainer;
    private View resultDescContainer;
    /**
     * Read from resources in onCreate. The description watcher subtracts the trimmed text length
     * from it to get the remaining count shown in charCountText.
     */
    int descCharLimit;
    EditText postEditText;
    TextView charCountText;
    private int titleCharLimit;
    private TextView postActionText;
    private ImageView nextIcon;

    /**
     * Set only by a tap in McpResultAdapter, and cleared by remove or by picking a different
     * topic. While it is non-null, a description within the limit re-enables next. On submit its
     * metadata is sent for BOOKS, MOVIES and MUSIC.
     */
    MCPResultItemData selectedResult;

    /**
     * Assigned at the end of onCreate. The search listeners that call it can only fire after
     * onCreate returns.
     */
    SearchRequester searchRequester;

    /**
     * True from the moment a full search is sent until SearchRequester delivers results. While it
     * is true, the text watcher sends no suggestion request and drops any suggestion response
     * still in flight.
     */
    boolean searching = false;
    private ProgressBar progressBar;
    /**
     * Appended on Done, on Enter, on a suggestion tap, and whenever the raw text ends in a space.
     * In that last case the untrimmed text is stored, so "star " is added with its trailing space.
     */
    ArrayList<String> searchHistory = new ArrayList<>();
    /**
     * Skip button beside next. setNextEnabled toggles it, and submit hides it.
     */
    View skipMcpView;
    /**
     * Secondary skip link. A search that returns nothing shows it, and results or a topic pick
     * hide it.
     */
    View skipView;

    /**
     * URI of a device image, from the gallery grid or from onActivityResult. It is decoded to
     * base64 for uploadImage.
     */
    Uri selectedImageUri;
    /**
     * Image URL sent with the post. It comes from a successful upload response or from a tapped
     * image-search photo, and keeps its last value if a later upload fails.
     */
    String imageUrl;

    /**
     * Intro timing in milliseconds. Every message after the first waits startDelay and then fades
     * for animDuration.
     */
    long startDelay = 300;
    long animDuration = 500;

    /**
     * Set in slideIntro's start callback and cleared at its end, so calls made while a slide is
     * running return at once.
     */
    private boolean introAnimating = false;
    /**
     * 0 until the intro's height is first measured in slideIntro.
     */
    private int introHeight;

    /**
     * Set true when the share prompt finishes fading in, or when slideIntro(true) ends.
     * slideIntro(false) sets it back to false. onBackPressed reads it to choose between sliding
     * the intro and double-back exit.
     */
    private boolean introShown = false;

    /**
     * Each of these flags lets its analytics event fire at most once per activity instance.
     */
    boolean searchTracked = false;
    boolean postTracked = false;
    /**
     * Last non-empty trimmed description. Clearing the field does not reset it, so reselecting the
     * topic of the last search restores this text.
     */
    String postText;

    private boolean showIntro = true;
    /**
     * Set only when the skip button is shown at startup. setNextEnabled touches skipMcpView only
     * while it is true.
     */
    private boolean skipVisible = false;

    /**
     * Set true when an upload starts and false on every response, success or failure.
     */
    private boolean uploading;
    /**
     * Topic of the last submitted search. The topic listener compares against it to decide whether
     * to reset the search and description or restore them.
     */
    Topic lastSearchTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero resource ids turn off the window transition when this screen opens.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_mcp);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The presence check matters because getBoolean returns false for a missing key.
            // Without it, a caller that never set the extra would lose the default intro.
            if (bundle.get(ARG_SHOW_INTRO) != null) {
                showIntro = bundle.getBoolean(ARG_SHOW_INTRO);
            }
        }
        descCharLimit = getResources().getInteger(R.integer.mcp_desc_char_limit);
        titleCharLimit = getResources().getInteger(R.integer.post_title_char_limit);

        skipView = findViewById(R.id.textview_skip_mcp_sec);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This path matches the skipMcpView handler further down: mark onboarding done,
                // commit, log in, and open the tab screen.
                sourceState = "SKIPPED";

                UserPreferences.editor.putBoolean("KEY_IS_POST_CREATED", true);
                UserPreferences.editor.putBoolean("is_onboarded_rove", true);
                // commit writes the preferences synchronously, so the flags are stored before
                // markLoggedIn runs and the activity finishes.
                UserPreferences.editor.commit();
                UserPreferences.markLoggedIn();
                int keyWhichTab;
                // The landing tab is stored as a string. Any exception, such as
                // NumberFormatException for a non-numeric value, falls back to tab 0. So "2" opens
                // tab 2 and "abc" opens tab 0.
                try {
                    keyWhichTab = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                } catch (Exception e) {
                    keyWhichTab = 0;
                }
                Intent intent = new Intent(MCPActivity.this, TabScreenActivity.class);
                intent.putExtra("app_start_flag", true);
                intent.putExtra("NEW_USER_FLAG", true);
                intent.putExtra("keyWhichTab", keyWhichTab);
                startActivity(intent);


                // overridePendingTransition runs after startActivity and finish so the
                // slide-in/slide-out pair applies to this switch.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                FenrozaApp.trackEvent("MCP", "CLICK_SKIP");


            }
        });


        topicLayout = (TopicSelectionLayout) findViewById(R.id.topic_selection_layout);
        topicLayout.setOnTopicSelectedListener(new TopicSelectionLayout.TopicSelectionListener() {
            @Override
            public void onTopicSelected(final Topic topic) {
                // Hides any spinner left from a previous search once a new topic is picked.
                setLoading(false);
                skipView.setVisibility(View.GONE);
                selectedTopic = topic;
                {
                    selectedTopic = topic;
                    // Stays 0 for topics not listed here, and the hint is then left as it was.
                    int headerResId = 0;
                    if (Topic.MUSIC.equals(topic.uniqueId)) {
                        headerResId = R.string.activity_mcp_search_hint_music;
                    } else if (Topic.MOVIES.equals(topic.uniqueId)) {
                        headerResId = R.string.activity_mcp_search_hint_movies;
                    } else if (Topic.BOOKS.equals(topic.uniqueId)) {
                        headerResId = R.string.activity_mcp_search_hint_book;
                    } else if (Topic.TRAVEL.equals(topic.uniqueId)) {
                        headerResId = R.string.activity_mcp_search_hint_travel;
                    } else if (Topic.FASHION.equals(topic.uniqueId)) {
                        headerResId = R.string.activity_mcp_search_hint_fashion;
                    } else if (Topic.PHOTOGRAPHY.equals(topic.uniqueId)) {
                        headerResId = R.string.activity_mcp_search_hint_photography;
                    } else if (Topic.FOOD_DRINK.equals(topic.uniqueId)) {
                        headerResId = R.string.activity_mcp_search_hint_food;
                    } else if (Topic.AUTOMOBILES.equals(topic.uniqueId)) {
                        headerResId = R.string.activity_mcp_search_hint_automobile;
                    }
                    if (headerResId != 0) {
                        searchInput.setHint(headerResId);
                    }
                    // For music the hint is set again, and a short toast also shows that hint
                    // string.
                    if (Topic.MUSIC.equals(topic.uniqueId)) {
                        searchInput.setHint(R.string.activity_mcp_search_hint_music);
                        Toast.makeText(MCPActivity.this, headerResId, Toast.LENGTH_SHORT).show();
                    }
                }


                // Hide selected result view, and disable post button
                selectedResultView.setVisibility(View.GONE);
                setNextEnabled(false);
                searchContainer.setVisibility(View.VISIBLE);
                autoSuggestContainer.setVisibility(View.GONE);

                // Applies whenever the topic differs from the one last searched, including when
                // nothing has been searched yet. Selection, search text and description are
                // cleared. Setting the description to "" runs its watcher, which resets the count
                // but leaves postText alone.
                if (!selectedTopic.equals(lastSearchTopic)) {
                    selectedResult = null;
                    resultsContainer.setVisibility(View.GONE);
                    searchInput.setText("");
                    postEditText.setText("");
                } else {
                    // Same topic as the last search: restore the description. Show the result list
                    // unless the kept result's interest equals this topic's title, in which case
                    // show that result again.
                    postEditText.setText(postText);
                    if (selectedResult == null || !selectedTopic.title.equals(selectedResult.interest)) {
                        resultsContainer.setVisibility(View.VISIBLE);
                    } else {
                        showSelectedResult();
                        selectedResultView.bindResult(selectedResult);
                    }
                }


                // Photography skips text search. It lists device images in a 3-column grid and
                // disables the search input, which other topics re-enable below.
                if (Topic.PHOTOGRAPHY.equals(topic.uniqueId)) {
                    TextView textViewTapSelectCard = ((TextView) findViewById(R.id.textview_tap_select_card));
                    textViewTapSelectCard.setText(R.string.list_header_tap);
                    searching = false;
                    autoSuggestContainer.setVisibility(View.GONE);
                    resultsContainer.setVisibility(View.VISIBLE);
                    skipView.setVisibility(View.GONE);
                    RecyclerView.Adapter adapter = resultsList.getAdapter();
                    // The instanceof test already rejects null. An existing gallery adapter is
                    // only refreshed; any other adapter is replaced along with its layout manager.
                    if (adapter != null && adapter instanceof MediaStoreAdapter) {
                        adapter.notifyDataSetChanged();
                    } else {
                        MediaStoreAdapter mediaStoreAdapter = new MediaStoreAdapter(MCPActivity.this);
                        mediaStoreAdapter.listener = new MediaStoreAdapter.OnThumbnailClickListener() {
                            @Override
                            public void onThumbnailClick(Uri imageUri) {
                                // Order matters here. showSelectedResult enables next, then
                                // uploadImage disables it again until the upload answers. If
                                // decoding returns null, uploadImage only shows an error toast and
                                // next stays enabled.
                                sourceState = "RECOMMENDED";
                                FenrozaApp.trackEvent("MCP", "MCP_SEARCH_SELECTED");
                                selectedImageUri = imageUri;
                                selectedResultView.showLargeImage(imageUri, searchInput.getText().toString());
                                showSelectedResult();
                                uploadImage(ImagePicker.decodeToBase64(MCPActivity.this, selectedImageUri));
                            }
                        };
                        findViewById(R.id.search_result_gradient).setVisibility(View.VISIBLE);
                        resultsList.setLayoutManager(new GridLayoutManager(MCPActivity.this, 3));
                        resultsList.setHasFixedSize(true);
                        resultsList.setAdapter(mediaStoreAdapter);
                    }

                    // Scrolls back to the top because the list may still hold an earlier position.
                    resultsList.smoothScrollToPosition(0);

                    searchInput.setEnabled(false);
                } else {
                    searchInput.setEnabled(true);
                }

                sourceState = "INTEREST_SELECTED";
                FenrozaApp.trackEvent("MCP", "SELECT_INTEREST");

            }

            @Override
            public void onExpandedChanged(boolean expanded) {
                // Hides the keyboard when the topic list expands.
                if (expanded) {
                    hideKeyboard();
                }
            }
        });

        searchContainer = findViewById(R.id.search_container);
        selectedResultView = (MCPSelectedSearchResultView) findViewById(R.id.mcp_selected_result);

        resultDescContainer = findViewById(R.id.linearlayout_mcp_result_desc);

        autoSuggestContainer = findViewById(R.id.linearlayout_mcp_autosuggest);
        autoSuggestList = (ObservableRecyclerView) findViewById(R.id.listview_mcp_auto_suggest);
        autoSuggestList.setLayoutManager(new LinearLayoutManager(this));
        autoSuggestList.setNestedScrollingEnabled(false);

        resultsContainer = findViewById(R.id.linearlayout_mcp_results);
        resultsList = (ObservableRecyclerView) findViewById(R.id.listview_mcp_search_results);
        resultsList.setLayoutManager(new LinearLayoutManager(this));

        postEditText = (EditText) findViewById(R.id.edittext_mcp_post_text);

        postActionContainer = findViewById(R.id.linearlayout_mcp_post_action);
        // Next starts disabled. setNextEnabled drives it from then on.
        postActionContainer.setEnabled(false);
        postActionText = (TextView) findViewById(R.id.textview_mcp_post_action_text);
        nextIcon = (ImageView) findViewById(R.id.imageview_mcp_post_action_next_icon);

        charCountText = (TextView) findViewById(R.id.textview_mcp_result_desc_char_count);
        // The count starts at the full limit because the description is empty.
        charCountText.setText(Integer.toString(descCharLimit));

        // Submit sends the post and finishes onboarding. Only BOOKS, MOVIES and MUSIC with a
        // selected result send that result's metadata; other cases send empty strings for it. With
        // no topic selected no request is made: the spinner stops and next is disabled.
        postActionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sourceState = "SUBMITTED";
                // A disabled view does not deliver clicks, so repeated taps do nothing while the
                // request runs. No callback below re-enables next, because both callbacks finish
                // the activity.
                setNextEnabled(false);
                skipMcpView.setVisibility(View.INVISIBLE);
                // The trimmed description is sent as the post body and the trimmed search text as
                // its title.
                final String post = postEditText.getText().toString().trim();
                final String title = searchInput.getText().toString().trim();

                setLoading(true);
                HashMap<String, String> params = new HashMap<>();
                if (selectedResult != null && (Topic.BOOKS.equals(selectedTopic.uniqueId) || Topic.MOVIES.equals(selectedTopic.uniqueId) || Topic.MUSIC.equals(selectedTopic.uniqueId))) {
                    // book_author is added only when the result's interest is exactly "Books".
                    // Otherwise params goes out empty.
                    if(selectedResult.interest.equals("Books"))
                        params.put("book_author",selectedResult.description.toString());
                    ApiClient.getMainService().createPost(title, post, selectedTopic.id,
                            selectedResult.url, selectedResult.title, selectedResult.thumbNail,
                            selectedResult.source, selectedResult.id, imageUrl, params, new Callback() {
                                @Override
                                public void success(Object o, Response response) {
                                    // Only success hides the spinner and shows the toast.
                                    // Onboarding completion and navigation are the same in both
                                    // callbacks.
                                    setLoading(false);
                                    Toast.makeText(MCPActivity.this,"Shared successfully",Toast.LENGTH_LONG).show();

                                    UserPreferences.editor.putBoolean("KEY_IS_POST_CREATED", true);
                                    UserPreferences.editor.putBoolean("is_onboarded_rove", true);
                                    UserPreferences.editor.commit();
                                    UserPreferences.markLoggedIn();
                                    int keyWhichTab;
                                    try {
                                        keyWhichTab = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                                    } catch (Exception e) {
                                        keyWhichTab = 0;
                                    }
                                    Intent intent = new Intent(MCPActivity.this, TabScreenActivity.class);
                                    intent.putExtra("app_start_flag", true);
                                    intent.putExtra("NEW_USER_FLAG", true);
                                    intent.putExtra("keyWhichTab", keyWhichTab);
                                    startActivity(intent);


                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {

                                    // A failed post still marks onboarding complete and opens the
                                    // tab screen, so the user is never held on this screen by a
                                    // request error.
                                    UserPreferences.editor.putBoolean("KEY_IS_POST_CREATED", true);
                                    UserPreferences.editor.putBoolean("is_onboarded_rove", true);
                                    UserPreferences.editor.commit();
                                    UserPreferences.markLoggedIn();
                                    int keyWhichTab;
                                    try {
                                        keyWhichTab = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                                    } catch (Exception e) {
                                        keyWhichTab = 0;
                                    }
                                    Intent intent = new Intent(MCPActivity.this, TabScreenActivity.class);
                                    intent.putExtra("app_start_flag", true);
                                    intent.putExtra("NEW_USER_FLAG", true);
                                    intent.putExtra("keyWhichTab", keyWhichTab);
                                    startActivity(intent);


                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            });
                } else if (selectedTopic != null) {

                    // The URL, title, thumbnail, source and id slots go out as empty strings.
                    // imageUrl may still hold an uploaded or tapped photo URL, or null if none was
                    // chosen.
                    ApiClient.getMainService().createPost(title, post, selectedTopic.id,
                            "", "", "", "", "", imageUrl, params
                            , new Callback() {
                                @Override
                                public void success(Object o, Response response) {
                                    setLoading(false);
                                    Toast.makeText(MCPActivity.this,"Shared successfully",Toast.LENGTH_LONG).show();

                                    UserPreferences.editor.putBoolean("KEY_IS_POST_CREATED", true);
                                    UserPreferences.editor.putBoolean("is_onboarded_rove", true);
                                    UserPreferences.editor.commit();
                                    UserPreferences.markLoggedIn();
                                    int keyWhichTab;
                                    try {
                                        keyWhichTab = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                                    } catch (Exception e) {
                                        keyWhichTab = 0;
                                    }
                                    Intent intent = new Intent(MCPActivity.this, TabScreenActivity.class);
                                    intent.putExtra("app_start_flag", true);
                                    intent.putExtra("NEW_USER_FLAG", true);
                                    intent.putExtra("keyWhichTab", keyWhichTab);
                                    startActivity(intent);


                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {

                                    UserPreferences.editor.putBoolean("KEY_IS_POST_CREATED", true);
                                    UserPreferences.editor.putBoolean("is_onboarded_rove", true);
                                    UserPreferences.editor.commit();
                                    UserPreferences.markLoggedIn();
                                    int keyWhichTab;
                                    try {
                                        keyWhichTab = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                                    } catch (Exception e) {
                                        keyWhichTab = 0;
                                    }
                                    Intent intent = new Intent(MCPActivity.this, TabScreenActivity.class);
                                    intent.putExtra("app_start_flag", true);
                                    intent.putExtra("NEW_USER_FLAG", true);
                                    intent.putExtra("keyWhichTab", keyWhichTab);
                                    startActivity(intent);


                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                                }
                            });
                } else {
                    // With no topic picked no request is made, so the spinner is cleared and next
                    // stays disabled.
                    setLoading(false);
                    setNextEnabled(false);
                }
                FenrozaApp.trackEvent("MCP", "CLICK_SUBMIT");

            }
        });
        selectedResultView.setOnRemoveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the result hides the selected view and shows the search field and the
                // last result list again, with next disabled.
                selectedResult = null;
                searchContainer.setVisibility(View.VISIBLE);
                selectedResultView.setVisibility(View.GONE);
                setNextEnabled(false);
                resultsContainer.setVisibility(View.VISIBLE);
                FenrozaApp.trackEvent("MCP", "REMOVE_SELECTED_RESULT");
                hideKeyboard();
            }
        });

        postEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the description keyboard only closes the keyboard and consumes the
                // action. Other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                } else {
                    return false;
                }
            }
        });

        postEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts trimmed text, so whitespace-only input gives 0 and changes neither
                // sourceState nor postText.
                String text = editable.toString().trim();
                int charLength = text.length();
                if (charLength > 0) {
                    sourceState = "DESCRIBED";
                    if (!postTracked) {
                        postTracked = true;
                        FenrozaApp.trackEvent("MCP", "ENTERED_POST_TEXT");
                    }
                    postText = text;
                }
                // For example, with a limit of 140 and 150 characters, 140 - 150 = -10 is shown in
                // red and next is disabled. Once back within the limit, next returns only when a
                // search result is selected; photo picks keep whatever state upload left.
                int charLeft = descCharLimit - charLength;
                charCountText.setText(Integer.toString(charLeft));
                if (charLeft < 0) {
                    charCountText.setTextColor(Color.RED);
                    setNextEnabled(false);
                } else {
                    charCountText.setTextColor(Color.parseColor("#888888"));
                    if (selectedResult != null) {
                        setNextEnabled(true);
                    }
                }
            }
        });

        findViewById(R.id.clear_result_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a topic. It empties the search field, hides the results and reopens the
                // keyboard.
                if (selectedTopic != null) {
                    showKeyboard(searchInput);
                    searchInput.setText("");
                    resultsContainer.setVisibility(View.GONE);
                }
            }
        });

        ApiClient.getMainService().getTopics(new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                // Topics are passed to topicLayout only when ApiClient.checkStatusPass accepts the
                // response. Each array element is read as a JsonObject for the Topic constructor,
                // and a network failure leaves the topic list empty.
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray topics = apiResponse.getAsJsonObject().getAsJsonArray("topics");
                    List<Topic> list = new ArrayList<Topic>();
                    for (int i = 0; i < topics.size(); i++) {
                        list.add(new Topic((JsonObject) topics.get(i)));
                    }
                    topicLayout.setTopics(list);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });

        observeKeyboardVisibility(findViewById(R.id.root_view), new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                // While the keyboard is up and the description has focus, the topic info is
                // hidden. Any other keyboard change shows it again.
                if (keyboardVisible && postEditText.isFocused()) {
                    findViewById(R.id.topic_info_container).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.topic_info_container).setVisibility(View.VISIBLE);
                }
            }
        });

        if (showIntro) {

            final TextView welcomeText = (TextView) findViewById(R.id.welcome_fenroza);

            final CircularImageView userPicture = (CircularImageView) findViewById(R.id.fragment_feed_user_picture);
            userPicture.setBorderWidth(2);
            // first_name fills the welcome string. facebook_id builds a square 150x150 profile
            // picture URL that is loaded and cached.
            HashMap<String, Object> objects = UserPreferences.getUserInfo();
            welcomeText.setText(getString(R.string.welcome_fenroza, (String) objects.get("first_name")));
            String faceboodId = (String) objects.get("facebook_id");

            // Any exception while building or loading the picture is swallowed, so the intro goes
            // on without the picture.
            try {
                final String defaultfbProfileUrl = "https://graph.facebook.com/"
                        + faceboodId
                        + "/picture?type=square&width=150&height=150";
                ImageLoader.loadImage(this, defaultfbProfileUrl, userPicture, new com.fenroza.app.ImageLoadCallback() {
                    @Override
                    public void onSuccess() {
                        // A loaded picture drops to alpha 0.2, then fades linearly to full opacity
                        // over 500 ms.
                        userPicture.setAlpha(0.2f);
                        userPicture.animate().setInterpolator(new LinearInterpolator()).alpha(1.0f).setDuration(500);
                    }

                    @Override
                    public void onError() {

                    }
                });
                UserPreferences.cacheProfilePicture(defaultfbProfileUrl);
            }catch (Exception e){}

            // All intro views start invisible. Each becomes visible only when its own fade starts.
            findViewById(R.id.welcome_msg_1).setVisibility(View.INVISIBLE);
            findViewById(R.id.welcome_msg_2).setVisibility(View.INVISIBLE);
            findViewById(R.id.welcome_msg_3).setVisibility(View.INVISIBLE);
            findViewById(R.id.linearlayout_share_something).setVisibility(View.INVISIBLE);

            // Intro messages fade in one after another
            final View welcomeMsg1 = findViewById(R.id.welcome_msg_1);
            // This click handler only tracks. When the chain ends it is replaced by the listener
            // that leaves the intro.
            welcomeMsg1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FenrozaApp.trackEvent("FENROZA_INTRO", "CLICK_SHARE");
                }
            });
            // The fades are chained: each onAnimationEnd starts the next. With the defaults,
            // message 1 fades from 1000 to 1500 ms, message 2 from 1800 to 2300, message 3 from
            // 2600 to 3100, and the share prompt from 3400 to 3900.
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(welcomeMsg1, "alpha", 0f, 1f).setDuration(animDuration);
            anim1.setInterpolator(new AccelerateDecelerateInterpolator());
            anim1.setStartDelay(1000);


            anim1.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    welcomeMsg1.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    final View welcomeMsg2 = findViewById(R.id.welcome_msg_2);
                    welcomeMsg2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FenrozaApp.trackEvent("FENROZA_INTRO", "CLICK_SEE");
                        }
                    });
                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(welcomeMsg2, "alpha", 0f, 1f).setDuration(animDuration);
                    anim2.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim2.setStartDelay(startDelay);
                    anim2.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            welcomeMsg2.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            final View welcomeMsg3 = findViewById(R.id.welcome_msg_3);
                            welcomeMsg3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FenrozaApp.trackEvent("FENROZA_INTRO", "CLICK_MEET");
                                }
                            });
                            ObjectAnimator anim3 = ObjectAnimator.ofFloat(welcomeMsg3, "alpha", 0f, 1f).setDuration(animDuration);
                            anim3.setInterpolator(new AccelerateDecelerateInterpolator());
                            anim3.setStartDelay(startDelay);
                            anim3.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    welcomeMsg3.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    View shareSomethingView = findViewById(R.id.linearlayout_share_something);
                                    // If the KEY_SHOW_MCP preference is true, the intro slides
                                    // away to reveal topic search. Otherwise onboarding finishes
                                    // at once, with the same preferences and tab-screen launch as
                                    // skip.
                                    View.OnClickListener intentClickListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if(UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_MCP",false)) {
                                                sourceState = "INTEREST";
                                                slideIntro(true);
                                            }else{
                                                UserPreferences.editor.putBoolean("KEY_IS_POST_CREATED", true);
                                                UserPreferences.editor.putBoolean("is_onboarded_rove", true);
                                                UserPreferences.editor.commit();
                                                UserPreferences.markLoggedIn();
                                                int keyWhichTab;
                                                try {
                                                    keyWhichTab = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                                                } catch (Exception e) {
                                                    keyWhichTab = 0;
                                                }
                                                Intent intent = new Intent(MCPActivity.this, TabScreenActivity.class);
                                                intent.putExtra("app_start_flag", true);
                                                intent.putExtra("NEW_USER_FLAG", true);
                                                intent.putExtra("keyWhichTab", keyWhichTab);
                                                startActivity(intent);


                                                finish();
                                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                            }
                                        }
                                    };
                                    // All four intro views get this listener, replacing the
                                    // earlier tracking-only listeners on the messages.
                                    shareSomethingView.setOnClickListener(intentClickListener);
                                    welcomeMsg1.setOnClickListener(intentClickListener);
                                    findViewById(R.id.welcome_msg_2).setOnClickListener(intentClickListener);
                                    findViewById(R.id.welcome_msg_3).setOnClickListener(intentClickListener);

                                    ObjectAnimator animSS = ObjectAnimator.ofFloat(shareSomethingView,
                                            "alpha", 0f, 1f).setDuration(animDuration);
                                    animSS.setInterpolator(new AccelerateDecelerateInterpolator());
                                    animSS.setStartDelay(startDelay);
                                    animSS.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            findViewById(R.id.linearlayout_share_something).
                                                    setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // From here a back press slides the intro instead of
                                            // starting double-back exit.
                                            introShown = true;

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    animSS.start();

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            anim3.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    anim2.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });




            anim1.start();
        } else {
            findViewById(R.id.linearlayout_fenroza_intro).setVisibility(View.GONE);
        }

        searchInput = (EditText) findViewById(R.id.edittext_search);
        clearSearchIcon = (ImageView) findViewById(R.id.clear_search_action);
        // Setting "" runs the text watcher below. That hides the clear icon and the suggestions,
        // and returns before next is touched.
        searchInput.setText("");
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent key) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // The query goes into history even when it is too short to search. A search
                    // needs at least 3 trimmed characters and a picked topic, and picks its
                    // category from the topic title, with any other title using the BING category.
                    searchHistory.add(searchInput.getText().toString().trim());
                    // The length check trims again, so "  ab " counts as 2 and searches nothing,
                    // although it was still added to history.
                    String searchText = searchInput.getText().toString().trim();
                    if (searchText.trim().length() >= 3 && selectedTopic != null) {
                        // Recorded so that picking this topic again restores the search state
                        // instead of resetting it.
                        lastSearchTopic = selectedTopic;
                        FenrozaApp.trackEvent("MCP", "MCP_SEARCH");
                        // searching is set before the text is rewritten. Rewriting runs the text
                        // watcher, which then skips the suggestion request. It still enables next
                        // when the trimmed query has more than 3 characters.
                        searching = true;
                        if (autoSuggestAdapter != null) {
                            autoSuggestAdapter.updateData(new JsonArray(), "");
                            autoSuggestAdapter.notifyDataSetChanged();
                        }
                        autoSuggestContainer.setVisibility(View.GONE);
                        searchInput.setText(searchText);
                        hideKeyboard();
                        if (selectedTopic != null) {
                            // The switch compares the topic's display title, not its uniqueId:
                            // only "Books", "Movies" and "Music" get their own categories. The
                            // spinner shows until a SearchRequester result callback calls
                            // setLoading(false).
                            switch (selectedTopic.title) {
                                case "Books": {
                                    searchRequester.search(searchText, ResultCategory.BOOKS);
                                    break;
                                }
                                case "Movies": {
                                    searchRequester.search(searchText, ResultCategory.MOVIE);
                                    break;
                                }
                                case "Music": {
                                    searchRequester.search(searchText, ResultCategory.MUSIC);
                                    break;
                                }
                                default: {
                                    searchRequester.search(searchText, ResultCategory.BING);
                                    setLoading(true);
                                    break;
                                }
                            }
                        }
                        setLoading(true);
                    }
                    // Done is consumed even when no search runs, so a too-short query doesn't fall
                    // through to default IME handling.
                    return true;
                }
                return false;
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter is handled on ACTION_DOWN only, so one key press runs one search. This is
                // the same search flow as the Done action above.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchHistory.add(searchInput.getText().toString().trim());
                    String searchText = searchInput.getText().toString().trim();
                    if (searchText.trim().length() >= 3 && selectedTopic != null) {
                        lastSearchTopic = selectedTopic;
                        FenrozaApp.trackEvent("MCP", "MCP_SEARCH");
                        searching = true;
                        if (autoSuggestAdapter != null) {
                            autoSuggestAdapter.updateData(new JsonArray(), "");
                            autoSuggestAdapter.notifyDataSetChanged();
                        }
                        autoSuggestContainer.setVisibility(View.GONE);
                        searchInput.setText(searchText);
                        hideKeyboard();
                        if (selectedTopic != null) {
                            switch (selectedTopic.title) {
                                case "Books": {
                                    searchRequester.search(searchText, ResultCategory.BOOKS);
                                    break;
                                }
                                case "Movies": {
                                    searchRequester.search(searchText, ResultCategory.MOVIE);
                                    break;
                                }
                                case "Music": {
                                    searchRequester.search(searchText, ResultCategory.MUSIC);
                                    break;
                                }
                                default: {
                                    searchRequester.search(searchText, ResultCategory.BING);
                                    setLoading(true);
                                    break;
                                }
                            }
                        }
                        setLoading(true);
                    }
                    return true;
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    sourceState = "RECOMMENDING";
                    // Untrimmed text ending in a space is recorded as a finished word, e.g. "star
                    // wars " adds "star wars ".
                    if (' ' == editable.charAt(editable.length()  - 1)) {
                        searchHistory.add(editable.toString());
                    }
                }
                final String query = editable.toString().trim();
                final int queryLength = query.length();
                if (queryLength > 0 && !searchTracked) {
                    searchTracked = true;
                    FenrozaApp.trackEvent("MCP", "ENTERED_SEARCH_TEXT");
                }
                // The clear icon shows whenever trimmed text is non-empty.
                clearSearchIcon.setVisibility(queryLength  > 0 ? View.VISIBLE : View.GONE);
                // Below 3 trimmed characters the suggestions are hidden and the method returns
                // early, so next keeps its previous state.
                if (queryLength < 3) {
                    autoSuggestContainer.setVisibility(View.GONE);
                    return;
                }
                if(!searching)
                SearchApis.getSuggestService().textSearchPlaces(query, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        JsonElement jsonResponse = (JsonElement) o;
                        try {
                            // Rechecked because a full search can start while this request is in
                            // flight. A late response must not cover the results.
                            if (searching) return;
                            // The suggestion list is element 1 of the top-level JSON array. Any
                            // other shape throws, and the catch reports it through
                            // sendIssueReport.
                            JsonArray data = (JsonArray) jsonResponse.getAsJsonArray().get(1);
                            autoSuggestContainer.setVisibility(View.VISIBLE);
                            resultsContainer.setVisibility(View.GONE);
                            // The first response creates the adapter with its click handler. Later
                            // responses only swap in the new data and query.
                            autoSuggestAdapter = (SuggestionAdapter) autoSuggestList.getAdapter();
                            if (autoSuggestAdapter == null) {
                                autoSuggestAdapter = new SuggestionAdapter(MCPActivity.this, query, data, new SuggestionAdapter.OnSuggestionClickListener() {
                                    @Override
                                    public void onSuggestionClick(String title, Integer index) {
                                        // Records both the typed text and the chosen suggestion,
                                        // then runs the same search flow as Done with the
                                        // suggestion title as the query.
                                        searchHistory.add(searchInput.getText().toString());
                                        searchHistory.add(title);
                                        String searchText = title;
                                        if (searchText.trim().length() >= 3 && selectedTopic != null) {
                                            lastSearchTopic = selectedTopic;
                                            FenrozaApp.trackEvent("MCP", "MCP_SEARCH");
                                            searching = true;
                                            if (autoSuggestAdapter != null) {
                                                autoSuggestAdapter.updateData(new JsonArray(), "");
                                                autoSuggestAdapter.notifyDataSetChanged();
                                            }
                                            autoSuggestContainer.setVisibility(View.GONE);
                                            searchInput.setText(searchText);
                                            hideKeyboard();
                                            if (selectedTopic != null) {
                                                switch (selectedTopic.title) {
                                                    case "Books": {
                                                        searchRequester.search(searchText, ResultCategory.BOOKS);
                                                        break;
                                                    }
                                                    case "Movies": {
                                                        searchRequester.search(searchText, ResultCategory.MOVIE);
                                                        break;
                                                    }
                                                    case "Music": {
                                                        searchRequester.search(searchText, ResultCategory.MUSIC);
                                                        break;
                                                    }
                                                    default: {
                                                        searchRequester.search(searchText, ResultCategory.BING);
                                                        setLoading(true);
                                                        break;
                                                    }
                                                }
                                            }
                                            setLoading(true);
                                        }
                                    }
                                });
                                autoSuggestList.setAdapter(autoSuggestAdapter);
                            } else {
                                autoSuggestAdapter.updateData(data, query);
                                autoSuggestAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            ApiClient.sendIssueReport("MCP_AUTO_COMPLETE_FAIL", e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // A failed suggestion request just hides the list. The typed text is kept.
                        autoSuggestContainer.setVisibility(View.GONE);
                    }
                });
                // Next is enabled above 3 trimmed characters: "abc" gives false, "abcd" gives
                // true. This runs even while a search is pending.
                setNextEnabled(queryLength > 3);
            }
        });
        clearSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resulting empty text runs the watcher, which hides the clear icon and the
                // suggestions.
                searchInput.setText("");
            }
        });
        showKeyboard(searchInput);
        boolean isSkipVisible = UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_MCP_SKIP",true);
        skipMcpView = findViewById(R.id.textview_skip_mcp);
        Long sessionCount = UserPreferences.getSessionCount();
        // The skip button shows if the preference is unset or true, or once the session count
        // passes 1. With the preference false and a count of 1 it stays hidden; with a count of 2
        // it shows.
        if (isSkipVisible || sessionCount.intValue() > 1) {
            skipVisible = true;
            skipMcpView.setVisibility(View.VISIBLE);
            skipMcpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same onboarding completion as the secondary skip link, tracked as
                    // CLICK_SKIP.
                    sourceState = "SKIPPED";
                    UserPreferences.editor.putBoolean("KEY_IS_POST_CREATED", true);
                    UserPreferences.editor.putBoolean("is_onboarded_rove", true);
                    UserPreferences.editor.commit();
                    UserPreferences.markLoggedIn();
                    int keyWhichTab;
                    try {
                        keyWhichTab = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                    } catch (Exception e) {
                        keyWhichTab = 0;
                    }
                    Intent intent = new Intent(MCPActivity.this, TabScreenActivity.class);
                    intent.putExtra("app_start_flag", true);
                    intent.putExtra("NEW_USER_FLAG", true);
                    intent.putExtra("keyWhichTab", keyWhichTab);
                    startActivity(intent);


                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    FenrozaApp.trackEvent("MCP", "CLICK_SKIP");
                }
            });
        } else {
            skipMcpView.setVisibility(View.GONE);
        }

        // Initial layout: only the search field is visible until a topic, a suggestion or a result
        // changes it.
        resultsContainer.setVisibility(View.GONE);
        autoSuggestContainer.setVisibility(View.GONE);
        searchContainer.setVisibility(View.VISIBLE);

        showKeyboard(searchInput);

        ApiClient.getMainService().fetchStatus(new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                apiResponse.getAsJsonObject();
                ApiClient.checkStatusPass(apiResponse, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
        searchRequester = new SearchRequester(new SearchRequester.SearchResultCallback() {
            @Override
            public void onMcpResults(List<MCPResultItemData> results) {
                TextView textViewTapSelectCard = ((TextView) findViewById(R.id.textview_tap_select_card));

                // An empty result list shows the no-results header and the secondary skip link.
                // Otherwise the tap-to-select header shows.
                if (results.size() > 0) {
                    skipView.setVisibility(View.GONE);
                    textViewTapSelectCard.setText(R.string.list_header_tap);
                } else {
                    skipView.setVisibility(View.VISIBLE);
                    textViewTapSelectCard.setText(R.string.list_header_no_results);
                }
                // Clearing searching lets suggestion requests run again on the next edit.
                searching = false;
                autoSuggestContainer.setVisibility(View.GONE);
                resultsContainer.setVisibility(View.VISIBLE);
                RecyclerView.Adapter viewAdapter = resultsList.getAdapter();
                // An existing McpResultAdapter just gets the new items. Coming from a photo grid,
                // the adapter and layout manager are replaced with a vertical list and the
                // gradient is hidden.
                if (viewAdapter != null && viewAdapter instanceof McpResultAdapter) {
                    ((McpResultAdapter) viewAdapter).setItems(results);
                } else {
                    McpResultAdapter adapter = new McpResultAdapter(MCPActivity.this, results);
                    adapter.itemClickListener = new McpResultAdapter.McpItemClickListener() {
                        @Override
                        public void onItemClick(MCPResultItemData result) {
                            // Shows the selected view, which enables next, before storing and
                            // binding the result.
                            sourceState = "RECOMMENDED";
                            FenrozaApp.trackEvent("MCP", "MCP_SEARCH_SELECTED");
                            showSelectedResult();
                            selectedResult = result;
                            selectedResultView.bindResult(result);
                        }
                    };
                    findViewById(R.id.search_result_gradient).setVisibility(View.GONE);
                    resultsList.setLayoutManager(new LinearLayoutManager(MCPActivity.this, LinearLayoutManager.VERTICAL, false));
                    resultsList.setAdapter(adapter);
                }
                resultsList.smoothScrollToPosition(0);
                setLoading(false);
            }

            @Override
            public void onImageResults(List<BingImageData> photos) {
                TextView textViewTapSelectCard = ((TextView) findViewById(R.id.textview_tap_select_card));

                if (photos.size() > 0) {
                    textViewTapSelectCard.setText(R.string.list_header_tap);
                    skipView.setVisibility(View.GONE);
                } else {
                    skipView.setVisibility(View.VISIBLE);
                    textViewTapSelectCard.setText(R.string.list_header_no_results);
                }

                searching = false;
                autoSuggestContainer.setVisibility(View.GONE);
                resultsContainer.setVisibility(View.VISIBLE);
                RecyclerView.Adapter viewAdapter = resultsList.getAdapter();
                // Same reuse rule as the list path, but for BingPhotoAdapter in a 3-column grid
                // with the gradient shown.
                if (viewAdapter != null && viewAdapter instanceof BingPhotoAdapter) {
                    ((BingPhotoAdapter) viewAdapter).updatePhotos(photos);
                } else {
                    BingPhotoAdapter adapter = new BingPhotoAdapter(MCPActivity.this, photos);
                    adapter.listener = new BingPhotoAdapter.OnPhotoClickListener() {
                        @Override
                        public void onPhotoClick(BingImageData photo) {
                            // A tapped photo is used as is: its URL goes straight into imageUrl
                            // for the post, with no upload.
                            sourceState = "RECOMMENDED";
                            FenrozaApp.trackEvent("MCP", "MCP_IMAGE_SEARCH_SELECTED");
                            showSelectedResult();

                            imageUrl = photo.imageurl;
                            selectedResultView.bindPhotoResult(photo);
                        }
                    };
                    findViewById(R.id.search_result_gradient).setVisibility(View.VISIBLE);
                    resultsList.setLayoutManager(new GridLayoutManager(MCPActivity.this, 3));
                    resultsList.setHasFixedSize(true);

                    resultsList.setAdapter(adapter);
                }
                resultsList.smoothScrollToPosition(0);
                setLoading(false);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, including when the app only goes to the background, so one visit can
        // log several states. Both responses are ignored.
        ApiClient.getMainService().logScreenState("MCP", sourceState, new Callback() {
            @Override
            public void success(Object o, Response response) {

            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 71 is handled. ImagePicker reads the image URI from
        // its data.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 71) {
                selectedImageUri = ImagePicker.getImageUriFromResult(this, data);
                // Check if external storage read permission is needed, and request it if so
                boolean permissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && ImagePicker.isUriUnreadable(this, selectedImageUri);
                if (permissionNeeded) {
                    // Request the permission instead of showing the image.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                } else {
                    // Passes the current search text along with the image, then follows the same
                    // show-then-upload order as a gallery thumbnail tap.
                    selectedResultView.showLargeImage(selectedImageUri, searchInput.getText().toString());
                    showSelectedResult();
                    uploadImage(ImagePicker.decodeToBase64(this, selectedImageUri));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the intro is slid away, back brings it back instead of exiting.
        if (introShown) {
            slideIntro(false);
        } else {

            // First press: show the toast and arm exitPending. A second press within 3000 ms sends
            // the task to the background and finishes this activity.
            final Toast toast = Toast.makeText(this, R.string.doubleback_exit_message, Toast.LENGTH_SHORT);

            if (exitPending) {
                toast.cancel();
                moveTaskToBack(true);
                finish();
                return;
            }
            exitPending = true;
            toast.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 3000);
        }
    }

    // Slides the intro out (accepted) or back in, moving the MCP layout along with it
    final void slideIntro(final boolean accepted) {
        // Returns at once while a slide is running, so overlapping animations cannot fight over
        // the translations.
        if (introAnimating) return;
        final View introView = findViewById(R.id.linearlayout_fenroza_intro);
        final View mcpView = findViewById(R.id.linearlayout_mcp);
        if (introHeight == 0) {
            introHeight = introView.getHeight();
        }
        // Animates progress from 0 to 1 over 400 ms. The update listener maps progress to
        // translations in pixels.
        ValueAnimator introAnim = ValueAnimator.ofFloat(0, 1).setDuration(400);
        introAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        introAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = ((Float) valueAnimator.getAnimatedValue());
                if (accepted) {
                    // With introHeight 600 and progress 0.5, accepting moves the intro to -300 and
                    // the search layout to 150. At progress 1 they reach -600 and 0. Sliding back
                    // moves the intro from -600 to 0 and leaves the search layout where it is.
                    introView.setTranslationY(-progress * introHeight);
                } else {
                    introView.setTranslationY(-(1 - progress) * introHeight);
                }


                if (accepted) {
                    mcpView.setTranslationY((1 - progress) * introHeight / 2);
                }
            }
        });

        introAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                introAnimating = true;
                // Made visible at the start so the slide back in can be seen. On accept it is set
                // GONE only at the end.
                if (!accepted) {
                    introView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                introAnimating = false;
                if (accepted) {
                    introView.setVisibility(View.GONE);
                }
                // Records which way the last slide went, for onBackPressed.
                introShown = accepted;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        introAnim.start();
        // Shows the search field's cursor after the intro has been dismissed or restored.
        searchInput.setCursorVisible(true);
    }

    final void setNextEnabled(boolean enabled) {
        // Enabling the container is what lets clicks reach the submit listener. Colours, icon and
        // background only show the state.
        postActionContainer.setEnabled(enabled);
        if (enabled) {
            postActionText.setTextColor(Color.parseColor("#ffffff"));
            nextIcon.setImageResource(R.drawable.next_button_white);
            postActionContainer.setBackgroundResource(R.drawable.curved_edge_pink_2dp);
        } else {
            postActionText.setTextColor(Color.parseColor("#d1d1d1"));
            nextIcon.setImageResource(R.drawable.next_button_lightgrey);
            postActionContainer.setBackgroundResource(R.drawable.curved_edge_f5f5f5_2dp);
        }
        // When the skip button is in use, it is swapped with next. INVISIBLE keeps its layout
        // space, so the row does not shift.
        if (skipVisible)
            if (enabled) {
                skipMcpView.setVisibility(View.INVISIBLE);
            } else {
                skipMcpView.setVisibility(View.VISIBLE);
            }
    }

    final void showSelectedResult() {
        // Switches from searching to describing: lists and search field are hidden and next is
        // enabled. Focusing the description also makes the keyboard listener hide the topic info.
        resultsContainer.setVisibility(View.GONE);
        autoSuggestContainer.setVisibility(View.GONE);
        searchContainer.setVisibility(View.GONE);
        selectedResultView.setVisibility(View.VISIBLE);
        setNextEnabled(true);
        postEditText.requestFocus();
        showKeyboard(postEditText);
    }

    final void setLoading(boolean isLoading) {
        // The progress bar is found and styled on first use only, then reused.
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            ViewUtils.styleProgressBar(this, progressBar);
        }
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void uploadImage(String b64String) {
        // A failed decode gives null. Only a toast is shown, and next and imageUrl keep their
        // current values.
        if (b64String == null) {
            Toast.makeText(this, R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        uploading = true;
        // Next is disabled while uploading, and every response enables it again. This lets the
        // user submit even when the upload failed, keeping any earlier imageUrl.
        setNextEnabled(false);
        // Upload file to backend, get URL and set it
        ApiClient.getMainService().uploadImage("POST", b64String, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                // Only a response that passes ApiClient.checkStatusPass replaces imageUrl, with
                // its "image_url" string.
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    uploading = false;
                    JsonObject mainObject = apiResponse.getAsJsonObject();
                    imageUrl = mainObject.get("image_url").getAsString();
                    setNextEnabled(true);
                } else {
                    uploading = false;
                    Toast.makeText(MCPActivity.this, R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
                    setNextEnabled(true);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                uploading = false;
                // The toast shows the error's own text after a fixed prefix.
                Toast.makeText(MCPActivity.this, "failed + " + retrofitError.toString(), Toast.LENGTH_SHORT).show();
                setNextEnabled(true);
            }
        });
    }

    /**
     * EventBus calls this with an InvalidSessionEvent while this instance is registered. It logs
     * the user out through UserPreferences.
     */
    @Subscribe
    public void invalidSessionEvent(InvalidSessionEvent event) {
        UserPreferences.logout(this);
    }


}
