/*
 * Parses per-metric JSON settings into maps keyed by Metric and, on each timer tick, starts
 * monitoring tasks for enabled metrics whose cycle is due. parseConfig must run first; before it,
 * enabledConfigs is null and ticks do nothing. allConfigs keeps every entry that parsed, and
 * enabledConfigs only those with enable true.
 */
package com.fenroza.app;

import com.fenroza.app.Feature.Metric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeatureConfig implements TickCallback {
    ApxController core = ApxController.getInstance();
    private HashMap<Metric, HashMap<ConfigKey, Object>> enabledConfigs = null;
    public HashMap<Metric, HashMap<ConfigKey, Object>> allConfigs = null;
    public StorageInfo diskStore = null;

    public enum ConfigKey {
        ENABLE,
        OPT
    }

    public final void parseConfig(HashMap<String, JSONObject> jsonConfigs) {
        // allConfigs is built locally and assigned after the loop, while enabledConfigs is
        // replaced up front and filled in place.
        HashMap<Metric, HashMap<ConfigKey, Object>> allConfigs = new HashMap();
        this.enabledConfigs = new HashMap();
        for (Map.Entry<String, JSONObject> entry : jsonConfigs.entrySet()) {
            // A null metric is still stored under the null key, which HashMap allows; later uses
            // check for null.
            Metric metric = Feature.metricByName(entry.getKey());
            HashMap<ConfigKey, Object> config = new HashMap();
            JSONObject value = entry.getValue();
            try {
                // A missing or non-boolean enable leaves config empty and the entry is skipped; a
                // bad opt keeps ENABLE, so the metric is enabled but never fires.
                config.put(ConfigKey.ENABLE, value.getBoolean("enable"));
                if (value.has("opt")) {
                    config.put(ConfigKey.OPT, value.getInt("opt"));
                }
            } catch (JSONException e) {
            }
            if (!config.isEmpty()) {
                allConfigs.put(metric, config);
                if ((Boolean) config.get(ConfigKey.ENABLE)) {
                    if (metric != null && metric.equals(Metric.DISK)) {
                        // A later parse that disables DISK leaves the existing diskStore in place.
                        this.diskStore = new StorageInfo();
                    }
                    this.enabledConfigs.put(metric, config);
                }
            }
        }
        this.allConfigs = allConfigs;
    }

    /**
     * Starts a monitoring task for each enabled metric whose OPT divides the tick; for example,
     * OPT 5 fires on ticks 0, 5 and 10. Metrics without OPT, or with an OPT of 0, never fire. Any
     * exception ends the whole pass silently, such as a call before parseConfig.
     */
    @Override
    public final void onTimerTick(long tick) {
        try {
            for (Map.Entry<Metric, HashMap<ConfigKey, Object>> entry : this.enabledConfigs.entrySet()) {
                HashMap<ConfigKey, Object> config = entry.getValue();
                boolean withinOptCycle = config.containsKey(ConfigKey.OPT) && ((Integer) config.get(ConfigKey.OPT)).intValue() != 0 && tick % ((Integer) config.get(ConfigKey.OPT)).intValue() == 0;
                if (withinOptCycle) {
                    Metric metric = entry.getKey();
                    if (metric != null) {
                        TaskManager.obtainMonitoringTask(metric, tick);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
