/*
 * Builds and runs the account settings screen. onViewCreated finds the views, fills them from
 * UserPreferences, AppPreferences and server calls, and wires the click, focus, switch and seek
 * bar listeners. onResume refreshes the profile fields from getUserDetails and from the stored
 * destinations, and onStop sends the chosen daily chat request limit. Most toggles change their
 * icon at once, call ApiClient.getMainService(), and write the preference only when
 * ApiClient.checkStatusPass accepts the reply. maxChatRequests is shared by the seek bar listener
 * and onStop. website and focusedView are shared by the focus listener, the website edit click and
 * the onResume callback, and onResume relies on the views that onViewCreated has already stored.
 */
package com.fenroza.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.activity.WebViewActivity;
import com.fenroza.app.common.activity.UserFeedbackActivity;
import com.fenroza.app.custom.emoji.EmojiconTextView;
import com.fenroza.app.custom.rangeseekbar.RangeSeekBar;
import com.fenroza.app.features.account.DontLikeAppFeedbackActivity;
import com.fenroza.app.features.account.GetCollegeWorkHometownActivity;
import com.fenroza.app.features.account.VerifyAccountActivity;
import com.fenroza.app.features.inapp.GetSubscription;
import com.kyleduo.switchbutton.SwitchButton;
import com.rove.travel.app.R;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Settings Fragment
 */

public final class UserAccountSettingFragment extends HideOnScrollFragment implements View.OnClickListener {


    /**
     * Attached only to websiteEditText. It swaps the website_not_set placeholder, switches the
     * websiteEdit label and records focusedView.
     */
    View.OnFocusChangeListener focusListener;
    /**
     * Taken from the root view in onViewCreated. The focus listener uses it to hide the keyboard,
     * and the subscription clicks use it to build their intents.
     */
    Context context;

    /**
     * The rootView
     */
    public View rootView;
    String logTag = "UserAccountSettingFragment";

    /**
     * Besides driving the open chat toggle, a non-null value is the condition for posting focus
     * work and the initial scroll. It is assigned late in onViewCreated, before those posts are
     * made.
     */
    SwitchButton allowMessageSwitch;

    /**
     * The editable website field. It is enabled only by a paid user's click on websiteEdit or by
     * the "KEY_PROFILE_SETTING" focus path.
     */
    EditText websiteEditText;

    /**
     * Created anew on each website click by a non-paid user and shown above websiteEditText.
     */
    KnowMorePopup blogPromoDialog;
    private TextView emailText;
    /**
     * Holds websiteEditText while that field has focus and null otherwise. The container touch
     * handler and the getUserDetails callback read it to tell whether the user is editing.
     */
    View focusedView = null;
    NestedScrollView scrollView;
    LinearLayout mainContainer;
    /**
     * Typed as Integer, ranging from 0 to the stored daily_chat_request_limit. Only its selected
     * upper value is read.
     */
    RangeSeekBar<Integer> chatRequestSeekBar;
    private TextView selectedRequestCount;
    TextView collegeEdit;
    TextView workplaceEdit;
    TextView hometownEdit;
    TextView previousDestinationEdit;
    TextView nextDestinationEdit;
    /**
     * Shows "ADD", "EDIT" or "DONE". The label also serves as state: the edit click handler saves
     * when the label is "DONE" and starts editing otherwise.
     */
    TextView websiteEdit;
    /**
     * Opens the subscription screen for non-paid users. It is set to "SUBSCRIBED" and made
     * unclickable once the user has paid.
     */
    TextView paidFeatureEdit;
    private LinearLayout subscriptionLayout;
    /**
     * This is the value currently chosen on the bar. onStop sends it, and it is stored locally
     * only after a call whose status passes.
     */
    int maxChatRequests;
    private String fullName = "";
    ImageView emailNotificationImage;
    ImageView pushNotificationImage;
    /**
     * Read from the "KEY_FOCUS_SETTING" argument. "KEY_CHAT_SETTING" and "KEY_PROFILE_SETTING"
     * each scroll to a section when the view opens, and any other value, or null, leaves the
     * scroll at the top.
     */
    String focusSetting;

    private ImageView womenModeImage;
    private ImageView privateModeImage;
    private LinearLayout womenModeLayout;
    private LinearLayout womenPrivateLayout;
    private TextView privacyHeader;

    /**
     * Points to the same view as rootView. The referral click looks up the code field through it.
     */
    View referralRoot;
    private View maxFriendRequestSetting;
    private View maxFriendRequestAllowedSetting;
    /**
     * The last website value the server confirmed. It is set from getUserDetails and after a
     * passing updateWebsite call. The focus listener reads it to pick the "ADD" or "EDIT" label,
     * and the DONE path compares against it to skip unchanged saves.
     */
    String website;
    private EmojiconTextView ratingText;

