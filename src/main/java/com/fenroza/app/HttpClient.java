package com.fenroza.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's network calls: a JSON body sent to a URL, the status and body of the answer handed to
 * a {@link ResponseCallback} off the calling thread.
 */
public final class HttpClient {

    /** The SDK's own threads, so its slow calls never wait behind, or hold up, the app's tasks. */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /** Sends body (may be null) with method to url on a background thread. */
    public final void request(final String url, final String method, final String body, final ResponseCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Pair<Integer, String> response = requestSync(new Object[]{url, method, body});
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    /** params: URL, method, body. Blocks until the answer; status -1 when none came. */
    public static Pair<Integer, String> requestSync(Object[] params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL((String) params[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod((String) params[1]);
            connection.setRequestProperty("Content-Type", "application/json");
            if (params[2] != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(((String) params[2]).getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            return new Pair<>(code, bytes.toString("UTF-8"));
        } catch (Exception e) {
            return new Pair<>(-1, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) ApxController.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
