/*
 * Checks under Robolectric that the running application is the app's own FenrozaApp class, then
 * builds a splash page for index 2 and confirms that its tagline shows the third splash text
 * string, so index 2 selects the third screen's copy.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndASplashPageInflatesItsLayout() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FenrozaApp);

        SplashScreenPage page = new SplashScreenPage(app, 2);
        TextView tagline = page.findViewById(R.id.splash_tagline);
        assertEquals(app.getString(R.string.splash_screen3_text), tagline.getText().toString());
    }
}
