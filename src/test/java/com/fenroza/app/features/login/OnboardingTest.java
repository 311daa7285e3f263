package com.fenroza.app.features.login;

import static com.fenroza.app.TestUsers.json;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.fenroza.app.Onboarding;
import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.features.onboarding.CollectNewUserDetailsActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.LocalServers;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new user's onboarding, as the server opens its steps and keeps that it is done. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void aNewUserIsOnboardedAndTheNextLaunchGoesHome() throws Exception {
        // Through the details, favourite and first-post steps that the server opens for a new user.
        Onboarding.toHome(Onboarding.signUp("fb-token-onboarded"));
        // Home's reply with the user, the first since the interests were saved, is kept.
        Waits.until(5000, true, () -> UserPreferences.getSharedPreferences().getString("KEY_LOGGED_USER_JSON", "").contains("people_to_meet"));
        Screens.started(Screens.launch(), TabScreenActivity.class);
    }

    @Test
    public void theDevicesLocationNamesTheNearestCity() throws Exception {
        // Reverse geocoding answers the stored city nearest the point.
        LocalServers.start().store.insert("places", json("{google_id:'g-lis',name:'Lisbon',category:'locality',lat:38.72,lng:-9.14}"));
        LocalServers.start().store.insert("places", json("{google_id:'g-opo',name:'Porto',category:'locality',lat:41.15,lng:-8.61}"));
        TestUsers.signIn("Ana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CollectNewUserDetailsActivity details = (CollectNewUserDetailsActivity) Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), CollectNewUserDetailsActivity.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.70);
        fix.setLongitude(-9.10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        details.findViewById(R.id.iv_pick_gps_location).performClick();
        Waits.until(5000, true, () -> "Lisbon".equals(UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "")));
    }
}
