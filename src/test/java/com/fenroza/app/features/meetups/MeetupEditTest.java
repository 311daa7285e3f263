/*
 * Plans one meetup end to end as its host: from home's create menu through the meetup form, onto
 * its details screen with a stored comment, into an edit through the header menu, and finally from
 * the feed card into the list of meetups. Each screen is built from the intent the one before it
 * started, and the location picker's answer is handed back with receiveResult. The meetup's
 * JsonObject is fetched from the store once and polled again after the edit, so the test relies on
 * the store updating that same object in place.
 */
package com.fenroza.app.features.meetups;

import static com.fenroza.app.TestUsers.json;
import static com.fenroza.app.Screens.assertDrawn;
import static com.fenroza.app.Screens.assertRowDrawn;
import static com.fenroza.app.Screens.find;
import static com.fenroza.app.Screens.laidOut;
import static com.fenroza.app.Screens.next;
import static com.fenroza.app.Screens.tap;
import static com.fenroza.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenroza.app.ActionCardView;
import com.fenroza.app.MeetupFeedCardView;
import com.fenroza.app.TestUsers;
import com.fenroza.app.Waits;
import com.fenroza.app.features.events.create.LocationPickerActivity;
import com.fenroza.app.features.posts.create.TopicSubSelectionLayout;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.Callable;

/** A meetup planned from home: its host reads its comments, edits it, and finds it in the list of meetups. */
@RunWith(RobolectricTestRunner.class)
public class MeetupEditTest {

    /**
     * Every wait in this class goes through here with one fixed set of arguments to Waits.until.
     */
    static void await(Callable<Boolean> done) {
        Waits.until(5000, true, done);
    }

    @Test
    public void aMeetupIsEditedAndItsListOpens() throws Exception {
        RestServer server = LocalServers.start();
        // Topic t1 has a single kind of people, s1 "Coffee lovers"; the saved meetup must later
        // carry both ids.
        server.store.insert("topics", json("{id:'t1',topic:'Coffee',color_code:'795548',people_to_meet:[{id:'s1',name:'Coffee lovers'}]}"));
        TestUsers.signIn("Ada");
        // The form reads the device's location, so the permission is granted before home is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        home.findViewById(R.id.create_post_button).performClick();
        // The create button opens a popup window, and the company entry is clicked inside that
        // window's content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.p_create_post_company).performClick();
        CreateMeetupActivity create = next(home, CreateMeetupActivity.class);
        // The second child of the activity selection layout holds the activity choices, which load
        // asynchronously; the wait below holds the click until one exists.
        ViewGroup activities = (ViewGroup) ((ViewGroup) create.findViewById(R.id.activity_selection_layout)).getChildAt(1);
        await(() -> activities.getChildCount() > 0);
        activities.getChildAt(0).performClick();
        // Who to meet: the topic panel opens over the form and the user taps the topic's row (a
        // topic with one kind of people shows their name).
        tap(create.findViewById(R.id.like_to_meet_action));
        // The topic panel's recycler lists one row per topic.
        RecyclerView topics = ((TopicSubSelectionLayout) create.findViewById(R.id.topic_sub_selection_layout)).topicRecycler;
        int coffee = -1;
        // The loop ends at the first matching row because its condition tests coffee < 0; a row
        // without the text resets coffee to -1, and if no row matches it stays -1.
        for (int i = 0; coffee < 0 && i < topics.getAdapter().getItemCount(); i++) {
            // Each row is forced to be drawn before its view holder is read, since an unbound row
            // has no holder.
            assertRowDrawn(topics, i);
            coffee = withText(topics.findViewHolderForAdapterPosition(i).itemView, "Coffee lovers") != null ? i : -1;
        }
        tap(topics.findViewHolderForAdapterPosition(coffee).itemView);
        // With one kind of people, choosing the topic fills the who-to-meet field with that kind's
        // name.
        assertEquals("Coffee lovers", ((TextView) create.findViewById(R.id.selected_to_meet)).getText().toString());
        tap(create.findViewById(R.id.location_layout));
        // The picker's result is handed straight back: pickType 1 with latitude, longitude and
        // address, the same extras createMeetup in the other test class sends.
        shadowOf(create).receiveResult(new Intent(create, LocationPickerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("pickType", 1).putExtra("lat", 52.5).putExtra("lng", 13.4).putExtra("address", "Cafe Street 1"));
        ((EditText) create.findViewById(R.id.create_post_title)).setText("Morning coffee");
        tap(create.findViewById(R.id.activity_create_post_button));
        // The form finishes once the server has taken the meetup.
        await(create::isFinishing);
        // Only one meetup is created in this test, so the first stored one is it.
        JsonObject meetup = server.store.all("meetups").get(0);
        assertEquals("t1", meetup.get("topic_id").getAsString());

        // The host is in the meetup: its comments load.
        JsonObject comment = json("{meetup_id:'" + meetup.get("id").getAsString() + "',text:'See you there',timestamp:'2030-01-01 10:00:00',user_mentions:[]}");
        // created_by holds a whole user object, made for Bea, so the comment has an author to
        // show.
        comment.add("created_by", TestUsers.create("Bea"));
        server.store.insert("comments", comment);
        // The details screen is built from the intent that the finished form started.
        MeetupDetailsActivity details = next(create, MeetupDetailsActivity.class);
        // commentAdapter is null until the comments load, so both parts of the check are needed.
        await(() -> details.commentAdapter != null && details.commentAdapter.getContentItemCount() == 1);

        tap(details.findViewById(R.id.header_menu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow's listener is called with the edit item, which is how the menu selection is
        // driven here.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_meetup));
        // The editor is built from the intent that the details screen started for a result, so it
        // opens on this meetup.
        CreateMeetupActivity edit = Robolectric.buildActivity(CreateMeetupActivity.class, shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        EditText title = (EditText) edit.findViewById(R.id.create_post_title);
        // The title is filled in from the stored meetup asynchronously, so the edit waits for it
        // first.
        await(() -> "Morning coffee".equals(title.getText().toString()));
        title.setText("Morning coffee by the river");
        tap(edit.findViewById(R.id.activity_create_post_button));
        // After the first meetup the community rules show once; agreed, the tap saves.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        // This second tap is the one that sends, once the rules dialog has been agreed.
        tap(edit.findViewById(R.id.activity_create_post_button));
        // The wait polls the same object that was fetched before the edit, so it passes only if
        // the store updated that object in place.
        await(() -> "Morning coffee by the river".equals(meetup.get("title").getAsString()));
        // The people to meet picked at creation must survive an edit that changed only the title.
        assertEquals("s1", meetup.getAsJsonArray("people_to_meet").get(0).getAsJsonObject().get("id").getAsString());

        // The feed's meetups card leads to the list of meetups.
        TabScreenActivity back = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        // The single-element array lets the wait's lambda keep the card it finds for use after the
        // wait.
        ActionCardView[] all = new ActionCardView[1];
        await(() -> (all[0] = find(laidOut(back.findViewById(R.id.my_feed_player_container)), ActionCardView.class)) != null);
        all[0].performClick();
        MeetupsListActivity list = next(back, MeetupsListActivity.class);
        // The list view must be drawn before its cards are looked for.
        assertDrawn(list.findViewById(R.id.list_view));
        MeetupFeedCardView[] card = new MeetupFeedCardView[1];
        await(() -> (card[0] = find(laidOut(list.findViewById(R.id.list_view)), MeetupFeedCardView.class)) != null);
        // The card must show the edited title, not the first one.
        assertNotNull(withText(card[0], "Morning coffee by the river"));
    }
}
