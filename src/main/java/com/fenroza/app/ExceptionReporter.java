/*
 * Collects exception records in a queue and, each time the app goes to the background, sends every
 * pending one in a single POST to endpointUrl. The body holds the current session id and an
 * exceptions array; foregrounding does nothing.
 */
package com.fenroza.app;

import android.util.Pair;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExceptionReporter implements IxtelinStore.LifecycleListener {
    private HttpClient httpClient = new HttpClient();
    public LinkedBlockingQueue<ExceptionRecord> pendingExceptions = new LinkedBlockingQueue<>();
    public String endpointUrl;

    @Override
    public final void onBackgrounded() {
        // An empty queue sends no request.
        if (this.pendingExceptions.size() > 0) {
            JSONObject payload = new JSONObject();
            JSONArray exceptions = new JSONArray();
            // Polls until empty, so records that other threads add during the drain also join this
            // batch.
            while (!this.pendingExceptions.isEmpty()) {
                exceptions.put(this.pendingExceptions.poll().toJson());
            }
            try {
                String sessionId;
                // The id is read at send time, so the batch is tagged with the session current at
                // backgrounding, not when each record was queued.
                Session session = ApxController.getInstance().sessionData;
                if (session != null) {
                    sessionId = session.sessionId;
                } else {
                    sessionId = null;
                }
                payload.put("session_id", sessionId);
                payload.accumulate("exceptions", exceptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String json = payload.toString();
            this.httpClient.request(this.endpointUrl, "POST", json, new ResponseCallback() {
                @Override
                public final void onResponse(Pair<Integer, String> pair) {
                    new StringBuilder("Reporting exceptions: ").append(pair.first).append("\n Response: ").append(pair.second);
                }
            });
        }
    }

    @Override
    public final void onForegrounded() {
    }
}
