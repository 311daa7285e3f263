// Replacement for Firebase Remote Config, written for this project: a value is that of the last
// activated fetch, else the default that the app set for it (per namespace; "configns:firebase" is
// the default one), as in the real library. A fetch brings the values configured for the app on
// the local server (the setting fenroza.servers names it): its "settings" row "remote_config".
// Without that setting, or when the server can't be reached, the fetch fails and nothing changes.
package com.google.firebase.remoteconfig;

import com.fenroza.server.LocalServers;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String DEFAULT_NAMESPACE = "configns:firebase";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Map<String, String>> defaults = new HashMap<>();
    /** The values of the last fetch until they are activated; null when none wait. */
    private Map<String, String> fetched;
    private Map<String, String> activated = new HashMap<>();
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

    /** Fetches the configured values; they count once activated. */
    public Task<Void> fetch() {
        String server = System.getProperty(LocalServers.SETTING);
        if (server == null) {
            return Tasks.forException(new IOException("no config server"));
        }
        try (Reader in = new InputStreamReader(new URL(server + "/firebase/remote_config").openStream(), StandardCharsets.UTF_8)) {
            Map<String, String> values = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entries").entrySet()) {
                values.put(entry.getKey(), entry.getValue().getAsString());
            }
            synchronized (this) {
                fetched = values;
            }
            return Tasks.forResult(null);
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return fetch();
    }

    /** Makes the last fetch's values the ones read; false when no fetch waits. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        activated = fetched;
        fetched = null;
        return true;
    }

    /** Forgets the defaults, fetched and activated values, as on a fresh install. */
    public synchronized Task<Void> reset() {
        defaults.clear();
        fetched = null;
        activated = new HashMap<>();
        return Tasks.forResult(null);
    }

    public String getString(String key) {
        return getString(key, DEFAULT_NAMESPACE);
    }

    public synchronized String getString(String key, String namespace) {
        String value = DEFAULT_NAMESPACE.equals(namespace) ? activated.get(key) : null;
        Map<String, String> values = defaults.get(namespace);
        if (value == null && values != null) {
            value = values.get(key);
        }
        return value == null ? "" : value;
    }
}
