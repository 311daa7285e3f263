/*
 * Adds a left slide-out menu to its subclasses. setupSidePane binds the drawer, menu rows and
 * profile area. A row tap closes the pane, usually records the choice in the static selectedMenu,
 * and calls navigateTo, which starts the matching activity after a short delay. refreshMenuState
 * restyles every row from selectedMenu and fetches the credit count. It runs on resume, when the
 * pane is opened through openSidePane, and when a drag starts while the pane is not open. While
 * the drawer slides, the main content moves right by the same share of the pane's width. If online
 * status is shown, a realtime database listener toggles an indicator, and onDestroy removes it.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.credits.CreditsActivity;
import com.fenroza.app.features.improvenetwork.ImproveNetworkActivity;
import com.fenroza.app.features.polls.PollsActivity;
import com.fenroza.app.features.search.SearchActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.greenrobot.eventbus.Subscribe;

/**
 * Side Pane activity allows sliding out a side pane from the left side of the screen to give user access to common global menu items.
 */

public abstract class SidePaneActivity extends LocationHeaderActivity {
    /**
     * Subclasses must call setupSidePane after setting a layout that holds the drawer and the menu
     * rows with their icons and labels. onResume calls refreshMenuState, which uses those
     * views without null checks.
     */
    private DrawerLayout drawerLayout;

    private LinearLayout homeMenu;
    private LinearLayout peopleMenu;
    private LinearLayout searchMenu;
    private LinearLayout inviteMenu;
    private LinearLayout followMenu;
    private LinearLayout messagesMenu;
    private LinearLayout notificationsMenu;

    /**
     * This field is static, so every activity using this side pane shares one value. The row click
     * handler writes it before navigating, and refreshMenuState reads it to choose the
     * highlighted row. It is compared against upper-case keys such as "HOME" or "FOLLOW".
     */
    public static String selectedMenu = "HOME";

    private ImageView profilePic;
    private ImageView settingsIcon;
    private ImageView homeImage;
    private ImageView peopleImage;
    private ImageView searchImage;
    private ImageView inviteImage;
    private ImageView followImage;
    private ImageView messagesImage;
    private ImageView unseenPreferenceBadge;
    private ImageView notificationsImage;
    private LinearLayout sidePane;

    private TextView homeText;
    private TextView peopleText;
    private TextView searchText;
    private TextView inviteTextView;
    private TextView followTextView;
    private TextView messagesTextView;
    private TextView notificationsTextView;

    /**
     * The last offset given to the pre-Honeycomb animation, so each frame starts where the
     * previous one ended.
     */
    private float lastTranslationX;
    /**
     * The main content that is pushed right as the pane slides out.
     */
    private View frameContainer;
    /**
     * Both stay null when online status is not shown, which is why onDestroy checks them.
     */
    private DatabaseReference statusRef;
    private ValueEventListener statusListener;

    /**
     * Shows the remaining credit count, first from the cached value and then from each
     * refreshMenuState reply.
     */
    TextView creditsCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (statusRef != null && statusListener != null) {
            statusRef.removeEventListener(statusListener);
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // The default back handling still runs after closeSidePane, so one press with the pane
        // open closes it and also performs the normal back action.
        closeSidePane();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restyles the rows from the shared selectedMenu, which another activity may
        // have changed, and sends a new credits request.
        refreshMenuState();
    }

