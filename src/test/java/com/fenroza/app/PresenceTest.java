package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenroza.app.common.activity.WebViewActivity;
import com.fenroza.app.features.userprofile.ListUserFollowerActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * Presence through the realtime database: a screen (LocationHeaderActivity) writes its user's
 * status, and another user's card (MatchedUserCard with OnlineStatusListener, as MeetupChatAdapter
 * binds it) shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    @Test
    public void aScreenInFrontShowsItsUserOnlineOnOtherCards() throws Exception {
        String userId = TestUsers.signIn("Mia").get("id").getAsString();
        MatchedUserCard card = statusCard(userId);
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, page()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card.onlineIndicator.getVisibility());

        // Offline is written a second after the screen leaves the front.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, card.onlineIndicator.getVisibility());
    }

    @Test
    public void closingASidePaneScreenKeepsItsUserOnlineOnOtherCards() throws Exception {
        String userId = TestUsers.signIn("Noa").get("id").getAsString();
        MatchedUserCard card = statusCard(userId);
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, page()).setup();
        // The followers list (a side-pane screen) opens over it and is left with back.
        screen.pause();
        ActivityController<ListUserFollowerActivity> followers = Robolectric.buildActivity(ListUserFollowerActivity.class,
                new Intent().putExtra("argUserID", userId)).setup();
        screen.stop();
        followers.pause();
        screen.restart().start().resume();
        followers.stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, card.onlineIndicator.getVisibility());
    }

    /** Another user's card showing the user's status, as MeetupChatAdapter binds it. */
    private static MatchedUserCard statusCard(String userId) {
        MatchedUserCard card = new MatchedUserCard(RuntimeEnvironment.getApplication());
        card.statusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example/users/" + userId + "/status");
        card.statusListener = new OnlineStatusListener(card);
        card.statusRef.addValueEventListener(card.statusListener);
        return card;
    }

    /** A screen that does nothing of its own: a blank web page. */
    private static Intent page() {
        return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("webURL", "about:blank").putExtra("title", "Page");
    }
}
