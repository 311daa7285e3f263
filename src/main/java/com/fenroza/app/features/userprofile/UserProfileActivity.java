/*
 * Shows another user's profile. It reads the user id and starting tab from the launching intent,
 * sets up a two-page pager of interest and post fragments, then fills the header from a
 * user-details request whose JSON object becomes userData. The chat-button, notify-me, block,
 * report and unfriend handlers all read and change that object. Most actions update the screen
 * first and call the API afterward; the chat and notify-me callbacks restore the earlier state
 * when the call fails. A Firebase presence listener drives the online dot and is removed in
 * onDestroy, and a RefreshUserProfileEvent reruns the whole load.
 */
package com.fenroza.app.features.userprofile;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ShowOnAnimationStartListener;
import com.fenroza.app.HideOnAnimationEndListener;
import android.support.v4.app.FragmentManager;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.IxtelinSdk;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.ChatRequestDialog;
import com.fenroza.app.CommunityRulesDialog;
import com.fenroza.app.EnlargedProfilePhotoDialog;
import com.fenroza.app.FlagCounter;
import com.fenroza.app.HideOnScrollFragment;
import com.fenroza.app.ImageLoader;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.fenroza.app.KnowMorePopup;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.NotifyUserPopup;
import android.support.v4.app.FragmentPagerAdapter;
import com.fenroza.app.RefreshUserProfileEvent;
import com.fenroza.app.RequestStatus;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.ThanksLikesViewsDialog;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.UserPostsFragment;
import com.fenroza.app.UserProfileInterestFragment;
import com.fenroza.app.YesNoDialog;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconTextView;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.SlidingTabLayout;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.VerifyAccountActivity;
import com.fenroza.app.features.chat.ChatActivity;
import com.rove.travel.app.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds view references plus state copied out of the user-details response; most of that state
 * stays null or zero until loadOnlineStatus's request succeeds.
 */
public class UserProfileActivity extends LocationHeaderActivity {

    public static int firstTab = 1;
    /**
     * Left at zero unless assigned elsewhere, and copied into tabIndex when each activity instance
     * is constructed, so the interests page (position 0) opens unless the intent supplies
     * whichTab.
     */
    public static int defaultTab;
    ViewPager viewPager;
    SlidingTabLayout tabLayout;
    ImageView verifiedTagView;
    View notifyMeLayout;
    ImageView notifyMeIcon;
    TextView likesView;
    TextView favouritesView;
    private LinearLayout chatStatusLayout;
    private View blockView;
    private View blockFooter;
    /**
     * Kept so that anonymous listeners, such as the community-rules dialog in updateChatStatus,
     * can reach the activity as a Context.
     */
    private Context context;
    /**
     * Page index handed to viewPager.setCurrentItem in onCreate: 0 is interests and 1 is posts, as
     * mapped in TabPagerAdapter.getItem.
     */
    int tabIndex = defaultTab;
    /**
     * Every API call, the presence path and both fragments' arguments use this id; it stays empty
     * when the extras carry no argUserID.
     */
    String userId = "";
    /**
     * Filled from the overall-match response; nothing in this class reads it back.
     */
    String topicId;
    MenuItem blockMenuItem;
    private DatabaseReference onlineStatusRef;
    private ValueEventListener onlineStatusListener;
    /**
     * Starts true and is overwritten by the is_verified flag once the details load, which then
     * shows or hides the verified tag.
     */
    boolean isVerified = true;
    String firstName;
    /**
     * Id of whoever blocked the chat, taken from blocked_by; an empty string means no block. Only
     * a match with the current user switches the screen to the blocked layout and flips the menu
     * entry to Unblock.
     */
    String blockedById;
    /**
     * Server-formatted text that is shown as it stands; the integer counts below are kept
     * separately so they can be stepped by one.
     */
    String totalLikesText, totalFavouritesText;
    /**
     * likesCount moves through followListener and favouritesCount through setNotifyMe; each change
     * redraws the matching text view from the integer.
     */
    int likesCount, favouritesCount;
    Long followerCount;
    /**
     * Profile object from the details response, and the single source for chat_status and
     * notify_me. Actions write their expected value into it before the server answers. It is null
     * until the first successful load, so handlers that read it depend on that load.
     */
    JsonObject userData;
    /**
     * Passed to the posts fragment so follow changes there can adjust this screen's likes count.
     */
    FollowListener followListener;
    private LinearLayout websiteLayout;

    /**
     * Created lazily by whichever comes first, the pager's getItem or a tab click, and shared
     * between them so both work on the same instance.
     */
    UserProfileInterestFragment interestFragment;
    UserPostsFragment postsFragment;
    /**
     * Kept in a field so onBackPressed can close the request-limit popup before it leaves the
     * screen.
     */
    KnowMorePopup knowMorePopup;

