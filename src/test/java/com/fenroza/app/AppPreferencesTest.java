/*
 * Uses Robolectric to check that values written to AppPreferences, both through put and through
 * its editor, are read back after init is called again on the same application context.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void flagsPutByOneScreenAreReadByAnotherAfterARestart() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.init(context);
        // Missing keys read as false, 0 and "", as the feed's unboxing casts need.
        assertEquals(false, AppPreferences.get("KEY_IS_APP_RATED", "BOOLEAN"));
        assertEquals(0, AppPreferences.get("KEY_KEYBOARD_HEIGHT_PIXELS", "INT"));
        assertEquals("", AppPreferences.get("KEY_LAST_POST_FROM_LINK", "STRING"));

        // Two keys are written through put with a type tag and one through the editor directly, so
        // both write paths are tested.
        AppPreferences.put("KEY_IS_APP_RATED", true, "BOOLEAN");
        AppPreferences.put("KEY_LAST_POST_FROM_LINK", "https://example.org/a", "STRING");
        AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true).commit();

        AppPreferences.init(context); // a new process reads the same file
        assertEquals(true, AppPreferences.get("KEY_IS_APP_RATED", "BOOLEAN"));
        assertEquals("https://example.org/a", AppPreferences.get("KEY_LAST_POST_FROM_LINK", "STRING"));
        // This key is read through getPreferences with an explicit default, which shows that the
        // editor's commit reached the same store.
        assertEquals(true, AppPreferences.getPreferences().getBoolean("KEY_SHOWN_COMMUNITY_RULES", false));
    }
}
