/*
 * Reads CPU frequency, governor and temperature settings from sysfs through
 * RootKernelInfo.readFile and keeps them in static fields, so most getters read the kernel only
 * while their field is empty and later calls return the cached value. Setters update the cache,
 * apply the value as a root script built by ScriptBuilder and store it in the default
 * SharedPreferences. loadAll fills the caches and then runs CpuClusters.splitCores, which compares
 * each core against the core count and frequency table already loaded. reset empties the CpuTuner
 * fields but leaves the CpuClusters fields as they are. saveState and restoreState copy both sets
 * of fields to and from a Bundle under matching keys.
 */
package com.mibetra.root.kerneltweaker.tuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.mibetra.root.kerneltweaker.KernelPaths;
import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ScriptBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class CpuTuner implements KernelPaths {

    /**
     * Core that readFromAnyCpu tries first; it moves to the first other core that answers when
     * this one returns null.
     */
    private static int defCpu;
    private static int cpuCount;
    /**
     * Lowest scaling_min_freq seen so far; 0 means nothing has been read yet.
     */
    private static int minFreq;
    private static String cpuGovernor;
    private static String screenOffMax;
    private static String maxFreq;
    private static String cpuTempFile;
    private static ArrayList<Parameter> governorParams;
    private static ArrayList<String> cpuFreqs;
    private static ArrayList<String> cpuGovernors;
    /**
     * Directory the current governor's tunables were listed from, set by getGovernorParams; null
     * until one is found.
     */
    public static String govParamDir;

    /**
     * Keys must match restoreState exactly; CpuClusters.smallStart travels under the key mSmallEnd
     * on both sides, so the pair stays consistent.
     */
    public static void saveState(Bundle bundle) {
        bundle.putInt("mDefCpu", defCpu);
        bundle.putInt("mCpuCount", cpuCount);
        bundle.putInt("mMinFreq", minFreq);
        bundle.putString("mCpuGovernor", cpuGovernor);
        bundle.putString("mScreenOffMax", screenOffMax);
        bundle.putString("mMaxFreq", maxFreq);
        bundle.putString("mCpuTempFile", cpuTempFile);
        bundle.putParcelableArrayList("mGovernorParams", governorParams);
        bundle.putStringArrayList("mCpuFreqs", cpuFreqs);
        bundle.putStringArrayList("mCpuGovernors", cpuGovernors);
        bundle.putString("mGovParamDir", govParamDir);
        bundle.putBoolean("mClustered", CpuClusters.clustered);
        bundle.putInt("mSmallEnd", CpuClusters.smallStart);
        bundle.putInt("mBigStart", CpuClusters.bigStart);
        bundle.putStringArrayList("mSmallFreqs", CpuClusters.otherClusterFreqs);
    }

    public static void restoreState(Bundle bundle) {
        defCpu = bundle.getInt("mDefCpu");
        cpuCount = bundle.getInt("mCpuCount");
        minFreq = bundle.getInt("mMinFreq");
        cpuGovernor = bundle.getString("mCpuGovernor");
        screenOffMax = bundle.getString("mScreenOffMax");
        maxFreq = bundle.getString("mMaxFreq");
        cpuTempFile = bundle.getString("mCpuTempFile");
        governorParams = bundle.getParcelableArrayList("mGovernorParams");
        cpuFreqs = bundle.getStringArrayList("mCpuFreqs");
        cpuGovernors = bundle.getStringArrayList("mCpuGovernors");
        govParamDir = bundle.getString("mGovParamDir");
        CpuClusters.clustered = bundle.getBoolean("mClustered");
        CpuClusters.smallStart = bundle.getInt("mSmallEnd");
        CpuClusters.bigStart = bundle.getInt("mBigStart");
        CpuClusters.otherClusterFreqs = bundle.getStringArrayList("mSmallFreqs");
    }

    /**
     * splitCores runs last because it compares every probed core with the table getAvailableFreqs
     * has cached; getGovernorParams(true) rebuilds the tunables even if a list is already present.
     */
    public static void loadAll() {
        getCpuCount();
        getMinFreq();
        getMaxFreq();
        getAvailableFreqs();
        getGovernor();
        getAvailableGovernors();
        getGovernorParams(true);
        getScreenOffMax();
        detectTempFile();
        CpuClusters.splitCores(true);
    }

    /**
     * After this the getters reread sysfs on their next call; the CpuClusters fields keep their
     * values until splitCores(true) runs.
     */
    public static void reset() {
        minFreq = 0;
        cpuCount = 0;
        defCpu = 0;
        govParamDir = null;
        cpuTempFile = null;
        maxFreq = null;
        screenOffMax = null;
        cpuGovernor = null;
        governorParams = null;
        cpuGovernors = null;
        cpuFreqs = null;
    }

    public static Long getTimeInState(Context context, ArrayList<Pair<String, Long>> freqCounts) {
        Long totalTime = 0L;
        // Deep sleep is the time since boot minus the time spent awake, converted to seconds; it
        // seeds both the running total and the first list entry.
        totalTime = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - SystemClock.uptimeMillis());
        freqCounts.clear();
        freqCounts.add(0, new Pair<>(context.getString(R.string.labelDeepSleep), totalTime));
        // Without the stats file the list keeps only the deep-sleep entry, but 0 is returned
        // rather than the deep-sleep total.
        if (!new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state").exists())
            return 0L;

        String[] divs;
        try {
            divs = RootKernelInfo.readFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state").split("\n");
        } catch (Exception ignored) {
            return 0L;
        }
        // Each row is a frequency and a time in 10 ms units, so dividing by 100 gives seconds: the
        // row "1500000 2500" adds 25 seconds under the label formatFreq makes. Rows with fewer
        // than two fields are skipped.
        for (String div : divs) {
            String[] freqTime = div.split(" ");
            if (freqTime.length >= 2) {
                Long duration = Long.parseLong(freqTime[1]) / 100;
                totalTime += duration;
                freqCounts.add(new Pair<>(formatFreq(context, freqTime[0]), duration));
            }
        }

        return totalTime;
    }

    public static void setMinFreq(Context context, String freq) {
        // Parsing first means a non-numeric value throws before the script runs or the preference
        // is written.
        minFreq = Integer.parseInt(freq);
        new ScriptBuilder().addMinFreq(freq).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.minFreq), freq).apply();
    }

    public static void setMaxFreq(Context context, String freq) {
        maxFreq = freq;
        new ScriptBuilder().addMaxFreq(freq).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.maxFreq), freq).apply();
    }

    public static void setGovernor(Context context, String value) {
        cpuGovernor = value;
        new ScriptBuilder().addGovernor(value).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.governor), value).apply();
    }

    public static void setGovernorParam(Context context, Parameter parameter) {
        // The parameter is written under whichever governor is current, and that governor is saved
        // alongside so the stored tunables can be matched to it.
        new ScriptBuilder().addGovernorParam(getGovernor(), parameter).executeRoot();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        RootKernelInfo.saveParameter(sp, parameter, context.getString(R.string.governorParams));
        sp.edit().putString(context.getString(R.string.governor), getGovernor()).apply();
    }

    public static void setScreenOffMax(Context context, String freq) {
        screenOffMax = freq;
        new ScriptBuilder().addScreenOffMax(freq).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.screenOffMax), freq).apply();
    }

    public static int getCpuCount() {
        // Counts cpuN/online files upward from cpu0 and stops at the first gap; a count of 0 is
        // not treated as cached, so the scan repeats on each call until a file is found.
        if (cpuCount == 0) {
            while (new File("/sys/devices/system/cpu/cpu" + cpuCount + "/online").exists())
                cpuCount++;
        }
        return cpuCount;
    }

    /**
     * Splits cores into a small and a big cluster by comparing per-core frequency tables with the
     * cached table. A detection sets at most one of smallStart and bigStart; the other stays 0,
     * and the getters use that to decide which side the cached table and otherClusterFreqs belong
     * to.
     */
    public static class CpuClusters {
        public static boolean clustered;
        public static int smallStart;
        public static int bigStart;
        public static ArrayList<String> otherClusterFreqs;

        /**
         * With reset false the previous result is returned without touching sysfs.
         */
        public static boolean splitCores(boolean reset) {
            if (reset) {
                clustered = false;
                smallStart = 0;
                bigStart = 0;
                int coreCount = getCpuCount();
                if (coreCount <= 1 || getAvailableFreqs().isEmpty()) return false;
                // Cores are probed from the middle upward, then from 1 up to the middle, skipping
                // core 0: with 8 cores the order is 4, 5, 6, 7, 1, 2, 3, which fills exactly
                // coreCount - 1 slots.
                int middle = coreCount / 2;
                // The last entry of the cached table is the reference maximum every probed core is
                // compared with.
                int baseMaxFreq = Integer.parseInt(getAvailableFreqs().get(getAvailableFreqs().size() - 1));

                int coreOrder[] = new int[coreCount - 1];

                int index = 0;
                for (int core = middle; core < coreCount; ++core)
                    coreOrder[index++] = core;
                for (int core = 1; core < middle; ++core)
                    coreOrder[index++] = core;

                int maxFreq;
                String[] freqs;

                loop:
                for (int core : coreOrder) {
                    String freqArray = readCpuFile("/cpufreq/scaling_available_frequencies", core);
                    String timeInState = null;
                    // When a core lists no available frequencies, its time_in_state rows supply
                    // the table and the larger of the first and last frequencies is taken as its
                    // maximum; -1 marks a core with no usable data.
                    if (freqArray.equals("-1")) {
                        maxFreq = -1;

                        timeInState = readCpuFile("/cpufreq/stats/time_in_state", core);
                        freqs = null;
                        if (!timeInState.equals("-1")) {

                            String rows[] = timeInState.split("\n");

                            try {
                                maxFreq = Math.max(Integer.parseInt(rows[0].split(" ")[0]),
                                        Integer.parseInt(rows[rows.length - 1].split(" ")[0]));
                                freqs = new String[rows.length];
                                for (int i = 0; i < rows.length; i++) {
                                    freqs[i] = rows[i].split(" ")[0];
                                }
                            } catch (Exception error) {

                            }

                        }
                    } else {
                        freqs = freqArray.split(" ");
                        maxFreq = -1;
                        try {
                            maxFreq = Math.max(Integer.parseInt(freqs[0]), Integer.parseInt(freqs[freqs.length - 1]));
                        } catch (Exception ignored) {
                        }
                    }

                    // A higher maximum marks the first big core: if the reference tops out at
                    // 1500000 and cpu4 at 2100000, bigStart becomes 4 and cpu4's table becomes
                    // otherClusterFreqs. A lower maximum with a table sets smallStart instead, and
                    // a core with no data ends the search unclustered. Equal maxima move on to the
                    // next core.
                    if (maxFreq != -1 && maxFreq > baseMaxFreq) {
                        bigStart = core;
                        otherClusterFreqs = new ArrayList<>();
                        Collections.addAll(otherClusterFreqs, freqs);
                        RootKernelInfo.sortNumeric(otherClusterFreqs);
                        clustered = true;
                        break;
                    } else if (maxFreq < baseMaxFreq) {
                        if (freqs == null) {
                            clustered = false;
                        } else {
                            smallStart = core;
                            otherClusterFreqs = new ArrayList<>();
                            Collections.addAll(otherClusterFreqs, freqs);
                            RootKernelInfo.sortNumeric(otherClusterFreqs);
                            clustered = true;
                        }
                        break;
                    }
                }
                if (!clustered)
                    clustered = false;
            }
            return clustered;
        }

        /**
         * With no big core found, the cached table is the big one; otherwise the other cluster's
         * table is used, falling back to the cached table when it is null.
         */
        public static ArrayList<String> getBigFreqs() {
            return bigStart == 0 ? cpuFreqs :
                    otherClusterFreqs == null ? cpuFreqs : otherClusterFreqs;
        }

        /**
         * Mirror of getBigFreqs; when neither start was set, this returns otherClusterFreqs, which
         * may be null.
         */
        public static ArrayList<String> getSmallFreqs() {
            return bigStart == 0 ? otherClusterFreqs : cpuFreqs;
        }

        /**
         * These reads go through readCpuFile, so a missing or empty file yields "-1"; a start left
         * at 0 makes its side read cpu0.
         */
        public static String getSmallMin() {
            return readCpuFile("/cpufreq/scaling_min_freq", smallStart);
        }

        public static String getSmallMax() {
            return readCpuFile("/cpufreq/scaling_max_freq", smallStart);
        }

        public static String getBigMin() {
            return readCpuFile("/cpufreq/scaling_min_freq", bigStart);
        }

        public static String getBigMax() {
            return readCpuFile("/cpufreq/scaling_max_freq", bigStart);
        }

        /**
         * Cluster setters only apply and persist the value; unlike the CpuTuner setters they
         * update no cached field.
         */
        public static void setSmallMin(Context c, String freq) {
            new ScriptBuilder().addSmallMinFreq(freq).executeRoot();
            PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.smallMin), freq).apply();
        }

        public static void setSmallMax(Context c, String freq) {
            new ScriptBuilder().addSmallMaxFreq(freq).executeRoot();
            PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.smallMax), freq).apply();
        }

        public static void setBigMin(Context c, String freq) {
            new ScriptBuilder().addBigMinFreq(freq).executeRoot();
            PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.bigMin), freq).apply();
        }

        public static void setBigMax(Context c, String freq) {
            new ScriptBuilder().addBigMaxFreq(freq).executeRoot();
            PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.bigMax), freq).apply();
        }

        /**
         * When smallStart is 0 the big cores run from bigStart to the last core, otherwise from 0
         * to smallStart - 1: with 8 cores and bigStart 4 this gives {4, 5, 6, 7}. The cpuCount
         * field is read directly, so getCpuCount must have run first.
         */
        public static int[] getBigCpus() {
            int[] cpus = smallStart == 0 ? new int[cpuCount - bigStart] :
                    new int[smallStart];
            if (smallStart == 0) {
                for (int i = bigStart; i < cpuCount; i++)
                    cpus[i - bigStart] = i;
            } else for (int i = 0; i < smallStart; i++)
                cpus[i] = i;
            return cpus;
        }

        /**
         * Complement of getBigCpus: with 8 cores and smallStart 4 the small cores are {4, 5, 6,
         * 7}; when neither start is set the result is empty.
         */
        public static int[] getSmallCpus() {
            int[] cpus = smallStart == 0 ? new int[bigStart] : new int[cpuCount - smallStart];
            if (smallStart == 0) {
                for (int i = 0; i < bigStart; i++)
                    cpus[i] = i;
            } else for (int i = smallStart; i < cpuCount; i++)
                cpus[i - smallStart] = i;
            return cpus;
        }
    }

    /**
     * Rereads on every call but keeps the lowest reading in minFreq and reports it whenever a
     * later reading is higher: after 300000, a reading of 600000 still returns "300000". When no
     * core answers, the "-1" sentinel is parsed and cached like a reading.
     */
    public static String getMinFreq() {
        String minInt = "0";
        String min = readFromAnyCpu("/cpufreq/scaling_min_freq");
        if (min != null && min.length() != 0) {
            minInt = min;
            int gov_min = Integer.parseInt(min);
            if (minFreq == 0 || gov_min <= minFreq) {
                minFreq = gov_min;
            } else {
                minInt = String.valueOf(minFreq);
            }
        }
        return minInt;
    }

    public static String getMaxFreq() {
        // Read only once, so later kernel changes are seen only after reset or setMaxFreq; the
        // "-1" sentinel from readFromAnyCpu is cached too.
        if (maxFreq == null) {
            maxFreq = "0";
            String maxInt = "0";
            String max = readFromAnyCpu("/cpufreq/scaling_max_freq");
            if (max != null && max.length() != 0) {
                maxInt = max;
            }
            maxFreq = maxInt;
        }
        return maxFreq;
    }

    public static ArrayList<String> getAvailableFreqs() {
        if (cpuFreqs == null) {
            cpuFreqs = new ArrayList<>();
            String availableFreqs = readFromAnyCpu("/cpufreq/scaling_available_frequencies");
            // When no core lists available frequencies, the first column of cpu0's time_in_state
            // is used; if that is also unreadable the list stays empty, which makes splitCores
            // report no clusters.
            if (availableFreqs.equals("-1")) {
                String timeInState = RootKernelInfo.readFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
                if (timeInState != null) {
                    for (String freq : timeInState.split("\n")) {
                        if (freq != null) {
                            freq = freq.split(" ")[0];
                            cpuFreqs.add(freq);
                        }
                    }
                }
            } else {
                Collections.addAll(cpuFreqs, availableFreqs.split(" "));
            }
            if (cpuFreqs != null)
                RootKernelInfo.sortNumeric(cpuFreqs);
        }
        return cpuFreqs;
    }

    public static ArrayList<String> getAvailableGovernors() {
        if (cpuGovernors == null) {
            cpuGovernors = new ArrayList<>();
            String availableGovernors = readFromAnyCpu("/cpufreq/scaling_available_governors");
            // The "-1" sentinel leaves the governor list empty.
            if (!availableGovernors.equals("-1"))
                Collections.addAll(cpuGovernors, availableGovernors.split(" "));
        }
        return cpuGovernors;
    }

    public static String getGovernor() {
        if (cpuGovernor == null) {
            cpuGovernor = readFromAnyCpu("/cpufreq/scaling_governor");
        }
        return cpuGovernor;
    }

    public static ArrayList<Parameter> getGovernorParams(boolean reset) {
        if (governorParams == null || reset) {
            governorParams = new ArrayList<>();
            // Tunables are looked for first in the shared cpufreq directory and, if that yields
            // none, under cpu0; govParamDir records which one supplied them and keeps its old
            // value when neither does.
            String dir = "/sys/devices/system/cpu/cpufreq/" + getGovernor() + "/";
            File[] gov_params = new File(dir).listFiles();
            if (gov_params != null) {
                govParamDir = dir;
                for (File gov_param : gov_params) {
                    String paramName = gov_param.getName();
                    Parameter parameter = new Parameter(paramName, RootKernelInfo.readFile(dir + paramName));
                    governorParams.add(parameter);
                }
                Collections.sort(governorParams);
            }
            if (governorParams.size() == 0) {
                dir = "/sys/devices/system/cpu/cpu0/cpufreq/" + getGovernor() + "/";
                gov_params = new File(dir).listFiles();
                if (gov_params != null) {
                    govParamDir = dir;
                    for (File gov_param : gov_params) {
                        String paramName = gov_param.getName();
                        Parameter parameter = new Parameter(paramName, RootKernelInfo.readFile(dir + paramName));
                        governorParams.add(parameter);
                    }
                    Collections.sort(governorParams);
                }
            }
        }
        return governorParams;
    }


    /**
     * Only the shared cpufreq directory is checked, not the per-core one getGovernorParams falls
     * back to.
     */
    public static boolean hasGovernor(String governor) {
        return new File("/sys/devices/system/cpu/cpufreq/" + governor + "/").exists();
    }

    public static String getScreenOffMax() {
        if (screenOffMax == null) {
            screenOffMax = readFromAnyCpu("/cpufreq/screen_off_max_freq");
        }
        return screenOffMax;
    }

    /**
     * thermal_zone1 is accepted only if it holds an integer from 0 to 999999; otherwise
     * thermal_zone0 is accepted if it holds any integer. When both fail, cpuTempFile keeps its
     * previous value.
     */
    public static boolean detectTempFile() {
        boolean hasFile = true;
        String path = "/sys/class/thermal/thermal_zone1/temp";
        String temp = RootKernelInfo.readFile(path);
        try {
            int check = Integer.parseInt(temp);
            if (check <= -1 || check >= 1000000)
                hasFile = false;
        } catch (Exception ignored) {
            hasFile = false;
        }
        if (hasFile) {
            cpuTempFile = path;
            return true;
        } else {
            String p = "/sys/class/thermal/thermal_zone0/temp";
            String v = RootKernelInfo.readFile(p);
            try {
                Integer.parseInt(v);
                hasFile = true;
            } catch (Exception ignored) {
                hasFile = false;
            }
            if (hasFile) {
                cpuTempFile = p;
                return true;
            } else {
                return false;
            }
        }
    }

    public static String getTempFile() {
        // While no file has been found, detection reruns on each call.
        if (cpuTempFile == null) {
            detectTempFile();
        }
        return cpuTempFile;
    }

    /**
     * A null or empty read becomes the "-1" sentinel that callers compare against.
     */
    private static String readCpuFile(String file, int cpu) {
        String gov;
        gov = RootKernelInfo.readFile("/sys/devices/system/cpu/cpu" + cpu + file);

        if (gov == null || gov.equals(""))
            gov = "-1";

        return gov;
    }

    /**
     * Tries defCpu first, then each other core in order, and remembers the first core that answers
     * as defCpu for later reads. Unlike readCpuFile, an empty string counts as an answer; only
     * null from every core gives "-1".
     */
    private static String readFromAnyCpu(String file) {
        String gov = null;

        if (defCpu != -1)
            gov = RootKernelInfo.readFile("/sys/devices/system/cpu/cpu" + defCpu + file);

        if (gov != null) return gov;

        int coreCount = getCpuCount();

        for (int core = 0; core < coreCount; ++core) {
            if (core == defCpu) continue;
            gov = RootKernelInfo.readFile("/sys/devices/system/cpu/cpu" + core + file);
            if (gov != null) {
                defCpu = core;
                break;
            }
        }
        if (gov == null)
            gov = "-1";
        return gov;
    }

    /**
     * Kernel frequencies are in kHz, so dropping the last three digits gives MHz: "1500000"
     * becomes "1500" followed by the labelMhz string. Strings of three characters or fewer are
     * returned unchanged.
     */
    public static String formatFreq(Context context, String freq) {
        return (freq.length() > 3 ?
                freq.substring(0, freq.length() - 3) + " " + context.getString(R.string.labelMhz) :
                freq);
    }
}