    /**
     * Also bound to the host activity's header bar, so a tap on the header brings the settings
     * back to the top.
     */
    @Override
    public void scrollToTop() {
        scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * Only inflates the layout; all lookups and wiring happen in onViewCreated. attachToRoot is
     * false because the fragment framework attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_acc_setting, container, false);
    }

    /**
     * Runs once per view creation, in sections: arguments, the website field, static links,
     * notification icons, privacy modes, the chat request bar, the feedback link, autostart,
     * profile facts, sign-up method, location, editable profile fields, subscription, open chat,
     * the initial scroll and autoplay.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are optional. Without them focusSetting stays null and no section is scrolled
        // to.
        if (getArguments() != null) {
            if (getArguments().containsKey("KEY_FOCUS_SETTING")) {
                focusSetting = getArguments().getString("KEY_FOCUS_SETTING");
            }
        }

        context = view.getContext();
        rootView = view;
        referralRoot = view;
        mainContainer = (LinearLayout) rootView.findViewById(R.id.main_container);

        // An ACTION_DOWN on the container while the website field is focused moves focus to the
        // container. That sends the field into the focus-lost branch, which hides the keyboard and
        // resets the label. Returning true consumes every touch that reaches the container itself.
        mainContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (focusedView == websiteEditText) {
                        mainContainer.requestFocus();
                    }
                }
                return true;
            }
        });

        scrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);
        emailText = (TextView) rootView.findViewById(R.id.user_account_email);
        ratingText = (EmojiconTextView) rootView.findViewById(R.id.message1);
        ratingText.setText("Please take 10 seconds to rate us 5-stars and help us bring more like-minded people to you.\ud83d\ude4f");
        websiteEditText = (EditText) rootView.findViewById(R.id.edittext_user_website_link);
        // The work is posted to scrollView so that it runs after the focus change has finished. On
        // gain, the field drops the website_not_set placeholder and the label becomes "DONE". On
        // loss, the label depends on the saved website field rather than on the typed text. For
        // example, typing into an empty website and tapping away shows "ADD" again, because
        // nothing was saved.
        focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (scrollView != null && allowMessageSwitch != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (hasFocus) {
                                    websiteEditText.setCursorVisible(true);
                                    if (websiteEditText.getText().toString().equals(getResources().getString(R.string.website_not_set))) {
                                        websiteEditText.setText("");
                                        websiteEditText.setCursorVisible(true);
                                    }
                                    websiteEdit.setText("DONE");
                                    focusedView = v;
                                } else {
                                    websiteEditText.setCursorVisible(false);
                                    // The placeholder string counts as no website, just as an
                                    // empty value does.
                                    if (TextUtils.isEmpty(website) || website.equals(getResources().getString(R.string.website_not_set))) {
                                        websiteEdit.setText("ADD");
                                    } else {
                                        websiteEdit.setText("EDIT");
                                    }
                                    focusedView = null;
                                    try {
                                        // Hiding the keyboard is wrapped separately, so that a
                                        // failure there does not skip the label and focusedView
                                        // updates already done above.
                                        KeyboardUtils.hideKeyboard(context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        };
        websiteEditText.setOnFocusChangeListener(focusListener);
        rootView.findViewById(R.id.user_account_facebook).setOnClickListener(this);
        rootView.findViewById(R.id.sign_out).setOnClickListener(this);
        rootView.findViewById(R.id.referral_code_submit_button).setOnClickListener(this);
        rootView.findViewById(R.id.user_account_delete).setOnClickListener(this);
        rootView.findViewById(R.id.view_about_fenroza).setOnClickListener(this);
        rootView.findViewById(R.id.view_privacy_policy).setOnClickListener(this);
        rootView.findViewById(R.id.view_terms_of_use).setOnClickListener(this);
        // onClick reads these tags for actions 2 and 3, sending them as the feedback type extra
        // and as the event property.
        rootView.findViewById(R.id.feedback_action_1).setTag(UserFeedbackActivity.LIKE_APP_TYPE);
        rootView.findViewById(R.id.feedback_action_2).setTag(UserFeedbackActivity.MY_IDEAS_TYPE);
        rootView.findViewById(R.id.feedback_action_3).setTag(UserFeedbackActivity.REPORT_ISSUES_TYPE);
        rootView.findViewById(R.id.feedback_action_4).setTag(UserFeedbackActivity.DONT_LIKE_APP_TYPE);
        rootView.findViewById(R.id.feedback_action_1).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_action_2).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_action_3).setOnClickListener(this);
        // Action 4 gets its own listener, which replaces the fragment as its click handler, so it
        // never reaches onClick. It opens DontLikeAppFeedbackActivity.
        rootView.findViewById(R.id.feedback_action_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DontLikeAppFeedbackActivity.class);
                startActivity(intent);
            }
        });

        // The layout may lack these icons, so every use is null-checked.
        emailNotificationImage = (ImageView) rootView.findViewById(R.id.user_account_email_notification);
        pushNotificationImage = (ImageView) rootView.findViewById(R.id.user_account_push_notification);
        if (emailNotificationImage != null) {
            emailNotificationImage.setOnClickListener(this);
        }
        if (pushNotificationImage != null) {
            pushNotificationImage.setOnClickListener(this);
        }

        // Loads the notification settings once per view creation. On failure the icons keep their
        // layout image and get no tag, and onClick then sends toggles without flipping them.
        ApiClient.getMainService().getNotificationSettings(new Callback<JsonElement>() {
            @Override
            public void failure(final RetrofitError error) {
            }

            @Override
            public void success(final JsonElement apiResponse, final Response response) {
                final JsonObject responseObject = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    boolean isEmailNotificationOn = false;
                    // A missing email_notification field counts as off.
                    if (responseObject.has("email_notification")) {
                        isEmailNotificationOn = responseObject.get("email_notification").getAsBoolean();
                    }
                    // The update methods also store the boolean as the icon's tag, which onClick
                    // later reads to decide which way to flip.
                    updateEmailNotificationImage(isEmailNotificationOn);
                    boolean isPushNotificationOn = responseObject.get("push_notification").getAsBoolean();
                    updatePushNotificationImage(isPushNotificationOn);
                }
            }
        });

        View peopleDiscoverySettings = rootView.findViewById(R.id.linearlayout_people_discovery_settings);
        chatRequestSeekBar = (RangeSeekBar<Integer>) rootView.findViewById(R.id.chat_request_range_seekbar);

        // Hidden by default. Only a stored gender of "female" makes it and the women-only rows
        // visible below.
        peopleDiscoverySettings.setVisibility(View.GONE);
        privacyHeader = (TextView) rootView.findViewById(R.id.header_privacy);
        womenModeLayout = (LinearLayout) rootView.findViewById(R.id.user_setting_fragment_women_mode_ll);
        womenPrivateLayout = (LinearLayout) rootView.findViewById(R.id.user_setting_fragment_women_private_ll);
        womenModeImage = (ImageView) rootView.findViewById(R.id.user_account_women_mode_image_view);
        privateModeImage = (ImageView) rootView.findViewById(R.id.user_account_private_mode_image_view);
        // Defaults to "" when no gender is stored. The same value also decides the gender row
        // later on.
        String gender = UserPreferences.getSharedPreferences().getString("gender", "");

        maxFriendRequestSetting = rootView.findViewById(R.id.ll_max_friend_request_setting);

        if ("female".equals(gender)) {
            peopleDiscoverySettings.setVisibility(View.VISIBLE);
            womenModeLayout.setVisibility(View.VISIBLE);
            womenPrivateLayout.setVisibility(View.VISIBLE);
            privacyHeader.setText("SPECIAL PRIVACY SETTINGS (Exclusive for women)");
            // "settings_discover_everyone" defaults to true, meaning discovery is open to
            // everyone, which shows the women-only box unchecked.
            boolean isWomenModeActive = UserPreferences.getSharedPreferences().getBoolean("settings_discover_everyone", true);
            boolean isPrivateModeActive = UserPreferences.getSharedPreferences().getBoolean("KEY_IS_PRIVATE_MODE", false);
            updateWomenModeImage(isWomenModeActive);
            // Private mode locks the chat request bar and the women-only toggle, and dims both
            // rows to half opacity. The private mode listener below applies and removes exactly
            // these four changes, through the same showPrivateMode.
            showPrivateMode(isPrivateModeActive);
        }

        // The click decides from the stored preference, not from the icon. The icon flips at once,
        // and back when the call fails. The preference changes only when the server accepts the
        // new value, so after a rejected call the next click sends the same value again.
        womenModeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: a stored true shows an unchecked box. The click checks it, sends
                // "GENDER", stores false on a passing reply, and on failure unchecks it again.
                if (UserPreferences.getSharedPreferences().getBoolean("settings_discover_everyone", true)) {
                    updateWomenModeImage(false);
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
                            updateWomenModeImage(true);
                        }
                    });
                    // Tracked when the click happens, whatever the server later answers.
                    FenrozaApp.trackEvent("Set_Women_Only_Mode");
                } else {
                    updateWomenModeImage(true);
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
                            updateWomenModeImage(false);
                        }
                    });
                }
            }
        });

        privateModeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the women mode toggle. The icon and the locks change
                // immediately, and back when the call fails; the preference follows only on a
                // passing server response.
                boolean isCheck = UserPreferences.getSharedPreferences().getBoolean("KEY_IS_PRIVATE_MODE", false);
                if (isCheck) {
                    showPrivateMode(false);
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
                            showPrivateMode(true);
                        }
                    });
                } else {
                    showPrivateMode(true);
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
                            showPrivateMode(false);
                        }
                    });
                    // Only switching private mode on is tracked.
                    FenrozaApp.trackEvent("Set_Private_Mode");
                }
            }
        });
        // The header lives in the host activity, so each new view replaces that activity's header
        // listener with one bound to this fragment.
        getActivity().findViewById(R.id.header_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
        // The stored chosen limit, 10 when nothing has been stored yet.
        maxChatRequests = UserPreferences.getSharedPreferences().getInt("KEY_MAX_CHAT_REQUESTS_COUNT_PER_DAY", 10);
        selectedRequestCount = (TextView) rootView.findViewById(R.id.selected_request_count);
        selectedRequestCount.setTypeface(selectedRequestCount.getTypeface(), Typeface.BOLD);
        final TextView requestInfoView = (TextView) rootView.findViewById(R.id.request_info_text);
        // The bar's upper bound comes from a separate preference, also defaulting to 10.
        int maxRequestAllowedInDay = UserPreferences.getSharedPreferences().getInt("daily_chat_request_limit", 10);
        // Makes the listener fire during the drag, so the count and info text follow the thumb
        // live.
        chatRequestSeekBar.setNotifyWhileDragging(true);
        chatRequestSeekBar.setRangeValues(0, maxRequestAllowedInDay);
        chatRequestSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(Number minValue, Number maxValue) {
                // maxValue is the selected upper thumb, cast to Integer to match the bar's type.
                // Example: dragging to 3 shows "3" plus the formatted string; dragging to 0 shows
                // the zero-friend string.
                maxChatRequests = (Integer) maxValue;
                selectedRequestCount.setText(String.valueOf(maxChatRequests));
                requestInfoView.setText(maxChatRequests > 0 ? String.format(getResources().getString(R.string.user_accoutn_setting_num_friends_selected), maxChatRequests) : getString(R.string.user_account_setting_0_friend_selected));
            }
        });
        // The text is also filled in directly below, so the stored value shows without relying on
        // the listener to fire for this programmatic set.
        chatRequestSeekBar.setSelectedMaxValue(maxChatRequests);
        selectedRequestCount.setText(String.valueOf(maxChatRequests));
        requestInfoView.setText(maxChatRequests > 0 ? String.format(getResources().getString(R.string.user_accoutn_setting_num_friends_selected), maxChatRequests) : getString(R.string.user_account_setting_0_friend_selected));

        final String msg = getResources().getString(R.string.feedback_msg_5);

        // Tapping the link opens a chooser for an email with a prefilled subject and body. Without
        // any email handler, the ActivityNotFoundException is reported to Crashlytics and nothing
        // opens.
        final ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView) {

                try {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@support.example"));
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback from " + UserPreferences.getFullName());
                    // Each part ends in a newline. The version lines read like "App Version :
                    // name(code)", and the body ends with "User Feedback : " for the user to
                    // continue.
                    String app_ver = "App Version : " + DeviceInfo.getAppVersionName(getContext()) + "(" + String.valueOf(DeviceInfo.getAppVersionCode(getContext())) + ")" + "\n";
                    String device_model = "Device Name : " + DeviceInfo.getDeviceModel() + "\n";
                    String and_ver = "Android Version : " + DeviceInfo.getAndroidVersionInfo() + "\n\n";
                    String and_id = "Unique Id : " + UserPreferences.getUuid() + "\n\n";
                    String user_feedback = "User Feedback : ";
                    String finalEmailText = app_ver + device_model + and_ver + and_id + user_feedback;
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalEmailText);
                    startActivity(Intent.createChooser(emailIntent, "Share your thoughts.."));
                } catch (ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Overrides only the link colour and keeps the rest of the default link style from
                // super.
                ds.setColor(Color.parseColor("#00b7d8"));
            }
        };
        SpannableStringBuilder spanStr = new SpannableStringBuilder(msg);
        // the link covers the last 16 characters of the message
        spanStr.setSpan(clickableSpan, msg.length() - 16, msg.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextView pingTextView = (TextView) rootView.findViewById(R.id.ping_text);
        pingTextView.setText(spanStr);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the span would
        // only be coloured text.
        pingTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The autostart row appears only where TextFormatter reports support. Its pink dot shows
        // until the row has been clicked once, as recorded by KEY_AUTO_START_SETTING_SET in
        // AppPreferences.
        if (TextFormatter.isAutoStartSupported(getContext())) {
            if (!AppPreferences.getPreferences().getBoolean("KEY_AUTO_START_SETTING_SET", false)) {
                rootView.findViewById(R.id.imageview_autostart_pink_dot).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.imageview_autostart_pink_dot).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.linear_layout_autostart_setting).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linear_layout_autostart_setting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextFormatter.openAutoStartSettings(getContext());
                    AppPreferences.editor.putBoolean("KEY_AUTO_START_SETTING_SET", true);
                    AppPreferences.editor.commit();
                    // view is the clicked row, so the dot is looked up inside that row.
                    view.findViewById(R.id.imageview_autostart_pink_dot).setVisibility(View.GONE);
                    FenrozaApp.trackEvent("ENABLE_AUTOSTART","FROM_SETTTINGS",Build.MANUFACTURER.toUpperCase());
                }
            });

        }

        // Defaults to 0 when no age is stored. It is shown only when KEY_IS_DOB_SET is true.
        int age = UserPreferences.getSharedPreferences().getInt("age", 0);
        boolean isDobSet = UserPreferences.getSharedPreferences().getBoolean("KEY_IS_DOB_SET", false);
        final TextView ageTextView = (TextView) rootView.findViewById(R.id.textview_age);
        final TextView setDobTextView = (TextView) rootView.findViewById(R.id.textview_set_dob);
        final TextView genderTextView = (TextView) rootView.findViewById(R.id.textview_gender);
        final TextView setGenderTextView = (TextView) rootView.findViewById(R.id.textview_set_gender);
        // One dialog serves both the birth date and the gender rows. On save it swaps both rows
        // from their "set" prompts to the values. A gender other than "male" or "female" leaves
        // the gender text as it was.
        final BirthdateDialog birthdateDialog = new BirthdateDialog(getActivity()) {
            @Override
            public void onProfileSaved(int age, String gender) {
                setDobTextView.setVisibility(View.GONE);
                ageTextView.setVisibility(View.VISIBLE);
                ageTextView.setText(String.valueOf(age));
                setGenderTextView.setVisibility(View.GONE);
                genderTextView.setVisibility(View.VISIBLE);
                if ("male".equals(gender)) {
                    genderTextView.setText("Male");
                } else if ("female".equals(gender)) {
                    genderTextView.setText("Female");
                }
            }
        };

        // Once a birth date is set, ll_dob is hidden and no click listener is attached, so the
        // date cannot be changed from here.
        if (isDobSet) {
            rootView.findViewById(R.id.ll_dob).setVisibility(View.GONE);
            setDobTextView.setVisibility(View.GONE);
            ageTextView.setVisibility(View.VISIBLE);
            ageTextView.setText(String.valueOf(age));

        } else {
            rootView.findViewById(R.id.ll_dob).setVisibility(View.VISIBLE);
            setDobTextView.setVisibility(View.VISIBLE);
            ageTextView.setVisibility(View.GONE);
            setDobTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    birthdateDialog.show();
                }
            });
        }

        // The raw stored value is shown first and then replaced for the two known values. Example:
        // "female" becomes "Female", while any other value is shown as stored.
        if (!gender.isEmpty()) {
            rootView.findViewById(R.id.ll_gender).setVisibility(View.GONE);
            setGenderTextView.setVisibility(View.GONE);
            genderTextView.setVisibility(View.VISIBLE);
            genderTextView.setText(gender);
            if ("male".equals(gender)) {
                genderTextView.setText("Male");
            } else if ("female".equals(gender)) {
                genderTextView.setText("Female");
            }
        } else {
            rootView.findViewById(R.id.ll_gender).setVisibility(View.VISIBLE);
            setGenderTextView.setVisibility(View.VISIBLE);
            genderTextView.setVisibility(View.GONE);
            setGenderTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    birthdateDialog.show();
                }
            });
        }

        // An empty stored email shows the "set" prompt, whose click opens a new EmailDialog each
        // time.
        String email = UserPreferences.getSharedPreferences().getString("email", "");
        final TextView emailTextView = (TextView) rootView.findViewById(R.id.textview_email);
        final TextView setEmailTextView = (TextView) rootView.findViewById(R.id.textview_set_email);
        if (!email.isEmpty()) {
            rootView.findViewById(R.id.ll_email).setVisibility(View.GONE);
            setEmailTextView.setVisibility(View.GONE);
            emailTextView.setVisibility(View.VISIBLE);
            emailTextView.setText(email);
        } else {
            rootView.findViewById(R.id.ll_email).setVisibility(View.VISIBLE);
            setEmailTextView.setVisibility(View.VISIBLE);
            emailTextView.setVisibility(View.GONE);
            setEmailTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new EmailDialog(getContext()){
                        @Override
                        public void onEmailSaved(String email) {
                            setEmailTextView.setVisibility(View.GONE);
                            emailTextView.setVisibility(View.VISIBLE);
                            emailTextView.setText(email);
                        }
                    }.show();
                }
            });
        }

        // Opens verification only for unverified users. For verified users the click does nothing.
        final View connectFacebookButton = rootView.findViewById(R.id.user_account_connect_facebook);

        connectFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserPreferences.isVerified()) {
                    Intent intent = new Intent(getActivity(), VerifyAccountActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The stored auth_type picks the row icon, whether the connect button shows, and whether
        // emailText holds the full name or the email. Any other value leaves all three as in the
        // layout.
        String signupMethod = UserPreferences.getSharedPreferences().getString("auth_type", "");

        ImageView socialIcon = (ImageView) rootView.findViewById(R.id.user_account_facebook_icon);

        // Built as "first last" from the stored user info. onResume shows it for verified
        // accounts.
        fullName = UserPreferences.getUserInfo().get("first_name").toString();
        fullName = fullName + " " + UserPreferences.getUserInfo().get("last_name");

        if ("facebook".equals(signupMethod)) {
            socialIcon.setImageResource(R.drawable.settings_page_logoutbar_icon_fb);
            connectFacebookButton.setVisibility(View.GONE);
            emailText.setText(fullName);
        } else if ("instagram".equals(signupMethod)) {
            socialIcon.setImageResource(R.drawable.settings_page_logoutbar_icon_insta);
            connectFacebookButton.setVisibility(View.VISIBLE);
            emailText.setText(fullName);
        } else if ("google".equals(signupMethod)) {
            socialIcon.setImageResource(R.drawable.settings_page_logoutbar_icon_google);
            connectFacebookButton.setVisibility(View.VISIBLE);
            emailText.setText(email);
        }
        // Asks the host activity for a high accuracy location, so the host must be a
        // LocationHeaderActivity for the cast to succeed. It then swaps the city text for a
        // progress bar, which showCity swaps back.
        View updateLocationButton = rootView.findViewById(R.id.textview_refresh_location);
        updateLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LocationHeaderActivity) getContext()).requestHighAccuracyLocation();
                view = rootView.findViewById(R.id.progress_bar_update_city);
                view.setVisibility(View.VISIBLE);
                view = rootView.findViewById(R.id.textview_user_city);
                view.setVisibility(View.GONE);
                FenrozaApp.trackEvent("Refresh_Location");
            }
        });

        showCity();

        hometownEdit = (TextView) rootView.findViewById(R.id.textview_edit_hometown);
        workplaceEdit = (TextView) rootView.findViewById(R.id.textview_edit_workplace);
        collegeEdit = (TextView) rootView.findViewById(R.id.textview_edit_college);
        nextDestinationEdit = (TextView) rootView.findViewById(R.id.textview_edit_next_destination);
        previousDestinationEdit = (TextView) rootView.findViewById(R.id.textview_edit_previous_destination);
        websiteEdit = (TextView) rootView.findViewById(R.id.textview_edit_website_url);
        paidFeatureEdit = (TextView) rootView.findViewById(R.id.textview_edit_paid_feature);
        subscriptionLayout = (LinearLayout) rootView.findViewById(R.id.ll_subscription);
        // The subscription row is always shown. Only its contents and click behaviour differ by
        // paid state.
        subscriptionLayout.setVisibility(View.VISIBLE);

        maxFriendRequestAllowedSetting = (LinearLayout) rootView.findViewById(R.id.ll_max_friend_request_allowed_setting);
        maxFriendRequestAllowedSetting.setVisibility(View.VISIBLE);
        final TextView maxRequestCount = (TextView) rootView.findViewById(R.id.max_request_count);

        // Paid users see a limit of 25, "SUBSCRIBED" and no upsell text. Others see 5, and tapping
        // the row opens GetSubscription with request code 100, which onActivityResult handles.
        if (UserPreferences.isPaidUser()) {
            final TextView subscriptionTextView = (TextView) rootView.findViewById(R.id.textview_subscription);
            subscriptionTextView.setVisibility(View.GONE);
            maxRequestCount.setText("25");
            ((TextView) rootView.findViewById(R.id.max_request_info_text)).setVisibility(View.GONE);
            paidFeatureEdit.setText("SUBSCRIBED");
            paidFeatureEdit.setClickable(false);

        } else {
            maxRequestCount.setText("5");
            maxFriendRequestAllowedSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FenrozaApp.trackEvent("Get_Subscription", "Max_Friends_Request");
                    startActivityForResult(new Intent(context, GetSubscription.class), 100);
                    getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);

                }
            });
        }
        maxRequestCount.setTypeface(maxRequestCount.getTypeface(), Typeface.BOLD);

        // Shared by the profile field labels. Each field case records its kind in the static
        // GetCollegeWorkHometownActivity.editType, and the intent built after the switch reads it
        // back as the focus field. For that reason the switch must run before the intent is built.
        View.OnClickListener editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.textview_edit_hometown:
                        FenrozaApp.trackEvent("Add_Hometown");
                        GetCollegeWorkHometownActivity.editType = "HOMETOWN";
                        break;
                    case R.id.textview_edit_workplace:
                        FenrozaApp.trackEvent("Add_Workplace");
                        GetCollegeWorkHometownActivity.editType = "WORKPLACE";
                        break;
                    case R.id.textview_edit_college:
                        FenrozaApp.trackEvent("Add_College");
                        GetCollegeWorkHometownActivity.editType = "COLLEGE";
                        break;
                    case R.id.textview_edit_next_destination:
                        FenrozaApp.trackEvent("Add_Next_Destination");
                        GetCollegeWorkHometownActivity.editType = "NEXT_DESTINATION";
                        break;
                    case R.id.textview_edit_previous_destination:
                        FenrozaApp.trackEvent("Add_Previous_Destination");
                        GetCollegeWorkHometownActivity.editType = "PREVIOUS_DESTINATION";
                        break;

                    // Non-paid users get the promo popup instead of editing. For paid users the
                    // current label picks the action: "ADD" or "EDIT" starts editing, and any
                    // other label saves.
                    case R.id.textview_edit_website_url:
                        if (!UserPreferences.isPaidUser()) {
                            blogPromoDialog = new KnowMorePopup(websiteEditText.getContext(), "Setting_Add_Blog");
                            blogPromoDialog.setTitle("Promote your blog with Rove+");
                            blogPromoDialog.setMessage("Add link to your blog and drive audience to your website");
                            blogPromoDialog.showAboveAnchor(websiteEditText);
                            FenrozaApp.trackEvent("KNOW MORE POPUP", "SETTING BLOG LINK");

                        } else {
                            websiteEditText.setEnabled(true);
                            final Context context = view.getContext();
                            if (websiteEdit.getText().equals("EDIT") || websiteEdit.getText().equals("ADD")) {
                                websiteEditText.requestFocus();
                                InputMethodManager inputManager = (InputMethodManager) context
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The context must be an Activity. The keyboard is requested for
                                // whichever view holds focus after requestFocus.
                                Activity activity = (Activity) context;
                                inputManager.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
                            } else {
                                // All spaces are removed before comparing and sending. Example:
                                // "my site.com" becomes "mysite.com".
                                final String website = websiteEditText.getText().toString().replace(" ", "");
                                // An unchanged value is not sent; dropping focus just ends editing
                                // through the focus listener.
                                if (website.equals(UserAccountSettingFragment.this.website)) {
                                    mainContainer.requestFocus();
                                } else {
                                    boolean isValid = true;
                                    // An empty value skips validation and is sent, which the
                                    // success branch reports as a removal. Any non-empty value
                                    // must match Patterns.WEB_URL.
                                    if (!TextUtils.isEmpty(website)) {
                                        isValid = Patterns.WEB_URL.matcher(website).matches();
                                    }
                                    if (!isValid) {
                                        Toast.makeText(context, R.string.website_not_valid_url, Toast.LENGTH_SHORT).show();
                                    } else {
                                        ApiClient.getMainService().updateWebsite(website, new Callback<JsonElement>() {
                                            @Override
                                            public void failure(RetrofitError error) {
                                                Toast.makeText(context, R.string.website_add_failed, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void success(final JsonElement apiResponse, final Response response) {
                                                if (ApiClient.checkStatusPass(apiResponse, response)) {
                                                    // The confirmed value becomes the saved one, so
                                                    // later focus changes and onResume compare against
                                                    // it.
                                                    UserAccountSettingFragment.this.website = website;
                                                    if (UserAccountSettingFragment.this.website.isEmpty()) {
                                                        Toast.makeText(context, R.string.website_removed_successful, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(context, R.string.website_add_successful, Toast.LENGTH_SHORT).show();
                                                    }
                                                    websiteEdit.setText("EDIT");
                                                }
                                            }
                                        });
                                        // Focus is dropped as soon as the request is sent, so the
                                        // label first follows the old saved value. A passing reply
                                        // then sets "EDIT".
                                        mainContainer.requestFocus();
                                    }
                                }
                            }
                            // Tracked for every paid click on the website label, whichever branch
                            // ran.
                            FenrozaApp.trackEvent("Add_Website");
                        }
                        break;
                    default:
                        break;
                }
                // After the switch, every id other than the website and paid feature labels opens
                // the profile edit screen in "VIEW_EDIT" mode. The paid feature label opens the
                // subscription screen instead.
                if (view.getId() != R.id.textview_edit_website_url && view.getId() != R.id.textview_edit_paid_feature) {
                    Intent intent = new Intent(getContext(), GetCollegeWorkHometownActivity.class);
                    intent.putExtra("ARG_VIEW_TYPE", "VIEW_EDIT");
                    intent.putExtra(GetCollegeWorkHometownActivity.focusFieldKey, GetCollegeWorkHometownActivity.editType);
                    startActivity(intent);
                } else if (view.getId() == R.id.textview_edit_paid_feature) {
                    FenrozaApp.trackEvent("Get_Paid_Feature");
                    FenrozaApp.trackEvent("Get_Subscription", "Buy_Now");

                    startActivityForResult(new Intent(context, GetSubscription.class), 100);
                    getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);

                }
            }
        };
        hometownEdit.setOnClickListener(editClickListener);
        workplaceEdit.setOnClickListener(editClickListener);
        collegeEdit.setOnClickListener(editClickListener);
        nextDestinationEdit.setOnClickListener(editClickListener);
        previousDestinationEdit.setOnClickListener(editClickListener);
        websiteEdit.setOnClickListener(editClickListener);
        // Paid users never get this listener, so their "SUBSCRIBED" label has no action.
        if (!UserPreferences.isPaidUser()) {
            paidFeatureEdit.setOnClickListener(editClickListener);
        }

        View receiveOpenMessageLayout = rootView.findViewById(R.id.ll_receive_open_message);
        allowMessageSwitch = (SwitchButton) rootView.findViewById(R.id.allow_anyone_to_message_switch);
        boolean isOpenChatOn = UserPreferences.getSharedPreferences().getBoolean("KEY_ALLOW_ANYONE_TO_MESSAGE", false);
        // The open chat row appears only when KEY_ENABLE_OPEN_CHAT is set. While anyone may
        // message, the per-day request row is hidden, since the two settings exclude each other on
        // screen.
        if (UserPreferences.getSharedPreferences().getBoolean("KEY_ENABLE_OPEN_CHAT", false)) {
            receiveOpenMessageLayout.setVisibility(View.VISIBLE);
            allowMessageSwitch.setBackDrawableRes(R.drawable.switch_track_selector);
            allowMessageSwitch.setThumbDrawableRes(R.drawable.switch_thumb_people_filter);
            allowMessageSwitch.setChecked(isOpenChatOn);
            maxFriendRequestSetting.setVisibility(isOpenChatOn ? View.GONE : View.VISIBLE);
        } else {
            receiveOpenMessageLayout.setVisibility(View.GONE);
            maxFriendRequestSetting.setVisibility(View.VISIBLE);

        }

        if (allowMessageSwitch != null) {
            allowMessageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    maxFriendRequestSetting.setVisibility(b ? View.GONE : View.VISIBLE);
                    UserPreferences.editor.putBoolean("KEY_ALLOW_ANYONE_TO_MESSAGE", b).commit();
                    ApiClient.getMainService().setAllowAnyoneToMessage(b, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            ApiClient.checkStatusPass(apiResponse, response);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });

                }
            });
        }
        // The scroll is posted so that layout has finished and the bounds are real. The offset
        // converts dp to pixels; at density 2, 75 dp is 150 px, so the content scrolls until the
        // point 150 px above the privacy header's bottom edge reaches the top.
        if ("KEY_CHAT_SETTING".equals(focusSetting)) {
            if (scrollView != null && allowMessageSwitch != null) {
                scrollView.post(new Runnable() {
                    public void run() {
                        float scale = getActivity().getResources().getDisplayMetrics().density;
                        int offset = (int) (75 * scale);
                        Rect bounds = ViewUtils.getViewRect(rootView.findViewById(R.id.header_privacy));
                        scrollView.scrollTo(0, bounds.bottom - offset);
                    }
                });
            }
        } else if ("KEY_PROFILE_SETTING".equals(focusSetting)) {
            // getHitRect gives the website row's bounds in its parent's coordinates, and the 68 dp
            // offset is converted the same way. Enabling and focusing the field afterwards
            // triggers focusListener, which clears the placeholder and shows "DONE".
            if (scrollView != null && allowMessageSwitch != null) {
                scrollView.post(new Runnable() {
                    public void run() {
                        Rect bounds = new Rect();
                        rootView.findViewById(R.id.ll_website_url).getHitRect(bounds);
                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int offset = (int) (68 * scale);
                        scrollView.scrollTo(0, bounds.bottom - offset);
                        websiteEditText.setEnabled(true);
                        websiteEditText.requestFocus();

                    }
                });
            }
        }
        // The autoplay row and the app settings header appear only when KEY_ENABLE_YOUTUBE_PLAYER
        // is set.
        if (UserPreferences.getSharedPreferences().getBoolean("KEY_ENABLE_YOUTUBE_PLAYER", false)) {
            final ImageView autoPlayIcon = (ImageView) rootView.findViewById(R.id.iv_auto_play_status);
            boolean isAutoPlayOn = UserPreferences.getSharedPreferences().getBoolean("KEY_AUTO_PLAY_SETTING", true);
            autoPlayIcon.setImageResource(isAutoPlayOn ? R.drawable.checkbox_selected : R.drawable.account_notification_checkbox);
            autoPlayIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored preference, not the icon, decides the value to send. On a passing
                    // reply the preference follows the server's echoed "auto_play" rather than the
                    // value that was sent.
                    boolean isAutoPlayOn = UserPreferences.getSharedPreferences().getBoolean("KEY_AUTO_PLAY_SETTING", true);
                    final String autoPlayStatus = isAutoPlayOn ? "OFF" : "ON";
                    autoPlayIcon.setImageResource(isAutoPlayOn ? R.drawable.account_notification_checkbox : R.drawable.checkbox_selected);
                    ApiClient.getMainService().setAutoPlay(autoPlayStatus, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                String autoPlay = apiResponse.getAsJsonObject().get("auto_play").getAsString();
                                if ("ON".equals(autoPlay)) {
                                    UserPreferences.editor.putBoolean("KEY_AUTO_PLAY_SETTING", true).commit();
                                } else {
                                    UserPreferences.editor.putBoolean("KEY_AUTO_PLAY_SETTING", false).commit();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }
            });
        } else {
            rootView.findViewById(R.id.ll_autoplay_setting).setVisibility(View.GONE);
            rootView.findViewById(R.id.header_app_settings).setVisibility(View.GONE);
        }
    }


    /**
     * Runs on every resume, so values edited in other screens show on return. The verification row
     * and the two destinations are read locally, while hometown, workplace, college and website
     * come from getUserDetails.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean verified = UserPreferences.isVerified();
        View connectFacebookButton = rootView.findViewById(R.id.ll_connect_facebook);
        TextView facebookNameTextView = (TextView) rootView.findViewById(R.id.facebook_account_name);
        if (!verified) {
            connectFacebookButton.setVisibility(View.VISIBLE);
            facebookNameTextView.setVisibility(View.GONE);
        } else {
            connectFacebookButton.setVisibility(View.GONE);
            facebookNameTextView.setVisibility(View.VISIBLE);
            facebookNameTextView.setText(fullName);
        }
        ApiClient.getMainService().getUserDetails(UserPreferences.getUserId(), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject user = apiResponse.getAsJsonObject();
                    // The user sits in the first element of "users". An empty array changes
                    // nothing on screen.
                    JsonArray jsonArray = user.getAsJsonArray("users");
                    if (jsonArray.size() != 0) {
                        user = jsonArray.get(0).getAsJsonObject();
                        //Hometown handler
                        String hometown = "";
                        // A JSON null field becomes an empty object, which has no "name" and so
                        // shows "ADD". Example: {"name":"Pune"} shows Pune and "EDIT".
                        JsonObject elem = user.get("hometown").isJsonNull() ? new JsonObject() : user.getAsJsonObject("hometown");
                        if (((Object) elem instanceof JsonNull) || !elem.has("name")) {
                            hometownEdit.setText("ADD");
                        } else {
                            hometown = elem.get("name").getAsString();
                            TextView textView = (TextView) rootView.findViewById(R.id.textview_user_hometown);
                            textView.setText(hometown);
                            hometownEdit.setText("EDIT");
                        }

                        //Workplace handler
                        String workplace = "";
                        elem = user.get("workplace").isJsonNull() ? new JsonObject() : user.getAsJsonObject("workplace");
                        if (((Object) elem instanceof JsonNull) || !elem.has("name")) {
                            workplaceEdit.setText("ADD");
                        } else {
                            workplace = elem.get("name").getAsString();
                            TextView textView = (TextView) rootView.findViewById(R.id.textview_user_workplace);
                            textView.setText(workplace);
                            workplaceEdit.setText("EDIT");
                        }

                        //College handler
                        String college = "";
                        elem = user.get("education").isJsonNull() ? new JsonObject() : user.getAsJsonObject("education");
                        if (((Object) elem instanceof JsonNull) || !elem.has("name")) {
                            collegeEdit.setText("ADD");
                        } else {
                            college = elem.get("name").getAsString();
                            TextView textView = (TextView) rootView.findViewById(R.id.textview_user_college);
                            textView.setText(college);
                            collegeEdit.setText("EDIT");
                        }

                        //Website handler
                        website = user.get("website").getAsString();
                        // An empty website shows "ADD" unless the user is editing, in which case
                        // the field is cleared and keeps its cursor. A non-empty website fills the
                        // field and, while editing, selects the whole text.
                        if (website.isEmpty()) {
                            if (focusedView != websiteEditText) {
                                websiteEdit.setText("ADD");
                            } else {
                                websiteEditText.setText("");
                                websiteEditText.setCursorVisible(true);
                            }
                        } else {
                            websiteEditText.setText(website);
                            if (focusedView == websiteEditText) {
                                websiteEditText.setSelection(0, website.length());
                            }
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        //Next destination handler
        String nextDestination = UserPreferences.getNextDestination();
        // An empty stored destination shows "ADD" and leaves the old text in place.
        if (!nextDestination.equals("")) {
            TextView textView = (TextView) rootView.findViewById(R.id.textview_user_next_destination);
            textView.setText(nextDestination);
            nextDestinationEdit.setText("EDIT");
        } else {
            nextDestinationEdit.setText("ADD");
        }

        //Previous destination handler
        String previousDestination = UserPreferences.getPreviousDestination();
        if (!previousDestination.equals("")) {
            TextView textView = (TextView) rootView.findViewById(R.id.textview_user_previous_destination);
            textView.setText(previousDestination);
            previousDestinationEdit.setText("EDIT");
        } else {
            previousDestinationEdit.setText("ADD");
        }


    }

    /**
     * The chosen limit is sent on every stop, even when unchanged. The local preference is written
     * only when the reply's status passes. The analytics event fires only when the value differs
     * from the stored one. For example, stored 10 and chosen 5 logs num_requests "5".
     */
    @Override
    public void onStop() {
        super.onStop();
        // Sent on every stop. A failure leaves the stored value untouched, so the next view starts
        // from the old value.
        ApiClient.getMainService().setMaxChatRequests(maxChatRequests, new Callback<JsonElement>() {
            @Override
            public void failure(RetrofitError error) {
            }

            @Override
            public void success(final JsonElement apiResponse, final Response response) {
                if (!ApiClient.checkStatusPass(apiResponse, response)) {
                    return;
                }
                // The comparison runs before the write below; reversing the two would stop the
                // event from ever firing.
                if (UserPreferences.getSharedPreferences().getInt("KEY_MAX_CHAT_REQUESTS_COUNT_PER_DAY", 10) != maxChatRequests) {
                    HashMap<String, String> eventProperties = new HashMap<>();
                    eventProperties.put("num_requests", String.valueOf(maxChatRequests));
                    FenrozaApp.trackEvent("Change_Max_Request", eventProperties);
                }
                UserPreferences.editor.putInt("KEY_MAX_CHAT_REQUESTS_COUNT_PER_DAY", maxChatRequests);
                UserPreferences.editor.commit();
            }
        });
    }

    /**
     * Update women mode icon based on the param passed.
     *
     * @param isWomenModeActive - true when discovery is open to everyone, which shows the women only box unchecked.
     */
    private void updateWomenModeImage(boolean isWomenModeActive) {

        if (isWomenModeActive) {
            womenModeImage.setImageResource(R.drawable.account_notification_checkbox);
        } else {
            womenModeImage.setImageResource(R.drawable.checkbox_selected);
        }
    }

    /**
     * The tag keeps the current boolean so onClick can flip it without asking the server.
     */
    private void updateEmailNotificationImage(boolean isEmailNotificationOn) {
        if (emailNotificationImage != null) {
            emailNotificationImage.setTag(isEmailNotificationOn);
            emailNotificationImage.setImageResource(isEmailNotificationOn ? R.drawable.checkbox_selected : R.drawable.account_notification_checkbox);
        }
    }

    private void updatePushNotificationImage(boolean isPushNotificationOn) {
        if (pushNotificationImage != null) {
            pushNotificationImage.setImageResource(isPushNotificationOn ? R.drawable.checkbox_selected : R.drawable.account_notification_checkbox);
            pushNotificationImage.setTag(isPushNotificationOn);
        }
    }


    /**
     * Handles the views that registered this fragment as their listener. Feedback action 4 and the
     * profile field labels use their own listeners instead.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            // This row registers for clicks but has no action.
            case R.id.user_account_facebook:
                break;
            case R.id.referral_code_submit_button:
                // Sends only a non-empty code, with "-1" as the first argument. The toast shows on
                // any delivered reply, without checking its status.
                EditText referralCodeEditText = (EditText) referralRoot.findViewById(R.id.referral_code_edittext);
                if (!referralCodeEditText.getText().toString().isEmpty()) {
                    ApiClient.getMainService().sendReferral("-1", referralCodeEditText.getText().toString(), new Callback<JsonElement>() {
                        @Override
                        public void success(final JsonElement apiResponse, final retrofit.client.Response response) {
                            FenrozaApp.showToast(getContext(), "Referral code submitted");
                        }

                        @Override
                        public void failure(final RetrofitError error) {
                        }
                    });
                }
                break;
            case R.id.sign_out:
                // The dialog opens and the event is tracked at once, before the user confirms
                // anything in the dialog.
                new SignOutDialog(getActivity()).show();
                HashMap<String, String> properties = new HashMap<>();
                properties.put("auth_type", UserPreferences.getSharedPreferences().getString("auth_type", ""));
                properties.put("num_sessions", UserPreferences.getSessionCount().toString());
                FenrozaApp.trackEvent("Signout", properties);
                break;
            case R.id.user_account_delete:
                // Skips the dialog while the activity is finishing, since it would have no live
                // window to show in.
                if (!getActivity().isFinishing()) {
                    new DeleteAccountDialog(getActivity()).show();
                }
                break;
            case R.id.view_about_fenroza:
                openWebPage(view.getContext(), ApiClient.PageUrls.about);
                break;
            case R.id.view_privacy_policy:
                openWebPage(view.getContext(), ApiClient.PageUrls.privacy);
                break;
            case R.id.view_terms_of_use:
                openWebPage(view.getContext(), ApiClient.PageUrls.terms);
                break;
            case R.id.feedback_action_1:
                try {
                    // Any failure to open the store page is printed, and the event is still
                    // tracked.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.playStoreUrl)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FenrozaApp.trackEvent("Love_The_App");
                break;
            case R.id.feedback_action_2:
            case R.id.feedback_action_3: {
                // The tag set in onViewCreated is sent both as the event property and as the
                // feedback type extra.
                FenrozaApp.trackEvent("FEEDBACK", view.getTag().toString());
                Intent feedback = new Intent(getContext(), UserFeedbackActivity.class);
                feedback.putExtra(UserFeedbackActivity.EXTRA_FEEDBACK_TYPE, view.getTag().toString());
                getActivity().startActivity(feedback);
                break;
            }
            case R.id.user_account_email_notification:
                // The icon flips only once a tag exists, that is, after the settings have loaded.
                // The request names the setting rather than a value and is sent either way, and
                // its reply is not used.
                if (emailNotificationImage != null && emailNotificationImage.getTag() != null) {
                    boolean isEmailNotificationOn = (boolean) emailNotificationImage.getTag();
                    updateEmailNotificationImage(!isEmailNotificationOn);
                }
                ApiClient.getMainService().toggleNotification("email_notification", new Callback<JsonElement>() {
                    @Override
                    public void success(final JsonElement apiResponse, final Response response) {
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                    }
                });
                break;
            case R.id.user_account_push_notification:
                if (pushNotificationImage != null && pushNotificationImage.getTag() != null) {
                    boolean isPushNotificationOn = (boolean) pushNotificationImage.getTag();
                    updatePushNotificationImage(!isPushNotificationOn);
                    // Only switching push notifications off is tracked.
                    if (isPushNotificationOn) {
                        FenrozaApp.trackEvent("Turn_Off_Push_Notification");
                    }
                }
                ApiClient.getMainService().toggleNotification("push_notification", new Callback<JsonElement>() {
                    @Override
                    public void success(final JsonElement apiResponse, final Response response) {
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                    }
                });
                break;
        }

    }

    /**
     * Checked while private mode is on. It is called only through showPrivateMode, which also
     * applies the locks.
     */
    private void updatePrivateModeImage(boolean isPrivateModeActive) {
        if (isPrivateModeActive) {
            privateModeImage.setImageResource(R.drawable.checkbox_selected);
        } else {
            privateModeImage.setImageResource(R.drawable.account_notification_checkbox);
        }
    }

    /** The private mode icon, and its locks on the chat request bar and the women-only toggle. */
    private void showPrivateMode(boolean on) {
        updatePrivateModeImage(on);
        chatRequestSeekBar.setEnabled(!on);
        womenModeImage.setEnabled(!on);
        maxFriendRequestSetting.setAlpha(on ? 0.5f : 1f);
        womenModeLayout.setAlpha(on ? 0.5f : 1f);
        chatRequestSeekBar.locked = on;
    }


    /**
     * Shows the stored KEY_CITY_NAME, or "Not available", and reverses the spinner swap made by
     * the refresh location click.
     */
    public void showCity() {
        String city = UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "Not available");
        View view = rootView.findViewById(R.id.textview_user_city);
        ((TextView) view).setText(city);
        view = rootView.findViewById(R.id.progress_bar_update_city);
        view.setVisibility(View.GONE);
        view = rootView.findViewById(R.id.textview_user_city);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Pages open in the in-app WebViewActivity, which receives the URL under "webURL".
     */
    private static void openWebPage(Context context, String url) {
        context.startActivity(new Intent(context, WebViewActivity.class).putExtra("webURL", url));
    }

    /**
     * Request code 100 comes from the two subscription launches, and 101 is the result code
     * treated as a purchase. The paid state is still rechecked before the screen switches to 25,
     * "SUBSCRIBED" and hidden upsell text. The empty listeners replace the old ones, so those rows
     * no longer open the subscription screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 101) {
            if (UserPreferences.isPaidUser()) {
                final TextView subscriptionTextView = (TextView) rootView.findViewById(R.id.max_request_count);
                ((TextView) rootView.findViewById(R.id.textview_subscription)).setVisibility(View.GONE);
                subscriptionTextView.setText("25");
                paidFeatureEdit.setText("SUBSCRIBED");
                paidFeatureEdit.setClickable(false);
                subscriptionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                ((TextView) rootView.findViewById(R.id.max_request_info_text)).setVisibility(View.GONE);
                maxFriendRequestAllowedSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }
        }
    }
}
