/*
 * Acts as the process-wide hub that builds and connects the components and routes calls between
 * them. setContext must run before the first getInstance or getInstanceWith, because init reads
 * the static context to find the process name and open the per-process stores. Touch, system and
 * named app events go to the SessionManager held in storage, and registered listeners are told
 * first. User data is upserted into one SQLite row. checkCondition tests a message config's
 * audience and conditions, then posts an in-app or inline message to the main thread, guarded by
 * the SharedState flags that setActive writes. The ready flag and the dispatcher's enabled flag
 * either drop or buffer incoming calls.
 */
package com.fenroza.app;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApxController {
    /**
     * Created by whichever of getInstance or getInstanceWith runs first; that call fixes optedIn,
     * and later calls return the same object and ignore their argument.
     */
    private static ApxController instance = null;
    public TickDispatcher tickDispatcher;
    public EventSender eventSender;
    /**
     * Stays false when the process list is null or has no entry for this pid; init hands it to
     * AppSettings.
     */
    public boolean initialized;
    public SharedState inAppManager;
    public Boolean optedIn;
    public ArrayList<ResultCallback> listeners;
    public HelperMessageDatabase frequencyDatabase;
    public WindowHolder windowHolder;
    public MetricStore eventSink;
    public ObservationRegistry observationRegistry;
    public SdkDeviceInfo deviceInfo;
    public boolean sessionActive;
    double startTimeSeconds;
    public SessionManager storage;
    public TickScheduler tickScheduler;
    public Session sessionData;
    BackgroundChecker backgroundChecker;
    public ObservationConfig observationConfig;
    public AppLifecycleTracker lifecycleTracker;
    public AppSettings appSettings;
    public FeatureConfig featureConfig;
    ExceptionReporter errorLog;
    /**
     * Starts at 0.0, so every time derived from ticks or raw timestamps reads 0 until something
     * assigns a multiplier.
     */
    public double timeMultiplier;
    ResponsivenessTracker responsivenessTracker;
    PackagesConfig packagesConfig;
    public NotificationDispatcher callbacks;
    public HelperMessageInitializer lineMessageManager;
    /**
     * Starts false; while false, updateUser, trackEvent and addEvent return at once, so their
     * input is lost rather than queued.
     */
    boolean ready;
    ColumnMapper columnMapper;
    public SdkUserInfo userInfo;
    public ArrayList<ObservationListener> eventListeners;
    public final ArrayList<Long> sessionHistory = new ArrayList<>();
    String processName;
    public GestureTracker gestureTracker;
    public IxtelinStore sessionState;
    /**
     * Static and read by init during construction; if it is still null then, the first getInstance
     * fails.
     */
    static Context appContext;

    /**
     * Resets every field to its default with optedIn true, then lets init build the components;
     * tickDispatcher and errorLog are the only components made here.
     */
    private ApxController() {
        this.optedIn = true;
        this.storage = null;
        this.appSettings = null;
        this.featureConfig = null;
        this.observationConfig = null;
        this.responsivenessTracker = null;
        this.deviceInfo = null;
        this.eventSink = null;
        this.columnMapper = null;
        this.observationRegistry = null;
        this.gestureTracker = null;
        this.packagesConfig = null;
        this.backgroundChecker = null;
        this.eventListeners = null;
        this.listeners = null;
        this.callbacks = null;
        this.tickDispatcher = new TickDispatcher();
        this.errorLog = new ExceptionReporter();
        this.sessionData = null;
        this.userInfo = null;
        this.windowHolder = null;
        this.ready = false;
        this.timeMultiplier = 0.0;
        this.sessionState = null;
        this.initialized = false;
        init();
    }

    /**
     * Same defaults as the no-argument constructor, except that the caller's optedIn replaces the
     * true default before init passes it to AppSettings.
     */
    private ApxController(Boolean optedIn) {
        this.optedIn = true;
        this.storage = null;
        this.appSettings = null;
        this.featureConfig = null;
        this.observationConfig = null;
        this.responsivenessTracker = null;
        this.deviceInfo = null;
        this.eventSink = null;
        this.columnMapper = null;
        this.observationRegistry = null;
        this.gestureTracker = null;
        this.packagesConfig = null;
        this.backgroundChecker = null;
        this.eventListeners = null;
        this.listeners = null;
        this.callbacks = null;
        this.tickDispatcher = new TickDispatcher();
        this.errorLog = new ExceptionReporter();
        this.sessionData = null;
        this.userInfo = null;
        this.windowHolder = null;
        this.ready = false;
        this.timeMultiplier = 0.0;
        this.sessionState = null;
        this.initialized = false;
        this.optedIn = optedIn;
        init();
    }

    /**
     * Finds this process's name among the running processes, then builds the components in order;
     * both SQLite-backed stores receive that name, and the tick scheduler is started before init
     * returns.
     */
    private void init() {
        int myPid = android.os.Process.myPid();
        // "activity" is the value of Context.ACTIVITY_SERVICE; the returned list may be null,
        // which sends control to the "default" branch below.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) appContext.getSystemService("activity")).getRunningAppProcesses();
        if (runningAppProcesses != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> it = runningAppProcesses.iterator();
            // Kept as "default" if no running process has this pid.
            String name = "default";
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ActivityManager.RunningAppProcessInfo processInfo = it.next();
                if (processInfo.pid == myPid) {
                    name = processInfo.processName;
                    // Running in a secondary process of the app
                    this.initialized = !processInfo.processName.equals(appContext.getPackageName());
                    break;
                }
            }
            this.processName = name;
        } else {
            this.processName = "default";
        }
        this.eventListeners = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.inAppManager = new SharedState();
        this.callbacks = new NotificationDispatcher();
        this.lineMessageManager = new HelperMessageInitializer();
        this.lifecycleTracker = new AppLifecycleTracker();
        this.frequencyDatabase = new HelperMessageDatabase(appContext, this.processName);
        this.storage = new SessionManager(appContext, this.processName);
        this.backgroundChecker = new BackgroundChecker();
        this.packagesConfig = new PackagesConfig();
        this.sessionData = new Session();
        this.deviceInfo = new SdkDeviceInfo();
        // Must precede the TickScheduler, which takes its interval from appSettings.tickInterval.
        this.appSettings = new AppSettings(this.optedIn, this.initialized);
        this.tickScheduler = new TickScheduler(this.appSettings.tickInterval);
        this.tickScheduler.start();
        // GestureTracker receives this controller before startTimeSeconds has been set.
        this.gestureTracker = new GestureTracker(this);
        // elapsedRealtime / 1000L is long division, so the fraction is dropped before widening:
        // 12345678 ms becomes 12345.0.
        this.startTimeSeconds = SystemClock.elapsedRealtime() / 1000L;
    }

    /**
     * The optedIn argument only takes effect when this call is the one that creates the instance.
     */
    static ApxController getInstanceWith(Boolean optedIn) {
        if (instance == null) {
            instance = new ApxController(optedIn);
        }
        return instance;
    }

    public static ApxController getInstance() {
        if (instance == null) {
            instance = new ApxController();
        }
        return instance;
    }

    /**
     * Swaps in a new SessionManager for this process, starts the current sessionId in it, and only
     * then saves sessionData through it.
     */
    public final void reloadStorage() {
        this.storage = new SessionManager(appContext, this.processName);
        this.storage.startSession(this.sessionData.sessionId);
        this.storage.saveSession(this.sessionData);
    }

    public final void addSession(TickCallback tickCallback) {
        // Subscribes the callback to the tick scheduler, passing 10 as the second argument.
        this.tickScheduler.subscribe(tickCallback, 10);
    }

    /**
     * Returns true only for status 0, Play services' success code; any other status also posts
     * Play services' error notification, and any exception yields false.
     */
    static boolean isPlayServicesAvailable() {
        try {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
            if (status == 0) {
                return true;
            }
            GooglePlayServicesUtil.showErrorNotification(status, appContext);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static Context getContext() {
        return appContext;
    }

    static void setContext(Context context) {
        appContext = context;
    }

    /**
     * trackEvent stores this title as each event's activity; it is null while no windowHolder is
     * set.
     */
    public final String getCustomUserId() {
        if (this.windowHolder != null) {
            return this.windowHolder.title;
        }
        return null;
    }

    /**
     * Only turns off features already present in featureStates; unknown names are ignored. This is
     * a no-op while responsivenessTracker is null.
     */
    public final void disableRule(String feature) {
        if (this.responsivenessTracker != null) {
            ResponsivenessTracker monitor = this.responsivenessTracker;
            if (monitor.featureStates.containsKey(feature)) {
                monitor.featureStates.put(feature, false);
            }
        }
    }

    public final void trackSystemEvent(SystemEvent systemEvent, long timestamp) {
        // The SystemEvent's JSON already carries its scaled time; the raw timestamp is both the
        // sample's time and the queue key passed to saveEvent.
        MetricSample sample = new MetricSample(Feature.Metric.SYSTEM_EVENTS, systemEvent.toJson(), timestamp);
        StringBuilder sb = new StringBuilder("saveSystemEventInCurrentSession: ");
        sb.append(sample.timestamp);
        sb.append(" ");
        sb.append(sample.value);
        saveEvent(Long.valueOf(timestamp), sample);
    }

    public final void trackTouchEvent(TouchEvent touchEvent) {
        // Listeners run synchronously in registration order before the event is queued, so an
        // exception from one skips the rest and the save.
        Iterator<ResultCallback> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onResult(touchEvent);
        }
        // Touch events are queued under EVENTS, keyed by their raw startTime.
        MetricSample sample = new MetricSample(Feature.Metric.EVENTS, touchEvent.toJson(), touchEvent.startTime);
        saveEvent(Long.valueOf(touchEvent.startTime), sample);
    }

    public final void saveEvent(Long timestamp, MetricSample sample) {
        this.storage.queueEvent(timestamp.longValue(), sample);
    }

    /**
     * Listeners see the observation before storage records it, and the tick is passed through
     * unchanged.
     */
    public final void notifyListeners(long tick, String name, Incident incident) {
        Iterator<ObservationListener> it = this.eventListeners.iterator();
        while (it.hasNext()) {
            it.next().onObservation(tick, name, incident);
        }
        this.storage.recordObservation(tick, name, incident);
    }

    public final void notifyNamedListeners(String name, Incident incident) {
        // Uses the scheduler's current tick count as the observation's tick.
        notifyListeners(this.tickScheduler.getTickCount(), name, incident);
    }

    public final void flushPendingData() {
        SessionManager store = this.storage;
        // Copies and then clears the live map before writing, so writeToSession works on a fixed
        // batch and anything added afterwards starts a new one; the clone is shallow, so the
        // values are shared.
        HashMap snapshot = (HashMap) store.snapshots.clone();
        store.snapshots.clear();
        store.writeToSession(snapshot);
    }

    public final void updateUserData(String name) {
        SessionManager store = this.storage;
        // Removes the named observation from the store's current session; nothing is written in
        // its place.
        store.deleteObservation(name, store.currentSessionId);
    }

    public final void updateSession() {
        SessionManager store = this.storage;
        Session info = this.sessionData;
        // Skipped when either the controller's sessionData or the store's sessionInfo is null.
        if (info != null && store.sessionInfo != null) {
            store.sessionInfo.updateSession(info);
        }
    }

    /**
     * Upserts the single user row: toContentValues always sets id "1", so the update targets that
     * row, and an insert happens only when no row was updated.
     */
    public final void saveUser() {
        SessionManager store = this.storage;
        SdkUserInfo user = this.userInfo;
        if (store.deviceInfo != null) {
            UserDatabaseHelper helper = store.deviceInfo;
            try {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                ContentValues values = UserDatabaseHelper.toContentValues(user);
                // Logged only when the update touched no row and insert then returned a
                // non-positive row id, such as -1 on error.
                if (writableDatabase.update("user", values, "id=?", new String[]{"1"}) == 0 && writableDatabase.insert("user", null, values) <= 0) {
                    Logger.log("ApxUserDB", "Failed to insert user info into DB");
                }
                writableDatabase.close();
            } catch (Exception e) {
                // Errors, including a null userInfo reaching toContentValues, are queued through
                // logError instead of being thrown.
                getInstance().logError("ADD_USER_DATA_FAILED", e);
            }
        }
    }

    final void updateUser(HashMap<String, String> properties) {
        if (!this.ready) {
            return;
        }
        this.userInfo.putUserProperties(properties);
        saveUser();
        // Runs only after saveUser has written the merged properties.
        this.appSettings.sendOrSaveConfig();
    }

    /**
     * Builds a JSON record of the event, appends it to sessionData.appEvents, tells the session
     * about it, then persists the session through updateSession.
     */
    final void trackEvent(double time, String name, HashMap<String, String> attributes) {
        if (!this.ready) {
            return;
        }
        HashMap<String, String> filtered = null;
        // Null values are dropped, so {"a":"1","b":null} becomes {"a":"1"}; if every value is
        // null, the map ends up empty and additional_info is left out.
        if (attributes != null) {
            filtered = new HashMap<>();
            for (String key : attributes.keySet()) {
                String value = attributes.get(key);
                if (value != null) {
                    filtered.put(key, value);
                }
            }
        }
        Session info = this.sessionData;
        // A null name is recorded as "unknown", both in the JSON and for notifyEvent.
        if (name == null) {
            name = "unknown";
        }
        JSONObject event = new JSONObject();
        try {
            event.put("name", name);
            event.put("time", time);
            event.put("activity", getInstance().getCustomUserId());
            if (filtered != null && filtered.size() != 0) {
                // accumulate on a key that is not yet present stores the object as it is, so
                // additional_info holds a single object here.
                event.accumulate("additional_info", new JSONObject(filtered));
            }
        } catch (JSONException e) {
        }
        // Appended even if building the JSON stopped part way, since the JSONException above is
        // ignored.
        info.appEvents.put(event);
        // notifyEvent receives null rather than an empty map when attributes was null.
        info.notifyEvent(time, name, filtered);
        updateSession();
    }

    /**
     * Merges custom data into sessionData.customInfo and, when anything usable was supplied, hands
     * the whole customInfo to each completion listener.
     */
    public final void addEvent(String key, String value, HashMap<String, String> properties) {
        if (!this.ready) {
            return;
        }
        Session info = this.sessionData;
        try {
            // The single pair is added only when both key and value are non-null; properties are
            // merged after it, so a property with the same key wins.
            if (key != null && value != null) {
                info.customInfo.put(key, value);
            }
            if (properties != null) {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    info.customInfo.put(entry.getKey(), entry.getValue());
                }
            }
            // Listeners fire if the pair was usable or properties is non-empty; a non-null empty
            // map with no pair notifies nobody.
            if (key != null && value != null || properties != null && !properties.isEmpty()) {
                for (Session.SessionCallback listener : info.completionListeners) {
                    listener.onComplete(info.customInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no eventSender is set.
     */
    public final void updateFirstSession() {
        if (this.eventSender != null) {
            EventSender sender = this.eventSender;
            // Metrics are taken before duration is set and before the session and user are saved;
            // sendSession then receives both.
            HashMap<String, ArrayList> sessionMetrics = sender.getSessionMetrics(sender.sdk.sessionData);
            // Duration is ticks times timeMultiplier, for example 240 ticks × 0.25 = 60.0.
            sender.sdk.sessionData.duration = sender.sdk.tickScheduler.getTickCount() * sender.sdk.timeMultiplier;
            sender.sdk.updateSession();
            sender.sdk.saveUser();
            sender.sendSession(sender.sdk.sessionData, sessionMetrics, sender.sdk.sessionData.fatalError);
        }
    }

    public final void addPayload(Observation observation) {
        ObservationRegistry registry = this.observationRegistry;
        Collections.addAll(registry.pendingListeners, new Observation[]{observation});
    }

    public final void addListener(ResultCallback callback) {
        this.listeners.add(callback);
    }

    /**
     * Fetches or creates the list for this name and puts it back; duplicates are kept, so adding
     * one listener twice registers it twice.
     */
    public final void addCallback(String name, HelperNotificationListener listener) {
        NotificationDispatcher dispatcher = this.callbacks;
        CopyOnWriteArrayList<HelperNotificationListener> list = dispatcher.helperListeners.get(name);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
        }
        list.add(listener);
        dispatcher.helperListeners.put(name, list);
    }

    public final void removeCallback(String name, HelperNotificationListener listener) {
        // Removes one occurrence of the listener; an unknown name is a no-op, and an emptied list
        // stays in the map.
        CopyOnWriteArrayList<HelperNotificationListener> list = this.callbacks.helperListeners.get(name);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Same get-or-create pattern as addCallback, applied to the attribute listener map.
     */
    public final void addHandler(String name, AttributeListener attributeListener) {
        NotificationDispatcher dispatcher = this.callbacks;
        CopyOnWriteArrayList<AttributeListener> list = dispatcher.attributeListeners.get(name);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
        }
        list.add(attributeListener);
        dispatcher.attributeListeners.put(name, list);
    }

    public final void removeHandler(String name, AttributeListener attributeListener) {
        CopyOnWriteArrayList<AttributeListener> list = this.callbacks.attributeListeners.get(name);
        if (list != null) {
            list.remove(attributeListener);
        }
    }

    /**
     * Looks up one message config by uuid. If its audience and conditions pass and it is neither
     * cooling down nor exhausted, posts its in-app or inline message to the main thread and starts
     * its cooldown.
     */
    public final void checkCondition(String uuid) {
        char c;
        ConfigItem item = this.lineMessageManager.messageSettings.configs.get(uuid);
        if (item != null && item.enabled) {
            // The audience must be valid, satisfied and match the user's current properties; an
            // FTU audience also requires sessionData.firstSession.
            if ((!item.audience.audience.valid || !item.audience.audience.audienceType.equals("FTU") || getInstance().sessionData.firstSession) && item.audience.audience.valid && item.audience.satisfied && item.audience.checkUserAttributes(getInstance().userInfo.getUserProperties())) {
                // An empty condition list counts as satisfied.
                boolean satisfied = item.conditions.isEmpty();
                String previousOperator = "";
                double previousValue = 0.0d;
                int previousIndex = -1;
                // Each condition is combined with the result so far by the operator of the condition before it
                for (ConditionState conditionState : item.conditions) {
                    boolean met = conditionState.completed;
                    double value = conditionState.conditionRule.threshold;
                    int index = conditionState.conditionRule.sequence;
                    if (!previousOperator.isEmpty()) {
                        // With sequenceEnabled, thresholds that run against the sequence order
                        // force the running result to false before combining, for example sequence
                        // 1 with threshold 5 followed by sequence 2 with threshold 3; an OR with a
                        // met condition can still restore it.
                        if (item.sequenceEnabled && ((index > previousIndex && previousValue > value) || (index < previousIndex && previousValue < value))) {
                            satisfied = false;
                        }
                        boolean combined = true;
                        // The hash values only preselect a case and equals confirms the operator;
                        // any other operator leaves c at 65535, which matches no case below.
                        switch (previousOperator.hashCode()) {
                            case 2531:
                                if (previousOperator.equals("OR")) {
                                    c = 1;
                                    break;
                                }
                                c = 65535;
                                break;
                            case 64951:
                                if (previousOperator.equals("AND")) {
                                    c = 0;
                                    break;
                                }
                                c = 65535;
                                break;
                            default:
                                c = 65535;
                                break;
                        }
                        // AND keeps the result only if this condition is met, OR makes it true if
                        // either side is, and an unmatched operator leaves it unchanged. Example:
                        // A met with OR, B unmet with AND, C met gives true, then true OR false =
                        // true, then true AND true = true.
                        switch (c) {
                            case 0:
                                satisfied = satisfied && met;
                                break;
                            case 1:
                                if (!satisfied && !met) {
                                    combined = false;
                                }
                                satisfied = combined;
                                break;
                        }
                    } else {
                        // The first condition only seeds the result with its own completed flag.
                        satisfied = met;
                    }
                    // Saved for the next condition, so the last condition's operator is never
                    // applied.
                    String operator = conditionState.conditionRule.combineOperator;
                    previousValue = conditionState.conditionRule.threshold;
                    previousIndex = conditionState.conditionRule.sequence;
                    previousOperator = operator;
                }
                if (satisfied) {
                    StringBuilder sb = new StringBuilder("onConditionSatisfied: ");
                    sb.append(item.meta.name);
                    // impressions is compared against frequency.count; in either case the item
                    // logs and shows nothing.
                    if (item.inCooldown || item.impressions >= item.frequency.count) {
                        if (item.inCooldown) {
                            Log.e("ConfigItem", "Tea break");
                        } else {
                            Log.e("ConfigItem", "Max number of displays are exhausted");
                        }
                    } else {
                        try {
                            if (item.inApp) {
                                ApxController controller = getInstance();
                                final DialogLayoutConfig layoutUi = item.layoutUi;
                                try {
                                    SharedState messageState = controller.inAppManager;
                                    // Both flags are checked, and one is set, while
                                    // messageState.lock is held.
                                    synchronized (messageState.lock) {
                                        // setActive maps IN_APP to ready and IN_LINE to running,
                                        // so a message of either kind already in progress blocks
                                        // both kinds.
                                        if (!messageState.running && !messageState.ready) {
                                            final ActivityCallbacks activityCallbacks = messageState.config;
                                            // Without a current activity, nothing is posted, the
                                            // IN_APP flag stays unset, and no error is logged.
                                            if (activityCallbacks.activity != null) {
                                                getInstance().setActive("IN_APP", true);
                                                activityCallbacks.showRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activityCallbacks.showMessage(layoutUi);
                                                    }
                                                };
                                                // Shown on the main thread after
                                                // layoutUi.animationDurationMillis; the runnable is
                                                // kept on activityCallbacks.showRunnable.
                                                new Handler(Looper.getMainLooper()).postDelayed(activityCallbacks.showRunnable, layoutUi.animationDurationMillis);
                                            }
                                        } else {
                                            getInstance().logError("RTA_MSG_SHOW_FAILED", new Exception("A helper message is already being shown"));
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.log("ApxController", "Failed to render InApp messages due to: " + e.getMessage());
                                    getInstance().logError("IN_APP_NOT_SHOWN", e);
                                }
                            } else {
                                // The inline config is tagged with the campaign's meta id before
                                // it is shown.
                                item.inlineUi.campaignId = item.meta.id;
                                ApxController controller = getInstance();
                                final InlineUiConfig inlineUi = item.inlineUi;
                                try {
                                    SharedState messageState = controller.inAppManager;
                                    synchronized (messageState.lock) {
                                        if (!messageState.running && !messageState.ready) {
                                            final InAppMessageManager inlineManager = messageState.data;
                                            getInstance().setActive("IN_LINE", true);
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            // A positive delay posts after that many milliseconds,
                                            // while zero or a negative value posts at once; both
                                            // paths store the runnable in pendingRunnable.
                                            if (inlineUi.delay > 0) {
                                                inlineManager.pendingRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        InAppMessageManager.showMessage(inlineManager, inlineUi);
                                                    }
                                                };
                                                handler.postDelayed(inlineManager.pendingRunnable, inlineUi.delay);
                                            } else {
                                                inlineManager.pendingRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        InAppMessageManager.showMessage(inlineManager, inlineUi);
                                                    }
                                                };
                                                handler.post(inlineManager.pendingRunnable);
                                            }
                                        } else {
                                            getInstance().logError("RTA_MSG_SHOW_FAILED", new Exception("A helper message is already being shown"));
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.log("ApxController", "Failed to render InLine message due to: " + e.getMessage());
                                    getInstance().logError("IN_LINE_NOT_SHOWN", e);
                                }
                            }
                        } catch (Exception e) {
                            getInstance().logError("ON_COND_SAT_1", e);
                        }
                        // Counted and put in cooldown after any show attempt, including one
                        // refused by the flags or caught as an error above.
                        item.impressions++;
                        item.inCooldown = true;
                        try {
                            // dismissRunnable runs on item.handler after frequency.timeInterval
                            // milliseconds.
                            item.handler.postDelayed(item.dismissRunnable, item.frequency.timeInterval);
                        } catch (Exception e) {
                            getInstance().logError("ON_COND_SAT_2", e);
                            // If posting fails, cooldown is cleared at once, so the item is not
                            // left cooling down with nothing scheduled.
                            item.inCooldown = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Delivers at once when the dispatcher is enabled; otherwise queues a PendingNotification for
     * setReady(true) to replay.
     */
    public final void addDataItem(String name, double value, String label, EventAttribute eventAttribute, HashMap<String, String> params, JSONObject details) {
        NotificationDispatcher dispatcher = this.callbacks;
        if (!dispatcher.enabled) {
            StringBuilder sb = new StringBuilder("Adding data to dataList: ");
            sb.append(name);
            sb.append(" ");
            sb.append(label);
            dispatcher.pendingHelper.add(dispatcher.new PendingNotification(name, value, label, eventAttribute, params, details));
            return;
        }
        dispatcher.notifyHelperListeners(name, value, label, eventAttribute, params, details);
    }

    /**
     * Toggles the dispatcher's enabled flag, not this.ready. Enabling replays queued helper
     * notifications first, then queued attribute notifications, each in arrival order, and clears
     * both queues; disabling only stops delivery.
     */
    public final void setReady(boolean enabled) {
        NotificationDispatcher dispatcher = this.callbacks;
        if (!enabled) {
            dispatcher.enabled = false;
            return;
        }
        dispatcher.enabled = true;
        for (NotificationDispatcher.PendingNotification pending : dispatcher.pendingHelper) {
            dispatcher.notifyHelperListeners(pending.eventName, pending.value, pending.label, pending.screenInfo, pending.params, pending.details);
        }
        dispatcher.pendingHelper.clear();
        for (NotificationDispatcher.PendingNotification pending : dispatcher.pendingAttributes) {
            dispatcher.notifyAttributeListeners(pending.eventName, pending.details);
        }
        dispatcher.pendingAttributes.clear();
    }

    /**
     * Records inapp_shown or inline_shown with the id, timed at ticks × timeMultiplier; like any
     * trackEvent call, it is dropped while ready is false.
     */
    public final void trackInAppShown(boolean inApp, String id) {
        ApxController controller = getInstance();
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("id", id);
        controller.trackEvent(controller.tickScheduler.getTickCount() * controller.timeMultiplier, inApp ? "inapp_shown" : "inline_shown", attributes);
    }

    public final void addNotifyData(String name, JSONObject details) {
        NotificationDispatcher dispatcher = this.callbacks;
        if (!dispatcher.enabled) {
            // Attribute notifications keep only name and details; the other fields are filled with
            // 0.0 and nulls.
            dispatcher.pendingAttributes.add(dispatcher.new PendingNotification(name, 0.0d, null, null, null, details));
            return;
        }
        dispatcher.notifyAttributeListeners(name, details);
    }

    /**
     * Expects uuid to name a known config; a missing one leaves item null, and the first field
     * access throws.
     */
    public final void incrementMessageCount(String uuid) {
        ConfigItem item = this.lineMessageManager.messageSettings.configs.get(uuid);
        // SESSION-validity configs are neither counted nor stored; others increment
        // frequency.count and upsert it for this uuid and today's date.
        if (!item.frequency.validityType.equals("SESSION")) {
            item.frequency.count++;
            ApxController controller = getInstance();
            int count = item.frequency.count;
            HelperMessageDatabase database = controller.frequencyDatabase;
            try {
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                // Rows are keyed by uuid plus the date formatted with dateFormat, so each config
                // gets a separate row per day.
                String today = HelperMessageDatabase.dateFormat.format(new Date());
                ContentValues contentValues = new ContentValues();
                contentValues.put("uuid", uuid);
                contentValues.put("date", today);
                contentValues.put("count", Integer.valueOf(count));
                // An insert happens only when the update touched no row.
                if (writableDatabase.update("messages_frequency", contentValues, "uuid=? and date=?", new String[]{uuid, today}) == 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Inserted: ");
                    sb.append(writableDatabase.insert("messages_frequency", null, contentValues));
                }
                writableDatabase.close();
            } catch (Exception e) {
                // Any failure is logged and swallowed, and the incremented count stays only in
                // memory.
                Logger.log("HelperMessageDB", "Failed to insert or update record");
            }
        }
    }

    public final String getParameter(String eventName, String infoKey) {
        return this.sessionData.getAppEventInfo(eventName, infoKey);
    }

    /**
     * Only queues an ExceptionRecord holding the name and full stack trace on
     * errorLog.pendingExceptions; nothing is sent or rethrown here.
     */
    public final void logError(String name, Exception e) {
        ExceptionReporter reporter = this.errorLog;
        String stackTraceString = Log.getStackTraceString(e);
        ExceptionRecord record = new ExceptionRecord();
        record.name = name;
        record.stacktrace = stackTraceString;
        reporter.pendingExceptions.add(record);
    }

    /**
     * Maps IN_APP to inAppManager.ready and IN_LINE to inAppManager.running, and ignores any other
     * type; the hash checks only preselect, and equals confirms the match.
     */
    public final void setActive(String type, boolean active) {
        SharedState messageState = this.inAppManager;
        char c = 65535;
        int hashCode = type.hashCode();
        if (hashCode != -2130109465) {
            if (hashCode == -1608562994 && type.equals("IN_LINE")) {
                c = 1;
            }
        } else if (type.equals("IN_APP")) {
            c = 0;
        }
        switch (c) {
            case 0:
                messageState.ready = active;
                return;
            case 1:
                messageState.running = active;
                return;
            default:
                return;
        }
    }
}
