/*
 * Feeds push messages to GcmService, either as an intent through startCommand or by calling
 * onMessageReceived directly. It reads what was posted from Robolectric's shadow
 * NotificationManager. Each push names a screen in intent_activity and that screen's arguments as
 * JSON in intent_arg. The tests check the notification id, its title and the intent saved in its
 * PendingIntent. The sender's picture is a local file URI, written from the logo resource by
 * picture().
 */
package com.fenroza.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.features.chat.ChatActivity;
import com.fenroza.app.features.mcp.EditMCPActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.server.LocalServers;
import com.google.android.gms.gcm.GcmListenerService;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GcmServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the application's NotificationManager. Every test reads posted
     * notifications through it.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void aPostPushBecomesANotificationThatOpensThePost() throws Exception {
        // A local server is started before the push. The test that expects nothing posted runs
        // without one.
        LocalServers.start();
        Intent push = new Intent(GcmListenerService.ACTION_RECEIVE)
                .putExtra("from", RegistrationIntentService.senderId)
                .putExtra("type", "PUSH").putExtra("title", "Ada").putExtra("body", "Ada liked your post")
                .putExtra("intent_activity", "PostDetail")
                .putExtra("intent_arg", "{\"post_id\":\"7\",\"from_user_profile_picture\":\"" + picture() + "\"}");
        // create() followed by startCommand(0, 1) hands the push intent to the service with no
        // flags and start id 1.
        Robolectric.buildService(GcmService.class, push).create().startCommand(0, 1);

        // The PostDetail push is looked for under notification id 2, and the Messages push below
        // under id 1.
        PushServicesTest.await(() -> notifications.getNotification(2) != null);
        Notification notification = notifications.getNotification(2);
        assertEquals("Ada", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives the Intent inside the notification's PendingIntent, the one a tap
        // would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PostDetailActivity.class.getName(), tap.getComponent().getClassName());
        // The post_id from intent_arg comes back as the argPostId extra.
        assertEquals("7", tap.getStringExtra("argPostId"));
    }

    @Test
    public void aMessageOfAnotherTypeOrFromAnotherSenderPostsNothing() throws Exception {
        // The service is built without an intent so that onMessageReceived can be called directly.
        GcmService service = Robolectric.buildService(GcmService.class).create().get();
        Bundle push = new Bundle();
        push.putString("intent_activity", "FeedTab");
        push.putString("intent_arg", "{\"from_user_profile_picture\":\"" + picture() + "\"}");
        // The first call comes from a different sender and has no type.
        service.onMessageReceived("another-sender", push);
        push.putString("type", "SYNC");
        // The same bundle is reused, so this call from the right sender carries the same screen
        // and arguments plus type SYNC. Neither call may post a notice.
        service.onMessageReceived(RegistrationIntentService.senderId, push);
        // Runs whatever the service posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The flag is read with false as its default, so it must be either unset or false.
        assertFalse(UserPreferences.getSharedPreferences().getBoolean("KEY_HAS_ACTIVE_PUSH_NOTIF", false));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void aChatPushWithOneUnreadMessageBecomesANotification() throws Exception {
        LocalServers.start();
        Intent push = new Intent(GcmListenerService.ACTION_RECEIVE)
                .putExtra("from", RegistrationIntentService.senderId)
                .putExtra("type", "PUSH").putExtra("title", "Ada").putExtra("body", "Hi there")
                .putExtra("intent_activity", "Messages")
                .putExtra("intent_arg", "{\"user_id\":\"5\",\"user_name\":\"Ada\",\"unread_conv_count\":1,"
                        + "\"unread_message_count\":1,\"from_user_profile_picture\":\"" + picture() + "\"}");
        Robolectric.buildService(GcmService.class, push).create().startCommand(0, 1);

        PushServicesTest.await(() -> notifications.getNotification(1) != null);
        Notification notification = notifications.getNotification(1);
        assertEquals("Ada", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        // The user_id from intent_arg comes back as the argUserID extra.
        assertEquals("5", tap.getStringExtra("argUserID"));
    }

    @Test
    public void aDescriptionRequestPushShowsOnlyItsOwnNotice() throws Exception {
        LocalServers.start();
        Intent push = new Intent(GcmListenerService.ACTION_RECEIVE)
                .putExtra("from", RegistrationIntentService.senderId)
                .putExtra("type", "PUSH").putExtra("title", "Fenroza").putExtra("body", "Your post is liked")
                .putExtra("intent_activity", "UpdateMCP")
                .putExtra("intent_arg", "{\"image\":\"" + System.getProperty(LocalServers.SETTING) + "/app/catalogue/found.png\","
                        + "\"title\":\"Well done\",\"msg\":\"Likes already\",\"post_id\":\"9\","
                        + "\"additional_msg\":\"Add a description\",\"cta\":\"ADD\","
                        + "\"from_user_profile_picture\":\"" + picture() + "\"}");
        // get() keeps the service so that the wait below can ask whether it stopped itself.
        GcmService service = Robolectric.buildService(GcmService.class, push).create().startCommand(0, 1).get();

        // The service has handled the push once it stops itself; its image download can be slow.
        Waits.until(20000, true, () -> shadowOf(service).isStoppedBySelf());
        // Time for a second notice, whose icon loads in the background, to turn up.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds each advance the main looper's clock by 50 ms and also sleep 50 ms of
            // real time. That covers about one second for background work and the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Exactly one notification, the push's own notice, must be posted.
        assertEquals(1, notifications.getAllNotifications().size());
        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(EditMCPActivity.class.getName(), tap.getComponent().getClassName());
        // The post_id 9 in intent_arg comes back as argPostId on the EditMCPActivity intent.
        assertEquals("9", tap.getStringExtra("argPostId"));
    }

    /** The sender's picture, as a file the image loader reads. */
    private String picture() throws Exception {
        // The file is always named sender.png in the cache dir, so each call overwrites the one
        // before.
        File file = new File(context.getCacheDir(), "sender.png");
        try (InputStream in = context.getResources().openRawResource(R.drawable.fenroza_logo);
             OutputStream out = new FileOutputStream(file)) {
            // transferTo copies the raw resource bytes into the file as they are.
            in.transferTo(out);
        }
        return Uri.fromFile(file).toString();
    }
}
