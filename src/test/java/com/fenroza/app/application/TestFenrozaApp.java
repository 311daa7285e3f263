package com.fenroza.app.application;

import com.fenroza.app.OnboardingState;
import com.fenroza.server.LocalServers;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;

/**
 * The Application of every test (Robolectric takes Test + the manifest's class): the local
 * replacements of the app's servers start first, so the app's addresses point at them. Each test
 * starts as a fresh install would: the servers hold nothing yet but their catalogue, Remote Config
 * and the onboarding state (with its cached feed pages) hold no values, and the process-wide bus holds neither the screens nor
 * the sticky events of an earlier test.
 */
public class TestFenrozaApp extends FenrozaApp {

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
}
