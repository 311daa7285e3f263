/*
 * Reacts to app foreground and background transitions by recording download, CPU, memory, network
 * and disk samples through ApxController, closing the current session and uploading stored
 * sessions with their incidents. On foreground it restarts the tick scheduler, logs a FOREGROUND
 * event and sends each stored session except the live one. On background it stops the scheduler,
 * logs BACKGROUND, stores the session duration, flushes pending data and then sends the live
 * session. processSession posts a past session's incidents first, so their count and crash type
 * feed the session body, then calls sendSession to build the payload and post or delete it.
 * Uploads happen only while sdk.optedIn is true.
 */
package com.fenroza.app;

import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventSender implements IxtelinStore.LifecycleListener {

    /**
     * Received bytes at the first measurement, -1 until then.
     */
    private long baselineRxBytes = -1;

    /**
     * Shared controller whose tick scheduler, storage, settings and live sessionData the methods
     * here read and write.
     */
    public ApxController sdk;

    /**
     * Taken from the controller at construction; supplies device_info and the fallback app_info in
     * both session and incident payloads.
     */
    private SdkDeviceInfo deviceInfo;

    /**
     * To send network calls
     */
    private HttpClient networkClient;

    /**
     * Supplies the uid whose received-byte total TrafficStats reports.
     */
    private TrafficSampler trafficSource;

    /**
     * Upper bound, in whole KB, on a session payload's size; copied once at construction, so a
     * later change to appSettings is not seen.
     */
    private int maxPayloadKb;

    MetricSample downloadSample;


    /**
     * The controller's deviceInfo and appSettings must already be set, since both are read here.
     */
    public EventSender(ApxController sdk) {
        this.sdk = sdk;
        this.deviceInfo = sdk.deviceInfo;
        this.networkClient = new HttpClient();
        this.trafficSource = new TrafficSampler();
        maxPayloadKb = sdk.appSettings.sessionSizeAllowed;
        // One sample object is reused for the download readings taken on background; its value is
        // overwritten before each save.
        this.downloadSample = new MetricSample(Feature.Metric.NETWORK_RECEIVE_BYTES,0,0);
    }


    /**
     * The bytes downloaded.
     *
     * @return The bytes downloaded
     */
    public final long getDownloadedBytes() {
        // The first call stores the current uid total as the baseline and so returns 0; later
        // calls return the growth since then, e.g. a baseline of 5000 and a reading of 8200 give
        // 3200.
        long rxTraffic = TrafficStats.getUidRxBytes(trafficSource.uid);
        if (baselineRxBytes == -1) { //first call
            baselineRxBytes = rxTraffic;
        }
        return rxTraffic - baselineRxBytes;
    }


    /**
     * The byte count is read on the calling thread; saving it and all uploads run as one task on
     * AsyncTask's shared executor, stamped with the ts passed in rather than a fresh count.
     */
    public final void sendPendingSessions(final long ts) {
        final long downloadedBytes = getDownloadedBytes();
        new StringBuilder("Downloaded: ").append(downloadedBytes).append(" bytes");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh sample is used here instead of downloadSample, which
                // finishBackgroundSession overwrites, so this value stays independent of that
                // shared object.
                MetricSample sample = new MetricSample(Feature.Metric.NETWORK_RECEIVE_BYTES,0,0);
                sample.value = Long.valueOf(downloadedBytes);
                EventSender.this.sdk.saveEvent(Long.valueOf(ts), sample);
                if (EventSender.this.sdk.optedIn) {
                    SessionManager sessionManager = EventSender.this.sdk.storage;
                    // Ids are collected first, and entries without a sessionid key are skipped.
                    List<String> sessionIds = new ArrayList();
                    for (HashMap<String, String> v : sessionManager.sessionInfo.listSessions()) {
                        String sid = v.get("sessionid");
                        if (sid != null) {
                            sessionIds.add(sid);
                        }
                    }
                    new StringBuilder("sending ").append(sessionIds.size()).append(" sessions to https://serveraws.ixtelin.com");
                    for (String sid : sessionIds) {
                        // The live session is skipped, compared case-insensitively, because it is
                        // still recording; it is sent from onBackgrounded instead.
                        if (!sid.equalsIgnoreCase(EventSender.this.sdk.sessionData.sessionId)) {
                            Session session = EventSender.this.sdk.storage.loadSession(sid);
                            if (session != null) {
                                // Each stored session is marked ended before processSession builds
                                // its payload.
                                session.sessionState = Session.SessionState.STATE_ENDED;
                                EventSender.this.processSession(session);
                            }
                        }
                    }
                }
            }
        });
    }


    @Override
    public final void onForegrounded() {
        TickScheduler tickScheduler = this.sdk.tickScheduler;

        // start is skipped when the scheduler is already running, so a repeated foreground does
        // not restart it.
        if (!tickScheduler.running) {
            tickScheduler.start();
        }

        // The FOREGROUND event is stamped one tick after the current count, e.g. a count of 40
        // gives 41, while the download sample and pending sessions use 40.
        final long ts = this.sdk.tickScheduler.getTickCount();
        final long foregroundTs = 1 + ts;
        this.sdk.trackSystemEvent(new SystemEvent("FOREGROUND", foregroundTs), foregroundTs);

        sendPendingSessions(ts);
        // Executors paused on background are resumed only after the uploads have been queued.
        TaskManager.resumeExecutors();
    }

    @Override
    public final void onBackgrounded() {
        final long ts = this.sdk.tickScheduler.getTickCount();

        // Averages and the latest signal strength are recorded at the tick read before the
        // scheduler stops.
        CpuMonitorTask.recordAverage(ts);
        MemoryUsageTask.recordAverage(ts);
        NetworkStrengthTask.recordStrength(ts);
        StorageInfo storage;
        // A disk snapshot is saved only when both the feature config and its storage info exist.
        if (this.sdk.featureConfig == null) {
            storage = null;
        } else {
            storage = this.sdk.featureConfig.diskStore;
        }
        if (storage != null) {
            String sizes = storage.getStorageSizes().toString();
            MetricSample diskSample = new MetricSample(Feature.Metric.DISK, sizes, ts);
            ApxController.getInstance().saveEvent(Long.valueOf(ts), diskSample);
        }

        // Stopped first so finalTs is the final count; the BACKGROUND event, the session duration and
        // the upload all use it.
        this.sdk.tickScheduler.stop();
        final long finalTs = this.sdk.tickScheduler.getTickCount();
        this.sdk.trackSystemEvent(new SystemEvent("BACKGROUND", finalTs), finalTs);

        // Runs synchronously, so the duration is stored and pending data flushed before the upload
        // task below reads sessionData.
        finishBackgroundSession(finalTs);

        // Send the current session off the main thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Without opt-in nothing is sent and the session stays in storage.
                if (EventSender.this.sdk.optedIn) {
                    EventSender.this.processSession(EventSender.this.sdk.sessionData);
                }
            }
        });
        TaskManager.pauseExecutors();
    }

    /**
     * Overwrites the shared downloadSample with the bytes since the baseline and saves it at ts,
     * then finalizes the live session.
     */
    public final void finishBackgroundSession(long ts) {
        long downloadedBytes = getDownloadedBytes();
        new StringBuilder("Downloaded: ").append(downloadedBytes).append(" bytes");
        this.downloadSample.value = downloadedBytes;
        this.sdk.saveEvent(Long.valueOf(ts), this.downloadSample);
        // A missing or false LaunchTime flag is logged as an error; with no observation config
        // nothing is checked.
        if (this.sdk.observationConfig != null) {
            Boolean launchTimeCollected = this.sdk.observationConfig.enabledObservations.get(Feature.Metric.LAUNCH_TIME);
            if (launchTimeCollected == null || !launchTimeCollected) {
                ApxController.getInstance().logError("LaunchTimeError", new Exception("Launch time not collected"));
            }
        }
        // Duration is the tick count times timeMultiplier, e.g. 120 ticks at 0.5 give 60.0; it is
        // read from the scheduler again rather than taken from ts.
        Double duration = this.sdk.tickScheduler.getTickCount() * this.sdk.timeMultiplier;
        this.sdk.sessionData.duration = duration;
        // The session is updated before executors pause and data is flushed, so the stored record
        // carries the new duration.
        this.sdk.updateSession();
        TaskManager.pauseExecutors();
        this.sdk.flushPendingData();
    }

    /**
     * Reads every monitored series of the session over the full Long range, so no time filter
     * applies; returns null when storage holds no database for that id, which processSession
     * treats as empty.
     */
    public final HashMap<String, ArrayList> getSessionMetrics(Session session) {
        List<String> list = new ArrayList(Feature.capabilityNames);
        Long start = Long.valueOf(Long.MIN_VALUE);
        Long end = Long.valueOf(Long.MAX_VALUE);
        String sessionId = session.sessionId;
        SessionManager sessionManager = this.sdk.storage;
        long startTs = start.longValue();
        long endTs = end.longValue();
        HashMap<String, ArrayList> metrics = null;
        SessionDatabase sessionDatabase = sessionManager.sessions.get(sessionId);
        if (sessionDatabase != null) {
            metrics = sessionDatabase.readMonitored(Long.valueOf(startTs), Long.valueOf(endTs));
        }
        return metrics;
    }


    /**
     * Parses each stored string under key into a JSON object and drops entries that fail to parse;
     * a missing key gives an empty array.
     */
    private static JSONArray toJsonArray(String key, HashMap<String, ArrayList> metrics) {
        JSONArray array = new JSONArray();
        ArrayList<Pair<String, Integer>> ja = metrics.get(key);
        if (ja != null) {
            for (Pair<String, Integer> v : ja) {
                try {
                    array.put(new JSONObject(v.first));
                } catch (JSONException e) {
                }
            }
        }
        return array;
    }

    /**
     * Mean of the first values, e.g. 2.0 and 4.0 give 3.0; a null list, an empty list or a
     * non-positive total gives 0.0.
     */
    private static Double averageValue(ArrayList<Pair<Double, Integer>> list) {
        Double result = Double.valueOf(0.0d);
        if (list != null) {
            Double total = Double.valueOf(0.0d);
            for (Pair<Double, Integer> v : list) {
                total = Double.valueOf(total.doubleValue() + v.first.doubleValue());
            }
            if (total.doubleValue() > 0.0d) {
                result = Double.valueOf(total.doubleValue() / ((double) list.size()));
            }
        }
        return result;
    }

    /**
     * Same mean over integer values, then scaled by timeMultiplier, e.g. 10 and 20 at multiplier
     * 0.5 give 7.5.
     */
    private Double averageIntValue(ArrayList list) {
        Double result = Double.valueOf(0.0d);
        if (list != null) {
            Double total = Double.valueOf(0.0d);
            for (Pair<Integer, Integer> v : ((ArrayList<Pair<Integer, Integer>>) list)) {
                total = Double.valueOf(total.doubleValue() + ((double) v.first.intValue()));
            }
            if (total.doubleValue() > 0.0d) {
                result = Double.valueOf(total.doubleValue() / ((double) list.size()));
            }
        }
        return Double.valueOf(result.doubleValue() * this.sdk.timeMultiplier);
    }

    /**
     * Largest first value, starting from 0.0, so an absent list or only non-positive values give
     * 0.0.
     */
    private static Object maxMemory(ArrayList<Pair<Double, Integer>> list) {
        Double result = Double.valueOf(0.0d);
        if (list != null) {
            for (Pair<Double, Integer> v : list) {
                if (v.first.doubleValue() > result.doubleValue()) {
                    result = v.first;
                }
            }
        }
        return result;
    }

    /**
     * Each key reads its own series name; battery is always 0 and average_download_bandwidth takes
     * the last NetworkStrength value rather than a mean. Any exception stops the filling and
     * returns the keys set so far.
     */
    private JSONObject buildHealthInfo(HashMap<String, ArrayList> metrics) {
        JSONObject info = new JSONObject();
        try {
            info.put("CPU", averageValue(metrics.get("CPU")));
            info.put("memory", averageValue(metrics.get("Memory")));
            info.put("memory_peak", maxMemory(metrics.get("Memory")));
            info.put("responsiveness", averageIntValue(metrics.get("EventResponsiveness")));
            info.put("network", maxReceivedKb(metrics.get("NetworkReceiveBytes")));
            info.put("battery", 0);
            ArrayList ns = metrics.get("NetworkStrength");
            // ns.size() - 1 >= 0 means the list is not empty; an absent or empty series gives 0.0.
            Double strength = ns == null ? Double.valueOf(0.0d) : ns.size() + -1 >= 0 ? (Double) ((Pair) ns.get(ns.size() + -1)).first : Double.valueOf(0.0d);
            info.put("average_download_bandwidth", strength);
            // Disk keys come from the newest stored snapshot; a parse failure or a missing field
            // leaves that key and the ones after it unset.
            ArrayList disk = metrics.get("Disk");
            if (disk != null && disk.size() + -1 >= 0) {
                try {
                    JSONObject json = new JSONObject((String) ((Pair) disk.get(disk.size() + -1)).first);
                    info.put("app_data_size", json.getDouble("data_size"));
                    info.put("app_cache_size", json.getDouble("cache_size"));
                    info.put("app_size", json.getDouble("app_size"));
                    info.put("total_app_size", json.getDouble("total_size"));
                } catch (JSONException e) {
                }
            }
        } catch (Exception e) {
        }
        return info;
    }

    // Largest received byte count, in KB
    private static Object maxReceivedKb(ArrayList<Pair<Integer, Integer>> list) {
        long max = 0L;
        if (list != null) {
            for (Pair<Integer, Integer> v : list) {
                if (max < v.first.intValue()) {
                    max = v.first.intValue();
                }
            }
        }
        // e.g. readings of 1024 and 3072 give 3.0; no readings give 0.0.
        return max / 1024.0;
    }

    /**
     * Returns the value of the last entry, or null when the series is absent or empty.
     */
    private static String lastNetworkType(HashMap<String, ArrayList> metrics) {
        String networkType = null;
        ArrayList arr = metrics.get("NetworkType");
        if (arr != null) {
            String lastItem = networkType;
            for (Pair<String, Integer> v : (ArrayList<Pair<String, Integer>>) arr) {
                lastItem = v.first;
            }
            networkType = lastItem;
        }
        return networkType;
    }

    /**
     * Transition time of the first navigation entry, or 0.0 when the array is empty or that entry
     * lacks the field.
     */
    private static Double getTransitionTime(JSONArray navigation) {
        Double ret = Double.valueOf(0.0d);
        if (navigation.length() > 0) {
            try {
                ret = Double.valueOf(navigation.getJSONObject(0).getDouble("transition_time"));
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    /**
     * Assembles the session upload from session details with event, system and navigation arrays
     * and health info, plus network type, device, identity, app and user info. Returns null if any
     * step throws, and sendSession then deletes the session instead of posting it.
     */
    private String buildSessionJson(Session session, HashMap<String, ArrayList> metrics, String fatal) {
        String json = null;
        try {
            JSONObject offlineObj = new JSONObject();
            JSONArray eventsJa = toJsonArray("Events", metrics);
            JSONArray navigationJa = toJsonArray("Navigation", metrics);
            JSONArray systemJa = toJsonArray("SystemEvents", metrics);
            JSONObject healthInfo = buildHealthInfo(metrics);
            String networkType = lastNetworkType(metrics);
            Double transition_time = getTransitionTime(navigationJa);
            // Startup time is taken from the first transition only when none is set and the value
            // lies strictly between 0 and 20, e.g. 3.5 is used and 25 is not.
            if (session.startupTime <= 0.0d && transition_time.doubleValue() > 0.0d && transition_time.doubleValue() < 20.0d) {
                session.startupTime = transition_time;
            }
            // Duration is raised to the last event's end_time when that is later, so the session
            // covers its final event.
            if (eventsJa.length() > 0) {
                try {
                    double last = eventsJa.getJSONObject(eventsJa.length() - 1).getDouble("end_time");
                    if (session.duration < last) {
                        session.duration = last;
                    }
                } catch (JSONException e) {
                }
            }
            JSONObject sessionDetailJSON = session.toJson();
            sessionDetailJSON.accumulate("events_sequence", eventsJa);
            sessionDetailJSON.accumulate("system_events", systemJa);
            sessionDetailJSON.accumulate("navigation_flow", navigationJa);
            sessionDetailJSON.accumulate("health_info", healthInfo);
            sessionDetailJSON.accumulate("custom_info", session.customInfo);
            sessionDetailJSON.accumulate("network_tasks_sequence", new JSONArray());
            sessionDetailJSON.put("is_first_session", session.firstSession);
            // A session with no events, navigation or system events is flagged as background.
            sessionDetailJSON.put("is_background", eventsJa.length() == 0 && navigationJa.length() == 0 && systemJa.length() == 0);
            offlineObj.accumulate("network_type", networkType);
            offlineObj.put("sdk_version", session.sdkVersion);
            offlineObj.accumulate("device_info", this.deviceInfo.getDeviceInfo());
            JSONObject basicInfoJSON = SdkDeviceInfo.getIdentityInfo();
            basicInfoJSON.put("custom_user_id", session.customUserId);
            offlineObj.accumulate("basic_info", basicInfoJSON);
            // Custom app info set by the host app wins over device-read info; installation_date is
            // added either way.
            JSONObject appInfoJSON = session.appInfo.useCustom ? session.appInfo.toJson() : this.deviceInfo.getAppInfo();
            appInfoJSON.put("installation_date", SdkDeviceInfo.getInstallationDate());
            offlineObj.accumulate("app_info", appInfoJSON);
            offlineObj.accumulate("session_details", sessionDetailJSON);
            offlineObj.accumulate("user_info", this.sdk.userInfo.toJson());
            // Only sessions with a crash type carry the fatal_error and crash_cause keys.
            if (fatal != null) {
                offlineObj.put("fatal_error", fatal);
                offlineObj.put("crash_cause", session.userId);
            }
            json = offlineObj.toString();
        } catch (Exception e) {
            new StringBuilder("Error in retrieving Session Data for session: ").append(session.sessionId);
        }
        return json;
    }

    /**
     * Posts the session JSON asynchronously. The stored session is deleted instead when the JSON
     * is null or too large, or when it is empty and either the SDK is initialized or empty
     * sessions are to be discarded.
     */
    public final void sendSession(final Session session, HashMap<String, ArrayList> metrics, String fatal) {
        // The path carries AppKeys.secretKey as the app segment.
        String url = new StringBuilder(ServerAddress.of("https://serveraws.ixtelin.com", "/sdk") + "/v1/api/apps/").append(AppKeys.secretKey).append("/sessions").toString();
        final String json = buildSessionJson(session, metrics, fatal);
        Boolean valid = Boolean.valueOf(false);
        // Size uses integer division, so with a limit of 2 a 2047-byte payload counts as 1 KB and
        // passes, while 2048 bytes count as 2 and fail.
        if (json != null && json.getBytes().length / 1024 < this.maxPayloadKb) {
            valid = Boolean.valueOf(true);
        }
        if (valid.booleanValue()) {
            if (this.sdk.initialized || this.sdk.appSettings.discardEmptySessions) {
                ArrayList nav = metrics.get("Navigation");
                ArrayList sys = metrics.get("SystemEvents");
                ArrayList events = metrics.get("Events");
                Double time = session.startupTime;
                // Empty means no navigation, system events, events, startup time or app events;
                // any incident below makes the session non-empty.
                Boolean empty = Boolean.valueOf((nav == null || nav.size() == 0) && ((sys == null || sys.size() == 0) && ((events == null || events.size() == 0) && ((time == null || time.doubleValue() == 0.0d) && session.appEvents.length() == 0))));
                if (session.incidentsCount != 0) {
                    empty = Boolean.valueOf(false);
                }
                if (empty.booleanValue()) {
                    this.sdk.storage.removeSession(session.sessionId);
                    return;
                }
            }
            final String sessionId = session.sessionId;
            this.networkClient.request(url, "POST", json, new ResponseCallback() {
                @Override
                public void onResponse(Pair<Integer, String> response) {
                    if (response.first.intValue() == 200) {
                        // On HTTP 200 the stored copy is deleted unless it is the live session,
                        // which keeps recording; other codes leave it stored, so a later
                        // foreground sends it again.
                        if (!sessionId.equalsIgnoreCase(EventSender.this.sdk.sessionData.sessionId)) {
                            EventSender.this.sdk.storage.removeSession(sessionId);
                        }
                        new StringBuilder("onNetworkCallCompleted: SESSION").append(response.second).append(" -> ").append(json);
                        return;
                    }
                    new StringBuilder("onNetworkCallCompleted: SESSION response was ").append(response.second).append(" for: ").append(json).append(" URL: ").append(url);
                }
            });
            return;
        }
        this.sdk.storage.removeSession(session.sessionId);
    }

    /**
     * In list order, keeps the last entry whose tick is at or before timeInterval, starting from
     * the first entry. With ticks 5, 10 and 15 stored in ascending order, time 12 gives the entry
     * at 10 and time 2 the one at 5. A null list gives null.
     */
    private static JSONObject findNearestJson(Long timeInterval, ArrayList<Pair<String, Integer>> entries) throws JSONException {
        String json = null;
        JSONObject ret = null;
        if (entries != null) {
            if (entries.size() > 0) {
                json = (String) ((Pair) entries.get(0)).first;
            }
            for (Pair<String, Integer> v : entries) {
                if (((long) v.second.intValue()) <= timeInterval.longValue()) {
                    json = v.first;
                }
            }
            ret = new JSONObject(json);
        }
        return ret;
    }

    /**
     * For each incident type, walks its stored JSON strings from the highest index down, converts
     * time_of_occurrence to a tick and attaches the nearest earlier navigation and event. Returns
     * the number posted and whether the last post was counted as sent.
     */
    public final Pair<Integer, Boolean> sendIncidents(Session session, HashMap<String, ArrayList> incidents, HashMap<String, ArrayList> metrics, boolean synchronous) {
        final String url = ServerAddress.of("https://serveraws.ixtelin.com", "/sdk") + "/v1/api/apps/" + AppKeys.secretKey + "/incidents";
        ArrayList events = metrics.get("Events");
        ArrayList navigation = metrics.get("Navigation");
        long lastOccurrence = -1L;
        int sentCount = 0;
        boolean sent = false;
        for (Map.Entry<String, ArrayList> entry : incidents.entrySet()) {
            ArrayList values = entry.getValue();
            for (int index = values.size() - 1; index >= 0; index--) {
                JSONObject incident;
                long occurrence;
                try {
                    String incidentJson = (String) values.get(index);
                    incident = new JSONObject(incidentJson);
                    // Seconds become a tick by dividing by timeMultiplier, e.g. 30.0 at 0.5 gives
                    // tick 60; the cast truncates.
                    long tick = (long) (incident.getDouble("time_of_occurrence") / this.sdk.timeMultiplier);
                    incident.accumulate("top_navigation_details", findNearestJson(Long.valueOf(tick), navigation));
                    incident.accumulate("associated_event", findNearestJson(Long.valueOf(tick), events));
                    incident.put("in_first_session", session.firstSession);
                    // getLong truncates, so 12.3 and 12.9 count as the same time. lastOccurrence
                    // is not reset between incident types, so the first incident of the next type
                    // is also skipped if it matches.
                    occurrence = incident.getLong("time_of_occurrence");
                    // skip duplicates of the incident just handled
                    if (lastOccurrence == occurrence) {
                        continue;
                    }
                } catch (JSONException e) {
                    continue;
                }
                try {
                    JSONObject payload = new JSONObject();
                    payload.accumulate("incident_details", incident);
                    payload.put("sdk_version", session.sdkVersion);
                    String sessionId = session.sessionId;
                    JSONObject basicInfoJSON = new JSONObject();
                    basicInfoJSON.put("app_id", AppKeys.secretKey);
                    basicInfoJSON.put("device_uuid", SdkDeviceInfo.getDeviceUuid());
                    basicInfoJSON.put("session_id", sessionId);
                    payload.put("basic_info", basicInfoJSON);
                    AppInfo appInfo = session.appInfo;
                    JSONObject appInfoJSON;
                    if (appInfo.useCustom) {
                        appInfoJSON = appInfo.toJson();
                    } else {
                        appInfoJSON = this.deviceInfo.getAppInfo();
                    }
                    appInfoJSON.put("installation_date", SdkDeviceInfo.getInstallationDate());
                    payload.put("app_info", appInfoJSON);
                    payload.put("device_info", this.deviceInfo.getDeviceInfo());
                    payload.accumulate("user_info", this.sdk.userInfo.toJson());
                    payload.accumulate("session_time", session.launchTime);
                    payload.accumulate("health_info", buildHealthInfo(metrics));
                    payload.put("network_type", lastNetworkType(metrics));
                    final String json = payload.toString();
                    final String incidentType = incident.getString("incident_type");
                    new StringBuilder("sending ").append(incidentType).append(" observation in ").append(session.sessionId);
                    final String incidentSessionId = session.sessionId;
                    // The synchronous path blocks on requestSync, deletes the observation only on
                    // 200 and reports the real outcome; the async path deletes on 200 in the
                    // callback but counts the incident as sent at once.
                    if (synchronous) {
                        Object[] params = new Object[3];
                        params[0] = url;
                        params[1] = "POST";
                        params[2] = json;
                        Pair response = HttpClient.requestSync(params);
                        if (((Integer) response.first).intValue() != 200) {
                            new StringBuilder("onNetworkCallCompleted: OBSERVATION response code: ").append(response.first)
                                    .append(" for sessionID: ").append(incidentSessionId);
                            sent = false;
                        } else {
                            this.sdk.storage.deleteObservation(incidentType, incidentSessionId);
                            new StringBuilder("onNetworkCallCompleted: OBSERVATION").append((String) response.second)
                                    .append(" -> ").append(json);
                            sent = true;
                        }
                    } else {
                        this.networkClient.request(url, "POST", json, new ResponseCallback() {
                            @Override
                            public void onResponse(Pair<Integer, String> response) {
                                new StringBuilder("Observation ID: ").append(incidentType);
                                if (response.first.intValue() != 200) {
                                    new StringBuilder("onNetworkCallCompleted: OBSERVATION response code: ").append(response.first).append(" for sessionID: ").append(incidentSessionId);
                                    return;
                                }
                                EventSender.this.sdk.storage.deleteObservation(incidentType, incidentSessionId);
                                new StringBuilder("onNetworkCallCompleted: OBSERVATION").append(response.second).append(" -> ").append(json);
                            }
                        });
                        sent = true;
                    }
                    lastOccurrence = occurrence;
                    sentCount++;
                } catch (JSONException e) {
                    // A JSON failure while building the payload still advances lastOccurrence, but
                    // sentCount stays unchanged.
                    lastOccurrence = occurrence;
                }
            }
        }
        return new Pair<>(sentCount, sent);
    }


    /**
     * Sessions with no metric database, or with no metrics and no app events, are deleted without
     * upload.
     */
    final void processSession(Session session) {

        HashMap<String, ArrayList> sessionMetrics = getSessionMetrics(session);
        if (sessionMetrics == null || (sessionMetrics.size() <= 0 && session.appEvents.length() <= 0)) {
            this.sdk.storage.removeSession(session.sessionId);
            return;
        }

        String crashType = null;
        // Incidents are read and posted only for past sessions; the live session keeps its
        // incidentsCount unchanged.
        if (!session.sessionId.equals(this.sdk.sessionData.sessionId)) {
            String sessionId = session.sessionId;
            SessionDatabase sessionDatabase;
            // storage is locked only around the map lookup; reading the observations happens
            // outside the lock.
            synchronized (this.sdk.storage) {
                sessionDatabase = this.sdk.storage.sessions.get(sessionId);
            }
            HashMap<String, ArrayList> incidents = null;
            if (sessionDatabase != null) {
                incidents = sessionDatabase.readObservations();
            }
            int incCount = 0;
            if (incidents != null) {
                incCount = incidents.size();
            }
            if (incCount > 0) {

                // Posted asynchronously, so the returned count does not wait for server replies.
                Pair<Integer, Boolean> pair = sendIncidents(session, incidents, sessionMetrics, false);
                // incidentsCount becomes the number posted, not the number of stored types, and
                // sendSession uses it to stop the session from counting as empty.
                incCount = pair.first.intValue();
                if (incidents.containsKey("Crashes")) {
                    crashType = "ApplicationCrash";
                }
            }
            session.incidentsCount = incCount;
        }

        // A recorded fatal error overrides the ApplicationCrash type set from a Crashes entry.
        if (session.fatalError != null) {
            crashType = session.fatalError;
        }
        sendSession(session, sessionMetrics, crashType);
    }

}
