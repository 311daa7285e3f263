/*
 * Builds and submits an "ask for recommendation" post, or edits an existing one. The user picks a
 * topic and the people to meet from a selector, types text with @-mention suggestions, can attach
 * one uploaded image and a map location, and chooses who can see the post. initViews reads intent
 * extras and share intents, wires every listener and, in edit mode, loads the post from the server
 * to prefill the screen. Callbacks write shared fields such as topic, imagePath, location,
 * cityPlaceId, selectedUserIds, uploadInProgress and submitting. updateButtonStates and the two
 * post buttons then read them. Posting is refused while an image upload runs, because imagePath
 * only holds the server URL once the upload succeeds.
 */
package com.fenroza.app.features.meetups;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.CommunityRulesDialog;
import com.google.gson.Gson;
import com.fenroza.app.ImagePicker;
import com.fenroza.app.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.GsonBuilder;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.Mention;
import com.fenroza.app.PaginatedScrollListener;
import com.fenroza.app.StaticMapLoader;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.TopicMeetGroup;
import com.fenroza.app.TopicMeetPair;
import com.fenroza.app.TopicSuggestionItem;
import com.fenroza.app.PostType;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.YesNoDialog;
import com.fenroza.app.LatLngHolder;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.fragment.HeaderFragment;
import com.fenroza.app.custom.mention.MentionEditText;
import com.fenroza.app.datamodel.GooglePlaceData;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.events.create.AddressService;
import com.fenroza.app.features.events.create.LocationPickerActivity;
import com.fenroza.app.features.posts.create.PostVisibilityCardView;
import com.fenroza.app.features.posts.create.TopicSubSelectionLayout;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.google.android.gms.maps.model.LatLng;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A LocationHeaderActivity that is also the click listener for the remove-location button; onClick
 * handles only that view id.
 */
public class AskRecomendationActivity extends LocationHeaderActivity implements View.OnClickListener {

    String logTag = "AskRecoActivity";
    /**
     * A non-empty postId puts the screen in edit mode: initViews loads that post, and the post
     * buttons call editPost instead of createPost. postText and hashTag come from intent extras
     * and are added to the editor when a topic is passed in.
     */
    String postId, postText, hashTag;
    /**
     * The topic the post is filed under; null blocks posting, and its id is sent with the create
     * or edit request.
     */
    Topic topic;
    /**
     * Local URI of the chosen image, or of the loaded server image in edit mode. The upload
     * callback compares it with the URI it started with to notice a removed or replaced image.
     */
    Uri imageUri;
    /**
     * Server URL of the attached image. It is filled by a successful upload, by the "argPostImage"
     * extra or by the loaded post, and it is sent as the image parameter. An empty string means no
     * image.
     */
    String imagePath = "";
    ImageView postImageView;
    View uploadImageContainer;
    private View imageUploadButton;
    /**
     * True from the start of an image upload until its callback runs or the image is removed;
     * while true, the post buttons look disabled and their click handlers do nothing.
     */
    boolean uploadInProgress;

    /**
     * Character limit read from shared preferences, 200 when unset; the counter, the enabled look
     * and the click-time length check all compare against it.
     */
    int maxCharacters = UserPreferences.getSharedPreferences().getInt("KEY_MAX_CHARACTER_LIMIT_ASK_RECO", 200);
    View locationContainer;
    TextView addLocationText;
    ImageView locationThumbnail;
    /**
     * Last known coordinates, seeded from the float values saved in preferences (0 when absent)
     * and overwritten by readLatLngEvent.
     */
    private Double lastLatitude = (double) UserPreferences.getSharedPreferences().getFloat("latitude", 0.0F);
    private Double lastLongitude = (double) UserPreferences.getSharedPreferences().getFloat("longitude", 0.0F);
    private TextView locationAddressText;
    /**
     * Business place passed in through "ARG_BUSINESS_PLACE_OBJ"; when set, it is sent as the
     * single tagged place "placeId:BUSINESS:name".
     */
    GooglePlaceData placeData = null;
    String userId;

    TextView characterCountText;
    /**
     * Ids of the people this question is addressed to. The topic selector callbacks and the
     * edit-mode load rebuild the list from scratch each time, so it never mixes two selections.
     */
    List<String> selectedUserIds = new ArrayList<>();

    /**
     * Location tagged on the post. The location picker result or the loaded post sets it, and the
     * remove button clears it; when null, the post is sent with lat and lng "0".
     */
    LatLng location;
    float density;
    /**
     * True while a create or edit request is running; it keeps both post buttons inactive so one
     * tap cannot send two requests.
     */
    boolean submitting = false;

    /**
     * Whether the mention list may still load more pages; a new mention or query turns it on, and
     * an empty later page turns it off.
     */
    boolean mentionSearchActive = true;
    /**
     * Current mention search text without its leading character. A search response is shown only
     * if its echoed query matches this value.
     */
    CharSequence mentionQuery;

    /**
     * Mirrors the topic selector's expanded state through onExpandedChanged, so onBackPressed can
     * collapse the selector before offering to leave.
     */
    private boolean topicSelectorOpen = true;

    /**
     * Two post buttons, one per footer; onCreate's keyboard listener shows one footer or the
     * other, so both buttons are always updated together.
     */
    Button postButton;
    Button postButton2;

    ProgressBar progressBar;
    ProgressBar progressBar2;

    MentionEditText postEditText;

    /**
     * Visibility choice: exactly one card is marked chosen, and cityPlaceId follows that choice.
     */
    PostVisibilityCardView cityVisibilityCard;
    PostVisibilityCardView everyoneVisibilityCard;

    TopicSubSelectionLayout topicSubSelectionLayout;

    /**
     * Place id sent with the post; "-1" is the value used for everyone, and picking the city card
     * replaces it with the saved city place id.
     */
    private String cityPlaceId = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FenrozaApp.trackEvent("Start Ask");
        setContentView(R.layout.activity_ask_reco);
        HeaderFragment headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
        headerFragment.setupHeader();

        TextView likeToMeetTitle = (TextView) findViewById(R.id.like_to_meet_title);
        likeToMeetTitle.setTypeface(likeToMeetTitle.getTypeface(), Typeface.BOLD);

        uploadImageContainer = findViewById(R.id.upload_image_container);
        postImageView = (ImageView) findViewById(R.id.post_custom_image);

