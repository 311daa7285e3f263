/*
 * Builds and submits a recommendation post. The user picks a topic, types a title that drives web
 * suggestions and a topic-specific search, selects a result card or uploads an image, writes
 * details with user mentions, may tag a location, and chooses who sees the post. loadIntentExtras
 * binds the views and listeners and picks one of three modes: create, edit (argPostId) or repost
 * (argPostId with isRepost). For edit and repost it first loads the existing post from the server.
 * Most state changes end in updateSubmitButtons, which recomputes the character counters and the
 * look of the post buttons. submitPost validates again on its own and sends one of three requests.
 */
package com.fenroza.app.features.posts.create;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.AppPreferences;
import com.fenroza.app.ApiClient;
import com.fenroza.app.BingPhotoAdapter;
import com.fenroza.app.CommunityRulesDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.ImagePicker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.fenroza.app.LatLngHolder;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.LocationSelectorView;
import com.fenroza.app.McpResultAdapter;
import com.fenroza.app.Mention;
import com.fenroza.app.NavigationIntents;
import com.fenroza.app.PaginatedScrollListener;
import com.fenroza.app.PlaceEvent;
import com.fenroza.app.PostType;
import com.fenroza.app.ResultCategory;
import com.fenroza.app.SearchApis;
import com.fenroza.app.SearchRequester;
import com.fenroza.app.StaticMapLoader;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.SuggestionAdapter;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.TopicMeetGroup;
import com.fenroza.app.TopicMeetPair;
import com.fenroza.app.TopicSuggestionItem;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.YesNoDialog;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.fragment.HeaderFragment;
import com.fenroza.app.custom.mention.MentionEditText;
import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.MonitoringEditText;
import com.fenroza.app.datamodel.BingImageData;
import com.fenroza.app.datamodel.GooglePlaceData;
import com.fenroza.app.datamodel.MCPResultItemData;
import com.fenroza.app.datamodel.Place;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.events.create.AddressService;
import com.fenroza.app.features.events.create.LocationPickerActivity;
import com.fenroza.app.features.mcp.SelectedSearchResultView;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.google.android.gms.maps.model.LatLng;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreatePostRecoActivity extends LocationHeaderActivity implements View.OnClickListener {

    /**
     * This only ever turns true. loadIntentExtras sets it when the extra is true and never resets
     * it, so a later intent without the flag stays in repost mode.
     */
    Boolean isRepost = false;
    String entryPoint = "";
    /**
     * When non-null, CreatePostCallback returns to the caller after a successful create instead of
     * opening the post detail screen.
     */
    String callingContext;
    MonitoringEditText titleEditText;
    MentionEditText descriptionEditText;
    TextView descriptionCharCount;
    TextView titleCharCount;
    View autoSuggestContainer;
    ObservableRecyclerView autoSuggestList;
    SearchRequester mcpSearchManager;
    View searchProgress;
    /**
     * Read from the stored user info when the activity is constructed. It caps the details field
     * through its input filter, the details counter and submitPost's length check.
     */
    int descriptionCharLimit = (int) UserPreferences.getUserInfo().get("character_limit_post");
    String userId;
    String postId;
    String postText;
    String postTitle;
    float density;
    boolean isEditingExistingPost;
    String hashTag;
    Button postButton;
    Button keyboardPostButton;
    ProgressBar postProgressBar;
    ProgressBar keyboardProgressBar;
    TopicSubSelectionLayout topicSelectionLayout;
    Topic topic;
    /**
     * The image URL that submitPost sends. It is filled by a finished upload, a picked image
     * search result, a business place image, a repost of an image post or the argPostImage extra.
     * An empty string means the post has no image.
     */
    String imageUrl = "";
    boolean isUploadingImage;
    /**
     * The topic of the last search that ran. selectTopic compares the chosen topic with it to
     * decide whether the result list on screen still belongs to the chosen topic.
     */
    Topic lastSearchTopic;
    /**
     * The trimmed title text from the last edit made while the title field had focus. Suggestion
     * responses for any other query are dropped.
     */
    String currentTitleQuery;
    private boolean isPosting = false;

    /**
     * Text received through an external text share. While it is non-empty, every call to
     * selectTopic loads it as a link preview.
     */
    private String sharedText = "";
    /**
     * Turned off when the user closes the suggestion list. It is turned back on only when the
     * focused title field becomes empty.
     */
    private boolean showAutoSuggestOnType = true;
    /**
     * Tracks whether the topic panel is expanded. onBackPressed uses it to collapse or roll back
     * the panel before it offers to discard the post.
     */
    private boolean isTopicStepVisible = true;
    SuggestionAdapter autoSuggestAdapter;
    private ScrollView scrollView;
    private ObservableRecyclerView searchResultsList;
    View searchResultsContainer;
    private View clearSearchResultAction;
    private View clearAutoSuggestAction;
    /**
     * Set in onCreate from a resource integer before loadIntentExtras runs, because the title
     * filters and counters built there depend on it.
     */
    private int titleCharLimit;
    ImageView locationThumbnail;
    private TextView locationAddressText;
    View locationContainer;
    TextView addLocationText;
    SelectedSearchResultView selectedResultView;
    MCPResultItemData selectedResult;
    private View searchContainer;
    TextView tapSelectCardText;
    private View imageUploadButton;
    /**
     * The picked or shared image waiting to be shown and uploaded. It is also set from the
     * argPostImage URL when an intent arrives after a topic was chosen.
     */
    private Uri imageUri;
    Place businessPlace = null;
    String shareSource;
    boolean isImageShare = false;
    /**
     * Set by the card title watcher when the trimmed card title is longer than the limit.
     * showSelectedResult then opens the keyboard on the card title instead of on the details
     * field.
     */
    boolean isTitleOverLimit = false;
    /**
     * Null means no location is tagged. submitPost then sends defaultLatitude and defaultLongitude
     * instead.
     */
    LatLng selectedLatLng;
    PostVisibilityCardView everyoneVisibilityCard;
    PostVisibilityCardView cityVisibilityCard;
    /**
     * "-1" is the value this class uses for visibility everywhere. Choosing the city card replaces
     * it with the stored city place id.
     */
    String visibilityPlaceId = "-1";
    /**
     * Both start from the stored floats, or 0 when none are stored, and are replaced by each
     * LatLngHolder event. submitPost sends them when no location is tagged.
     */
    private Double defaultLatitude = (double) UserPreferences.getSharedPreferences().getFloat(
            "latitude", 0);
    private Double defaultLongitude = (double) UserPreferences.getSharedPreferences().getFloat(
            "longitude", 0);
    String logTag = CreatePostRecoActivity.class.getSimpleName();
    SuggestionToMeet suggestionToMeet;
    /**
     * Suggestion ids sent with the post. Each topic or preference pick clears the list before
     * filling it, so it holds only the latest pick.
     */
    List<String> selectedTopicIds = new ArrayList<>();
    /**
     * Receives each query run by Done or Enter, each picked suggestion together with the title
     * text typed before it, and each focused title text that ends in a space.
     */
    ArrayList<String> searchTerms = new ArrayList<>();
    /**
     * Gate for suggestion responses. Focusing the details field, running a search or loading an
     * existing post turns it off, and a focused title edit of 3 or more characters turns it back
     * on.
     */
    boolean shouldShowAutoSuggest = true;

    /**
     * The mention query without its first character. A response whose q differs from it, ignoring
     * case, is dropped.
     */
    CharSequence mentionQuery;
    /**
     * Reset to true whenever a mention starts or its query changes. It turns false when a later
     * page comes back empty, which stops further page requests.
     */
    boolean hasMoreMentions = true;

    /**
     * True when the title, pasted text or launch URL is a link. A link title skips suggestion
     * requests, and removing the card then also clears the title.
     */
    boolean isLinkText = false;
    boolean isClipboardLink = false;

    /**
     * The hasPreview flag decides how the URL is used. When it is true, the URL is fetched as a
     * link preview once a topic is chosen; when it is false, loadIntentExtras puts the URL into
     * the details text.
     */
    public static void startForUrl(Context context, String url, boolean hasPreview) {
        Intent intent = new Intent(context, CreatePostRecoActivity.class);
        intent.putExtra("argPostURL", url);
        intent.putExtra("argPostHasPreview", hasPreview);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FenrozaApp.trackUserAction(this.getApplicationContext(), "Start Share");
        setContentView(R.layout.activity_recommand_post);
        ((HeaderFragment) getFragmentManager().findFragmentById(R.id.header)).setupHeader();
        // Must be read before loadIntentExtras, whose filters on the card title and search field
        // are built from it.
        this.titleCharLimit = getResources().getInteger(R.integer.post_title_char_limit);
        locationThumbnail = (ImageView) findViewById(R.id.location_thumbnail);
        locationAddressText = (TextView) findViewById(R.id.location_address);
        locationContainer = findViewById(R.id.location_container);
        findViewById(R.id.remove_location).setOnClickListener(this);
        TextView showToTextView = (TextView) findViewById(R.id.textview_show_to);
        showToTextView.setTypeface(showToTextView.getTypeface(), Typeface.BOLD);
        cityVisibilityCard = (PostVisibilityCardView) findViewById(R.id.post_visibility_city);
        everyoneVisibilityCard = (PostVisibilityCardView) findViewById(R.id.post_visibility_everyone);
        everyoneVisibilityCard.setText("Everywhere");
        // With a stored location, the city card shows "Only" plus the stored city name. Without
        // one, it shows a plain label.
        if (UserPreferences.hasLocation()) {
            final String cityName = UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "My city");
            cityVisibilityCard.setText("Only " + cityName);
        } else {
            cityVisibilityCard.setText("My city");
        }
        everyoneVisibilityCard.setChosen(true);
        cityVisibilityCard.setChosen(false);
        everyoneVisibilityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                everyoneVisibilityCard.setChosen(true);
                cityVisibilityCard.setChosen(false);
                // Choosing "everywhere" always resets the place id to "-1".
                // updateSubmitButtons then refreshes the post button state.
                visibilityPlaceId = "-1";
                updateSubmitButtons();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        cityVisibilityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no location is stored, a location request is started, but the place id read
                // next is still whatever is stored, "-1" if there is none. readPlaceEvent later
                // replaces it when the city arrives.
                if (!UserPreferences.hasLocation()) {
                    requestLocation(true);
                }
                visibilityPlaceId = UserPreferences.getSharedPreferences().getString("KEY_CITY_PLACE_ID", "-1");
                everyoneVisibilityCard.setChosen(false);
                cityVisibilityCard.setChosen(true);
                updateSubmitButtons();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        TextView searchTitleTextView = (TextView) findViewById(R.id.search_title);
        searchTitleTextView.setTypeface(searchTitleTextView.getTypeface(), Typeface.BOLD);
        addLocationText = (TextView) findViewById(R.id.textview_create_post_add_location);
        addLocationText.setTypeface(addLocationText.getTypeface(), Typeface.BOLD);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        tapSelectCardText = (TextView) findViewById(R.id.textview_tap_select_card);
        topicSelectionLayout = (TopicSubSelectionLayout) findViewById(R.id.topic_sub_selection_layout);
        topicSelectionLayout.setOnTopicSelectedListener(new TopicSubSelectionLayout.OnTopicSelectedListener() {
            @Override
            public void onSubItemSelected(TopicMeetPair pair) {
                // For a group, the suggestion id of every child that is not itself a group is
                // selected, and the first child's topic stands for the whole group. A single pair
                // selects only its own id.
                if (pair instanceof TopicMeetGroup) {
                    selectedTopicIds.clear();
                    TopicMeetGroup group = (TopicMeetGroup) pair;
                    for (TopicMeetPair child : group.children) {
                        if (!(child instanceof TopicMeetGroup)) {
                            selectedTopicIds.add(child.suggestion.id);
                        }
                    }
                    selectTopic(group.children.get(0).topic);
                } else {
                    selectedTopicIds.clear();
                    selectedTopicIds.add(pair.suggestion.id);
                    selectTopic(pair.topic);
                }
                // Focus moves 300 ms later. A repost focuses the details field, a visible card
                // focuses its title, and otherwise the search field gets focus.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isRepost)
                            descriptionEditText.requestFocus();
                        else if (selectedResultView.getVisibility() == View.VISIBLE) {
                            selectedResultView.getEditableView().requestFocus();
                        } else {
                            titleEditText.requestFocus();
                        }
                    }
                }, 300);
            }

            @Override
            public void onPreferenceSelected(SuggestionToMeet suggestion) {
                selectedTopicIds.clear();
                selectedTopicIds.add(suggestion.id);
                selectTopic(suggestion.topic);
                FenrozaApp.trackEvent("Reco_Interest_Picked");

                // The same delayed focus as for sub items, without the repost case.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedResultView.getVisibility() == View.VISIBLE) {
                            selectedResultView.getEditableView().requestFocus();
                        } else
                            titleEditText.requestFocus();
                    }
                }, 300);
            }

            @Override
            public void onExpandedChanged(boolean expanded) {
                isTopicStepVisible = expanded;
                if (expanded) {
                    hideKeyboard();
                }
            }
        });
        // INVISIBLE, rather than GONE, keeps the hidden footer's space in the layout, so the two
        // footers can swap as the keyboard opens and closes without the layout shifting.
        observeKeyboardVisibility(findViewById(R.id.activity_create_post), new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean visible) {
                if (visible) {
                    findViewById(R.id.postCommentFooterLayout).setVisibility(View.INVISIBLE);
                    findViewById(R.id.postCommentFooterLayout2).setVisibility(View.VISIBLE);
                    findViewById(R.id.topic_info_container).setVisibility(View.GONE);
                    // The cursor is made visible again here because loading an existing post hides
                    // it on the title field.
                    if (titleEditText.isFocused()) {
                        titleEditText.setCursorVisible(true);
                    }
                } else {
                    findViewById(R.id.postCommentFooterLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.postCommentFooterLayout2).setVisibility(View.INVISIBLE);
                    findViewById(R.id.topic_info_container).setVisibility(View.VISIBLE);
                }
            }
        });
        imageUploadButton = findViewById(R.id.image_upload_button);
        imageUploadButton.setVisibility(View.VISIBLE);

        View.OnClickListener imagePickerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePicker.startImageCapture(CreatePostRecoActivity.this);
            }
        };

        imageUploadButton.setOnClickListener(imagePickerClickListener);
        tapSelectCardText.setOnClickListener(imagePickerClickListener);
        // Request code 80 brings the picker's answer back to onActivityResult, which shows the
        // chosen spot as a map thumbnail.
        findViewById(R.id.location_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FenrozaApp.trackEvent("CREATE_POST", "SEARCH_LOCATION");
                Intent intent = new Intent(CreatePostRecoActivity.this, LocationPickerActivity.class);
                startActivityForResult(intent, 80);
            }
        });
        loadIntentExtras();
        setUpMentionPopup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            // Code 71 is read as an image pick result. The URI is taken from the result and then
            // shown and uploaded through uploadPickedImage.
            if (requestCode == 71) {
                imageUri = ImagePicker.getImageUriFromResult(this, intent);
                uploadPickedImage();
                FenrozaApp.trackEvent("Reco_Image_Picked");
            } else if (requestCode == 80) {
                if (intent != null) {
                    final Bundle extras = intent.getExtras();
                    double lat;
                    double lng;
                    // pickType 1 carries raw coordinates and an address, and 0 carries place data
                    // whose name and vicinity form the address. Any other value falls to 0.0 for
                    // both, which the check below treats as no location.
                    switch (extras.getInt("pickType")) {
                        case 1:
                            lat = extras.getDouble("lat");
                            lng = extras.getDouble("lng");
                            locationAddressText.setText(extras.getString("address"));
                            break;
                        case 0:
                            GooglePlaceData placeData = extras.getParcelable("place_data");
                            lat = placeData.latitude;
                            lng = placeData.longitude;
                            locationAddressText.setText(placeData.name + ", " + placeData.vicinity);
                            break;
                        default:
                            lat = 0.0;
                            lng = 0.0;
                            break;
                    }
                    // A latitude or longitude of exactly 0 counts as no location and leaves the
                    // tag unchanged, the same test that setSelectedLocation uses.
                    if (lat != 0 && lng != 0) {
                        StaticMapLoader.showStaticMap(lat, lng, locationThumbnail);
                        locationContainer.setVisibility(View.VISIBLE);
                        addLocationText.setText(R.string.location);
                        addLocationText.setTextColor(Color.parseColor("#888888"));
                        selectedLatLng = new LatLng(lat, lng);
                    }
                }
                // Runs for every OK answer from the location picker, even when no intent came
                // back.
                updateSubmitButtons();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back first collapses the topic panel if a topic is chosen, or else rolls it back to the
        // topic list. Only when neither applies does it ask whether to discard the post.
        if (isTopicStepVisible) {
            // If topic is already selected, simply hide the sub selection section.
            // (i.e. collapse the selection panel to show card)
            if (topic != null) {
                topicSelectionLayout.setExpanded(false);
                return;
            }
            // If it's not already on case list mode, rollback the section to show the card list only.
            else if (!topicSelectionLayout.isPreferenceListVisible()) {
                topicSelectionLayout.showTopicList();
                return;
            }
        }

        // Yes finishes the activity first. When backToHome is set, it then opens the home screen
        // with no transition animation.
        final YesNoDialog dialog = new YesNoDialog(CreatePostRecoActivity.this) {
            @Override
            public void onYesClicked() {
                CreatePostRecoActivity.this.finish();
                if (backToHome) {
                    Intent intent = NavigationIntents.getHomeIntent(CreatePostRecoActivity.this);
                    CreatePostRecoActivity.this.startActivity(intent);
                    CreatePostRecoActivity.this.overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onNoClicked() {
                // do nothing
            }
        };
        dialog.setIconResource(R.drawable.dialog_delete_confirmation);
        dialog.setTitle(R.string.c_event_unsaved_popup_title);
        dialog.setMessage(R.string.c_post_recoo_unsaved_popup_message);
        dialog.setYesText("Yes");
        dialog.setNoText("No");
        dialog.show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before loadIntentExtras, which reads getIntent for the new extras.
        setIntent(intent);
        loadIntentExtras();
        setUpMentionPopup();
    }

    private void setUpMentionPopup() {
        // The details field lists at most three users at a time, and its popup is anchored to
        // popup_anchor rather than to the field.
        ListPopupWindow popupWindow = descriptionEditText.getPopupWindow();
        descriptionEditText.setMaxMentionsDisplayInList(3);
        popupWindow.setAnchorView(findViewById(R.id.popup_anchor));
    }


    /**
     * Swaps the search field, suggestion list and result list for the selected card. If
     * focusTitleAndCheckEmpty returns false, the details field takes focus. The counters are then
     * recomputed, because hiding those lists can allow posting again.
     */
    final void showSelectedResult(boolean focusEditText) {
        searchResultsContainer.setVisibility(View.GONE);
        autoSuggestContainer.setVisibility(View.GONE);
        searchContainer.setVisibility(View.GONE);
        selectedResultView.setVisibility(View.VISIBLE);
        if (!selectedResultView.focusTitleAndCheckEmpty()) {
            descriptionEditText.requestFocus();
        }

        updateSubmitButtons();


        // After 500 ms the keyboard opens. It goes on the card title if that title is over the
        // limit, and on the details field otherwise.
        if (focusEditText) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isTitleOverLimit) {
                        showKeyboard(selectedResultView.getEditableView());
                        scrollView.smoothScrollTo(0, selectedResultView.getTop());
                    } else {
                        showKeyboard(descriptionEditText);
                    }
                }
            }, 500);
        }
    }

    /**
     * The spinner blocks posting while it is shown, so changing its visibility always recomputes
     * the buttons.
     */
    final void setSearchProgressVisible(boolean visible) {
        searchProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateSubmitButtons();
    }

    private void uploadPickedImage() {
        boolean needToCheckWritePermission = false;
        // On Android M and later, the read and write permissions are requested with code 4 only
        // when read is not granted and the URI cannot be read. onRequestPermissionsResult then
        // repeats the steps below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED &&
                ImagePicker.isUriUnreadable(this, imageUri)) {
            needToCheckWritePermission = true;
            String[] permissions;
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            requestPermissions(permissions, 4);
        }
        if (!needToCheckWritePermission) {
            // The card shows the local image at once, with the current search text as its title.
            // Upload starts only when the prepared file path comes back.
            selectedResultView.showLargeImage(imageUri, titleEditText.getText().toString());
            showSelectedResult(false);
            ImagePicker.prepareImage(this, imageUri, new ImagePicker.ImageResultCallback() {
                @Override
                public void onImageReady(final String imagePath) {
                    uploadImage(imagePath);
                }
            });
        }
    }

    /**
     * Recomputes both counters and the look of both post buttons. Only alpha and background change
     * and the buttons stay clickable, so submitPost repeats its own checks. Posting looks possible
     * only when no result list, suggestion list or search spinner is shown, the title has 3 to
     * limit characters, the details fit, and no upload is running. For example, with a title limit
     * of 50, a 53-character title gives -3, marks the card title and blocks posting.
     */
    final void updateSubmitButtons() {

        //check for description text (details)
        int postTextLength = descriptionEditText.getText().length();
        final int remainingDescriptionCharacters = descriptionCharLimit - postTextLength;
        descriptionCharCount.setText(Integer.toString(remainingDescriptionCharacters));
        selectedResultView.setTitleLayoutBackground(R.color.white);
        descriptionCharCount.setTextColor(Color.parseColor("#888888"));
        boolean canPost = searchResultsContainer.getVisibility() != View.VISIBLE
                && autoSuggestContainer.getVisibility() != View.VISIBLE
                && searchProgress.getVisibility() != View.VISIBLE;


        // check title text
        int titleLength = selectedResultView.getTitle().length() == 0 ?
                titleEditText.getText().length() : selectedResultView.getTitle().length();
        // titleLength comes from the card title when that title is non-empty, and from the search
        // field otherwise. Here the length is untrimmed, unlike in the title watchers.
        final int remainingTitleCharacters = titleCharLimit - titleLength;
        titleCharCount.setText(Integer.toString(remainingTitleCharacters));


        if (autoSuggestContainer.getVisibility() == View.VISIBLE) {
            canPost = false;
        }
        // The details overflow is checked only when the title is within range, so a title that is
        // too long hides a details overflow until it is fixed.
        if (titleLength >= 3) {
            if (remainingTitleCharacters < 0) {
                selectedResultView.setTitleLayoutBackground(R.drawable.rounded_corner_1_ffadbe);
                canPost = false;
            } else if (remainingDescriptionCharacters < 0) {
                descriptionCharCount.setTextColor(Color.RED);
                canPost = false;
            }
        } else {
            canPost = false;
        }
        if (isUploadingImage)
            canPost = false;

        postButton.animate().alpha(canPost ? 1.0f : 0.5f);
        postButton.setBackgroundResource(canPost ? R.drawable.curved_edge_pink_2dp
                : R.drawable.curved_edge_gray_c4c4c4_2dp);
        keyboardPostButton.animate().alpha(canPost ? 1.0f : 0.5f);
        keyboardPostButton.setBackgroundResource(canPost ? R.drawable.curved_edge_pink_2dp
                : R.drawable.curved_edge_gray_c4c4c4_2dp);
    }

    /**
     * Shows the card at once in its info layout with placeholder text and a spinner. It then asks
     * the server to describe the link and binds the reply as the selected result.
     */
    private void loadLinkPreview(String linkUrl) {
        showSelectedResult(false);
        SelectedSearchResultView resultView = this.selectedResultView;
        resultView.thumbnailView.setImageResource(R.color.transparent);
        resultView.sourceView.setText("Preview Source");
        resultView.videoIconView.setVisibility(View.GONE);
        resultView.progressBar.setVisibility(View.VISIBLE);
        resultView.progressBar.setVisibility(View.VISIBLE);
        resultView.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
        resultView.findViewById(R.id.large_image_container).setVisibility(View.GONE);
        ApiClient.getMainService().getLinkPreview(linkUrl, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement element = (JsonElement) o;
                // Only an accepted answer fills the card. A refused answer or a failure leaves the
                // placeholder card as it is.
                if (ApiClient.checkStatusPass(element, response)) {
                    JsonObject jsonObject = element.getAsJsonObject();

                    String url = jsonObject.getAsJsonPrimitive("url").getAsString();
                    String previewTitle = jsonObject.getAsJsonPrimitive("preview_title").getAsString();
                    String previewSource = jsonObject.getAsJsonPrimitive("preview_source").getAsString();
                    String previewImage = jsonObject.getAsJsonPrimitive("preview_image_url").getAsString();

                    // The card view is shown before it is bound, and the keyboard then opens with
                    // the delay used in showSelectedResult.
                    showSelectedResult(true);
                    MCPResultItemData data = new MCPResultItemData();
                    data.sourceUrl = previewSource;
                    data.title = previewTitle;
                    data.thumbNail = previewImage;
                    data.thumbNailSmall = previewImage;
                    data.url = url;
                    // The card is tagged EXTERNAL_SHARE and uses the link itself as its search
                    // query. submitPost sends these as the source and search query.
                    data.source = "EXTERNAL_SHARE";
                    data.searchQuery = url;
                    data.isVideo = false;
                    selectedResult = data;
                    selectedResultView.bindMcpResult(data);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Reads the launch extras and binds every view and listener. It runs again on each
     * onNewIntent, so listeners are re-registered, and a field is overwritten only when its extra
     * is present. The title and details fields must be bound before any listener below can call
     * updateSubmitButtons.
     */
    private void loadIntentExtras() {
        // urlpreview and strURl hold the argPostHasPreview and argPostURL extras. They decide the
        // link handling at the end of this method.
        boolean urlpreview = false;
        String strURl = "";
        TextView headerDetails = (TextView) findViewById(R.id.header_details);
        headerDetails.setTypeface(headerDetails.getTypeface(), Typeface.BOLD);

        TextView topicSelectionHeader = (TextView) findViewById(R.id.topic_selection_header);
        topicSelectionHeader.setTypeface(topicSelectionHeader.getTypeface(), Typeface.BOLD);

        // Screen density converts dp to pixels for the scroll offset used when the details field
        // gains focus.
        density = this.getResources().getDisplayMetrics().density;

        userId = UserPreferences.getUserInfo().get("id").toString();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getString("ARG_ENTRY_POINT") != null) {
                entryPoint = bundle.getString("ARG_ENTRY_POINT");
            }
            if (bundle.getString("argPostId") != null) {
                postId = bundle.getString("argPostId");
            }
            if (bundle.getBoolean("isRepost")) {
                isRepost = bundle.getBoolean("isRepost");
            }

            if (bundle.getString("argHashTag") != null) {
                hashTag = bundle.getString("argHashTag");
            }
            if (bundle.getString("argPostText") != null) {
                postText = bundle.getString("argPostText");
            }
            if (bundle.getString("argPostTitle") != null) {
                postTitle = bundle.getString("argPostTitle");
            }
            if (bundle.getString("argPostImage") != null) {
                imageUrl = bundle.getString("argPostImage");
            }
            if (bundle.getString("ARG_CALLING_CONTEXT") != null) {
                callingContext = bundle.getString("ARG_CALLING_CONTEXT");
            }
            if (bundle.getParcelable("ARG_BUSINESS_PLACE_OBJ") != null) {
                this.businessPlace = bundle.getParcelable("ARG_BUSINESS_PLACE_OBJ");
            }
            if (bundle.containsKey("argPostURL")) {
                strURl = bundle.getString("argPostURL");
            }
            if (bundle.containsKey("argPostHasPreview")) {
                urlpreview = bundle.getBoolean("argPostHasPreview");
            }
            if (bundle.getParcelable("ARG_SUGGEST_TO_MEET") != null) {
                suggestionToMeet = bundle.getParcelable("ARG_SUGGEST_TO_MEET");
            }
        }

        findViewById(R.id.status_bar_header).setVisibility(View.GONE);
        searchContainer = findViewById(R.id.search_container);
        selectedResultView = (SelectedSearchResultView) findViewById(R.id.selected_result);
        // Limit plus five lets the card title run up to five characters past the limit. The
        // counter then goes negative, down to -5, instead of typing simply stopping.
        selectedResultView.setTitlemaxLength(titleCharLimit + 5);

        autoSuggestContainer = findViewById(R.id.linearlayout_autosuggest);
        searchProgress = findViewById(R.id.search_progress);
        autoSuggestList = (ObservableRecyclerView) findViewById(R.id.listview_auto_suggest);
        autoSuggestList.setLayoutManager(new LinearLayoutManager(this));
        autoSuggestList.setNestedScrollingEnabled(false);

        searchResultsContainer = findViewById(R.id.linearlayout_results);
        searchResultsList = (ObservableRecyclerView) findViewById(R.id.listview_search_results);
        searchResultsList.setLayoutManager(new LinearLayoutManager(this));
        searchResultsList.setNestedScrollingEnabled(false);

        titleEditText = (MonitoringEditText) findViewById(R.id.edittext_search);

        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView titleHighLigtImageView = (ImageView) findViewById(R.id.imageview_title_highlight);
                if (hasFocus) {
                    titleHighLigtImageView.setVisibility(View.VISIBLE);
                    showKeyboard(titleEditText);
                } else {
                    titleHighLigtImageView.setVisibility(View.GONE);
                }
            }
        });
        // The search field gets the same five-character slack as the card title.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(titleCharLimit + 5);
        titleEditText.setFilters(filterArray);
        titleEditText.setTextContextMenuItemListener(new MonitoringEditText.TextContextMenuItemListener() {
            @Override
            public void onPaste() {
                // A paste reads the first clipboard item. If its text is a link, a link preview is
                // loaded in place of searching.
                ClipData primaryClip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                        .getPrimaryClip();
                if (primaryClip != null && primaryClip.getItemCount() > 0
                        && primaryClip.getItemAt(0).getText() != null) {
                    String pastedText = primaryClip.getItemAt(0).getText().toString();
                    isLinkText = TextFormatter.isLink(pastedText);
                    if (isLinkText) {
                        isClipboardLink = true;
                        loadLinkPreview(pastedText);
                    }
                }
            }
        });
        descriptionEditText = (MentionEditText) findViewById(R.id.activity_create_post_edit_text);
        descriptionEditText.setMentionDetectCallback(new MentionEditText.MentionDetectCallback() {
            @Override
            public void onMentionStarted() {
                // Starting a mention resets paging and requests page 1 with an empty query.
                hasMoreMentions = true;
                mentionQuery = "";
                requestMentionUsers(1, mentionQuery);
            }

            @Override
            public void onMentionQueryChanged(CharSequence query) {
                hasMoreMentions = true;
                // The first character of the query is dropped before searching. For a 4-character
                // query, characters 1 to 3 are sent.
                mentionQuery = query.subSequence(1, query.length());
                requestMentionUsers(1, mentionQuery);
            }
        });

        descriptionEditText.setOnListScrollListener(new PaginatedScrollListener() {
            @Override
            public void onLoadNextPage(int page) {
                // Later pages reuse the current mention query. requestMentionUsers stops asking
                // once hasMoreMentions is false.
                requestMentionUsers(page, mentionQuery);
            }

            @Override
            public void onScrollIdle() {

            }
        });
        descriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView descriptionHighLightImageView = (ImageView) findViewById(R.id.imageview_description_highlight);
                if (hasFocus) {
                    // Focusing the details field stops suggestion responses from being shown.
                    shouldShowAutoSuggest = false;
                    descriptionHighLightImageView.setVisibility(View.VISIBLE);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The scroll target is the bottom of the city card plus 200 dp. At
                            // density 2.0 that adds 400 px.
                            int moreHeight = (int) (200 * density);
                            scrollView.smoothScrollTo(0, cityVisibilityCard.getBottom() + moreHeight);
                        }
                    });
                } else {
                    descriptionHighLightImageView.setVisibility(View.GONE);
                }
            }
        });
        descriptionCharCount = (TextView) findViewById(R.id.activity_create_post_character_limit);
        titleCharCount = (TextView) findViewById(R.id.create_post_title_character_limit);
        postButton = (Button) findViewById(R.id.activity_create_post_button);
        postButton.setTransformationMethod(null);
        postButton.setAlpha(0.5f);
        postProgressBar = (ProgressBar) findViewById(R.id.done_progress_bar);
        keyboardPostButton = (Button) findViewById(R.id.activity_create_post_button2);
        keyboardPostButton.setTransformationMethod(null);
        keyboardPostButton.setAlpha(0.5f);
        keyboardProgressBar = (ProgressBar) findViewById(R.id.done_progress_bar2);
        ViewUtils.tintProgressBar(this, postProgressBar);
        ViewUtils.tintProgressBar(this, keyboardProgressBar);

        descriptionCharCount.setText(Integer.toString(descriptionCharLimit));
        selectedResultView.titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // updateSubmitButtons runs first and counts the untrimmed title. The counter is
            // then overwritten with the trimmed count, for example "  abc  " counts as 3.
            // isTitleOverLimit decides where showSelectedResult opens the keyboard.
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButtons();
                int charCount = s.toString().trim().length();
                int remaining = titleCharLimit - charCount;
                titleCharCount.setText(String.valueOf(remaining));
                if (remaining < 0) {
                    titleCharCount.setTextColor(Color.RED);
                    titleCharCount.setTypeface(titleCharCount.getTypeface(), Typeface.BOLD);
                    isTitleOverLimit = true;

                } else {
                    titleCharCount.setTextColor(Color.parseColor("#ff888888"));
                    titleCharCount.setTypeface(Typeface.DEFAULT);
                    isTitleOverLimit = false;

                }
            }
        });
        titleCharCount.setText(String.valueOf(titleCharLimit));
        InputFilter[] descriptionFilterArray = new InputFilter[1];
        // The details filter is exactly the limit, with no slack like the titles have.
        descriptionFilterArray[0] = new InputFilter.LengthFilter(descriptionCharLimit);
        descriptionEditText.setFilters(descriptionFilterArray);
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change to the details recomputes the counters and buttons.
                updateSubmitButtons();
            }
        });
        descriptionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the details field switches the window to resize for the keyboard.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
        headerTextView.setText("Post");
        // A post id means edit or repost mode. The topic panel is collapsed and the existing post
        // is loaded before it can be changed.
        if (postId != null && postId.length() > 0) {
            isEditingExistingPost = true;
            topicSelectionLayout.setExpanded(false);
            ApiClient.getMainService().getSinglePost(postId, new Callback() {

                @Override
                public void success(Object o, Response response) {
                    JsonElement element = (JsonElement) o;
                    JsonObject data = element.getAsJsonObject();
                    if (!ApiClient.checkStatusPass(element, response)) {
                        return;
                    }
                    JsonArray posts = data.getAsJsonArray("posts");
                    // Only the first entry of the posts array is used. Loading the text into the
                    // fields stops suggestion responses.
                    JsonObject post = posts.get(0).getAsJsonObject();
                    shouldShowAutoSuggest = false;
                    String existingTitle = post.getAsJsonPrimitive("title").getAsString();
                    titleEditText.setText(existingTitle);
                    titleEditText.clearFocus();
                    titleEditText.setCursorVisible(false);
                    postText = post.getAsJsonPrimitive("text").getAsString();
                    // A repost keeps the title and topic but starts with empty details.
                    if (isRepost) {
                        postText = "";
                    }
                    showRecommendHint();
                    if (postText != null) {
                        descriptionEditText.setText(postText);
                        JsonArray userMentions = post.getAsJsonArray("user_mentions");
                        Gson gson = new GsonBuilder().create();
                        // Each saved mention becomes a span at its stored offset and length. This
                        // happens after setText, so the offsets refer to the text just set.
                        for (int i = 0; i < userMentions.size(); i++) {
                            JsonObject mention = (JsonObject) userMentions.get(i);
                            Mention mMention = gson.fromJson(mention, Mention.class);
                            descriptionEditText.insertMentionSpan(mMention.id, mMention.offset, mMention.length);
                        }
                        descriptionEditText.setSelection(descriptionEditText.length());
                    }
                    // lockEditing runs before the sub item is set, so the loaded topic cannot be
                    // swapped.
                    topicSelectionLayout.lockEditing();

                    JsonObject topicObject = post.getAsJsonObject("topic");
                    JsonArray peopleToMeet = post.getAsJsonArray("people_to_meet");

                    List<TopicMeetPair> suggestionItems = new ArrayList<>();
                    Topic topic = new Topic(topicObject);
                    int count = peopleToMeet.size();
                    // Each person in people_to_meet is paired with the post's topic to form a sub
                    // item.
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            JsonObject person = (JsonObject) peopleToMeet.get(i);
                            SuggestionToMeet suggestion = new SuggestionToMeet(person);
                            TopicMeetPair item = new TopicMeetPair(topic, suggestion);
                            suggestionItems.add(item);
                        }
                    }

                    if (!suggestionItems.isEmpty()) {
                        // With more than one person, an ALL suggestion wraps the items into a
                        // group that becomes the selected sub item. With exactly one person, that
                        // pair is selected directly. With none, no sub item is set.
                        if (count > 1) {
                            SuggestionToMeet suggestion = new SuggestionToMeet();
                            suggestion.id = TopicSuggestionItem.ALL_ID;
                            suggestion.name = TopicSuggestionItem.ALL_LABEL;
                            suggestion.isFollowing = false;

                            suggestionItems.add(new TopicMeetGroup(topic, suggestion, suggestionItems));
                            TopicMeetGroup group = new TopicMeetGroup(topic, suggestion, suggestionItems);
                            topicSelectionLayout.setTopicSubItem(group);
                        } else {

                            topicSelectionLayout.setTopicSubItem(suggestionItems.get(0));
                        }
                    }

                    // The JSON field "image" goes into previewImage, and "preview_image" goes into
                    // a local imageUrl that hides the field of the same name. The card form
                    // follows this order: a non-empty preview_link gives a result card, then a
                    // non-empty image gives a large image card, and otherwise an image card is
                    // built from whichever URL is set.
                    String previewImage = post.getAsJsonPrimitive("image").getAsString();
                    String imageUrl = post.getAsJsonPrimitive("preview_image").getAsString();
                    String previewLink = post.getAsJsonPrimitive("preview_link").getAsString();
                    if (previewLink.length() > 0) {
                        selectedResult = new MCPResultItemData();
                        selectedResult.interest = topic.title;
                        selectedResult.searchQuery = existingTitle;
                        selectedResult.sourceUrl = post.getAsJsonPrimitive("preview_source").getAsString();
                        selectedResult.description = post.getAsJsonPrimitive("book_author").getAsString();
                        selectedResult.url = post.getAsJsonPrimitive("preview_link").getAsString();
                        selectedResult.thumbNail = imageUrl;
                        selectedResult.title = post.getAsJsonPrimitive("preview_title").getAsString();
                        selectedResult.thumbNailSmall = selectedResult.thumbNail;
                        // The source is chosen from the topic parsed just above.
                        if (Topic.MUSIC.equals(topic.uniqueId)) {
                            selectedResult.source = "YOUTUBE";
                        } else if (Topic.MOVIES.equals(topic.uniqueId)) {
                            selectedResult.source = "TMDB";
                        } else if (Topic.BOOKS.equals(topic.uniqueId)) {
                            selectedResult.source = "TMDB";
                        } else {
                            selectedResult.source = "";
                        }
                        // The card is bound first and its title is overwritten after, so the saved
                        // post title wins over the preview title.
                        selectedResultView.bindMcpResult(selectedResult);
                        selectedResultView.getEditableView().setText(existingTitle);
                        showSelectedResult(false);
                    } else if (!TextUtils.isEmpty(previewImage)) {
                        SelectedSearchResultView resultView = selectedResultView;
                        resultView.progressBar.setVisibility(View.GONE);
                        resultView.findViewById(R.id.info_container).
                                setVisibility(View.GONE);
                        resultView.findViewById(R.id.large_image_container).
                                setVisibility(View.VISIBLE);
                        ImageView large_imageview = (ImageView) resultView.findViewById(R.id.imageview_mcp_result_large);
                        ImageLoader.loadImage(resultView.getContext(), previewImage, large_imageview);
                        resultView.titleEditText.setText(existingTitle);
                        large_imageview.setOnClickListener(new SelectedSearchResultView.LargeImageClickListener(resultView, previewImage, large_imageview));
                        resultView.focusTitleAndCheckEmpty();
                        showSelectedResult(false);
                        // Only a repost copies the image into the imageUrl field. A plain edit
                        // sends whatever the field already holds.
                        if (isRepost) {
                            CreatePostRecoActivity.this.imageUrl = previewImage;
                        }
                    } else {
                        BingImageData image = new BingImageData();
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            image.imageurl = imageUrl;
                        } else if (previewImage != null && !previewImage.isEmpty()) {
                            image.imageurl = previewImage;
                        }
                        image.thumbnailUrl = image.imageurl;
                        image.searchQuery = existingTitle;
                        image.id = "";
                        selectedResultView.bindBingResult(image);
                        showSelectedResult(false);
                        if ((imageUrl == null || imageUrl.isEmpty()) &&
                                (previewImage == null || previewImage.isEmpty())) {
                            // With neither URL set, the card's info area is hidden, leaving only
                            // the title.
                            selectedResultView.findViewById(R.id.info_container).setVisibility(View.GONE);
                        }

                    }
                    // In edit and repost mode the loaded card cannot be removed.
                    selectedResultView.removeButton.setVisibility(View.GONE);
                    selectedResultView.findViewById(R.id.info_container)
                            .setBackgroundColor(selectedResultView
                                    .getContext().getResources().getColor(R.color.transparent));

                    hideKeyboard();

                    // Both coordinates must be non-null. setSelectedLocation then also skips a
                    // zero latitude or longitude.
                    if (!(post.get("lat") instanceof JsonNull) && !(post.get("long") instanceof JsonNull)) {
                        double lat = post.getAsJsonPrimitive("lat").getAsDouble();
                        double lng = post.getAsJsonPrimitive("long").getAsDouble();
                        setSelectedLocation(lat, lng);
                    }
                    // Privacy ALL restores the everywhere choice. Any other value picks the city
                    // card with the stored city place id.
                    if ("ALL".equals(post.getAsJsonPrimitive("privacy").getAsString())) {
                        visibilityPlaceId = "-1";
                        everyoneVisibilityCard.setChosen(true);
                        cityVisibilityCard.setChosen(false);
                    } else {
                        visibilityPlaceId = UserPreferences.getSharedPreferences().getString("KEY_CITY_PLACE_ID", "-1");
                        everyoneVisibilityCard.setChosen(false);
                        cityVisibilityCard.setChosen(true);
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
            // Repost keeps the create labels, while editing shows SAVE and an edit header.
            if (isRepost) {
                postButton.setText("POST");
                keyboardPostButton.setText("POST");
                headerTextView.setText("Post");
            } else {
                postButton.setText("SAVE");
                keyboardPostButton.setText("SAVE");
                headerTextView.setText("Edit Post");
            }
        } else if (topic != null && topic.id.length() > 0) {
            showRecommendHint();
            // The hashtag is put before the existing details, and postText is added after them.
            if (hashTag != null && hashTag.length() > 0 && descriptionEditText != null) {
                String initialDesc = descriptionEditText.getText().toString();
                descriptionEditText.setText(hashTag + initialDesc);
            }
            if (postTitle != null && postTitle.length() > 0 && titleEditText != null) {
                titleEditText.setText(postTitle);
            }

            if (postText != null && postText.length() > 0 && descriptionEditText != null) {
                String initialDesc = descriptionEditText.getText().toString();
                descriptionEditText.setText(initialDesc + postText);
            }
            // A supplied image URL is parsed into imageUri and the upload button is hidden, since
            // an image is already present.
            if (imageUrl != null && imageUrl.length() > 0 && imageUrl != null && imageUrl.length() > 0) {
                imageUri = Uri.parse(imageUrl);
                imageUploadButton.setVisibility(View.GONE);
            }
        }

        // A business place fills the details with a default phrase plus the place name and puts
        // the cursor at the end. A non-empty place image becomes the post image.
        if (businessPlace != null) {
            String postTitle = getString(R.string.create_post_recommend_place_default);
            String titleWithBusiness = (postTitle + " " + businessPlace.getName());
            descriptionEditText.setText(titleWithBusiness);
            descriptionEditText.setSelection(descriptionEditText.getText().length());

            String google_id = businessPlace.getGoogle_id();
            String bizName = businessPlace.getName();
            String placeType = businessPlace.getType();
            LocationSelectorView locationSelectorView = new LocationSelectorView(this);
            locationSelectorView.setLocation(bizName);
            locationSelectorView.setPlaceId(google_id);
            locationSelectorView.setPlaceType(placeType);
            locationSelectorView.setSelected(true);
            locationSelectorView.setEditable(false);

            if (businessPlace.getImage().length() > 0) {
                imageUrl = businessPlace.getImage();
                imageUploadButton.setVisibility(View.GONE);
            }
        }

        // A preselected suggestion collapses the topic panel and marks that preference.
        if (suggestionToMeet != null) {
            topicSelectionLayout.setExpanded(false);
            topicSelectionLayout.setSelectedPreference(suggestionToMeet);
        }

        selectedResultView.setOnRemoveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the card clears the selected result, so submitPost sends no link,
                // thumbnail or source from it.
                selectedResult = null;
                searchContainer.setVisibility(View.VISIBLE);
                selectedResultView.setVisibility(View.GONE);
                // The result list comes back only if it still has items.
                if (searchResultsList.getAdapter() != null && searchResultsList.getAdapter().getItemCount() > 0)
                    searchResultsContainer.setVisibility(View.VISIBLE);
                FenrozaApp.trackEvent("MCP", "REMOVE_SELECTED_RESULT");
                if (isLinkText || backToHome) {
                    titleEditText.setText("");
                }
            }
        });

        // Both result routes hide the spinner afterwards, and that recomputes the buttons.
        mcpSearchManager = new SearchRequester(new SearchRequester.SearchResultCallback() {
            @Override
            public void onMcpResults(List<MCPResultItemData> results) {
                showMcpResults(results);
                setSearchProgressVisible(false);
            }

            @Override
            public void onImageResults(List<BingImageData> results) {
                showImageResults(results);
                setSearchProgressVisible(false);
            }
        });

        clearSearchResultAction = findViewById(R.id.clear_search_result_action);
        clearAutoSuggestAction = findViewById(R.id.clear_search_result_action_auto_suggest);
        // Clearing the title happens before the title's TextWatcher is attached, so it starts no
        // suggestion request.
        titleEditText.setText("");
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard and Enter on the key listener both record the trimmed title
                // and run a search with it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchTerms.add(titleEditText.getText().toString().trim());
                    runSearch(titleEditText.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        titleEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        searchTerms.add(titleEditText.getText().toString().trim());
                        runSearch(titleEditText.getText().toString().trim());
                        return true;
                    }
                }
                return false;
            }
        });
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made while the title field has focus count, so text set in code while
                // the field is unfocused updates no counter and requests no suggestions.
                if (getCurrentFocus() == titleEditText) {
                    int length = s.length();
                    // A trailing space marks a finished word, which is recorded untrimmed.
                    if (length > 0 && ' ' == s.charAt(length - 1)) {
                        searchTerms.add(s.toString());
                    }
                    currentTitleQuery = s.toString().trim();
                    int charCount = currentTitleQuery.length();
                    int remaining = titleCharLimit - charCount;
                    titleCharCount.setText(String.valueOf(remaining));
                    if (remaining < 0) {
                        titleCharCount.setTextColor(Color.RED);
                    } else {
                        titleCharCount.setTextColor(Color.parseColor("#ff888888"));
                    }
                    // to reset auto suggestion
                    if (charCount == 0) {
                        showAutoSuggestOnType = true;
                    }
                    // Under 3 trimmed characters, for example "ab", the list is hidden without a
                    // request. After the user closes the list, it stays hidden until the field is
                    // emptied and typing starts again.
                    if (charCount < 3 || !showAutoSuggestOnType) {
                        autoSuggestContainer.setVisibility(View.GONE);
                        return;
                    }
                    // A link title never requests suggestions, but the buttons are still
                    // recomputed.
                    isLinkText = TextFormatter.isLink(currentTitleQuery);
                    shouldShowAutoSuggest = true;
                    if (!isLinkText) {
                       fetchPlaceSuggestions();
                    }
                    updateSubmitButtons();
                }
            }
        });

        clearAutoSuggestAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the list also stops it from reopening while typing continues.
                autoSuggestContainer.setVisibility(View.GONE);
                showAutoSuggestOnType = false;
                updateSubmitButtons();
                FenrozaApp.trackEvent("Reco_AutosuggestResult_Closed");
            }
        });
        clearSearchResultAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchResultsContainer.setVisibility(View.GONE);
                updateSubmitButtons();
            }
        });
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // External shares set the entry point. Text is kept for selectTopic to load as a link
        // preview, while an image is shown and uploaded at once. In both cases the topic panel is
        // expanded through the root view's message queue, after the current work on the UI thread.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            entryPoint = "ExternalShare";
            if ("text/plain".equals(type)) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                shareSource = PostType.share;
                updateSubmitButtons();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                findViewById(R.id.activity_create_post).post(new Runnable() {
                    @Override
                    public void run() {
                        showTopicOnIntent();
                    }
                });
            } else if (type.startsWith("image/")) {
                // isImageShare makes the first topic pick only store the topic, so the image card
                // stays on screen.
                isImageShare = true;
                imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    shareSource = PostType.share;
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    uploadPickedImage();
                    findViewById(R.id.activity_create_post).post(new Runnable() {
                        @Override
                        public void run() {
                            showTopicOnIntent();
                        }
                    });
                }
            }


        }

        String headerTitle = intent.getStringExtra("argPostTitle");
        if (headerTitle != null && headerTitle.length() > 0) {
            // This setText reaches the title watcher only if the field has focus. The explicit
            // updateSubmitButtons call covers the other case.
            titleEditText.setText(headerTitle);
            titleEditText.setSelection(titleEditText.getText().length());
            updateSubmitButtons();
        }

        String headerHashTag = intent.getStringExtra("argHashTag");
        if (headerHashTag != null && headerHashTag.length() > 0) {
            descriptionEditText.setText(headerHashTag + " ");
            descriptionEditText.setSelection(descriptionEditText.getText().length());
            descriptionEditText.setCursorVisible(true);
        }

        String headerText = intent.getStringExtra("argPostText");
        if (headerText != null && headerText.length() > 0) {
            // argPostText replaces the whole details text, including any hashtag written just
            // above.
            descriptionEditText.setText(headerText);
            descriptionEditText.setSelection(descriptionEditText.getText().length());
        }
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPost();
            }
        });
        keyboardPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPost();
            }
        });

        // With the preview flag, only flags are set here, and selectTopic loads the preview once a
        // topic is chosen. Without it, the URL itself becomes the details text.
        if (urlpreview && !strURl.isEmpty()) {
            isClipboardLink = true;
            isLinkText = true;
            entryPoint = "Posted_from_Clipboard";
        }  else if (!strURl.isEmpty()) {
            descriptionEditText.setText(strURl);
            isLinkText = true;
            entryPoint = "Posted_from_Clipboard";
        }
    }

    //bus events
    @Subscribe
    public void readLatLngEvent(LatLngHolder holder) {
        // Replaces the fallback coordinates that submitPost sends when no location is tagged.
        defaultLatitude = holder.location.latitude;
        defaultLongitude = holder.location.longitude;
    }

    @Subscribe
    public void readPlaceEvent(PlaceEvent event) {
        // A PlaceEvent can arrive before onCreate binds the cards, so it is ignored until then.
        // After that, it refreshes the city label and place id.
        if (cityVisibilityCard == null) return;
        cityVisibilityCard.setText("Only " + UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "My city"));
        visibilityPlaceId = UserPreferences.getSharedPreferences().getString("KEY_CITY_PLACE_ID", "-1");
    }


    public final void showRecommendHint() {
        descriptionEditText.setHint(R.string.recommend_something_hint);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.remove_location) {
            // Clearing selectedLatLng makes submitPost fall back to the default coordinates.
            locationContainer.setVisibility(View.GONE);
            addLocationText.setText(R.string.tag_location);
            addLocationText.setTextColor(Color.parseColor("#00b7d8"));
            selectedLatLng = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 4 comes from uploadPickedImage, and only the first permission result,
        // the read permission, is checked.
        if (requestCode == 4) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Repeats the steps of uploadPickedImage that run when no permission is needed. A
                // denied read leaves the picked image neither shown nor uploaded.
                selectedResultView.showLargeImage(imageUri, titleEditText.getText().toString());
                showSelectedResult(false);
                ImagePicker.prepareImage(CreatePostRecoActivity.this, imageUri, new ImagePicker.ImageResultCallback() {
                    @Override
                    public void onImageReady(final String imagePath) {
                        uploadImage(imagePath);
                    }
                });
            }
        }
    }

    private void selectTopic(Topic topic) {
        if (topic == null) return;
        // On an image share, the first topic is only stored, so the shared image card is not
        // replaced by the search view.
        if (CreatePostRecoActivity.this.topic == null && isImageShare) {
            CreatePostRecoActivity.this.topic = topic;
            return;
        }
        CreatePostRecoActivity.this.topic = topic;

        searchContainer.setVisibility(View.VISIBLE);
        autoSuggestContainer.setVisibility(View.GONE);

        boolean sharedExternalLink = false;
        String sharedLinkUrl = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("argPostHasPreview")) {
            sharedExternalLink = extras.getBoolean("argPostHasPreview");
            sharedLinkUrl = extras.getString("argPostURL");
        }

        // A topic that differs from the last searched one hides the old results. The same topic
        // with a card picked under it shows that card again. Otherwise the earlier results are
        // shown again.
        if (!topic.equals(lastSearchTopic)) {
            searchResultsContainer.setVisibility(View.GONE);
        } else if (selectedResult != null && topic.title.equals(selectedResult.interest)) {
            showSelectedResult(true);
            selectedResultView.bindMcpResult(selectedResult);
        } else {
            searchResultsContainer.setVisibility(View.VISIBLE);
        }
        // Both previews load on every topic pick, not just the first. A text share loads its text
        // as a link, whatever it contains.
        if (sharedExternalLink && !sharedLinkUrl.isEmpty()) {
            loadLinkPreview(sharedLinkUrl);
        }
        if (sharedText.length() > 0) {
            loadLinkPreview(sharedText);
        }
    }

    private void uploadImage(String imagePath) {
        // A null path means the image could not be prepared, so only an error message is shown.
        if (imagePath == null) {
            Toast.makeText(CreatePostRecoActivity.this, R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        // submitPost and updateSubmitButtons both block posting while this flag is set.
        isUploadingImage = true;
        updateSubmitButtons();
        // The upload is tagged POST. Each outcome clears isUploadingImage and recomputes the
        // buttons, so posting unlocks again either way.
        ApiClient.getMainService().uploadImage("POST", imagePath, new Callback() {

            @Override
            public void success(Object o, retrofit.client.Response response) {
                JsonElement element = (JsonElement) o;
                if (ApiClient.checkStatusPass(element, response)) {
                    isUploadingImage = false;
                    JsonObject data = element.getAsJsonObject();
                    // The server's image_url becomes the post image that submitPost sends.
                    imageUrl = data.getAsJsonPrimitive("image_url").getAsString();
                    Toast.makeText(CreatePostRecoActivity.this, "Photo Uploaded Successfully", Toast.LENGTH_SHORT).show();
                    updateSubmitButtons();
                    FenrozaApp.trackEvent("Reco_Image_Uploaded");
                } else {
                    isUploadingImage = false;
                    Toast.makeText(CreatePostRecoActivity.this, R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
                    updateSubmitButtons();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isUploadingImage = false;
                Toast.makeText(CreatePostRecoActivity.this, "failed + " + error.toString(), Toast.LENGTH_SHORT).show();
                updateSubmitButtons();
                FenrozaApp.trackEvent("Reco_Image_Upload_Failed");
            }
        });


    }

    private void runSearch(String query) {
        // A search needs at least 3 trimmed characters and a chosen topic, and silently does
        // nothing otherwise.
        if (query.trim().length() < 3 || topic == null) {
            return;
        }
        lastSearchTopic = topic;
        FenrozaApp.trackEvent("MCP", "MCP_SEARCH");
        if (autoSuggestAdapter != null) {
            JsonArray empty = new JsonArray();
            autoSuggestAdapter.updateData(empty, "");
            autoSuggestAdapter.notifyDataSetChanged();
        }
        autoSuggestContainer.setVisibility(View.GONE);
        searchResultsContainer.setVisibility(View.GONE);
        // The order matters here. setText may reach the title watcher, which turns
        // shouldShowAutoSuggest on and asks for suggestions, and the next line turns it off again,
        // so that answer is dropped.
        titleEditText.setText(query);
        shouldShowAutoSuggest = false;
        hideKeyboard();
        // The topic picks the search category: music, movies and books get their own, and any
        // other topic falls back to the image category.
        if (Topic.MUSIC.equals(topic.uniqueId)) {
            mcpSearchManager.search(query, ResultCategory.MUSIC);
        } else if (Topic.MOVIES.equals(topic.uniqueId)) {
            mcpSearchManager.search(query, ResultCategory.MOVIE);
        } else if (Topic.BOOKS.equals(topic.uniqueId)) {
            mcpSearchManager.search(query, ResultCategory.BOOKS);
        } else {
            mcpSearchManager.search(query, ResultCategory.BING);
        }
        setSearchProgressVisible(true);
    }

    private void requestMentionUsers(int page, CharSequence query) {
        // Once a later page came back empty, no request is sent until the mention query changes.
        if (hasMoreMentions) {
            ApiClient.getMainService()
                    .searchUsers(null, page, "ON_CREATE_POST", query, new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            JsonObject data = ((JsonElement) o).getAsJsonObject();
                            JsonArray arrUsers = data.getAsJsonArray("results");
                            String currentQuery = data.getAsJsonPrimitive("q").getAsString();
                            int serverPage = data.getAsJsonPrimitive("page").getAsInt();
                            ArrayList<User> users = new ArrayList<>(arrUsers.size());
                            Gson gson = new GsonBuilder().create();
                            // Answers for an older query are dropped. The comparison ignores case.
                            if (currentQuery.equalsIgnoreCase(mentionQuery.toString())) {
                                // An empty page 1 still replaces the list with nothing, but an
                                // empty later page ends paging.
                                if (arrUsers.size() == 0 && serverPage > 1) {
                                    hasMoreMentions = false;
                                    return;
                                }
                                for (int i = 0; i < arrUsers.size(); i++) {
                                    JsonObject userObject = (JsonObject) arrUsers.get(i);
                                    User user = gson.fromJson(userObject, User.class);
                                    users.add(user);
                                }
                                // Page 1 replaces the listed users and later pages append to them.
                                if (serverPage == 1) {
                                    descriptionEditText.setUsers(users);
                                } else {
                                    descriptionEditText.addUsers(users);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed search closes the mention popup.
                            descriptionEditText.popupWindow.dismiss();
                        }
                    });
        }
    }

    /**
     * Fetches title suggestions for the current query and shows them in the auto-suggest list.
     */
    private void fetchPlaceSuggestions() {
        SuggestionAdapter adapter = autoSuggestAdapter;
        if (adapter != null) {
            // An existing adapter gets the new query at once, before the request returns.
            adapter.query = currentTitleQuery;
            adapter.notifyDataSetChanged();
        }
        SearchApis.getSuggestService().getSuggestions(currentTitleQuery, new Callback() {

            @Override
            public void success(Object o, Response response) {
                JsonElement element = (JsonElement) o;
                try {
                    // Answers arriving while the gate is off are ignored.
                    if (shouldShowAutoSuggest) {
                        JsonArray root = element.getAsJsonArray();
                        JsonArray newJsonArray = new JsonArray();

                        // The answer is an array whose first element is the query and whose second
                        // is the suggestion list. An answer for an older query is dropped.
                        String originalQuery = root.get(0).getAsString();

                        if (!originalQuery.equals(currentTitleQuery)) {
                            return;
                        }

                        JsonArray suggestions = (JsonArray) root.get(1);
                        // A non-empty list is rebuilt as the query plus its suggestions and
                        // replaces the result list on screen. An empty list hides the suggestion
                        // view.
                        if (suggestions.size() > 0) {
                            newJsonArray.add(new JsonPrimitive(currentTitleQuery));
                            newJsonArray.add(suggestions);
                            autoSuggestContainer.setVisibility(View.VISIBLE);
                            searchResultsContainer.setVisibility(View.GONE);
                        } else {
                            autoSuggestContainer.setVisibility(View.GONE);

                        }

                        // The adapter is created on the first answer and updated on later ones. An
                        // empty answer passes an empty query to the adapter.
                        autoSuggestAdapter = (SuggestionAdapter) autoSuggestList.getAdapter();

                        if (autoSuggestAdapter == null) {
                            autoSuggestAdapter = new SuggestionAdapter(CreatePostRecoActivity.this, currentTitleQuery,
                                    newJsonArray, new SuggestionAdapter.OnSuggestionClickListener() {
                                @Override
                                public void onSuggestionClick(String query, Integer pos) {
                                    // A pick records both the typed text and the chosen
                                    // suggestion, then searches for the suggestion.
                                    searchTerms.add(titleEditText.getText().toString());
                                    searchTerms.add(query);
                                    runSearch(query);
                                    FenrozaApp.trackEvent("Reco_AutosuggestResult_Picked");
                                }
                            });

                            autoSuggestList.setAdapter(autoSuggestAdapter);
                        } else {
                            autoSuggestAdapter.updateData(newJsonArray, newJsonArray.size() > 0 ? currentTitleQuery : "");
                            autoSuggestAdapter.notifyDataSetChanged();
                        }
                        updateSubmitButtons();
                    }
                } catch (Exception e) {
                    // Any parse error is reported with the query, the message and the raw answer,
                    // and the list is left as it was.
                    String errorMessage = currentTitleQuery + "\n" + e.getLocalizedMessage() + "\n" + "\n" + element
                            .toString();
                    ApiClient.sendIssueReport("CREATE_POST_RECO_AUTO_COMPLETE_FAIL", errorMessage);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request hides the suggestion list.
                autoSuggestContainer.setVisibility(View.GONE);
            }
        });
    }

    private void showTopicOnIntent() {
        // The keyboard is hidden before the topic panel expands.
        hideKeyboard();
        topicSelectionLayout.setExpanded(true);
    }

    private void setSelectedLocation(double lat, double lng) {
        // A latitude or longitude of exactly 0 means no location. It is ignored, and any earlier
        // tag stays.
        if (lat == 0 || lng == 0)
            return;
        selectedLatLng = new LatLng(lat, lng);
        StaticMapLoader.showStaticMap(lat, lng, locationThumbnail);
        locationContainer.setVisibility(View.VISIBLE);
        addLocationText.setText(R.string.location);
        addLocationText.setTextColor(Color.parseColor("#888888"));
        Location userLocation = new Location("gps");
        userLocation.setLatitude(lat);
        userLocation.setLongitude(lng);

        // AddressService resolves the coordinates. AddressReceiver gets the answer on a Handler
        // created here and writes it into the address text.
        Intent intent = new Intent(CreatePostRecoActivity.this,
                AddressService.class);
        intent.putExtra("com.fenroza.app.RECEIVER", new AddressReceiver(new Handler()));
        intent.putExtra("com.fenroza.app.LOCATION_DATA_EXTRA", userLocation);
        startService(intent);
    }

    private void showMcpResults(List<MCPResultItemData> results) {
        // An empty result list hides the list and shows the no-results text instead.
        if (results.size() > 0) {
            tapSelectCardText.setText(R.string.upload_or_select_card);
            searchResultsContainer.setVisibility(View.VISIBLE);
        } else {
            tapSelectCardText.setText(R.string.list_header_no_results);
            searchResultsContainer.setVisibility(View.GONE);
        }

        RecyclerView.Adapter searchResultAdapter = searchResultsList.getAdapter();

        // An adapter of the same kind is reused with the new items. Otherwise a list adapter and a
        // vertical layout replace whatever was there, including an image grid.
        if (searchResultAdapter != null && searchResultAdapter instanceof McpResultAdapter) {
            ((McpResultAdapter) searchResultAdapter).setItems(results);
        } else {
            searchResultAdapter = new McpResultAdapter(this, results);
            ((McpResultAdapter) searchResultAdapter).itemClickListener =
                    new McpResultAdapter.McpItemClickListener() {
                        @Override
                        public void onItemClick(MCPResultItemData result) {
                            // A pick shows the card and binds the result, which submitPost later
                            // reads for the link, thumbnail and source.
                            showSelectedResult(true);
                            selectedResult = result;
                            selectedResultView.bindMcpResult(result);
                        }
                    };

            findViewById(R.id.search_result_gradient).setVisibility(View.GONE);
            searchResultsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            searchResultsList.setAdapter(searchResultAdapter);
        }
        searchResultsList.smoothScrollToPosition(0);
        autoSuggestContainer.setVisibility(View.GONE);
        updateSubmitButtons();
    }

    private void showImageResults(List<BingImageData> results) {
        if (results.size() > 0) {
            tapSelectCardText.setText(R.string.upload_or_select_card);
            searchResultsContainer.setVisibility(View.VISIBLE);
        } else {
            tapSelectCardText.setText(R.string.list_header_no_results);
            searchResultsContainer.setVisibility(View.GONE);
        }

        RecyclerView.Adapter photoAdapter = searchResultsList.getAdapter();
        // Image results use a three-column grid and replace a list adapter the same way.
        if (photoAdapter != null && photoAdapter instanceof BingPhotoAdapter) {
            ((BingPhotoAdapter) photoAdapter).updatePhotos(results);
        } else {
            photoAdapter = new BingPhotoAdapter(this, results);
            ((BingPhotoAdapter) photoAdapter).listener = new BingPhotoAdapter.OnPhotoClickListener() {
                @Override
                public void onPhotoClick(BingImageData photo) {
                    FenrozaApp.trackEvent("MCP", "MCP_IMAGE_SEARCH_SELECTED");
                    showSelectedResult(true);
                    // Picking an image makes its URL the post image.
                    imageUrl = photo.imageurl;
                    selectedResultView.bindBingResult(photo);
                }
            };
            findViewById(R.id.search_result_gradient).setVisibility(View.VISIBLE);
            searchResultsList.setLayoutManager(new GridLayoutManager(this, 3));
            searchResultsList.setHasFixedSize(true);
            searchResultsList.setAdapter(photoAdapter);
        }
        searchResultsList.smoothScrollToPosition(0);
        autoSuggestContainer.setVisibility(View.GONE);
    }

    /** Both post buttons come back in place of their spinners. */
    final void showPostButtons() {
        postButton.setVisibility(View.VISIBLE);
        postProgressBar.setVisibility(View.GONE);
        keyboardPostButton.setVisibility(View.VISIBLE);
        keyboardProgressBar.setVisibility(View.GONE);
    }

    private void submitPost() {
        // The first submit after the stored count reaches 1 only shows the community rules and
        // marks them shown. The user must tap again to post.
        SharedPreferences preferences = AppPreferences.getPreferences();
        boolean shownRules = preferences.getBoolean("KEY_SHOWN_COMMUNITY_RULES", false);
        int numPosts = UserPreferences.getSharedPreferences().getInt("KEY_NUM_POSTS", 0);
        if (!shownRules && numPosts == 1) {
            new CommunityRulesDialog(this, new CommunityRulesDialog.CommunityRulesListener() {
                @Override
                public void onAgree() {

                }
            }).show();
            AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true);
            AppPreferences.editor.commit();
            return;
        }

        // A running upload blocks posting.
        if (isPosting || isUploadingImage) {
            return;
        }

        boolean isValid = true;

        int titleLength;
        // The title is taken from the card while the card is visible, otherwise from the search
        // field, just as in updateSubmitButtons.
        if (selectedResultView.getVisibility() == View.VISIBLE) {
            titleLength = selectedResultView.getTitle().length();
        } else {
            titleLength = titleEditText.getText().toString().length();
        }
        // Checks run in order: a short title, a long title, long details, then a missing topic.
        // Only the first problem is reported, and a missing topic returns without any message.
        if (titleLength < 3) {
            isValid = false;
            FenrozaApp.showMessage(this, "Type at least 3 characters in the title...");

        } else if (titleLength > titleCharLimit) {
            isValid = false;
            // While the keyboard is open, the too-long message is a centred toast instead of the
            // app message.
            if (keyboardVisible) {
                Toast toast = Toast.makeText(this, "Tooooo many characters in the title!",
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                FenrozaApp.showMessage(this, "Tooooo many characters in the title!");

            }
        } else if (descriptionEditText.getText().toString().length() > descriptionCharLimit) {
            FenrozaApp.showMessage(this, "Only " + descriptionCharLimit + " characters are allowed in the details...");
            isValid = false;
        } else if (topic == null) {
            isValid = false;
        }


        if (!isValid) {
            return;
        }

        // Both buttons are swapped for spinners; a failure or a refused answer restores them.
        postButton.setVisibility(View.INVISIBLE);
        postProgressBar.setVisibility(View.VISIBLE);
        keyboardPostButton.setVisibility(View.INVISIBLE);
        keyboardProgressBar.setVisibility(View.VISIBLE);

        String postBody = descriptionEditText.getText().toString();

        final String postTitle;
        if (selectedResultView.getVisibility() == View.VISIBLE) {
            postTitle = selectedResultView.getTitle();
        } else {
            postTitle = titleEditText.getText().toString();
        }
        String url = "";
        String thumbnail_url = "";
        String source = "";
        String metadataJson = "";
        String searchQuery = "";

        // Book results also send their description as book_author. Other results send an empty
        // metadata map.
        HashMap<String, String> metadataMap = new HashMap<>();
        if (selectedResult != null) {
            if (selectedResult.interest.equals("Books")) {
                metadataMap.put("book_author", selectedResult.description.toString());
            }
            url = selectedResult.url;
            thumbnail_url = selectedResult.thumbNail;
            source = selectedResult.source;
            // The selected result's id is sent in the metadata field.
            metadataJson = selectedResult.id;
            searchQuery = selectedResult.title;
        }

        String lat, lng;
        // A tagged location wins. Otherwise the stored or event-updated defaults are sent, which
        // are 0 when nothing is stored.
        if (selectedLatLng != null) {
            lat = String.valueOf(selectedLatLng.latitude);
            lng = String.valueOf(selectedLatLng.longitude);
        } else {
            lat = String.valueOf(defaultLatitude);
            lng = String.valueOf(defaultLongitude);
        }

        // Mentions are sent as a JSON array string built by Gson.
        List<Mention> mentionList = descriptionEditText.getMentions();
        String json = new GsonBuilder().create().toJson(mentionList);

        // Repost sends the old post id, edit replaces the old post, and create uses
        // CreatePostCallback. Each failure or refused answer brings the buttons back.
        if (isRepost && postId != null && postId.length() > 0) {
            ApiClient.getMainService().repostPost(postTitle, postBody, topic.id, url,
                    thumbnail_url, searchQuery, source, metadataJson, imageUrl, lat, lng, visibilityPlaceId, metadataMap, selectedTopicIds, json, postId, entryPoint, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    JsonElement element = (JsonElement) o;
                    if (ApiClient.checkStatusPass(element, response)) {
                        FenrozaApp.trackUserAction(getApplicationContext(), "Reposted");
                        Toast.makeText(CreatePostRecoActivity.this, "Posted successfully!", Toast.LENGTH_SHORT).show();
                        // Like a create, a successful repost adds one to the stored post count.
                        UserPreferences.editor.putInt("KEY_NUM_POSTS",
                                UserPreferences.getSharedPreferences().getInt("KEY_NUM_POSTS", 0) + 1);
                        UserPreferences.editor.commit();
                        Intent intent = new Intent(CreatePostRecoActivity.this, PostDetailActivity.class);
                        intent.putExtra("argPostId", element.getAsJsonObject().getAsJsonPrimitive("post_id").getAsString());
                        intent.putExtra("isNewPost", true);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(CreatePostRecoActivity.this, getResources().getString(R.string.cannot_post), Toast.LENGTH_SHORT).show();
                        showPostButtons();
                        updateSubmitButtons();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    showPostButtons();
                    updateSubmitButtons();
                }
            });
        } else if (postId != null && postId.length() > 0) {
            // A successful edit opens the edited post without the new-post flag and leaves the
            // post count unchanged.
            ApiClient.getMainService().editPost(postId, postTitle, postBody, topic.id, url,
                    thumbnail_url, searchQuery,  source, metadataJson, imageUrl, lat, lng,
                    visibilityPlaceId,  metadataMap, json, selectedTopicIds, new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            JsonElement element = (JsonElement) o;
                            if (ApiClient.checkStatusPass(element, response)) {
                                Toast.makeText(CreatePostRecoActivity.this, "Edited Successfully!", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(CreatePostRecoActivity.this, PostDetailActivity.class);
                                intent.putExtra("argPostId", element.getAsJsonObject().getAsJsonPrimitive("post_id").getAsString());
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(CreatePostRecoActivity.this, getResources().getString(R.string.cannot_post), Toast.LENGTH_SHORT).show();
                                showPostButtons();
                                updateSubmitButtons();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            showPostButtons();
                            updateSubmitButtons();
                        }
                    });
        } else {
            FenrozaApp.trackEvent("CreatePostReco", entryPoint);
            FenrozaApp.trackEvent("Create_Post_Reco");
            // Only a create logs the entry point.
            ApiClient.getMainService().createPost(postTitle, postBody, topic.id, url,
                    thumbnail_url, searchQuery, source, metadataJson, imageUrl, lat, lng,
                    visibilityPlaceId, metadataMap, json, selectedTopicIds, entryPoint,
                    new CreatePostCallback(this));
        }
    }

  /**
   * Receives the address lookup started by setSelectedLocation and shows the address in place of
   * any earlier text.
   */
  class AddressReceiver extends ResultReceiver {

        public AddressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Result code 0 is the only one handled. Any other code leaves the address text
            // unchanged.
            if (resultCode == 0) {
                String locationName =
                        resultData.getString("com.fenroza.app.RESULT_DATA_KEY_ADDRESS");
                String cityName =
                        resultData.getString("com.fenroza.app.RESULT_DATA_KEY_CITY_NAME");

                // Line breaks in the address become spaces so it fits on one line.
                locationName = locationName.replace("\n", " ").replace("\r", " ");
                locationAddressText.setText(locationName);

            }
        }
    }

}
