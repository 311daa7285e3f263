/*
 * Tests the SDK's event tracking, in-app message display and upload retry against the local SDK
 * server. Each test starts with empty sdk_messages and sdk_sessions tables and then calls
 * startSdk. startSdk stops the previous tick scheduler, resets three static fields by reflection
 * and initializes the SDK again, so each Robolectric Application gets its own controller. Where a
 * test needs a message, it posts the message config over HTTP before starting the SDK.
 * startAndTrack then waits until the controller holds that config, opens a plain Activity and
 * tracks post_shared, the event the message's condition counts.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The in-app messaging and analytics SDK, started as FenrozaApp starts it, against the SDK
 * server's local replacement. The SDK starts once per process, so each test clears that state
 * and starts it again for its own Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IxtelinSdkTest {

    /**
     * The local server. Its store is both where the SDK uploads and where the tests check results.
     */
    private RestServer server;

    @Before
    public void clearServer() throws Exception {
        server = LocalServers.start();
        // Rows left by earlier tests in the same server would make the contains checks below pass
        // on old data.
        for (String table : new String[]{"sdk_messages", "sdk_sessions"}) {
            for (JsonObject row : server.store.all(table)) {
                server.store.remove(table, row.get("id").getAsString());
            }
        }
    }

    @Test
    public void trackedEventIsRecordedAndReachesTheServer() throws Exception {
        startSdk();
        // A plain Activity gives the SDK a screen in the foreground; pausing and stopping it later
        // sends the app to the background.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        IxtelinSdk.trackEvent("post_shared", attributes("post", "7"));

        // The test expects this stop to upload the session, which puts post_shared into
        // sdk_sessions.
        screen.pause().stop();
        waitFor(() -> server.store.all("sdk_sessions").toString().contains("post_shared"));
    }

    @Test
    public void configuredMessageIsShownWhenItsConditionHolds() throws Exception {
        // GT with count 0 means the message shows once post_shared has come more than zero times,
        // so the single tracked event is enough.
        configureMessage("GT", 0);
        Activity activity = startAndTrack();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Share your trip", ((TextView) dialog.findViewById(R.id.dialogContent)).getText().toString());
        assertNotNull(activity);
    }

    @Test
    public void messageWhoseConditionDoesNotHoldShowsNothing() throws Exception {
        // GTE with count 3 needs three events, but startAndTrack tracks only one, so the condition
        // fails.
        configureMessage("GTE", 3);
        startAndTrack();
        // Runs queued main-thread work for one second, long enough for a dialog to appear if the
        // message had fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void messageButtonOpensItsScreenWithTheConfiguredData() throws Exception {
        // The redirect action names CreatePostRecoActivity and passes argHashTag as additional
        // data for the started screen.
        JSONObject action = new JSONObject().put("action", "redirect")
                .put("activity", CreatePostRecoActivity.class.getName())
                .put("additional_info", new JSONObject().put("argHashTag", "#trip"));
        JSONObject button = new JSONObject().put("id", "okButton").put("color", "#FF8800").put("visibility", 1)
                .put("text_config", text("okButton", "Post it")).put("action_config", action);
        configureMessage("GT", 0, new JSONArray().put(button));
        startAndTrack();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);

        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.okButton)).performClick();
        // The started intent is read from the application's shadow, and it must carry the
        // configured hashtag.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreatePostRecoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("#trip", started.getStringExtra("argHashTag"));
    }

    @Test
    public void failedUploadKeepsTheSessionForTheNextStart() throws Exception {
        // Saved here so that the finally block can restore the server setting even if the stop
        // throws.
        String servers = System.getProperty(LocalServers.SETTING);
        startSdk();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        IxtelinSdk.trackEvent("post_shared", attributes("post", "9"));
        // The id of the session that now holds post_shared, used below to look for it on the
        // server.
        String earlier = ApxController.getInstance().sessionData.sessionId;
        // Points the SDK's server setting at an address where nothing answers, so the background
        // upload fails.
        System.setProperty(LocalServers.SETTING, "http://127.0.0.1:1");
        try {
            screen.pause().stop();
            // Main-thread work runs for a second, and the real sleep gives other threads time to
            // attempt the upload.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(500);
        } finally {
            System.setProperty(LocalServers.SETTING, servers);
        }
        // After the failed upload, the session must not be on the server.
        assertFalse(server.store.all("sdk_sessions").toString().contains(earlier));

        // A fresh start is expected to resend the session that was kept in local storage.
        startSdk();
        waitFor(() -> server.store.all("sdk_sessions").toString().contains(earlier));
        // Once the upload succeeds, the session must be removed from local storage.
        waitFor(() -> ApxController.getInstance().storage.loadSession(earlier) == null);
    }

    /** What FenrozaApp.onCreate does, after clearing the once-per-process state. */
    private static void startSdk() throws Exception {
        // The previous start's tick timer keeps reading the singleton (TickDispatcher.onTimerTick
        // calls getInstance): stopped first, as going to the background stops it, or it builds a
        // second controller beside the one this start builds.
        Field previous = ApxController.class.getDeclaredField("instance");
        // The instance field is not public, so reflection must first make it accessible.
        previous.setAccessible(true);
        if (previous.get(null) != null) {
            ((ApxController) previous.get(null)).tickScheduler.stop();
        }
        // With initialized cleared, initialize runs its full setup again instead of treating the
        // SDK as already started.
        clear(IxtelinSdk.class, "initialized", false);
        clear(ApxController.class, "instance", null);
        clear(IxtelinStore.class, "instance", null);
        // The same call FenrozaApp.onCreate makes, here with the test's Application.
        IxtelinSdk.initialize(BuildConfig.APPLICATION_ID, RuntimeEnvironment.getApplication());
    }

    private Activity startAndTrack() throws Exception {
        startSdk();
        // The config list fills once the controller has fetched the config posted earlier. An
        // event tracked before that point could be checked against no messages.
        waitFor(() -> !ApxController.getInstance().lineMessageManager.messageSettings.configs.isEmpty());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IxtelinSdk.trackEvent("post_shared", attributes("post", "7"));
        return activity;
    }

    /** An in-app (dialog) message shown once post_shared has come more than (or at least) count times. */
    private void configureMessage(String operator, int count) throws Exception {
        configureMessage(operator, count, new JSONArray());
    }

    /** The same message with these buttons. */
    private void configureMessage(String operator, int count, JSONArray buttons) throws Exception {
        // The trigger and the condition both name post_shared as an app_event, each with time
        // bounds of zero.
        JSONObject trigger = new JSONObject().put("event_type", "app_event").put("activity", "")
                .put("details", named("post_shared")).put("time_bounds", bounds());
        // count_config compares the number of post_shared events with count, using the given
        // operator.
        JSONObject condition = new JSONObject().put("trigger", trigger).put("details", named("post_shared"))
                .put("count_config", new JSONObject().put("count", count).put("operator", operator))
                .put("time_bounds", bounds()).put("event_type", "app_event").put("activity", "");
        JSONObject text = text("dialogContent", "Share your trip");
        JSONObject ui = new JSONObject().put("layout", "image_text_button_dialog")
                .put("window_attributes", new JSONObject().put("position", "CENTER").put("animation", "")
                        .put("background", "dimmed").put("bg_color", "#FFFFFF"))
                .put("buttons_config", buttons)
                .put("text_views_config", new org.json.JSONArray().put(text))
                .put("images_config", new org.json.JSONArray());
        // The message has id m1, is enabled and of type IN_APP, and targets the ALL audience.
        JSONObject message = new JSONObject().put("_id", "m1").put("enabled", true)
                .put("validity", new JSONObject().put("start_date", "").put("end_date", ""))
                .put("time_limits_in_day", false)
                .put("meta", new JSONObject().put("name", "share").put("type", "IN_APP"))
                .put("audience", new JSONObject().put("audience_type", "ALL").put("attributes",
                        new JSONObject().put("user", new JSONObject()).put("session", new JSONObject())))
                .put("frequency", new JSONObject().put("count", 3).put("time_interval", 60000).put("validity", "SESSION"))
                .put("terminate_info", new JSONObject().put("auto_dismiss", false).put("duration", 0))
                .put("reset", new JSONObject().put("enable", false))
                .put("ui", ui).put("conditions", new org.json.JSONArray().put(condition))
                .put("sequence_enabled", false);
        // The message is posted to the local server's message-config route for this app id.
        String url = System.getProperty(LocalServers.SETTING) + "/sdk/v1/message-config/messages?appId=" + BuildConfig.APPLICATION_ID;
        // requestSync takes the URL, method and body in one Object array, and the first field of
        // its result holds the status; any status other than 200 fails the test here.
        assertEquals(200, (int) HttpClient.requestSync(new Object[]{url, "POST", message.toString()}).first);
    }

    /**
     * Builds a text config that sets one view's text, font and colour.
     */
    private static JSONObject text(String id, String text) throws Exception {
        return new JSONObject().put("id", id).put("font_family", "sans-serif")
                .put("size", 16).put("style", "normal").put("text", text).put("color", "#000000");
    }

    private static JSONObject named(String name) throws Exception {
        return new JSONObject().put("name", name).put("additional_info", new JSONObject());
    }

    private static JSONObject bounds() throws Exception {
        return new JSONObject().put("lower", 0).put("upper", 0);
    }

    private static HashMap<String, String> attributes(String key, String value) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put(key, value);
        return attributes;
    }

    /**
     * Sets a static field, private or not, to the given value; the null target means only static
     * fields can be set this way.
     */
    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void waitFor(Callable<Boolean> done) {
        // Polls done for up to ten seconds, twice the limit used in the other test classes.
        Waits.until(10000, true, done);
    }
}
