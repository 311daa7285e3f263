/*
 * Hosts the app's main screen, in which a footer of four tab items drives a ViewPager of prebuilt
 * tab views for the home feed, people discovery, notifications and messages. onCreate builds the
 * pages and footer items into index-aligned arrays, picks the start tab from the launch intent,
 * and starts background requests that cache topics, credits and user data in preferences. onResume
 * restores shared onboarding state and recomputes the flags for the link card and the review card.
 * Every tab switch goes through selectTab, which restyles the header and status bar, marks the
 * footer item and updates currentTab, the field that the back-press and scroll-to-top handlers
 * read. Event-bus subscribers pass app events to the matching tab and show fading count badges
 * above the footer.
 */
package com.fenroza.app.features.tabscreen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.AuthPassEvent;
import com.fenroza.app.ChatRequestEvent;
import com.fenroza.app.CityChangeEvent;
import com.fenroza.app.CreatePostPopup;
import com.fenroza.app.DiscoverPeopleTab;
import com.fenroza.app.FeedTabsPagerAdapter;
import com.fenroza.app.FlagCounter;
import com.fenroza.app.HomeTabView;
import com.fenroza.app.UnseenCountEvent;
import com.fenroza.app.InvalidSessionEvent;
import com.fenroza.app.LatLngHolder;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.LogoutEvent;
import com.fenroza.app.MessageDialog;
import com.fenroza.app.MessageSummaryTab;
import com.fenroza.app.NavigationIntents;
import com.fenroza.app.NewUpdateEvent;
import com.fenroza.app.NotificationsTab;
import com.fenroza.app.OnboardingState;
import com.fenroza.app.PlaceEvent;
import com.fenroza.app.PostType;
import com.fenroza.app.ProfilePicUpdateEvent;
import com.fenroza.app.ReviewConfig;
import com.fenroza.app.SuggestionHolder;
import com.fenroza.app.TabView;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.VolumeChecker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenroza.app.application.FenrozaApp;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.custom.widgets.ThreeSwitch;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.onboarding.FenrozaIntroActivity;
import com.fenroza.app.features.meetups.AskRecomendationActivity;
import com.fenroza.app.features.meetups.CreateMeetupActivity;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import android.support.v4.view.PagerAdapter;
import com.fenroza.app.service.GcmService;
import com.fenroza.app.service.StoreTabImagesService;
import com.fenroza.app.service.TopicsSyncService;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Positions 0 to 3 of tabPages, tabItems and the pager always mean Home, Discover, Notification
 * and Friends, in that order. getCurrentTab, selectTab, the adapter and the subscribers all index
 * by these fixed positions, so a new tab must be added to every one of them at the same position.
 */
public class TabScreenActivity extends LocationHeaderActivity implements View.OnClickListener {

  /**
   * Static flag read by selectTab. While it is true, every tab switch hides the preference dot
   * both in this layout and inside the home tab view.
   */
  public static boolean showPreferenceDot;
  public AppBarLayout appBarLayout;
  public TabScreenHeaderBar headerBar;
  TabView[] tabPages;
  TabView currentTab;
  TabItemView[] tabItems;
  private TabPagerAdapter pagerAdapter;
  private ViewPager viewPager;
  private View footerNavBar;
  private ImageView createPostButton;
  private View backdrop;
  private float footerContentHeight;
  /**
   * True only when the launch intent carries app_start_flag set to true. It gates the
   * session-count work in onCreate.
   */
  private boolean isAppStart = false;
  /**
   * Set by an unhandled back press and cleared 3 seconds later. A second unhandled press while it
   * is still set sends the task to the background.
   */
  private boolean backPressedOnce = false;
  /**
   * When this is set before Discover is selected, selectTab resets the people filter to its
   * defaults, provided the date-of-birth check passes. It then clears the flag in either case.
   */
  public boolean resetPeopleFilter;
  /**
   * Main-thread handler created in onCreate. It runs the delayed badge fade-ins, the 5-second
   * badge hides and the 500 ms tab-dot clears.
   */
  Handler handler;
  /**
   * Floating count bubble placed above the Notification footer item. It is inflated without a
   * parent, added to content_view and starts INVISIBLE until an unseen-count event fades it in.
   */
  View notifCountView;
  TextView notifCountText;
  /**
   * The Friends-tab counterpart of notifCountView. showMessageBadge fades it in with a "N new"
   * label.
   */
  private View msgNotifView;
  private TextView msgNotifText;
  private ReviewConfig remoteConfig;
  private ImageView headerShadow;

  /**
   * Taken from the NEW_USER_FLAG extra. Together with a session count of 1 and a false
   * showFooterTabsFirstSession, it hides the footer for a delay in onCreate.
   */
  private boolean isNewUser = false;
  HomeTabView homeTab;
  DiscoverPeopleTab discoverTab;
  NotificationsTab notificationTab;
  MessageSummaryTab friendsTab;
  boolean hasSetupTabs = false;

  /**
   * Defaults to true. Only a stored false hides the footer during a new user's first session, and
   * the delayed reveal in onCreate writes true back so later launches show the footer at once.
   */
  boolean showFooterTabsFirstSession = true;