    /**
     * Order matters here: the extras are read first so userId is set before the pager builds
     * fragment arguments and before loadOnlineStatus and the match request use it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FenrozaApp.trackUserAction(getApplicationContext(), "Open User Profile");
        setContentView(R.layout.activity_user_profile);
        context = this;
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("argUserID")) {
                userId = bundle.getString("argUserID");
            }
            // Checked with get() rather than containsKey; when whichTab is absent, tabIndex keeps
            // the value copied from defaultTab.
            if (bundle.get("whichTab") != null) {
                tabIndex = bundle.getInt("whichTab");
            }
        }

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.tabs_screen_pager);
        // The adapter is attached before setCurrentItem, so the pager has pages when it selects
        // tabIndex; for example, whichTab=1 opens the posts page.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(tabIndex);
        tabLayout.setCustomTabView(R.layout.view_tabview_purple, R.id.tab_text);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.tabs_bg));
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabs_indicator);
            }

            @Override public int getDividerColor(int position) {
                return getResources().getColor(R.color.tabs_divider);
            }
        });

        // Tapping a tab scrolls that page back to the top; a second tap on the current tab is the
        // usual way to jump up a long list.
        tabLayout.setOnTabClickListener(new SlidingTabLayout.OnTabClickListener() {
            @Override public void onTabClick(int position) {
                HideOnScrollFragment fragment = null;
                Bundle bundle = new Bundle();
                bundle.putString("argUserID", userId);
                // Only positions 0 and 1 map to fragments; any other position leaves fragment null
                // and nothing scrolls.
                switch (position) {
                    case 0:
                        // Builds the fragment with the same argUserID bundle that getItem uses, in
                        // case the tab is tapped before the pager has asked for it.
                        if (interestFragment == null) {
                            interestFragment = new UserProfileInterestFragment();
                            interestFragment.setArguments(bundle);
                        }
                        fragment = interestFragment;
                        break;
                    case 1:
                        if (postsFragment == null) {
                            postsFragment = new UserPostsFragment();
                            postsFragment.setArguments(bundle);
                        }
                        fragment = postsFragment;
                        break;
                }
                if (null != fragment) {
                    fragment.scrollToTop();
                }
            }
        });

        verifiedTagView = (ImageView) findViewById(R.id.imageview_profile_verified_tag);
        // Branches on UserPreferences.isVerified(), the viewer's own state: when it is false the
        // tap opens verification with the profile's first name, and when it is true it shows the
        // verified toast.
        verifiedTagView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (!UserPreferences.isVerified()) {
                    Intent intent = new Intent(UserProfileActivity.this, VerifyAccountActivity.class);
                    intent.putExtra("USER_NAME", firstName);
                    startActivity(intent);
                } else {
                    Toast facebookVerifiedToast = Toast.makeText(UserProfileActivity.this, "This is a Facebook verified account", Toast.LENGTH_SHORT);
                    // Positions the toast at top centre, 100 pixels down, instead of the default
                    // bottom placement.
                    facebookVerifiedToast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 100);
                    facebookVerifiedToast.show();
                }
            }
        });

        notifyMeLayout = findViewById(R.id.ll_notify_me);
        notifyMeIcon = (ImageView) findViewById(R.id.iv_notify_me);
        // Toggles the opposite of the stored notify_me flag. setNotifyMe writes that flag only
        // when the server confirms, so a second tap before the reply still sees the old value and
        // sends the same request again.
        notifyMeLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                boolean isChecked = userData.get("notify_me").getAsBoolean();
                if (isChecked) {
                    setNotifyMe(false, true);
                } else {
                    setNotifyMe(true, true);
                }
            }
        });

        chatStatusLayout = (LinearLayout) findViewById(R.id.linearlayout_user_profile_chat_status);
        blockView = findViewById(R.id.ll_block_view);
        blockFooter = findViewById(R.id.ll_footer_block_action);
        // Clears blockedById first, so updateChatStatus restores the chat button and hides the
        // block footer at once. The unblockChat reply is not inspected, so the screen stays
        // unblocked whatever the server returns.
        blockFooter.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                blockedById = "";
                updateChatStatus();
                FenrozaApp.showToast(UserProfileActivity.this, "You've unblocked " + firstName + "!");
                ApiClient.getMainService().unblockChat(userId, new Callback<JsonElement>() {
                    @Override public void success(JsonElement apiResponse, Response response) {
                    }

                    @Override public void failure(RetrofitError error) {
                    }
                });
            }
        });

        loadOnlineStatus();
        // Requests the match between the viewer and this user, then labels the profile picture
        // with the share of interest in the returned topic.
        ApiClient.getMainService().getOverallMatch(userId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject data = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject jsonTopic = data.getAsJsonObject("topic");
                    // percentage_match is a fraction: 0.429 becomes (int)(42.9) = 42, so the label
                    // reads "42% … in" followed by the topic name.
                    float percentageMatch = data.get("percentage_match").getAsFloat();
                    String topicName = jsonTopic.get("topic").getAsString();
                    topicId = jsonTopic.get("id").getAsString();
                    TextView percentageMatchView = (TextView) findViewById(R.id.activity_user_profile_percentage_match);
                    // indicate the percentage match on the profile picture
                    CircularImageView circularImageView = (CircularImageView) findViewById(R.id.activity_user_profile_profile_picture);
                    // The ring around the picture gets the raw fraction, not the rounded
                    // percentage used in the text.
                    circularImageView.setCircumferenceParameters(percentageMatch);
                    // A zero or negative match hides the label instead of showing "0%".
                    if (percentageMatch > 0) {
                        percentageMatchView.setText(Integer.toString((int) (100 * percentageMatch)) +
                                "% " + getString(R.string.similar_to_you) + " in " + topicName);
                    } else {
                        percentageMatchView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        setupBackButton();

        // One listener is shared by the thanks, likes and views stats; each opens the same dialog.
        View.OnClickListener statsClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                new ThanksLikesViewsDialog(UserProfileActivity.this).show();
            }
        };

        findViewById(R.id.view_thanks).setOnClickListener(statsClickListener);
        findViewById(R.id.view_likes).setOnClickListener(statsClickListener);
        findViewById(R.id.view_views).setOnClickListener(statsClickListener);

        // The posts fragment calls this when the viewer follows or unfollows; likesCount 10
        // becomes 11 on follow and 9 on unfollow. likesView is assigned during the details load,
        // so this relies on that load having finished.
        followListener = new FollowListener() {
            @Override public void onFollowChanged(Boolean followed) {
                if (followed) {
                    likesView.setText("" + (++likesCount));
                } else {
                    likesView.setText("" + (--likesCount));
                }
            }
        };
        websiteLayout = (LinearLayout) findViewById(R.id.activity_user_profile_website);
    }

    /**
     * Detaches the presence listener so Firebase stops delivering changes to views of a destroyed
     * activity.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (onlineStatusRef != null) {
            if (onlineStatusListener != null) {
                onlineStatusRef.removeEventListener(onlineStatusListener);
            }
        }
    }

    /**
     * Redraws the block state and the chat button from blockedById and userData. It is called
     * after every local change to either, and that call is what makes the optimistic updates and
     * their rollbacks visible.
     */
    void updateChatStatus() {
        // The normal layout is used when nobody has blocked the chat or when someone other than
        // the current user did; only a block made by the current user shows the block view and
        // hides both chat and notify-me.
        if ("".equals(blockedById) || !UserPreferences.isCurrentUserId(blockedById)) {
            blockView.setVisibility(View.GONE);
            chatStatusLayout.setVisibility(View.VISIBLE);
            notifyMeLayout.setVisibility(View.VISIBLE);
        } else {
            blockView.setVisibility(View.VISIBLE);
            chatStatusLayout.setVisibility(View.GONE);
            notifyMeLayout.setVisibility(View.GONE);
        }
        TextView chatStatusTextView = (TextView) findViewById(R.id.textview_user_profile_chat_status);
        final String chatStatus = userData.get("chat_status").getAsString();
        // allow_anyone_to_message takes precedence over chat_status; any status other than the
        // four listed keeps whatever label the button already had.
        if (userData.get("allow_anyone_to_message").getAsBoolean()) {
            chatStatusTextView.setText("Chat now");
            chatStatusLayout.setBackgroundResource(R.drawable.circular_button_pink);
        } else if (RequestStatus.APPROVED.value.equals(chatStatus)) {
            chatStatusTextView.setText("Chat now");
            chatStatusLayout.setBackgroundResource(R.drawable.circular_button_pink);
        } else if (RequestStatus.REQUESTED.value.equals(chatStatus)) {
            chatStatusTextView.setText("Cancel Request");
            chatStatusLayout.setBackgroundResource(R.drawable.custom_button_round_corner_grey);
        } else if (RequestStatus.REQUEST_RECEIVED.value.equals(chatStatus)) {
            chatStatusTextView.setText("Accept Request");
            chatStatusLayout.setBackgroundResource(R.drawable.circular_button_pink);
        } else if (RequestStatus.BLANK.value.equals(chatStatus)) {
            chatStatusTextView.setText("Add as Friend");
            chatStatusLayout.setBackgroundResource(R.drawable.circular_button_pink);
        }
        // The listener is replaced on every call, and it reads chat_status again at click time, so
        // it acts on the latest local state, not on the status captured when it was set.
        chatStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String currentStatus = userData.get("chat_status").getAsString();
                if (userData.get("allow_anyone_to_message").getAsBoolean()) {
                    openChat();
                    return;
                }
                if (RequestStatus.APPROVED.value.equals(currentStatus)) {
                    openChat();
                    return;
                } else if (RequestStatus.REQUESTED.value.equals(currentStatus)) {
                    // Cancels optimistically: the status goes to BLANK straight away, and both a
                    // rejected reply and a network failure put it back to REQUESTED with an error
                    // toast.
                    userData.addProperty("chat_status", RequestStatus.BLANK.value);
                    updateChatStatus();
                    FenrozaApp.showToast(UserProfileActivity.this, "You've cancelled this friend request");
                    FenrozaApp.trackEvent("USER_PROFILE", "CANCEL_FRIEND_REQUEST");
                    trackEvent("Cancel_Friend_Request");
                    ApiClient.getMainService().cancelChatRequest(userId, new Callback<JsonElement>() {
                        @Override public void success(JsonElement apiResponse, Response response) {
                            if (!ApiClient.checkStatusPass(apiResponse, response)) {
                                userData.addProperty("chat_status", RequestStatus.REQUESTED.value);
                                updateChatStatus();
                                FenrozaApp.showToast(UserProfileActivity.this, "Something went wrong. Try again.");
                            }
                        }

                        @Override public void failure(RetrofitError error) {
                            userData.addProperty("chat_status", RequestStatus.REQUESTED.value);
                            updateChatStatus();
                            FenrozaApp.showToast(UserProfileActivity.this, "Something went wrong. Try again.");
                        }
                    });
                } else if (RequestStatus.REQUEST_RECEIVED.value.equals(currentStatus)) {
                    // Accepts optimistically and opens the chat without waiting for the server. A
                    // confirmed accept posts a FlagCounter on the event bus; any failure reverts
                    // the status to REQUEST_RECEIVED even though the chat screen has already
                    // opened.
                    userData.addProperty("chat_status", RequestStatus.APPROVED.value);
                    updateChatStatus();
                    trackEvent("Accept_Request");
                    ApiClient.getMainService().acceptChatRequest(userId, new Callback<JsonElement>() {
                        @Override public void success(JsonElement apiResponse, Response response) {
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                FenrozaApp.eventBus.post(new FlagCounter());
                            } else {
                                userData.addProperty("chat_status", RequestStatus.REQUEST_RECEIVED.value);
                                updateChatStatus();
                            }
                        }

                        @Override public void failure(RetrofitError error) {
                            userData.addProperty("chat_status", RequestStatus.REQUEST_RECEIVED.value);
                            updateChatStatus();
                        }
                    });
                    openChat();
                } else if (RequestStatus.BLANK.value.equals(currentStatus)) {
                    // For a new request the community rules appear once per device, and only to
                    // verified users. The flag is stored when the dialog is shown, not when the
                    // user agrees, so closing it without agreeing also stops it from showing next
                    // time.
                    boolean dontShowOnThisDevice = AppPreferences.getPreferences().getBoolean
                            ("KEY_SHOWN_COMMUNITY_RULES", false);
                    if (UserPreferences.isVerified() && !dontShowOnThisDevice) {
                        CommunityRulesDialog dialog = new CommunityRulesDialog(context, new CommunityRulesDialog.CommunityRulesListener() {
                            @Override public void onAgree() {
                                sendFriendRequest(UserProfileActivity.this, v);
                            }
                        });
                        dialog.show();
                        AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true);
                        AppPreferences.editor.commit();
                    } else {
                        sendFriendRequest(UserProfileActivity.this, v);
                    }
                }
            }
        });
    }

    /**
     * Hands the chat screen both the id and a User built from the current userData, so the chat
     * starts with the profile details already loaded.
     */
    private void openChat() {
        Intent resultIntent = new Intent(UserProfileActivity.this.getBaseContext(), ChatActivity.class);
        resultIntent.putExtra("argUserID", userId);
        resultIntent.putExtra("user_obj", new User(userData));
        startActivity(resultIntent);
    }

    /**
     * Static and given the activity explicitly; it checks the daily request limit, counts the
     * request, turns on notify-me without a toast, and opens the request dialog. Example: a
     * non-paid user with 5 requests sent today reaches the limit of 5, so the popup shows and
     * nothing else happens.
     */
    private static void sendFriendRequest(final UserProfileActivity activity, View v) {
        if (UserPreferences.isVerified()) {
            if (UserPreferences.isPaidUser()) {
                if (activity.showRequestLimitPopup(25, v, activity)) {
                    return;
                }
            } else if (activity.showRequestLimitPopup(5, v, activity)) {
                return;
            }
            // The counter goes up when the dialog opens, not when onSend fires, so a dialog that
            // is closed without sending still uses one of the day's requests.
            UserPreferences.incrementSentRequestsToday();
            activity.setNotifyMe(true, false);
            ChatRequestDialog chatRequestDialog = new ChatRequestDialog(activity);
            chatRequestDialog.show();
            // The dialog's user is assigned after show(), and the next line reads its firstName to
            // build the prompt; a listener set after show() is still in place before any button
            // can be pressed.
            chatRequestDialog.user = new User(activity.userData);
            String allCapsText = "Add a nice message to help " + chatRequestDialog.user.firstName + " accept your request";
            ((TextView) chatRequestDialog.findViewById(R.id.tv_add_friend_msg)).setText(allCapsText);
            // onSend marks the request as REQUESTED locally and records analytics; onError puts
            // the status back to BLANK and redraws.
            chatRequestDialog.listener = new ChatRequestDialog.ChatRequestListener() {
                @Override public void onSend() {
                    activity.userData.addProperty("chat_status", RequestStatus.REQUESTED.value);
                    activity.updateChatStatus();
                    FenrozaApp.trackEvent("USER_PROFILE", "ADD_FRIEND");
                    FenrozaApp.trackUserAction(activity.getApplicationContext(), "Add Friend");
                    activity.trackEvent("Add_Friend");
                }

                @Override public void onError() {
                    FenrozaApp.showToast(activity, "Something went wrong! Please try again.");
                    activity.userData.addProperty("chat_status", RequestStatus.BLANK.value);
                    activity.updateChatStatus();
                }
            };
        } else {
            Intent intent = new Intent(activity, VerifyAccountActivity.class);
            intent.putExtra("VIEW_TYPE", "VERIFY_ACCOUNT_CHAT_REQUEST");
            intent.putExtra("VIEW_TYPE", "VERIFY_ACCOUNT_CHAT_REQUEST");
            intent.putExtra("USER_NAME", activity.firstName);
            activity.startActivity(intent);
        }
    }

    /**
     * Sends the event with both genders in lower case. A JSON-null gender on the profile becomes
     * an empty string, and the viewer's gender comes from preferences with an empty default.
     * userData must already be loaded.
     */
    private void trackEvent(String eventName) {
        JsonObject relation = userData;
        String gender = "";
        if (!(relation.get("gender") instanceof JsonNull)) {
            gender = relation.get("gender").getAsString();
        }
        HashMap<String, String> eventData = new HashMap<String, String>();
        eventData.put("from_gender", UserPreferences.getSharedPreferences().getString("gender", "").toLowerCase());
        eventData.put("to_gender", gender.toLowerCase());
        eventData.put("screen", "User_Details");
        IxtelinSdk.trackEvent(eventName, eventData);
        FenrozaApp.trackEvent(eventName, eventData);
    }

    /**
     * Hides the dot and removes any earlier presence listener, so a refresh never leaves two
     * listeners on the same path. It then listens only if the viewer allows online status, and
     * always refetches the details.
     */
    private void loadOnlineStatus() {
        final ImageView onlineStatusView = (ImageView) findViewById(R.id.user_online_status_indicator);
        onlineStatusView.setVisibility(View.GONE);
        if (onlineStatusRef != null && onlineStatusListener != null) {
            onlineStatusRef.removeEventListener(onlineStatusListener);
        }
        if (UserPreferences.isShowOnlineStatus()) {
            onlineStatusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://presence-db.example/users/" + userId + "/status");
            onlineStatusListener = new ValueEventListener() {
                @Override public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        // Ignores snapshots from any path other than the current reference, such
                        // as data still arriving for a replaced reference.
                        if (onlineStatusRef.getRef().equals(dataSnapshot.getRef())) {
                            String presenceStatus = dataSnapshot.getValue().toString();
                            // Only the exact string "Online" shows the dot; any other value hides
                            // it.
                            onlineStatusView.setVisibility("Online".equals(presenceStatus) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        onlineStatusView.setVisibility(View.GONE);
                    }
                }

                @Override public void onCancelled(DatabaseError databaseError) {

                }
            };
            onlineStatusRef.addValueEventListener(onlineStatusListener);
        }
        ApiClient.getMainService().getUserDetails(userId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                final JsonObject data = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    // Only the first element of the users array is used; the details call is keyed
                    // by a single id.
                    JsonObject relation = data.getAsJsonArray("users").get(0).getAsJsonObject();
                    userData = relation;
                    // blocked_by is read as a string, and an empty string means no block, which
                    // updateChatStatus and the menu rely on.
                    blockedById = userData.get("blocked_by").getAsString();
                    boolean isChecked = userData.get("notify_me").getAsBoolean();
                    notifyMeLayout.setVisibility(View.VISIBLE);
                    if (isChecked) {
                        notifyMeIcon.setImageResource(R.drawable.notify_users_posts_on);
                    } else {
                        notifyMeIcon.setImageResource(R.drawable.notify_users_posts_off);
                    }
                    relation.get("id").getAsString();
                    String profilePicUrl = relation.get("profile_picture").getAsString();
                    CircularImageView circularImageView = (CircularImageView) findViewById(R.id.activity_user_profile_profile_picture);
                    // The enlarged photo opens only when the picture is not private or the two
                    // users are friends (chat_status APPROVED); otherwise the tap does nothing.
                    circularImageView.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            String chatStatus = userData.get("chat_status").getAsString();
                            if ((!userData.get("is_profile_pic_private").getAsBoolean()
                                    || RequestStatus.APPROVED.value.equals(chatStatus))
                                    && userData != null) {
                                new EnlargedProfilePhotoDialog(UserProfileActivity.this, userData).show();
                            }
                        }
                    });
                    ImageLoader.loadImage(UserProfileActivity.this, profilePicUrl, circularImageView);
                    firstName = relation.get("first_name").getAsString();
                    String userName = firstName + " " + relation.get("last_name").getAsString();
                    TextView userNameView = (TextView) findViewById(R.id.activity_user_profile_user_name);
                    userNameView.setText(userName);
                    isVerified = userData.get("is_verified").getAsBoolean();
                    verifiedTagView.setVisibility(isVerified ? View.VISIBLE : View.GONE);
                    String gender = "";
                    if (!(relation.get("gender") instanceof JsonNull)) {
                        gender = relation.get("gender").getAsString();
                    }
                    // Shortens gender to a letter. For example, female, age 27 gives "F 27, "
                    // followed by the location; any other value or null leaves an empty letter, so
                    // the line starts with a space.
                    if ("male".equals(gender)) {
                        gender = "M";
                    } else if ("female".equals(gender)) {
                        gender = "F";
                    } else {
                        gender = "";
                    }
                    String userDetails = gender + " " + relation.get("age").getAsString() + ", " + relation.get("location").getAsString();
                    TextView userDetailsView = (TextView) findViewById(R.id.activity_user_profile_user_details);
                    userDetailsView.setText(userDetails);

                    // The college line is set only when a college object is present; otherwise the
                    // view keeps its layout text.
                    JsonObject college = relation.getAsJsonObject("college");
                    if (college != null) {
                        TextView collegeDetailsView = (TextView) findViewById(R.id.activity_user_profile_college_details);
                        String collegeDept = relation.get("college_dept").getAsString();
                        String collegeName = college.get("name").getAsString();
                        String collegeDetails;
                        // An empty department leaves just the college name, with no leading comma.
                        if (collegeDept.length() > 0) {
                            collegeDetails = collegeDept + ", " + collegeName;
                        } else {
                            collegeDetails = collegeName;
                        }
                        collegeDetailsView.setText(collegeDetails);
                    }
                    // Negative popularity keeps the credits view hidden; zero and above is shown
                    // as a number.
                    int popularity = relation.get("popularity").getAsInt();
                    TextView creditsView = (TextView) findViewById(R.id.user_credits_count_view);
                    creditsView.setVisibility(View.GONE);
                    if (popularity >= 0) {
                        creditsView.setText(String.valueOf(popularity));
                        creditsView.setVisibility(View.VISIBLE);
                    }
                    EmojiconTextView userStatusView = (EmojiconTextView)findViewById(R.id.activity_user_profile_user_status);
                    String status = relation.get("status").getAsString();
                    // The length check is made before trimming, and the text shown is the trimmed
                    // status.
                    if(status.length()>0) {
                        userStatusView.setVisibility(View.VISIBLE);
                        userStatusView.setText(status.trim());
                    }
                    else{
                        userStatusView.setVisibility(View.GONE);
                    }

                    followerCount = relation.get("number_of_followers").getAsLong();
                    String followingCount = relation.get("number_of_following").getAsString();
                    // Each count opens its list of people.
                    TextView followersView = (TextView) findViewById(R.id.activity_user_profile_followers);
                    followersView.setText(followerCount + " followers");
                    followersView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(UserProfileActivity.this, ListUserFollowerActivity.class).putExtra("argUserID", userId));
                        }
                    });
                    TextView followingView = (TextView) findViewById(R.id.activity_user_profile_following);
                    followingView.setText(followingCount + " following");
                    followingView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(UserProfileActivity.this, ListUserFollowingActivity.class).putExtra("argUserID", userId));
                        }
                    });
                    // Only fragments the pager has already created are updated here; an interests
                    // page created later gets firstName from getItem.
                    if (interestFragment != null) {
                        interestFragment.setUserName(firstName);
                    }
                    if (postsFragment != null) {
                        postsFragment.setUser(new User(relation));

                        //set like(follow) listener
                        postsFragment.setProfileListener(followListener);
                    }

                    // The text fields come formatted from the server, while the *_count integers
                    // are the baselines that followListener and setNotifyMe step up or down.
                    TextView totalThanksView = (TextView) findViewById(R.id.textview_total_thanks);
                    likesView = (TextView) findViewById(R.id.textview_total_likes);
                    favouritesView = (TextView) findViewById(R.id.textview_total_views);
                    String totalThanksText = relation.get("total_thanks").getAsString();
                    totalLikesText = relation.get("total_likes").getAsString();
                    String totalViewsText = relation.get("views").getAsString();
                    totalFavouritesText = relation.get("total_favourites").getAsString();
                    likesCount = relation.get("total_likes_count").getAsInt();
                    favouritesCount = relation.get("total_favourites_count").getAsInt();

                    totalThanksView.setText(totalThanksText);
                    likesView.setText(totalLikesText);
                    favouritesView.setText(totalFavouritesText);
                    // Called only after userData and blockedById are set, because updateChatStatus
                    // reads both.
                    updateChatStatus();
                    // The overflow menu is rebuilt on every successful load; its items are
                    // adjusted at each tap, not here.
                    final ImageView popupMenu = (ImageView) findViewById(R.id.imageview_user_details_menu);
                    final ContextThemeWrapper wrapper = new ContextThemeWrapper(
                            UserProfileActivity.this, R.style.MenuStyle);
                    final PopupMenu menu = new PopupMenu(wrapper, popupMenu);
                    menu.inflate(R.menu.menu_user_details_options);
                    Menu popupMenuItems = menu.getMenu();
                    final MenuItem item = popupMenuItems.findItem(R.id.un_friend);
                    blockMenuItem = popupMenuItems.findItem(R.id.block);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.block:
                                    // Uses the same test as updateChatStatus: blocking is offered
                                    // unless the current user is the blocker. On confirmation
                                    // blockedById becomes the viewer's own id, which switches the
                                    // screen to the block view before the call returns.
                                    if ("".equals(blockedById) || !UserPreferences
                                            .isCurrentUserId(blockedById)) {
                                        YesNoDialog dialog = new YesNoDialog(UserProfileActivity.this) {
                                            @Override public void onYesClicked() {
                                                trackEvent("Block_User");
                                                FenrozaApp.showToast(UserProfileActivity.this,
                                                        "You've blocked " + firstName + "!");
                                                blockedById = UserPreferences.getUserId();
                                                updateChatStatus();
                                                ApiClient.getMainService().blockChat(userId, new Callback<JsonElement>() {
                                                    @Override
                                                    public void success(JsonElement apiResponse, Response response) {
                                                    }

                                                    @Override
                                                    public void failure(RetrofitError error) {
                                                    }
                                                });
                                                this.dismiss();
                                            }

                                            @Override public void onNoClicked() {
                                                this.dismiss();
                                            }
                                        };
                                        dialog.setIconResource(R.drawable.dialog_block_confirmation);
                                        dialog.setTitle("Block " + firstName);
                                        dialog.setMessage("You will not be able to chat with each other." +
                                                " You both will continue to be friends.\n\n" +
                                                " Are you sure you want to block " + firstName);
                                        dialog.show();
                                    } else {
                                        // The current user is the blocker, so this entry unblocks,
                                        // matching the footer action in onCreate.
                                        blockedById = "";
                                        updateChatStatus();
                                        FenrozaApp.showToast(UserProfileActivity.this, "You've unblocked " + firstName + "!");
                                        ApiClient.getMainService().unblockChat(userId, new Callback<JsonElement>() {
                                            @Override
                                            public void success(JsonElement apiResponse, Response response) {
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                            }
                                        });
                                    }
                                    break;
                                case R.id.report:
                                    // The report screen receives the profile and the current block
                                    // owner, so it can tell whether the viewer has blocked this
                                    // user.
                                    Intent resultIntent = new Intent(UserProfileActivity.this, ReportUserActivity.class);
                                    resultIntent.putExtra("user_obj", new User(userData));
                                    resultIntent.putExtra("blocked_by_id", blockedById);
                                    startActivity(resultIntent);
                                    break;
                                case R.id.un_friend:
                                    // Unfriends optimistically: the status drops to BLANK and the
                                    // local conversation for this user's room is removed; a
                                    // rejected reply or a failure restores APPROVED, but the
                                    // removed conversation is not restored.
                                    YesNoDialog dialog = new YesNoDialog(UserProfileActivity.this) {
                                        @Override public void onYesClicked() {
                                            trackEvent("UnFriend");
                                            FenrozaApp.showToast(UserProfileActivity.this,
                                                    "You've unfriended " + firstName + "!");
                                            userData.addProperty("chat_status", RequestStatus.BLANK.value);
                                            updateChatStatus();

                                            String conversationID = TextFormatter.getRoomId(userId);
                                            TextFormatter.removeConversation(conversationID);
                                            ApiClient.getMainService().unfriendUser(userId, new Callback<JsonElement>() {
                                                @Override
                                                public void success(JsonElement apiResponse, Response response) {
                                                    if (!ApiClient.checkStatusPass(apiResponse, response)) {
                                                        FenrozaApp.showToast(UserProfileActivity.this, "Something went wrong. Try again.");
                                                        userData.addProperty("chat_status", RequestStatus.APPROVED.value);
                                                        updateChatStatus();
                                                    }
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    FenrozaApp.showToast(UserProfileActivity.this, "Something went wrong. Try again.");
                                                    userData.addProperty("chat_status", RequestStatus.APPROVED.value);
                                                    updateChatStatus();
                                                }
                                            });
                                            dismiss();
                                        }

                                        @Override public void onNoClicked() {
                                            dismiss();
                                        }
                                    };
                                    dialog.setIconResource(R.drawable.dialog_block_confirmation);
                                    dialog.setTitle("Unfriend " + firstName);
                                    dialog.setMessage("You both will not be able to chat with each other.\n\n" +
                                            " Are you sure you want to remove " + firstName + " as your friend?");
                                    dialog.show();
                                    break;
                            }
                            // Returning false reports the click as not consumed; every action has
                            // already run above.
                            return false;
                        }
                    });

                    // The menu icon shows the selected image while the menu is open and goes back
                    // to normal when it closes.
                    menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override public void onDismiss(PopupMenu menu) {
                            popupMenu.setImageResource(R.drawable.header_menu_normal);
                        }
                    });

                    // Unfriend is visible only between friends (APPROVED), and the block entry's
                    // title follows blockedById, so the menu always reflects state changed since
                    // the last load.
                    popupMenu.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            String currentStatus = userData.get("chat_status").getAsString();
                            if (RequestStatus.APPROVED.value.equals(currentStatus)) {
                                item.setVisible(true);
                            } else {
                                item.setVisible(false);
                            }
                            if ("".equals(blockedById) || !UserPreferences.getUserId()
                                    .equals(blockedById)) {
                                blockMenuItem.setTitle("Block user");
                            } else {
                                blockMenuItem.setTitle("Unblock user");
                            }
                            popupMenu.setImageResource(R.drawable.header_menu_selected);
                            menu.show();
                        }
                    });

                    // The notify-me hint shows at most twice and never when notify_me is already
                    // on. The stored count goes 0 to 1 to 2 and stops at 2. It is increased before
                    // the visibility checks, so an attempt skipped because the footer is hidden
                    // still counts.
                    int isNotifyMeTrainingShown = UserPreferences.getSharedPreferences().getInt(
                            "KEY_USER_NOTIFY_ME_TRAINING", 0);
                    if (isChecked || isNotifyMeTrainingShown >= 2) {
                    } else {
                        UserPreferences.editor.putInt("KEY_USER_NOTIFY_ME_TRAINING",
                                isNotifyMeTrainingShown + 1).commit();
                        NotifyUserPopup notifyUserPopup = new NotifyUserPopup(UserProfileActivity.this, firstName);
                        final View backdrop = findViewById(R.id.backdrop);
                        notifyUserPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // When the popup closes, the backdrop fades from 1 to 0 over 300
                                // ms and is hidden once the animation ends.
                                ObjectAnimator alphaAnimatorIn = ObjectAnimator.ofFloat(backdrop, "alpha", 1f, 0f).setDuration(300);
                                alphaAnimatorIn.setInterpolator(new AccelerateInterpolator());
                                alphaAnimatorIn.addListener(new HideOnAnimationEndListener(backdrop));
                                alphaAnimatorIn.start();
                            }
                        });

                        // The details reply can arrive after the user has left, and a popup must
                        // not be attached to a finishing activity.
                        if (!isFinishing()) {
                            View parent;
                            parent = findViewById(R.id.linearlayout_user_profile_footer);
                            // The popup is anchored to the footer and needs it on screen; the
                            // backdrop fades in over 300 ms as the popup appears at the bottom.
                            if (parent != null && parent.isShown()) {
                                ObjectAnimator alphaAnimatorIn = ObjectAnimator.ofFloat(backdrop, "alpha", 0f, 1f).setDuration(300);
                                alphaAnimatorIn.setInterpolator(new DecelerateInterpolator());
                                alphaAnimatorIn.addListener(new ShowOnAnimationStartListener(backdrop));
                                alphaAnimatorIn.start();
                                notifyUserPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                            }
                        }

                    }

                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    /**
     * Updates the icon and favouritesCount before calling the API, so the change shows at once. A
     * confirmed reply writes notify_me into userData; a rejected reply or a failure sets the icon
     * back, while the count keeps its new value. Example: favouritesCount 7 becomes 8 when turned
     * on and 6 when turned off.
     */
    public void setNotifyMe(Boolean setting, boolean showToast) {
        if (setting) {
            trackEvent("Follow_User");
            notifyMeIcon.setImageResource(R.drawable.notify_users_posts_on);
            favouritesView.setText("" + (++favouritesCount));
            if (showToast)
                FenrozaApp.showMessage(UserProfileActivity.this, "You will get notified every time " + firstName + " posts.");
            ApiClient.getMainService().addToNotifyList(userId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        userData.addProperty("notify_me", true);
                    } else {
                        notifyMeIcon.setImageResource(R.drawable.notify_users_posts_off);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    notifyMeIcon.setImageResource(R.drawable.notify_users_posts_off);
                }
            });
        } else {
            trackEvent("UnFollow_User");
            favouritesView.setText("" + (--favouritesCount));
            notifyMeIcon.setImageResource(R.drawable.notify_users_posts_off);
            ApiClient.getMainService().removeFromNotifyList(userId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        userData.addProperty("notify_me", false);
                    } else {
                        notifyMeIcon.setImageResource(R.drawable.notify_users_posts_on);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    notifyMeIcon.setImageResource(R.drawable.notify_users_posts_on);
                }
            });
        }
    }

    /**
     * Event-bus subscriber: a RefreshUserProfileEvent reruns loadOnlineStatus, which reattaches
     * presence and refetches the details, rebuilding the menu and the header listeners.
     */
    @Subscribe public void setBlockMenuItem(RefreshUserProfileEvent refreshUserProfileEvent) {
        //refresh profile
        loadOnlineStatus();
    }

    /**
     * Callback from the posts fragment; onFollowChanged(true) adds one to the likes count and
     * false subtracts one.
     */
    public interface FollowListener {

        void onFollowChanged(Boolean isFollowing);
    }

    /**
     * Inner adapter that reads the activity's userId and shares its two fragment fields, so a page
     * built here is the same instance a tab click scrolls. The page count comes from the tab-name
     * array.
     */
    final class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Loaded when the adapter is constructed, which happens in onCreate after setContentView,
         * so the resources are available.
         */
        String[] tabNames = getResources().getStringArray(R.array.user_profile_tab_names);

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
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
            Bundle bundle = new Bundle();
            bundle.putString("argUserID", userId);
            // Positions map 0 to interests and 1 to posts; any other position returns null, so the
            // tab-name array should have two entries.
            switch (position) {
                case 1:
                    if (postsFragment == null) {
                        postsFragment = new UserPostsFragment();
                        postsFragment.setArguments(bundle);
                    }
                    return postsFragment;
                case 0:
                    if (interestFragment == null) {
                        interestFragment = new UserProfileInterestFragment();
                        interestFragment.setArguments(bundle);
                        // The profile may have loaded before the pager asked for its pages.
                        interestFragment.setUserName(firstName);
                    }
                    return interestFragment;
            }
            return null;
        }
    }

    /**
     * Returns true and shows a popup when today's sent count has reached maxRequest, which makes
     * the caller stop. With max 5 and 5 sent, the popup offers the higher limit of 25; any other
     * max, such as 25, says to try tomorrow and hides the popup's button.
     */
    private boolean showRequestLimitPopup(int maxRequest, View anchor, Context con) {
        if (UserPreferences.getSentRequestsToday() >= maxRequest) {
            knowMorePopup = new KnowMorePopup(anchor.getContext(), "Chat_Request");
            if (maxRequest == 5) {
                FenrozaApp.trackEvent("KNOW MORE POPUP", "FRIEND REQUEST 5");
                knowMorePopup.setTitle("Out of friend requests for the day");
                knowMorePopup.setMessage("Don't lose out. Send up to 25 friend requests with Voyage+");
                knowMorePopup.showBelowAnchor(anchor, con);
            } else {
                FenrozaApp.trackEvent("KNOW MORE POPUP", "FRIEND REQUEST 25");
                knowMorePopup.setTitle("Out of Friend Requests!");
                knowMorePopup.setMessage("Please try again tomorrow");
                knowMorePopup.tvButton.setVisibility(View.GONE);
                knowMorePopup.showBelowAnchor(anchor, con);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Back first closes an open request-limit popup; only when none is showing does the normal
     * back action leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (knowMorePopup != null && knowMorePopup.isShowing()) {
            knowMorePopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }
}