        imageUploadButton = findViewById(R.id.image_upload_button);
        imageUploadButton.setVisibility(View.VISIBLE);
        imageUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens image capture or selection; the result comes back through
                // onActivityResult, which starts the upload.
                ImagePicker.startImageCapture(AskRecomendationActivity.this);
            }
        });

        findViewById(R.id.remove_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing imageUri as well as imagePath makes a still-running upload's success
                // callback see a different URI and return without storing its URL. Resetting
                // uploadInProgress lets the user post right away.
                imagePath = "";
                imageUri = null;
                uploadInProgress = false;
                postImageView.setImageResource(android.R.color.transparent);
                uploadImageContainer.setVisibility(View.GONE);
                updateButtonStates();
            }
        });

        // initViews has to run before the keyboard observer is attached, because the listener uses
        // postEditText, which initViews looks up.
        initViews();
        observeKeyboardVisibility(findViewById(R.id.activity_ask_reco), new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                // With the keyboard up, the second footer and its post button are shown. With it
                // down, the first footer returns and the second is made INVISIBLE, so it keeps its
                // layout space.
                if (keyboardVisible){
                    postEditText.setCursorVisible(true);
                    findViewById(R.id.postCommentFooterLayout).setVisibility(View.GONE);
                    findViewById(R.id.postCommentFooterLayout2).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.postCommentFooterLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.postCommentFooterLayout2).setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 71 is handled as the image pick result: the picked URI is read and
            // uploaded at once.
            if (requestCode == 71) {
                imageUri = ImagePicker.getImageUriFromResult(AskRecomendationActivity.this, data);

                FenrozaApp.trackEvent("Question_Image_Uploaded");

                uploadImage();
            }else if (requestCode == 80) {
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    double lat = 0, lng = 0;
                    // pickType 0 carries a place parcel whose name and vicinity form the label.
                    // pickType 1 carries raw lat, lng and an address string. Any other value
                    // leaves lat and lng at 0.
                    switch (bundle.getInt("pickType")) {
                        case 0:

                            GooglePlaceData place = bundle.getParcelable("place_data");

                            lat = place.latitude;
                            lng = place.longitude;
                            locationAddressText.setText(place.name + ", " + place.vicinity);
                            break;

                        case 1:

                            lat = bundle.getDouble("lat");
                            lng = bundle.getDouble("lng");
                            locationAddressText.setText(bundle.getString("address"));
                            break;
                    }

                    // A result with either coordinate exactly 0 is ignored, so the location and
                    // preview stay unchanged. For example, pickType 1 with lat 12.9 and lng 0 sets
                    // only the address text.
                    if (lat != 0 && lng != 0) {
                        StaticMapLoader.showStaticMap(lat, lng, locationThumbnail);
                        locationContainer.setVisibility(View.VISIBLE);
                        addLocationText.setText(R.string.location);
                        addLocationText.setTextColor(Color.parseColor("#888888"));
                        location = new LatLng(lat, lng);
                    }
                }

                // Runs after every location result, even one that was ignored, so the post buttons
                // reflect the current state.
                updateButtonStates();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0 && imageUri != null && grantResults.length > 0
                && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            uploadImage();
        }
    }

    @Override
    public void onBackPressed() {
        if (topicSelectorOpen){
            if (topic != null){
                topicSubSelectionLayout.setExpanded(false);
                return;
            }
            else if (!topicSubSelectionLayout.isPreferenceListVisible()){
                topicSubSelectionLayout.showTopicList();
                return;
            }
        }

        YesNoDialog yesNoDialog = new YesNoDialog(this) {
            @Override
            public void onYesClicked() {
                finish();
            }

            @Override
            public void onNoClicked() {

            }
        };
        yesNoDialog.setIconResource(R.drawable.dialog_delete_confirmation);
        yesNoDialog.setTitle(R.string.c_event_unsaved_popup_title);
        yesNoDialog.setMessage(R.string.c_event_unsaved_popup_message);
        yesNoDialog.setYesText("Yes");
        yesNoDialog.setNoText("No");
        yesNoDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // re-initialize views when new Intent comes
        initViews();

        setupMentionPopup();
    }

    /**
     * The mention list shows at most three rows and opens from the popup_anchor view instead of
     * under the text field.
     */
    private void setupMentionPopup() {
        ListPopupWindow popup = postEditText.getPopupWindow();
        postEditText.setMaxMentionsDisplayInList(3);
        // anchor the mention suggestions to the popup anchor view
        popup.setAnchorView(findViewById(R.id.popup_anchor));
    }

    /**
     * Shows an image that is already on the server: imagePath is displayed as is and parsed into
     * imageUri, so nothing is uploaded. An empty or null path does nothing.
     */
    void loadPostImage() {
        if(imagePath != null && imagePath.length() > 0) {
            imageUri = Uri.parse(imagePath);
            ImageLoader.loadImage(this, imagePath, postImageView);
            uploadImageContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On Android M and later, when read permission is missing and ImagePicker says the URI cannot
     * be read, permission is requested and the upload waits for onRequestPermissionsResult.
     * Otherwise the preview is shown, the image is Base64-encoded and sent, and the callbacks
     * store the returned URL and reset the busy state.
     */
    private void uploadImage() {

        boolean waitingForPermissionResult = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ImagePicker.isUriUnreadable(this, imageUri)) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    waitingForPermissionResult = true;
                }
            }
        }

        if (!waitingForPermissionResult) {
            ImageLoader.loadImageFromUri(this, imageUri, postImageView);
            uploadImageContainer.setVisibility(View.VISIBLE);

            String base64 = ImagePicker.decodeToBase64(this, imageUri);

            // Encoding failed: an error toast is shown and nothing is sent, so uploadInProgress
            // stays false and imagePath keeps its old value.
            if (base64 == null){
                Toast.makeText(AskRecomendationActivity.this, R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // From here until a callback runs, posting is blocked and the upload spinner is shown.
            uploadInProgress = true;
            updateButtonStates();
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            // The URI as it was when this upload started; the success callback checks it against
            // imageUri to drop results for an image that has since been removed or replaced.
            final Uri uploadingUri = imageUri;
            ApiClient.getMainService().uploadImage("POST", base64, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    // The image was removed or replaced while this upload was running.
                    if (imageUri != uploadingUri) {
                        return;
                    }
                    // On a passing status, the server's "image_url" becomes imagePath, which is
                    // what the post request sends as its image.
                    if (ApiClient.checkStatusPass(apiResponse, response)) {

                        uploadInProgress = false;
                        imagePath = apiResponse.getAsJsonObject().get("image_url").getAsString();
                        Toast.makeText(AskRecomendationActivity.this, "Photo Uploaded Successfully", Toast.LENGTH_SHORT).show();

                        updateButtonStates();
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        FenrozaApp.trackEvent("Question_Image_Uploaded");
                    } else {
                        uploadInProgress = false;
                        Toast.makeText(AskRecomendationActivity.this, R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
                        updateButtonStates();
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    uploadInProgress = false;
                    Toast.makeText(AskRecomendationActivity.this, "failed + " + error.toString(), Toast.LENGTH_SHORT).show();
                    FenrozaApp.trackEvent("Question_Image_Upload_Failed");
                    updateButtonStates();

                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Posting is allowed only if
     * 1. No upload is in progress
     * 2. No posting is in progress
     * 3. Topic is specified
     * 4. Post has minimum length, and not crossing maxCharacters limit
     */
    void updateButtonStates() {
        // The count leaves out the first link in the text, so a pasted URL does not use up the
        // limit.
        String postContent = postEditText.getText().toString();
        // Matches URLs that start with http, https, ftp or file followed by "://",
        // case-insensitively. The last character has to be a letter, digit or one of the listed
        // symbols, so a trailing period or comma is not counted as part of the link.
        Pattern linkPattern = Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = linkPattern.matcher(postContent);

        int linkLength = 0;


        int postContentLength = postContent.length();
        // only the first link is left out of the count
        if (matcher.find())
        {
            linkLength = linkLength + (matcher.end() - matcher.start());
        }

        postContentLength = postContentLength - linkLength;

        // This overwrites the raw-length number afterTextChanged wrote just before, so the counter
        // shows the link-adjusted value and goes negative once the adjusted text is over the
        // limit.
        int charactersLeft = maxCharacters - postContentLength;
        characterCountText.setText(Integer.toString(charactersLeft));

        // The post is treated as ready when no upload or submit is running, a topic is chosen and
        // the adjusted length is between 10 and maxCharacters. This only sets the buttons' alpha
        // and background: they stay clickable, and the click handlers repeat their own checks on
        // the full text length, links included.
        boolean enable = !uploadInProgress && !submitting && topic != null && !(postContentLength < 10) && postContentLength <= maxCharacters;
        postButton.animate().alpha((enable)?1.0f : 0.5f);
        postButton.setBackgroundResource((enable)? R.drawable.curved_edge_pink_2dp : R.drawable.curved_edge_gray_c4c4c4_2dp);

        postButton2.animate().alpha((enable)?1.0f : 0.5f);
        postButton2.setBackgroundResource((enable)? R.drawable.curved_edge_pink_2dp : R.drawable.curved_edge_gray_c4c4c4_2dp);
    }

    @Subscribe
    public void readLatLngEvent(LatLngHolder latLngHolder) {

        lastLatitude = latLngHolder.location.latitude;
        lastLongitude = latLngHolder.location.longitude;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.remove_location:

                // Hides the map preview, restores the "tag location" label and its colour, and
                // clears location, so the next post sends lat and lng "0".
                locationContainer.setVisibility(View.GONE);
                addLocationText.setText(R.string.tag_location);
                addLocationText.setTextColor(Color.parseColor("#00b7d8"));
                location = null;
                updateButtonStates();

                break;
        }
    }

    /**
     * Binds the views and wires every listener, then fills the editor from the intent or, in edit
     * mode, from the server. onCreate and onNewIntent both call it. Callbacks registered here read
     * fields that later code in this method assigns, such as the visibility cards, so those fields
     * are set before any user interaction can reach them.
     */
    private void initViews() {

        TextView headerTextView = (TextView) findViewById(R.id.header_details);
        headerTextView.setTypeface(headerTextView.getTypeface(), Typeface.BOLD);

        density = getResources().getDisplayMetrics().density;
        // The signed-in user's id, taken from the stored user info map and turned into a string
        // with toString().
        userId = UserPreferences.getUserInfo().get("id").toString();

        // Each extra is copied only when present, so after onNewIntent a field keeps the value
        // from the earlier intent if the new one lacks that extra.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            if (extras.getString("argPostId") != null){
                postId = extras.getString("argPostId");
            }
            if (extras.getParcelable("keyPostTopic") != null){
                topic = extras.getParcelable("keyPostTopic");
            }
            if (extras.getString("argHashTag")!=null){
                hashTag = extras.getString("argHashTag");
            }
            if (extras.getString("argPostText")!=null){
                postText = extras.getString("argPostText");
            }
            if (extras.getString("argPostImage")!=null){
                imagePath = extras.getString("argPostImage");
            }
            if (extras.getParcelable("ARG_BUSINESS_PLACE_OBJ") != null){
                placeData = extras.getParcelable("ARG_BUSINESS_PLACE_OBJ");
            }
        }

        findViewById(R.id.status_bar_header).setVisibility(View.GONE);

        postEditText = (MentionEditText) findViewById(R.id.activity_create_post_edit_text);
        postEditText.setMentionDetectCallback(new MentionEditText.MentionDetectCallback() {

            // A new mention resets the query to empty and loads page 1 of user suggestions. The
            // flag was set just above, so the request is always sent.
            @Override
            public void onMentionStarted() {
                mentionSearchActive = true;
                mentionQuery = "";

                if(mentionSearchActive) {
                    ApiClient.getMainService().searchUsers(null, 1, "ON_CREATE_POST", mentionQuery, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {

                            JsonObject jsonObject = apiResponse.getAsJsonObject();
                            JsonArray results = jsonObject.getAsJsonArray("results");
                            String query = jsonObject.get("q").getAsString();
                            int page = jsonObject.get("page").getAsInt();

                            List<User> users = new ArrayList<>(results.size());
                            Gson gson = new GsonBuilder().create();
                            // The server echoes the query in "q". A response is used only if "q"
                            // matches the current mentionQuery, ignoring case. For example, a late
                            // answer for "an" is dropped once the user has typed "ann".
                            if(query.equalsIgnoreCase(mentionQuery.toString())) {
                                // got a response for current query, show suggestion list!

                                // no results on a later page, stop searching
                                if(results.size() == 0 && page > 1) {
                                    mentionSearchActive = false;
                                } else {

                                    for (int i = 0; i < results.size(); i++) {

                                        User user = gson.fromJson((JsonObject) results.get(i), User.class);
                                        users.add(user);
                                    }

                                    // Page 1 replaces the suggestion list, and later pages are
                                    // appended to it.
                                    if(page == 1) {
                                        postEditText.setUsers(users);
                                    } else {
                                        postEditText.addUsers(users);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed search closes the suggestion popup instead of leaving stale
                            // names on screen.
                            postEditText.popupWindow.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onMentionQueryChanged(CharSequence query) {
                // Each new query reopens paging and starts again from page 1, using the same
                // response handling as onMentionStarted.
                mentionSearchActive = true;
                // drop the leading mention character
                mentionQuery = query.subSequence(1, query.length());

                if(mentionSearchActive) {
                    ApiClient.getMainService().searchUsers(null, 1, "ON_CREATE_POST", mentionQuery, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            JsonObject jsonObject = apiResponse.getAsJsonObject();
                            JsonArray results = jsonObject.getAsJsonArray("results");
                            String query = jsonObject.get("q").getAsString();
                            int page = jsonObject.get("page").getAsInt();

                            List<User> users = new ArrayList<>(results.size());
                            Gson gson = new GsonBuilder().create();
                            // Stale-response check again: a reply for an older query is ignored,
                            // so quick typing cannot show names for text the user has already
                            // changed.
                            if(query.equalsIgnoreCase(mentionQuery.toString())) {
                                // got a response for current query, show suggestion list!
                                if(results.size() == 0 && page > 1) {
                                    mentionSearchActive = false;
                                } else {
                                    for (int i = 0; i < results.size(); i++) {

                                        User user = gson.fromJson((JsonObject) results.get(i), User.class);
                                        users.add(user);
                                    }

                                    if(page == 1) {
                                        postEditText.setUsers(users);
                                    } else {
                                        postEditText.addUsers(users);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            postEditText.popupWindow.dismiss();
                        }
                    });
                }
            }

        });

        postEditText.setOnListScrollListener(new PaginatedScrollListener() {
            @Override
            public void onLoadNextPage(final int page) {

                // Loads the next page of suggestions for the current query as the list scrolls,
                // until an empty later page turns mentionSearchActive off.
                if(mentionSearchActive) {
                    ApiClient.getMainService().searchUsers(null, page, "ON_CREATE_POST", mentionQuery, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {

                            JsonObject jsonObject = apiResponse.getAsJsonObject();
                            JsonArray results = jsonObject.getAsJsonArray("results");
                            String query = jsonObject.get("q").getAsString();
                            // The page number comes from the response, not the requested page, and
                            // decides whether the results replace the list or are appended.
                            int page = jsonObject.get("page").getAsInt();

                            List<User> users = new ArrayList<>(results.size());
                            Gson gson = new GsonBuilder().create();
                            if(query.equalsIgnoreCase(mentionQuery.toString())) {
                                // got a response for current query, show suggestion list!

                                // no results on a later page, stop searching
                                if(results.size() == 0 && page > 1) {
                                    mentionSearchActive = false;
                                } else {

                                    for (int i = 0; i < results.size(); i++) {

                                        User user = gson.fromJson((JsonObject) results.get(i), User.class);
                                        users.add(user);
                                    }

                                    if(page == 1) {
                                        postEditText.setUsers(users);
                                    } else {
                                        postEditText.addUsers(users);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            postEditText.popupWindow.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onScrollIdle() {

            }
        });

        // The title highlight image is shown only while the text field has focus.
        postEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                ImageView postTitleHgihlight = (ImageView) findViewById(R.id.imageview_title_highlight);
                if(b){
                    postTitleHgihlight.setVisibility(View.VISIBLE);
                }else {
                    postTitleHgihlight.setVisibility(View.GONE);
                }
            }
        });
        characterCountText = (TextView) findViewById(R.id.activity_create_post_character_limit);

        postButton = (Button) findViewById(R.id.activity_create_post_button);
        // Clearing the transformation method removes the default all-caps display, so the button
        // shows its text exactly as set.
        postButton.setTransformationMethod(null);
        // Both buttons start half transparent, the not-ready look, until updateButtonStates judges
        // the content.
        postButton.setAlpha(0.5f);
        progressBar = (ProgressBar)findViewById(R.id.done_progress_bar);
        ViewUtils.styleProgressBar(this, progressBar);

        postButton2 = (Button) findViewById(R.id.activity_create_post_button2);
        postButton2.setTransformationMethod(null);
        postButton2.setAlpha(0.5f);
        progressBar2 = (ProgressBar)findViewById(R.id.done_progress_bar2);
        ViewUtils.styleProgressBar(this, progressBar2);

        // The counter starts at the full limit, before any text is entered.
        characterCountText.setText(Integer.toString(maxCharacters));

        postEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses the raw length: for example, 205 characters with a limit of 200 gives -5 in
                // red. updateButtonStates then overwrites the number with the link-adjusted count
                // but keeps this colour.
                int charactersLeft = maxCharacters - editable.length();
                characterCountText.setText(String.valueOf(charactersLeft));
                if (charactersLeft < 0){
                    characterCountText.setTextColor(Color.RED);
                }else characterCountText.setTextColor(Color.parseColor("#888888"));

                updateButtonStates();
            }
        });

        postEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field switches the window to resize mode, so the layout shrinks
                // above the keyboard instead of being covered by it.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        topicSubSelectionLayout = (TopicSubSelectionLayout) findViewById(R.id.topic_sub_selection_layout);
        topicSubSelectionLayout.setOnTopicSelectedListener(new TopicSubSelectionLayout.OnTopicSelectedListener() {
            @Override
            public void onSubItemSelected(TopicMeetPair topicMeetPair) {

                // A group entry means "all": its non-group children give the selected user ids,
                // and the topic comes from its first child, so a group must have at least one
                // child.
                if (topicMeetPair instanceof TopicMeetGroup){

                    selectedUserIds.clear();

                    TopicMeetGroup group = (TopicMeetGroup) topicMeetPair;
                    for (TopicMeetPair c : group.children){
                        if (!(c instanceof TopicMeetGroup)){
                            selectedUserIds.add(c.suggestion.id);
                        }
                    }

                    topic = group.children.get(0).topic;
                }
                else {

                    // A single person was picked: the selection becomes just that person and their
                    // topic.
                    selectedUserIds.clear();
                    selectedUserIds.add(topicMeetPair.suggestion.id);

                    topic = topicMeetPair.topic;
                }

                // show keyboard after a topic is selected
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(postEditText);
                    }
                }, 500);
            }

            @Override
            public void onPreferenceSelected(SuggestionToMeet suggestionToMeet) {
                selectedUserIds.clear();
                selectedUserIds.add(suggestionToMeet.id);

                topic = suggestionToMeet.topic;

                FenrozaApp.trackEvent("Question_Interest_Picked");

                // show keyboard after a topic is selected
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(postEditText);
                    }
                }, 500);
            }

            @Override
            public void onExpandedChanged(boolean expanded) {
                // Keeps topicSelectorOpen for onBackPressed, and hides the keyboard whenever the
                // selector expands so it is not covered.
                topicSelectorOpen = expanded;
                if (expanded){
                    hideKeyboard();
                }
            }
        });
        // The selector starts open when creating a post and closed when editing one.
        topicSubSelectionLayout.setExpanded(postId == null || postId.length() == 0);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Share intents: shared plain text fills the editor with the cursor at the end, and a
        // shared image stream is uploaded like a picked image. A share with no MIME type is
        // ignored.
        if(Intent.ACTION_SEND.equals(action) && type != null) {

            if("text/plain".equals(type)) {

                postText = intent.getStringExtra(Intent.EXTRA_TEXT);
                postEditText.setText(postText);
                postEditText.setSelection(postEditText.getText().length());

                updateButtonStates();

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                // Hiding the keyboard is posted to the root view so it runs after the current
                // layout pass, in addition to the hidden soft-input mode set above.
                findViewById(R.id.activity_create_post).post(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                    }
                });
            }
            else if(type.startsWith("image/")) {

                imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(imageUri != null) {

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                    uploadImage();

                    findViewById(R.id.activity_create_post).post(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard();
                        }
                    });
                }
            }
        }

        String includeHashTag = intent.getStringExtra("includeHashTag");
        if(includeHashTag != null && includeHashTag.length() > 0) {
            // The hashtag is placed after two spaces with the cursor at position 0, so the user
            // types in front of the tag.
            postEditText.setText("  " + includeHashTag);
            postEditText.setSelection(0);
            postEditText.setCursorVisible(true);
        }

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The community rules dialog is shown once, when the user has exactly one post and
                // has not seen it yet. That tap only shows the dialog and saves the flag, so the
                // user must tap again to post.
                boolean prefsShownCommunityRules = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_COMMUNITY_RULES", false);
                int numPosts = UserPreferences.getSharedPreferences().getInt("KEY_NUM_POSTS", 0);

                if(!prefsShownCommunityRules && numPosts == 1){
                    CommunityRulesDialog dialog = new CommunityRulesDialog(AskRecomendationActivity.this, new CommunityRulesDialog.CommunityRulesListener() {
                        @Override
                        public void onAgree() {

                        }
                    });
                    dialog.show();
                    AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true);
                    AppPreferences.editor.commit();

                    return;
                }

                // Click-time checks use the full text length, including links: fewer than 10 or
                // more than maxCharacters shows a message. The message is a centred toast when the
                // keyboard is up and the app's message otherwise.
                if(!submitting && !uploadInProgress) {

                    int numCharactersTyped = postEditText.getText().toString().length();

                    boolean validPost = true;

                    if(numCharactersTyped < 10) {
                        validPost = false;

                        if(keyboardVisible) {
                            Toast t = Toast.makeText(AskRecomendationActivity.this, "Type at least 10 characters to continue...", Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        } else {
                            FenrozaApp.showMessage(AskRecomendationActivity.this, "Type at least 10 characters to continue...");
                        }
                    } else if(numCharactersTyped > maxCharacters) {
                        validPost = false;

                        if(keyboardVisible) {
                            Toast t = Toast.makeText(AskRecomendationActivity.this, "Only " + maxCharacters + " characters are allowed...", Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        } else {
                            FenrozaApp.showMessage(AskRecomendationActivity.this, "Only " + maxCharacters   + " characters are allowed...");
                        }
                    }

                    // Text is valid but no topic is chosen: the topic selector is reopened, and
                    // nothing is sent.
                    if(validPost && topic == null) {
                        validPost = false;
                        topicSubSelectionLayout.setExpanded(true);
                    }

                    if(validPost) {

                        // Sets submitting and swaps both buttons for spinners before the request,
                        // so repeat taps are ignored until a callback resets them.
                        submitting = true;

                        progressBar.setVisibility(View.VISIBLE);
                        postButton.setVisibility(View.INVISIBLE);

                        progressBar2.setVisibility(View.VISIBLE);
                        postButton2.setVisibility(View.INVISIBLE);

                        updateButtonStates();

                        String finalPostContent = postEditText.getText().toString();
                        // Coordinates are sent as strings, "0" and "0" when no location is tagged.
                        String lat = "0";
                        String lng = "0";

                        if(location != null) {
                            lat = String.valueOf(location.latitude);
                            lng = String.valueOf(location.longitude);
                        }

                        List<String> taggedPlaces = new ArrayList<>();
                        if(placeData!=null){
                            taggedPlaces.add(placeData.placeId + ":BUSINESS:" + placeData.name);
                        }

                        // Mentions from the editor are sent as one JSON string, serialised with
                        // Gson.
                        List<Mention> mentions = postEditText.getMentions();
                        Gson gson = new GsonBuilder().create();
                        String mentionsString = gson.toJson(mentions);

                        // Edit mode sends editPost with the existing id; otherwise createPost is
                        // sent. Both take the same text, image, location, place, visibility, topic
                        // and people.
                        if(postId != null && postId.length() > 0) {
                            ApiClient.getMainService().editPost(postId, "", finalPostContent, PostType.askRecommendation, mentionsString, imagePath, lat, lng, taggedPlaces, cityPlaceId, topic.id,selectedUserIds, new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement apiResponse, Response response) {

                                    // On a passing status, the post detail screen opens with the
                                    // returned "post_id" and this screen finishes. A failed status
                                    // or network error restores the buttons and clears submitting,
                                    // so the user can retry.
                                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                                        Toast.makeText(AskRecomendationActivity.this, "Edited Successfully!", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(AskRecomendationActivity.this, PostDetailActivity.class);
                                        JsonObject jsonObject = apiResponse.getAsJsonObject();
                                        intent.putExtra("argPostId", jsonObject.get("post_id").getAsString());
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        submitting = false;

                                        updateButtonStates();

                                        progressBar.setVisibility(View.INVISIBLE);
                                        postButton.setVisibility(View.VISIBLE);

                                        progressBar2.setVisibility(View.INVISIBLE);
                                        postButton2.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {

                                    progressBar.setVisibility(View.INVISIBLE);
                                    postButton.setVisibility(View.VISIBLE);

                                    progressBar2.setVisibility(View.INVISIBLE);
                                    postButton2.setVisibility(View.VISIBLE);

                                    submitting = false;
                                    updateButtonStates();
                                }
                            });
                        } else {
                            FenrozaApp.trackEvent("Create_Ask_Reco");
                            ApiClient.getMainService().createPost("", finalPostContent, PostType.askRecommendation, mentionsString, imagePath, lat, lng, taggedPlaces,cityPlaceId, topic.id,selectedUserIds ,new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement apiResponse, Response response) {

                                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                                        // Counting a successful create in KEY_NUM_POSTS is what
                                        // makes the one-post check at the top of the click handler
                                        // show the community rules dialog.
                                        UserPreferences.editor.putInt("KEY_NUM_POSTS", UserPreferences.getSharedPreferences().getInt("KEY_NUM_POSTS", 0) + 1);
                                        UserPreferences.editor.commit();

                                FenrozaApp.trackEvent("Submit Ask");
                                Toast.makeText(AskRecomendationActivity.this, "Created Succesfully!", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(AskRecomendationActivity.this, PostDetailActivity.class);
                                JsonObject jsonObject = apiResponse.getAsJsonObject();
                                intent.putExtra("argPostId", jsonObject.get("post_id").getAsString());
                                // "isNewPost" is set only for a created post, not an edited one.
                                intent.putExtra("isNewPost", true);
                                startActivity(intent);
                                finish();
                            } else {
                                submitting = false;

                                updateButtonStates();

                                progressBar.setVisibility(View.INVISIBLE);
                                postButton.setVisibility(View.VISIBLE);

                                progressBar2.setVisibility(View.INVISIBLE);
                                postButton2.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            progressBar.setVisibility(View.INVISIBLE);
                            postButton.setVisibility(View.VISIBLE);

                            progressBar2.setVisibility(View.INVISIBLE);
                            postButton2.setVisibility(View.VISIBLE);

                            submitting = false;
                            updateButtonStates();
                        }
                    });
                }
            }
        }
            }
    });

        // Same steps as postButton's handler, for the button in the second footer; any change to
        // posting has to be made in both handlers.
        postButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean prefsShownCommunityRules = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_COMMUNITY_RULES", false);
                int numPosts = UserPreferences.getSharedPreferences().getInt("KEY_NUM_POSTS", 0);

                // Same one-time community rules check as the first button; this tap does not post.
                if(!prefsShownCommunityRules && numPosts == 1){
                    CommunityRulesDialog dialog = new CommunityRulesDialog(AskRecomendationActivity.this, new CommunityRulesDialog.CommunityRulesListener() {
                        @Override
                        public void onAgree() {

                        }
                    });
                    dialog.show();
                    AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true);
                    AppPreferences.editor.commit();

                    return;
                }

                if(!submitting && !uploadInProgress) {

                    int numCharactersTyped = postEditText.getText().toString().length();

                    boolean validPost = true;

                    // Same length checks as the first button, on the full text including links.
                    if(numCharactersTyped < 10) {
                        validPost = false;

                        if(keyboardVisible) {
                            Toast t = Toast.makeText(AskRecomendationActivity.this, "Type at least 10 characters to continue...", Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        } else {
                            FenrozaApp.showMessage(AskRecomendationActivity.this, "Type at least 10 characters to continue...");
                        }
                    } else if(numCharactersTyped > maxCharacters) {
                        validPost = false;

                        if(keyboardVisible) {
                            Toast t = Toast.makeText(AskRecomendationActivity.this, "Only " + maxCharacters + " characters are allowed...", Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        } else {
                            FenrozaApp.showMessage(AskRecomendationActivity.this, "Only " + maxCharacters   + " characters are allowed...");
                        }
                    }

                    if(validPost && topic == null) {
                        validPost = false;
                        topicSubSelectionLayout.setExpanded(true);
                    }

                    if(validPost) {

                        submitting = true;

                        progressBar.setVisibility(View.VISIBLE);
                        postButton.setVisibility(View.INVISIBLE);

                        progressBar2.setVisibility(View.VISIBLE);
                        postButton2.setVisibility(View.INVISIBLE);

                        updateButtonStates();

                        String finalPostContent = postEditText.getText().toString();
                        String lat = "0";
                        String lng = "0";

                        if(location != null) {
                            lat = String.valueOf(location.latitude);
                            lng = String.valueOf(location.longitude);
                        }

                        List<String> taggedPlaces = new ArrayList<>();
                        if(placeData!=null){
                            taggedPlaces.add(placeData.placeId + ":BUSINESS:" + placeData.name);
                        }

                        List<Mention> mentions = postEditText.getMentions();
                        Gson gson = new GsonBuilder().create();
                        String mentionsString = gson.toJson(mentions);

                        // Edit or create request, chosen by postId as in the first button's
                        // handler.
                        if(postId != null && postId.length() > 0) {
                            ApiClient.getMainService().editPost(postId, "", finalPostContent, PostType.askRecommendation, mentionsString, imagePath, lat, lng, taggedPlaces, cityPlaceId, topic.id,selectedUserIds, new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement apiResponse, Response response) {

                                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                                        Toast.makeText(AskRecomendationActivity.this, "Edited Successfully!", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(AskRecomendationActivity.this, PostDetailActivity.class);
                                        JsonObject jsonObject = apiResponse.getAsJsonObject();
                                        intent.putExtra("argPostId", jsonObject.get("post_id").getAsString());
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        submitting = false;

                                        updateButtonStates();

                                        progressBar.setVisibility(View.INVISIBLE);
                                        postButton.setVisibility(View.VISIBLE);

                                        progressBar2.setVisibility(View.INVISIBLE);
                                        postButton2.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {

                                    progressBar.setVisibility(View.INVISIBLE);
                                    postButton.setVisibility(View.VISIBLE);

                                    progressBar2.setVisibility(View.INVISIBLE);
                                    postButton2.setVisibility(View.VISIBLE);

                                    submitting = false;
                                    updateButtonStates();
                                }
                            });
                        } else {
                            FenrozaApp.trackEvent("Create_Ask_Reco");
                            ApiClient.getMainService().createPost("", finalPostContent, PostType.askRecommendation, mentionsString, imagePath, lat, lng, taggedPlaces,cityPlaceId, topic.id,selectedUserIds ,new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement apiResponse, Response response) {

                                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                                        // Increments the post count read by the community rules
                                        // check.
                                        UserPreferences.editor.putInt("KEY_NUM_POSTS", UserPreferences.getSharedPreferences().getInt("KEY_NUM_POSTS", 0) + 1);
                                        UserPreferences.editor.commit();

                                        FenrozaApp.trackEvent("Submit Ask");
                                        Toast.makeText(AskRecomendationActivity.this, "Created Succesfully!", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(AskRecomendationActivity.this, PostDetailActivity.class);
                                        JsonObject jsonObject = apiResponse.getAsJsonObject();
                                        intent.putExtra("argPostId", jsonObject.get("post_id").getAsString());
                                        intent.putExtra("isNewPost", true);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        submitting = false;

                                        updateButtonStates();

                                        progressBar.setVisibility(View.INVISIBLE);
                                        postButton.setVisibility(View.VISIBLE);

                                        progressBar2.setVisibility(View.INVISIBLE);
                                        postButton2.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {

                                    progressBar.setVisibility(View.INVISIBLE);
                                    postButton.setVisibility(View.VISIBLE);

                                    progressBar2.setVisibility(View.INVISIBLE);
                                    postButton2.setVisibility(View.VISIBLE);

                                    submitting = false;
                                    updateButtonStates();
                                }
                            });
                        }

                    }
                }
            }
        });

        TextView headerTextView1 = (TextView) findViewById(R.id.headerTextView);
        headerTextView1.setText(R.string.title_ask_for_reco);

        // Location views: the map thumbnail, the address text and the add-location label that
        // changes between "tag location" and "location".
        locationContainer = findViewById(R.id.location_container);
        locationThumbnail = (ImageView)findViewById(R.id.location_thumbnail);
            locationAddressText = (TextView) findViewById(R.id.location_address);
            addLocationText = (TextView) findViewById(R.id.textview_create_post_add_location);
            addLocationText.setTypeface(addLocationText.getTypeface(), Typeface.BOLD);

            findViewById(R.id.remove_location).setOnClickListener(this);

            // Opens the location picker with request code 80, whose result onActivityResult turns
            // into a tagged location.
            findViewById(R.id.location_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AskRecomendationActivity.this, LocationPickerActivity.class);
                    intent.putExtra("location_type", 13);
                    startActivityForResult(intent, 80);
                }
            });

        // Edit mode: the header reads "Edit Post" and the post is fetched by id. The success
        // callback fills the text, mentions, topic and people, image, location and visibility, and
        // a failed fetch closes the screen.
        if (postId != null && postId.length() > 0){
            headerTextView1.setText("Edit Post");
            findViewById(R.id.details_container).setVisibility(View.VISIBLE);
            ApiClient.getMainService().getSinglePost(postId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {

                    final JsonObject jsonObject = apiResponse.getAsJsonObject();

                    if (ApiClient.checkStatusPass(apiResponse, response)) {

                        // Uses the first entry of the "posts" array as the post being edited.
                        final JsonObject post = jsonObject.getAsJsonArray("posts").get(0).getAsJsonObject();

                        postText = post.get("text").getAsString();

                        // The topic selector is locked, so an edited post's topic choice cannot be
                        // changed here.
                        topicSubSelectionLayout.lockEditing();

                        if (postText != null) {
                            postEditText.setText(postText);

                            JsonArray userMentions = post.getAsJsonArray("user_mentions");
                            Gson gson = new GsonBuilder().create();
                            // Each saved mention is turned back into a span at its stored offset
                            // and length in the restored text.
                            for(int i = 0; i < userMentions.size(); i++) {
                                Mention mention = gson.fromJson(((JsonObject) userMentions.get(i)), Mention.class);
                                postEditText.insertMentionSpan(mention.id, mention.offset, mention.length);
                            }

                            postEditText.clearFocus();
                            postEditText.setCursorVisible(false);
                        }

                        JsonObject topicJsonObject = post.getAsJsonObject("topic");
                        Topic postTopic = new Topic(topicJsonObject);

                        JsonArray peopleToMeetJsonArray = post.getAsJsonArray("people_to_meet");
                        int inToMeetCount = peopleToMeetJsonArray.size();

                        selectedUserIds.clear();
                        List<TopicMeetPair> suggToMeetList = new ArrayList<>();
                        // Every person in "people_to_meet" becomes a TopicMeetPair under the
                        // post's topic, and their ids rebuild selectedUserIds.
                        if(inToMeetCount>0){

                            for (int i = 0; i < inToMeetCount; i++) {
                                SuggestionToMeet suggestionToMeet = new SuggestionToMeet((JsonObject) peopleToMeetJsonArray.get(i));
                                suggToMeetList.add(new TopicMeetPair(postTopic, suggestionToMeet));
                                selectedUserIds.add(suggestionToMeet.id);
                            }
                        }

                        if (!suggToMeetList.isEmpty()){
                            // With more than one person, an "All" group entry is appended and that
                            // group is shown as the selection. With exactly one person, that
                            // single pair is shown.
                            if (inToMeetCount>1){
                                SuggestionToMeet allSuggestionToMeet = new SuggestionToMeet();
                                allSuggestionToMeet.id = TopicSuggestionItem.ALL_ID;
                                allSuggestionToMeet.name = TopicSuggestionItem.ALL_LABEL;
                                allSuggestionToMeet.isFollowing = false;
                                suggToMeetList.add(new TopicMeetGroup(postTopic, allSuggestionToMeet, suggToMeetList));

                                TopicMeetGroup group = new TopicMeetGroup(postTopic, allSuggestionToMeet, suggToMeetList);
                                topic = group.topic;

                                topicSubSelectionLayout.setTopicSubItem(group);
                            }
                            else {
                                topic = suggToMeetList.get(0).topic;
                                topicSubSelectionLayout.setTopicSubItem(suggToMeetList.get(0));
                            }
                            topicSubSelectionLayout.setExpanded(false);
                        }

                        // Whatever the branches above chose, topic ends up as the topic read from
                        // the post.
                        topic = postTopic;

                        // A non-empty image URL is shown through loadPostImage and sent again
                        // unchanged if the user does not replace it.
                        String postImagePath = post.get("image").getAsString();
                        if (postImagePath != null && !postImagePath.isEmpty()) {
                            imagePath = postImagePath;
                            loadPostImage();
                        }

                        // A location is restored only when both "lat" and "long" are present and
                        // neither is 0.
                        if(!(post.get("lat") instanceof JsonNull) && !(post.get("long") instanceof JsonNull)) {
                            double locLat = post.get("lat").getAsDouble(), locLng = post.get("long").getAsDouble();
                            if (locLat != 0 && locLng != 0) {
                                location = new LatLng(locLat, locLng);
                                StaticMapLoader.showStaticMap(locLat, locLng, locationThumbnail);
                                locationContainer.setVisibility(View.VISIBLE);
                                addLocationText.setText(R.string.location);
                                addLocationText.setTextColor(Color.parseColor("#888888"));
                                location = new LatLng(locLat, locLng);

                                // look up a readable address for the location
                                Location locationObj = new Location("gps");
                                locationObj.setLatitude(locLat);
                                locationObj.setLongitude(locLng);

                                Intent locationIntent = new Intent(AskRecomendationActivity.this, AddressService.class);
                                locationIntent.putExtra("com.fenroza.app.RECEIVER", new AddressReceiver(new Handler()));
                                locationIntent.putExtra("com.fenroza.app.LOCATION_DATA_EXTRA", locationObj);
                                startService(locationIntent);
                            }
                        }

                        // Privacy "ALL" selects the everyone card. Any other value selects the
                        // city card and takes cityPlaceId from the saved city place id.
                        String privacy = post.get("privacy").getAsString();
                        if("ALL".equals(privacy)) {
                            everyoneVisibilityCard.setChosen(true);
                            cityVisibilityCard.setChosen(false);
                        } else {
                            everyoneVisibilityCard.setChosen(false);
                            cityVisibilityCard.setChosen(true);
                            cityPlaceId = UserPreferences.getSharedPreferences().getString("KEY_CITY_PLACE_ID", "-1");
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Toast.makeText(AskRecomendationActivity.this, "Could not load the post", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            View.OnClickListener editDisableClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(AskRecomendationActivity.this, R.string.cant_edit, Toast.LENGTH_SHORT).show();
                }
            };

            // In edit mode both buttons read "Save".
            postButton.setText("Save");
            postButton2.setText("Save");

        } else if (topic != null && topic.id.length() > 0){

            if (hashTag != null && hashTag.length() > 0){
                if (postEditText != null){
                    String currentText = postEditText.getText().toString();
                    postEditText.setText(hashTag+currentText);
                }
            }

            if (postText != null && postText.length() > 0){
                if (postEditText != null){
                    String currentText = postEditText.getText().toString();
                    postEditText.setText(currentText+postText);
                }
            }

            if (imagePath != null && imagePath.length() > 0){
                loadPostImage();
            }
        }

        TextView focusPersonVisibility = (TextView)findViewById(R.id.textview_show_to);
        focusPersonVisibility.setTypeface(focusPersonVisibility.getTypeface(), Typeface.BOLD);

        cityVisibilityCard = (PostVisibilityCardView) findViewById(R.id.post_visibility_city);
        everyoneVisibilityCard = (PostVisibilityCardView) findViewById(R.id.post_visibility_everyone);

        everyoneVisibilityCard.setText("Everywhere");
        // The city card shows the saved city name when a location is known, and "My city"
        // otherwise.
        if(UserPreferences.hasLocation()) {
            cityVisibilityCard.setText("Only " + UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "My city"));
        } else {
            cityVisibilityCard.setText("My city");
        }

            // The default is everyone. In edit mode, the asynchronous post-load callback runs
            // later and sets the choice from the post's privacy.
            everyoneVisibilityCard.setChosen(true);
            cityVisibilityCard.setChosen(false);


        everyoneVisibilityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                everyoneVisibilityCard.setChosen(true);
                cityVisibilityCard.setChosen(false);

                // Choosing everyone resets cityPlaceId to "-1", the value sent for no city
                // restriction.
                cityPlaceId = "-1";

                updateButtonStates();
            }
        });

        cityVisibilityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When no location is known, a location request starts, but the place id is read
                // straight away. If it is not saved yet, "-1" is sent unless the city card is
                // tapped again later.
                if(!UserPreferences.hasLocation()) {
                    requestLocation(true);
                }
                cityPlaceId = UserPreferences.getSharedPreferences().getString("KEY_CITY_PLACE_ID", "-1");
                everyoneVisibilityCard.setChosen(false);
                cityVisibilityCard.setChosen(true);

                updateButtonStates();
            }
        });



        // Anchoring the mention popup comes last, after postEditText has been bound to the current
        // layout.
        setupMentionPopup();
    }

    /**
     * Receives AddressService's answer on the Handler passed in, which was created on the main
     * thread in the edit-mode load.
     */
    class AddressReceiver extends ResultReceiver {
        public AddressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Result code 0 carries an address, which must be present. Its line breaks become
            // spaces so it fits on the single address line.
            if(resultCode == 0) {

                String address = resultData.getString("com.fenroza.app.RESULT_DATA_KEY_ADDRESS");
                resultData.getString("com.fenroza.app.RESULT_DATA_KEY_CITY_NAME");

                address = address.replace("\n", " ").replace("\r", " ");

                locationAddressText.setText(address);
            }
        }
    }
}
