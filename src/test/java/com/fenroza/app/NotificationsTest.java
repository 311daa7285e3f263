/*
 * Checks the notifications tab of TabScreenActivity against a local server. Each test starts that
 * server and signs a user in through TestUsers. It then creates notifications either by inserting
 * rows into the server's store or by having a second user act through ApiClient and the app's own
 * screens. The tab is selected and the test waits on its adapter's item count before reading rows.
 * Notifications are read from adapter position 1 on, because position 0 holds the tab's intro
 * header. Taps are checked by the screen and intent extra they start, and read state by the stored
 * is_read fields.
 */
package com.fenroza.app;

import static com.fenroza.app.TestUsers.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.application.TestFenrozaApp;
import com.fenroza.app.features.meetups.MeetupDetailsActivity;
import com.fenroza.app.features.meetups.MeetupRequestsListActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The notifications tab: what other users do that concerns the user is listed there with its
 * words and opens what it tells of; a notification's post shows its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

    /**
     * Uploads a 64 by 48 image and points a seeded comment notification's post at it. The row's
     * thumbnail must end up holding a bitmap of that width.
     */
    @Test
    public void aNotificationShowsItsPostsPicture() throws Exception {
        RestServer server = LocalServers.start();
        String me = TestUsers.signIn("Ana").get("id").getAsString();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64x48 bitmap compressed to JPEG at quality 90. Only its width, 64, is checked at
        // the end, so its content does not matter.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JsonObject upload = new JsonObject();
        // The upload row carries the bytes as Base64 with no line breaks (NO_WRAP).
        upload.addProperty("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        // Joins the base read from the system property that LocalServers.SETTING names with the
        // new upload row's id, as base + "/app/uploads/" + id + ".jpg".
        String image = System.getProperty(LocalServers.SETTING) + "/app/uploads/" + server.store.insert("uploads", upload).get("id").getAsString() + ".jpg";
        // Seeded straight into the store for the signed-in user, so no second user has to act. The
        // post object carries the image URL built above.
        server.store.insert("notifications", TestUsers.json("{user_id:'" + me + "',key:'n1',type:'COMMENT_ON_POST',text:'Bo commented on your post',"
                + "is_read:false,created:'2024-01-01 10:00:00',from_user:{id:'7',first_name:'Bo',last_name:'K',profile_picture:'',is_online:false},"
                + "post:{id:'5',title:'',text:'',image:'" + image + "',preview_image:'',is_video:false,is_notification_on:true}}"));

        // Built with an empty intent, which starts TabScreenActivity directly instead of through
        // the launcher.
        TabScreenActivity activity = Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.tab_notifications).performClick();
        final NotificationsTab tab = HomeTest.page(activity, NotificationsTab.class);
        tab.refresh();
        final RecyclerView list = (RecyclerView) tab.findViewById(R.id.notification_listView);
        // One item is the seeded notification. It is drawn at position 1 because position 0 holds
        // the intro header.
        Waits.until(5000, false, () -> tab.notificationAdapter.items.size() == 1);
        Screens.assertRowDrawn(list, 1);
        // As the tab lays its list out on a phone.
        list.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs, so it is the fixed 1000 by 2000 layout that
        // gives the rows, and the thumbnail inside them, real bounds.
        list.layout(0, 0, 1000, 2000);
        // With one row in the list, the first view with this id is that row's thumbnail.
        final ImageView thumbnail = (ImageView) list.findViewById(R.id.tumbnail_image_view);
        // The picture arrives later than the row, so the test waits until the drawable is a
        // BitmapDrawable before reading its width.
        Waits.until(5000, true, () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Goes through the launcher. A new user's tab shows the TabIntroHeader at position 0 and the
     * one seeded FOLLOW notification under it at position 1.
     */
    @Test
    public void aNewUsersNotificationsTabShowsItsIntroAboveTheList() throws Exception {
        RestServer server = LocalServers.start();
        String me = TestUsers.signIn("Ana").get("id").getAsString();
        server.store.insert("notifications", TestUsers.json("{user_id:'" + me + "',key:'n1',type:'FOLLOW',text:'Bo started following you',"
                + "is_read:false,created:'2024-01-01 10:00:00',"
                + "from_user:{id:'7',first_name:'Bo',last_name:'K',profile_picture:'',is_online:false}}"));

        // Screens.launch starts the launcher, and Screens.next returns the TabScreenActivity that
        // it leads to.
        TabScreenActivity home = Screens.next(Screens.launch(), TabScreenActivity.class);
        Screens.tap(home.findViewById(R.id.tab_notifications));
        NotificationsTab tab = HomeTest.page(home, NotificationsTab.class);
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.notification_listView);
        Waits.until(5000, false, () -> tab.notificationAdapter.items.size() == 1);
        Screens.assertRowDrawn(list, 0);
        // The header is looked up inside row 0's item view, so this fails if position 0 holds
        // anything other than the intro.
        Screens.assertDrawn(Screens.find(list.findViewHolderForAdapterPosition(0).itemView, TabIntroHeader.class));
        Screens.assertRowDrawn(list, 1);
    }

    /**
     * Alma creates a post, a comment on it and a meetup, and Bruno then does things that concern
     * her. Signed in as Alma again, the test checks the unseen count, each row's words and order,
     * marking everything read, where each row leads, and that a fresh launch shows nothing as new.
     */
    @Test
    public void whatAnotherUserDidIsListedCountedOpenedAndMarkedRead() throws Exception {
        RestServer server = LocalServers.start();
        String alma = TestUsers.signIn("Alma").get("id").getAsString();
        String post = answer(cb -> ApiClient.getMainService().createPost("", "Where to eat?", "QUESTION", "[]", null, null, null, null, null, "t1", null, cb)).get("post_id").getAsString();
        String comment = answer(cb -> ApiClient.getMainService().createPostComment(post, "Near the river", "", "[]", cb)).get("comment_id").getAsString();
        String meetup = answer(cb -> ApiClient.getMainService().createMeetup("Evening walk", "", "t1", "walk", "MEETUP", "", "52.5", "13.4", null, null, cb)).get("meetup_id").getAsString();

        String bruno = TestUsers.signIn("Bruno").get("id").getAsString();
        // Bruno is marked verified before he opens Alma's profile. ProfileTest sets the same flag
        // for its signed-in user.
        UserPreferences.editor.putBoolean("KEY_IS_VERIFIED", true).commit();
        Activity profile = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("argUserID", alma));
        Waits.until(5000, false, () -> profile.findViewById(R.id.ll_notify_me).isShown());
        Screens.tap(profile.findViewById(R.id.ll_notify_me));
        // The notify-me tap stores a follow. The wait makes sure it exists before the next
        // actions.
        Waits.until(5000, false, () -> !server.store.all("follows").isEmpty());
        // The mention covers characters 0 to 9 of the comment text: "@Alma Test" is 10 characters
        // long, matching length 10.
        String mention = "[{\"id\":\"" + alma + "\",\"offset\":0,\"length\":10}]";
        // This one comment is expected to give two notifications: a mention and a comment on her
        // post. With the follow, the like and the join request, four actions make five
        // notifications.
        answer(cb -> ApiClient.getMainService().createPostComment(post, "@Alma Test try the ramen", "", mention, cb));
        answer(cb -> ApiClient.getMainService().likeComment(comment, cb));
        Activity details = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetup));
        TextView title = (TextView) details.findViewById(R.id.textview_meetup_title);
        Waits.until(5000, false, () -> "Evening walk".equals(title.getText().toString()));
        Screens.tap(details.findViewById(R.id.meetup_join_action));
        // Waits until the join request row exists before the user is switched.
        Waits.until(5000, false, () -> !server.store.all("requests").isEmpty());

        // Signs back in as Alma from her stored user row, so the home screen below belongs to her.
        TestUsers.signIn(server.store.get("users", alma));
        TabScreenActivity home = Screens.next(Screens.launch(), TabScreenActivity.class);
        TextView unseen = (TextView) home.findViewById(R.id.notif_count_text);
        // The unseen count must reach 5, one for each notification, before the tab is even opened.
        Waits.until(5000, false, () -> "5".equals(unseen.getText().toString()));
        Screens.assertDrawn(home.findViewById(R.id.tab_notifications).findViewById(R.id.indicator_dot));
        Screens.tap(home.findViewById(R.id.tab_notifications));
        NotificationsTab tab = HomeTest.page(home, NotificationsTab.class);
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.notification_listView);
        Waits.until(5000, false, () -> tab.notificationAdapter.items.size() == 5);
        List<String> words = new ArrayList<>();
        // Runs over positions 1 to 5 because position 0 is the intro header.
        for (int row = 1; row <= 5; row++) {
            Screens.assertRowDrawn(list, row);
            words.add(((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.notification_message)).getText().toString());
        }
        // The expected order is the reverse of Bruno's actions, newest first. For the single
        // comment, the mention is listed above the comment-on-post row.
        assertEquals(Arrays.asList("Bruno Test asked to join your meetup", "Bruno Test liked your comment: 'Near the river'",
                "Bruno Test mentioned you in a comment: '@Alma Test try the ramen'", "Bruno Test commented on your post: '@Alma Test try the ramen'",
                "Bruno Test started following you"), words);
        assertEquals("5", tab.newCountText.getText().toString());

        // Marking all read is checked on the server: every stored notification row must have
        // is_read true.
        Screens.tap(tab.markAllReadView);
        Waits.until(5000, false, () -> server.store.all("notifications").stream().allMatch(row -> row.get("is_read").getAsBoolean()));

        // Three parallel arrays hold one entry per row from 1 to 5: the intent extra, the screen
        // the tap should start, and the value that extra must carry. Rows 2 and 4 open the post by
        // argPostId. Row 3 opens PostDetailActivity with a commentId, expected to be the id of the
        // first row in the comments store.
        String[] extras = {"meetupId", "argPostId", "commentId", "argPostId", "argUserID"};
        Class<?>[] screens = {MeetupRequestsListActivity.class, PostDetailActivity.class, PostDetailActivity.class, PostDetailActivity.class, UserProfileActivity.class};
        String[] targets = {meetup, post, server.store.all("comments").get(0).get("id").getAsString(), post, bruno};
        for (int row = 1; row <= 5; row++) {
            Screens.assertRowDrawn(list, row);
            Screens.tap(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.notification_layout));
            // Screens.started returns the intent that home started for that screen class. The
            // index row - 1 maps row 1 to array entry 0.
            assertEquals(targets[row - 1], Screens.started(home, screens[row - 1].asSubclass(Activity.class)).getStringExtra(extras[row - 1]));
        }

        // Opened again, the app shows none of them as new (a page this list asked for before the tap may show the count it was sent).
        TabScreenActivity again = Screens.next(Screens.launch(), TabScreenActivity.class);
        Screens.tap(again.findViewById(R.id.tab_notifications));
        NotificationsTab seen = HomeTest.page(again, NotificationsTab.class);
        // Besides the five items, waits until TestFenrozaApp reports no Retrofit call under way,
        // so the visibility checked next follows the last page received.
        Waits.until(5000, false, () -> seen.notificationAdapter.items.size() == 5 && !TestFenrozaApp.retrofitCallUnderWay());
        // markAllReadView is gone once no notification counts as new.
        assertEquals(View.GONE, seen.markAllReadView.getVisibility());
    }

    /**
     * Alma mentions herself, then likes her own comment and her own post. The tab must show its
     * empty view, and the store must hold no notification at all.
     */
    @Test
    public void noOneIsToldOfWhatTheyDidThemselves() throws Exception {
        RestServer server = LocalServers.start();
        String alma = TestUsers.signIn("Alma").get("id").getAsString();
        String post = answer(cb -> ApiClient.getMainService().createPost("", "Where to eat?", "QUESTION", "[]", null, null, null, null, null, "t1", null, cb)).get("post_id").getAsString();
        String mention = "[{\"id\":\"" + alma + "\",\"offset\":0,\"length\":10}]";
        String comment = answer(cb -> ApiClient.getMainService().createPostComment(post, "@Alma Test near the river", "", mention, cb)).get("comment_id").getAsString();
        answer(cb -> ApiClient.getMainService().likeComment(comment, cb));
        answer(cb -> ApiClient.getMainService().likePost(post, cb));

        TabScreenActivity home = Screens.next(Screens.launch(), TabScreenActivity.class);
        Screens.tap(home.findViewById(R.id.tab_notifications));
        Screens.assertDrawn(HomeTest.page(home, NotificationsTab.class).findViewById(R.id.no_notifications));
        assertTrue(server.store.all("notifications").isEmpty());
    }

    /**
     * A USER_MENTIONS_IN_MEETUP notification seeded for Bruno, carrying a meetup object, must open
     * MeetupDetailsActivity for that meetup.
     */
    @Test
    public void aMentionInAMeetupOpensThatMeetup() throws Exception {
        RestServer server = LocalServers.start();
        String alma = TestUsers.signIn("Alma").get("id").getAsString();
        String meetup = answer(cb -> ApiClient.getMainService().createMeetup("Evening walk", "", "t1", "walk", "MEETUP", "", "52.5", "13.4", null, null, cb)).get("meetup_id").getAsString();
        // Bruno signs in after Alma has created the meetup, so the tab built below lists his
        // notifications.
        String bruno = TestUsers.signIn("Bruno").get("id").getAsString();
        server.store.insert("notifications", TestUsers.json("{user_id:'" + bruno + "',key:'n1',type:'USER_MENTIONS_IN_MEETUP',text:'Alma Test mentioned you in a meetup',"
                + "is_read:false,created:'2024-01-01 10:00:00',from_user:{id:'" + alma + "',first_name:'Alma',last_name:'Test',profile_picture:'',is_online:false},"
                + "meetup:{id:'" + meetup + "',title:'Evening walk',text:'',image:'',preview_image:'',is_video:false}}"));

        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup().get();
        Screens.tap(home.findViewById(R.id.tab_notifications));
        NotificationsTab tab = HomeTest.page(home, NotificationsTab.class);
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.notification_listView);
        Waits.until(5000, false, () -> tab.notificationAdapter.items.size() == 1);
        Screens.assertRowDrawn(list, 1);
        Screens.tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.notification_layout));
        MeetupDetailsActivity details = Screens.next(home, MeetupDetailsActivity.class);
        // The details screen is still running after it starts, and then it shows the meetup's
        // stored title.
        assertFalse(details.isFinishing());
        TextView title = (TextView) details.findViewById(R.id.textview_meetup_title);
        Waits.until(5000, false, () -> "Evening walk".equals(title.getText().toString()));
    }
}
