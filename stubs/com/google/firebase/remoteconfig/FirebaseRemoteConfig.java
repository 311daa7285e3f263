// Replacement for Firebase Remote Config, written for this project: there is no config server, so
// a fetch completes at once with nothing new, and values are the defaults that the app sets, per
// namespace ("configns:firebase" is the default one).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String DEFAULT_NAMESPACE = "configns:firebase";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Map<String, String>> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        setDefaults(defaults, DEFAULT_NAMESPACE);
    }

    public synchronized void setDefaults(Map<String, Object> defaults, String namespace) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            values.put(e.getKey(), String.valueOf(e.getValue()));
        }
        this.defaults.put(namespace, values);
    }

    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return fetch();
    }

    // Nothing is ever fetched, so there is nothing to activate.
    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        return getString(key, DEFAULT_NAMESPACE);
    }

    public synchronized String getString(String key, String namespace) {
        Map<String, String> values = defaults.get(namespace);
        String value = values == null ? null : values.get(key);
        return value == null ? "" : value;
    }
}
