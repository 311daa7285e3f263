package com.fenroza.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether a network was up when it was made, and the callbacks of the Facebook likes requests of
 * preference selection: each adds the names of the liked movies or shows to KEY_PRE_SELECTED_PREFS,
 * the comma-separated names that preference selection marks as chosen.
 */
public final class NetworkStateHolder {

    public final boolean networkAvailable;

    public NetworkStateHolder(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        networkAvailable = info != null && info.isConnected();
    }

    public GraphRequest.Callback getListMovieCallback() {
        return likesCallback;
    }

    public GraphRequest.Callback getListTvCallback() {
        return likesCallback;
    }

    private final GraphRequest.Callback likesCallback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
            JSONObject body = response.getJSONObject();
            JSONArray likes = body == null ? null : body.optJSONArray("data");
            if (likes == null) {
                return;
            }
            StringBuilder names = new StringBuilder(UserPreferences.getSharedPreferences().getString("KEY_PRE_SELECTED_PREFS", ""));
            for (int i = 0; i < likes.length(); i++) {
                String name = likes.optJSONObject(i) == null ? "" : likes.optJSONObject(i).optString("name");
                if (!name.isEmpty()) {
                    names.append(names.length() == 0 ? "" : ",").append(name);
                }
            }
            UserPreferences.editor.putString("KEY_PRE_SELECTED_PREFS", names.toString()).commit();
        }
    };
}
