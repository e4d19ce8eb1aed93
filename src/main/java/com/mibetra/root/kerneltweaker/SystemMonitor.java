/*
 * Polls live readings: per-core CPU frequency, overall CPU load, memory use, GPU clock, an
 * auxiliary temperature sensor, battery temperature, battery current and charging state. create()
 * opens read-only handles on sysfs and /proc files once; each reader reads from the start and
 * seeks back to 0 so the handle serves the next poll, except core frequency files, which are
 * reopened for each read. A failed open leaves its handle null, and readers then return 0, -1,
 * 0.01, "0" or false. getCpuUsage keeps the previous sample in fields, so its first call only
 * primes them.
 */
package com.mibetra.root.kerneltweaker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Contains routines used to lookup various system
 * information that kernel tweaker uses.
 */
public class SystemMonitor implements KernelPaths {

    /**
     * One handle per core; because one try wraps the whole loop in create(), a failed open leaves
     * that core and every later one null, which readCoreFrequencies reports as offline.
     */
    private RandomAccessFile[] coreOnlineFiles;
    /**
     * Opened on demand and closed after each successful read, so entries are normally null between
     * calls.
     */
    private FileInputStream[] coreFreqStreams;
    private RandomAccessFile cpuStatFile;
    private RandomAccessFile gpuClockFile;
    private RandomAccessFile auxTempFile;
    private RandomAccessFile currentNowFile;
    private RandomAccessFile batteryStatusFile;
    /**
     * Last /proc/stat totals for idle and work; prevWorkTime of -1 means no sample has been taken
     * yet.
     */
    private long prevIdleTime;
    private long prevWorkTime;
    private IntentFilter batteryFilter;
    private int coreCount;

    /**
     * Create the SystemMonitor instance
     * 
     * @return {@link SystemMonitor}
     */
    public static SystemMonitor create() {
        SystemMonitor sm = new SystemMonitor();
        sm.coreCount = CpuTuner.getCpuCount();
        sm.prevWorkTime = -1;

        sm.coreOnlineFiles = new RandomAccessFile[sm.coreCount];
        try {
            for (int i = 0; i < sm.coreCount; i++) {
                sm.coreOnlineFiles[i] =
                        new RandomAccessFile("/sys/devices/system/cpu/cpu" + i + "/online","r");
            }
        } catch (IOException e) {}

        sm.coreFreqStreams = new FileInputStream[sm.coreCount];

        try {
            sm.cpuStatFile = new RandomAccessFile("/proc/stat","r");
        } catch (IOException e) {}

        try {
            if (SensorFlags.hasGpuClockFile()) {
                sm.gpuClockFile = new RandomAccessFile(SensorFlags.gpuCurFreqFile, "r");
            }
        } catch (IOException e) {}

        sm.batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        try {
            if (CpuTuner.detectTempFile()) {
                sm.auxTempFile = new RandomAccessFile(CpuTuner.getTempFile(), "r");
            }
        } catch (IOException e) {}

        try {
            if (RootKernelInfo.hasBatteryCurrent()) {
                sm.currentNowFile = new RandomAccessFile("/sys/class/power_supply/battery/current_now", "r");
                sm.batteryStatusFile = new RandomAccessFile("/sys/class/power_supply/battery/status", "r");
            }
        } catch (Exception e) {}

        return sm;
    }

    /**
     * Pseudo-destroy method, this method should be called
     * before disposing of the class instance
     * 
     */
    public void close() {
        // A single try covers every close, so an IOException from one handle skips all the closes
        // after it.
        try {
            for (FileInputStream in : coreFreqStreams) {
                if (in != null) in.close();
            }

            for (RandomAccessFile f : coreOnlineFiles) {
                if (f != null) f.close();
            }

            if (cpuStatFile != null) cpuStatFile.close();
            if (gpuClockFile != null) gpuClockFile.close();
            if (auxTempFile != null) auxTempFile.close();
            if (currentNowFile != null) currentNowFile.close();
            if (batteryStatusFile != null) batteryStatusFile.close();
        } catch (IOException e) {}
    }

    /**
     * Method to read the cpu core frequencies
     * 
     * @param freq Input array, can be null
     * @return array of core frequencies, -1 for offline or unreadable cores
     */
    public int[] readCoreFrequencies(int[] freq) {
        // A passed array is filled in place and must hold at least coreCount entries.
        if (freq == null) freq = new int[coreCount];

        RandomAccessFile online;
        FileInputStream in;
        for (int i = 0; i < coreCount; i++) {
            online = coreOnlineFiles[i];
            try {
                char s;
                if (online == null) {
                    s = '0';
                } else {
                    s = (char) online.read();
                    online.seek(0);
                }

                if (s == '0') {
                    freq[i] = -1;
                    continue;
                }

                // A missing scaling_cur_freq file throws FileNotFoundException, an IOException, so
                // that core reports -1.
                if (coreFreqStreams[i] == null)
                    coreFreqStreams[i] = new FileInputStream(
                            "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");

                in = coreFreqStreams[i];
                if (in == null) {
                    freq[i] = -1;
                    continue;
                }

                byte[] data = new byte[512];
                int len = in.read(data);
                freq[i] = Integer.parseInt(new String(data, 0, len).trim());
                // Closing and clearing the stream makes the next call reopen the file and read the
                // current value from the start.
                in.close();
                coreFreqStreams[i] = null;
            } catch (IOException e) {
                freq[i] = -1;
            }
        }
        return freq;
    }

