/*
 * Measures CPU use as the change between two consecutive getUsage calls. Each call reads the
 * process's user and system ticks from /proc/<pid>/stat and the tick counters of every "cpu" line
 * in /proc/stat. The first call only records a baseline and returns four "0" entries. Later calls
 * return the process user, system and total percentages and the overall percentage, each formatted
 * with two decimals, and an accepted reading becomes the new baseline. The lists and counters are
 * mutable instance state without synchronization, so one caller at a time is assumed.
 */
package com.fenroza.app;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class CpuSampler {

    private static final String TAG = "Apx" + CpuSampler.class.getSimpleName();

    private ArrayList<String> results;
    private int pid;

    /**
     * Baseline per cpu line, as kept from the last accepted reading; index 0 is the aggregate
     * "cpu" line.
     */
    private ArrayList<Long> previousTotalTimes;
    private ArrayList<Long> previousIdleTimes;
    private ArrayList<String> coreUsages;
    private long lastProcessTicks;
    private long lastUserTicks;
    private long lastSystemTicks;

    private long processTicks;
    private long userTicks;
    private long systemTicks;
    private ArrayList<Long> totalTimes = new ArrayList<Long>();
    private ArrayList<Long> idleTimes = new ArrayList<Long>();

    public CpuSampler(int procId) {
        this.previousIdleTimes = new ArrayList<Long>();
        this.previousTotalTimes = new ArrayList<Long>();
        this.coreUsages = new ArrayList<String>();
        this.pid = procId;
        results = new ArrayList<>();
    }

    @SuppressWarnings("unused")
    private void readProcessStat() {
        // Per proc(5), fields 14 and 15 of this file, which are indexes 13 and 14 after splitting,
        // are the process's utime and stime in clock ticks.
        String procStat = "/proc/" + Integer.toString(this.pid) + "/stat";
        try {
            RandomAccessFile procReader = new RandomAccessFile(procStat, "r");
            String readLine = "";
            StringBuilder readData = new StringBuilder();

            readData.setLength(0);
            while ((readLine = procReader.readLine()) != null) {
                readData.append(readLine).append("\n");
            }

            String[] processData = readData.toString().split(" ");

            this.processTicks = Long.parseLong(processData[13]) + Long.parseLong(processData[14]);
            this.userTicks = Long.parseLong(processData[13]);
            this.systemTicks = Long.parseLong(processData[14]);
            procReader.close();
        } catch(FileNotFoundException fnf) {
            StringBuilder error = new StringBuilder();
            error.append("FileNotFoundException: ").append(fnf.getMessage());
        } catch(IOException e) {
        }

        // Runs even when the process read fails; in that case the tick fields keep their previous
        // values.
        readCpuStat();
    }

    private void readCpuStat() {
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            // Reads the aggregate "cpu" line followed by one line per core, and stops at the first
            // line that does not start with "cpu".
            while (load != null && load.startsWith("cpu")) {
                String[] toks = load.split("\\s+");
                this.idleTimes.add(Long.parseLong(toks[4]));
                // Sums user, nice, system, idle, iowait, irq and softirq; idle (toks[4]) is
                // counted in the total as well, so busy time is the total minus idle.
                long totalTime = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                                + Long.parseLong(toks[6]) + Long.parseLong(toks[5]) + Long.parseLong(toks[7]);
                this.totalTimes.add(totalTime);
                load = reader.readLine();
            }
            reader.close();
        }
        catch (IOException ioe) { }
    }

    public ArrayList<String> getUsage() {
        DecimalFormat decimalFormatter = new DecimalFormat();
        DecimalFormatSymbols format = new DecimalFormatSymbols(Locale.US);
        decimalFormatter.setDecimalFormatSymbols(format);
        decimalFormatter.setGroupingUsed(false);
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
        // The returned list is this.results itself, so a caller holding it sees it cleared and
        // refilled on the next call.
        results.clear();
        idleTimes.clear();
        totalTimes.clear();
        coreUsages.clear();
        readProcessStat();
        String cpuRate = "0", userRate = "0", systemRate = "0";

        try {
            if (this.previousTotalTimes != null && this.previousTotalTimes.size() > 0) {
                // Process ticks divided by the aggregate tick delta: 30 process ticks against 300
                // total gives "10.00". If the total did not change, the result is infinite or NaN,
                // isPercent rejects its text, and nothing is returned.
                cpuRate = decimalFormatter.format((double)(this.processTicks - this.lastProcessTicks) / (this.totalTimes.get(0).longValue()
                          - this.previousTotalTimes.get(0).longValue()) * 100.00D);
                userRate = decimalFormatter.format((double)(this.userTicks - this.lastUserTicks) / (this.totalTimes.get(0).longValue()
                          - this.previousTotalTimes.get(0).longValue()) * 100.00D);
                systemRate = decimalFormatter.format((double)(this.systemTicks - this.lastSystemTicks) / (this.totalTimes.get(0).longValue()
                             - this.previousTotalTimes.get(0).longValue()) * 100.00D);
                // Uses the shorter list so that index i exists in both readings when the number of
                // cpu lines has changed.
                ArrayList<Long> timeArrayList = this.totalTimes.size() > this.previousTotalTimes.size() ? this.previousTotalTimes : this.totalTimes;
                for(int i = 0; i < timeArrayList.size(); i++) {
                    String usage = "0.00";
                    if (this.totalTimes.get(i).longValue() - this.previousTotalTimes.get(i).longValue() > 0) {
                        // Busy share is the growth in non-idle ticks divided by the growth in
                        // total ticks: total +400 with idle +100 gives 300/400, which is "75.00".
                        usage = decimalFormatter.format((double)(this.totalTimes.get(i) - this.idleTimes.get(i)
                                - (this.previousTotalTimes.get(i) - this.previousIdleTimes.get(i))) /
                                (double)(this.totalTimes.get(i) - this.previousTotalTimes.get(i)) * 100.00D);
                    }
                    this.coreUsages.add(usage);
                }
            } else {
                coreUsages.add("0"); // first sample: no previous reading to compare with
                this.previousTotalTimes = (ArrayList<Long>)this.totalTimes.clone();
                this.lastProcessTicks = this.processTicks;
                this.lastUserTicks = this.userTicks;
                this.lastSystemTicks = this.systemTicks;
                this.previousIdleTimes = (ArrayList<Long>)this.idleTimes.clone();
            }

            // A rejected reading leaves results empty and keeps the old baseline, so the next call
            // measures over the longer interval.
            if(isPercent(cpuRate) && isPercent(this.coreUsages.get(0))) {
                this.previousTotalTimes = (ArrayList<Long>)this.totalTimes.clone();
                this.lastProcessTicks = this.processTicks;
                this.lastUserTicks = this.userTicks;
                this.lastSystemTicks = this.systemTicks;
                this.previousIdleTimes = (ArrayList<Long>)this.idleTimes.clone();
                // Data is passed in the array as
                // 1. Process-specific User CPU usage
                // 2. Process-specific System CPU usage
                // 3. Process-specific Total CPU usage
                // 4. Overall CPU usage
                this.results.add(userRate);
                this.results.add(systemRate);
                this.results.add(cpuRate);

                // overall CPU usage is taken from the aggregate "cpu" line
                String overallCpuUsage = this.coreUsages.get(0);

                this.results.add(overallCpuUsage);
            }
        } catch(Exception e) { }

        return this.results;
    }

    /**
     * Accepts any parseable non-negative number, including values above 100; NaN fails the
     * comparison and returns false.
     */
    private static boolean isPercent(String maybePercent) {
        Double percent;
        try {
            percent = Double.parseDouble(maybePercent);
        } catch (NumberFormatException nfe) {
            return false;
        }

        if (percent >= 0) {
            return true;
        } else {
            return false;
        }
    }
}