  /**
   * The arrays are sized 4, one slot per tab. The preference is read at construction time, before
   * onCreate, so UserPreferences must already hand out its SharedPreferences by then.
   */
  public TabScreenActivity() {
    tabItems = new TabItemView[4];
    tabPages = new TabView[4];
    showFooterTabsFirstSession = UserPreferences.getSharedPreferences()
        .getBoolean("KEY_SHOW_FOOTER_TABS_IN_FIRST_SESSION", true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the screen is opened from a notification, this clears the stored active-message-push
    // flag and cancels that notification, so the tray does not keep a message alert the user has
    // already tapped through.
    if (launchedFromNotification) {
      UserPreferences.editor.putBoolean("KEY_HAS_ACTIVE_MESSAGE_PUSH_NOTIF", false);
      UserPreferences.editor.commit();
      GcmService.cancelMessagePushNotif(this);
    }

    handler = new Handler();
    // Both extras are optional. An app_start_flag of true also marks the user as logged in, and a
    // missing key leaves isAppStart false.
    if (getIntent().getExtras() != null) {

      if (getIntent().getExtras().get("app_start_flag") != null) {
        isAppStart = getIntent().getExtras().getBoolean("app_start_flag");

        if (isAppStart) {
          UserPreferences.markLoggedIn();
        }
      }

      if (getIntent().getExtras().containsKey("NEW_USER_FLAG")) {
        isNewUser = getIntent().getExtras().getBoolean("NEW_USER_FLAG");
      }
    }

    HashMap<String, Object> settings = UserPreferences.getRateAppSettings();
    Long sessionCount = UserPreferences.getSessionCount();
    boolean isRated = (boolean) settings.get("key_is_app_rated");
    int firstSession = (int) settings.get("key_first_request_rate_app_session");
    int frequency = (int) settings.get("key_request_rate_app_frequency");
    // On an app start, session 1 refreshes the stored user data from the server and session 2
    // tracks the activate event. Other session counts do nothing here, and request failures are
    // ignored.
    if (isAppStart) {
      if (sessionCount == 1) {
        ApiClient.getMainService().getUserData(176, new Callback() {
          @Override
          public void success(Object o, Response response) {
            JsonElement apiResponse = (JsonElement) o;

            if (ApiClient.checkStatusPass(apiResponse, response)) {
              UserPreferences.saveUserData(apiResponse);
            }
          }

          @Override
          public void failure(RetrofitError retrofitError) {

          }
        });
      }

      if (sessionCount == 2) {
        FenrozaApp.trackEvent("fb_mobile_activate_app");
      }
    }

    // Filled inside the callback, then handed whole to TopicsSyncService, so the service receives
    // every topic from this response.
    final List<Topic> topicList = new ArrayList<>();
    ApiClient.getMainService().getTopics(new Callback() {
      @Override
      public void success(Object o, Response response) {
        final JsonObject resp = ((JsonElement) o).getAsJsonObject();
        final JsonArray data = resp.getAsJsonArray("topics");

        List<String> topicIds = new ArrayList<>();
        // Each entry of the "topics" array becomes a Topic. Its id is collected in parallel for
        // the default filter.
        for (int i = 0; i < data.size(); i++) {
          JsonObject topicObj = (JsonObject) data.get(i);

          Topic t = new Topic(topicObj);
          topicList.add(t);
          topicIds.add(t.id);
        }

        SharedPreferences prefs = UserPreferences.getSharedPreferences();
        // All topic ids become the topic filter only when no filter string has ever been saved. An
        // existing saved filter, including one the user narrowed, is left untouched.
        if (prefs.getString("key_filter_topic_ids", null) == null) {
          UserPreferences.saveFilterTopicIds(topicIds);
        }

        // The sync service is started with the action action_update_following and the full topic
        // list under topics_all.
        Intent intent = new Intent(getApplicationContext(), TopicsSyncService.class);
        intent.setAction("action_update_following");
        intent.putParcelableArrayListExtra("topics_all", (ArrayList<? extends Parcelable>) topicList);
        startService(intent);
      }

      @Override
      public void failure(RetrofitError error) {

      }
    });
    setContentView(R.layout.activity_tab_screen);

    // Views are looked up only after setContentView, so every findViewById below depends on that
    // call running first.
    viewPager = (ViewPager) findViewById(R.id.view_pager);
    // keeps all tab pages in memory when the current page changes
    viewPager.setOffscreenPageLimit(4);
    headerShadow = (ImageView) findViewById(R.id.iv_header_shadow);
    headerBar = (TabScreenHeaderBar) findViewById(R.id.header_bar);
    footerNavBar = findViewById(R.id.footer_nav_bar);
    createPostButton = (ImageView) findViewById(R.id.create_post_button);
    createPostButton.setOnClickListener(this);
    backdrop = findViewById(R.id.backdrop);
    footerContentHeight = getResources().getDimension(R.dimen.footer_layout_content_height);
    // Read in onResume to decide whether the review card is shown.
    remoteConfig = new ReviewConfig();

    // notification count view
    notifCountView = LayoutInflater.from(this).inflate(R.layout.notification_count_view, null);
    notifCountText = (TextView) notifCountView.findViewById(R.id.notif_count_text);
    // These views were inflated without a parent, so they get explicit WRAP_CONTENT params here
    // before being added to content_view further down.
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    notifCountView.setLayoutParams(lp);
    notifCountView.setVisibility(View.INVISIBLE);

    // message notif view
    msgNotifView = LayoutInflater.from(this).inflate(R.layout.msg_notif_view, null);
    msgNotifText = (TextView) msgNotifView.findViewById(R.id.notif_count_text);
    ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    msgNotifView.setLayoutParams(lp2);
    msgNotifView.setVisibility(View.INVISIBLE);

    // Each tab view is built with this activity. The assignment order into tabPages defines which
    // pager position shows which tab.
    homeTab = new HomeTabView(this);
    discoverTab = new DiscoverPeopleTab(this);
    notificationTab = new NotificationsTab(this);
    friendsTab = new MessageSummaryTab(this);

    tabPages[0] = homeTab;
    tabPages[1] = discoverTab;
    tabPages[2] = notificationTab;
    tabPages[3] = friendsTab;

    TabItemView homeTabItem = (TabItemView) findViewById(R.id.tab_home);
    TabItemView discoverTabItem = (TabItemView) findViewById(R.id.tab_discover);
    TabItemView notificationsTabItem = (TabItemView) findViewById(R.id.tab_notifications);
    TabItemView friendsTabItem = (TabItemView) findViewById(R.id.tab_friends);

    // Each footer item is told which Tab it stands for, and onClick reads that Tab back through
    // getTabItem.
    homeTabItem.setTab(TabItemView.Tab.Home);
    discoverTabItem.setTab(TabItemView.Tab.Discover);
    notificationsTabItem.setTab(TabItemView.Tab.Notification);
    friendsTabItem.setTab(TabItemView.Tab.Friends);

    tabItems[0] = homeTabItem;
    tabItems[1] = discoverTabItem;
    tabItems[2] = notificationsTabItem;
    tabItems[3] = friendsTabItem;

    // The pager has no adapter yet, so its current item is still 0 and this sets the Home label.
    // The selectTab call below then sets the real title.
    headerBar.setHeaderTitle(getCurrentTab().item.label);
    pagerAdapter = new TabPagerAdapter();
    viewPager.setAdapter(pagerAdapter);

    // keyWhichTab values 1, 2 and 3 pick Discover, Notification and Friends. A value of 0, a
    // missing extra or any other number falls through the default branch to Home.
    int whichTab = 0;

    if (getIntent().getExtras() != null) {
      whichTab = getIntent().getExtras().getInt("keyWhichTab", 0);
    }

    switch (whichTab) {
      default:
        selectTab(TabItemView.Tab.Home);
        break;

      case 1:
        selectTab(TabItemView.Tab.Discover);
        break;

      case 2:
        selectTab(TabItemView.Tab.Notification);
        break;

      case 3:
        selectTab(TabItemView.Tab.Friends);
        break;

    }

    homeTabItem.setOnClickListener(this);
    discoverTabItem.setOnClickListener(this);
    notificationsTabItem.setOnClickListener(this);
    friendsTabItem.setOnClickListener(this);

    // Both badges are added after the layout's existing children, so they draw above the footer
    // and pager.
    ViewGroup contentView = (ViewGroup) findViewById(R.id.content_view);
    contentView.addView(notifCountView);
    contentView.addView(msgNotifView);

    // Posted so that it runs after layout, once the tab items have real x positions and widths.
    contentView.post(new Runnable() {
      @Override
      public void run() {
        // The midpoint of the left edges of tabs 2 and 3 is the centre of tab 2 when the tabs are
        // equal in width. For example, tabs at x 540 and 810 give w 1350, and a 100 px bubble gets
        // x = 625, which puts its centre at 675, the middle of a 270 px tab.
        float w = tabItems[2].getX() + tabItems[3].getX();
        float x = (w - notifCountView.getWidth()) / 2;

        notifCountView.setX(x);
        notifCountView.setY(footerNavBar.getY() - notifCountView.getHeight() * .85f);

        // positioning messages notification view
        float x2 = tabItems[3].getX() + (tabItems[3].getWidth() - msgNotifView.getWidth()) / 2;
        msgNotifView.setX(x2);
        msgNotifView.setY(footerNavBar.getY() - notifCountView.getHeight() * .85f);
      }
    });

    headerBar.setOnClickListener(this);
    // On a passing response, each of the eight credit amounts is read as an int and stored under
    // its own key, and all of them are committed in a single write. A failed request leaves the
    // previously stored values in place.
    ApiClient.getMainService().getCredits(new Callback() {
      @Override
      public void success(Object o, Response response) {
        JsonElement apiResponse = (JsonElement) o;

        if (ApiClient.checkStatusPass(apiResponse, response)) {
          JsonObject data = apiResponse.getAsJsonObject();

          int signUpCredit = data.get("sign_up").getAsInt();
          int activeUserCredit = data.get("active_user").getAsInt();
          int dailyActiveCredit = data.get("daily_active").getAsInt();
          int likeCredit = data.get("like").getAsInt();
          int inviteFriendCredit = data.get("invite_friend").getAsInt();
          int chatRequestCredit = data.get("chat_request").getAsInt();
          int createMeetupCredit = data.get("create_meetup").getAsInt();
          int joinMeetupCredit = data.get("join_meetup").getAsInt();

          UserPreferences.editor.putInt("KEY_SIGN_UP_CREDITS",
              signUpCredit);
          UserPreferences.editor.putInt("KEY_ACTIVE_USER_CREDITS",
              activeUserCredit);
          UserPreferences.editor.putInt("KEY_DAILY_ACTIVE_CREDITS",
              dailyActiveCredit);
          UserPreferences.editor.putInt("KEY_LIKE_CREDITS",
              likeCredit);
          UserPreferences.editor.putInt("KEY_INVITE_FREIND_CREDITS",
              inviteFriendCredit);
          UserPreferences.editor.putInt("KEY_CHAT_REQUEST_CREDIT",
              chatRequestCredit);
          UserPreferences.editor.putInt("KEY_CREATE_MEETUP_CREDITS",
              createMeetupCredit);
          UserPreferences.editor.putInt("KEY_JOIN_MEETUP_CREDITS",
              joinMeetupCredit);
          UserPreferences.editor.commit();
        }
      }

      @Override
      public void failure(RetrofitError retrofitError) {

      }
    });

    ApiClient.markMessagesReceived();
    // Posting defers the unseen-notification refresh to a later pass of the main thread instead of
    // running it inline in onCreate.
    headerBar.post(new Runnable() {
      @Override
      public void run() {
        ApiClient.refreshUnseenNotifications();
      }
    });

    this.requestLocation(false);

    // code to hide footer tabs menu on first session
    if (isNewUser && !showFooterTabsFirstSession && UserPreferences.getSessionCount() == 1) {
      findViewById(R.id.ll_footer_tabs).setVisibility(View.GONE);
      findViewById(R.id.create_post_button).setVisibility(View.GONE);
      // The timer preference is in seconds and defaults to 40, which gives 40,000 ms.
      int delayTime = UserPreferences.getSharedPreferences().getInt("KEY_HIDE_FOOTER_TABS_TIMER", 40) * 1000;

      // set layout params to remove the 48 dp blank space because of footer menu
      View v = findViewById(R.id.view_pager);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
      // A zero bottom margin lets the pager fill the space the hidden footer would take.
      layoutParams.setMargins(0, 0, 0, 0);
      v.setLayoutParams(layoutParams);
      final TabScreenActivity activity = this;
      v.postDelayed(new Runnable() {
        @Override
        public void run() {
            // set shared preference
            UserPreferences.editor.putBoolean("KEY_SHOW_FOOTER_TABS_IN_FIRST_SESSION", true).commit();
            // show footer tabs
            final View ftt = findViewById(R.id.ll_footer_tabs);
            Animation bottomUp = AnimationUtils.loadAnimation(activity,
                    R.anim.bottom_up);
            bottomUp.setDuration(500);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {

              }

              @Override
              public void onAnimationEnd(Animation animation) {
                View v = findViewById(R.id.view_pager);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

                // Converts 48 dp to pixels. At a density of 2.0 this gives 96 px. It is applied
                // only when the slide-up ends, so the pager shrinks once the footer is in place.
                float px = 48 * metrics.density;
                layoutParams.setMargins(0, 0, 0, (int) px);
                v.setLayoutParams(layoutParams);
              }

              @Override
              public void onAnimationRepeat(Animation animation) {

              }
            });

            // The same bottom_up animation, at 500 ms, is run on both the footer and the
            // create-post button so that they rise together.
            ftt.startAnimation(bottomUp);
            findViewById(R.id.create_post_button).startAnimation(bottomUp);
            findViewById(R.id.create_post_button).setVisibility(View.VISIBLE);
          ftt.setVisibility(View.VISIBLE);
        }
      }, delayTime);
    } else {
      findViewById(R.id.ll_footer_tabs).setVisibility(View.VISIBLE);
      findViewById(R.id.create_post_button).setVisibility(View.VISIBLE);
    }

