/*
 * Runs a new user's onboarding on a ViewFlipper with five steps: birthday, gender, profile photo,
 * city, and women privacy. Preference flags read at construction decide which steps are left out
 * and which offer skip. The next and skip handlers route forward to the next required step,
 * onBackPressed routes back, and finishOnboarding leaves for the main tabs or a
 * favourites-choosing activity. Birth date and gender are held in fields and sent from onPause.
 * The photo upload, discovery, private mode and photo privacy requests go out as soon as the user
 * acts. A city comes from typed autocomplete through PlaceSuggestionAdapter or from a location
 * event that is reverse geocoded and saved at once.
 */
package com.fenroza.app.features.onboarding;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.CityChangeEvent;
import com.fenroza.app.ImagePicker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.LatLngHolder;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PlaceEvent;
import com.fenroza.app.SearchApis;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.UserDropManager;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.DisplayUtils;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.activity.ImageCropperActivity;
import com.fenroza.app.custom.picker.DatePicker;
import com.fenroza.app.custom.widgets.Switch;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Methods called here without a definition in this class, such as requestLocation,
 * requestHighAccuracyLocation, observeKeyboardVisibility and hideKeyboard, come from the
 * LocationHeaderActivity hierarchy.
 */
public class CollectNewUserDetailsActivity extends LocationHeaderActivity {
    /**
     * Children 0 to 4 are birthday, gender, photo, city and women privacy. The displayed child
     * index is the only record of the current step, and all routing and header code branches on
     * it.
     */
    ViewFlipper stepFlipper;

    TextView changeLaterText;
    LinearLayout womenModeContainer;
    private LinearLayout womenPrivateContainer;
    /**
     * Checked means the profile photo is public: checking it sends privacy OFF, and unchecking it
     * sends ON.
     */
    private Switch photoPrivacySwitch;

    // DOB elements
    View dobContainer;
    DatePicker datePicker;

    // Gender elements
    View genderContainer;
    View maleOption, femaleOption;
    /**
     * These act as radio indicators: the chosen option gets pink_dot and the other gets the
     * unselected image.
     */
    ImageView maleDotView, femaleDotView;

    // City elements
    View cityContainer;
    EditText citySearchBox;
    /**
     * Shows autocomplete predictions through PlaceSuggestionAdapter. It is hidden again after a
     * suggestion is picked.
     */
    ListView cityResultsList;

    // Photo elements
    View photoContainer;
    View addPhotoFrame;

    /**
     * Tapping it toggles discovery between everyone and women-only. It is disabled and its row
     * dimmed while private mode is on.
     */
    ImageView womenModeImage;
    private ImageView privateModeImage;


    // Skip elements
    TextView skipText;
    /**
     * Its click handler is the forward routing listener, set near the end of onCreate.
     */
    LinearLayout nextButton;

    /**
     * citySearchTyped becomes true on any touch of the search box and is cleared before the code
     * sets the text itself, so the watcher ignores text it did not come from typing.
     * citySearchSuppressed blocks autocomplete while a location result is being saved.
     */
    boolean citySearchTyped = false, citySearchSuppressed=false;


    /**
     * The value -1 means no date has been picked yet. These fields and age change only in the date
     * change listener, and onPause treats an age of 0 as no age.
     */
    int birthYear=-1, birthMonth=-1, birthDay=-1, age=0;

    /**
     * gender holds "male", "female" or empty. cityPlaceId and cityName are filled only by a
     * location result and are emptied right after saving; the text watcher resets them on an empty
     * box.
     */
    String gender = "", cityPlaceId="", cityName="",
            selectedPlaceId="", selectedCityName="";
    String sessionToken = UserPreferences.getProfilePicture();
    /**
     * Null until an upload response names a default picture. Whether next is enabled on the photo
     * step depends on it.
     */
    String profilePictureUrl;

    /**
     * Read once in the constructor. A skip flag shows the skip text on its step, and a stop flag
     * leaves its step out of the flow.
     */
    boolean skipDob, skipGender, skipPhoto, skipLocation;
    boolean stopDob, stopGender, stopPhoto, stopLocation, stopWomenPrivacy;
    /**
     * hasFacebookId is true for a non-empty stored facebook_id. Together with dobSet or a stored
     * gender, it lets the birthday or gender step be left out; on its own, it leaves out the photo
     * step.
     */
    boolean hasFacebookId, dobSet, genderMissing;


    /**
     * The step last shown by showStepHeader, or ALL_DETAILS_COLLECTED; onPause reports it.
     */
    String currentStep;

    /**
     * Runs at instantiation, before onCreate, so UserPreferences must already be usable when the
     * activity object is created. Later changes to these keys are not seen by this instance.
     */
    public CollectNewUserDetailsActivity() {
        skipDob = UserPreferences.getSharedPreferences().getBoolean("KEY_SKIP_ONBOARDING_DOB", false);
        skipGender = UserPreferences.getSharedPreferences().getBoolean("KEY_SKIP_ONBOARDING_GENDER", false);
        skipPhoto = UserPreferences.getSharedPreferences().getBoolean("KEY_SKIP_ONBOARDING_PHOTO", false);
        skipLocation = UserPreferences.getSharedPreferences().getBoolean("KEY_SKIP_ONBOARDING_LOCATION", false);
        stopDob = UserPreferences.getSharedPreferences().getBoolean("KEY_STOP_ONBOARDING_DOB", false);
        stopGender = UserPreferences.getSharedPreferences().getBoolean("KEY_STOP_ONBOARDING_GENDER", false);
        stopPhoto = UserPreferences.getSharedPreferences().getBoolean("KEY_STOP_ONBOARDING_PHOTO", false);
        stopLocation = UserPreferences.getSharedPreferences().getBoolean("KEY_STOP_ONBOARDING_LOCATION", false);
        stopWomenPrivacy = UserPreferences.getSharedPreferences().getBoolean("KEY_STOP_ONBOARDING_WOMEN_PRIVACY", false);
        // Any non-empty id counts, and an absent key reads as empty, so false.
        hasFacebookId = UserPreferences.getSharedPreferences().getString("facebook_id", "").length() > 0;
        dobSet = UserPreferences.getSharedPreferences().getBoolean("KEY_IS_DOB_SET", false);
        genderMissing = UserPreferences.getSharedPreferences().getString("gender", "").length() == 0;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collect_new_user_details_activity);

        stepFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        // These are the forward animations. onBackPressed swaps in the reverse pair, which stays
        // set, so the next and skip handlers load these again on each click.
        stepFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        stepFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
        skipText = (TextView) findViewById(R.id.tv_skip);
        changeLaterText = (TextView) findViewById(R.id.tv_change_later);
        nextButton = (LinearLayout) findViewById(R.id.ll_next);
        photoPrivacySwitch = (Switch) findViewById(R.id.photo_privacy_switch_colllect_user_details_switch);

        // dob user details collector
        dobContainer = findViewById(R.id.ll_dob);
        datePicker = (DatePicker) findViewById(R.id.date_picker);



        //default date of birth from calender
        Calendar calendar = Calendar.getInstance();
        // The maximum is today minus 15 years. The picker then opens one year earlier, 16 years
        // back, on the same month and day.
        calendar.add(Calendar.YEAR, -15);
        datePicker.setMaxDate(calendar.getTimeInMillis());
        datePicker.updateDate(calendar.get(Calendar.YEAR) - 1, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // This listener is set after updateDate, so that call cannot notify it: the birth fields
        // stay at -1 and next stays disabled until the date is changed.
        datePicker.setOnDateChangedListener(new DatePicker.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day) {
                birthYear = year;
                birthMonth = month;
                birthDay = day;

                Calendar today = Calendar.getInstance();
                // The age is the difference in years, less one if the birthday has not come yet
                // this year. Example: born at month index 5, day 20, thirty years back, with today
                // at month 3, day 10, gives 30 and then 29. birthMonth is compared with
                // Calendar.MONTH, which counts from 0, so the picker's month must count from 0
                // too.
                age = today.get(Calendar.YEAR) - birthYear;
                // birthday not reached yet this year
                if (today.get(Calendar.MONTH) < birthMonth
                        || (today.get(Calendar.MONTH) == birthMonth
                        && today.get(Calendar.DAY_OF_MONTH) < birthDay)) {
                    age -= 1;
                }
                // Any delivered date enables next at once; no further range check happens here.
                setNextEnabled(true);
            }
        });

        // gender user details collector
        genderContainer = findViewById(R.id.ll_gender);
        maleOption = findViewById(R.id.ll_gender_male);
        femaleOption = findViewById(R.id.ll_gender_female);
        maleDotView = (ImageView) findViewById(R.id.iv_gender_male_dot);
        femaleDotView = (ImageView) findViewById(R.id.iv_gender_female_dot);

        TextView maleTextView = (TextView) findViewById(R.id.tv_gender_male);
        maleTextView.setTypeface(maleTextView.getTypeface(), Typeface.BOLD);
        TextView femaleTextView = (TextView) findViewById(R.id.tv_gender_female);
        femaleTextView.setTypeface(femaleTextView.getTypeface(), Typeface.BOLD);

        maleOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing male leaves the women rows as they are; only the female handler below
                // changes their visibility.
                gender = "male";
                maleDotView.setImageResource(R.drawable.pink_dot);
                femaleDotView.setImageResource(R.drawable.opinion_card_unselected_radio_button);
                setNextEnabled(true);
            }
        });
        femaleOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gender = "female";
                // This uses womenModeContainer and womenPrivateContainer, which are looked up
                // later in onCreate. It can only run on a click, and by then both are set.
                womenModeContainer.setVisibility(View.VISIBLE);
                womenPrivateContainer.setVisibility(View.VISIBLE);
                femaleDotView.setImageResource(R.drawable.pink_dot);
                maleDotView.setImageResource(R.drawable.opinion_card_unselected_radio_button);
                setNextEnabled(true);
            }
        });

        // Location user details collector
        cityContainer = findViewById(R.id.ll_city);
        citySearchBox = (EditText) findViewById(R.id.edittext_city_search_box);
        citySearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set by code arrives while citySearchTyped is false, so it neither requests
                // autocomplete nor changes the next button.
                if (!citySearchTyped)
                    return;
                final String query = citySearchBox.getText().toString().trim();
                // Autocomplete runs only when no location city is held in cityName, no location
                // save is in progress, and the trimmed query has at least 3 characters: "abc"
                // sends a request, "ab" does not. Each qualifying keystroke sends its own request,
                // and each response replaces the list's adapter.
                if (!citySearchSuppressed && "".equals(cityName) && query.length() > 2) {
                    SearchApis.getPlacesService().autocompleteCities(query, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement response, Response rawResponse) {
                            JsonObject jsonObject = response.getAsJsonObject();
                            // An error_message is reported, but predictions are still read from
                            // the same object.
                            if (jsonObject.has("error_message")) {
                                ApiClient.sendIssueReport("AUTO_COMPLETE_CITIES_FAIL", jsonObject.toString());
                            }
                            JsonArray predictions = jsonObject.getAsJsonArray("predictions");
                            // A fresh adapter per response. An empty predictions array shows an
                            // empty but visible list.
                            PlaceSuggestionAdapter adapter = new PlaceSuggestionAdapter(predictions);
                            cityResultsList.setVisibility(View.VISIBLE);
                            cityResultsList.setAdapter(adapter);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }
                // Clearing the box resets the city state and makes autocomplete possible again.
                // Three or more characters enable next even before a suggestion is picked; one or
                // two leave next as it was.
                if (query.length() == 0) {
                    citySearchSuppressed = false;
                    cityPlaceId = "";
                    cityName = "";
                    setNextEnabled(false);
                } else if (query.length() > 2) {
                    nextButton.setVisibility(View.VISIBLE);
                    setNextEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        citySearchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText handle the touch as usual (focus, cursor).
                // This only arms the text watcher.
                citySearchTyped = true;
                return false;
            }
        });
        findViewById(R.id.iv_pick_gps_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestHighAccuracyLocation();
            }
        });

        // Looked up after the watcher is attached. The watcher reads it only when a response
        // arrives, by which time it is set.
        cityResultsList = (ListView) findViewById(R.id.listview_autosuggestion_results);


        observeKeyboardVisibility(findViewById(R.id.root_view), new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean visible) {
                // While the keyboard is open, the city message, next and skip are hidden. When it
                // closes, the message and next come back, but skip stays hidden until
                // showStepHeader runs again.
                if (visible) {
                    findViewById(R.id.tv_city_message).setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    skipText.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.tv_city_message).setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });


        //Add profile pic
        photoContainer = findViewById(R.id.ll_photo);
        addPhotoFrame = findViewById(R.id.add_profile_pic_frame);
        addPhotoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip is hidden once a photo pick starts. The pick must come back with request
                // code 71 to be handled in onActivityResult.
                skipText.setVisibility(View.GONE);
                ImagePicker.startImageCapture(CollectNewUserDetailsActivity.this);
            }
        });

        // Same action as the frame above, started from the picture itself.
        findViewById(R.id.profile_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipText.setVisibility(View.GONE);
                ImagePicker.startImageCapture(CollectNewUserDetailsActivity.this);
            }
        });
        // Same action again, from the upload prompt.
        findViewById(R.id.tap_to_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipText.setVisibility(View.GONE);
                ImagePicker.startImageCapture(CollectNewUserDetailsActivity.this);
            }
        });
        //Add women mode
        womenModeContainer = (LinearLayout) findViewById(R.id.user_setting_fragment_women_mode_ll);
        womenPrivateContainer = (LinearLayout) findViewById(R.id.user_setting_fragment_women_private_ll);
        womenModeImage = (ImageView) findViewById(R.id.user_account_women_mode_image_view);
        privateModeImage = (ImageView) findViewById(R.id.user_account_private_mode_image_view);
        // gender starts as the stored value. A user whose gender is already stored can therefore
        // reach the women privacy step without visiting the gender step.
        gender = UserPreferences.getSharedPreferences().getString("gender", "");
        // The women mode and private mode rows are made visible for a gender stored as female
        // when the activity is created, and when the user picks female on the gender step.
        if ("female".equals(gender)) {
            womenModeContainer.setVisibility(View.VISIBLE);
            womenPrivateContainer.setVisibility(View.VISIBLE);
            // When the keys are absent, discovery defaults to everyone and private mode to off.
            boolean everyoneSet = UserPreferences.getSharedPreferences()
                    .getBoolean("settings_discover_everyone", true);
            boolean privateModeOnSet = UserPreferences.getSharedPreferences()
                    .getBoolean("KEY_IS_PRIVATE_MODE", false);
            setPrivateModeUi(privateModeOnSet);


            // setWomenModeUi takes the everyone value, so true shows the unselected checkbox.
            setWomenModeUi(everyoneSet);

            // With private mode already on, the women-only toggle starts disabled and dimmed,
            // matching what the private mode handler does when it turns private mode on.
            if(privateModeOnSet==true){
                womenModeImage.setEnabled(false);
                womenModeContainer.setAlpha(0.5f);
            }
        }


        womenModeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state comes from the saved preference, not the icon. The preference
                // changes only on a passing response, so a tap while a request is pending decides
                // from the last confirmed state.
                if (UserPreferences.getSharedPreferences().getBoolean("settings_discover_everyone", true)) {
                    // The icon changes before the request is sent; a failed request puts it back.
                    setWomenModeUi(false);
                    ApiClient.getMainService().setDiscoverySetting("GENDER", new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                UserPreferences.editor.putBoolean("settings_discover_everyone", false);
                                UserPreferences.editor.commit();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            setWomenModeUi(true);
                        }
                    });
                    // Only the switch to women-only is tracked. The return keeps the everyone
                    // branch below from running.
                    FenrozaApp.trackEvent("Set_Onbd_Women_Only_Mode");
                    return;
                }
                setWomenModeUi(true);
                ApiClient.getMainService().setDiscoverySetting("EVERYONE", new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement apiResponse, Response response) {
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            UserPreferences.editor.putBoolean("settings_discover_everyone", true);
                            UserPreferences.editor.commit();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setWomenModeUi(false);
                    }
                });
            }
        });

        privateModeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with women mode, the current state is read from the saved preference, which
                // changes only on a passing response.
                if (UserPreferences.getSharedPreferences().getBoolean("KEY_IS_PRIVATE_MODE", false)) {
                    setPrivateModeUi(false);
                    ApiClient.getMainService().setPrivateMode("OFF", new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                UserPreferences.editor.putBoolean("KEY_IS_PRIVATE_MODE", false);
                                UserPreferences.editor.commit();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            setPrivateModeUi(true);
                            womenModeImage.setEnabled(false);
                            womenModeContainer.setAlpha(0.5f);
                        }
                    });

                    // Turning private mode off re-enables the women toggle at once, without
                    // waiting for the response. The failure callback above disables and dims it
                    // again.
                    womenModeImage.setEnabled(true);
                    womenModeContainer.setAlpha(1f);


                    return;
                }
                setPrivateModeUi(true);

                ApiClient.getMainService().setPrivateMode("ON", new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement apiResponse, Response response) {
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            UserPreferences.editor.putBoolean("KEY_IS_PRIVATE_MODE", true);
                            UserPreferences.editor.commit();

                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setPrivateModeUi(false);
                        womenModeImage.setEnabled(true);
                        womenModeContainer.setAlpha(1f);
                    }
                });

                // Private mode on disables and dims the women-only toggle until private mode is
                // turned off or the request fails.
                womenModeImage.setEnabled(false);
                womenModeContainer.setAlpha(0.5f);
                FenrozaApp.trackEvent("Set_Onbd_Private_Mode");
            }
        });

        ((ViewGroup) findViewById(R.id.root_view))
                .getLayoutTransition()
                .enableTransitionType(LayoutTransition.CHANGING);

        // resize the progress bar after a short delay
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        final View progressBar = findViewById(R.id.progress);
        // A bar 200dp wide and 2dp tall, aligned to the start.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getApplicationContext(), 200), DisplayUtils.dpToPx(getApplicationContext(), 2));
        layoutParams.gravity = Gravity.START;
        stopLocation = true;
        // A Handler built with no arguments uses the current thread's looper, here the main
        // thread, so the layout change runs on the UI thread 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setLayoutParams(layoutParams);
            }
        }, 500);

        // Forward routing, used by the next button despite the name. From the displayed step it
        // moves to the next step still required, in the order birthday, gender, photo, city, women
        // privacy, or calls finishOnboarding when none remains. Each target step sets next from
        // that step's own held input.
        final View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentIndex = stepFlipper.getDisplayedChild();
                // Reset on each click because onBackPressed leaves the reverse animations
                // installed.
                stepFlipper.setInAnimation(AnimationUtils.loadAnimation(CollectNewUserDetailsActivity.this, R.anim.slide_in_right));
                stepFlipper.setOutAnimation(AnimationUtils.loadAnimation(CollectNewUserDetailsActivity.this, R.anim.slide_out_left));

                if (currentIndex == 0) {    // dob screen
                    // From birthday: gender is left out when it is known from Facebook or stopped;
                    // photo when hasFacebookId or stopPhoto; city when stopLocation; women privacy
                    // unless gender is female and stopWomenPrivacy is false. Example: a Facebook
                    // user with a stored gender of female, stopLocation true and stopWomenPrivacy
                    // false goes straight to step 4.
                    if ((hasFacebookId && !genderMissing) || stopGender) {  // gender already known or not required
                        if (hasFacebookId || stopPhoto) {   // photo step not required
                            if (!stopLocation) {
                                stepFlipper.setDisplayedChild(3);
                                setNextEnabled(!"".equals(cityName));
                                showStepHeader();
                            } else if (stopWomenPrivacy || !gender.equals("female")){
                                finishOnboarding();
                            } else {
                                stepFlipper.setDisplayedChild(4);
                                setNextEnabled(true);
                                showStepHeader();
                            }
                        } else {    // non-facebook user so photo required
                            stepFlipper.setDisplayedChild(2);
                            // On the photo step, next is enabled only if an earlier upload already
                            // produced a URL.
                            setNextEnabled(profilePictureUrl!=null);
                            showStepHeader();
                        }
                    } else {
                        stepFlipper.setDisplayedChild(1);
                        // Next stays disabled until a gender is picked, unless gender already
                        // holds a stored value.
                        setNextEnabled(!"".equals(gender));
                        showStepHeader();
                    }
                } else if (currentIndex == 1) { // gender screen
                    // From gender, the photo, city and women privacy checks are the same as from
                    // birthday; the gender condition is not checked again.
                    if (hasFacebookId || stopPhoto) {   // photo step not required
                        if (!stopLocation) {
                            stepFlipper.setDisplayedChild(3);
                            setNextEnabled(!"".equals(cityName));
                            showStepHeader();
                        } else if (stopWomenPrivacy || !gender.equals("female")){
                            finishOnboarding();
                        } else {
                            stepFlipper.setDisplayedChild(4);
                            setNextEnabled(true);
                            showStepHeader();
                        }
                    } else {    // non-facebook user so photo required
                        stepFlipper.setDisplayedChild(2);
                        setNextEnabled(profilePictureUrl!=null);
                        showStepHeader();
                    }
                } else if(currentIndex==2) { // photo collection
                    // The Set Photo milestone is tracked whenever the photo step is left forward,
                    // whether or not a photo was uploaded.
                    FenrozaApp.trackUserMilestone(CollectNewUserDetailsActivity.this, "Set Photo");
                    if (!stopLocation) {
                        stepFlipper.setDisplayedChild(3);
                        setNextEnabled(!"".equals(cityName));
                        showStepHeader();
                    }
                    else if (stopWomenPrivacy || !gender.equals("female")) {
                        finishOnboarding();
                    } else {
                        stepFlipper.setDisplayedChild(4);
                        setNextEnabled(true);
                        showStepHeader();
                    }
                } else if (currentIndex == 3) { // location screen
                    // From city, women privacy follows only for female with stopWomenPrivacy
                    // false. gender may come from preferences or from the gender step.
                    if (!stopWomenPrivacy && gender.equals("female")) {
                        stepFlipper.setDisplayedChild(4);
                        setNextEnabled(true);
                        showStepHeader();
                    } else {
                        finishOnboarding();
                    }
                } else if (currentIndex == 4) { // Women privacy screen
                    finishOnboarding();
                }
            }
        };

        // Same forward routing as the next handler, branch for branch, so a change to one should
        // be made in both. Skip does not clear or record the current step's input. It is visible
        // only on steps whose skip flag is set.
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentIndex = stepFlipper.getDisplayedChild();
                stepFlipper.setInAnimation(AnimationUtils.loadAnimation(CollectNewUserDetailsActivity.this, R.anim.slide_in_right));
                stepFlipper.setOutAnimation(AnimationUtils.loadAnimation(CollectNewUserDetailsActivity.this, R.anim.slide_out_left));

                if (currentIndex == 0) {    // dob screen
                    if ((hasFacebookId && !genderMissing) || stopGender) {  // gender already known or not required
                        if (hasFacebookId || stopPhoto) {   // photo step not required
                            if (!stopLocation) {
                                stepFlipper.setDisplayedChild(3);
                                setNextEnabled(!"".equals(cityName));
                                showStepHeader();
                            } else if (stopWomenPrivacy || !gender.equals("female")){
                                finishOnboarding();
                            } else {
                                stepFlipper.setDisplayedChild(4);
                                setNextEnabled(true);
                                showStepHeader();
                            }
                        } else {    // non-facebook user so photo required
                            stepFlipper.setDisplayedChild(2);
                            setNextEnabled(profilePictureUrl!=null);
                            showStepHeader();
                        }
                    } else {
                        stepFlipper.setDisplayedChild(1);
                        setNextEnabled(!"".equals(gender));
                        showStepHeader();
                    }
                } else if (currentIndex == 1) { // gender screen
                    if (hasFacebookId || stopPhoto) {   // photo step not required
                        if (!stopLocation) {
                            stepFlipper.setDisplayedChild(3);
                            setNextEnabled(!"".equals(cityName));
                            showStepHeader();
                        } else if (stopWomenPrivacy || !gender.equals("female")){
                            finishOnboarding();
                        } else {
                            stepFlipper.setDisplayedChild(4);
                            setNextEnabled(true);
                            showStepHeader();
                        }
                    } else {    // non-facebook user so photo required
                        stepFlipper.setDisplayedChild(2);
                        setNextEnabled(profilePictureUrl!=null);
                        showStepHeader();
                    }
                } else if(currentIndex==2) { // photo collection
                    FenrozaApp.trackUserMilestone(CollectNewUserDetailsActivity.this, "Set Photo");
                    if (!stopLocation) {
                        stepFlipper.setDisplayedChild(3);
                        setNextEnabled(!"".equals(cityName));
                        showStepHeader();
                    }
                    else if (stopWomenPrivacy || !gender.equals("female")) {
                        finishOnboarding();
                    } else {
                        stepFlipper.setDisplayedChild(4);
                        setNextEnabled(true);
                        showStepHeader();
                    }
                } else if (currentIndex == 3) { // location screen
                    if (!stopWomenPrivacy && gender.equals("female")) {
                        stepFlipper.setDisplayedChild(4);
                        setNextEnabled(true);
                        showStepHeader();
                    } else {
                        finishOnboarding();
                    }
                } else if (currentIndex == 4) { // Women privacy screen
                    finishOnboarding();
                }
            }
        });
        nextButton.setOnClickListener(backClickListener);


        // Next starts disabled before the first step is chosen.
        setNextEnabled(false);


            // The first step is the earliest one not left out, by the same rules as forward
            // routing. When every step is left out, finishOnboarding runs from onCreate and the
            // activity finishes, while the rest of onCreate still runs.
            if ((hasFacebookId && dobSet) || stopDob) { // birthday already known or not required
                if ((hasFacebookId && !genderMissing) || stopGender) {  // if gender either captured from FB or not required
                    if (hasFacebookId || stopPhoto) {    // photo not required
                        if (!stopLocation) {   // if location is required
                            stepFlipper.setDisplayedChild(3);
                            showStepHeader();
                        } else if (!stopWomenPrivacy && gender.equals("female")){
                            stepFlipper.setDisplayedChild(4);
                            showStepHeader();
                        } else {
                            finishOnboarding();
                        }
                    } else {
                        stepFlipper.setDisplayedChild(2);
                        showStepHeader();
                    }
                } else {
                    stepFlipper.setDisplayedChild(1);
                    showStepHeader();
                }
            } else {
                stepFlipper.setDisplayedChild(0);
                showStepHeader();
            }





        // The switch is checked before the listener is attached, so this starting state sends no
        // request.
        photoPrivacySwitch.setChecked(true);
        photoPrivacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Kept so that revertPhotoPrivacySwitch can reattach this same listener after a
                // silent revert.
                final CompoundButton.OnCheckedChangeListener listener = this;
                if(isChecked){
                    // A success needs no action. Only failure changes anything, putting the switch
                    // back to unchecked.
                    ApiClient.getMainService().setProfilePicPrivacy("OFF", new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            revertPhotoPrivacySwitch(false, listener);
                        }
                    });
                }else{
                    // Making the photo private is tracked before the request is sent. A failure
                    // checks the switch again.
                    FenrozaApp.trackEvent("Onbrd_Photo_Private");
                    ApiClient.getMainService().setProfilePicPrivacy("ON", new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            revertPhotoPrivacySwitch(true, listener);
                        }
                    });
                }
            }
        });

    }

    /**
     * Handles two results in turn. An image pick (71) opens the cropper with request 73, and the
     * crop result (73) is base64 encoded, uploaded and previewed. A result other than RESULT_OK,
     * such as a cancel, changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            final int CAPTURE_IMAGE_REQUEST_CODE = 71;
            final int CROP_IMAGE_REQUEST_CODE = 73;
            if (requestCode == CAPTURE_IMAGE_REQUEST_CODE) {
                boolean isSourceCamera = false;
                // No data, or no data URI, is taken as a camera capture, and so is a data URI
                // whose action is ACTION_IMAGE_CAPTURE; anything else counts as gallery. This
                // choice only sets the analytics source.
                if (data == null || data.getData() == null) {
                    isSourceCamera = true;
                } else {
                    final String action = data.getAction();
                    //noinspection SimplifiableIfStatement
                    if (action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                        isSourceCamera = true;
                    }
                }

                HashMap<String, String> eventData = new HashMap<>();
                if (isSourceCamera) {
                    eventData.put("source", "camera");
                } else {
                    eventData.put("source", "gallery");
                }

                FenrozaApp.trackEvent("Upload_Photo", eventData);

                Intent intent = new Intent(CollectNewUserDetailsActivity.this, ImageCropperActivity.class);
                Uri imageURI = ImagePicker.getImageUriFromResult(this, data);
                intent.setData(imageURI);
                // A fixed aspect ratio of 320 by 320, so the crop is square.
                intent.putExtra("ar_fixed", true);
                intent.putExtra("ar_x", 320);
                intent.putExtra("ar_y", 320);
                startActivityForResult(intent, CROP_IMAGE_REQUEST_CODE);
            } else if (requestCode == CROP_IMAGE_REQUEST_CODE) {
                // The same helper turns the cropper's result into a URI, which both the encoder
                // and the preview use.
                Uri uri = ImagePicker.getImageUriFromResult(this, data);
                String imageBase64 = ImagePicker.decodeToBase64(this, uri);
                // A null result shows an error toast and sends no upload. The preview below still
                // shows the cropped image.
                if (imageBase64 == null) {
                    Toast.makeText(getApplicationContext(), R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        ApiClient.getMainService().uploadProfilePicture(imageBase64, new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                // A passing response enables next before the URL is read.
                                if (ApiClient.checkStatusPass(apiResponse, response)) {
                                    setNextEnabled(true);
                                    JsonArray profilePictures = apiResponse.getAsJsonObject().getAsJsonArray("profile_pictures");
                                    if (profilePictures.size() > 0) {
                                        // Each entry flagged is_default overwrites
                                        // profilePictureUrl and the cache, so with several
                                        // defaults the last one wins. An empty array leaves the
                                        // URL as it was.
                                        for (int i = 0; i < profilePictures.size(); i++) {
                                            JsonObject profilePictue = (JsonObject) profilePictures.get(i);
                                            if (profilePictue.get("is_default").getAsBoolean()) {
                                                profilePictureUrl = profilePictue.get("profile_picture").getAsString();
                                                UserPreferences.cacheProfilePicture(profilePictureUrl);
                                            }
                                        }
                                    }
                                    HashMap<String, String> eventData = new HashMap<>();
                                    eventData.put("photo status", "true");
                                    FenrozaApp.trackEvent("Photo_Selection", eventData);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                HashMap<String, String> eventData = new HashMap<>();
                                eventData.put("photo status", "false");
                                FenrozaApp.trackEvent("Photo_Selection", eventData);
                            }
                        });
                    }catch (OutOfMemoryError e){
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        HashMap<String, String> eventData = new HashMap<>();
                        eventData.put("photo status", "false");
                        FenrozaApp.trackEvent("Photo_Selection", eventData);
                    }
                    catch (Exception e){
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        HashMap<String, String> eventData = new HashMap<>();
                        eventData.put("photo status", "false");
                        FenrozaApp.trackEvent("Photo_Selection", eventData);
                    }
                }
                // Runs right after the upload request is sent, whatever its outcome. The local
                // cropped image is shown; next is enabled only once a picture has been uploaded.
                findViewById(R.id.add_profile_pic).setVisibility(View.GONE);
                findViewById(R.id.fenroza_loader).setVisibility(View.GONE);
                findViewById(R.id.grey_circle).setVisibility(View.GONE);
                findViewById(R.id.pink_circle).setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) findViewById(R.id.profile_pic);
                imageView.setImageURI(uri);
                setNextEnabled(profilePictureUrl != null);

            }
        }
    }

    /**
     * Reverse routing: from the displayed step it goes to the nearest earlier step still required,
     * by the same rules as forward routing, or leaves the activity through super.onBackPressed
     * when there is none. Example: on the city step, a Facebook user with dobSet and a stored
     * gender has photo, gender and birthday all left out, so back closes the activity.
     */
    @Override
    public void onBackPressed() {
        // These reverse animations stay set after this; the forward handlers replace them on their
        // next click.
        stepFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
        stepFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
        int currentIndex = stepFlipper.getDisplayedChild();
        if (currentIndex == 0) {
            super.onBackPressed();
        } else if (currentIndex == 1) {
            if ((hasFacebookId && dobSet) || stopDob) {
                super.onBackPressed();
            } else {
                stepFlipper.setDisplayedChild(0);
                // age is 0 until a date is picked, so next is enabled on return only if a date was
                // chosen earlier.
                setNextEnabled(age > 0);
            }
        } else if (currentIndex == 2) {
            if ((hasFacebookId && !genderMissing) || stopGender) {
                if ((hasFacebookId && dobSet) || stopDob) {
                    super.onBackPressed();
                } else {
                    stepFlipper.setDisplayedChild(0);
                    setNextEnabled(age > 0);
                }
            } else {
                stepFlipper.setDisplayedChild(1);
                setNextEnabled(!"".equals(gender));
            }
        } else if (currentIndex == 3) { // if current screen is location screen
            // The photo step is required for users without a Facebook id unless stopPhoto is set.
            if (!hasFacebookId && !stopPhoto) { // photo step required
                stepFlipper.setDisplayedChild(2);
                setNextEnabled(profilePictureUrl!=null);
            } else {
                if ((hasFacebookId && !genderMissing) || stopGender) {
                    if ((hasFacebookId && dobSet) || stopDob) {
                        super.onBackPressed();
                    } else {
                        stepFlipper.setDisplayedChild(0);
                        setNextEnabled(age > 0);
                    }
                } else {
                    stepFlipper.setDisplayedChild(1);
                    setNextEnabled(!"".equals(gender));
                }
            }
        } else if (currentIndex == 4) {
            // From women privacy, the city step comes first if required, then photo, then gender,
            // then birthday.
            if (!stopLocation) {
                stepFlipper.setDisplayedChild(3);
                setNextEnabled(!"".equals(cityName));
            } else if (!hasFacebookId && !stopPhoto) { // photo step required
                stepFlipper.setDisplayedChild(2);
                setNextEnabled(profilePictureUrl!=null);
            } else {
                if ((hasFacebookId && !genderMissing) || stopGender) {
                    if ((hasFacebookId && dobSet) || stopDob) {
                        super.onBackPressed();
                    } else {
                        stepFlipper.setDisplayedChild(0);
                        setNextEnabled(age > 0);
                    }
                } else {
                    stepFlipper.setDisplayedChild(1);
                    setNextEnabled(!"".equals(gender));
                }
            }
        } else {
            super.onBackPressed();
        }
        // Runs even after super.onBackPressed, and refreshes the header for whichever step is
        // still displayed.
        showStepHeader();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // currentStep is the last step shown by showStepHeader, or ALL_DETAILS_COLLECTED once
        // finishOnboarding has run.
        UserDropManager.submitUserDrop(this, "LOGIN", currentStep);
        // birthDay only leaves -1 after a date change event, so the update is sent on every pause
        // once a date has been picked. gender goes as it stands, possibly empty. Local preferences
        // change only when the server reports success.
        // A gender picked but not yet stored goes too, the date at -1 as BirthdateDialog sends it.
        if (birthDay!=-1 || !gender.equals(UserPreferences.getSharedPreferences().getString("gender", ""))) {
            // The request is sent from each pause that meets the condition, so a date picked once
            // is sent again on each later pause.
            ApiClient.getMainService().updateBirthdate(birthDay, birthMonth, birthYear,
                    gender, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                if (!"".equals(gender)) {
                                    UserPreferences.editor.putString("gender", gender).commit();
                                    FenrozaApp.trackUserMilestone(CollectNewUserDetailsActivity.this, "Set Gender");
                                    FenrozaApp.trackEvent("Gender_Selection", new HashMap<String, String>());
                                }
                                // age is stored only when a picked date produced a non-zero age.
                                if (age != 0) {
                                    UserPreferences.editor.putInt("age", age).commit();
                                }
                                // dobSet in this instance is not updated here; it was read once in
                                // the constructor.
                                if (birthDay != -1) {
                                    UserPreferences.editor.putBoolean("KEY_IS_DOB_SET", true).commit();
                                    FenrozaApp.trackUserMilestone(CollectNewUserDetailsActivity.this, "Set DOB");
                                    HashMap<String, String> eventData = new HashMap<>();
                                    eventData.put("age", String.valueOf(age));
                                    FenrozaApp.trackEvent("Birthday_Selection", eventData);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
        }

        // Runs on every pause, after the birthdate request has been sent.
        saveCity();
    }

    /**
     * Only toggles the next button. Enabling also hides the skip text. Disabling
     * dims the button to half alpha and blocks clicks.
     */
    final void setNextEnabled(boolean enable) {
        if (enable) {
            skipText.setVisibility(View.GONE);
            nextButton.animate().alpha(1);
            nextButton.setClickable(true);
            nextButton.setEnabled(true);
        } else {
            nextButton.animate().alpha(0.5f);
            nextButton.setClickable(false);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Keeps the header icon, title, skip and change-later texts in line with the displayed step,
     * and records currentStep for onPause. Skip is hidden first and shown again only if that
     * step's skip flag is set. The women privacy step never offers skip but shows the change-later
     * text.
     */
    private void showStepHeader() {
        int currentIndex = stepFlipper.getDisplayedChild();
        ImageView headerIcon = (ImageView) findViewById(R.id.iv_header_icon);
        TextView headerTitle = (TextView) findViewById(R.id.tv_header_title);
        skipText.setVisibility(View.GONE);
        if (currentIndex == 0) {
            currentStep = "SET_BIRTHDATE";
            headerIcon.setImageResource(R.drawable.onboarding_info_header_icon_birthday);
            headerTitle.setText("When is your Birthday?");
            changeLaterText.setVisibility(View.GONE);
            skipText.setVisibility(skipDob ? View.VISIBLE : View.GONE);
        } else if (currentIndex == 1) {
            currentStep = "SET_GENDER";
            headerIcon.setImageResource(R.drawable.onboarding_info_header_icon_gender);
            headerTitle.setText("What's Your Gender?");
            changeLaterText.setVisibility(View.GONE);
            skipText.setVisibility(skipGender ? View.VISIBLE : View.GONE);
        } else if (currentIndex == 2) {
            currentStep = "SET_PROFILE_PIC";
            headerIcon.setImageResource(R.drawable.onboarding_info_header_icon_addphoto);
            headerTitle.setText("Add Your Photo");
            changeLaterText.setVisibility(View.GONE);
            skipText.setVisibility(skipPhoto ? View.VISIBLE : View.GONE);
        } else if (currentIndex == 3) {
            currentStep = "SET_CITY";
            headerIcon.setImageResource(R.drawable.onboarding_info_header_icon_whereyoulive);
            headerTitle.setText("Where are you travelling next?");
            changeLaterText.setVisibility(View.GONE);
            skipText.setVisibility(skipLocation ? View.VISIBLE : View.GONE);
            // Entering the city step calls the inherited requestLocation with false each time the
            // header is refreshed for it.
            requestLocation(false);
        } else if (currentIndex == 4) {
            currentStep = "WOMEN_PRIVACY";
            headerIcon.setImageResource(R.drawable.onboarding_info_header_icon_womenprivacy);
            headerTitle.setText("Keep the creeps out \uD83E\uDD2E ");
            skipText.setVisibility(View.GONE);
            changeLaterText.setVisibility(View.VISIBLE);
        }
        // On each call the header block is made transparent and fades in over 500 ms.
        findViewById(R.id.ll_header_details).setAlpha(0);
        findViewById(R.id.ll_header_details).animate().alpha(1f).setDuration(500).start();
    }

    /**
     * Writes the current cityName and cityPlaceId to preferences. Only when cityName is non-empty
     * does it send them to the server.
     */
    private void saveCity() {
        // saving city name and place id in cache
        UserPreferences.editor.putString("KEY_CITY_NAME", cityName);
        UserPreferences.editor.putString("KEY_CITY_PLACE_ID", cityPlaceId);
        UserPreferences.editor.commit();

        if (!"".equals(cityName)) {
            ApiClient.getMainService().updateCity(cityPlaceId, cityName, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    // On a passing response, show_my_feed is stored and a CityChangeEvent is
                    // posted on the app event bus for its subscribers. A failing status or request
                    // leaves both as they were.
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonObject json = apiResponse.getAsJsonObject();
                        boolean shouldShowMyFeed = json.get("show_my_feed").getAsBoolean();
                        UserPreferences.editor.putBoolean("KEY_SHOW_MY_FEED", shouldShowMyFeed).commit();
                        FenrozaApp.eventBus.post(new CityChangeEvent());
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * KEY_SHOW_MCP false opens TabScreenActivity with the new-user and start flags and a landing
     * tab; true opens OnboardingMCPChooseFavoriteActivity instead. Either way this activity
     * finishes with the forward slide.
     */
    private void finishOnboarding() {
        boolean mcpFlag = UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_MCP",false);
        // Set first so that the onPause triggered by finishing reports ALL_DETAILS_COLLECTED.
        currentStep="ALL_DETAILS_COLLECTED";
        if(!mcpFlag) {
            int defaultLandingScreen=0;
            try {
                // Stored as a string. A missing key gives "0", "2" gives 2, and a value that does
                // not parse, such as "2a", leaves 0.
                defaultLandingScreen = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
            } catch (Exception e) {}
        Intent intent = new Intent(this, TabScreenActivity.class);
        intent.putExtra("app_start_flag", true);
        intent.putExtra("NEW_USER_FLAG",true);
        intent.putExtra("keyWhichTab",defaultLandingScreen);
        startActivity(intent);
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    else{
        Intent intent = new Intent(CollectNewUserDetailsActivity.this, OnboardingMCPChooseFavoriteActivity.class);
        startActivity(intent);

        this.finish();
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }
    }

    /**
     * EventBus subscriber for a location fix. The coordinates are sent for reverse geocoding as
     * "lat,lng", so 1.5 and 2.25 become "1.5,2.25". On status OK a city is taken from the results
     * and saved at once; any other status is reported with the coordinates and the response body.
     */
    @Subscribe
    public void readLatLngEvent(LatLngHolder latLngHolder) {
        final double lat = latLngHolder.location.latitude;
        final double lng = latLngHolder.location.longitude;
        SearchApis.getPlacesService().reverseGeocode(lat+"," + lng, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject json = apiResponse.getAsJsonObject();
                String status = json.get("status").getAsString();
                if ("OK".equals(status)) {
                    JsonArray results = json.getAsJsonArray("results");
                    String country = "";
                    // Each result whose types include locality sets cityName from its first
                    // address component and cityPlaceId from the result, so a later locality
                    // result overwrites an earlier one. If none has locality, both stay empty and
                    // saveCity sends nothing to the server.
                    for (int i = 0; i < results.size(); i++) {
                        JsonObject locationResult = (JsonObject) results.get(i);
                        JsonArray types = locationResult.getAsJsonArray("types");
                        ArrayList<String> typeList = new ArrayList<>();
                        for (int j = 0; j < types.size(); j++) {
                            typeList.add(types.get(j).getAsString());
                        }
                        if (typeList.contains("locality")) {
                            JsonArray addressComponents = locationResult.getAsJsonArray("address_components");
                            if (addressComponents.size() > 0) {
                                JsonObject component = (JsonObject) addressComponents.get(0);
                                cityName = component.get("long_name").getAsString();
                                cityPlaceId = locationResult.get("place_id").getAsString();
                            }
                        }
                        if (typeList.contains("country")) {
                            JsonArray addressComponents = locationResult.getAsJsonArray("address_components");
                            if (addressComponents.size() > 0) {
                                JsonObject component = (JsonObject) addressComponents.get(0);
                                country += ", " + component.get("long_name").getAsString();
                            }
                        }
                    }
                    // saveCity reads cityName and cityPlaceId, so they are filled by
                    // the loop first, cached and sent, then reset to empty. The text watcher only
                    // runs autocomplete while cityName is empty, so the reset keeps typed search
                    // working after a GPS fix.
                    citySearchSuppressed = true;
                    saveCity();
                    cityName = "";
                    cityPlaceId = "";
                    citySearchSuppressed = false;

                    View currentView = stepFlipper.getChildAt(stepFlipper.getDisplayedChild());
                    int currentId = currentView.getId();
                    int locationId = cityContainer.getId();

                    // The milestone and the gps City_Selection event are tracked on any OK status,
                    // even when no locality was found.
                    FenrozaApp.trackUserMilestone(CollectNewUserDetailsActivity.this, "Set Location");
                    HashMap<String, String> eventData = new HashMap<>();
                    eventData.put("input_type", "gps");
                    FenrozaApp.trackEvent("City_Selection", eventData);
                } else {
                    ApiClient.sendIssueReport("GEOCODE_API_FAIL",
                            lat + "," + lng +
                                    "\n" + json.toString());
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    @Subscribe
    public void readPlaceEvent(PlaceEvent placeEvent) {

    }

    /**
     * Detaching the listener keeps setChecked from firing onCheckedChanged and sending another
     * request; the same listener object is then reattached.
     */
    private void revertPhotoPrivacySwitch(boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        photoPrivacySwitch.setOnCheckedChangeListener(null);
        photoPrivacySwitch.setChecked(checked);
        photoPrivacySwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Changes the icon only. Preferences and requests are handled by the callers.
     */
    final void setPrivateModeUi(boolean privateMode) {
        if (privateMode) {
            privateModeImage.setImageResource(R.drawable.checkbox_selected_onbd);

        } else {
            privateModeImage.setImageResource(R.drawable.account_notification_checkbox_onbd);
        }
    }

    /**
     * The argument is the everyone setting, so the selected checkbox shows when it is false,
     * meaning women-only is on.
     */
    final void setWomenModeUi(boolean everyone) {
        if (everyone) {
            womenModeImage.setImageResource(R.drawable.account_notification_checkbox_onbd);
        } else {
            womenModeImage.setImageResource(R.drawable.checkbox_selected_onbd);
        }
    }

    /**
     * List adapter over the raw predictions JSON array. Each item is a prediction object whose
     * description, place_id and structured_formatting.main_text are read by the row view.
     */
    public final class PlaceSuggestionAdapter extends BaseAdapter {
        public JsonArray predictions;
        public PlaceSuggestionAdapter(JsonArray predictions) {
            this.predictions = predictions;
        }

        @Override
        public int getCount() {
            return predictions.size();
        }

        @Override
        public Object getItem(int position) {
            return predictions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id. Positions change when a new response replaces the
            // adapter, so the ids are not stable.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaceSuggestionView view = null;
            // Reuses a recycled row when the list offers one. The cast holds because this adapter
            // only creates PlaceSuggestionView rows.
            if (convertView == null) {
                view = new PlaceSuggestionView(CollectNewUserDetailsActivity.this);
            } else {
                view = (PlaceSuggestionView) convertView;
            }
            JsonObject place = (JsonObject) getItem(position);
            // The row keeps its prediction so its click handler can read it; rebinding a recycled
            // row replaces it.
            view.place = place;
            String description = place.get("description").getAsString();
            view.descriptionText.setText(description);
            view.iconView.setVisibility(View.VISIBLE);
            view.iconView.setImageResource(R.drawable.location_icon_grey);
            return view;
        }

        final class PlaceSuggestionView extends LinearLayout implements View.OnClickListener {
            JsonObject place;
            TextView descriptionText;
            ImageView iconView;
            private View rowView;
            public PlaceSuggestionView(Context context) {
                super(context);
                LayoutInflater inflater = LayoutInflater.from(context);
                // inflate with a root attaches the layout to this view and returns that root, so
                // rowView is this row itself and the click listener covers the whole row.
                rowView = inflater.inflate(R.layout.autosuggest_cardview, this);
                descriptionText = (TextView) rowView.findViewById(R.id.textview_autosuggest_text);
                iconView = (ImageView) rowView.findViewById(R.id.imageview_autosuggest_icon);
                rowView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                String placeId = place.get("place_id").getAsString();
                // The chosen city is kept only in selectedPlaceId and selectedCityName. cityName
                // and cityPlaceId stay as they are, so saveCity does not send this
                // choice.
                CollectNewUserDetailsActivity.this.selectedPlaceId = placeId;
                // main_text goes into selectedCityName, while the full description is what fills
                // the search box.
                CollectNewUserDetailsActivity.this.selectedCityName = place.getAsJsonObject("structured_formatting").get("main_text").getAsString();
                String description = place.get("description").getAsString();
                // Cleared before setText so the watcher ignores the description and no
                // autocomplete runs for it. The next touch on the box arms it again.
                citySearchTyped = false;
                citySearchBox.setText(description);
                hideKeyboard();
                // Next is enabled and the list is emptied; nothing is sent to the server from this
                // click.
                setNextEnabled(true);

                // An empty adapter clears the old suggestions before the list is hidden.
                PlaceSuggestionAdapter adapter = new PlaceSuggestionAdapter(new JsonArray());
                cityResultsList.setAdapter(adapter);
                cityResultsList.setVisibility(View.GONE);

                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("input_type", "auto suggestion");
                FenrozaApp.trackEvent("City_Selection", eventData);

            }
        }
    }
}
