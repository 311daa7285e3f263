package com.fenroza.app.application;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Toast;

import com.fenroza.app.AppPreferences;
import com.fenroza.app.BuildConfig;
import com.fenroza.app.IxtelinSdk;
import com.fenroza.app.ServerAddress;
import com.fenroza.app.UserPreferences;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import java.net.URISyntaxException;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The app's Application: the event bus, the analytics tracker, the chat socket, toasts and the
 * app-wide typeface. Analytics events go to the Google Analytics tracker: a name alone is an
 * event of the app's category, a category and an action (and a label) are sent as they are.
 */
public class FenrozaApp extends Application {

    /** The status string of a passing server response. */
    public static final String httpSuccessResponse = "PASS";

    public static final String DEFAULT_FONT = "fonts/Lato-Regular.ttf";

    /**
     * The app's bus. Every screen registers with it
     * (LocationHeaderActivity does so for all of its subclasses), also those that subscribe to
     * nothing: such a screen is simply left out.
     */
    public static EventBus eventBus = newBus();

    static EventBus newBus() {
        return new EventBus() {
            @Override
            public void register(Object subscriber) {
                try {
                    super.register(subscriber);
                } catch (EventBusException noSubscriberMethods) {
                    // Nothing of subscriber's listens.
                }
            }
        };
    }

    public static final AppComponent appComponent = new AppComponent();

    public static Typeface typeface;

    private static FenrozaApp instance;
    private static Tracker tracker;

    /** The app's object graph. FenrozaItCardView asks it for its dependencies; it has none yet. */
    public static final class AppComponent {
        public void inject(View view) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        UserPreferences.init(this);
        AppPreferences.init(this);
        typeface = Typeface.createFromAsset(getAssets(), DEFAULT_FONT);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath(DEFAULT_FONT).build());
        IxtelinSdk.initialize(BuildConfig.APPLICATION_ID, this);
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(BuildConfig.APPLICATION_ID);
        }
        return tracker;
    }

    /**
     * A new socket to the chat server, authenticated by the socket token. Each screen connects,
     * and closes, its own.
     */
    public static Socket getChatSocket() {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + UserPreferences.getSocketIoToken();
        try {
            return IO.socket(ServerAddress.socket(BuildConfig.CHAT_SERVER_URL), options);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    // Messages to the user.

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showToastResource(Context context, int messageId) {
        showToast(context, context.getString(messageId));
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    // Analytics.

    private static void send(String category, String action, String label, Map<String, ?> properties) {
        if (instance == null) {
            return;
        }
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null) {
            event.setLabel(label);
        }
        if (properties != null) {
            for (Map.Entry<String, ?> entry : properties.entrySet()) {
                event.set(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        instance.getTracker().send(event.build());
    }

    public static void trackEvent(String name) {
        send(BuildConfig.APP_FLAVOUR, name, null, null);
    }

    public static void trackEvent(String name, Map<String, ?> properties) {
        send(BuildConfig.APP_FLAVOUR, name, null, properties);
    }

    public static void trackEvent(String category, String action) {
        send(category, action, null, null);
    }

    public static void trackEvent(String category, String action, String label) {
        send(category, action, label, null);
    }

    public static void trackTiming(Context context, String category, String variable, long millis) {
        if (instance != null) {
            instance.getTracker().send(new HitBuilders.TimingBuilder().setCategory(category)
                    .setVariable(variable).setValue(millis).build());
        }
    }

    public static void trackScreen(Context context, String screen) {
        trackEvent("SCREEN", screen);
    }

    public static void trackClick(Context context, String name) {
        trackEvent("CLICK", name);
    }

    public static void trackUserAction(Context context, String name) {
        trackEvent("USER_ACTION", name);
    }

    public static void trackUserMilestone(Context context, String milestone) {
        trackEvent("MILESTONE", milestone);
    }

    public static void trackLabel(Context context, String label) {
        trackEvent(BuildConfig.APP_FLAVOUR, "LABEL", label);
    }

    /** Set on the tracker, so every later hit carries it. */
    public static void setEventProperty(String key, String value) {
        if (instance != null) {
            instance.getTracker().set(key, value);
        }
    }

    /** Counts one more session of the signed-in user (UserPreferences.getSessionCount). */
    public static void startSession() {
        UserPreferences.getSharedPreferences().edit()
                .putLong("KEY_SESSION_COUNT", UserPreferences.getSessionCount() + 1).commit();
        trackEvent("SESSION_START");
    }

    public static void flushEvents() {
        if (instance != null) {
            GoogleAnalytics.getInstance(instance).dispatchLocalHits();
        }
    }
}