    // Taken after the tab views are built, so it holds the home tab's app bar.
    appBarLayout = homeTab.getAppBarLayout();

  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Each tab view is detached after the activity's own teardown. remoteConfig is cleared last.
    homeTab.onDetach();
    discoverTab.onDetach();
    notificationTab.onDetach();
    friendsTab.onDetach();
    remoteConfig = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 99 switches to the Friends tab only when the result is RESULT_OK and the
    // returned data carries a true "friends" extra.
    if (requestCode == 99 && resultCode == RESULT_OK) {
      if (data != null) {

        if (data.getBooleanExtra("friends", false)) {
          selectTab(TabItemView.Tab.Friends);
        }
      }
    }

  }

  @Override
  public void onBackPressed() {
    // The current tab gets the first chance to consume the press. Only when it returns false does
    // the double-press-to-exit logic run.
    if (!currentTab.onBackPressed()) {
      final Toast okExitMsg = Toast.makeText(this, R.string.doubleback_exit_message, Toast.LENGTH_SHORT);

      // A second press within 3 seconds of the first moves the task to the background instead of
      // finishing the activity.
      if (backPressedOnce) {
        okExitMsg.cancel();
        moveTaskToBack(true);
      }

      backPressedOnce = true;
      okExitMsg.show();
      // Each unhandled press posts its own reset, which clears the flag 3 seconds after that
      // press.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          backPressedOnce = false;
        }
      }, 3 * 1000);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that later getIntent calls see this one and not the original
    // launch intent.
    setIntent(intent);

    int whichTab = 0;

    if (intent != null) {

      if (intent.getExtras() != null) {

        // The field changes only when the key is present. An intent without the key keeps whatever
        // value the previous intent set.
        if (intent.getExtras().containsKey("launched_from_notification")) {
          launchedFromNotification = intent.getExtras().getBoolean("launched_from_notification");
        }

        if (intent.getExtras().containsKey("keyWhichTab")) {
          whichTab = intent.getExtras().getInt("keyWhichTab", 0);
        }
      }

      switch (whichTab) {
        default:
          selectTab(TabItemView.Tab.Home);
          break;

        case 1:
          String peopleId;

          // Copies the person id and distance into the Discover tab's search fields. Any exception
          // while doing so leaves those fields as they were, and Discover is still selected.
          try {
            peopleId = intent.getExtras().getString("ARG_PEOPLE_TO_MEET_ID");
            String distance = intent.getExtras().getString("DISTANCE");
            DiscoverPeopleTab discoverTab = (DiscoverPeopleTab) tabPages[1];
            discoverTab.searchQuery = peopleId;
            discoverTab.searchSource = distance;
          } catch (Exception e) {

          }

          selectTab(TabItemView.Tab.Discover);
          break;

        case 2:
          // Opening the Notification tab from a notification clears the general push flag and
          // cancels that notification. Case 3 does the same for the message notification.
          if (launchedFromNotification) {
            UserPreferences.editor.putBoolean("KEY_HAS_ACTIVE_PUSH_NOTIF", false);
            UserPreferences.editor.commit();
            GcmService.cancelPushNotif(this);
          }
          selectTab(TabItemView.Tab.Notification);
          break;

        case 3:
          if (launchedFromNotification) {
            UserPreferences.editor.putBoolean("KEY_HAS_ACTIVE_MESSAGE_PUSH_NOTIF", false);
            UserPreferences.editor.commit();
            GcmService.cancelMessagePushNotif(this);
          }

          selectTab(TabItemView.Tab.Friends);
          break;
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Calls onTabSelected on the page the pager currently shows, so the visible tab refreshes each
    // time the screen resumes.
    this.tabPages[this.viewPager.getCurrentItem()].onTabSelected();


    // Restores the logged-in user from the JSON stored in preferences when the in-memory copy is
    // gone. If nothing is stored, the value stays null.
    if (OnboardingState.currentUser == null) {

      String userStr = UserPreferences.getSharedPreferences().getString("KEY_LOGGED_USER_JSON", null);

      if (userStr != null) {
        JsonParser parser = new JsonParser();
        JsonElement parsed = parser.parse(userStr);
        OnboardingState.currentUser = new User(parsed.getAsJsonObject());
      }
    }

    // When the in-memory topics are missing, the cached JSON is loaded first so that there is data
    // at once. A server fetch then replaces both the in-memory copy and the cache when it
    // succeeds.
    if (OnboardingState.selectedTopics == null) {
      String topicsJson = UserPreferences.getSharedPreferences().getString("KEY_CREATE_POST_TOPICS_JSON", null);

      if (topicsJson != null) {
        JsonParser parser = new JsonParser();
        OnboardingState.selectedTopics = parser.parse(topicsJson).getAsJsonArray();
      }

      ApiClient.getMainService().getCreatePostTopics(new Callback() {
        @Override
        public void success(Object o, Response response) {
          JsonElement apiResponse = (JsonElement) o;

          if (ApiClient.checkStatusPass(apiResponse, response)) {
            JsonObject data = apiResponse.getAsJsonObject();
            OnboardingState.selectedTopics = data.getAsJsonArray("topics");

            Gson ser = new Gson();
            UserPreferences.editor.putString("KEY_CREATE_POST_TOPICS_JSON", ser.toJson(OnboardingState.selectedTopics));
            UserPreferences.editor.commit();
          }
        }

        @Override
        public void failure(RetrofitError retrofitError) {

        }
      });
    }

    // Follows the same cache-then-fetch pattern for people_to_meet. The preference tabs are
    // refreshed after each load, and when the data is already in memory they are only refreshed.
    if (OnboardingState.pendingTopics == null) {
      String topicsJson = UserPreferences.getSharedPreferences().getString("KEY_MY_PREF_LIST_JSON", null);

      if (topicsJson != null) {
        JsonParser parser = new JsonParser();
        OnboardingState.pendingTopics = parser.parse(topicsJson).getAsJsonArray();
        HomeTabView.refreshPreferenceTabs();
      }

      ApiClient.getMainService().getPeopleToMeet(new Callback() {
        @Override
        public void success(Object o, Response response) {
          JsonElement apiResponse = (JsonElement) o;

          if (ApiClient.checkStatusPass(apiResponse, response)) {
            JsonObject data = apiResponse.getAsJsonObject();
            OnboardingState.pendingTopics = data.getAsJsonArray("people_to_meet");

            HomeTabView.refreshPreferenceTabs();

            Gson ser = new Gson();
            UserPreferences.editor.putString("KEY_MY_PREF_LIST_JSON", ser.toJson(OnboardingState.pendingTopics));
            UserPreferences.editor.commit();

            // storing other user profile pictures list for later use
            ArrayList<SuggestionToMeet> preferenceList = new ArrayList<>();
            // Tab images are handed to StoreTabImagesService only while the synced flag is false
            // and OnboardingState.otherProfilePictures.size() is positive.
            if (!UserPreferences.getSharedPreferences().getBoolean("KEY_ARE_TAB_IMAGES_SYNCED", false) &&
                OnboardingState.pendingTopics != null && OnboardingState.otherProfilePictures.size() > 0) {
              JsonArray topics = OnboardingState.pendingTopics;
              for (int i = 0; i < topics.size(); i++) {
                JsonObject topicObj = (JsonObject) topics.get(i);
                // Each entry of people_to_meet becomes a SuggestionToMeet, and the whole list is
                // handed to StoreTabImagesService in the preferenceList extra.
                SuggestionToMeet topic = new SuggestionToMeet(topicObj);
                preferenceList.add(topic);
              }

              Intent mIntent = new Intent(TabScreenActivity.this, StoreTabImagesService.class);
              mIntent.putParcelableArrayListExtra("preferenceList", preferenceList);
              startService(mIntent);
            }
          }
        }

        @Override
        public void failure(RetrofitError retrofitError) {

        }
      });
    } else {
      HomeTabView.refreshPreferenceTabs();
    }


    // The "OnBoarded" event is tracked once, and the intro greets the new user that one time. The
    // flag is committed before tracking, so later resumes skip it.
    if (!UserPreferences.isOnboardedRove()) {
      UserPreferences.editor.putBoolean("is_onboarded_rove", true).commit();
      FenrozaApp.trackEvent("OnBoarded");
      startActivity(new Intent(this, FenrozaIntroActivity.class));
    }

    // Queued tracking events are flushed on every resume, and the volume check runs with this
    // activity.
    FenrozaApp.flushEvents();
    VolumeChecker.isVolumeOn(this);

    remoteConfig.getString("show_default_create_post");
    // content holds the text of the first clipboard item. It stays empty when there is no clip,
    // the clip has no items or the first item has no text.
    String content = "";
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    ClipData clipData = clipboard.getPrimaryClip();
    if (clipData != null && clipData.getItemCount() > 0) {
      CharSequence text = clipData.getItemAt(0).getText();
      if (text != null) {
        content = clipData.getItemAt(0).getText().toString();
      }
    }

    // The link card is shown only when the clipboard holds a URL that differs from the last URL a
    // card was shown for and this is not session 1. A copied URL therefore shows the card on the
    // next resume but not again while it remains the last one shown.
    String lastKnownLink = TextFormatter.containsUrl(content) ? TextFormatter.extractUrl(content) : "";
    String lastSeenLink = (String) AppPreferences.get("KEY_LAST_POST_FROM_LINK", "STRING");

    boolean showCreatePostFromLinkCard = !lastKnownLink.isEmpty() && !lastKnownLink.equals(lastSeenLink) && UserPreferences.getSessionCount() != 1;
    AppPreferences.put("KEY_SHOW_POST_FROM_LINK", showCreatePostFromLinkCard, "BOOLEAN");

    if (showCreatePostFromLinkCard) {
      AppPreferences.put("KEY_LAST_POST_FROM_LINK", lastKnownLink, "STRING");
    }

    // The review card is considered only when the remote value equals the exact string "true" and
    // the stored rated flag is false.
    boolean rateCardValue = remoteConfig.getString(ReviewConfig.showReviewCardKey).equals("true") && !(boolean) AppPreferences.get("KEY_IS_APP_RATED", "BOOLEAN");

    boolean showReviewCard = false;
    if (rateCardValue) {
      Integer showReviewOnSessionCountKey = Integer.valueOf(remoteConfig.getString(ReviewConfig.showReviewOnSessionCountKey));
      Integer dontShowOnSessionCount = Integer.valueOf(remoteConfig.getString(ReviewConfig.dontShowReviewOnSessionKey));

      // For example, with a show-from session of 5 and a skip session of 7, sessions 4 and 7 give
      // false while sessions 5, 6 and 8 give true. The result is stored as KEY_SHOW_REVIEW_CARD.
      showReviewCard = UserPreferences.getSessionCount() >= showReviewOnSessionCountKey &&
          UserPreferences.getSessionCount().intValue() != dontShowOnSessionCount.intValue();
    }

    AppPreferences.put("KEY_SHOW_REVIEW_CARD", showReviewCard, "BOOLEAN");
  }

  @Override
  public void onClick(View v) {

    // Tapping the footer item of another tab switches to it and tracks the tab label in upper
    // case. Tapping the item of the tab already shown scrolls that tab to the top.
    if (v instanceof TabItemView) {
      TabItemView.Tab tab = ((TabItemView) v).getTabItem();

      if (tab != getCurrentTab()) {
        this.selectTab(tab);
        FenrozaApp.trackEvent("FOOTER_TABS", tab.item.label.toUpperCase());
      } else {
        currentTab.onScrollToTop();
      }
    } else {
      // The create-post button tracks two events and opens the popup with the entry point
      // "CreatePostPopup". A tap on the header bar scrolls the current tab to the top.
      switch (v.getId()) {
        case R.id.create_post_button:
          FenrozaApp.trackEvent("FOOTER_TABS", "CREATE_POST");
          FenrozaApp.trackEvent("Create Post Plus Icon");
          this.showCreatePostPopup("CreatePostPopup");
          break;
        case R.id.header_bar:
          this.currentTab.onScrollToTop();
          break;
      }
    }
  }

  /**
   * Fades the backdrop's alpha from 0 to 1 or from 1 to 0 over 400 ms. It becomes visible at the
   * start of a fade-in and is set to GONE only at the end of a fade-out, so it stays visible for
   * the whole animation either way.
   */
  protected final void animateBackdrop(final boolean show) {
    ObjectAnimator animator = ObjectAnimator.ofFloat(backdrop, "alpha", show ? 0f : 1f, show ? 1f : 0f);
    animator.setDuration(400);
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        if (show) {
          backdrop.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (!show) {
          backdrop.setVisibility(View.GONE);
        }
      }

      @Override
      public void onAnimationCancel(Animator animator) {

      }

      @Override
      public void onAnimationRepeat(Animator animator) {

      }
    });
    animator.start();
  }

  /**
   * Maps the pager position back to a Tab. Positions 0 to 2 map directly, and any other position,
   * 3 included, maps to Friends.
   */
  private TabItemView.Tab getCurrentTab() {
    switch (this.viewPager.getCurrentItem()) {
      case 0:
        return TabItemView.Tab.Home;
      case 1:
        return TabItemView.Tab.Discover;
      case 2:
        return TabItemView.Tab.Notification;
      default:
        return TabItemView.Tab.Friends;
    }
  }

  /**
   * The Friends footer dot is updated only while another tab is shown, and a count of 0 hides it.
   * The badge fades in over 500 ms with the text "N new", centred over tab 3, and is then hidden 5
   * seconds after the fade-in ends.
   */
  public final void showMessageBadge(final int count) {

    if (getCurrentTab() != TabItemView.Tab.Friends) {
      tabItems[3].setDotVisible(count > 0);
    }

    ObjectAnimator animator = ObjectAnimator.ofFloat(msgNotifView, "alpha", 0f, 1f).setDuration(500);

    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
        // initializing UI with notification content
        msgNotifText.setText(String.valueOf(count) + " new");
        msgNotifView.setVisibility(View.VISIBLE);
        msgNotifView.setX(tabItems[3].getX() + (tabItems[3].getWidth() - msgNotifView.getWidth()) / 2);
        msgNotifView.setY(footerNavBar.getY() - notifCountView.getHeight() * .85f);
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // runnable to hide the notification after 5 sec
        handler.postDelayed(hideMsgNotifRunnable, 5000);
      }

      @Override
      public void onAnimationCancel(Animator animator) {

      }

      @Override
      public void onAnimationRepeat(Animator animator) {

      }
    });

    // Removes any pending hide before the fade-in starts, so an earlier badge's timer cannot hide
    // the new badge early.
    handler.removeCallbacks(hideMsgNotifRunnable);
    animator.start();

  }

  /**
   * Fades the count bubble out over 500 ms, then blanks its text and makes it INVISIBLE. If the
   * fade is cancelled, alpha goes back to 1.
   */
  Runnable hideNotifCountRunnable = new Runnable() {
    @Override
    public void run() {
      ObjectAnimator animator = ObjectAnimator.ofFloat(notifCountView, "alpha", 1.0f, 0.0f).setDuration(500);
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
          notifCountText.setText(" ");
          notifCountView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
          notifCountView.setAlpha(1.0f);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
      });
      animator.start();
    }
  };

  /**
   * Does the same fade-out for the message badge.
   */
  Runnable hideMsgNotifRunnable = new Runnable() {
    @Override
    public void run() {
      ObjectAnimator animator = ObjectAnimator.ofFloat(msgNotifView, "alpha", 1.0f, 0.0f).setDuration(500);
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
          msgNotifText.setText(" ");
          msgNotifView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
          msgNotifView.setAlpha(1.0f);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
      });
      animator.start();
    }
  };


  /**
   * Sets the Analytics screen-name field "&cd" on the app's shared tracker and then sends a
   * screen-view hit. The name also stays set on that tracker for any later hits.
   */
  private void trackScreen(String screenName) {
    Tracker t = ((FenrozaApp) getApplication()).getTracker();
    t.set("&cd", screenName);
    t.send(new HitBuilders.ScreenViewBuilder().build());
  }

  /**
   * Sets or clears the translucent-status-bar window flag. Below KitKat the method does nothing.
   */
  private void setTransparentStatusBar(boolean enable) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      Window window = getWindow();
      WindowManager.LayoutParams winParams = window.getAttributes();
      if (enable) {
        winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
      } else {
        winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
      }
      window.setAttributes(winParams);
    }
  }

  /**
   * Central tab switch. It restyles the header and status bar, updates the footer selection, moves
   * the pager without animation, then sets currentTab and tells the new page it was selected. Each
   * call also sends a screen hit and tracking events.
   */
  public final void selectTab(TabItemView.Tab tab) {

    String tabName = "";
    headerBar.setHeaderTitle(tab.item.label);
    findViewById(R.id.header_chat_settings).setVisibility(View.GONE);
    headerBar.showHeaderTitle();

    // KitKat devices use a translucent status bar. From Lollipop on, that flag is cleared and a
    // transparent status-bar colour is set instead, and both paths draw the layout under the
    // status bar.
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    int index = 0;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
        && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      setTransparentStatusBar(true);
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      setTransparentStatusBar(false);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    View root = findViewById(R.id.root_view);
    // Looks up the platform status-bar height, or uses 0 when the resource is not found. Tabs with
    // a visible header use it as top padding, while Home uses no padding because its header bar is
    // hidden.
    int resourceId = getResources().getIdentifier("status_bar_height",
        "dimen", "android");
    int statusBarHeight;
    if (resourceId > 0) {
      statusBarHeight = getResources().getDimensionPixelSize(resourceId);
    } else {
      statusBarHeight = 0;
    }

    if (showPreferenceDot) {
      findViewById(R.id.imageview_set_preference_dot).setVisibility(View.INVISIBLE);
      homeTab.findViewById(R.id.imageview_set_preference_dot).setVisibility(View.INVISIBLE);
    }

    switch (tab) {
      case Home:
        root.setPadding(0, 0, 0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          window.setStatusBarColor(getResources().getColor(R.color.transparent));
        }

        headerBar.setVisibility(View.GONE);
        headerShadow.setVisibility(View.GONE);
        this.trackScreen("HOME_TAB_SCREEN");
        tabName = "Home_Tab";
        index = 0;

        FenrozaApp.trackEvent("Feed Tab");

        // Exactly one footer item is selected in each branch, the one at the same index as the
        // tab.
        tabItems[0].setSelected(true);
        tabItems[1].setSelected(false);
        tabItems[2].setSelected(false);
        tabItems[3].setSelected(false);
        findViewById(R.id.header_filter_discover).setVisibility(View.GONE);
        break;

      case Discover:
        root.setPadding(0, statusBarHeight, 0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          window.setStatusBarColor(Color.parseColor("#7800c2"));
        }

        headerBar.setVisibility(View.VISIBLE);
        headerShadow.setVisibility(View.VISIBLE);
        tabName = "People_Tab";
        headerBar.setHeaderTitle("Travellers");
        index = 1;

        FenrozaApp.trackEvent("Discover Tab");

        this.trackScreen("DISCOVERY_TAB_SCREEN");

        tabItems[0].setSelected(false);
        tabItems[1].setSelected(true);
        tabItems[2].setSelected(false);
        tabItems[3].setSelected(false);

        DiscoverPeopleTab discoverTab = (DiscoverPeopleTab) tabPages[1];

        // The reset runs only if ensureDobSet returns true. It clears paging and results, sets the
        // gender to "all", the meetup to "-1"/"All" and the location to NEARBY, then refetches
        // people. The flag is cleared even when the age check fails.
        if (resetPeopleFilter) {
          boolean ageOk = discoverTab.ensureDobSet();

          if (ageOk) {
            discoverTab.page = 0;
            discoverTab.endOfResults = false;
            discoverTab.setEndOfResult(false);

            discoverTab.itemAnimator.reset();
            discoverTab.adapter.setItems(new JsonArray());
            discoverTab.recyclerView.setVisibility(View.INVISIBLE);

            discoverTab.genderFilter = "all";
            discoverTab.meetupId = "-1";
            discoverTab.locationFilter = "NEARBY";
            discoverTab.similarTastes = false;
            discoverTab.meetupName = "All";

            discoverTab.filterPopup.reloadSuggestions();
            discoverTab.pulsarLayout.startPulses();

            discoverTab.filterPopup.genderSwitch.setSwitchState(ThreeSwitch.STATE_ALL);
            discoverTab.filterPopup.onlineSwitch.setChecked(discoverTab.similarTastes);
            discoverTab.getPeopleNetwork();
            discoverTab.setEmptyState(false);
            discoverTab.searchHeader.setSearchDetailsText("Showing people with similar tastes as you");

            // Marks the filter as set up and stores the reset meetup id and name, so that they
            // persist with this default selection.
            discoverTab.hasSetupFilter = true;
            UserPreferences.editor.putBoolean("KEY_HAS_USER_SETUP_PEOPLE_FILTER",
                discoverTab.hasSetupFilter);

            UserPreferences.editor.putString("KEY_PEOPLE_FILTER_MEETUP_ID",
                discoverTab.meetupId);
            UserPreferences.editor.putString("KEY_PEOPLE_FILTER_MEETUP_NAME",
                discoverTab.meetupName);
            UserPreferences.editor.commit();

            discoverTab.hideFilterPopup();
          }

          resetPeopleFilter = false;
        }

        // The Discover filter icon in the header is shown only when there are people to meet.
        // Every other tab hides it.
        findViewById(R.id.header_filter_discover).setVisibility(DiscoverPeopleTab.hasPeopleToMeet() ? View.VISIBLE : View.GONE);
        headerBar.showHeaderTitle();
        break;

      case Notification:
        root.setPadding(0, statusBarHeight, 0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          window.setStatusBarColor(Color.parseColor("#7800c2"));
        }

        headerBar.setVisibility(View.VISIBLE);
        headerShadow.setVisibility(View.VISIBLE);
        tabName = "Notification_Tab";
        this.trackScreen("NOTIFICATION_TAB_SCREEN");

        FenrozaApp.trackEvent("Notification Tab");

        tabItems[0].setSelected(false);
        tabItems[1].setSelected(false);
        tabItems[2].setSelected(true);
        tabItems[3].setSelected(false);

        findViewById(R.id.header_filter_discover).setVisibility(View.GONE);
        index = 2;

        // The Notification dot is cleared after 500 ms rather than at once.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            tabItems[2].setDotVisible(false);
          }
        }, 500);
        headerBar.showHeaderTitle();
        break;

      case Friends:
        root.setPadding(0, statusBarHeight, 0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          window.setStatusBarColor(Color.parseColor("#7800c2"));
        }

        headerBar.setVisibility(View.VISIBLE);
        headerShadow.setVisibility(View.VISIBLE);
        tabName = "Friends_Tab";
        // A stored friend count of 0 shows the plain label. For example, a count of 3 shows the
        // label followed by " (3)".
        int numFriends = UserPreferences.getSharedPreferences().getInt("KEY_NUM_FRIENDS", 0);

        if (numFriends == 0) {
          headerBar.setHeaderTitle(tab.item.label);
        } else {
          headerBar.setHeaderTitle(tab.item.label + " (" + numFriends + ")");
        }

        index = 3;
        this.trackScreen("FRIENDS_TAB_SCREEN");
        FenrozaApp.trackEvent("Friends Tab");

        tabItems[0].setSelected(false);
        tabItems[1].setSelected(false);
        tabItems[2].setSelected(false);
        tabItems[3].setSelected(true);

        findViewById(R.id.header_filter_discover).setVisibility(View.GONE);
        findViewById(R.id.header_chat_settings).setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            tabItems[3].setDotVisible(false);
          }
        }, 500);
        headerBar.showHeaderTitle();
        break;
    }

    // The pager moves without a smooth scroll. currentTab is updated after it, so the back-press
    // and scroll-to-top handlers act on the page that is now shown.
    this.viewPager.setCurrentItem(index, false);
    this.currentTab = tabPages[index];
    currentTab.onTabSelected();

    FenrozaApp.trackEvent(tabName);

  }

  /**
   * Fades the backdrop in and toggles the button's selected state, then shows the popup anchored
   * to the create-post button. Dismissing the popup fades the backdrop out and restores the
   * button's icon, background and selected state.
   */
  public final void showCreatePostPopup(final String entryPoint) {
    this.animateBackdrop(true);
    this.createPostButton.setSelected(!this.createPostButton.isSelected());
    CreatePostPopup popup = new CreatePostPopup() {
      @Override
      public void onPopupDismissed() {
        TabScreenActivity.this.animateBackdrop(false);
        TabScreenActivity.this.createPostButton.setImageResource(R.drawable.create_post_static_icon_new);
        TabScreenActivity.this.createPostButton.setBackgroundResource(R.drawable.custom_button_round_corner_pink);
        TabScreenActivity.this.createPostButton.setSelected(true);
      }

      @Override
      public void onPostTypeSelected(String postType, Topic topic) {
        this.popupWindow.dismiss();

        // Each known post type opens its own screen with a slide-in from the bottom. A type that
        // matches none of the three branches only dismisses the popup.
        if (PostType.recommend.equals(postType)) {
          Intent intent = new Intent(TabScreenActivity.this, CreatePostRecoActivity.class);
          intent.putExtra("keyPostTopic", topic);
          intent.putExtra("ARG_ENTRY_POINT", entryPoint);
          intent.putExtra("argPostType", postType);

          // When the post is started from the Home tab, the home tab's current preference
          // suggestion, if there is one, is passed to the recommendation screen.
          if (TabScreenActivity.this.getCurrentTab() == TabItemView.Tab.Home) {
            HomeTabView preferenceList = (HomeTabView) TabScreenActivity.this.tabPages[0];
            SuggestionToMeet suggestToMeet = preferenceList.getCurrentPreferenceTab();

            if (suggestToMeet != null) {
              intent.putExtra("ARG_SUGGEST_TO_MEET", suggestToMeet);
            }
          }

          TabScreenActivity.this.startActivity(intent);
          TabScreenActivity.this.overridePendingTransition(R.anim.slide_in_bottom, 0);
        } else if (PostType.lookingToMeet.equals(postType)) {
          SharedPreferences preferences = UserPreferences.getSharedPreferences();

          // Once permission is cached as true, the meetup screen opens without asking the server.
          // Otherwise the server check decides.
          if (preferences.getBoolean("KEY_CAN_CREATE_MEETUP", false)) {
            TabScreenActivity.this.startActivity(new Intent(TabScreenActivity.this, CreateMeetupActivity.class));
            TabScreenActivity.this.overridePendingTransition(R.anim.slide_in_bottom, 0);
          } else {
            ApiClient.getMainService().checkCanCreateMeetup(new Callback() {
              @Override
              public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;

                if (ApiClient.checkStatusPass(apiResponse, response)) {
                  // A passing check caches the permission so later taps skip the request.
                  UserPreferences.editor.putBoolean("KEY_CAN_CREATE_MEETUP", true).commit();

                  Intent intent = new Intent(TabScreenActivity.this, CreateMeetupActivity.class);
                  TabScreenActivity.this.startActivity(intent);
                  TabScreenActivity.this.overridePendingTransition(R.anim.slide_in_bottom, 0);
                } else {
                  // Only the NOT_ENOUGH_THANKS_LIKES reason shows a dialog, built from the
                  // required thanks and likes counts. Any other failure reason, or a network
                  // failure, shows nothing.
                  JsonObject data = apiResponse.getAsJsonObject();
                  if (data.has("reason")
                      && "NOT_ENOUGH_THANKS_LIKES".equals(data.get("reason").getAsString())) {
                    final MessageDialog dialog = new MessageDialog(TabScreenActivity.this) {
                      @Override
                      public void onOkClicked() {
                      }
                    };

                    String minValue = data.get("num_thanks_required").toString();
                    String minLike = data.get("num_likes_required").toString();
                    dialog.headerView.setText(TextFormatter.fromHtml("<b>Almost there!</b>"));
                    String messageBody = "To Create a Meetup, you need at least <b><font color=#4a434e>"
                        + minValue + " thanks</font></b> or <b><font color=#4a434e>"
                        + minLike + " likes</font></b>." + "<br/><br/>" +
                        "Share things you love, answer questions and earn thanks & likes!";
                    dialog.bodyView.setText(TextFormatter.fromHtml(messageBody));
                    dialog.show();
                  }
                }
              }

              @Override
              public void failure(RetrofitError retrofitError) {

              }
            });
          }
        } else if (PostType.question.equals(postType)) {
          Intent intent = new Intent(TabScreenActivity.this, AskRecomendationActivity.class);
          intent.putExtra("argPostType", postType);

          TabScreenActivity.this.startActivity(intent);
          TabScreenActivity.this.overridePendingTransition(R.anim.slide_in_bottom, 0);
        }
      }
    };
    // The popup is given the type CREATE_POST before it is shown.
    popup.postType = "CREATE_POST";
    popup.show(this.createPostButton, this);
  }

  private void refreshChatRequests() {
    ((MessageSummaryTab) tabPages[3]).getChatRequests();
  }

  /**
   * Runs on the UI thread so that the Friends tab reloads its chat requests on the main thread,
   * whichever thread posted the event.
   */
  @Subscribe
  public void chatRequestEvent(ChatRequestEvent chatRequestEvent) {
    this.runOnUiThread(this::refreshChatRequests);
  }

  /**
   * The home tab always refetches its preferred tabs. When the event's flag is set and no existing
   * suggestion has the same id, the suggestion is added and the home pager gets a new adapter over
   * the enlarged list.
   */
  @Subscribe
  public void changePreferenceEvent(SuggestionHolder sh) {
    final HomeTabView homeTabView = (HomeTabView) tabPages[0];

    homeTabView.fetchPreferredTabs(false);
    if (sh.flag) {
      for (SuggestionToMeet s : homeTabView.suggestions) {
        if (sh.suggestion.id.equals(s.id)) {
          return;
        }
      }

      homeTabView.suggestions.add(sh.suggestion);
      homeTabView.pagerAdapter = new FeedTabsPagerAdapter(homeTabView.activity.getSupportFragmentManager(), homeTabView.suggestions, homeTabView.meetSelectedListener);

      // The new adapter is applied in a post to the home pager, so the swap runs on a later pass
      // of the main thread.
      homeTabView.viewPager.post(new Runnable() {
        @Override
        public void run() {
          homeTabView.viewPager.setAdapter(homeTabView.pagerAdapter);
        }
      });
    }

  }

  @Subscribe
  public void updadteProfilePicEvent(ProfilePicUpdateEvent profileEvent) {
    HomeTabView.onProfilePicUpdated();
  }

  @Subscribe
  public void newUpdateEvent(NewUpdateEvent newUpdateEvent) {
    // The update dialog is skipped while the activity is finishing.
    if (this.isFinishing()) return;

    NavigationIntents.showUpdateDialog(this);
  }

  @Subscribe
  public void readLatLngEvent(LatLngHolder latLngHolder) {
    HomeTabView.onLatLngRead();
  }

  @Subscribe
  public void authPassEvent(AuthPassEvent authPassEvent) {
    tabPages[0].onEventReceived(authPassEvent);
  }

  /**
   * Only the Home and Discover tabs react to a place result, and Discover also shows its filter
   * icon. The header city name is reloaded whichever tab is showing.
   */
  @Subscribe
  public void readPlaceEvent(PlaceEvent placeEvent) {

    if (getCurrentTab() == TabItemView.Tab.Home) {
      HomeTabView.onPlaceRead();
    } else if (getCurrentTab() == TabItemView.Tab.Discover) {
      DiscoverPeopleTab discoverTab = (DiscoverPeopleTab) this.tabPages[1];
      discoverTab.updateSearchState();
      findViewById(R.id.header_filter_discover).setVisibility(View.VISIBLE);
    }

    if (headerBar != null) {
      TabScreenHeaderBar.loadCityName();
    }
  }

  @Subscribe
  public void cityChangeEvent(CityChangeEvent cityChangeEvent) {
    HomeTabView.onCityChanged();

    if (headerBar != null) {
      TabScreenHeaderBar.loadCityName();
    }
  }

  /**
   * Unseen-notification counts are handled only while the footer is visible. While it is hidden
   * during a first session, these events are dropped without saving the count.
   */
  @Subscribe
  public void appNotificationEventReceiver(final UnseenCountEvent event) {

    if (this.findViewById(R.id.ll_footer_tabs).getVisibility() == View.VISIBLE) {
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          UserPreferences.setNotificationUnseenCount(event.value);
          NotificationsTab notificationTab = (NotificationsTab) tabPages[2];

          if (event.value > 0) {
            notificationTab.refresh();
          }

          // A positive count refreshes the Notification tab and, after 300 ms, fades the count
          // bubble in. Any pending hide is removed first, and the bubble hides itself 5 seconds
          // after the fade-in ends.
          if (event.value > 0) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(notifCountView, "alpha", 0.0f, 1.0f).setDuration(500);

                animator.addListener(new Animator.AnimatorListener() {
                  @Override
                  public void onAnimationStart(Animator animator) {
                    // initializing UI with notification content
                    notifCountText.setText(String.valueOf(event.value));
                    notifCountView.setVisibility(View.VISIBLE);
                  }

                  @Override
                  public void onAnimationEnd(Animator animator) {
                    // runnable to hide the notification after 5 sec
                    handler.postDelayed(hideNotifCountRunnable, 5000);
                  }

                  @Override
                  public void onAnimationCancel(Animator animator) {

                  }

                  @Override
                  public void onAnimationRepeat(Animator animator) {

                  }
                });

                handler.removeCallbacks(hideNotifCountRunnable);
                animator.start();

              }
            }, 300);


          }

          // The Notification dot is updated only while another tab is shown, and a count of 0
          // hides it.
          if (getCurrentTab() != TabItemView.Tab.Notification) {
            tabItems[2].setDotVisible(event.value > 0);
          }
        }
      });
    }
  }

  @Subscribe
  public void messageNotificationEventReceiver(final FlagCounter event) {

    // Message counts follow the same rule as notification counts: they are handled only while the
    // footer is visible. The count is always saved, the Friends tab is told only when the event is
    // enabled, and a positive count shows the badge after 300 ms.
    if (this.findViewById(R.id.ll_footer_tabs).getVisibility() == View.VISIBLE) {
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          UserPreferences.setMessageUnseenCount(event.count);
          if (event.enabled) {
            MessageSummaryTab messageSummaryTab = (MessageSummaryTab) tabPages[3];
            messageSummaryTab.onUnreadChanged(event);
          }

          if (event.count > 0) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                showMessageBadge(event.count);
              }
            }, 300);
          }
        }
      });
    }
  }

  @Subscribe
  public void invalidSessionEvent(InvalidSessionEvent invalidSessionEvent) {
    // An invalid session logs the user out through UserPreferences, while a LogoutEvent only
    // finishes this screen.
    UserPreferences.logout(this);
  }

  @Subscribe
  public void logoutEvent(LogoutEvent logoutEvent) {
    this.finish();
  }

  /**
   * Serves the four prebuilt tab views instead of creating new ones. With the offscreen limit of
   * 4, all of them stay attached.
   */
  final class TabPagerAdapter extends PagerAdapter {

    private TabPagerAdapter() {
    }

    @Override
    public int getCount() {
      return tabItems.length;
    }

    /**
     * Adds the existing TabView for the position and returns the view itself, which is why
     * isViewFromObject can compare by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
      TabView current = tabPages[position];
      parent.addView(current);
      return current;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View)object);
    }

    /**
     * The page title is the label of the footer item at the same position.
     */
    @Override
    public CharSequence getPageTitle(int position) {
      TabItemView.Tab tabItem = tabItems[position].getTabItem();
      return tabItem.item.label;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      return view == o;
    }
  }
}
