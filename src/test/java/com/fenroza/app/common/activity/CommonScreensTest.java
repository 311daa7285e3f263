/*
 * Starts the web page, feedback and video screens through Robolectric with the extras their
 * callers put in their intents, and checks what each one shows or sends. The feedback check signs
 * a user in with a session cookie made by the local REST server's store. Once the screen finishes,
 * it reads the report back from that same store. All waits go through Waits.until without moving
 * the looper's clock, so only main-looper work that is already due gets run.
 */
package com.fenroza.app.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenroza.app.Screens;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The web page, feedback and video screens, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    /**
     * Each turn only idles the main looper and then sleeps 20 ms, failing after 5 s of real time;
     * posts delayed into the future never come due.
     */
    static void await(Callable<Boolean> done) {
        Waits.until(5000, false, done);
    }

    @Test
    public void webPageLoadsItsUrl() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent()
                .putExtra("webURL", "http://127.0.0.1/terms").putExtra("title", "Terms")).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/terms", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Terms", ((TextView) activity.findViewById(R.id.headerTextView)).getText().toString());
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        RestServer server = LocalServers.start();
        // The store returns the inserted row with its id, which becomes both the session's user
        // and the user_id the report must carry.
        String me = server.store.insert("users", JsonParser.parseString("{first_name:'Ana'}").getAsJsonObject()).get("id").getAsString();
        UserPreferences.saveCookie("sessionid=" + server.store.newSession(me));
        final UserFeedbackActivity activity = Robolectric.buildActivity(UserFeedbackActivity.class, new Intent()
                .putExtra(UserFeedbackActivity.EXTRA_FEEDBACK_TYPE, UserFeedbackActivity.MY_IDEAS_TYPE)).setup().get();
        assertEquals("", activity.feedbackEditText.getText().toString());
        Screens.assertDrawn(activity.feedbackEditText);
        // The send button starts disabled while the text field is still empty.
        assertTrue(!activity.sendButton.isEnabled());
        activity.feedbackEditText.setText("Dark mode please");
        activity.sendButton.performClick();
        // The screen finishing signals that the send has completed; only then is the reports
        // collection read.
        await(activity::isFinishing);
        // Index 0 is the only report, since the store is cleared each time the test application is
        // created.
        JsonObject report = server.store.all("reports").get(0);
        assertEquals("Dark mode please", report.get("feedback").getAsString());
        assertEquals(UserFeedbackActivity.MY_IDEAS_TYPE, report.get("issue").getAsString());
        assertEquals(me, report.get("user_id").getAsString());
    }

    @Test
    public void videoScreenOffersThePlayerAppWhenItIsMissing() throws Exception {
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class,
                new Intent().putExtra("youTubeLink", "https://youtu.be/dQw4w9WgXcQ")).setup().get();
        Screens.assertDrawn(activity.findViewById(R.id.YouTubePlayerView));
        // The dialog shows some time after setup, so its appearance is polled for rather than
        // asserted at once.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
