package com.fenroza.app.features.meetups;

import static com.fenroza.app.TestUsers.json;
import static com.fenroza.app.Screens.assertDrawn;
import static com.fenroza.app.Screens.find;
import static com.fenroza.app.Screens.laidOut;
import static com.fenroza.app.Screens.next;
import static com.fenroza.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.fenroza.app.ActionCardView;
import com.fenroza.app.MeetupFeedCardView;
import com.fenroza.app.TestUsers;
import com.fenroza.app.TopicMeetPair;
import com.fenroza.app.Waits;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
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

    static void await(Callable<Boolean> done) {
        Waits.until(5000, true, done);
    }

    @Test
    public void aMeetupIsEditedAndItsListOpens() throws Exception {
        RestServer server = LocalServers.start();
        server.store.insert("topics", json("{id:'t1',topic:'Coffee',people_to_meet:[{id:'s1',name:'Coffee lovers'}]}"));
        TestUsers.signIn("Ada");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        home.findViewById(R.id.create_post_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.p_create_post_company).performClick();
        CreateMeetupActivity create = next(home, CreateMeetupActivity.class);
        ViewGroup activities = (ViewGroup) ((ViewGroup) create.findViewById(R.id.activity_selection_layout)).getChildAt(1);
        await(() -> activities.getChildCount() > 0);
        activities.getChildAt(0).performClick();
        ((TopicSubSelectionLayout) create.findViewById(R.id.topic_sub_selection_layout)).setTopicSubItem(new TopicMeetPair(
                new Topic(json("{id:'t1',topic:'Coffee'}")), new SuggestionToMeet(json("{id:'s1',name:'Coffee lovers'}"))));
        create.findViewById(R.id.location_layout).performClick();
        shadowOf(create).receiveResult(new Intent(create, LocationPickerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("pickType", 1).putExtra("lat", 52.5).putExtra("lng", 13.4).putExtra("address", "Cafe Street 1"));
        ((EditText) create.findViewById(R.id.create_post_title)).setText("Morning coffee");
        create.findViewById(R.id.activity_create_post_button).performClick();
        await(create::isFinishing);
        JsonObject meetup = server.store.all("meetups").get(0);

        // The host is in the meetup: its comments load.
        JsonObject comment = json("{meetup_id:'" + meetup.get("id").getAsString() + "',text:'See you there',timestamp:'2030-01-01 10:00:00',user_mentions:[]}");
        comment.add("created_by", TestUsers.create("Bea"));
        server.store.insert("comments", comment);
        MeetupDetailsActivity details = next(create, MeetupDetailsActivity.class);
        await(() -> details.commentAdapter != null && details.commentAdapter.getContentItemCount() == 1);

        details.findViewById(R.id.header_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_meetup));
        CreateMeetupActivity edit = Robolectric.buildActivity(CreateMeetupActivity.class, shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        EditText title = (EditText) edit.findViewById(R.id.create_post_title);
        await(() -> "Morning coffee".equals(title.getText().toString()));
        title.setText("Morning coffee by the river");
        edit.findViewById(R.id.activity_create_post_button).performClick();
        // After the first meetup the community rules show once; agreed, the tap saves.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        edit.findViewById(R.id.activity_create_post_button).performClick();
        await(() -> "Morning coffee by the river".equals(meetup.get("title").getAsString()));
        assertEquals("s1", meetup.getAsJsonArray("people_to_meet").get(0).getAsJsonObject().get("id").getAsString());

        // The feed's meetups card leads to the list of meetups.
        TabScreenActivity back = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        ActionCardView[] all = new ActionCardView[1];
        await(() -> (all[0] = find(laidOut(back.findViewById(R.id.my_feed_player_container)), ActionCardView.class)) != null);
        all[0].performClick();
        MeetupsListActivity list = next(back, MeetupsListActivity.class);
        assertDrawn(list.findViewById(R.id.list_view));
        MeetupFeedCardView[] card = new MeetupFeedCardView[1];
        await(() -> (card[0] = find(laidOut(list.findViewById(R.id.list_view)), MeetupFeedCardView.class)) != null);
        assertNotNull(withText(card[0], "Morning coffee by the river"));
    }
}
