package com.fenroza.app.features.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenroza.app.UserPreferences;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The subscription screen on the served billing library, which no store answers here. */
@RunWith(RobolectricTestRunner.class)
public class GetSubscriptionTest {

    @Test
    public void theSubscriptionScreenShowsNothingBought() {
        GetSubscription screen = Robolectric.buildActivity(GetSubscription.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.plansPopup.isShowing());

        screen.plansPopup.getContentView().findViewById(R.id.tv_one_month).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is bought: the user stays unpaid, no success shows and back reports no purchase.
        assertFalse(UserPreferences.isPaidUser());
        assertFalse(screen.successPopup.isShowing());
        screen.onBackPressed();
        assertEquals(102, shadowOf(screen).getResultCode());
    }
}
