/*
 * Drives a new user's onboarding through Robolectric screens against the local server, then checks
 * both the app's shared preferences and the user record in the server's store. The Onboarding
 * helpers sign a user up and carry them through the details steps, Screens taps and finds views,
 * and Waits holds each check until the asynchronous save has landed. Most tests seed or read the
 * store through LocalServers.start(), so what the screens send is judged by what the server kept
 * rather than by view state alone.
 */
package com.fenroza.app.features.login;

import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenroza.app.Onboarding;
import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.custom.picker.DatePicker;
import com.fenroza.app.features.onboarding.CollectNewUserDetailsActivity;
import com.fenroza.app.features.onboarding.OnboardingMCPChooseFavoriteActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.LocalServers;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A new user's onboarding, as the server opens its steps and keeps that it is done. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void aNewUserIsOnboardedAndTheNextLaunchGoesHome() throws Exception {
        // Through the details, favourite and first-post steps that the server opens for a new user.
        Onboarding.toHome(Onboarding.signUp("fb-token-onboarded"));
        // Home's reply with the user, the first since the interests were saved, is kept.
        Waits.until(5000, true, () -> UserPreferences.getSharedPreferences().getString("KEY_LOGGED_USER_JSON", "").contains("people_to_meet"));
        // Launching afresh must land on the tab screen, so the finished onboarding has to be kept
        // across launches and not only held by the screens just closed.
        Screens.started(Screens.launch(), TabScreenActivity.class);
    }

    /**
     * Walks the details flipper to its last step and flips both toggles there; the pass needs the
     * local preferences and the server's user to agree on both choices.
     */
    @Test
    public void aNewWomanTurnsOnWomenOnlyAndPrivateModeOnTheLastStep() throws Exception {
        CollectNewUserDetailsActivity details = Onboarding.details(Onboarding.signUp("fb-token-women"));
        // The flipper's displayed child is how the test knows which step is showing.
        ViewFlipper steps = details.findViewById(R.id.view_flipper);
        // A birthday, the gender that a Facebook sign-up without one asks, and a typed city lead to the last step.
        ((DatePicker) details.findViewById(R.id.date_picker)).updateDate(1990, 4, 1);
        // The first Next leaves the birthday step with the date just set on the picker.
        Screens.tap(details.findViewById(R.id.ll_next));
        // Picking female before the next Next answers the gender step that this sign-up has to
        // fill.
        Screens.tap(details.findViewById(R.id.ll_gender_female));
        Screens.tap(details.findViewById(R.id.ll_next));
        TextView city = details.findViewById(R.id.edittext_city_search_box);
        // The city box gets a down touch before its text is set, so the screen sees a touch and
        // then typing, in the order a user makes them.
        city.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        city.setText("Lisbon");
        // This Next accepts the typed city and moves on toward the toggles.
        Screens.tap(details.findViewById(R.id.ll_next));
        // Child 4 is expected here; if any earlier step refused its input, the flipper would still
        // show a lower index and the toggles below would not be on screen.
        assertEquals(4, steps.getDisplayedChild());
        Screens.tap(details.findViewById(R.id.user_account_women_mode_image_view));
        Screens.tap(details.findViewById(R.id.user_account_private_mode_image_view));
        // The wait holds both preferences at once because each toggle saves on its own: private
        // mode must read true, and settings_discover_everyone must read false, with true as its
        // default.
        Waits.until(5000, true, () -> UserPreferences.getSharedPreferences().getBoolean("KEY_IS_PRIVATE_MODE", false)
                && !UserPreferences.getSharedPreferences().getBoolean("settings_discover_everyone", true));
        // The server's copy of the user must carry the same two choices as the screen saved.
        JsonObject me = LocalServers.start().store.get("users", UserPreferences.getUserId());
        assertEquals("GENDER", me.get("discover_settings").getAsString());
        assertEquals("ON", me.get("private_mode").getAsString());
    }

    /**
     * Skips the birthday step through a preference and proves that a gender picked without any
     * Next tap is still saved once the screen pauses.
     */
    @Test
    public void theGenderPickedWithoutTheBirthdayStepIsSavedOnPause() throws Exception {
        // The server needs no birthday, so the details open on the gender step.
        TestUsers.signIn("Ana");
        // Set before the activity is built, so the screen reads it at setup and opens at child 1
        // instead of child 0.
        UserPreferences.editor.putBoolean("KEY_STOP_ONBOARDING_DOB", true).commit();
        ActivityController<CollectNewUserDetailsActivity> details = Robolectric.buildActivity(CollectNewUserDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CollectNewUserDetailsActivity.class)).setup();
        assertEquals(1, ((ViewFlipper) details.get().findViewById(R.id.view_flipper)).getDisplayedChild());
        Screens.tap(details.get().findViewById(R.id.ll_gender_female));
        // Only pause is driven here, so the save must come from the pause path and not from a Next
        // tap.
        details.pause();
        // Both the local gender preference and the stored user's gender must read female.
        Waits.until(5000, true, () -> "female".equals(UserPreferences.getSharedPreferences().getString("gender", ""))
                && "female".equals(LocalServers.start().store.get("users", UserPreferences.getUserId()).get("gender").getAsString()));
    }

    /**
     * Two localities are stored. The simulated fix at 38.70, -9.10 lies 0.02 and 0.04 degrees off
     * Lisbon's 38.72, -9.14 and about 2.45 degrees of latitude off Porto's 41.15, so the nearest
     * city, and the one expected, is Lisbon.
     */
    @Test
    public void theDevicesLocationNamesTheNearestCity() throws Exception {
        // Reverse geocoding answers the stored city nearest the point.
        LocalServers.start().store.insert("places", json("{google_id:'g-lis',name:'Lisbon',category:'locality',lat:38.72,lng:-9.14}"));
        LocalServers.start().store.insert("places", json("{google_id:'g-opo',name:'Porto',category:'locality',lat:41.15,lng:-8.61}"));
        TestUsers.signIn("Ana");
        // The fine location permission is granted so the screen can read the device's position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider has to be on for the shadow location manager to hand out the simulated
        // fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CollectNewUserDetailsActivity details = (CollectNewUserDetailsActivity) Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), CollectNewUserDetailsActivity.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.70);
        fix.setLongitude(-9.10);
        // The fix is stamped with the current time so it counts as a fresh reading.
        fix.setTime(System.currentTimeMillis());
        // The fix is in place before the pick button is clicked, so it is there when the screen
        // asks for a location.
        shadowOf(locations).simulateLocation(fix);
        details.findViewById(R.id.iv_pick_gps_location).performClick();
        // The city name lands in KEY_CITY_NAME once the server's reverse lookup answers.
        Waits.until(5000, true, () -> "Lisbon".equals(UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", "")));
    }

    /**
     * Skips the details steps to reach the favourite screen, then taps the first place suggested
     * for the typed words.
     */
    @Test
    public void theSuggestionTappedForTheFavouriteIsTheDestinationSaved() throws Exception {
        // The vicinity Portugal is what turns the suggestion's text into "Lisbon, Portugal".
        LocalServers.start().store.insert("places", json("{google_id:'g-lis',name:'Lisbon',vicinity:'Portugal',lat:38.72,lng:-9.14}"));
        Activity details = Onboarding.details(Onboarding.signUp("fb-token-favourite"));
        // Skip is pressed up to five times and stops once the details screen is finishing; the
        // bound keeps a step that never finishes from looping forever.
        for (int step = 0; step < 5 && !details.isFinishing(); step++) {
            details.findViewById(R.id.tv_skip).performClick();
        }
        // The favourite screen is taken from the intent that the finished details screen started.
        Activity favourite = Screens.next(details, OnboardingMCPChooseFavoriteActivity.class);
        ((TextView) favourite.findViewById(R.id.edittext_search)).setText("Lisbon");
        // The rows: the words typed, then each place suggested ("Lisbon, Portugal" first).
        RecyclerView suggestions = favourite.findViewById(R.id.listview_search_results);
        // Row 1 is forced to be laid out, so its view holder exists to be tapped.
        Screens.assertRowDrawn(suggestions, 1);
        Screens.tap(suggestions.findViewHolderForAdapterPosition(1).itemView);
        Waits.until(5000, true, () -> {
            JsonObject me = LocalServers.start().store.get("users", UserPreferences.getUserId());
            // has() is checked first because next_destination is absent from the stored user until
            // the pick is saved.
            return me.has("next_destination") && "Lisbon, Portugal".equals(me.get("next_destination").getAsString());
        });
    }
}