    protected final void setupFooterHamburger() {
        View header = findViewById(R.id.footer_hamburger);
        // Layouts without a footer_hamburger view simply get no opening button.
        if (header != null) {
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSidePane();
                }
            });
        }
    }

    /**
     * The parameter shadows the static field, and this method leaves the field unchanged. Only
     * HOME, SEARCH, OPINIONS, FOLLOW, PROFILE_SETTING and MENU_CREDITS start an activity. INVITE
     * shares an invite instead, and any other value only records the event.
     */
    protected void navigateTo(String selectedMenu) {
        FenrozaApp.trackEvent("SIDEPANE", selectedMenu);

        Intent intent = null;

        if ("HOME".equals(selectedMenu)) {
            intent = NavigationIntents.getHomeIntent(this);
        } else if ("SEARCH".equals(selectedMenu)) {
            intent = new Intent(this, SearchActivity.class);
            // SINGLE_TOP reuses a SearchActivity already on top of the task instead of stacking
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if ("INVITE".equals(selectedMenu)) {
            ApiClient.shareInvite(this);
            intent = null;
        } else if ("OPINIONS".equals(selectedMenu)) {
            intent = new Intent(this, PollsActivity.class);
        } else if ("FOLLOW".equals(selectedMenu)) {
            intent = new Intent(this, ImproveNetworkActivity.class);
            // The stored count defaults to 5, so open_tab 0 is added only when a value below 5 has
            // been stored; for example 3 adds it, and no stored value does not.
            if (UserPreferences.getSharedPreferences().getInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", 5) < 5) {
                intent.putExtra("open_tab", 0);
            }
        } else if ("PROFILE_SETTING".equals(selectedMenu)) {
            intent = new Intent(this, UserAccountActivity.class);
        } else if ("MENU_CREDITS".equals(selectedMenu)) {
            intent = new Intent(this, CreditsActivity.class);
        }
        if (intent != null) {
            final Intent finalIntent = intent;
            // The start waits 200 ms after the click handler has begun closing the pane, and
            // overridePendingTransition(0, 0) turns off the window animation for the switch.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(finalIntent);
                    overridePendingTransition(0, 0);
                }
            }, 200);
        }
    }

    @Subscribe
    public void appNotificationEventReceiver(UnseenCountEvent event) {
        if (event != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * view reference and routine initializations
     * @param selectedMenuItem
     */
    public final void setupSidePane(String selectedMenuItem) {
        // Writing the shared field here makes later refreshes highlight this screen's row.
        selectedMenu = selectedMenuItem;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The transparent scrim leaves the content undimmed. The closed lock stops the user from
        // swiping the pane open, while openDrawer and closeDrawer still work from code.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        settingsIcon = (ImageView) findViewById(R.id.sidepane_settings_icon);
        profilePic = (ImageView) findViewById(R.id.user_profile_pic);
        sidePane = (LinearLayout) findViewById(R.id.sidepane);
        unseenPreferenceBadge = (ImageView) findViewById(R.id.left_menu_num_unseen_preference);

        homeMenu = (LinearLayout) findViewById(R.id.home_menu);
        peopleMenu = (LinearLayout) findViewById(R.id.people_menu);
        searchMenu = (LinearLayout) findViewById(R.id.search_menu);
        inviteMenu = (LinearLayout) findViewById(R.id.invite_menu);
        followMenu = (LinearLayout) findViewById(R.id.follow_menu);
        messagesMenu = (LinearLayout) findViewById(R.id.messages_menu);
        notificationsMenu = (LinearLayout) findViewById(R.id.notifications_menu);

        homeImage = (ImageView) findViewById(R.id.homeImageView);
        peopleImage = (ImageView) findViewById(R.id.peopleImageView);
        searchImage = (ImageView) findViewById(R.id.searchImageView);
        inviteImage = (ImageView) findViewById(R.id.inviteImageView);
        followImage = (ImageView) findViewById(R.id.followImageView);
        messagesImage = (ImageView) findViewById(R.id.messagesImageView);
        notificationsImage = (ImageView) findViewById(R.id.notificationsImageView);

        homeText = (TextView) findViewById(R.id.homeTextView);
        peopleText = (TextView) findViewById(R.id.peopleTextView);
        searchText = (TextView) findViewById(R.id.searchTextView);
        inviteTextView = (TextView) findViewById(R.id.inviteTextView);
        followTextView = (TextView) findViewById(R.id.followTextView);
        messagesTextView = (TextView) findViewById(R.id.messagesTextView);
        notificationsTextView = (TextView) findViewById(R.id.notificationsTextView);

        frameContainer = findViewById(R.id.frame_container);
        creditsCountView = (TextView)findViewById(R.id.credits_count_view);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (drawerView.getId() == R.id.sidepane) {
                    // Example: a 300 px pane at slide offset 0.5 shifts the content 150 px.
                    float moveFactor = sidePane.getWidth() * slideOffset;
                    // From Honeycomb on, translationX moves the view itself. Older versions use a
                    // zero-length TranslateAnimation from the last offset with fillAfter, which
                    // keeps the drawn position.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        frameContainer.setTranslationX(moveFactor);
                    } else {
                        TranslateAnimation anim = new TranslateAnimation(lastTranslationX, moveFactor, 0, 0);
                        anim.setDuration(0);
                        anim.setFillAfter(true);
                        frameContainer.startAnimation(anim);
                        lastTranslationX = moveFactor;
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // openSidePane also records OPEN before opening, so an open started there records
                // the event in both places.
                FenrozaApp.trackEvent("SIDEPANE", "OPEN");
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Acts only on the dragging state. The rows are restyled unless the left drawer is
                // found open.
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        refreshMenuState();
                    }
                }
            }
        });

        if (profilePic != null) {
            profilePic.setImageBitmap(UserPreferences.getProfileBitmap());
        }

        // The indicator must exist in the layout. It stays hidden unless a status listener is
        // registered and reports a value.
        final ImageView onlineStatusIndicator = (ImageView) findViewById(R.id.user_online_status_indicator);
        onlineStatusIndicator.setVisibility(View.GONE);
        if (UserPreferences.isShowOnlineStatus()) {
            // The reference points at this user's status node in the realtime database, built from
            // the stored user id.
            statusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://presence-db.example/users/" + UserPreferences.getUserInfo().get("id").toString() + "/status");

            statusRef.addValueEventListener(statusListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        // Snapshots for other references are ignored. Only the exact value
                        // "Online" shows the dot. Any other non-null value makes it invisible but
                        // keeps its space, and a null value leaves it unchanged.
                        if (statusRef.getRef().equals(dataSnapshot.getRef())) {
                            String userStatus = dataSnapshot.getValue().toString();
                            onlineStatusIndicator.setVisibility("Online".equals(userStatus) ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        // The cached count, 0 if never stored, shows at once. refreshMenuState replaces
        // it when the server answers.
        final int remainingCredits = UserPreferences.getSharedPreferences().getInt("KEY_REMAINING_CREDITS", 0);
        creditsCountView.setText(String.valueOf(remainingCredits));


        // Every row, the profile picture and the settings icon share one listener that dispatches
        // on view id.
        profilePic.setOnClickListener(menuClickListener);
        settingsIcon.setOnClickListener(menuClickListener);
        homeMenu.setOnClickListener(menuClickListener);
        peopleMenu.setOnClickListener(menuClickListener);
        searchMenu.setOnClickListener(menuClickListener);
        inviteMenu.setOnClickListener(menuClickListener);
        followMenu.setOnClickListener(menuClickListener);
        messagesMenu.setOnClickListener(menuClickListener);
        notificationsMenu.setOnClickListener(menuClickListener);
        // The opinions and credits rows are in the panes that lay out their rows.
        View opinionsMenu = findViewById(R.id.opinions_menu);
        if (opinionsMenu != null) {
            opinionsMenu.setOnClickListener(menuClickListener);
        }
        View creditHolder = findViewById(R.id.side_pane_credit_holder);
        if (creditHolder != null) {
            creditHolder.setOnClickListener(menuClickListener);
        }
        // The pane starts closed on every setup.
        closeSidePane();
    }

    /**
     * A field initializer, so it is set at construction, before any setupSidePane call attaches
     * it.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closeSidePane();
            // PEOPLE, MESSAGES and NOTIFICATIONS only change the highlight, since navigateTo
            // starts nothing for them. An id not listed keeps the current selectedMenu and
            // navigates to it again.
            switch (view.getId()) {
                case R.id.home_menu:
                    selectedMenu = "HOME";
                    break;
                case R.id.people_menu:
                    selectedMenu = "PEOPLE";
                    break;
                case R.id.search_menu:
                    selectedMenu = "SEARCH";
                    break;
                case R.id.invite_menu:
                    selectedMenu = "INVITE";
                    break;
                case R.id.follow_menu:
                    selectedMenu = "FOLLOW";
                    break;
                case R.id.opinions_menu:
                    selectedMenu = "OPINIONS";
                    break;
                case R.id.messages_menu:
                    selectedMenu = "MESSAGES";
                    break;
                case R.id.notifications_menu:
                    selectedMenu = "NOTIFICATIONS";
                    break;
                case R.id.side_pane_credit_holder:
                    selectedMenu = "MENU_CREDITS";
                    break;
                case R.id.sidepane_settings_icon:
                // The settings icon and profile picture open account settings without changing
                // selectedMenu, so the highlighted row stays the same.
                case R.id.user_profile_pic:
                    navigateTo("PROFILE_SETTING");
                    return;
            }
            navigateTo(selectedMenu);
        }
    };

    /**
     * closes the side pane
     */
    public final void closeSidePane() {
        // Does nothing before setupSidePane has run, so onBackPressed can call it at any time.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(sidePane);
        }
    }

    /**
     * opens the side pane and refreshes the menu state
     */
    public final void openSidePane() {
        FenrozaApp.trackEvent("SIDEPANE", "OPEN");
        // Unlike closeSidePane, this needs setupSidePane to have run first.
        drawerLayout.openDrawer(sidePane);
        refreshMenuState();
    }

    /**
     * sets the highlighted state of menu items and refreshes the credit count
     */
    public final void refreshMenuState() {

        // Selected rows get white labels and the selected icon; all others get the dark label
        // color and the normal icon.
        int whiteColor = Color.parseColor("#ffffff");
        int blackColor = Color.parseColor("#FF4a434E");
        final int numPeopleToMet = UserPreferences.getSharedPreferences().getInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", 5);
        // Each later branch also leaves the badge hidden; only its image changes, and only when
        // the stored count is below 5.
        unseenPreferenceBadge.setVisibility(View.GONE);
        if ("HOME".equals(selectedMenu)) {
            homeMenu.setSelected(true);
            homeImage.setImageResource(R.drawable.left_menu_home_selected);
            homeText.setTextColor(whiteColor);
        } else {
            homeMenu.setSelected(false);
            homeImage.setImageResource(R.drawable.left_menu_home_normal);
            homeText.setTextColor(blackColor);
        }

        if ("PEOPLE".equals(selectedMenu)) {
            peopleMenu.setSelected(true);
            peopleImage.setImageResource(R.drawable.left_menu_people_selected);
            peopleText.setTextColor(whiteColor);
        } else {
            peopleMenu.setSelected(false);
            peopleImage.setImageResource(R.drawable.left_menu_people_normal);
            peopleText.setTextColor(blackColor);
        }

        if ("SEARCH".equals(selectedMenu)) {
            searchMenu.setSelected(true);
            searchImage.setImageResource(R.drawable.left_menu_search_selected);
            searchText.setTextColor(whiteColor);
        } else {
            searchMenu.setSelected(false);
            searchImage.setImageResource(R.drawable.left_menu_search_normal);
            searchText.setTextColor(blackColor);
        }

        if ("INVITE".equals(selectedMenu)) {
            inviteMenu.setSelected(true);
            inviteImage.setImageResource(R.drawable.left_menu_invite_friends_selected);
            inviteTextView.setTextColor(whiteColor);
        } else {
            inviteMenu.setSelected(false);
            inviteImage.setImageResource(R.drawable.left_menu_invite_friends_normal);
            inviteTextView.setTextColor(blackColor);
        }

        if ("FOLLOW".equals(selectedMenu)) {
            followMenu.setSelected(true);
            followImage.setImageResource(R.drawable.left_menu_opinions_selected);
            followTextView.setTextColor(whiteColor);
            if (numPeopleToMet < 5) {
                unseenPreferenceBadge.setImageResource(R.drawable.pagination_dot_selected);
                unseenPreferenceBadge.setVisibility(View.GONE);
            }
        } else {
            followMenu.setSelected(false);
            followImage.setImageResource(R.drawable.left_menu_opinions_normal);
            followTextView.setTextColor(blackColor);
            if (numPeopleToMet < 5) {
                unseenPreferenceBadge.setImageResource(R.drawable.left_menu_icon_overlay_balloon_single_normal);
                unseenPreferenceBadge.setVisibility(View.GONE);
            }
        }

        if ("MESSAGES".equals(selectedMenu)) {
            messagesMenu.setSelected(true);
            messagesImage.setImageResource(R.drawable.left_menu_messages_selected);
            messagesTextView.setTextColor(whiteColor);
        } else {
            messagesMenu.setSelected(false);
            messagesImage.setImageResource(R.drawable.left_menu_messages_normal);
            messagesTextView.setTextColor(blackColor);
        }

        if ("NOTIFICATIONS".equals(selectedMenu)) {
            notificationsMenu.setSelected(true);
            notificationsImage.setImageResource(R.drawable.left_menu_notifications_selected);
            notificationsTextView.setTextColor(whiteColor);
        } else {
            notificationsMenu.setSelected(false);
            notificationsImage.setImageResource(R.drawable.left_menu_notifications_normal);
            notificationsTextView.setTextColor(blackColor);
        }

        // On success both counts are saved with commit, which writes synchronously, and the view
        // is updated. On failure the shown number stays as it was. The body must hold integer
        // "credits" and "remaining_credits" fields.
        ApiClient.getMainService().getUserCredits(new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement res = (JsonElement) o;
                if (ApiClient.checkStatusPass(res, response)) {
                    JsonObject data = res.getAsJsonObject();
                    int totalCredits = data.get("credits").getAsInt();
                    int remainingCredits = data.get("remaining_credits").getAsInt();
                    UserPreferences.editor.putInt("KEY_TOTAL_CREDITS", totalCredits);
                    UserPreferences.editor.putInt("KEY_REMAINING_CREDITS", remainingCredits);
                    UserPreferences.editor.commit();
                    creditsCountView.setText(String.valueOf(remainingCredits));
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }
}
