/*
 * Lets a user create a new meetup post, or edit an existing one, and sends it to the API as a
 * single create or edit call. A post has a title, details, an optional uploaded photo, a picked
 * location, an activity, and the people or group to meet. onCreate and setUpScreen bind the views
 * and listeners and read the intent: a post id for editing, prefill extras, or a shared text or
 * image. In edit mode they also load the existing meetup from the server. Picker results,
 * permission grants and upload callbacks write into fields that many handlers share, such as
 * location, activity, peopleIds, isUploading and isSubmitting, and most of these handlers then
 * call updateSubmitButtons to restyle both submit buttons. Both submit buttons run the same
 * validation and request, and a successful response opens the meetup details screen and finishes
 * this one.
 */
package com.fenroza.app.features.meetups;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.CommunityRulesDialog;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.ImagePicker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.LatLngHolder;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PermissionHelper;
import com.fenroza.app.PostType;
import com.fenroza.app.StaticMapLoader;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.TopicMeetGroup;
import com.fenroza.app.TopicMeetPair;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.YesNoDialog;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.fragment.HeaderFragment;
import com.fenroza.app.datamodel.Activity;
import com.fenroza.app.datamodel.GooglePlaceData;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.events.create.AddressService;
import com.fenroza.app.features.events.create.LocationPickerActivity;
import com.fenroza.app.features.posts.create.ActivitySelectionLayout;
import com.fenroza.app.features.posts.create.TopicSubSelectionLayout;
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
 * Uses requestLocation, hideKeyboard and observeKeyboardVisibility from LocationHeaderActivity.
 * The form's state lives in the fields below, and the anonymous listeners and API callbacks
 * created in onCreate and setUpScreen read and write those fields directly. Any new handler that
 * changes them should call updateSubmitButtons so that the button look stays current.
 */
public class CreateMeetupActivity extends LocationHeaderActivity {

    /**
     * Target for the static map of the chosen location. setUpScreen assigns it near its end, so it
     * stays null until setUpScreen has run. Both the picker result and the edit-mode load draw
     * into it.
     */
    ImageView locationThumbnail;
    
    Button submitButton;
    /**
     * Shows the chosen address. The picker result sets it directly, and in edit mode
     * AddressReceiver fills it from the reverse-geocoded coordinates.
     */
    private TextView locationAddressText;

    ActivitySelectionLayout activitySelectionLayout;
    private TopicSubSelectionLayout topicSubSelectionLayout;

    /**
     * onBackPressed reads all three flags to decide what Back closes. topicPanelVisible changes
     * only when the fade animation ends. isTopicPanelOpen follows the topic layout's expanded
     * callback. isActivityPanelOpen starts true and follows the activity list's visibility
     * callback.
     */
    private boolean topicPanelVisible, isTopicPanelOpen = false, isActivityPanelOpen = true;

    EditText titleEdit;
    EditText detailsEdit;
    /**
     * setUpScreen reads this from an integer resource, and the title counter shows this limit
     * minus the typed length. Unlike the details field, the title field gets no InputFilter in
     * this class.
     */
    int titleCharLimit;
    TextView selectedToMeetText;
    TextView titleCharCount, detailsCharCount;

    ProgressBar doneProgressBar, doneProgressBar2;

    /**
     * Set to true only in edit mode. While it is set, animateTopicPanel shows a "can't edit"
     * message instead of moving the panel, and the activity selector is put into its disabled
     * state.
     */
    boolean isEditLocked;
    /**
     * The image currently shown in the preview. The upload callback compares this field by
     * reference with the URI it started with, so clearing or replacing it makes a late upload
     * result drop its URL.
     */
    Uri imageUri;
    ImageView postImage;

    View uploadImageContainer;

    private View imageUploadButton;

    Button submitButton2;

    /**
     * Set from a picker result with pickType 0 or from an intent extra, and cleared by pickType 1.
     * When non-null, submitting adds one tag built from its place id and name.
     */
    GooglePlaceData businessPlace = null;

    Topic topic;
    Activity activity;

    /**
     * Stays null until a location is picked or loaded in edit mode. Both the button look and the
     * click handlers require it.
     */
    LatLng location;

    /**
     * A non-empty value switches the screen into edit mode, and the click handlers then call
     * editMeetup instead of createMeetup.
     */
    String postId;
    String logTag = "CreateMeetupActivity";

    String hashTag;
    String postText;

    /**
     * The server URL of the uploaded image, where the empty string means no image. It is sent
     * unchanged with create and edit requests, and the remove button resets it to empty.
     */
    String imageUrl = "";

    /**
     * isSubmitting and isUploading each block a submit tap and dim the buttons. showCenteredToast
     * picks between a centred Toast and FenrozaApp.showMessage for validation messages.
     */
    boolean isSubmitting = false;
    boolean isUploading;
    boolean showCenteredToast;

    /**
     * Read from preferences as floats when the activity is constructed and widened to Double, with
     * 0.0 when the key is absent. readLatLngEvent replaces them. They serve as the submitted
     * coordinates only when location is null.
     */
    private Double savedLatitude = (double) UserPreferences.getSharedPreferences()
                               .getFloat("latitude", 0.0f);

    private Double savedLongitude = (double) UserPreferences.getSharedPreferences()
                               .getFloat("longitude", 0.0f);

    /**
     * Ids of the people to meet. Each topic or preference selection clears the list before filling
     * it, so the list never mixes two selections. It is sent with both create and edit requests.
     */
    List<String> peopleIds = new ArrayList<>();

    float density;
    String userId;
    /**
     * Read from the user info map when the activity is constructed. It sets the details length
     * filter, the details counter and the raw-length check in the click handlers.
     */
    int charLimit = (int) UserPreferences.getUserInfo().get("character_limit_post");

