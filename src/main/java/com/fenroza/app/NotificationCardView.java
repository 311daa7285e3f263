/*
 * Renders one in-app notification card from a JSON payload and handles its three tap targets.
 * Tapping the card body marks the notification read in three places: the listener, the local JSON
 * and the backend. It then chooses a destination activity from notificationType, starts it, and
 * sends an analytics event. Tapping the avatar opens the sender's profile, and tapping the bell
 * mutes or unmutes the linked post, updating the icon before the server replies. The notification,
 * notificationType and mergeCount fields are read by the click and message code, so they must be
 * assigned before the card is tapped or a message is built.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.annotation.SuppressLint;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.UpdateUserStatusActivity;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.account.UserAccountSettingActivity;
import com.fenroza.app.features.chat.ChatActivity;
import com.fenroza.app.features.mcp.EditMCPActivity;
import com.fenroza.app.features.meetups.MeetupDetailsActivity;
import com.fenroza.app.features.meetups.MeetupRequestsListActivity;
import com.fenroza.app.features.people.PeopleListActivity;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.app.features.search.SearchActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import java.util.HashMap;

public final class NotificationCardView extends LinearLayout implements View.OnClickListener {
    boolean isSelected = false;
    View notificationLayout;
    View lineView;
    View backgroundLayout;
    CircularImageView userPicture;
    TextView messageView;
    TextView timestampView;
    private ImageView onlineStatusView;
    private ImageView stopNotificationView;
    TextView postTypeView;
    ImageView thumbnailView;
    LinearLayout descriptionLayout;
    ImageView videoIndicatorView;
    LinearLayout imageLayout;
    TextView quoteView;
    String label;
    /**
     * Number of notifications folded into this card. The message builders treat a value of 1 or
     * less as a single notification. Above that, they decrement this field in place and pass the
     * result to the "merged" strings, so 4 becomes 3 and the text counts the others besides the
     * one named.
     */
    int mergeCount;
    /**
     * Server payload for this card. onClick changes it in place: it sets is_read, and the bell tap
     * flips post.is_notification_on. Any other holder of the same object sees these changes.
     */
    JsonObject notification;
    /**
     * Selects the navigation branch in onClick and is sent as the analytics parameter. A Java
     * string switch on a null value throws NullPointerException, so it must be set before a tap.
     */
    String notificationType;
    private Context context;
    /**
     * When non-null, the attach and detach callbacks add and remove presenceListener on this
     * reference. When null, both callbacks only call super.
     */
    private DatabaseReference databaseRef;
    /**
     * Optional. onClick checks it for null before telling it a notification was read.
     */
    private NotificationReadListener listener;

    /**
     * Builds the view tree once and wires the three clickable children to this card's onClick. The
     * notification data is not needed here, only later when a view is tapped.
     */
    public NotificationCardView(Context context, NotificationReadListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // Passing this as the root attaches the inflated layout to the card and returns the card
        // itself. Every lookup below therefore searches this card's own children.
        View rootView = LayoutInflater.from(this.context).inflate(
                R.layout.cardview_notification, this);

        notificationLayout = rootView
                .findViewById(R.id.notification_layout);

        lineView = rootView.findViewById(R.id.line_notif);

        backgroundLayout = rootView
                .findViewById(R.id.notification_background_layout);

        userPicture = (CircularImageView) rootView
                .findViewById(R.id.notification_user_picture);

        messageView = (TextView) rootView
                .findViewById(R.id.notification_message);

        timestampView = (TextView) rootView.findViewById(R.id.notification_ts);

        onlineStatusView = (ImageView) rootView.findViewById(R.id.imageview_online_status);

        stopNotificationView = (ImageView) rootView.findViewById(R.id.imageview_stop_notification);

        postTypeView = (TextView) rootView.findViewById(R.id.post_type_notifiction_textiew);

        thumbnailView = (ImageView) rootView.findViewById(R.id.tumbnail_image_view);

        descriptionLayout = (LinearLayout) rootView.findViewById(R.id.descriptionLL);

        videoIndicatorView = (ImageView) rootView.findViewById(R.id.imageview_is_video);

        imageLayout = (LinearLayout) rootView.findViewById(R.id.image_ll);

        quoteView = (TextView) rootView.findViewById(R.id.quoteTV);

        // The card body, the avatar and the bell all share this one listener. onClick separates
        // them by view id.
        notificationLayout.setOnClickListener(this);

        userPicture.setOnClickListener(this);

        stopNotificationView.setOnClickListener(this);

    }

    @Override
    public final void onClick(final View view) {
        // Only the three ids registered in the constructor reach a branch. Any other id falls to
        // the default and does nothing.
        switch (view.getId()) {

            case R.id.notification_layout:
                // Disabled at once so a quick second tap cannot start the same screen twice. The
                // delayed runnable further down turns it back on after 1500 ms, whatever branch
                // ran.
                view.setClickable(false);
                // Looked up inside the tapped layout. It is only used by the FIRST_NOTIF branch,
                // which replaces the text with its read-state version.
                TextView tv = (TextView) view.findViewById(R.id.notification_message);

                // let other views mark it as read
                if (listener != null) {
                    // The listener receives the notification while is_read still holds its old
                    // value, because the flag is set on the next line.
                    listener.onNotificationRead(notification);
                }
                notification.addProperty("is_read", true);

                // inform backend notification has been read
                String notificationKey = notification.get("key").getAsString();
                // Fire-and-forget. Both callbacks are empty, so a failed request leaves the local
                // is_read flag true and shows no error.
                ApiClient.getMainService().markNotificationRead(notificationKey,
                        new Callback<Object>() {
                            @Override
                            public void success(Object json, Response response) {
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                            }
                        }
                );

                // Stays null for types no case handles. In that case no activity starts, but the
                // click is still re-enabled and the analytics event is still sent.
                Intent intent = null;

                switch (notificationType) {
                    case "FOLLOW":
                    case "INVITEE_NOTIF":

                        // from_user and its id must exist. A missing member makes get return null,
                        // and a JSON null makes getAsString throw, so the tap throws before an
                        // intent is built.
                        String targetUserId = notification
                                .getAsJsonObject("from_user")
                                .get("id")
                                .getAsString();

                        if (targetUserId != null) {
                            // Taps on the current user's own id go to the account screen. Any
                            // other id goes to the public profile screen with the id as argUserID.
                            if (UserPreferences.isCurrentUserId(targetUserId)) {
                                intent = new Intent(context,
                                        UserAccountActivity.class);
                            } else {
                                intent = new Intent(context,
                                        UserProfileActivity.class);
                                intent.putExtra("argUserID",
                                        targetUserId);
                            }
                        }
                        break;

                    case "FB_FRIEND_JOINED":
                         // Routed the same way as FOLLOW, except that the profile intent also
                         // carries whichTab set to UserProfileActivity.defaultTab.
                         targetUserId = notification
                                .getAsJsonObject("from_user")
                                .get("id")
                                .getAsString();

                        if (targetUserId != null) {
                            if (UserPreferences.isCurrentUserId(targetUserId)) {
                                intent = new Intent(context,
                                        UserAccountActivity.class);
                            } else {
                                intent = new Intent(context,
                                        UserProfileActivity.class);
                                intent.putExtra("argUserID",
                                        targetUserId);
                                intent.putExtra("whichTab", UserProfileActivity.defaultTab);

                            }

                        }
                        break;

                    case "COMMENT_ON_POST":
                    case "LIKE_POST_COMMENT":
                    case "FOLLOW_POST":
                    case "REFERRED_POST_NOTIF":
                    case "FENROZA_POST":
                    case "FRIEND_CREATED_POST":
                        // Every post-related type in this group opens the post detail screen for
                        // post.id.
                        String postId = notification
                                .getAsJsonObject("post")
                                .get("id")
                                .getAsString();

                        if (postId != null) {
                            intent = new Intent(context,
                                    PostDetailActivity.class);
                            intent.putExtra("argPostId", postId);
                        }
                        break;

                    case "FENROZA_MEETUP":
                        String meetupId = notification
                                .getAsJsonObject("meetup")
                                .get("id")
                                .getAsString();

                        // The launched_from_notification_card flag is set here and by the other
                        // meetup detail branches, except USER_MENTIONS_IN_MEETUP and
                        // USER_MENTIONS_IN_MEETUP_COMMENT.
                        intent = new Intent(context,
                                MeetupDetailsActivity.class);
                        intent.putExtra("meetupId", meetupId);
                        intent.putExtra("launched_from_notification_card", true);
                        break;

                    case "FENROZA_HASHTAG":
                        // The hashtag string is passed unchanged as the search query.
                        String hashtag = notification.get("hashtag").getAsString();
                        intent = new Intent(context,
                                SearchActivity.class);
                        intent.putExtra("argQuery", hashtag);
                        break;

                    case "FB_EXISTING_FRIENDS":
                        intent = new Intent(context, PeopleListActivity.class);
                        intent.putExtra("placeType", "CITY");
                        // The filter preference is written and committed before the activity
                        // starts. commit writes synchronously, so the stored value is already in
                        // place when the people list is created.
                        UserPreferences.editor.putString("KEY_USER_FILTER", MatchFilterType.friend);
                        UserPreferences.editor.commit();
                        break;

                    case "RECOS_FOR_YOU":
                    case "HOME_TAB":
                        intent = new Intent(context, TabScreenActivity.class);
                        // TabScreenActivity receives the tab index as keyWhichTab. Here it is 0;
                        // the branches below use 1 and 3.
                        intent.putExtra("keyWhichTab", 0);
                        break;

                    case "DISCOVERY_TAB":
                        // extra_data must contain people_to_meet and distance. Both are forwarded
                        // as strings next to tab index 1.
                        JsonObject extraData = notification.getAsJsonObject("extra_data");
                        intent = new Intent(context, TabScreenActivity.class);
                        intent.putExtra("keyWhichTab", 1);

                        String personToMeetId= extraData.get("people_to_meet").getAsString();
                        String distance= extraData.get("distance").getAsString();
                        intent.putExtra("ARG_PEOPLE_TO_MEET_ID", personToMeetId);
                        intent.putExtra("DISTANCE", distance);
                        break;

                    case "FRIENDS_TAB":
                        intent = new Intent(context, TabScreenActivity.class);
                        intent.putExtra("keyWhichTab", 3);
                        break;

                    case "SETTINGS_TAB":
                        intent = new Intent(context, UserAccountSettingActivity.class);
                        break;

                    case "USER_MENTIONS_IN_POST":
                        postId = notification.getAsJsonObject("post").get("id").getAsString();

                        intent = new Intent(context,
                                PostDetailActivity.class);
                        intent.putExtra("argPostId", postId);
                        break;

                    case "MEETUP_JOIN_REQUEST":
                        meetupId = notification.getAsJsonObject("meetup").get("id").getAsString();
                        intent = new Intent(context, MeetupRequestsListActivity.class);
                        intent.putExtra("meetupId", meetupId);
                        break;

                    case "MESSAGE_APPROVE":
                        JsonObject fromUser = notification.getAsJsonObject("from_user");
                        targetUserId = fromUser.get("id").getAsString();
                        intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("argUserID", targetUserId);
                        // The chat screen receives both the raw id and a User built from the whole
                        // from_user object.
                        intent.putExtra("user_obj", new User(fromUser));
                        break;

                    case "SET_BIO":
                        intent = new Intent(context, UpdateUserStatusActivity.class);
                        break;


                    case "MCP_ADD_DESC":
                        postId = notification.getAsJsonObject("post").get("id").getAsString();
                        intent = new Intent(context, EditMCPActivity.class);
                        intent.putExtra("argPostId", postId);
                        intent.putExtra("launched_from_notification_card", true);
                        break;

                    case "REQUEST_TO_POST":
                        intent = new Intent(context, CreatePostRecoActivity.class);
                        intent.putExtra("ARG_ENTRY_POINT", "RequestToPostInAppNotif");
                        break;
                    case "CREATE_POST_RECO":
                        intent = new Intent(context, CreatePostRecoActivity.class);
                        // Each optional member is checked twice: once for presence, and once to
                        // rule out a JSON null. A missing member would make get return null, and
                        // getAsString on a JSON null throws.
                        if (notification.has("people_to_meet")
                                && ! (notification.get("people_to_meet") instanceof JsonNull)) {
                            JsonObject peopleToMeet = notification.getAsJsonObject("people_to_meet");

                            intent.putExtra("ARG_SUGGEST_TO_MEET",
                                    new SuggestionToMeet(peopleToMeet));
                        }

                        if (notification.has("post_desc")
                                && ! (notification.get("post_desc") instanceof JsonNull)) {
                            String postDesc = notification.get("post_desc").getAsString();
                            intent.putExtra("argPostText", postDesc);
                        }

                        if (notification.has("post_title")
                                && ! (notification.get("post_title") instanceof JsonNull)) {

                            String postTitle = notification.get("post_title").getAsString();
                            intent.putExtra("argPostTitle", postTitle);
                        }
                        // This entry point is always set for this type, whichever optional extras
                        // were present. REQUEST_TO_POST above uses a different value for the same
                        // key.
                        intent.putExtra("ARG_ENTRY_POINT", "CreatePostInAppNotif");

                        break;


                    case "FIRST_NOTIF":
                        // The first name is read from stored user info and formatted into the
                        // read-state HTML message that replaces the card text.
                        String firstname = (String)UserPreferences.getUserInfo().get("first_name");
                        tv.setText(TextFormatter.fromHtml(context.getString(
                                R.string.c_notification_common_layout_first_notif_message_read,
                                firstname)));
                        intent = new Intent(context, UserAccountActivity.class);
                        break;

                    case "COLLEGE_UNLOCKED":
                         // Works like FB_EXISTING_FRIENDS, but stores the college-student filter
                         // value before opening the same people list.
                         UserPreferences.editor.putString("KEY_USER_FILTER", MatchFilterType.collegeStudent);
                         UserPreferences.editor.commit();
                         intent = new Intent(context, PeopleListActivity.class);
                         intent.putExtra("placeType", "CITY");
                        break;

                    case "USER_MENTIONS_IN_MEETUP_COMMENT":
                        // mentioned_at_index must be a number, because getAsInt fails on other
                        // values. It is passed together with the comment id so the meetup screen
                        // can locate the mention.
                        int commentIndex = notification.get("mentioned_at_index").getAsInt();
                        meetupId = notification.getAsJsonObject("meetup").get("id").getAsString();
                        String commentId = notification.getAsJsonObject("comment").get("id").getAsString();

                        intent = new Intent(context, MeetupDetailsActivity.class);
                        intent.putExtra("meetupId", meetupId);
                        intent.putExtra("commentId", commentId);
                        intent.putExtra("commentIndex", commentIndex);
                        break;

                    case "USER_MENTIONS_IN_COMMENT":
                        // These locals were already declared in earlier cases of the same switch
                        // block, so they are only reassigned here.
                        commentIndex = notification.get("mentioned_at_index").getAsInt();
                         postId = notification.getAsJsonObject("post").get("id").getAsString();
                         commentId = notification.getAsJsonObject("comment").get("id").getAsString();

                        intent = new Intent(context, PostDetailActivity.class);
                        intent.putExtra("argPostId", postId);
                        intent.putExtra("commentId", commentId);
                        intent.putExtra("commentIndex", commentIndex);
                        break;

                    case "FAVOURITE":
                        // Handled exactly like FOLLOW: the user's own id opens the account screen,
                        // and any other id opens that user's profile.
                        targetUserId = notification
                                .getAsJsonObject("from_user")
                                .get("id")
                                .getAsString();

                        if (targetUserId != null) {
                            if (UserPreferences.isCurrentUserId(targetUserId)) {
                                intent = new Intent(context,
                                        UserAccountActivity.class);
                            } else {
                                intent = new Intent(context,
                                        UserProfileActivity.class);
                                intent.putExtra("argUserID",
                                        targetUserId);
                            }
                        }
                        break;

                    case "MEETUP_COMMENT":
                    case "MEETUP_JOIN":
                    case "MEETUP_JOIN_APPROVE":


                        meetupId = notification.getAsJsonObject("meetup").get("id").getAsString();

                        intent = new Intent(context, MeetupDetailsActivity.class);
                        intent.putExtra("meetupId", meetupId);
                        intent.putExtra("launched_from_notification_card", true);
                        break;

                    case "USER_MENTIONS_IN_MEETUP":


                        // Opens meetup details with only the meetup id. Unlike the other meetup
                        // branches, it sets no launched_from_notification_card flag.
                        meetupId = notification.getAsJsonObject("meetup").get("id").getAsString();

                        intent = new Intent(context, MeetupDetailsActivity.class);
                        intent.putExtra("meetupId", meetupId);
                        break;

                    default:
                        break;

                }

                // the view was made unclickable to guard against double taps;
                // re-enable it after a short delay.
                if (intent != null) {
                    context.startActivity(intent);
                }
                // The runnable is queued on the view's message queue, so it runs on the UI thread
                // 1500 ms later, even when no activity was started.
                final View viewToClick = view;
                viewToClick.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                view.setClickable(true);
                            }
                        },
                        1500L
                );

                // analytics
                HashMap<String, String> gaParams = new HashMap<>();
                // notificationType is sent as given, including types that led to no navigation.
                gaParams.put("notification_type", notificationType);
                FenrozaApp.trackEvent("Open_InApp_Notification", gaParams);

                break;


            case R.id.notification_user_picture:
                // The tap does nothing when from_user is absent or a JSON null. This is the usual
                // state for notifications with no sender.
                if (notification.has("from_user")) {
                    if (! (notification.get("from_user") instanceof JsonNull)) {
                        String userId = notification.getAsJsonObject("from_user").get("id").getAsString();
                        // Always opens the profile screen, even when the sender is the current
                        // user. This differs from the FOLLOW branch, which sends the user's own id
                        // to the account screen.
                        Intent newIntent = new Intent(getContext(), UserProfileActivity.class);
                        newIntent.putExtra("argUserID", userId);
                        getContext().startActivity(newIntent);
                    }
                }
                break;


            case R.id.imageview_stop_notification:

                // Reads the current mute state from the local post object. A notification without
                // a post, or without this flag, throws here. updateStopNotificationIcon hides the
                // bell in the first case, so it is not normally tapped.
                if (notification.getAsJsonObject("post").get("is_notification_on").getAsBoolean()) {

                    // The toast appears right away, before the server answers, and stays shown
                    // even if the request later fails and the flag is reverted.
                    FenrozaApp.showToastResource(getContext(), R.string.toast_notif_turend_off);
                    final JsonObject post = notification.getAsJsonObject("post");
                    String postId = post.get("id").getAsString();

                    // The local flag and icon change before the request is sent. If the server
                    // call fails, they are switched back.
                    post.addProperty("is_notification_on", false);
                    updateStopNotificationIcon();
                    // The success callback is empty because the local state already matches.
                    // failure puts the flag back to true and redraws the icon.
                    ApiClient.getMainService().mutePost(postId, new Callback() {
                        @Override
                        public void success(Object o, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            post.addProperty("is_notification_on", true);
                            updateStopNotificationIcon();
                        }
                    });


                } else {
                    // Mirror of the branch above. Here the flag is set to true first, and
                    // unmutePost's failure callback sets it back to false.
                    FenrozaApp.showToastResource(getContext(), R.string.toast_notif_turend_on);
                    final JsonObject post = notification.getAsJsonObject("post");
                    String postId = post.get("id").getAsString();

                    post.addProperty("is_notification_on", true);
                    updateStopNotificationIcon();
                    ApiClient.getMainService().unmutePost(postId, new Callback() {
                        @Override
                        public void success(Object o, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            post.addProperty("is_notification_on", false);
                            updateStopNotificationIcon();
                        }
                    });

                }

                break;

            default:
                break;
        }

    }

    /**
     * Added on every attach and removed on every detach when databaseRef is set. This keeps the
     * registrations paired as the card enters and leaves a window.
     */
    private ValueEventListener presenceListener;
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (databaseRef != null) {
            // The static goOnline call reconnects the Firebase database client, in case it was
            // taken offline elsewhere, before the listener is registered.
            DatabaseReference.goOnline();
            databaseRef.addValueEventListener(presenceListener);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (databaseRef != null) {
            databaseRef.removeEventListener(presenceListener);
        }
    }


    /**
     * Redraws the bell from post.is_notification_on. The click handler calls it after each local
     * flip and after each rollback. Cards without a post use INVISIBLE rather than GONE, so they
     * keep the bell's space.
     */
    final void updateStopNotificationIcon() {
        if (notification.has("post")) {
            stopNotificationView.setVisibility(View.VISIBLE);

            if (notification.getAsJsonObject("post").get("is_notification_on").getAsBoolean()) {
                stopNotificationView.setImageResource(R.drawable.notification_on);
            } else {
                stopNotificationView.setImageResource(R.drawable.notification_off);
            }

        } else {
            stopNotificationView.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("StringFormatMatches")
    private String getFollowPostMessage() {


        String message = "";
        JsonObject post = notification.getAsJsonObject("post");
        String previewText = getPostPreviewText(post);
        String postType = post.get("type").getAsString();

        // A mergeCount of 0 or 1 uses the single-notification strings. With mergeCount 3, the
        // field drops to 2 and 2 is formatted into the merged string. A second call on the same
        // card would then use 1, because the field has already changed.
        if (mergeCount <= 1) {

            if (PostType.recommend.equals(postType)) {
                message = context.getString(R.string.notification_message_like_recommendation);
            } else if (PostType.share.equals(postType)) {
                message = context.getString(R.string.notification_message_like_opinion);
            } else if (PostType.question.equals(postType)) {
                message = context.getString(R.string.notification_message_like_question);
            } else if (PostType.discuss.equals(postType)) {
                message = context.getString(R.string.notification_message_like_discussion);
            } else if (PostType.lookingToMeet.equals(postType)) {
                message = context.getString(R.string.notification_message_like_meet);
            }

        } else {
            mergeCount -= 1;

            if (PostType.recommend.equals(postType)) {
                message = context.getString(R.string.notification_message_like_recommendation_merged, mergeCount);
            } else if (PostType.share.equals(postType)) {
                message = context.getString(R.string.notification_message_like_opinion_merged, mergeCount);
            } else if (PostType.question.equals(postType)) {
                message = context.getString(R.string.notification_message_like_question_merged, mergeCount);
            } else if (PostType.discuss.equals(postType)) {
                message = context.getString(R.string.notification_message_like_discussion_merged, mergeCount);
            } else if (PostType.lookingToMeet.equals(postType)) {
                message = context.getString(R.string.notification_message_like_meet_merged, mergeCount);
            }
        }

        // The preview is always appended in single quotes. With an unknown type and an empty
        // preview, the result is a space followed by two quotes.
        message = message + " \'" + previewText + "\'";

        return message;
    }

    @SuppressLint("StringFormatMatches")
    private String getPostCommentMessage() {
        String message = "";
        JsonObject post = notification.getAsJsonObject("post");
        String previewText = getPostPreviewText(post);
        String postType = post.get("type").getAsString();
        // created_by.id must exist. It is compared with the current user on every branch below.
        String userId = post.getAsJsonObject("created_by").get("id").getAsString();

        if (mergeCount <= 1) {

            if (PostType.recommend.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_recommendation) : context.getString(R.string.notification_message_commented_liked_recommendation);
            } else if (PostType.share.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_opinion) : context.getString(R.string.notification_message_commented_liked_opinion);
            } else if (PostType.question.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_question) : context.getString(R.string.notification_message_commented_liked_question);
            } else if (PostType.discuss.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_discussion) : context.getString(R.string.notification_message_commented_liked_discussion);
            } else if (PostType.lookingToMeet.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_meet) : context.getString(R.string.notification_message_commented_liked_meet);
            }

        } else {
            // Decremented in place, as in the other builders. For example, 5 merged comments are
            // formatted as 4.
            mergeCount -= 1;

            if (PostType.recommend.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_recommendation_merged, mergeCount) : context.getString(R.string.notification_message_commented_liked_recommendation_merged, mergeCount);
            } else if (PostType.share.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_opinion_merged, mergeCount) : context.getString(R.string.notification_message_commented_liked_opinion_merged, mergeCount);
            } else if (PostType.question.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_question_merged, mergeCount) : context.getString(R.string.notification_message_commented_liked_question_merged, mergeCount);
            } else if (PostType.discuss.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_discussion_merged, mergeCount) : context.getString(R.string.notification_message_commented_liked_discussion_merged, mergeCount);
            } else if (PostType.lookingToMeet.equals(postType)) {
                message = UserPreferences.isCurrentUserId(userId) ? context.getString(R.string.notification_message_commented_meet_merged) : context.getString(R.string.notification_message_commented_liked_meet_merged);
            }
        }

        message = message + " \'" + previewText + "\'";
        return message;

    }

    /**
     * Builds the text for a like on a comment. It reads comment.text and post.type, and both
     * members must be present.
     */
    private String getLikePostCommentMessage() {
        String message = "";
        String commentText = notification.getAsJsonObject("comment").get("text").getAsString();
        String postType = notification.getAsJsonObject("post").get("type").getAsString();

        if (mergeCount <= 1) {
            // only thanked case for question
            message =
                    postType.equals("QUESTION") ?
                            context.getString(R.string.c_notification_common_layout_thanked_comment_post_message)
                            : context.getString(R.string.c_notification_common_layout_liked_comment_post_message);


        } else {
            --mergeCount;


            message =
                    postType.equals("QUESTION") ?
                            context.getString(
                                    R.string.c_notification_common_layout_thanked_comment_post_message_merged,
                                    mergeCount)
                            : context.getString(
                            R.string.c_notification_common_layout_liked_comment_post_message_merged,
                            mergeCount);


        }

        // The comment text is quoted at the end, not the post preview.
        message = message + " \'" + commentText + "\'";

        return message;
    }

    /**
     * Event comment text. The event title is a format argument, not an appended suffix.
     */
    private String getEventCommentMessage() {
        String message = "";
        String title = notification.getAsJsonObject("event").get("title").getAsString();

        if (mergeCount <= 1) {
            message = context.getString(R.string.notification_event_comment,
                            title);

        } else {
            --mergeCount;
            // In the merged string, the decremented count is the first format argument and the
            // title is the second. The string resource must expect them in that order.
            message = context.getString(
                            R.string.notification_event_comment_merged, mergeCount,
                            title);
        }

        return message;
    }

    /**
     * RSVP text for an event, with the same count-then-title argument order as
     * getEventCommentMessage.
     */
    private String getRsvpEventMessage() {
        String message = "";
        String title = notification.getAsJsonObject("event").get("title").getAsString();

        if (mergeCount <= 1) {
            message = context.getString(R.string.notification_event_rsvp,
                            title);

        } else {
            --mergeCount;
            message = context.getString(R.string.notification_event_rsvp_event,
                                    mergeCount,
                                    title);
        }

        return message;
    }


    /**
     * Prefers the post title, then the text, then an empty string. For example, title "" and text
     * "Hi" give "Hi". Both members must exist and be non-null, or getAsString throws before either
     * is checked.
     */
    private static String getPostPreviewText(final JsonObject post) {
        String title = post.get("title").getAsString();
        String text = post.get("text").getAsString();
        if (title.length() > 0) {
            return title;
        } else if (!(text.length() <= 0)) {
            return text;
        } else {
            return "";
        }

    }

    /**
     * Meetup join-request text. The count, when there are merged requests, is formatted in, and
     * the quoted meetup title is appended after it.
     */
    private String getMeetupRequestMessage() {
        String message = "";

        notification.getAsJsonObject("meetup").get("title").getAsString();
        String title = notification.getAsJsonObject("meetup").get("title").getAsString();


        if (mergeCount <= 1) {
            message = context.getString(R.string.notification_request_meetup
                    );

        } else {
            --mergeCount;
            message = context.getString(R.string.notification_request_meetup_merged,
                    mergeCount);
        }

        // The title is taken from meetup.title, so a meetup without a title throws before this
        // line is reached.
        message += " \'" + title + "\'";

        return message;
    }


    /**
     * Callback for code outside the card. It is called on the UI thread from the body tap, before
     * the local is_read flag is set and before any navigation.
     */
    public interface NotificationReadListener {
        public void onNotificationRead(JsonObject notification);
    }

    /**
     * Shows or hides the online dot. INVISIBLE keeps the dot's space, so the card layout does not
     * shift when the status changes.
     */
    public final void setOnlineStatus(final boolean online) {
        onlineStatusView.setVisibility(online ? VISIBLE : INVISIBLE);
    }
}
