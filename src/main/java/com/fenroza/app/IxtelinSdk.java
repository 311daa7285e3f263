/*
 * Provides the static entry point that starts the SDK once per process and the calls that forward
 * user properties and events to it. initialize pulls the shared ApxController singleton, wires one
 * lifecycle tracker into many listener lists, loads remote settings, then either builds the full
 * set of trackers, schedulers and uploaders or disables event dispatch. The three tracking methods
 * share the eventDispatcher that initialize creates; they apply a call at once when the dispatcher
 * is enabled, queue it when it is only ready, and drop it otherwise. Nothing is forwarded before
 * initialize has created the dispatcher.
 */
package com.fenroza.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.ixtelin.androidsdk.cloudservices.ApxRegistrationIntentService;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for the IxtelinSDK for Android. Use these methods to
 * initialize the SDK and interact with it.
 * <p/>
 * <p>The basic SDK setup only takes a few lines of code:
 * <p/>
 * <p>In your {@link android.app.Application} object, initialize the SDK:
 * <pre>
 * {@code
 * public class ClassApplication extends Application {
 *
 *     @Override
 *     public void onCreate() {
 *         super.onCreate();
 *         IxtelinSdk.initialize("IXTELIN_APP_ID", this);
 *     }
 *
 * }
 * }
 * </pre>
 */
public final class IxtelinSdk {

    /**
     * Set before any setup work, so every later initialize call is ignored, even when this one
     * ends in the catch block.
     */
    private static boolean initialized;

    /**
     * Cached ApxController singleton; most setup steps read and write its fields directly.
     */
    private static ApxController sdkCore;
    /**
     * Read by the tracking methods; it stays null until initialize reaches EventDispatcher.create.
     */
    private static EventDispatcher eventDispatcher;