    /**
     * setContentView must come before every findViewById. setUpScreen runs after the image buttons
     * are wired and binds the remaining views and listeners. The keyboard listener is registered
     * last because its callback uses activitySelectionLayout and titleEdit, which setUpScreen
     * assigns.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FenrozaApp.trackScreen(getApplicationContext(), "Start Meetup");
        setContentView(R.layout.activity_create_meetup);

        HeaderFragment headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
        headerFragment.setupHeader();

        TextView likeToMeetText = (TextView) findViewById(R.id.like_to_meet_text);
        likeToMeetText.setTypeface(likeToMeetText.getTypeface(), Typeface.BOLD);

        TextView likeToMeetTitle = (TextView) findViewById(R.id.like_to_meet_title);
        likeToMeetTitle.setTypeface(likeToMeetText.getTypeface(), Typeface.BOLD);


        selectedToMeetText = (TextView) findViewById(R.id.selected_to_meet);
        selectedToMeetText.setTypeface(selectedToMeetText.getTypeface(), Typeface.BOLD);

        uploadImageContainer = findViewById(R.id.upload_image_container);
        postImage = (ImageView) findViewById(R.id.post_custom_image);

        imageUploadButton = findViewById(R.id.image_upload_button);
        imageUploadButton.setVisibility(View.VISIBLE);

        // Starts ImagePicker's capture flow with this activity as host. The chosen image is then
        // handled by uploadPickedImage.
        imageUploadButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                ImagePicker.startImageCapture(CreateMeetupActivity.this);
            }
        });

        // Resets every piece of image state at once. Clearing imageUri makes an upload that is
        // still in flight fail its reference check, so that upload cannot put a URL back. Clearing
        // isUploading stops the removed image from blocking submit.
        findViewById(R.id.remove_image).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                imageUrl = "";
                imageUri = null;
                CreateMeetupActivity.this.isUploading = false;
                CreateMeetupActivity.this.postImage.setImageResource(android.R.color.transparent);
                CreateMeetupActivity.this.uploadImageContainer.setVisibility(View.GONE);
                updateSubmitButtons();
            }
        });

        setUpScreen();

        // While the keyboard is open, the activity selector and the first footer are hidden and
        // the second footer is shown. When the keyboard closes, the second footer is made
        // INVISIBLE rather than GONE, so it keeps its layout space.
        observeKeyboardVisibility(findViewById(R.id.activity_create_meetup), new KeyboardVisibilityListener() {
            @Override
            public final void onKeyboardVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    activitySelectionLayout.setVisibility(View.GONE);
                    findViewById(R.id.postCommentFooterLayout).setVisibility(View.GONE);
                    findViewById(R.id.postCommentFooterLayout2).setVisibility(View.VISIBLE);
                } else {
                    activitySelectionLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.postCommentFooterLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.postCommentFooterLayout2).setVisibility(View.INVISIBLE);
                }
                // Edit mode hides the title cursor after loading (see getMeetup's success). This
                // brings the cursor back once the keyboard opens on a focused title.
                if (isOpen && titleEdit.isFocused()) {
                    titleEdit.setCursorVisible(true);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            if (requestCode == 71) {
                // ImagePicker turns the returned intent into a URI, and uploadPickedImage then
                // previews it and uploads it, or first asks for storage permission.
                imageUri = ImagePicker.getImageUriFromResult(this, data);
                uploadPickedImage();

            } else if(requestCode == 80) {

                // The extras carry pickType. A value of 0 sends a place object with its name and
                // vicinity as the address. A value of 1 sends bare lat, lng and address values and
                // clears any earlier business place. A missing or other pickType leaves both
                // coordinates at 0.
                if (data != null && data.getExtras() != null) {
                    FenrozaApp.trackEvent("Meetup_Location_Picked");
                    Bundle bundle = data.getExtras();
                    double mLatitude = 0, mLongitude = 0;

                    if (bundle.containsKey("pickType")) {
                        switch (bundle.getInt("pickType")) {
                            case 0:
                                if (bundle.getParcelable("place_data") != null) {
                                    businessPlace = bundle.getParcelable("place_data");
                                    mLatitude = businessPlace.latitude;
                                    mLongitude = businessPlace.longitude;
                                    String addressLine = businessPlace.name + ", " + businessPlace.vicinity;
                                    locationAddressText.setText(addressLine);
                                }
                                break;
                            case 1:
                                businessPlace = null;
                                mLatitude = bundle.getDouble("lat");
                                mLongitude = bundle.getDouble("lng");
                                String addressLine = bundle.getString("address");
                                locationAddressText.setText(addressLine);
                                break;
                        }
                    }

                    // A coordinate equal to 0 counts as no location. For example, lat 0.0 with lng
                    // 10.0 fails this test, so location, the map and the edit icon stay unchanged,
                    // although the address text may already have been replaced above.
                    if (mLatitude != 0 && mLongitude != 0) {
                        findViewById(R.id.location_thumbnail_continer).setVisibility(View.VISIBLE);
                        findViewById(R.id.edit_location).setVisibility(View.VISIBLE);
                        locationAddressText.setTextColor(Color.parseColor("#888888"));

                        StaticMapLoader.showStaticMap(mLatitude, mLongitude, locationThumbnail);
                        CreateMeetupActivity.this.location = new LatLng(mLatitude, mLongitude);

                        updateSubmitButtons();
                    }
                }

                // Runs even when no usable location came back, so the button look is refreshed
                // after every OK result from the picker.
                updateSubmitButtons();
            }
        }
    }

    /**
     * Back closes one layer at a time, in this order: the open activity list (only once an
     * activity is chosen), the expanded topic panel, the visible topic panel. When none of these
     * is open, it asks before discarding the form.
     */
    public void onBackPressed() {
        if (isActivityPanelOpen && activity != null) {
            activitySelectionLayout.setListVisible(false);

        } else if (isTopicPanelOpen) {

            // With a topic already chosen or the preference list showing, Back fades the panel
            // out. With neither, Back steps the panel back to its topic list and leaves it open.
            if (topic != null || topicSubSelectionLayout.isPreferenceListVisible()) {
                animateTopicPanel(false);

            } else {
                topicSubSelectionLayout.showTopicList();
            }

        } else if (topicPanelVisible) {
            animateTopicPanel(false);

        } else {
            // Yes finishes the activity without saving anything, and No leaves the form as it is.
            YesNoDialog dialog = new YesNoDialog(this) {
                @Override
                public void onYesClicked() {
                    CreateMeetupActivity.this.finish();
                }

                @Override
                public void onNoClicked() {
                }
            };
            dialog.setIconResource(R.drawable.dialog_delete_confirmation);
            dialog.setTitle(R.string.c_event_unsaved_popup_title);
            dialog.setMessage(R.string.c_event_unsaved_popup_message);
            dialog.setYesText("Yes");
            dialog.setNoText("No");
            dialog.show();
        }
    }


    /**
     * setIntent comes first because setUpScreen reads its extras from getIntent().
     * Setup then runs again for the new intent, including re-registering the click and text
     * listeners.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        setUpScreen();
    }

    /**
     * When isEditLocked is set, both showing and hiding are refused. When showing, the panel
     * becomes visible at the start of the fade. When hiding, it is removed only at the end.
     * topicPanelVisible takes the new value only when the animation ends.
     */
    private void animateTopicPanel(final boolean show) {
        if (isEditLocked) {
            FenrozaApp.showMessage(this, getString(R.string.cant_edit));
            return;
        }

        // Fades from 0 to 1 when show is true and from 1 to 0 when it is false. The fade takes 250
        // ms either way.
        ObjectAnimator fade = ObjectAnimator.ofFloat(topicSubSelectionLayout, "alpha", new float[]{show ? 0.0f : 1.0f, !show ? 0.0f : 1.0f});

        fade.setDuration(250);
        fade.addListener(new Animator.AnimatorListener() {
            public final void onAnimationStart(Animator animation) {
                if (show) {

                    CreateMeetupActivity.this.hideKeyboard();
                    CreateMeetupActivity.this.topicSubSelectionLayout.setExpanded(true);
                    CreateMeetupActivity.this.topicSubSelectionLayout.setVisibility(View.VISIBLE);
                }
            }


            public final void onAnimationRepeat(Animator animation) {
            }


            // Only a completed animation updates topicPanelVisible. onAnimationCancel leaves the
            // flag and the visibility as they are.
            public final void onAnimationEnd(Animator animation) {
                if (!show) {
                    CreateMeetupActivity.this.topicSubSelectionLayout.setExpanded(false);
                    CreateMeetupActivity.this.topicSubSelectionLayout.setVisibility(View.GONE);
                }
                CreateMeetupActivity.this.topicPanelVisible = show;


            }


            public final void onAnimationCancel(Animator animation) {
            }
        });
        fade.start();
    }

