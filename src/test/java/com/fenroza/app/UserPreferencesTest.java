/*
 * Checks that UserPreferences keeps a session in SharedPreferences across init calls, that
 * clearAll drops the user but keeps the install id, and that the daily post counter is tied to
 * today's date. Each test calls init with the application context first; the first test calls it
 * again to read back what it saved.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {

    /**
     * A login answer with a numeric id, an int limit and a fractional threshold, so the read-back
     * types can be checked.
     */
    private static final String LOGIN = "{\"status\":\"PASS\",\"user\":{\"id\":42,\"first_name\":\"Ada\","
            + "\"last_name\":\"King\",\"character_limit_post\":300,\"user_match_threshold_1\":0.5,"
            + "\"is_onboarded_rove\":true,\"show_mcp\":true}}";

    @Test
    public void theSessionSurvivesARestartUnderTheNamesItIsReadBy() {
        Context context = RuntimeEnvironment.getApplication();
        UserPreferences.init(context);
        // Cookie attributes after the first pair are given, but only "sessionid=abc" must be kept.
        UserPreferences.saveCookie("sessionid=abc; Path=/; HttpOnly");
        UserPreferences.saveUserData(JsonParser.parseString(LOGIN));
        UserPreferences.markLoggedIn();

        UserPreferences.init(context); // a new process reads the same file
        assertTrue(UserPreferences.isLoggedIn());
        assertEquals("sessionid=abc", UserPreferences.getCookie());
        // The numeric id 42 must come back as the string "42".
        assertEquals("42", UserPreferences.getUserId());
        assertTrue(UserPreferences.isCurrentUserId("42"));
        assertEquals("Ada King", UserPreferences.getFullName());
        // Boxed values must match in type: the limit as an Integer 300 and the threshold below as
        // a Float 0.5f.
        assertEquals(300, UserPreferences.getUserInfo().get("character_limit_post"));
        assertEquals(0.5f, UserPreferences.getUserInfo().get("user_match_threshold_1"));
        assertTrue(UserPreferences.isOnboardedRove());
        // The raw keys are read so that renaming them, which would lose sessions saved under the
        // old names, fails this test.
        assertTrue(UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_MCP", false));
        assertTrue(UserPreferences.getSharedPreferences().getString("KEY_LOGGED_USER_JSON", "").contains("\"Ada\""));
    }

    @Test
    public void clearAllForgetsTheUserButKeepsTheInstallId() {
        UserPreferences.init(RuntimeEnvironment.getApplication());
        // Read before clearAll so it can be compared after.
        String uuid = UserPreferences.getUuid();
        UserPreferences.saveUserData(JsonParser.parseString(LOGIN));
        UserPreferences.markLoggedIn();
        UserPreferences.clearAll();
        assertFalse(UserPreferences.isLoggedIn());
        // A cleared user id reads as "0".
        assertEquals("0", UserPreferences.getUserId());
        assertEquals(uuid, UserPreferences.getUuid());
    }

    @Test
    public void dailyCountersCountTodayOnly() {
        UserPreferences.init(RuntimeEnvironment.getApplication());
        UserPreferences.incrementNumPostsToday();
        UserPreferences.incrementNumPostsToday();
        assertEquals(2, UserPreferences.getNumPostsToday());
        // Dating the count to an earlier day must make today's count read 0.
        UserPreferences.editor.putString("KEY_NUM_POSTS_TODAY_DATE", "20000101").commit();
        assertEquals(0, UserPreferences.getNumPostsToday());
    }
}
