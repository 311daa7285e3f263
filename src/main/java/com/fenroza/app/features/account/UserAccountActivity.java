/*
 * Shows the signed-in user's own profile screen: header details, counters, an online-status
 * switch, shortcut buttons and a tab pager of the user's content. onCreate binds the views and
 * click handlers once. onResume reloads the profile from the server each time the screen returns,
 * filling the status, counters, picture, age and gender, verification state and website. Fields
 * such as userProfile, verified and totalViews are written by that server callback and read later
 * by click handlers, so those handlers see null or false until the first load succeeds.
 * TabPagerAdapter keeps the tab fragment fields pointing at the live fragments so that a tab click
 * can scroll its list to the top.
 */
package com.fenroza.app.features.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.app.FragmentManager;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.BirthdateDialog;
import com.fenroza.app.EnlargedProfilePhotoDialog;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.KnowMorePopup;
import com.fenroza.app.LocationHeaderActivity;
import android.support.v4.app.FragmentPagerAdapter;
import com.fenroza.app.ThanksLikesViewsDialog;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.HideOnScrollFragment;
import com.fenroza.app.LikeMindedInterestFragment;
import com.fenroza.app.PollsFragment;
import com.fenroza.app.SavedPostsFragment;
import com.fenroza.app.UserAccountPostsFragment;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.activity.WebViewActivity;
import com.fenroza.app.custom.emoji.EmojiconTextView;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.SlidingTabLayout;
import com.fenroza.app.features.improvenetwork.ImproveNetworkActivity;
import com.fenroza.app.features.posts.details.ListUserFollowingPostActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.kyleduo.switchbutton.SwitchButton;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UserAccountActivity extends LocationHeaderActivity {

    /**
     * Index of the tab the pager opens on; taken from the SHOW_TAB extra in onCreate, otherwise 0.
     */
    public int initialTab = 0;
    SlidingTabLayout tabLayout;
    ViewPager pager;
    /**
     * Fragments for pager positions 0 to 3, set by TabPagerAdapter and read by the tab click
     * listener; each stays null until its position has been created.
     */
    HideOnScrollFragment firstTabFragment, secondTabFragment, thirdTabFragment, fourthTabFragment;
    /**
     * First user object from the latest getUserDetails response; while it is null, clicking the
     * profile photo does nothing.
     */
    JsonObject userProfile;
    TextView detailsText;
    /**
     * is_verified from the last profile load, false before it arrives; it chooses the tag image,
     * what the birthdate dialog callback shows, and which view type VerifyAccountActivity is
     * opened with.
     */
    boolean verified;
    ImageView verifiedTagView;
    View unverifiedDot;
    private String userId;
    private View profileIncompleteDot;
    private View profileIncompleteText;
    TextView webUrlText;
    Activity activity;
    /**
     * Counter values kept as strings from the last profile load; totalViews actually holds
     * total_favourites and decides what a click on the views counter opens.
     */
    String totalThanks;
    String totalLikes;
    String totalViews;

    /**
     * Upsell popup for users without paid status, created anew on each click of the website row.
     */
    KnowMorePopup blogPromoPopup;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FenrozaApp.trackScreen(getApplicationContext(),"My Profile");

        setContentView(R.layout.activity_user_account);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("argUserID"))
                userId = extras.getString("argUserID");
            if(extras.containsKey("SHOW_TAB")) {
                initialTab = extras.getInt("SHOW_TAB");
            }
        }

        // onResume loads the profile for this id, read from the stored user info.
        userId = UserPreferences.getUserInfo().get("id").toString();
        activity = this;
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.tabs_screen_pager);

        // setCurrentItem below has no page to select unless the adapter is already set.
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        pager.getAdapter().notifyDataSetChanged();
        // Keeps up to four pages on each side of the current one alive, so switching tabs does not
        // destroy and rebuild the tab fragments.
        pager.setOffscreenPageLimit(4);

        pager.setCurrentItem(initialTab);

        tabLayout.setCustomTabView(R.layout.tab_view_even, R.id.tab_text);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.follow_tabs_bg));
        tabLayout.setTabTitleTextColor(getResources().getColor(R.color.follow_tabs_text));
        tabLayout.setViewPager(pager);
        // Every tab position gets the same indicator and divider colour.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabs_indicator);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.tabs_divider);
            }

        });

        // Clicking a tab scrolls that tab's fragment back to the top; a position outside 0 to 3,
        // or a fragment not yet created, is ignored.
        tabLayout.setOnTabClickListener(new SlidingTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int pos) {
                HideOnScrollFragment fragment = null;
                switch (pos) {
                    case 0:
                        fragment = firstTabFragment;
                        break;
                    case 1:
                        fragment = secondTabFragment;
                        break;
                    case 2:
                        fragment = thirdTabFragment;
                        break;
                    case 3:
                        fragment = fourthTabFragment;
                        break;
                }
                if (fragment != null)
                    fragment.scrollToTop();
            }
        });

        ((ImageView) findViewById(R.id.user_account_edit_status)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(UserAccountActivity.this, UpdateUserStatusActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout ll_web_link = (LinearLayout) findViewById(R.id.ll_web_link);
        final RelativeLayout relativeLayout_edit_web_url = (RelativeLayout) findViewById(R.id.relativeLayout_edit_web_url);
        ll_web_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Non-paid users get an upsell popup instead of the link
                if (!UserPreferences.isPaidUser()) {
                    blogPromoPopup = new KnowMorePopup(activity, "User_Account_Add_Blog");
                    blogPromoPopup.setTitle("Promote your blog with Nomadia+");
                    blogPromoPopup.setMessage("Add a link to your blog and drive audience to your website");

                    blogPromoPopup.showAboveAnchor(relativeLayout_edit_web_url);
                } else {
                    // For a paid user, a label still showing the default text opens settings so a
                    // website can be added; any other label text is opened as a URL.
                    if (!webUrlText.getText().toString().equals(getResources().getString(R.string.website_default_text1))) {
                        // Any exception while building the URL or starting the viewer is printed,
                        // and the click has no other effect.
                        try {
                            String url = webUrlText.getText().toString();

                            if (!url.startsWith("www.") && !url.startsWith("http://") && !url.startsWith("https://"))
                                url = "www." + url;
                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://" + url;

                            view.getContext().startActivity(new Intent(view.getContext(), WebViewActivity.class).putExtra("webURL", url));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent(view.getContext(), UserAccountSettingActivity.class);
                        // Asks the settings screen to focus its profile section;
                        // UserAccountSettingActivity passes these extras to its fragment as
                        // arguments.
                        intent.putExtra("KEY_FOCUS_SETTING", "KEY_PROFILE_SETTING");
                        startActivity(intent);
                    }
                }
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        final SwitchButton onlineSwitch = (SwitchButton) findViewById(R.id.show_online_staus_switch);
        final TextView onlineStatusText = (TextView) findViewById(R.id.online_status_text);

        // Switch and label appear only when online status is enabled. The stored KEY_GO_OFFLINE
        // flag is true for offline, so the switch is checked for online and is set to the inverse
        // of that flag.
        if (UserPreferences.isShowOnlineStatus()) {
            boolean onlineStatus = UserPreferences.getSharedPreferences().getBoolean("KEY_GO_OFFLINE", false);
            onlineStatusText.setText(onlineStatus ? "Offline" : "Online");
            onlineSwitch.setChecked(!onlineStatus);
            // Each toggle sends the new status to the server and updates the label at once. The
            // stored flag changes only when the server accepts the change, and a network failure
            // calls putBack with the state from before the toggle.
            onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FenrozaApp.trackEvent("USER_ACCOUNT", "ONLINE_SWITCH");
                    if (isChecked) {
                        ApiClient.getMainService().updateOnlineStatus("Online", new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                // Server accepted the change, so store the matching offline flag
                                if (ApiClient.checkStatusPass(apiResponse, response)) {
                                    UserPreferences.editor.putBoolean("KEY_GO_OFFLINE", false);
                                    UserPreferences.editor.commit();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // The attempt to go online failed, so the switch returns to
                                // unchecked and the label to Offline.
                                putBack(false);
                            }
                        });

                        FenrozaApp.trackEvent("Go_Online");

                        // The label changes at once; a failed request puts the switch and the
                        // label back.
                        onlineStatusText.setText("Online");
                    } else {
                        ApiClient.getMainService().updateOnlineStatus("Offline", new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                // Server accepted the change, so store the matching offline flag
                                if (ApiClient.checkStatusPass(apiResponse, response)) {
                                    UserPreferences.editor.putBoolean("KEY_GO_OFFLINE", true);
                                    UserPreferences.editor.commit();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // The attempt to go offline failed, so the switch returns to
                                // checked and the label to Online.
                                putBack(true);
                            }
                        });

                        FenrozaApp.trackEvent("Go_Offline");

                        onlineStatusText.setText("Offline");
                    }
                }

                // Sets the switch back without sending the change again, and the label with it.
                private void putBack(boolean online) {
                    // Without detaching the listener, setChecked would run onCheckedChanged and
                    // send another request; this same listener is attached again right after.
                    onlineSwitch.setOnCheckedChangeListener(null);
                    onlineSwitch.setChecked(online);
                    onlineSwitch.setOnCheckedChangeListener(this);
                    onlineStatusText.setText(online ? "Online" : "Offline");
                }
            });
        } else {
            onlineSwitch.setVisibility(View.GONE);
            onlineStatusText.setVisibility(View.GONE);
        }

        findViewById(R.id.action_friends).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){

                    FenrozaApp.trackEvent("USER_ACCOUNT", "MY_FRIENDS");

                    // When the caller set launchedFromHome, the screen returns RESULT_OK with a
                    // friends flag and closes so the caller can act on it; otherwise it opens the
                    // tab screen on tab 3.
                    if (getIntent().getBooleanExtra("launchedFromHome", false)) {
                        Intent startIntent = new Intent();
                        startIntent.putExtra("friends", true);
                        setResult(RESULT_OK, startIntent);
                        finish();
                    } else
                        startActivity(new Intent(UserAccountActivity.this, TabScreenActivity.class).putExtra("keyWhichTab", 3));
                }
        });

        final View preferenceDot = findViewById(R.id.imageview_set_preference_dot);

        // Only from the second session on: the dot shows while fewer than 10 people-to-meet are
        // stored and it has not been seen. On a first session its visibility is whatever the
        // layout sets.
        if (UserPreferences.getSessionCount() > 1) {
            int preferenceCount = UserPreferences.getSharedPreferences().getInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", 0);
            boolean seenPreferenceDot = UserPreferences.getSharedPreferences().getBoolean("KEY_SEEN_PREFERENCE_DOT", false);

            if (preferenceCount < 10 && !seenPreferenceDot)
                preferenceDot.setVisibility(View.VISIBLE);
            else
                preferenceDot.setVisibility(View.GONE);
        }

        findViewById(R.id.action_improve_network).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("USER_ACCOUNT", "IMPROVE_NETWORK");
                // Hides the dot at once and stores KEY_SEEN_PREFERENCE_DOT, so the check above
                // keeps it hidden on later visits.
                preferenceDot.setVisibility(View.GONE);
                startActivity(new Intent(UserAccountActivity.this, ImproveNetworkActivity.class));
                UserPreferences.editor.putBoolean("KEY_SEEN_PREFERENCE_DOT", true).commit();
            }
        });

        findViewById(R.id.account_setting_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserAccountActivity.this, UserAccountSettingActivity.class));
                // Hidden only on this screen instance; on the next creation the checks below
                // decide again, and opening settings clears KEY_SHOW_SETTINGS_DOT.
                findViewById(R.id.imageview_settings_pink_dot).setVisibility(View.GONE);
            }
        });

        boolean isSettingHighlighted = UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_SETTINGS_DOT", false);
        // The settings dot shows while the auto-start setting has not been recorded on devices
        // from one manufacturer, or whenever KEY_SHOW_SETTINGS_DOT is set; otherwise it is hidden.
        if (!AppPreferences.getPreferences().getBoolean("KEY_AUTO_START_SETTING_SET", false) && "xiaomi".equalsIgnoreCase( android.os.Build.MANUFACTURER )) {
            findViewById(R.id.imageview_settings_pink_dot).setVisibility(View.VISIBLE);
        } else if(isSettingHighlighted) {
            findViewById(R.id.imageview_settings_pink_dot).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imageview_settings_pink_dot).setVisibility(View.GONE);
        }

        // The thanks and likes counters share one handler that opens the same dialog.
        View.OnClickListener showThanksLikesViewsDialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ThanksLikesViewsDialog(UserAccountActivity.this).show();
            }
        };

        findViewById(R.id.view_thanks).setOnClickListener(showThanksLikesViewsDialog);

        findViewById(R.id.view_likes).setOnClickListener(showThanksLikesViewsDialog);

        findViewById(R.id.view_views).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact string "0" opens the dialog. Before the profile loads, totalViews
                // is null, so the favourites list opens instead.
                if(!"0".equals(totalViews)) {
                    final Intent intent = new Intent(UserAccountActivity.this, ListUserFollowingPostActivity.class);
                    intent.putExtra("KEY_USER_ID", UserPreferences.getUserId());
                    intent.putExtra("KEY_LIST_TYPE", "KEY_USER_FAVOURITE");
                    startActivity(intent);
                } else
                    new ThanksLikesViewsDialog(UserAccountActivity.this).show();

            }
        });

        detailsText = (TextView) findViewById(R.id.activity_user_details);

        profileIncompleteDot = findViewById(R.id.imageview_profile_incomplete_dot);
        profileIncompleteText = findViewById(R.id.textview_profile_incomplete);
        webUrlText = (TextView) findViewById(R.id.textview_web_url);

        // Saving the birthdate dialog hides the incomplete-profile prompt and rewrites the details
        // line from the values just entered, without waiting for a reload.
        View.OnClickListener showBirthdateDialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BirthdateDialog(UserAccountActivity.this) {
                    @Override
                    public void onProfileSaved(final int age, final String gender) {
                        profileIncompleteDot.setVisibility(View.GONE);
                        profileIncompleteText.setVisibility(View.GONE);

                        // Builds ", M 27" for male with age 27 and ", F 27" for female. Any other
                        // gender gives ", 27".
                        String finalAge = ",";

                        if ("male".equals(gender))
                            finalAge = "," + " M";
                        else if ("female".equals(gender))
                            finalAge = "," + " F";

                        finalAge = finalAge + " " + age;

                        detailsText.setText(finalAge);
                        // When unverified, the unverified dot gives way to the verification tag,
                        // which onResume has already set to the issues image.
                        if(!verified) {
                            unverifiedDot.setVisibility(View.GONE);
                            verifiedTagView.setVisibility(View.VISIBLE);
                        }
                    }
                }.show();
            }
        };

        profileIncompleteDot.setOnClickListener(showBirthdateDialog);
        profileIncompleteText.setOnClickListener(showBirthdateDialog);

        unverifiedDot = findViewById(R.id.imageview_profile_unverified_dot1);
        verifiedTagView = (ImageView) findViewById(R.id.imageview_profile_verified_tag);

        // Unverified and verified dots share one handler; verified picks which view
        // VerifyAccountActivity opens with.
        View.OnClickListener verifyAccountActivity = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(UserAccountActivity.this, VerifyAccountActivity.class);
                if(!verified) {
                    intent.putExtra("VIEW_TYPE", "VERIFY_ACCOUNT");
                } else
                    intent.putExtra("VIEW_TYPE", "VERIFIED_ACCOUNT");
                startActivity(intent);
            }
        };

        unverifiedDot.setOnClickListener(verifyAccountActivity);
        verifiedTagView.setOnClickListener(verifyAccountActivity);
    }

    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 80 with RESULT_OK refreshes the picture, from the bitmap cached in
        // UserPreferences.
        if (resultCode== RESULT_OK) {
            if (requestCode == 80) {
                final CircularImageView profilePictureImageView = (CircularImageView) findViewById(R.id.activity_user_account_profile_picture);
                profilePictureImageView.setBorderWidth(3);
                profilePictureImageView.setImageBitmap(UserPreferences.getProfileBitmap());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the cached picture and stored name are shown before the server
        // reply arrives.
        final CircularImageView profilePictureImageView = (CircularImageView) findViewById(R.id.activity_user_account_profile_picture);
        profilePictureImageView.setBorderWidth(3);
        profilePictureImageView.setImageBitmap(UserPreferences.getProfileBitmap());
        profilePictureImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userProfile!=null) {
                    new EnlargedProfilePhotoDialog(UserAccountActivity.this, userProfile).show();
                }
            }
        });

        final TextView userNameTextView = (TextView) findViewById(R.id.activity_user_account_full_name);

        // Joins the first and last name with a space and trims it, so an empty last name leaves no
        // trailing space.
        userNameTextView.setText((UserPreferences.getUserInfo().get("first_name") + " " + UserPreferences.getUserInfo().get("last_name")).trim());


        // Requests the profile again on each resume. Every view below is updated only if the
        // status check passes and at least one user comes back.
        ApiClient.getMainService().getUserDetails(userId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject responseObj = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    // Only the first user in the array is used. An empty array leaves every view
                    // as it was.
                    JsonArray users = responseObj.getAsJsonArray("users");
                    if (users.size() > 0) {
                        JsonObject response_data = users.get(0).getAsJsonObject();
                        userProfile = response_data;
                        final EmojiconTextView userStatusTextView = (EmojiconTextView) findViewById(R.id.user_account_user_status);
                        userStatusTextView.setMovementMethod(new ScrollingMovementMethod());
                        userStatusTextView.setText(response_data.get("status").getAsString().trim());

                        final TextView thanksTextView = (TextView) findViewById(R.id.textview_total_thanks);
                        final TextView likesTextView = (TextView) findViewById(R.id.textview_total_likes);
                        final TextView viewsTextView = (TextView) findViewById(R.id.textview_total_views);

                        totalThanks = response_data.get("total_thanks").getAsString();
                        totalLikes = response_data.get("total_likes").getAsString();
                        // The third counter shows the favourites total, which the views click
                        // handler reads back.
                        totalViews = response_data.get("total_favourites").getAsString();

                        thanksTextView.setText(totalThanks);
                        likesTextView.setText(totalLikes);
                        viewsTextView.setText(totalViews);

                        final String profilePicture = response_data.get("profile_picture").getAsString();

                        // The picture URL is cached first. A network load into the view happens
                        // only when no cached bitmap exists, so an existing bitmap stays on
                        // screen.
                        UserPreferences.cacheProfilePicture(profilePicture);

                        if (UserPreferences.getProfileBitmap() == null) {
                            ImageLoader.loadImage(UserAccountActivity.this, profilePicture, profilePictureImageView);
                        }

                        String age = response_data.get("age").getAsString();
                        final String gender = response_data.get("gender").getAsString();
                        verified = response_data.get("is_verified").getAsBoolean();

                        boolean isBirthDateSet = UserPreferences.getSharedPreferences().getBoolean("KEY_IS_DOB_SET", false);
                        View profileIncompleteDot = findViewById(R.id.imageview_profile_incomplete_dot);
                        View profileIncompleteText = findViewById(R.id.textview_profile_incomplete);

                        boolean birthDateSet = false;

                        // Age and gender are shown only if a birthdate is stored locally and the
                        // server's gender is non-empty. For example, "female" and age "30" give ",
                        // F 30". Any other non-empty gender gives an empty line.
                        if (isBirthDateSet && (!gender.isEmpty())) {
                            birthDateSet = true;

                            String finalAge = "";

                            if ("male".equals(gender))
                                finalAge = ", M " + age;
                            else if ("female".equals(gender))
                                finalAge = ", F " + age;

                            detailsText.setText(finalAge);
                        }

                        // Tag is shown by default. When the birthdate is missing, the tag is
                        // hidden and the incomplete prompt shown. An unverified user also gets the
                        // unverified dot instead of the incomplete dot; a verified user keeps the
                        // incomplete dot.
                        verifiedTagView.setVisibility(View.VISIBLE);

                        if(!birthDateSet) {
                            profileIncompleteDot.setVisibility(View.VISIBLE);
                            profileIncompleteText.setVisibility(View.VISIBLE);
                            verifiedTagView.setVisibility(View.GONE);

                            if (!verified) {
                                unverifiedDot.setVisibility(View.VISIBLE);
                                profileIncompleteDot.setVisibility(View.GONE);
                            } else {
                                unverifiedDot.setVisibility(View.GONE);
                            }
                        }

                        // Image reflects verification even when the tag is hidden, so it is
                        // correct once the birthdate dialog reveals it.
                        if(verified) {
                            verifiedTagView.setImageResource(R.drawable.profile_verification_tag_verified);
                        } else {
                            verifiedTagView.setImageResource(R.drawable.profile_verification_tag_issues);
                        }

                        String webUrl = response_data.get("website").getAsString();

                        // Empty website leaves the default label, which the website row click
                        // treats as "add a site"; otherwise the label shows the site and its
                        // favicon is loaded into the link icon.
                        if(!webUrl.isEmpty()) {
                            webUrlText.setText(webUrl);

                            ImageView imageviewLinkIcon = (ImageView) findViewById(R.id.imageview_link_icon);

                            final String imgUrl = "http://www.google.com/s2/favicons?domain_url=" + webUrl;
                            ImageLoader.loadImage(UserAccountActivity.this, imgUrl, imageviewLinkIcon);
                        }
                    }
                }
            }

            // Failure is ignored; views keep whatever the previous load or the layout set.
            @Override
            public void failure(RetrofitError error) {
            }
        });

    }

    /**
     * Supplies one fragment per tab name from the string array and records each created or
     * restored fragment in the activity's tab fields.
     */
    final class TabPagerAdapter extends FragmentPagerAdapter {
        String[] tabNames;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            tabNames = getResources().getStringArray(R.array.user_account_tab_names);
        }

        @Override
        public int getCount() {
            return tabNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabNames[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 each get a new fragment. Any other position returns null, so the
            // name array must not list more than four tabs.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    firstTabFragment = new UserAccountPostsFragment();
                    fragment = firstTabFragment;
                    break;
                case 1:
                    secondTabFragment = new LikeMindedInterestFragment();
                    fragment = secondTabFragment;
                    break;
                case 2:
                    thirdTabFragment = new PollsFragment();
                    fragment = thirdTabFragment;
                    break;
                case 3:
                    fourthTabFragment = new SavedPostsFragment();
                    fragment = fourthTabFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation, the fragment manager can return an existing fragment without
            // calling getItem. Re-storing the result here keeps the tab fields pointing at the
            // fragments actually shown; each must be a HideOnScrollFragment.
            Object item = super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    firstTabFragment = (HideOnScrollFragment) item;
                    break;
                case 1:
                    secondTabFragment = (HideOnScrollFragment) item;
                    break;
                case 2:
                    thirdTabFragment = (HideOnScrollFragment) item;
                    break;
                case 3:
                    fourthTabFragment = (HideOnScrollFragment) item;
                    break;
            }
            return item;
        }
    };

}