    /**
     * Shows an image that is already on the server. imageUri is derived from imageUrl, so the
     * remove button and later checks find a non-null URI. A null or empty URL does nothing.
     */
    final void showImagePreview() {
        if (imageUrl != null && imageUrl.length() > 0) {
            imageUri = Uri.parse(imageUrl);
            ImageLoader.loadImage(this, imageUrl, postImage);
            uploadImageContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters here. The storage permission is checked first, then the preview is shown, then
     * the image is encoded, and only then is the upload sent. isUploading stays true from the
     * request until either callback, which dims the buttons and blocks submit while the image is
     * in flight.
     */
    private void uploadPickedImage() {
        boolean permissionAsked = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, a URI that cannot be read without storage permission triggers a
            // request with code 0. Nothing is loaded or uploaded until the grant, when the result
            // handler below calls this method again.
            if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && ImagePicker.isUriUnreadable(this, imageUri)) {
                requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
                permissionAsked = true;
            }
        }
        // When a permission request was just made, nothing runs now. The grant handler calls this
        // method again with the same imageUri.
        if (!permissionAsked) {
            ImageLoader.loadImageFromUri(this, imageUri, postImage);
            uploadImageContainer.setVisibility(View.VISIBLE);

            // A null result from ImagePicker means the image could not be encoded. The preview
            // stays visible, but no upload starts and isUploading is left unchanged.
            String encodedImage = ImagePicker.decodeToBase64(this, imageUri);
            if (encodedImage == null) {
                FenrozaApp.showMessage(this, getString(R.string.photo_upload_error_msg));

            } else {
                isUploading = true;
                updateSubmitButtons();
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

                // Captures the URI at request time. If the user removes or replaces the image
                // before the response arrives, the fields no longer match and the returned URL is
                // ignored.
                final Uri uploadedUri = imageUri;
                ApiClient.getMainService().uploadImage("POST", encodedImage, new Callback() {
                    public final void success(Object o, Response response) {
                        JsonElement apiResponse = (JsonElement) o;
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            CreateMeetupActivity.this.isUploading = false;
                            // The comparison is by reference, so a different Uri object for the
                            // same image also counts as a change. The success message and the flag
                            // reset still happen when the URL is dropped.
                            if (CreateMeetupActivity.this.imageUri == uploadedUri) {
                                CreateMeetupActivity.this.imageUrl = apiResponse.getAsJsonObject().get("image_url").getAsString();
                            }
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Photo Uploaded Successfully");
                            updateSubmitButtons();
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        } else {
                            CreateMeetupActivity.this.isUploading = false;
                            FenrozaApp.showMessage(CreateMeetupActivity.this, getString(R.string.photo_upload_error_msg));
                            updateSubmitButtons();
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }
                    }

                    public final void failure(RetrofitError retrofitError) {
                        CreateMeetupActivity.this.isUploading = false;
                        // The message shown contains the RetrofitError's text. The flag and
                        // spinner are reset just as in the unsuccessful-status branch.
                        FenrozaApp.showMessage(CreateMeetupActivity.this, "failed + " + retrofitError.toString());
                        updateSubmitButtons();
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * This recomputes the details counter and greys
     * out or highlights both submit buttons. The buttons look enabled only when all of these hold:
     * the title has at least 3 characters, a location is set, nothing is uploading or submitting,
     * an activity is chosen, and at least one person id is selected. The buttons stay clickable
     * either way, so the click handlers run their own checks.
     */
    final void updateSubmitButtons() {
        boolean valid = true;

        String details = this.detailsEdit.getText().toString();

        // The first link in the details is left out of the character count
        Pattern urlPattern = Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = urlPattern.matcher(details);
        int detailsLength = details.length();
        if (matcher.find()) {
            detailsLength -= matcher.end() - matcher.start();
        }

        int titleLength = this.titleEdit.getText().length();
        int detailsLeft = this.charLimit - detailsLength;

        this.detailsCharCount.setText(Integer.toString(detailsLeft));

        if (titleLength < 3) {
            valid = false;
        }
        if (this.location == null) {
            valid = false;
        }

        // The topic is not part of this test, although both click handlers require it. peopleIds
        // is tested here, but it is not checked on click.
        if (this.isUploading || this.isSubmitting || this.activity == null || this.peopleIds.isEmpty()) {
            valid = false;
        }

        if (this.location == null) {
            valid = false;
        }

        // The alpha animates, while the pink or grey background is swapped at once. Both buttons
        // always get the same look.
        submitButton.animate().alpha(valid ? 1.0f : 0.5f);
        submitButton.setBackgroundResource(valid ? R.drawable.curved_edge_pink_2dp : R.drawable.curved_edge_gray_c4c4c4_2dp);

        submitButton2.animate().alpha(valid ? 1.0f : 0.5f);
        submitButton2.setBackgroundResource(valid ? R.drawable.curved_edge_pink_2dp : R.drawable.curved_edge_gray_c4c4c4_2dp);
    }

    /**
     * EventBus delivers a LatLngHolder here. Only the fallback coordinates change: location, the
     * form and the button look are left as they are.
     */
    @Subscribe
    public void readLatLngEvent(LatLngHolder latLng) {
        savedLatitude = latLng.location.latitude;
        savedLongitude = latLng.location.longitude;
    }

    /**
     * Called from onCreate and again from onNewIntent, so everything here must tolerate running
     * twice. It reads the intent extras, binds views, registers listeners, handles shared text or
     * images, and then either loads the meetup in edit mode or prefills from a topic.
     */
    private void setUpScreen() {
        TextView headLine = ((TextView) findViewById(R.id.header_details));
        headLine.setTypeface(headLine.getTypeface(), Typeface.BOLD);
        this.density = getResources().getDisplayMetrics().density;

        userId = UserPreferences.getUserInfo().get("id").toString();
        
        // Each extra is copied only when present, so on a second run the fields keep their earlier
        // values when the new intent lacks a key. requestLocation(true) is called only when the
        // intent has extras.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.getString("argPostId") != null) {
                this.postId = b.getString("argPostId");
            }

            if (b.getParcelable("keyPostTopic") != null) {
                this.topic = (Topic) b.getParcelable("keyPostTopic");
            }

            if (b.getString("argHashTag") != null) {
                this.hashTag = b.getString("argHashTag");
            }

            if (b.getString("argPostText") != null) {
                this.postText = b.getString("argPostText");
            }

            if (b.getString("argPostImage") != null) {
                this.imageUrl = b.getString("argPostImage");
            }

            if (b.getParcelable("ARG_BUSINESS_PLACE_OBJ") != null) {
                this.businessPlace = b.getParcelable("ARG_BUSINESS_PLACE_OBJ");
            }

            requestLocation(true);
        }

        findViewById(R.id.status_bar_header).setVisibility(View.GONE);

        titleEdit = (EditText) findViewById(R.id.create_post_title);
        titleEdit.setTypeface(titleEdit.getTypeface(), Typeface.BOLD);

        detailsEdit = (EditText) findViewById(R.id.activity_create_post_edit_text);

        titleCharCount = (TextView) findViewById(R.id.create_post_title_charCount);
        detailsCharCount = (TextView) findViewById(R.id.activity_create_post_character_limit);

        detailsEdit.setHint(R.string.looking_to_meet_hint);

        submitButton = (Button) findViewById(R.id.activity_create_post_button);
        submitButton.setTransformationMethod(null);
        // Both buttons start at half alpha, the dimmed look, until the first call to
        // updateSubmitButtons sets their real state.
        submitButton.setAlpha(0.5f);

        this.doneProgressBar = (ProgressBar) findViewById(R.id.done_progress_bar);
        ViewUtils.tintProgressBar(this, this.doneProgressBar);

        submitButton2 = (Button) findViewById(R.id.activity_create_post_button2);
        submitButton2.setTransformationMethod(null);
        submitButton2.setAlpha(0.5f);

        this.doneProgressBar2 = (ProgressBar) findViewById(R.id.done_progress_bar2);
        ViewUtils.tintProgressBar(this, this.doneProgressBar2);

        // The counter starts at the full limit. The details field's LengthFilter caps the raw text
        // at charLimit, and that includes setText calls.
        titleCharLimit = getResources().getInteger(R.integer.meetup_title_char_limit);
        titleCharCount.setText(String.valueOf(titleCharLimit));
        detailsCharCount.setText(Integer.toString(charLimit));
        detailsEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(charLimit)});

        titleEdit.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }

            public final void afterTextChanged(Editable s) {
                // If the resource limit were 40 and 12 characters were typed, the counter would
                // show 28. The watcher then calls updateSubmitButtons, because the title must have
                // at least 3 characters.
                int charCount = titleCharLimit - s.length();
                titleCharCount.setText(String.valueOf(charCount));
                updateSubmitButtons();
            }
        });

        detailsEdit.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public final void afterTextChanged(Editable s) {
                // This sets the counter from the raw length, but updateSubmitButtons below
                // overwrites it with the count that leaves out the first link. The red colour
                // still follows the raw length. So the colour and the number shown can disagree
                // while the details hold a link.
                int charCount = charLimit - s.length();
                detailsCharCount.setText(String.valueOf(charCount));
                if(charCount<0){
                    detailsCharCount.setTextColor(Color.RED);
                }
                else {
                    detailsCharCount.setTextColor(Color.parseColor("#888888"));
                }
                updateSubmitButtons();
            }
        });

        detailsEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The window resizes to keep the details field
                // above the keyboard.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        this.activitySelectionLayout = (ActivitySelectionLayout) findViewById(R.id.activity_selection_layout);
        // Selecting an activity only stores it and logs an event. No updateSubmitButtons call
        // follows, so the button look picks up the change at the next update from another source.
        this.activitySelectionLayout.setActivitySelectionListener(new ActivitySelectionLayout.ActivitySelectionListener() {
            public final void onActivitySelected(Activity a) {
                CreateMeetupActivity.this.activity = a;
                FenrozaApp.trackEvent("Meetup_Activity_Picked");

                if (CreateMeetupActivity.this.peopleIds.isEmpty() && CreateMeetupActivity.this.isEditLocked) {
                }

            }

            // Keeps isActivityPanelOpen in line with the list so that Back can collapse the list.
            // The keyboard is hidden whenever the list opens.
            public final void onListVisibilityChanged(boolean visible) {
                CreateMeetupActivity.this.isActivityPanelOpen = visible;
                if (visible) {
                    CreateMeetupActivity.this.hideKeyboard();
                }
            }
        });

        this.topicSubSelectionLayout = (TopicSubSelectionLayout) findViewById(R.id.topic_sub_selection_layout);
        this.topicSubSelectionLayout.setOnTopicSelectedListener(new TopicSubSelectionLayout.OnTopicSelectedListener() {
            // A group selection collects the ids of its direct children that are not groups
            // themselves, and the label shows the topic title. For example, children A, B and
            // subgroup G give peopleIds [A.id, B.id]. A single selection stores one id and shows
            // that person's name.
            public final void onSubItemSelected(TopicMeetPair topicToMeetPair) {
                CreateMeetupActivity.this.topic = topicToMeetPair.topic;

                if (topicToMeetPair instanceof TopicMeetGroup) {
                    TopicMeetGroup group = (TopicMeetGroup) topicToMeetPair;
                    CreateMeetupActivity.this.peopleIds.clear();

                    for (TopicMeetPair t : group.children) {
                        if (!(t instanceof TopicMeetGroup)) {
                            CreateMeetupActivity.this.peopleIds.add(t.suggestion.id);
                        }
                    }
                    CreateMeetupActivity.this.selectedToMeetText.setText(topicToMeetPair.topic.title);
                } else {

                    SuggestionToMeet suggestionToMeet = topicToMeetPair.suggestion;
                    CreateMeetupActivity.this.peopleIds.clear();
                    CreateMeetupActivity.this.peopleIds.add(topicToMeetPair.suggestion.id);
                    CreateMeetupActivity.this.selectedToMeetText.setText(suggestionToMeet.name);
                }

                // The details section is revealed only when at least one id was collected. An
                // empty group leaves it hidden and leaves the buttons dim.
                if (!CreateMeetupActivity.this.peopleIds.isEmpty()) {
                    CreateMeetupActivity.this.findViewById(R.id.details_container).setVisibility(View.VISIBLE);
                }

                CreateMeetupActivity.this.updateSubmitButtons();
                CreateMeetupActivity.this.hideKeyboard();
                CreateMeetupActivity.this.animateTopicPanel(false);

                ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
                // smoothScrollTo clamps to the scrollable range, so passing the view's bottom edge
                // scrolls as far down as the content allows. This brings the details section into
                // view.
                scrollView.smoothScrollTo(0, scrollView.getBottom());
            }

            // A preference holds one person, so it replaces the topic with the suggestion's own
            // topic and leaves peopleIds with a single id.
            public final void onPreferenceSelected(SuggestionToMeet suggestionToMeet) {
                CreateMeetupActivity.this.topic = suggestionToMeet.topic;
                CreateMeetupActivity.this.peopleIds.clear();
                CreateMeetupActivity.this.peopleIds.add(suggestionToMeet.id);
                CreateMeetupActivity.this.selectedToMeetText.setText(suggestionToMeet.name);

                if (!CreateMeetupActivity.this.peopleIds.isEmpty()) {
                    CreateMeetupActivity.this.findViewById(R.id.details_container).setVisibility(View.VISIBLE);
                }

                FenrozaApp.trackEvent("Meetup_Interest_Picked");

                CreateMeetupActivity.this.updateSubmitButtons();
                CreateMeetupActivity.this.hideKeyboard();
                CreateMeetupActivity.this.animateTopicPanel(false);

                ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
                scrollView.smoothScrollTo(0, scrollView.getBottom());
            }

            // Keeps isTopicPanelOpen in line with the layout's expanded state for onBackPressed,
            // and hides the keyboard when the layout expands.
            public final void onExpandedChanged(boolean expanded) {
                CreateMeetupActivity.this.isTopicPanelOpen = expanded;
                if (expanded) {
                    CreateMeetupActivity.this.hideKeyboard();
                }
            }
        });

        this.topicSubSelectionLayout.markAllInterestsShown();

        // Opens the topic panel. In edit mode animateTopicPanel refuses and shows the "can't edit"
        // message instead.
        findViewById(R.id.like_to_meet_action).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                CreateMeetupActivity.this.animateTopicPanel(true);
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only SEND intents with a type are handled. Exactly "text/plain" fills the details, any
        // "image/" type starts the image upload, and other types are ignored.
        if ("android.intent.action.SEND".equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                postText = intent.getStringExtra("android.intent.extra.TEXT");

                // The shared text replaces the details and is also kept in postText, and the
                // cursor moves to the end of the text.
                detailsEdit.setText(postText);
                detailsEdit.setSelection(detailsEdit.getText().length());
                this.updateSubmitButtons();
                // The keyboard should stay closed when the screen
                // opens from a share.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


                // Posting the hide runs it after the current setup pass, once the view hierarchy
                // is laid out. This follows the soft-input state that was just set.
                findViewById(R.id.activity_create_post).post(new Runnable() {
                    public final void run() {
                        CreateMeetupActivity.this.hideKeyboard();
                    }
                });

            } else if (type.startsWith("image/")) {
                // The image arrives in the STREAM extra. A null value skips the upload and
                // keyboard handling entirely.
                imageUri = intent.getParcelableExtra("android.intent.extra.STREAM");
                if (imageUri != null) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    uploadPickedImage();
                    findViewById(R.id.activity_create_post).post(new Runnable() {
                        public final void run() {
                            CreateMeetupActivity.this.hideKeyboard();
                        }
                    });
                }
            }
        }

        // Replaces the details with two spaces followed by the hashtag, and puts the cursor at the
        // start so typing goes before it. For example, "#hike" becomes "  #hike".
        String includedHashTag = intent.getStringExtra("includeHashTag");
        if (includedHashTag != null && includedHashTag.length() > 0) {
            detailsEdit.setText("  " + includedHashTag);
            detailsEdit.setSelection(0);
            detailsEdit.setCursorVisible(true);
        }

        // After the rules check and the busy guard, the handler validates the form, locks the
        // buttons, builds the request fields, and calls edit or create depending on postId.
        // Success navigates away, while failure or an unsuccessful status restores the buttons.
        submitButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                final CreateMeetupActivity context = CreateMeetupActivity.this;

                SharedPreferences prefs = AppPreferences.getPreferences();

                boolean showRules = prefs.getBoolean("KEY_SHOWN_COMMUNITY_RULES", false);
                int numMeetups = UserPreferences.getSharedPreferences().getInt("KEY_NUM_MEETUPS", 0);

                // The KEY_NUM_MEETUPS counter goes up after each successful create. With a count
                // of 1 and the flag unset, the dialog appears; a count of 0 or 2 and above skips
                // it. This tap returns without submitting, so the user has to tap again.
                if (!showRules && numMeetups == 1) {
                    CommunityRulesDialog communityRulesDialog = new CommunityRulesDialog(context, new CommunityRulesDialog.CommunityRulesListener() {
                        @Override
                        public void onAgree() {
                        }
                    });
                    communityRulesDialog.show();

                    // The flag is committed as soon as the dialog is shown, whatever the user then
                    // does, so the dialog appears at most once per stored preference.
                    AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true);
                    AppPreferences.editor.commit();
                    return;
                }

                // Taps during an upload or a submit are ignored with no message. This is the guard
                // that stops a second request from starting.
                if (!(CreateMeetupActivity.this.isSubmitting || CreateMeetupActivity.this.isUploading)) {
                    boolean shouldSubmit = true;

                    // The checks run in this order: title, raw details length, location, activity, topic.
                    // Only the first failure is shown.
                    if (CreateMeetupActivity.this.titleEdit.getText().toString().length() < 3) {
                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Please add a brief title (min 3 characters)", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Please add a brief title (min 3 characters)");
                        }
                        shouldSubmit = false;

                    } else if (CreateMeetupActivity.this.detailsEdit.getText().toString().length() > CreateMeetupActivity.this.charLimit) {
                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Only  " + CreateMeetupActivity.this.charLimit + " characters are allowed in details...", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Only  " + CreateMeetupActivity.this.charLimit + " characters are allowed in details...");
                        }
                        shouldSubmit = false;

                    } else if (CreateMeetupActivity.this.location == null) {
                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Please add a location for the meetup...", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Please add a location for the meetup...");
                        }
                        shouldSubmit = false;

                    } else if (CreateMeetupActivity.this.activity == null) {
                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Please choose an activity for the meetup...", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Please choose an activity for the meetup...");
                        }
                        shouldSubmit = false;

                    } else if (CreateMeetupActivity.this.topic == null) {

                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Please chose people who should join the meetup...", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Please chose people who should join the meetup...");
                        }
                        shouldSubmit = false;
                    }


                    if (shouldSubmit) {
                        // isSubmitting is set before updateSubmitButtons so that the update sees
                        // it and dims the buttons. Both buttons are hidden behind their spinners
                        // until a callback restores them.
                        CreateMeetupActivity.this.isSubmitting = true;

                        CreateMeetupActivity.this.doneProgressBar.setVisibility(View.VISIBLE);
                        CreateMeetupActivity.this.submitButton.setVisibility(View.INVISIBLE);

                        CreateMeetupActivity.this.doneProgressBar2.setVisibility(View.VISIBLE);
                        CreateMeetupActivity.this.submitButton2.setVisibility(View.INVISIBLE);

                        CreateMeetupActivity.this.updateSubmitButtons();

                        String title = titleEdit.getText().toString();
                        String details = detailsEdit.getText().toString();
                        String lat, lng;
                        
                        // The saved fallback coordinates are used only when location is null.
                        // Coordinates are sent as decimal strings from String.valueOf.
                        if (CreateMeetupActivity.this.location != null) {
                            lat = String.valueOf(CreateMeetupActivity.this.location.latitude);
                            lng = String.valueOf(CreateMeetupActivity.this.location.longitude);
                        } else {

                            lat = String.valueOf(CreateMeetupActivity.this.savedLatitude);
                            lng = String.valueOf(CreateMeetupActivity.this.savedLongitude);
                        }

                        // The tags list holds at most one entry, "placeId:BUSINESS:name", and only
                        // when a business place was picked.
                        List<String> tags = new ArrayList();
                        if (businessPlace != null) {
                            tags.add(businessPlace.placeId + ":BUSINESS:" + businessPlace.name);
                        }
                        // A non-empty postId sends an edit. Anything else creates a new post, and
                        // only a create is logged as an event and counted.
                        if (CreateMeetupActivity.this.postId != null && CreateMeetupActivity.this.postId.length() > 0) {
                            ApiClient.getMainService().editMeetup(CreateMeetupActivity.this.postId, title, details, CreateMeetupActivity.this.topic.id,
                                    CreateMeetupActivity.this.activity.id, PostType.lookingToMeet, CreateMeetupActivity.this.imageUrl, lat, lng, tags, CreateMeetupActivity.this.peopleIds, new Callback() {
                                public final void success(Object o, Response response) {
                                    JsonElement apiResponse = (JsonElement) o;
                                    if (ApiClient.checkStatusPass(apiResponse, response)) {

                                        Toast.makeText(context, "Edited Successfully!", Toast.LENGTH_SHORT).show();

                                        Intent openMeetupDetailsActivityIntent = new Intent(context, MeetupDetailsActivity.class);
                                        // The response's meetup_id opens the details screen.
                                        // finish then removes this form, so Back does not return
                                        // to it.
                                        openMeetupDetailsActivityIntent.putExtra("meetupId", apiResponse.getAsJsonObject().get("meetup_id").getAsString());

                                        context.startActivity(openMeetupDetailsActivityIntent);

                                        context.finish();
                                        return;
                                    }

                                    // An unsuccessful status clears the lock and restores both
                                    // buttons without any message. The form keeps the values the
                                    // user entered.
                                    context.isSubmitting = false;
                                    context.updateSubmitButtons();
                                    context.doneProgressBar.setVisibility(View.INVISIBLE);
                                    context.submitButton.setVisibility(View.VISIBLE);
                                    context.doneProgressBar2.setVisibility(View.INVISIBLE);
                                    context.submitButton2.setVisibility(View.VISIBLE);
                                }

                                // The views are restored before isSubmitting is cleared. The
                                // update that follows runs after the clear, so the buttons regain
                                // their real look.
                                public final void failure(RetrofitError error) {
                                    context.doneProgressBar.setVisibility(View.INVISIBLE);
                                    context.submitButton.setVisibility(View.VISIBLE);
                                    context.doneProgressBar2.setVisibility(View.INVISIBLE);
                                    context.submitButton2.setVisibility(View.VISIBLE);
                                    context.isSubmitting = false;
                                    context.updateSubmitButtons();
                                }
                            });

                        } else {

                            FenrozaApp.trackEvent("Create_Meetup");
                            ApiClient.getMainService().createMeetup(title, details, CreateMeetupActivity.this.topic.id, CreateMeetupActivity.this.activity.id, PostType.lookingToMeet, CreateMeetupActivity.this.imageUrl, lat, lng, tags, CreateMeetupActivity.this.peopleIds, new Callback() {
                                public final void success(Object o, Response response) {
                                    JsonElement apiResponse = (JsonElement) o;
                                    if (ApiClient.checkStatusPass(apiResponse, response)) {

                                        // Increments the counter that the community rules check
                                        // reads. Edits do not change it.
                                        UserPreferences.editor.putInt("KEY_NUM_MEETUPS", UserPreferences.getSharedPreferences().getInt("KEY_NUM_MEETUPS", 0) + 1);
                                        UserPreferences.editor.commit();

                                        FenrozaApp.trackScreen(getApplicationContext(), "Submit Meetup");

                                        Toast.makeText(context, "Created Succesfully!", Toast.LENGTH_SHORT).show();

                                        Intent meetupDetailsActivityIntent = new Intent(context, MeetupDetailsActivity.class);
                                        meetupDetailsActivityIntent.putExtra("meetupId", apiResponse.getAsJsonObject().get("meetup_id").getAsString());
                                        // isNewPost is added only after a create, never after an
                                        // edit.
                                        meetupDetailsActivityIntent.putExtra("isNewPost", true);

                                        context.startActivity(meetupDetailsActivityIntent);

                                        context.finish();
                                        return;
                                    }

                                    context.isSubmitting = false;
                                    context.updateSubmitButtons();
                                    context.doneProgressBar.setVisibility(View.INVISIBLE);
                                    context.submitButton.setVisibility(View.VISIBLE);
                                    context.doneProgressBar2.setVisibility(View.INVISIBLE);
                                    context.submitButton2.setVisibility(View.VISIBLE);
                                }

                                public final void failure(RetrofitError error) {
                                    context.doneProgressBar.setVisibility(View.INVISIBLE);
                                    context.submitButton.setVisibility(View.VISIBLE);
                                    context.doneProgressBar2.setVisibility(View.INVISIBLE);
                                    context.submitButton2.setVisibility(View.VISIBLE);
                                    context.isSubmitting = false;
                                    context.updateSubmitButtons();
                                }
                            });
                        }
                    }
                }
            }
        });

        // Runs the same flow as submitButton's handler for the button in the second footer. Any
        // change to the validation or the request needs to be made in both handlers.
        submitButton2.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                final CreateMeetupActivity context = CreateMeetupActivity.this;

                SharedPreferences prefs = AppPreferences.getPreferences();

                boolean showRules = prefs.getBoolean("KEY_SHOWN_COMMUNITY_RULES", false);
                int numMeetups = UserPreferences.getSharedPreferences().getInt("KEY_NUM_MEETUPS", 0);

                if (!showRules && numMeetups == 1) {
                    CommunityRulesDialog communityRulesDialog = new CommunityRulesDialog(context, new CommunityRulesDialog.CommunityRulesListener() {
                        @Override
                        public void onAgree() {
                        }
                    });
                    communityRulesDialog.show();

                    AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true);
                    AppPreferences.editor.commit();
                    return;
                }

                if (!(CreateMeetupActivity.this.isSubmitting || CreateMeetupActivity.this.isUploading)) {
                    boolean shouldSubmit = true;

                    if (CreateMeetupActivity.this.titleEdit.getText().toString().length() < 3) {
                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Please add a brief title (min 3 characters)", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Please add a brief title (min 3 characters)");
                        }
                        shouldSubmit = false;

                    } else if (CreateMeetupActivity.this.detailsEdit.getText().toString().length() > CreateMeetupActivity.this.charLimit) {
                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Only  " + CreateMeetupActivity.this.charLimit + " characters are allowed in details...", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Only  " + CreateMeetupActivity.this.charLimit + " characters are allowed in details...");
                        }
                        shouldSubmit = false;

                    } else if (CreateMeetupActivity.this.location == null) {
                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Please add a location for the meetup...", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Please add a location for the meetup...");
                        }
                        shouldSubmit = false;

                    } else if (CreateMeetupActivity.this.activity == null) {
                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Please choose an activity for the meetup...", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Please choose an activity for the meetup...");
                        }
                        shouldSubmit = false;

                    } else if (CreateMeetupActivity.this.topic == null) {
                        if (CreateMeetupActivity.this.showCenteredToast) {
                            Toast toast = Toast.makeText(context, "Please chose people who should join the meetup...", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            FenrozaApp.showMessage(CreateMeetupActivity.this, "Please chose people who should join the meetup...");
                        }
                        shouldSubmit = false;
                    }

                    if (shouldSubmit) {
                        CreateMeetupActivity.this.isSubmitting = true;

                        CreateMeetupActivity.this.doneProgressBar.setVisibility(View.VISIBLE);
                        CreateMeetupActivity.this.submitButton.setVisibility(View.INVISIBLE);

                        CreateMeetupActivity.this.doneProgressBar2.setVisibility(View.VISIBLE);
                        CreateMeetupActivity.this.submitButton2.setVisibility(View.INVISIBLE);

                        CreateMeetupActivity.this.updateSubmitButtons();

                        String title = titleEdit.getText().toString();
                        String details = detailsEdit.getText().toString();
                        String lat, lng;
                        
                        if (CreateMeetupActivity.this.location != null) {
                            lat = String.valueOf(CreateMeetupActivity.this.location.latitude);
                            lng = String.valueOf(CreateMeetupActivity.this.location.longitude);
                        } else {

                            lat = String.valueOf(CreateMeetupActivity.this.savedLatitude);
                            lng = String.valueOf(CreateMeetupActivity.this.savedLongitude);
                        }

                        List<String> tags = new ArrayList();
                        if (businessPlace != null) {
                            tags.add(businessPlace.placeId + ":BUSINESS:" + businessPlace.name);
                        }
                        if (CreateMeetupActivity.this.postId != null && CreateMeetupActivity.this.postId.length() > 0) {

                            ApiClient.getMainService().editMeetup(CreateMeetupActivity.this.postId, title, details, CreateMeetupActivity.this.topic.id, CreateMeetupActivity.this.activity.id, PostType.lookingToMeet, CreateMeetupActivity.this.imageUrl, lat, lng, tags, CreateMeetupActivity.this.peopleIds, new Callback() {

                                public final void success(Object o, Response response) {
                                    JsonElement apiResponse = (JsonElement) o;
                                    if (ApiClient.checkStatusPass(apiResponse, response)) {

                                        Toast.makeText(context, "Edited Successfully!", Toast.LENGTH_SHORT).show();

                                        Intent meetupDetailsActivityIntent = new Intent(context, MeetupDetailsActivity.class);
                                        meetupDetailsActivityIntent.putExtra("meetupId", apiResponse.getAsJsonObject().get("meetup_id").getAsString());

                                        context.startActivity(meetupDetailsActivityIntent);
                                        context.finish();
                                        return;
                                    }
                                    
                                    context.isSubmitting = false;
                                    context.updateSubmitButtons();
                                    context.doneProgressBar.setVisibility(View.INVISIBLE);
                                    context.submitButton.setVisibility(View.VISIBLE);
                                    context.doneProgressBar2.setVisibility(View.INVISIBLE);
                                    context.submitButton2.setVisibility(View.VISIBLE);
                                }

                                public final void failure(RetrofitError error) {
                                    context.doneProgressBar.setVisibility(View.INVISIBLE);
                                    context.submitButton.setVisibility(View.VISIBLE);
                                    context.doneProgressBar2.setVisibility(View.INVISIBLE);
                                    context.submitButton2.setVisibility(View.VISIBLE);
                                    context.isSubmitting = false;
                                    context.updateSubmitButtons();
                                }
                            });


                        } else {
                            FenrozaApp.trackEvent("Create_Meetup");
                            ApiClient.getMainService().createMeetup(title, details, CreateMeetupActivity.this.topic.id, CreateMeetupActivity.this.activity.id, PostType.lookingToMeet, CreateMeetupActivity.this.imageUrl, lat, lng, tags, CreateMeetupActivity.this.peopleIds, new Callback() {

                                public final void success(Object o, Response response) {
                                    JsonElement apiResponse = (JsonElement) o;
                                    if (ApiClient.checkStatusPass(apiResponse, response)) {

                                        UserPreferences.editor.putInt("KEY_NUM_MEETUPS", UserPreferences.getSharedPreferences().getInt("KEY_NUM_MEETUPS", 0) + 1);
                                        UserPreferences.editor.commit();

                                        FenrozaApp.trackScreen(getApplicationContext(), "Submit Meetup");

                                        Toast.makeText(context, "Created Succesfully!", Toast.LENGTH_SHORT).show();

                                        Intent meetupDetailsActivityIntent = new Intent(context, MeetupDetailsActivity.class);
                                        meetupDetailsActivityIntent.putExtra("meetupId", apiResponse.getAsJsonObject().get("meetup_id").getAsString());
                                        meetupDetailsActivityIntent.putExtra("isNewPost", true);

                                        context.startActivity(meetupDetailsActivityIntent);
                                        context.finish();
                                        return;
                                    }

                                    context.isSubmitting = false;
                                    context.updateSubmitButtons();
                                    context.doneProgressBar.setVisibility(View.INVISIBLE);
                                    context.submitButton.setVisibility(View.VISIBLE);
                                    context.doneProgressBar2.setVisibility(View.INVISIBLE);
                                    context.submitButton2.setVisibility(View.VISIBLE);
                                }

                                public final void failure(RetrofitError error) {
                                    context.doneProgressBar.setVisibility(View.INVISIBLE);
                                    context.submitButton.setVisibility(View.VISIBLE);
                                    context.doneProgressBar2.setVisibility(View.INVISIBLE);
                                    context.submitButton2.setVisibility(View.VISIBLE);
                                    context.isSubmitting = false;
                                    context.updateSubmitButtons();
                                }
                            });
                        }
                    }
                }
            }
        });

        // Sets the header to the create title. Edit mode below replaces it with "Edit Post".
        TextView textView = (TextView) findViewById(R.id.headerTextView);
        textView.setText(R.string.title_create_meetup);
        locationThumbnail = (ImageView) findViewById(R.id.location_thumbnail);
        locationAddressText = (TextView) findViewById(R.id.location_address);

        // Keeps a reference to this activity so the permission request can be made from inside the
        // anonymous listener.
        final CreateMeetupActivity host = this;

        
        // With neither fine nor coarse location granted, the click asks for fine location with
        // code 5, and onRequestPermissionsResult opens the picker after a grant. Otherwise the
        // picker starts at once with code 80.
        findViewById(R.id.location_layout).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {

                if (!((PermissionHelper.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                        || (PermissionHelper.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))) {

                    PermissionHelper.requestPermissions((android.app.Activity) host, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 5);

                } else {
                    Intent mapIntent = new Intent(CreateMeetupActivity.this, LocationPickerActivity.class);
                    mapIntent.putExtra("location_type", PostType.lookingToMeet.equals(Integer.valueOf(12)));
                    startActivityForResult(mapIntent, 80);
                }
            }
        });

        // Edit mode hides the activity list, shows the people and details sections, and locks
        // editing. It then fetches the post and fills the form. The buttons are relabelled "Save".
        if (this.postId != null && this.postId.length() > 0) {
            this.activitySelectionLayout.setListVisible(false);
            textView.setText("Edit Post");

            findViewById(R.id.like_to_meet_container).setVisibility(View.VISIBLE);

            findViewById(R.id.details_container).setVisibility(View.VISIBLE);

            this.isEditLocked = true;
            this.activitySelectionLayout.setSelectionDisabled(this.isEditLocked);
            findViewById(R.id.drop_down_arrow).setVisibility(View.GONE);
            // Only the first element of "meetups" is used. An unsuccessful status, an empty array
            // or a network failure leaves the form empty, and the user is not told.
            ApiClient.getMainService().getMeetup(this.postId, new Callback() {
                public final void success(Object o, Response response) {
                    JsonElement apiResponse = (JsonElement) o;
                    JsonObject data = apiResponse.getAsJsonObject();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonArray meetups = data.getAsJsonArray("meetups");
                        if (meetups != null && meetups.size() > 0) {
                            JsonObject jsonMeetups = meetups.get(0).getAsJsonObject();
                            // The details get the stored text with the cursor at its end. setText
                            // also triggers the details watcher and its button update.
                            CreateMeetupActivity.this.postText = jsonMeetups.get("text").getAsString();
                            if (CreateMeetupActivity.this.postText != null) {
                                CreateMeetupActivity.this.detailsEdit.setText(CreateMeetupActivity.this.postText);
                                CreateMeetupActivity.this.detailsEdit.setSelection(CreateMeetupActivity.this.postText.length());
                            }
                            
                            CreateMeetupActivity.this.titleEdit.setText(jsonMeetups.get("title").getAsString());
                            // The loaded title is shown without focus or cursor. The keyboard
                            // listener shows the cursor again when the title is focused.
                            CreateMeetupActivity.this.titleEdit.clearFocus();
                            CreateMeetupActivity.this.titleEdit.setCursorVisible(false);

                            JsonObject jsonActivity = jsonMeetups.getAsJsonObject("post_activity");
                            CreateMeetupActivity.this.activity = new Activity(jsonActivity);
                            CreateMeetupActivity.this.activitySelectionLayout.setActivity(CreateMeetupActivity.this.activity);
                            
                            JsonObject jsonTopic = jsonMeetups.getAsJsonObject("topic");
                            CreateMeetupActivity.this.topic = new Topic(jsonTopic);

                            // With several people, all their ids are stored and the label shows
                            // the topic title, matching a group selection. With one person, the
                            // label shows that person's name. With none, peopleIds stays empty.
                            JsonArray peopleToMeet = jsonMeetups.getAsJsonArray("people_to_meet");
                            
                            int numPeopleToMeet = peopleToMeet.size();
                            CreateMeetupActivity.this.peopleIds.clear();

                            if (numPeopleToMeet > 0) {
                                if (numPeopleToMeet > 1) {

                                    for (int i = 0; i < numPeopleToMeet; i++) {
                                        SuggestionToMeet suggestionToMeet = new SuggestionToMeet((JsonObject) peopleToMeet.get(i));
                                        CreateMeetupActivity.this.peopleIds.add(suggestionToMeet.id);
                                    }

                                    CreateMeetupActivity.this.selectedToMeetText.setText(CreateMeetupActivity.this.topic.title);

                                } else {
                                    SuggestionToMeet suggestionToMeet = new SuggestionToMeet((JsonObject) peopleToMeet.get(0));
                                    CreateMeetupActivity.this.peopleIds.add(suggestionToMeet.id);
                                    CreateMeetupActivity.this.selectedToMeetText.setText(suggestionToMeet.name);
                                }
                            }

                            String postImage = jsonMeetups.get("image").getAsString();
                            if (!(postImage == null || postImage.isEmpty())) {
                                CreateMeetupActivity.this.imageUrl = postImage;
                                CreateMeetupActivity.this.showImagePreview();
                            }

                            // The same zero rule as the picker applies here: either coordinate at
                            // 0 skips the map, the location and the address lookup.
                            double latitude = jsonMeetups.get("lat").getAsDouble();
                            double longitude = jsonMeetups.get("long").getAsDouble();

                            if (latitude != 0 && longitude != 0) {
                                CreateMeetupActivity.this.location = new LatLng(latitude, longitude);
                                StaticMapLoader.showStaticMap(latitude, longitude, CreateMeetupActivity.this.locationThumbnail);
                                CreateMeetupActivity.this.findViewById(R.id.edit_location).setVisibility(View.VISIBLE);

                                Location loc = new Location("gps");
                                loc.setLatitude(latitude);
                                loc.setLongitude(longitude);

                                // Address lookup runs in AddressService and its result comes back
                                // through AddressReceiver. new Handler() binds to the looper of
                                // the thread running this callback, so onReceiveResult runs on
                                // that thread.
                                Intent mIntent = new Intent(CreateMeetupActivity.this, AddressService.class);
                                mIntent.putExtra("com.fenroza.app.RECEIVER", new AddressReceiver(new Handler()));
                                mIntent.putExtra("com.fenroza.app.LOCATION_DATA_EXTRA", loc);
                                startService(mIntent);
                            }
                        }
                    }
                }

                public final void failure(RetrofitError retrofitError) {
                }
            });

            final View.OnClickListener activitySelectionLayoutListener = new View.OnClickListener() {
                public final void onClick(View v) {
                    Toast.makeText(CreateMeetupActivity.this, R.string.cant_edit, Toast.LENGTH_SHORT).show();
                }
            };

            this.submitButton.setText("Save");
            this.submitButton2.setText("Save");

        } else if (this.topic != null && this.topic.id.length() > 0) {
            if (this.hashTag != null && this.hashTag.length() > 0 && this.detailsEdit != null) {
                String existingEditText = this.detailsEdit.getText().toString();
                this.detailsEdit.setText(this.hashTag + existingEditText);
            }

            if (this.postText != null && this.postText.length() > 0 && this.detailsEdit != null) {
                String existingEditText = this.detailsEdit.getText().toString();
                this.detailsEdit.setText(existingEditText + this.postText);
            }

            if (this.imageUrl != null && this.imageUrl.length() > 0) {
                showImagePreview();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 resumes the image upload (the location request shares that code, so the storage
        // permission is checked) and code 5 opens the picker, each only when the first permission
        // was granted.
        if (requestCode == 0 && imageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && "android.permission.READ_EXTERNAL_STORAGE".equals(permissions[0])) {
            uploadPickedImage();
        }
        // Code 5 comes from the location_layout click. A grant starts the same picker with code
        // 80, just as the click does when permission is already held.
        if (requestCode == 5 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent mapIntent = new Intent(CreateMeetupActivity.this, LocationPickerActivity.class);
            mapIntent.putExtra("location_type", PostType.lookingToMeet.equals(Integer.valueOf(12)));
            startActivityForResult(mapIntent, 80);
        }
    }

    /**
     * An inner class, so it can reach the activity's address view. It receives the
     * reverse-geocoding result for a loaded edit post.
     */
    class AddressReceiver extends ResultReceiver {
        public AddressReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Only result code 0 updates the text, and the city name is read but not used. Line breaks
         * become spaces, so "12 Main St\r\nTown" becomes "12 Main St  Town" with two spaces.
         */
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                String address = resultData.getString("com.fenroza.app.RESULT_DATA_KEY_ADDRESS");
                resultData.getString("com.fenroza.app.RESULT_DATA_KEY_CITY_NAME");
                CreateMeetupActivity.this.locationAddressText.setText(address.replace("\n", " ").replace("\r", " "));
                CreateMeetupActivity.this.locationAddressText.setTextColor(Color.parseColor("#888888"));
            }
        }
    }
}
