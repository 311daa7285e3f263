/*
 * Follows a signed-out user who reaches the launcher's splash and leaves: the alarm scheduled by
 * then is fired by hand, the notification it posts is tapped, and the launcher it restarts must
 * show its splash content. Everything runs in one Robolectric application, so the alarm,
 * notification and started activity are all read back from its shadows.
 */
package com.fenroza.app.features.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenroza.app.Waits;
import com.fenroza.server.LocalServers;
import com.google.gson.JsonParser;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The sign-up reminder that a user who left the launcher signed out gets, and its tap. */
@RunWith(RobolectricTestRunner.class)
public class SignUpReminderTest {

    @Test
    public void aTapOnTheReminderOpensTheLauncher() throws Exception {
        // The SPLASH_SCREEN text is stored before the launcher is built, so it is already in the
        // store when the launcher asks for it.
        LocalServers.start().store.insert("texts", JsonParser.parseString(
                "{id:'SPLASH_SCREEN',title:'Still there?',message:'Sign up to meet people'}").getAsJsonObject());
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AppLauncherActivity> first = Robolectric.buildActivity(AppLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The intro plays, the splash shows; then the user leaves.
        Waits.until(5000, true, () -> "SPLASH_SCREEN".equals(first.get().loginSource));
        // Pausing and stopping stands in for the user leaving; the reminder alarm has to be
        // scheduled by this point.
        first.pause().stop();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is sent directly instead of advancing the clock to its trigger
        // time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, the reminder itself.
        Waits.until(5000, false, () -> shadowOf(notifications).size() == 1);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        reminder.contentIntent.send();

        // The launcher is rebuilt from the very intent that the notification's tap started.
        AppLauncherActivity launcher = Robolectric.buildActivity(AppLauncherActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Three seconds of main-looper time let the launcher's delayed steps run before the splash
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.splash_content).getVisibility());
    }
}