    /**
     * Initializes the SDK with the given application context and application id.
     *
     * @param applicationId Application Id
     * @param context  Application Context of the Application
     */
    public static void initialize(String applicationId, Context context) {

        // Always true here; it is passed on to EventDispatcher.create.
        Boolean allowNetworkCallsOnThread = true;

        new StringBuilder("Initializing IxtelinSDK with : ").append(applicationId).append(" , Allow Network Calls: ").append(allowNetworkCallsOnThread);

        // The emptiness check runs on the untrimmed id; trimming happens only when the key is
        // stored.
        if (!initialized && (applicationId != null && !applicationId.isEmpty()) && context != null) {

            initialized = true;
            AppKeys.secretKey = applicationId.trim();

            ApxController.setContext(context);
            try {
                eventDispatcher = EventDispatcher.create(allowNetworkCallsOnThread);

                sdkCore = ApxController.getInstance();
                ApxController.getInstance().addSession(sdkCore.tickDispatcher);
                // Copied before loadConfig, so tickDispatcher keeps the multiplier in effect at this
                // point, not the tickInterval assigned later.
                sdkCore.tickDispatcher.scale = ApxController.getInstance().timeMultiplier;

                // Restores the user object from stored device info before the listeners below are
                // attached to it.
                sdkCore.userInfo = sdkCore.storage.deviceInfo.getUser();

                AppLifecycleTracker observer = sdkCore.lifecycleTracker;
                Context appContext = ApxController.appContext;
                // Activity callbacks are registered only when the stored context is an
                // Application; with any other Context this tracker gets no activity events.
                if (appContext instanceof Application) {
                    ((Application) appContext).registerActivityLifecycleCallbacks(observer);
                }
                ApxController.getInstance().eventListeners.add(observer);
                ApxController controller = ApxController.getInstance();
                // sessionState is first assigned further down in the enabled branch, so on a first
                // start this check is false and the listener is not added.
                if (controller.sessionState != null) {
                    controller.sessionState.addListener(observer);
                }
                ApxController.getInstance().addListener(observer);
                ApxController.getInstance().sessionData.eventListeners.add(observer);
                // The helper listener both receives lifecycle and controller events and forwards
                // them to the observer, so it sits between two listener lists.
                SampleDispatcher dispatcher = ApxController.getInstance().lineMessageManager.helperListener;
                ApxController.getInstance().lifecycleTracker.listeners.add(dispatcher);
                ApxController.getInstance().addListener((ResultCallback) dispatcher);
                dispatcher.listeners.add(observer);
                ApxController.getInstance().userInfo.listeners.add(observer);
                ApxController.getInstance().sessionData.completionListeners.add(observer);

                // Must run before the enabled check and every later read of appSettings fields.
                sdkCore.appSettings.fetchConfig();

                // Created before the enabled check, so the registry exists even when the SDK ends
                // up disabled.
                sdkCore.observationRegistry = new ObservationRegistry();

                // Every step inside this branch runs only when the fetched settings enable the
                // SDK; otherwise control falls through to disabling dispatch and stopping the tick
                // scheduler.
                if (sdkCore.appSettings.enabled) {

                    sdkCore.columnMapper = ColumnMapper.getInstance();
                    sdkCore.ready = true;
                    // From here on timeMultiplier holds the configured tick interval, and the
                    // later steps that scale by it use this value.
                    sdkCore.timeMultiplier = sdkCore.appSettings.tickInterval;
                    sdkCore.errorLog.endpointUrl = ServerAddress.of("https://serveraws.ixtelin.com", "/sdk") + sdkCore.appSettings.servicePaths.get("logs_path");

                    // Activity and view hierarchy trackers for in-app messages
                    SharedState inAppManager = sdkCore.inAppManager;
                    Context inAppContext = ApxController.appContext;
                    inAppManager.config = new ActivityCallbacks();
                    ActivityCallbacks activityTracker = inAppManager.config;
                    if (inAppContext instanceof Application) {
                        ((Application) inAppContext).registerActivityLifecycleCallbacks(activityTracker);
                        // The helper object is created only together with the activity callback
                        // registration.
                        activityTracker.helper = new ActivityHelper();
                    }
                    inAppManager.data = new InAppMessageManager();
                    InAppMessageManager viewHierarchyTracker = inAppManager.data;
                    if (inAppContext instanceof Application) {
                        ((Application) inAppContext).registerActivityLifecycleCallbacks(viewHierarchyTracker);
                    }
                    ApxController.getInstance().addListener(viewHierarchyTracker);

                    sdkCore.sessionData.tickTime = sdkCore.timeMultiplier;
                    sdkCore.sessionData.processName = sdkCore.processName;

                    Session launchInfo = sdkCore.sessionData;
                    AppSettings appInfo = sdkCore.appSettings;
                    // True only when no local config exists and the settings mark a first session;
                    // for example, a cached config makes it false even if firstSession is true.
                    launchInfo.firstSession = !appInfo.hasLocalConfig && appInfo.firstSession;
                    sdkCore.sessionData.launchType = Session.LaunchTypes.NORMAL;

                    sdkCore.eventSink = new MetricStore();
                    sdkCore.featureConfig = new FeatureConfig();
                    sdkCore.observationConfig = new ObservationConfig();
                    sdkCore.responsivenessTracker = new ResponsivenessTracker();

                    PackagesConfig packageConfig = sdkCore.packagesConfig;
                    JSONObject packagesConfig = sdkCore.appSettings.config.optJSONObject("packages_config");
                    if (packagesConfig != null) {
                        // A missing "enable" key reads as false; when the whole object is absent,
                        // the existing enabled value is kept.
                        packageConfig.enabled = packagesConfig.optBoolean("enable", false);
                    }

                    sdkCore.storage.flushInterval = sdkCore.appSettings.archivePeriod;
                    Session sessionInfo = sdkCore.sessionData;
                    AppSettings configManager = sdkCore.appSettings;
                    // With no config date, the launch time becomes the moment of initialization.
                    if (configManager.configDate == null) {
                        configManager.configDate = new Date();
                    }
                    Date launchDate = configManager.configDate;
                    sessionInfo.launchTime = sessionInfo.dateFormatter.format(launchDate);
                    sdkCore.storage.startSession(sdkCore.sessionData.sessionId);

                    // Called only for its side effect; the returned instance is discarded.
                    TaskManager.getInstance();
                    sdkCore.eventSender =  new EventSender(sdkCore);

                    BackgroundChecker backgroundChecker = sdkCore.backgroundChecker;
                    // The session time is cast to long before it is multiplied, then the product
                    // is cast again; for example, 30 with a multiplier of 2 gives 60.
                    backgroundChecker.backgroundTimeoutSeconds = (long) ((long) sdkCore.appSettings.maxSessionTime * ApxController.getInstance().timeMultiplier);
                    // new Handler() binds to the calling thread's Looper, so initialize needs a
                    // thread with a Looper, such as the main thread in Application.onCreate.
                    // Without one the constructor throws, and the outer catch logs a failure. The
                    // first background check runs 15000 ms later.
                    new Handler().postDelayed(new BackgroundChecker.BackgroundCheckRunnable(backgroundChecker), 15000L);
                    sdkCore.sessionState = IxtelinStore.getInstance(ApxController.appContext, sdkCore.gestureTracker, sdkCore.appSettings.monitoringConfigs);

                    // These three components start receiving store events only after the store is
                    // created on the line above.
                    sdkCore.sessionState.addListener(sdkCore.backgroundChecker, sdkCore.eventSender, sdkCore.errorLog);

                    sdkCore.storage.saveSession(sdkCore.sessionData);


                    FeatureConfig featureConfig = sdkCore.featureConfig;
                    featureConfig.parseConfig(sdkCore.appSettings.monitoringConfigs);
                    HashMap<FeatureConfig.ConfigKey, Object> crashConfig = featureConfig.allConfigs.get(Feature.Metric.CRASHES);
                    // The crash handler is installed only when a CRASHES entry exists and its
                    // ENABLE value is true.
                    if (crashConfig != null && (Boolean) crashConfig.get(FeatureConfig.ConfigKey.ENABLE)) {
                        CrashHandler.install();
                    }

                    // Network type reporting runs on an AsyncTask background thread, so initialize
                    // does not wait for it.
                    AsyncTask.execute(new NetworkTypeReporter(featureConfig));

                    sdkCore.observationConfig.configure(sdkCore.appSettings.moduleConfigs, sdkCore.timeMultiplier);
                    JSONObject responsivenessModuleConfig = sdkCore.appSettings.moduleConfigs.get("APXResponsivenessModule");
                    boolean responsivenessEnabled = false;
                    // getBoolean throws JSONException when "enable" is missing. This call sits
                    // outside the inner try, so the outer catch ends initialization.
                    if (responsivenessModuleConfig != null && responsivenessModuleConfig.getBoolean("enable")) {
                        responsivenessEnabled = true;

                        ResponsivenessTracker responsiveness = sdkCore.responsivenessTracker;
                        try {
                            if (responsivenessModuleConfig != null) {
                                responsiveness.featureStates.put("LaunchTime", true);
                                // A missing observation_params object or threshold key throws here
                                // and skips every remaining responsiveness setting, including
                                // enabled.
                                JSONObject paramsConfig = responsivenessModuleConfig.getJSONObject("observation_params");
                                responsiveness.warnDelayMs = paramsConfig.getInt("responsiveness_ui_change_listen_time");
                                responsiveness.criticalDelayMs = paramsConfig.getInt("responsiveness_standard_time_for_event");

                                String values = (responsivenessModuleConfig.getJSONArray("observations").toString());
                                // The match is a substring test on the serialized array, so an
                                // entry such as "EventResponsivenessV2" also counts.
                                responsiveness.enabledFeatures.put("EventResponsiveness", values.contains("EventResponsiveness"));
                                if (responsiveness.enabledFeatures.get("EventResponsiveness")) {
                                    responsiveness.responsivenessState = new ResponsivenessMonitor();
                                    responsiveness.responsivenessState.responseThreshold = responsiveness.warnDelayMs;
                                    responsiveness.responsivenessState.slowThreshold = responsiveness.criticalDelayMs;
                                }
                                UndoObserver undoObserver = responsiveness.tracker;

                                // A separate catch, so an undo-config failure still lets
                                // responsiveness.enabled be set below.
                                try {
                                    if (responsivenessModuleConfig.getJSONArray("observations").toString().contains("UndoObserver")) {
                                        // The undo observer is registered only when listed, but
                                        // undoWindow below is read whether or not it is listed.
                                        undoObserver.core.addPayload(undoObserver);
                                    }
                                    {
                                        JSONObject undoobservationConfig = responsivenessModuleConfig.getJSONObject("observation_params");
                                        undoObserver.undoWindow = undoobservationConfig.getInt("undo_pattern_detection_time");
                                    }
                                } catch (JSONException e) {
                                }
                                responsiveness.enabled = responsivenessModuleConfig.getBoolean("enable");
                            }
                        } catch (JSONException e) {
                        }

                    }

                    PackagesConfig packagesState = sdkCore.packagesConfig;
                    // Packages are uploaded at most until sent is set, and only when
                    // packages_config enabled them.
                    if (packagesState.enabled && !packagesState.sent) {
                        AsyncTask.execute(new PackageUploader(packagesState));
                    }

                    // Three components subscribe with 1, while storage subscribes with
                    // archivePeriod, the same value given to flushInterval earlier.
                    sdkCore.tickScheduler.subscribe(sdkCore.featureConfig, 1);
                    sdkCore.tickScheduler.subscribe(sdkCore.observationConfig, 1);
                    sdkCore.tickScheduler.subscribe(sdkCore.storage, sdkCore.appSettings.archivePeriod);
                    sdkCore.tickScheduler.subscribe(sdkCore.responsivenessTracker, 1);

                    // The tracker is subscribed to ticks above in every case, but it joins the
                    // observation registry only when the module config enabled it.
                    if (responsivenessEnabled) {
                        ObservationRegistry registry = sdkCore.observationRegistry;
                        Observation[] providers = {sdkCore.responsivenessTracker};
                        Collections.addAll(registry.listeners, providers);
                    }
                    if (ApxController.isPlayServicesAvailable()) {
                        Intent regIntentService = new Intent(ApxController.appContext, ApxRegistrationIntentService.class);
                        ApxController.appContext.startService(regIntentService);
                    }
                    // ready was set to true at the start of the enabled branch, so dispatch is
                    // enabled on this path.
                    EventDispatcher.getInstance().setEnabled(sdkCore.ready);

                    if (sdkCore.appSettings.sendSessionsOnStart) {
                        // Pending sessions are sent with the scheduler's current tick count as
                        // their reference.
                        sdkCore.eventSender.sendPendingSessions(sdkCore.tickScheduler.getTickCount());
                    }
                    new StringBuilder("Successfully Initialized IxtelinSDK with sessionID: ").append(sdkCore.sessionData.sessionId);
                    // Returning here skips the disabling steps below, which run only when the
                    // settings are disabled.
                    return;

                }
                EventDispatcher.getInstance().setEnabled(false);
                sdkCore.tickScheduler.stop();


            } catch (Exception ex) {


                // initialized is already true, so a failed start is not retried by later calls.
                Logger.d("IxtelinSDK", "Failed to initialize IxtelinSDK");
            }
        } else if (!initialized && (applicationId == null || applicationId.isEmpty())) {
            // A null context with a valid id matches neither branch and logs nothing.
            Logger.d("IxtelinSDK", "Failed to initialize IxtelinSDK -> CHECK THE APPLICATION ID");
        }

    }




