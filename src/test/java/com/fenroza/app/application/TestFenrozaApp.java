package com.fenroza.app.application;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.fenroza.app.OnboardingState;
import com.fenroza.server.LocalServers;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.TestLifecycleApplication;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * The Application of every test (Robolectric takes Test + the manifest's class): the local
 * replacements of the app's servers start first, so the app's addresses point at them. Each test
 * starts as a fresh install would: the servers hold nothing yet but their catalogue, Remote Config
 * and the onboarding state (with its cached feed pages) hold no values, and the process-wide bus holds neither the screens nor
 * the sticky events of an earlier test.
 */
public class TestFenrozaApp extends FenrozaApp implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        try {
            LocalServers.start().store.clear();
            FirebaseRemoteConfig.getInstance().reset();
            OnboardingState.reset();
            OnboardingState.topicListMap.clear();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        eventBus = newBus();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Nor does a fresh install get the answers to an earlier test's server calls: the calls that
     * are still under way when a test ends (Retrofit's threads) are let finish first, so that
     * their callbacks are posted to the main looper before Robolectric empties it. A callback
     * that came later ran in the next test and wrote the earlier user's session into its
     * preferences (a launcher's version check signed a new test's logged-out launcher in).
     */
    @Override
    public void afterTest(Method method) {
        closeScreens();
        long end = System.currentTimeMillis() + 20000;
        while (retrofitCallUnderWay() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Nor does it have the screens that a test left open: each is closed as the user leaves it
     * (paused, stopped, destroyed, from the stage that the instrumentation's lifecycle monitor
     * holds for it), so that its sockets, listeners and timers end with the test.
     * Left open, a home screen's messages tab kept its socket to the chat server, and with it one
     * of the five connections to that host that socket.io's shared OkHttp client runs at once: a
     * few tests later, no new socket could connect.
     */
    private void closeScreens() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor screens = ActivityLifecycleMonitorRegistry.getInstance();
        for (Activity screen : screens.getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(screen);
        }
        for (Stage stage : new Stage[]{Stage.PAUSED, Stage.STARTED, Stage.RESTARTED}) {
            for (Activity screen : screens.getActivitiesInStage(stage)) {
                instrumentation.callActivityOnStop(screen);
            }
        }
        for (Stage stage : new Stage[]{Stage.STOPPED, Stage.CREATED}) {
            for (Activity screen : screens.getActivitiesInStage(stage)) {
                instrumentation.callActivityOnDestroy(screen);
            }
        }
    }

    /** A Retrofit thread that is not idle in its pool, waiting for a call, is running one. */
    public static boolean retrofitCallUnderWay() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("Retrofit-") && Arrays.stream(thread.getValue()).noneMatch(
                    frame -> frame.getMethodName().equals("getTask") && frame.getClassName().endsWith("ThreadPoolExecutor"))) {
                return true;
            }
        }
        return false;
    }
}
