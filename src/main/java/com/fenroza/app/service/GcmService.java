package com.fenroza.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.ApiClient;
import com.google.android.gms.gcm.GcmListenerService;
import com.fenroza.app.BitmapCallback;
import com.fenroza.app.BitmapLoader;
import com.fenroza.app.UnseenCountEvent;
import com.fenroza.app.ChatRequestEvent;
import com.fenroza.app.FlagCounter;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.fenroza.app.LocationHeaderActivity;
import android.support.v4.app.NotificationCompat;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.account.UpdateUserStatusActivity;
import com.fenroza.app.features.account.UserAccountSettingActivity;
import com.fenroza.app.features.chat.ChatActivity;
import com.fenroza.app.features.chat.ChatRequestListActivty;
import com.fenroza.app.features.login.AppLauncherActivity;
import com.fenroza.app.features.mcp.EditMCPActivity;
import com.fenroza.app.features.meetups.MeetupDetailsActivity;
import com.fenroza.app.features.meetups.MeetupRequestsListActivity;
import com.fenroza.app.features.meetups.MeetupsListActivity;
import com.fenroza.app.features.onboarding.OnboardingMCPChooseFavoriteActivity;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.app.features.search.SearchActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GcmService extends GcmListenerService {

    private String messageType;
    private Random random = new Random();
    int notificationId = 0;
    String iconUrl = null;

    @Override
    public final void onMessageReceived(final String senderId, Bundle extras) {

        // Messages from any sender other than the one this app registered with are dropped before
        // anything is parsed.
        if (!RegistrationIntentService.senderId.equals(senderId))
            return;

        // Every extra is copied into one JSON object so the rest of the method can use a single
        // lookup style. A key whose value JSONObject rejects is skipped silently.
        JSONObject jsonObject = new JSONObject();
        for(String key : extras.keySet()) {
            Object value = extras.get(key);
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
            }
        }

        // A payload with no "type" key is treated as a visible push. Types other than "PUSH" and
        // "APP" fall through both branches and are ignored.
        String message_of = "PUSH";

        try {
            message_of = jsonObject.getString("type");
        } catch (JSONException e) {
        }
        if (message_of.equals("PUSH")) {

            String eventName = "";
            String eventLabel = "";
            String notif_title;
            try {
                notif_title = jsonObject.getString("title");
            } catch (JSONException e) {
                notif_title = getResources().getString(R.string.app_title);
            }

            String notif_msg = "You have a new notification";
            try {
                notif_msg = jsonObject.getString("body");
            } catch (JSONException e) {
            }

            String intent_activity = "MainActivity";

            try {
                intent_activity = jsonObject.getString("intent_activity");

            } catch (JSONException e) {
            }
            String intent_profile_picture = null;

            try {
                JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                if (intentArgJSON.has("event_action")) {
                    eventName = intentArgJSON.getString("event_action");
                }
                if (intentArgJSON.has("event_label")) {
                    eventLabel = intentArgJSON.getString("event_label");
                }
                // This event is logged for every push, even when the event fields are absent. In
                // that case the label is "_" plus the user id, e.g. "" + "_" + "42" gives "_42".
                FenrozaApp.trackEvent("PUSH_NOTIF", eventName, eventLabel
                        + "_" + getLoggedUserId());

                // The server is told about the notification only when both event_action and
                // event_label are non-empty. A failed call is only logged.
                if (eventName.length() > 0 && eventLabel.length() > 0) {

                    ApiClient.getMainService()
                            .sendNotifEvent(eventName, eventLabel,
                                    new Callback() {

                                        @Override
                                        public void success(Object result,
                                                            Response response) {
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            FenrozaApp.trackEvent("PUSH_NOTIF",
                                                    "NETWORK_ERROR", getLoggedUserId());
                                        }
                                    });

                }
            } catch (Exception e) {
            }




            Intent notificationIntent = null;

            // messageType is a field and is overwritten only when intent_arg carries a "type".
            // Otherwise it keeps the value left by an earlier message.
            try {
                JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                if (intentArgJSON.has("type")) {
                    messageType = intentArgJSON.getString("type");
                }
            } catch (JSONException e) {
            }

            if (intent_activity.equals("UserProfile")) {
                notificationIntent = new Intent(this, UserProfileActivity.class);

                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    // from_user_profile_picture is read before user_id. A payload without a
                    // picture therefore throws here and leaves argUserID and whichTab unset on the
                    // intent.
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                    notificationIntent.putExtra("argUserID", intentArgJSON.getString("user_id"));
                    notificationIntent.putExtra("whichTab", UserProfileActivity.defaultTab);

                } catch (Exception e) {

                }

            } else if (intent_activity.equals("PostDetail")) {

                notificationIntent = new Intent(this, PostDetailActivity.class);

                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                    notificationIntent.putExtra("argPostId", intentArgJSON.getString("post_id"));
                } catch (Exception e) {

                }

            } else if (intent_activity.equals("MeetupDetail")) {

                String meetupID = "";

                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                    meetupID = intentArgJSON.getString("meetup_id");
                } catch (Exception e) {
                }

                // A missing or empty meetup_id falls back to the launcher instead of opening a
                // meetup screen.
                if (meetupID.length() > 0) {

                    // Join requests open the request list for that meetup. Every other meetup
                    // message type opens the meetup details.
                    if ("MEETUP_JOIN_REQUEST".equals(messageType)) {
                        notificationIntent = new Intent(this, MeetupRequestsListActivity.class);
                        notificationIntent.putExtra("meetupId", meetupID);
                    } else {
                        notificationIntent = new Intent(this, MeetupDetailsActivity.class);
                        notificationIntent.putExtra("meetupId", meetupID);
                    }

                } else {
                    notificationIntent = new Intent(this, AppLauncherActivity.class).putExtra("notification", true);
                }
            } else if (intent_activity.equals("MeetupList")) {
                notificationIntent = new Intent(this, MeetupsListActivity.class);

            } else if (intent_activity
                    .equals("Messages")) {

                notificationIntent = new Intent(this, ChatActivity.class);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                    String userID = intentArgJSON.getString("user_id");
                    String messageID = "";
                    if (intentArgJSON.has("message_id")) {
                        messageID = intentArgJSON.getString("message_id");
                    }
                    notificationIntent.putExtra("argUserID", userID);
                    notificationIntent.putExtra("last_message_id", messageID);
                    String active_chat_user = (String) UserPreferences.getUserInfo().get("ACTIVE_CHAT_USER");
                    // No notification for the conversation that is currently open
                    if (userID.equals(active_chat_user)) {
                        return;
                    }
                } catch (Exception e) {

                }

            } else if (intent_activity
                    .equals("MessageRequests")) {
                // The chat-request event is posted on the bus for every MessageRequests push,
                // before the system notification is built.
                FenrozaApp.eventBus.post(new ChatRequestEvent());
                notificationIntent = new Intent(this, ChatRequestListActivty.class);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                } catch (Exception e) {

                }
            } else if (intent_activity
                    .equals("RequestToPost")) {
                notificationIntent = new Intent(this, CreatePostRecoActivity.class);
                notificationIntent.putExtra("ARG_ENTRY_POINT", "RequestToPostPushNotif");
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                } catch (Exception e) {

                }
            } else if (intent_activity.equals("CreatePostReco")) {
                notificationIntent = new Intent(this, CreatePostRecoActivity.class);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                    if (intentArgJSON.has("people_to_meet")) {
                        String scrollTo = intentArgJSON.getJSONObject("people_to_meet").toString();
                        Gson jsonConverter = new Gson();
                        JsonObject suggestionToMeetObject = jsonConverter.fromJson(scrollTo, JsonObject.class);
                        SuggestionToMeet suggestionToMeet = new SuggestionToMeet(suggestionToMeetObject);
                        notificationIntent.putExtra("ARG_SUGGEST_TO_MEET", suggestionToMeet);
                    }

                    if (intentArgJSON.has("post_desc")) {
                        notificationIntent.putExtra("argPostText", intentArgJSON.getString("post_desc"));
                    }

                    if (intentArgJSON.has("post_title")) {
                        notificationIntent.putExtra("argPostTitle", intentArgJSON.getString("post_title"));
                    }

                    notificationIntent.putExtra("ARG_ENTRY_POINT", "CreatePostRecoPushNotif");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intent_activity
                    .equals("UpdateMCP")) {
                String notif_mcp_title = "Well done, you!";
                String notif_mcp_msg = "Few likes on your post already :)";
                String notif_mcp_additional_msg = "Add a nice description and reach a wider audience.";
                String notif_mcp_action = "ADD DESCRIPTION";
                String notif_mcp_post_id = "";
                String notif_mcp_image = "";
                // A random id, so this custom notice does not take the id left by an earlier
                // message.
                int notif_mcp_id = random.nextInt();

                // The keys are read in order and the first missing one throws. Every field after
                // it keeps its default text, so a payload without "image" shows all defaults.
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    notif_mcp_image = intentArgJSON.getString("image");
                    notif_mcp_title = intentArgJSON.getString("title");
                    notif_mcp_msg = intentArgJSON.getString("msg");
                    notif_mcp_post_id = intentArgJSON.getString("post_id");
                    notif_mcp_additional_msg = intentArgJSON.getString("additional_msg");
                    notif_mcp_action = intentArgJSON.getString("cta");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent notifIntent = new Intent(GcmService.this, EditMCPActivity.class);
                notifIntent.putExtra("argPostId", notif_mcp_post_id);
                notifIntent.putExtra("launched_from_notification", true);
                notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pi = PendingIntent.getActivity(GcmService.this, notif_mcp_id, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notif_complete_mcp);

                // This download blocks the current thread. An empty or malformed URL throws an
                // IOException, the method returns null, and the notice is shown without an image.
                Bitmap imageBitmap = downloadBitmap(notif_mcp_image);
                if (imageBitmap != null) {
                    notificationView.setImageViewBitmap(R.id.notif_complete_mcp_image, imageBitmap);
                }

                notificationView.setTextViewText(R.id.notif_complete_mcp_title, notif_mcp_title);
                notificationView.setTextViewText(R.id.notif_complete_mcp_message, notif_mcp_msg);
                notificationView.setTextViewText(R.id.notif_complete_mcp_additional_msg, notif_mcp_additional_msg);
                notificationView.setTextViewText(R.id.notif_complete_mcp_action, notif_mcp_action);

                Date notif_date_time = new Date();
                // The timestamp follows the device's 12/24-hour setting.
                java.text.DateFormat dateFormat = DateFormat.getTimeFormat(getApplicationContext());
                String dateTimeString = dateFormat.format(notif_date_time);
                notificationView.setTextViewText(R.id.notif_complete_mcp_timestamp, dateTimeString);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.fenroza_small_logo_3x);

                // The custom layout is attached before build() so the builder includes it.
                // bigContentView and priority are set on the built Notification afterwards; 2 is
                // Notification.PRIORITY_MAX.
                builder.setContent(notificationView);

                builder = builder.setAutoCancel(true);
                builder.setContentIntent(pi);
                Notification notification = builder.build();
                notification.bigContentView = notificationView;
                notification.priority = 2;
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notif_mcp_id, notification);
                // The custom notice is this push's only notification.
                return;
            } else if (intent_activity.equals("MCPActivity")) {
                notificationIntent = new Intent(this, OnboardingMCPChooseFavoriteActivity.class);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                    // ARG_SHOW_INTRO is only added when from_user_profile_picture is present,
                    // because that read comes first in the same try block.
                    notificationIntent.putExtra("ARG_SHOW_INTRO", false);
                } catch (Exception e) {
                }
            } else if (intent_activity
                    .equals("PeopleDiscoveryTab")) {
                // The tab screen indices used in this method are 0 for feed, 1 for people
                // discovery, 2 for notifications and 3 for friends.
                notificationIntent = new Intent(this, TabScreenActivity.class);
                notificationIntent.putExtra("keyWhichTab", 1);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                    // people_to_meet is read here as a string, unlike CreatePostReco, which reads
                    // it as an object.
                    String ref = intentArgJSON.getString("people_to_meet");
                    String dist = intentArgJSON.getString("distance");
                    notificationIntent.putExtra("ARG_PEOPLE_TO_MEET_ID", ref);
                    notificationIntent.putExtra("DISTANCE", dist);
                } catch (Exception e) {

                }
            } else if (intent_activity
                    .equals("FeedTab")) {
                notificationIntent = new Intent(this, TabScreenActivity.class);
                notificationIntent.putExtra("keyWhichTab", 0);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                } catch (Exception e) {

                }
            } else if (intent_activity.equals("UpdateUserBio")) {
                notificationIntent = new Intent(this, UpdateUserStatusActivity.class);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                } catch (Exception e) {

                }
            } else if (intent_activity
                    .equals("SettingsTab")) {
                notificationIntent = new Intent(this, UserAccountSettingActivity.class);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                } catch (Exception e) {

                }
            } else if (intent_activity
                    .equals("FriendsTab")) {
                notificationIntent = new Intent(this, TabScreenActivity.class);
                notificationIntent.putExtra("keyWhichTab", 3);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                } catch (Exception e) {

                }
            } else if (intent_activity
                    .equals("NotificationTab")) {
                notificationIntent = new Intent(this, TabScreenActivity.class);
                notificationIntent.putExtra("keyWhichTab", 2);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                } catch (Exception e) {

                }
            } else if (intent_activity
                    .equals("Search")) {
                notificationIntent = new Intent(this, SearchActivity.class);
                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                    notificationIntent.putExtra("argQuery", intentArgJSON.getString("hashtag"));
                } catch (Exception e) {

                }
            } else {
                // Unknown intent_activity values open the launcher with no large icon.
                intent_profile_picture = null;
                notificationIntent = new Intent(this, AppLauncherActivity.class).putExtra("notification", true);
            }

            // Reset for every message so a URL left by an earlier message is never reused.
            iconUrl = null;
            Notification.Builder builder;
            if (intent_activity.equals("MessageRequests") || intent_activity.equals("Messages")) {

                // All chat pushes share id 1 and all other pushes share id 2. Each new push
                // therefore replaces the previous one in its category instead of stacking.
                notificationId = 1;
                // The first chat push while this flag is false gets the sender's title. Later ones
                // get the app title until cancelMessagePushNotif clears the flag.
                Boolean hasActiveMessagePushNotification = (Boolean) UserPreferences.getSharedPreferences().getBoolean("KEY_HAS_ACTIVE_MESSAGE_PUSH_NOTIF", false);
                String user_name = "";
                int number_of_conversation = 0;
                int total_count = 0;

                try {
                    JSONObject intentArgJSON = new JSONObject(jsonObject.getString("intent_arg"));
                    intent_profile_picture = intentArgJSON.getString("from_user_profile_picture");
                    // This read has no result kept. It only makes a payload without user_id skip
                    // the unread counts that follow.
                    intentArgJSON.getString("user_id");
                    user_name = intentArgJSON.getString("user_name");
                    number_of_conversation = intentArgJSON.getInt("unread_conv_count");
                    total_count = intentArgJSON.getInt("unread_message_count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // iconUrl is set only in these two cases. Example: 1 conversation with 3 messages
                // gives "<user_name> sent 3 messages" with the sender's picture. 2 conversations
                // with 5 messages gives "5 messages from 2 conversations" and opens the friends
                // tab.
                if (intent_activity.equals("Messages")) {
                    if (number_of_conversation == 1 && total_count > 1 && user_name.length() > 0) {
                        notif_msg = user_name + " sent " + total_count + " messages";
                        iconUrl = intent_profile_picture;
                    } else if (number_of_conversation > 1) {
                        iconUrl = "drawable://2131231856";
                        notif_msg = total_count + " messages from " + number_of_conversation + " conversations";
                        notificationIntent = new Intent(this, TabScreenActivity.class);
                        notificationIntent.putExtra("keyWhichTab", 3);
                    }
                }

                // The flag is committed right away, so the next chat push, even from another
                // thread, takes the group path.
                if (!hasActiveMessagePushNotification) {
                    builder = buildNotification(notificationId, notif_title, notif_msg, notificationIntent, eventName, eventLabel);
                    UserPreferences.editor.putBoolean("KEY_HAS_ACTIVE_MESSAGE_PUSH_NOTIF", true);
                    UserPreferences.editor.commit();
                } else {
                    builder = buildGroupNotification(notificationId, getResources().getString(R.string.app_title), notif_msg, notificationIntent, eventName, eventLabel);

                }
            } else {
                notificationId = 2;
                Boolean hasActivePushNotification = (Boolean) UserPreferences.getSharedPreferences().getBoolean("KEY_HAS_ACTIVE_PUSH_NOTIF", false);
                // Only the first generic push shows the sender's picture and text. Later ones
                // collapse into a fixed summary that opens the notifications tab until
                // cancelPushNotif resets the flag.
                if (!hasActivePushNotification) {
                    iconUrl = intent_profile_picture;

                    builder = buildNotification(notificationId, notif_title, notif_msg, notificationIntent, eventName, eventLabel);
                    UserPreferences.editor.putBoolean("KEY_HAS_ACTIVE_PUSH_NOTIF", true);
                    UserPreferences.editor.commit();
                } else {
                    iconUrl = "drawable://2131231856";

                    notificationIntent = new Intent(this, TabScreenActivity.class);
                    notificationIntent.putExtra("keyWhichTab", 2);
                    builder = buildGroupNotification(notificationId, getResources().getString(R.string.app_title), "You have new notifications", notificationIntent, eventName, eventLabel);
                }
            }

            // The notification is shown once its large icon load has finished, or right away
            // when there is no icon to load
            final String loadUrl = iconUrl;
            final int postId = notificationId;
            if (loadUrl != null) {
                // The bitmap load is started on the main looper. The notification is posted from
                // its callback, so it appears only after the icon load finishes. When loading
                // fails or returns null, it is shown without a large icon.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BitmapLoader.loadBitmap(getBaseContext(), loadUrl, new BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap icon) {
                                if (icon != null) {
                                    Bitmap largeIcon = toCircle(icon);
                                    builder.setLargeIcon(largeIcon);
                                }
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.notify(postId, builder.build());
                            }

                            @Override
                            public void onBitmapFailed() {
                                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(postId, builder.build());
                            }
                        });
                    }
                });
            } else {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(postId, builder.build());
            }

        } else if (message_of.equals("APP")) {
            try {
                if (jsonObject.has("unseen_message")) {
                    // Messages are marked received only for a positive count. The counter event is
                    // posted even for 0, so listeners can clear their badge.
                    int unseen_message = jsonObject.getInt("unseen_message");
                    if (unseen_message > 0) {
                        ApiClient.markMessagesReceived();
                    }
                    try {
                        FenrozaApp.eventBus.post(new FlagCounter(unseen_message));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                }

                if (jsonObject.has("unseen_notifs")) {

                    int unseen_notif = jsonObject.getInt("unseen_notifs");

                    try {
                        FenrozaApp.eventBus.post(new UnseenCountEvent(unseen_notif));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                }
            } catch (JSONException e) {
            }

        }
    }

    /**
     * Returns "0" when the user id lookup throws, so log labels always have a value.
     */
    static String getLoggedUserId() {
        String userId = "0";
        try {
            userId = UserPreferences.getUserId();
        } catch (Exception e) {

        }
        return userId;
    }

    /**
     * Builds the first notice of a category. Id 2 uses the default priority and the first sound.
     * Any other id uses high priority and the second sound.
     */
    private Notification.Builder buildNotification(int notifyId, String title,
                                                  String message, Intent notificationIntent, String eventName, String eventLabel) {
        notificationIntent.putExtra("launched_from_notification", true);
        notificationIntent.putExtra("KEY_NOTIF_EVENT_NAME",
                eventName);
        notificationIntent.putExtra("KEY_NOTIF_EVENT_LABEL",
                eventLabel);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the notification id and FLAG_UPDATE_CURRENT is set. A later push
        // with the same id therefore replaces the extras of the pending intent already shown.
        PendingIntent intent = PendingIntent.getActivity(this, notifyId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.fenroza_small_logo_3x)
                .setContentTitle(title)
                .setContentText(TextFormatter.formatText(message))
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(intent);
        // setGroupSummary exists only from API 20 (KITKAT_WATCH), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroupSummary(true);
        }

        if (notifyId == 2) {
            builder.setSound(Uri.parse("android.resource://"
                    + getPackageName() + "/2131689472"));
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        } else {
            builder.setSound(Uri.parse("android.resource://"
                    + getPackageName() + "/2131689475"));
            builder.setPriority(Notification.PRIORITY_HIGH);

        }

        // The notice dismisses itself on tap only if LocationHeaderActivity is resumed when it is
        // built. Otherwise it stays until cancelled through the cancel methods.
        if (LocationHeaderActivity.isResumed) {
            builder.setAutoCancel(true);
        } else {
            builder.setAutoCancel(false);
        }

        return builder;
    }

    /**
     * Builds the collapsed notice for later pushes in a category. Id 1 keeps the chat sound and
     * high priority. Any other id is silent at default priority.
     */
    private Notification.Builder buildGroupNotification(int notifyId, String title,
                                                        String message, Intent notificationIntent, String eventName, String eventLabel) {

        notificationIntent.putExtra("launched_from_notification", true);
        notificationIntent.putExtra("KEY_NOTIF_EVENT_NAME",
                eventName);
        notificationIntent.putExtra("KEY_NOTIF_EVENT_LABEL",
                eventLabel);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent intent = PendingIntent.getActivity(this, notifyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.fenroza_small_logo_3x)
                .setContentTitle(title)
                .setContentText(TextFormatter.formatText(message))
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(intent);

        if (LocationHeaderActivity.isResumed) {
            builder.setAutoCancel(true);
        } else {
            builder.setAutoCancel(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroupSummary(true);
        }

        if (1 == notifyId) {
            builder.setSound(Uri.parse("android.resource://"
                    + getPackageName() + "/2131689475"));
            builder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            builder.setSound(null);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        return builder;
    }

    /**
     * Removes the generic notice and clears its flag, so the next generic push is built as a first
     * notice again.
     */
    public static void cancelPushNotif(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(2);
        UserPreferences.editor.putBoolean("KEY_HAS_ACTIVE_PUSH_NOTIF", false);
        UserPreferences.editor.commit();
    }

    /**
     * Removes the chat notice and clears its flag, so the next chat push again shows the sender's
     * title.
     */
    public static void cancelMessagePushNotif(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
        UserPreferences.editor.putBoolean("KEY_HAS_ACTIVE_MESSAGE_PUSH_NOTIF", false);
        UserPreferences.editor.commit();
    }


    /**
     * Crops to a circle of radius width / 2 centred on the bitmap, with integer division. A 100x80
     * bitmap gives a circle centred at (50, 40) with radius 50, clipped top and bottom by the
     * height. SRC_IN keeps the source pixels only where the circle was drawn, and leaves the rest
     * transparent.
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Blocking fetch that returns null on any IOException, including a malformed URL. The
     * connection and stream are closed before it returns.
     */
    private static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL aURL = new URL(url);
            conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }
}
