/*
 * Holds per-module observation settings parsed from JSON and, on each timer tick, decides which
 * metric observations to schedule. configure must run first. It stores the module map that
 * getObservationParam reads, takes the launch issue time, and records which metrics each module
 * enables. Through registerTicks it also stores a Tick interval and WaitPeriod for metrics that
 * Feature enables. onTimerTick then walks those registered metrics and asks TaskManager for an
 * observing task when the tick time falls on the metric's interval.
 */
package com.fenroza.app;

import com.fenroza.app.Feature.Metric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObservationConfig implements TickCallback {
    public double timeScale;
    public HashMap<Metric, Boolean> enabledObservations = new HashMap();
    /**
     * Stays at Integer.MAX_VALUE unless configure finds launch_issue_time in
     * APXUserBehaviourModule.
     */
    public int launchIssueTime = Integer.MAX_VALUE;
    private HashMap<String, JSONObject> moduleConfigs = null;
    private List<Integer> pendingIssues = new ArrayList();
    private List<Integer> pendingWarnings = new ArrayList();
    private List<Integer> pendingErrors = new ArrayList();
    /**
     * Per metric, a map with "Tick" (the interval) and "WaitPeriod" (the earliest tick time). Only
     * registerTicks fills it, and onTimerTick iterates it.
     */
    private ConcurrentHashMap<Metric, HashMap<String, Integer>> tickParams = new ConcurrentHashMap();
    /**
     * Counters for the call-counting path in onTimerTick; a metric with no entry here is never
     * scheduled on that path.
     */
    private HashMap<Metric, Long> lastTicks = new HashMap();
    public List<Double> footprintSamples = new ArrayList();
    public List<Double> rateSamples = new ArrayList();
    public List<Double> limitSamples = new ArrayList();

    /**
     * Returns the integer setting from the module's observation_params. It returns null when
     * configure has not run, the module or key is missing, or the value is not an integer, because
     * every failure is caught.
     */
    public final Integer getObservationParam(String modulekey, String key) {
        try {
            JSONObject moduleObj = moduleConfigs.get(modulekey);
            JSONObject params = moduleObj.getJSONObject("observation_params");
            return params.getInt(key);
        } catch (Exception e) {
            return null;
        }
    }

    public final void configure(HashMap<String, JSONObject> moduleConfigs, double timeScale) {
        this.timeScale = timeScale;
        this.moduleConfigs = moduleConfigs;

        try {
            // A missing module or setting leaves launchIssueTime unchanged, and errors are
            // swallowed so the remaining modules still load.
            JSONObject launchIssueJson = moduleConfigs.get("APXUserBehaviourModule");
            if (launchIssueJson != null) {
                JSONObject launchIssueParams = launchIssueJson.getJSONObject("observation_params");
                this.launchIssueTime = launchIssueParams.getInt("launch_issue_time");
            }
        } catch (Exception ignored) { }

        for(Map.Entry<String, JSONObject> mi : moduleConfigs.entrySet()) {
            JSONObject moduleConfig = mi.getValue();

            // The crash reporter module is skipped, matched without regard to case.
            if (!mi.getKey().equalsIgnoreCase("APXCrashReporterModule")) {
                try {
                    boolean enableModule = moduleConfig.getBoolean("enable");
                    JSONArray observations = moduleConfig.getJSONArray("observations");

                    List<String> observationsEnabledList = new ArrayList<String>();
                    for (int i = 0, j = observations.length(); i < j; i++) {
                        String observationName = observations.getString(i);
                        // Only the part after the last dot is kept, so "a.b.Name" becomes "Name";
                        // a name without a dot is kept as it is.
                        int k = observationName.lastIndexOf('.');
                        if (k != -1) {
                            observationName = observationName.substring(k + 1);
                        }
                        observationsEnabledList.add(observationName);
                    }
                    // Ticks are registered only for an enabled module, but every listed
                    // observation is then marked with the module's flag, so a disabled module sets
                    // its metrics to false. A JSON error partway through skips only the rest of
                    // that module.
                    if(enableModule) {
                        registerTicks(observationsEnabledList, moduleConfig.getJSONObject("observation_params"));
                    }

                    for(String observationName : observationsEnabledList) {
                        enabledObservations.put(Feature.metricByName(observationName), enableModule);
                    }
                } catch (Exception e) {
                    new StringBuilder("exception for: ").append(moduleConfig);
                }
            }
        }
    }

    @Override
    public final void onTimerTick(long time) {
        Iterator it = this.tickParams.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry entryPair = (Map.Entry)it.next();
            // Skips metrics that configure marked false; each metric in tickParams also got an
            // entry here when it was registered.
            if (enabledObservations.get(entryPair.getKey())) {
                HashMap params = (HashMap)entryPair.getValue();
                long tick = ((Integer)params.get("Tick")).intValue();
                Integer initWaitPeriod = 0;
                if (Feature.isEnabled((Metric)entryPair.getKey())) {
                    if (params.get("WaitPeriod") != null) {
                        initWaitPeriod = (Integer)params.get("WaitPeriod");
                    }

                    // E.g. Tick 5 and WaitPeriod 10 schedule at times 10, 15, 20 and so on, but
                    // not at 5.
                    if (time % tick == 0L && time >= initWaitPeriod.intValue()) {
                        TaskManager.obtainObservingTask((Metric)entryPair.getKey(), time);
                    }
                } else if (!entryPair.getKey().equals(Metric.APP_HANG)) {
                    Metric entry = (Metric)entryPair.getKey();
                    Long mapTick = Long.valueOf(tick);
                    Long startTick = Long.valueOf(time);
                    Long counter = this.lastTicks.get(entry);
                    if (counter != null) {
                        if (counter.longValue() % mapTick.longValue() == 0L) {
                            TaskManager.obtainObservingTask(entry, startTick.longValue());
                        }

                        this.lastTicks.put(entry, Long.valueOf(counter.longValue() + 1L));
                    }
                }
            }
        }
    }

    /**
     * Only observations enabled in Feature get a Tick and WaitPeriod entry.
     */
    private void registerTicks(List<String> enableObservations, JSONObject observationParams) throws JSONException {
        for(String observation : enableObservations) {
            if (Feature.isEnabled(Feature.metricByName(observation))) {
                Integer waitPeriod = 0;
                String tickKey = Feature.closureTickTimeKeys.get(observation);
                String waitPeriodKey = Feature.initialWaitPeriodKeys.get(observation);

                // WaitPeriod defaults to 0 when the observation has no wait key. Without a tick
                // key, nothing is registered.
                if (waitPeriodKey != null) {
                    waitPeriod = observationParams.getInt(waitPeriodKey);
                }

                if (tickKey != null) {
                    Integer tick = observationParams.getInt(tickKey);
                    Metric metricName = Feature.metricByName(observation);

                    if (metricName != null) {
                        this.enabledObservations.put(metricName, true);

                        // An existing entry is reused, so configuring again overwrites Tick and
                        // WaitPeriod in place.
                        HashMap params = tickParams.get(metricName);
                        if (params == null) {
                            params = new HashMap();
                        }

                        if (!Feature.isEnabled(Feature.metricByName(observation))) {
                            lastTicks.put(metricName, 0L);
                        }

                        params.put("Tick", tick);
                        params.put("WaitPeriod", waitPeriod);
                        this.tickParams.put(metricName, params);
                    }
                }
            }
        }
    }
}