    /**
     * Method to find the overall cpu usage
     * 
     * @return {@link Float} cpu activity
     */
    public float getCpuUsage() {
        // 0.5 is returned on the first call, which only records a baseline, and when reading fails
        // with an IOException.
        float runningValue = 50f / 100f;
        try {
            // The aggregate first line of /proc/stat begins with "cpu" and two spaces, so split
            // yields an empty token at index 1 and the counters start at index 2: user, nice,
            // system, idle at 5, then iowait, irq, softirq; iowait is counted as work here.
            final String[] cpuInfoMatcher = cpuStatFile.readLine().split(" ");

            final long idleTime = Long.parseLong(cpuInfoMatcher[5]);
            final long cpuTime =
                    Long.parseLong(cpuInfoMatcher[2]) + Long.parseLong(cpuInfoMatcher[3])
                            + Long.parseLong(cpuInfoMatcher[4])
                            + Long.parseLong(cpuInfoMatcher[6])
                            + Long.parseLong(cpuInfoMatcher[7])
                            + Long.parseLong(cpuInfoMatcher[8]);

            final long totalTime = idleTime + cpuTime;

            cpuStatFile.seek(0);

            // Load is the work share of the time elapsed since the last call: previous work 1000
            // and idle 3000, current work 1100 and idle 3300 give 100 / (4400 - 4000) = 0.25.
            if (prevWorkTime != -1) {
                runningValue =
                        (float) (cpuTime - prevWorkTime)
                                / ((totalTime) - (prevWorkTime + prevIdleTime));
            }

            prevWorkTime = cpuTime;
            prevIdleTime = idleTime;
        } catch (IOException e) {

        } catch (Exception e) {
            // Parse errors, a short line or a null stat handle end here and report 0.01.
            runningValue = 0.01f;
        }

        if (runningValue < 0f) {
            runningValue = 0.01f;
        }

        return runningValue;
    }

    /**
     * Method to read the memory usage
     * 
     * @param values Input array which can be null
     * @param manager {@link ActivityManager}
     * @return $int[]{used, free, percent}
     */
    public int[] readMemory(int[] values, ActivityManager manager) {
        if (values == null) values = new int[3];

        final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memInfo);

        // Bytes become MiB by dividing by 1048576; e.g. total 3072 and free 1024 give used 2048
        // and a percent of 66, truncated from 66.7. values must hold at least three entries.
        int free = (int) (memInfo.availMem / 1048576), total = (int) (memInfo.totalMem / 1048576), used =
                total - free;

        values[0] = used;
        values[1] = free;
        values[2] = (int) ((float) values[0] / (float) total * 100f);

        return values;
    }

    /**
     * Method to read the current GPU clock
     * 
     * @return {@link #gpuClockFile}
     */
    public int getGpuClock() {
        // Returns the file's integer as read, or 0 when no GPU clock file was opened or the read
        // fails.
        int temp = 0;
        String line;
        try {
            line = gpuClockFile.readLine();
            gpuClockFile.seek(0);
            temp = Integer.parseInt(line);
        } catch (IOException | NullPointerException e) {
        }

        return temp;
    }

    /**
     * Method to read the CPU temp
     * 
     * @return {@link #auxTempFile}
     */
    public int getAuxTemp() {
        int temp = 0;
        String line = null;
        try {
            line = auxTempFile.readLine();
            auxTempFile.seek(0);
            float tempF = Float.parseFloat(line);
            // Raw readings are scaled by magnitude and returned in tenths: 45000 becomes 45.0 and
            // then 450, 452 becomes 45.2 and then 452, and 45 becomes 450; any failure, including
            // a null handle, gives 0.
            if (tempF > 1000) {
                tempF /= 1000;
            } else if (tempF > 200) {
                tempF /= 10;
            }
            temp = Math.round(tempF * 10);
        } catch (Exception e) {
        }
        
        return temp;
    }    
 
    public int readBatteryTemp(Context context) {
        int batteryTemp = 0;
        
        try {
            // A null receiver registers nothing and returns the last sticky ACTION_BATTERY_CHANGED
            // intent, whose temperature extra is in tenths of a degree Celsius; 0 when absent.
            Intent intent = context.registerReceiver(null, batteryFilter);
            if (intent != null) {
                batteryTemp = intent.getIntExtra("temperature", 0);
            }
        } catch (Exception e) {
        }

        return batteryTemp;
    }
    
    public String getCurrentNow() {
        try {
            String line = currentNowFile.readLine();
            currentNowFile.seek(0);
            // Drops the last three characters instead of parsing, e.g. "1234567" gives "1234" and
            // "-512000" gives "-512"; shorter lines, a null handle or read errors give "0".
            if (line != null && line.length() >= 4) {
                return line.substring(0, line.length() - 3);
            }
        } catch (Exception ex) {
        }
        return "0";
    }

    public boolean isCharging() {
        try {
            String line = batteryStatusFile.readLine();
            batteryStatusFile.seek(0);
            // Only the exact status text Charging counts; a null handle or read error also gives
            // false.
            return line != null && line.equals("Charging");
        } catch (Exception e) {
            return false;
        }
    }
}
