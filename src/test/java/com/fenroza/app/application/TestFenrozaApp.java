package com.fenroza.app.application;

import com.fenroza.server.LocalServers;

import java.io.IOException;

/**
 * The Application of every test (Robolectric takes Test + the manifest's class): the local
 * replacements of the app's servers start first, so the app's addresses point at them.
 */
public class TestFenrozaApp extends FenrozaApp {

    @Override
    public void onCreate() {
        try {
            LocalServers.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