    /**
     * Set the user created properties
     *
     * @param attributes user properties created by the Developer
     */
    public static void setUserProperties(HashMap<String, String> attributes) {
        // Before initialize creates the dispatcher, the attributes are dropped.
        if (eventDispatcher != null) {
            EventDispatcher dispatcher = eventDispatcher;
            if (dispatcher.enabled) {
                dispatcher.tracker.updateUser(attributes);
                return;
            }
            // Queued only while the dispatcher is ready but not yet enabled; when neither flag is
            // set, the call is lost.
            if (dispatcher.ready) {
                dispatcher.enqueue(new EventDispatcher.UpdateUserTask(dispatcher, attributes));
            }
        }
    }


    /**
     * Track developer created events
     *
     * @param eventName Name of the Event
     * @param attributes    event properties created by the Developer
     */
    public static void trackEvent(String eventName, HashMap<String, String> attributes) {
        if (eventDispatcher != null) {
            EventDispatcher dispatcher = eventDispatcher;
            double elapsedTime = dispatcher.tracker.tickScheduler.getTickCount();
            // The time is fixed at call time, so a queued event keeps it; for example, 12 ticks
            // with a multiplier of 5 gives 60.
            double eventTime = dispatcher.tracker.timeMultiplier * elapsedTime;
            if (dispatcher.enabled) {
                dispatcher.tracker.trackEvent(eventTime, eventName, attributes);
                return;
            }
            if (dispatcher.ready) {
                dispatcher.enqueue(new EventDispatcher.TrackEventTask(dispatcher, eventTime, eventName, attributes));
            }
        }
    }


    /**
     * Tracks a system event with the given attributes
     *
     * @param attributes events attributes
     */
    public static void trackSystemEvent(HashMap<String, String> attributes) {
        if (eventDispatcher != null) {
            EventDispatcher dispatcher = eventDispatcher;
            if (dispatcher.enabled) {
                // System events carry no time or name; both are passed as null.
                dispatcher.tracker.addEvent(null, null, attributes);
                return;
            }
            if (dispatcher.ready) {
                dispatcher.enqueue(new EventDispatcher.AddEventTask(dispatcher, attributes));
            }
        }
    }
}
