/*
 * A lazily built singleton map from each Feature.Metric to its session column name. It is filled
 * once from Feature.capabilityNames, a fixed list of further names, and two explicit entries. Two
 * static helpers turn thread stacks and throwables into text.
 */
package com.fenroza.app;

import java.util.HashMap;

/**
 * Names the session database column of each metric, and writes stack traces as text for crash and
 * hang incidents.
 */
public final class ColumnMapper {

    private static ColumnMapper instance;
    private final HashMap<Feature.Metric, String> columns = new HashMap<>();

    private ColumnMapper() {
        // Each name is stored under the metric that metricByName returns for it, and a later put
        // for the same metric replaces the earlier name.
        for (String name : Feature.capabilityNames) {
            columns.put(Feature.metricByName(name), name);
        }
        for (String name : new String[]{"MemoryResident", "CPUUser", "NetworkReceiveBytes", "NetworkSendBytes",
                "NetworkSendPackets", "MemoryResidentPeak", "NetworkReceivePackets", "SystemEvents", "MemoryVirtual",
                "Navigation", "NetworkTask", "CPUSystem", "BatteryUser", "Disk"}) {
            columns.put(Feature.metricByName(name), name);
        }
        columns.put(Feature.Metric.EVENTS, "Events");
        columns.put(Feature.Metric.NETWORK_TYPE, "NetworkType");
    }

    public static synchronized ColumnMapper getInstance() {
        if (instance == null) {
            instance = new ColumnMapper();
        }
        return instance;
    }

    public final String getColumnName(Feature.Metric metric) {
        // Returns null for a metric that has no entry.
        return columns.get(metric);
    }

    public static String formatStackTrace(Thread thread, StackTraceElement[] stack) {
        // Starts with Thread.toString (name, priority, group), then one tab-indented "at" line per
        // frame, as in a printed trace.
        StringBuilder text = new StringBuilder(thread.toString());
        for (StackTraceElement element : stack) {
            text.append("\n\tat ").append(element);
        }
        return text.toString();
    }

    public static String formatThrowable(Throwable throwable) {
        // Includes the causes, each in its own "Caused by" section.
        return android.util.Log.getStackTraceString(throwable);
    }
}
