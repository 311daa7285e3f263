/*
 * Holds process-wide static tables that link metric name strings to the Metric enum and record
 * which metrics and triggers are on, plus per-feature key names and error code names. Callers turn
 * a name into a Metric with metricByName and then ask isEnabled, so both tables must use the same
 * spellings; for example "CPUUsage" resolves to HIGH_CPU_USAGE, which is enabled. The collections
 * are public and mutable, and static blocks fill them when the class is first initialized. Java
 * runs field initializers and static blocks in textual order, so each collection exists before the
 * block that fills it.
 */
package com.fenroza.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Feature {

	private static String capabilitiesName = "ApxCapabilities";

	/**
	 * Only some constants have a name entry in metricsByName or an entry in enabledMetrics; TIME,
	 * TICK and DATA, for example, appear in neither and can only be used directly as constants.
	 */
	public enum Metric {

		CPU,
		NETWORK,
		BATTERY,
		MEMORY,
		NETWORK_STRENGTH,
		DISK,
		UI_HIERARCHY,
		CRASHES,
		APP_HANG,
		EVENT_RESPONSIVENESS,
		RESPONSIVENESS_ISSUE,
		LAUNCH_TIME,
		LAUNCH_TIME_ERROR,

		MEMORY_LEAK,
		MEMORY_SPIKE,
		HIGH_CPU_USAGE,
		BATTERY_USAGE,
		USER_CUSTOM_INFO,

		SYSTEM_EVENTS,
		NAVIGATION,
		NETWORK_TASK,
		NETWORK_SENT_PACKETS,
		NETWORK_RECEIVE_PACKETS,
		NETWORK_SENT_BYTES,
		NETWORK_RECEIVE_BYTES,
		MEMORY_RESIDENT,
		MEMORY_RESIDENT_PEAK,
		MEMORY_VIRTUAL,
		CPU_USER,
		CPU_SYSTEM,
		BATTERY_USER,
		TIME,
		TICK,
		EVENTS,
		NETWORK_TYPE,
		TASK,
		TASK_TYPE,
		DATA;
	}

	/**
	 * Metrics with no entry here, such as DISK or NAVIGATION, are treated by isEnabled the same as
	 * an explicit false.
	 */
	public static HashMap<Metric, Boolean> enabledMetrics = new HashMap<Metric, Boolean>();
	/**
	 * Keyed by the feature name strings used in metricsByName, such as "CPUUsage", not by Metric
	 * constants.
	 */
	static HashMap<String, Boolean> triggerEnabled = new HashMap<String, Boolean>();
	/**
	 * Maps a feature name to another key string; like initialWaitPeriodKeys, it holds key names,
	 * not time values.
	 */
	public static HashMap<String, String> closureTickTimeKeys = new HashMap<String, String>();
	public static HashMap<String, String> initialWaitPeriodKeys = new HashMap<String, String>();
	public static List<String> errorCodes = new ArrayList<String>();
	public static List<String> capabilityNames = new ArrayList<String>();
	/**
	 * Lookup is exact and case-sensitive, and the spellings differ from the constants, e.g.
	 * "NetworkSendPackets" maps to NETWORK_SENT_PACKETS.
	 */
	private static HashMap<String, Metric> metricsByName = new HashMap<String, Metric>();
	
	static {
		metricsByName.put("CPU", Metric.CPU);
		metricsByName.put("Network", Metric.NETWORK);
		metricsByName.put("Battery", Metric.BATTERY);
		metricsByName.put("Memory", Metric.MEMORY);
		metricsByName.put("NetworkStrength", Metric.NETWORK_STRENGTH);
		metricsByName.put("Disk", Metric.DISK);
		metricsByName.put("UIHierarchy", Metric.UI_HIERARCHY);
		metricsByName.put("Crashes", Metric.CRASHES);
		metricsByName.put("AppHang", Metric.APP_HANG);
		metricsByName.put("EventResponsiveness", Metric.EVENT_RESPONSIVENESS);
		metricsByName.put("ResponsivenessIssue", Metric.RESPONSIVENESS_ISSUE);
		metricsByName.put("LaunchTime", Metric.LAUNCH_TIME);
		metricsByName.put("LaunchTimeError", Metric.LAUNCH_TIME_ERROR);
		metricsByName.put("MemoryLeak", Metric.MEMORY_LEAK);
		metricsByName.put("MemorySpike", Metric.MEMORY_SPIKE);
		metricsByName.put("CPUUsage", Metric.HIGH_CPU_USAGE);
		metricsByName.put("BatteryUsage", Metric.BATTERY_USAGE);
		metricsByName.put("SystemEvents", Metric.SYSTEM_EVENTS);
		metricsByName.put("Navigation", Metric.NAVIGATION);
		metricsByName.put("NetworkTask", Metric.NETWORK_TASK);
		metricsByName.put("NetworkSendPackets", Metric.NETWORK_SENT_PACKETS);
		metricsByName.put("NetworkReceivePackets", Metric.NETWORK_RECEIVE_PACKETS);
		metricsByName.put("NetworkSendBytes", Metric.NETWORK_SENT_BYTES);
		metricsByName.put("NetworkReceiveBytes", Metric.NETWORK_RECEIVE_BYTES);
		metricsByName.put("MemoryResident", Metric.MEMORY_RESIDENT);
		metricsByName.put("MemoryResidentPeak", Metric.MEMORY_RESIDENT_PEAK);
		metricsByName.put("MemoryVirtual", Metric.MEMORY_VIRTUAL);
		metricsByName.put("CPUUser", Metric.CPU_USER);
		metricsByName.put("CPUSystem", Metric.CPU_SYSTEM);
		metricsByName.put("BatteryUser", Metric.BATTERY_USER);
	}
	
	/**
	 * Returns null for any name without an entry, including null, case variants and
	 * "UserCustomInfo", which has no mapping.
	 */
	public static Metric metricByName(String name) {
		return metricsByName.get(name);
	}
	
	/**
	 * containsKey is checked first because get on a missing key returns null, and unboxing that
	 * null for && would throw NullPointerException; with the check, a missing entry yields false.
	 */
	public static boolean isEnabled(Metric m) {
		return enabledMetrics.containsKey(m) && enabledMetrics.get(m);
	}

	static {
		// Ten of these seventeen defaults are true; because the map is public, a later put
		// replaces a default for the whole process.
		enabledMetrics.put(Feature.Metric.CPU, true);
		enabledMetrics.put(Feature.Metric.NETWORK, true);
		enabledMetrics.put(Feature.Metric.BATTERY, true);
		enabledMetrics.put(Feature.Metric.MEMORY, true);
		enabledMetrics.put(Feature.Metric.NETWORK_STRENGTH, true);
		enabledMetrics.put(Feature.Metric.UI_HIERARCHY, false);
		enabledMetrics.put(Feature.Metric.CRASHES, false);
		enabledMetrics.put(Feature.Metric.APP_HANG, true);
		enabledMetrics.put(Feature.Metric.EVENT_RESPONSIVENESS, false);
		enabledMetrics.put(Feature.Metric.RESPONSIVENESS_ISSUE, false);
		enabledMetrics.put(Feature.Metric.LAUNCH_TIME, false);
		enabledMetrics.put(Feature.Metric.LAUNCH_TIME_ERROR, false);
		enabledMetrics.put(Feature.Metric.MEMORY_LEAK, true);
		enabledMetrics.put(Feature.Metric.MEMORY_SPIKE, true);
		enabledMetrics.put(Feature.Metric.HIGH_CPU_USAGE, true);
		enabledMetrics.put(Feature.Metric.BATTERY_USAGE, true);
		enabledMetrics.put(Feature.Metric.USER_CUSTOM_INFO, false);	
	}

	static {
		// Each entry uses the metricsByName spelling, so every capability name resolves through
		// metricByName.
		capabilityNames.add("CPU");
		capabilityNames.add("Network");
		capabilityNames.add("Battery");
		capabilityNames.add("UIHierarchy");
		capabilityNames.add("Crashes");
		capabilityNames.add("Memory");
		capabilityNames.add("EventResponsiveness");
		capabilityNames.add("NetworkStrength");
	}

	static {
		// Only these three feature names have trigger flags; get returns null for any other name.
		triggerEnabled.put("MemoryLeak", true);
		triggerEnabled.put("MemorySpike", true);
		triggerEnabled.put("CPUUsage", true);
	}

	// Error Codes
	static {
		errorCodes.add("HeavyCPUUsageErrorLevel1");
		errorCodes.add("HeavyCPUUsageErrorLevel2");
		errorCodes.add("MemoryLowErrorLevel1");
		errorCodes.add("MemoryLowErrorLevel2");
		errorCodes.add("MemorySpikeError");
		errorCodes.add("LaunchTimeError");
		errorCodes.add("Crashes");
		errorCodes.add("APXCustomError");
		errorCodes.add("SlowResponsivenessError");
		errorCodes.add("UIThreadBusyError");
		
	}

	static {
		// Keys use the metricsByName spellings; "AppHang", "LaunchTime" and "EventResponsiveness"
		// have closure keys but no trigger flag.
		closureTickTimeKeys.put("MemorySpike", "mem_spike_closure_tick_time");
		closureTickTimeKeys.put("MemoryLeak", "mem_leak_closure_tick_time");
		closureTickTimeKeys.put("CPUUsage", "cpu_usage_closure_tick_time");
		closureTickTimeKeys.put("LaunchTime", "launch_closure_tick_time");
		closureTickTimeKeys.put("EventResponsiveness", "responsiveness_closure_tick_time");
		closureTickTimeKeys.put("AppHang", "app_hang_ui_change_closure_tick_time");
	}

	// Feature wise Initial wait Periods
	static {
		// Only MemoryLeak and MemorySpike have an initial wait key; get returns null for the
		// others.
		initialWaitPeriodKeys.put("MemoryLeak", "mem_leak_initial_wait_period");
		initialWaitPeriodKeys.put("MemorySpike", "mem_spike_initial_wait_period");
	}
}
