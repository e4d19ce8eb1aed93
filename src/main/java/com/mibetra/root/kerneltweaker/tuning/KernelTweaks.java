/*
 * Keeps static, cached knowledge of several kernel tunables (CPU voltage tables, the pnpmgr and
 * mpdecision binaries, intelliplug, fast charge and multi-core power savings) and applies changes
 * to them. Values are read through RootKernelInfo.readFile or fileStatus. Each state int uses 0
 * for "not read yet", and its getter fills it lazily on first call, so zeroing a state forces a
 * fresh read. Setters update the cache, run a root script built by ScriptBuilder, and usually
 * persist the value in the default SharedPreferences. initialize primes every cache, reset clears
 * them, and saveState/restoreState copy all fields to and from a Bundle under matching keys.
 */
package com.mibetra.root.kerneltweaker.tuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.Objects.Voltage;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ScriptBuilder;
import com.mibetra.root.kerneltweaker.KernelPaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every member is static, so the cached values are shared by the whole process until reset or
 * restoreState replaces them.
 */
public class KernelTweaks implements KernelPaths {

    //'States' are odd really since they represent different things
    //For a tool that can be toggled, the state should represent whether or not it is enabled
    //For other things, the 'state' should represent whether or not the related files exist
    //(i.e: state 3 = files do not exist)
    private static int fastChargeState = 0;
    /**
     * Filled from fileStatus: 1 executable, 2 present but not executable, 3 missing; setPnpmgr
     * overwrites it with 1 or 2.
     */
    private static int pnpmgrState = 0;
    /**
     * Same scheme as pnpmgrState, for the mpdecision binary.
     */
    private static int mpdecisionState = 0;
    /**
     * 1 when intelli_plug_active reads "1", 2 for any other readable content, 3 when the file
     * cannot be read.
     */
    private static int intelliplugState = 0;
    /**
     * getMcsState only ever sets 1 (a numeric value was read) or 3 (missing or unparseable).
     */
    private static int mcsState = 0;
    /**
     * Meaningful only while mcsState is 1; getMcsValue hides it behind -1 otherwise.
     */
    private static int mcsValue;
    /**
     * Holds only the parameters whose files were readable, sorted; null until the first read or
     * after reset.
     */
    private static ArrayList<Parameter> intelliplugParams;
    /**
     * Raw charge_level_usb contents, or the last value passed to setCustomFastCharge; stays null
     * when that file is absent.
     */
    private static String customChargeLevel;

    /**
     * True when the single table was read with its first target above its last, and so was
     * re-sorted ascending; tableToString then emits it in descending order again.
     */
    private static boolean voltagesReversed = false;
    /**
     * Flag from the big-cluster sort; it is used for both the small and the big table strings,
     * since the small cluster's own result is discarded.
     */
    private static boolean bigVoltReversed = false;
    private static ArrayList<Voltage> voltageTable;
    private static ArrayList<Voltage> bigVoltTable;
    private static ArrayList<Voltage> smallVoltTable;

    /**
     * Pairs of display name and sysfs path; their order here does not matter because the list is
     * sorted after reading.
     */
    private static final String[][] intelliplugParamTable =
            new String[][]{
                    {"cpu_nr_run_threshold", "/sys/module/intelli_plug/parameters/cpu_nr_run_threshold"},
                    {"nr_run_hysteresis", "/sys/module/intelli_plug/parameters/nr_run_hysteresis"},
                    {"nr_run_profile_sel", "/sys/module/intelli_plug/parameters/nr_run_profile_sel"},
                    {"screen_off_max", "/sys/module/intelli_plug/parameters/screen_off_max"},
                    {"touch_boost_active", "/sys/module/intelli_plug/parameters/touch_boost_active"},
            };

    /**
     * Keys here must stay identical to those read in restoreState.
     */
    public static void saveState(Bundle b) {
        b.putBoolean("mVoltagesReversed", voltagesReversed);
        b.putBoolean("mBigVoltReversed", bigVoltReversed);
        b.putInt("mStatePnpmgr", pnpmgrState);
        b.putInt("mStateMpdecision", mpdecisionState);
        b.putInt("mStateIntelliplug", intelliplugState);
        b.putInt("mStateFastCharge", fastChargeState);
        b.putInt("mStateMcs", mcsState);
        b.putInt("mMcsMenu", mcsValue);
        b.putString("mCustomChargeLevel", customChargeLevel);
        b.putParcelableArrayList("mIntelliplugParams", intelliplugParams);
        b.putParcelableArrayList("mVoltageTable", voltageTable);
        b.putParcelableArrayList("mSmallVoltTable", smallVoltTable);
        b.putParcelableArrayList("mBigVoltTable", bigVoltTable);
    }

    /**
     * A missing key yields false, 0 or null, which puts the matching state back to "not read", so
     * the next getter call re-reads it.
     */
    public static void restoreState(Bundle b) {
        voltagesReversed = b.getBoolean("mVoltagesReversed");
        bigVoltReversed = b.getBoolean("mBigVoltReversed");
        pnpmgrState = b.getInt("mStatePnpmgr");
        mpdecisionState = b.getInt("mStateMpdecision");
        intelliplugState = b.getInt("mStateIntelliplug");
        fastChargeState = b.getInt("mStateFastCharge");
        mcsState = b.getInt("mStateMcs");
        mcsValue = b.getInt("mMcsMenu");
        customChargeLevel = b.getString("mCustomChargeLevel");
        intelliplugParams = b.getParcelableArrayList("mIntelliplugParams");
        voltageTable = b.getParcelableArrayList("mVoltageTable");
        smallVoltTable = b.getParcelableArrayList("mSmallVoltTable");
        bigVoltTable = b.getParcelableArrayList("mBigVoltTable");
    }

    /**
     * The state getters are called only for their lazy caching side effect; if a state is already
     * non-zero, nothing is re-read.
     */
    public static void initialize() {
        //Load these values by default as there are few enough
        readVoltageTables(true);
        getPnpmgrState();
        getMpdecisionState();
        // Parameters are read only when the module's active file exists, i.e. the state is not 3.
        if (KernelTweaks.getIntelliplugState() != 3) {
            readIntelliplugParams(true);
        }
        getFastChargeState();
        getMcsState();
    }

    /**
     * Zeroed states and nulled lists make the next getter or readIntelliplugParams(false) go back
     * to the files.
     */
    public static void reset() {
        voltagesReversed = bigVoltReversed = false;
        voltageTable = smallVoltTable = bigVoltTable = null;
        mcsState = mcsValue = 0;
        fastChargeState = 0;
        intelliplugState = 0;
        mpdecisionState = 0;
        customChargeLevel = null;
        pnpmgrState = 0;
        intelliplugParams = null;
    }

    /**
     * Uses cached data only: true when the single table or the big-cluster table is loaded; a
     * small-cluster table alone does not count.
     */
    public static boolean hasVoltageTables() {
        return (KernelTweaks.readVoltageTables(false) != null || bigVoltTable != null);
    }

    public static String getVoltageTableString() {
        // readVoltageTables(false) does no I/O and only returns the cached single table.
        return tableToString(KernelTweaks.readVoltageTables(false), voltagesReversed);
    }

    public static String getSmallVoltTableString() {
        return tableToString(smallVoltTable, bigVoltReversed);
    }

    public static String getBigVoltTableString() {
        return tableToString(bigVoltTable, bigVoltReversed);
    }

    /**
     * Builds a space-separated list of the current values, or returns null for a null table. It
     * expects a non-empty table, since the final deleteCharAt on an empty builder would throw.
     * Example: entries (target 300, current 800) and (target 600, current 900) with reverse set
     * are sorted to 600 then 300, giving "900 800".
     */
    private static String tableToString(ArrayList<Voltage> table, boolean reverse) {
        String voltTable = null;
        if (table != null) {
            //Duplicate the list; it may not be in the desired order and we don't want to alter it
            ArrayList<Voltage> voltageList = new ArrayList<>(table);
            if (reverse) {
                //Sort the voltage table so that the applied voltages are mapped correctly to each step
                Collections.sort(voltageList, new Comparator<Voltage>() {
                    @Override
                    public int compare(Voltage lhs, Voltage rhs) {
                        return compareEntries(lhs, rhs);
                    }

                    // Orders by target descending, then by current descending on ties, which is
                    // the reverse of sortVoltageTable's order.
                    int compareEntries(Voltage lhs, Voltage rhs) {
                        if (lhs.target == rhs.target) {
                            if (lhs.current == rhs.current)
                                return 0;
                            return lhs.current < rhs.current ? 1 : -1;
                        }
                        return lhs.target < rhs.target ? 1 : -1;
                    }
                });
            }

            StringBuilder tableBuilder = new StringBuilder();
            for (Voltage entry : voltageList) {
                tableBuilder.append(entry.current).append(" ");
            }
            // Removes the trailing space added after the last value.
            tableBuilder.deleteCharAt(tableBuilder.length() - 1);
            voltTable = tableBuilder.toString();
        }
        return voltTable;
    }

    /**
     * With force false, only the cached single table is returned. With force true, UV_mV_table is
     * tried first; only when it cannot be read are the two cluster tables loaded, in which case
     * the return value is whatever voltageTable already held, often null.
     */
    public static ArrayList<Voltage> readVoltageTables(boolean force) {
        if (force) {
            try {
                //Read single voltage table
                String temp = RootKernelInfo.readFile("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table");
                if (temp != null) {
                    String[] rows = temp.split("\n");
                    voltageTable = new ArrayList<>(rows.length);
                    for (String row : rows) {
                        // Each row is split on single spaces; the first token minus its last four
                        // characters and the second token are both parsed as ints, and any short
                        // or non-numeric row throws into the catch below.
                        String[] cols = row.split(" ");
                        //Remove the unit suffix at the end of the cpu freq string
                        String freq = cols[0];
                        voltageTable.add(new Voltage(Integer.parseInt(freq.substring(0, freq.length() - 4)), Integer.parseInt(cols[1])));
                    }
                    voltagesReversed = sortVoltageTable(voltageTable);
                } else {
                    //Read both cluster voltage tables
                    String temp0 = RootKernelInfo.readFile("/sys/devices/system/cpu/cpufreq/mp-cpufreq/cluster0_volt_table");
                    if (temp0 != null) {
                        String[] rows = temp0.split("\n");
                        smallVoltTable = new ArrayList<>();
                        for (String row : rows) {
                            String[] cols = row.split(" ");
                            //Remove the unit suffix at the end of the cpu freq string
                            String freq = cols[0];
                            // Cluster rows drop only three trailing characters from the first
                            // token, unlike the single table.
                            smallVoltTable.add(new Voltage(Integer.parseInt(freq.substring(0, freq.length() - 3)), Integer.parseInt(cols[1])));
                        }
                    }
                    String temp1 = RootKernelInfo.readFile("/sys/devices/system/cpu/cpufreq/mp-cpufreq/cluster1_volt_table");
                    if (temp1 != null) {
                        String[] rows = temp1.split("\n");
                        bigVoltTable = new ArrayList<>();
                        for (String row : rows) {
                            String[] cols = row.split(" ");
                            //Remove the unit suffix at the end of the cpu freq string
                            String freq = cols[0];
                            bigVoltTable.add(new Voltage(Integer.parseInt(freq.substring(0, freq.length() - 3)), Integer.parseInt(cols[1])));
                        }
                        // The small table is sorted only when the big table was read, and its
                        // reversal result is ignored.
                        sortVoltageTable(smallVoltTable);
                        bigVoltReversed = sortVoltageTable(bigVoltTable);
                    }
                }
            } catch (Exception e) {
                // Only the single table is cleared here; cluster tables may remain partly built
                // from rows parsed before the failure.
                voltageTable = null;
                e.printStackTrace();
            }
        }
        return voltageTable;
    }

    /**
     * Sorts ascending by target (ties by current) only when the first target exceeds the last, and
     * reports whether it did so. Example: targets 1500, 1200, 300 become 300, 1200, 1500 and true
     * is returned; 300 … 1500 is left untouched and false is returned, as are lists of zero or one
     * entries.
     */
    private static boolean sortVoltageTable(ArrayList<Voltage> voltTable) {
        if (voltTable.size() > 1) {
            if (voltTable.get(0).target > voltTable.get(voltTable.size() - 1).target) {
                Collections.sort(voltTable, new Comparator<Voltage>() {
                    @Override
                    public int compare(Voltage lhs, Voltage rhs) {
                        return compareEntries(lhs, rhs);
                    }

                    int compareEntries(Voltage lhs, Voltage rhs) {
                        if (lhs.target == rhs.target) {
                            if (lhs.current == rhs.current)
                                return 0;
                            return lhs.current < rhs.current ? -1 : 1;
                        }
                        return lhs.target < rhs.target ? -1 : 1;
                    }
                });
                return true;
            }
        }
        return false;
    }

    public static ArrayList<Voltage> getSmallVoltTable() {
        return smallVoltTable;
    }

    public static ArrayList<Voltage> getBigVoltTable() {
        return bigVoltTable;
    }

    public static void saveVoltageTable(Context c) {
        // The same string is applied through root and then saved, so the stored preference matches
        // what was written; a null table string is passed through unchanged.
        String table = KernelTweaks.getVoltageTableString();

        new ScriptBuilder().addVoltageTable(table).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.voltageTable), table).apply();
    }

    public static void saveSmallVoltTable(Context c) {
        String table = KernelTweaks.getSmallVoltTableString();

        new ScriptBuilder().addSmallVoltTable(table).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.smallVoltages), table).apply();
    }

    public static void saveBigVoltTable(Context c) {
        String table = KernelTweaks.getBigVoltTableString();

        new ScriptBuilder().addBigVoltTable(table).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.bigVoltages), table).apply();
    }

    public static int getPnpmgrState() {
        // The file check runs once; later calls return the cache until a setter, reset or
        // restoreState changes it.
        if (pnpmgrState == 0) {
            pnpmgrState = RootKernelInfo.fileStatus("/system/bin/pnpmgr");
        }
        return pnpmgrState;
    }

    public static int getMpdecisionState() {
        if (mpdecisionState == 0) {
            mpdecisionState = RootKernelInfo.fileStatus("/system/bin/mpdecision");
        }
        return mpdecisionState;
    }

    public static int getIntelliplugState() {
        if (intelliplugState == 0) {
            String state = RootKernelInfo.readFile("/sys/module/intelli_plug/parameters/intelli_plug_active");
            if (state == null) {
                intelliplugState = 3;
            } else {
                // readFile trims its result, so a trailing newline after "1" still counts as
                // enabled.
                if (state.equals("1")) {
                    intelliplugState = 1;
                } else {
                    intelliplugState = 2;
                }
            }
        }
        return intelliplugState;
    }

    public static String getCustomChargeLevel() {
        //Just to ensure that this value will get updated when requested, even if it hasn't been invoked before
        getFastChargeState();
        return customChargeLevel;
    }

    public static int getFastChargeState() {
        if (fastChargeState == 0) {
            // The charge-level file takes precedence: when it is readable, the state becomes 1 and
            // force_fast_charge is not consulted.
            String level = RootKernelInfo.readFile("/sys/kernel/charge_levels/charge_level_usb");
            if (level != null) {
                customChargeLevel = level;
                fastChargeState = 1;
            } else {
                String enabled = RootKernelInfo.readFile("/sys/kernel/fast_charge/force_fast_charge");
                if (enabled == null) {
                    fastChargeState = 3;
                } else {
                    if (enabled.equals("1")) {
                        fastChargeState = 1;
                    } else {
                        fastChargeState = 2;
                    }
                }
            }
        }

        return fastChargeState;
    }

    public static int getMcsState() {
        if (mcsState == 0) {
            String mcs = RootKernelInfo.readFile("/sys/devices/system/cpu/sched_mc_power_savings");
            if (mcs == null) {
                mcsState = 3;
            } else {
                try {
                    // Any readable but non-integer content falls through to state 3.
                    mcsValue = Integer.parseInt(mcs);
                    mcsState = 1;
                } catch (NumberFormatException e) {
                    //An unparseable value is treated as unavailable
                    mcsState = 3;
                }
            }
        }

        return mcsState;
    }

    public static int getMcsValue() {
        // Triggers the lazy read if needed and returns -1 when the setting is unavailable.
        return getMcsState() == 3 ? -1 : mcsValue;
    }

    public static ArrayList<Parameter> readIntelliplugParams(boolean force) {
        // Unreadable parameters are skipped, so the list can be shorter than the table, and it is
        // sorted by Parameter's natural order.
        if (intelliplugParams == null || force) {
            intelliplugParams = new ArrayList<>(KernelTweaks.intelliplugParamTable.length);
            for (String[] sa : KernelTweaks.intelliplugParamTable) {
                String value = RootKernelInfo.readFile(sa[1]);
                if (value != null) {
                    intelliplugParams.add(new Parameter(sa[0], value));
                }
            }
            if (intelliplugParams.size() > 1) {
                Collections.sort(intelliplugParams);
            }
        }

        return intelliplugParams;
    }

    public static void saveIntelliplugParam(Context c, Parameter p) {
        // saveParameter removes any stored entry starting with the parameter name plus "$" before
        // adding the new one, so each name keeps one entry in the set.
        new ScriptBuilder().addIntelliplugParam(p).executeRoot();
        RootKernelInfo.saveParameter(PreferenceManager.getDefaultSharedPreferences(c), p, c.getString(R.string.intelliplugParams));
    }

    public static void setPnpmgr(boolean enabled) {
        // The cache is updated before the script runs, so getters report the requested state
        // whether or not the script succeeds; unlike most setters, nothing is saved to
        // preferences.
        pnpmgrState = enabled ? 1 : 2;

        new ScriptBuilder().addPnpmgr(enabled).executeRoot();
    }

    public static void setMpdecision(boolean enabled) {
        mpdecisionState = enabled ? 1 : 2;

        new ScriptBuilder().addMpdecision(enabled).executeRoot();
    }

    public static void setIntelliplugEnabled(Context c, boolean enabled) {
        intelliplugState = enabled ? 1 : 2;

        new ScriptBuilder().addIntelliplugEnabled(enabled).executeRoot();

        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(c.getString(R.string.intelliplug), enabled).apply();
    }

    public static void setCustomFastCharge(Context c, String value) {
        //Store this into customChargeLevel and apply as root
        customChargeLevel = value;

        new ScriptBuilder().addCustomFastCharge(value).executeRoot();

        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.customChargeLevel), value).apply();
    }

    public static void setFastChargeEnabled(Context c, boolean enabled) {
        fastChargeState = enabled ? 1 : 2;

        new ScriptBuilder().addFastChargeEnabled(enabled).executeRoot();

        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(c.getString(R.string.fastCharge), enabled).apply();
    }

    public static void setMcPowerSavings(Context c, int setting) {
        // mcsState is left alone, so if it was 3, getMcsValue still returns -1 after this call.
        mcsValue = setting;
        String value = String.valueOf(setting);

        new ScriptBuilder().addMcPowerSavings(value).executeRoot();

        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.mcs), value).apply();
    }

    /**
     * Stores per-core states as a space-separated string of "1" (enabled) and "0". Example: with
     * no saved value and 4 cores, disabling core 2 stores "1 1 0 1". The core must index into that
     * array, whose length comes from the CPU count or the saved string.
     */
    public static void setCoreEnabled(Context c, int core, boolean enabled) {
        new ScriptBuilder().addCoreEnabled(core, enabled).executeRoot();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String states = prefs.getString(c.getString(R.string.coreDisabledArray), null);
        String[] cpuStates;
        if (states == null) {
            int cpuCnt = CpuTuner.getCpuCount();
            cpuStates = new String[cpuCnt];
            for (int i = 0; i < cpuCnt; i++) {
                cpuStates[i] = "1";
            }
        } else {
            // An existing string fixes the array length, whatever the current CPU count.
            cpuStates = states.split(" ");
        }
        cpuStates[core] = enabled ? "1" : "0";
        StringBuilder buf = new StringBuilder();
        for (String state : cpuStates) {
            buf.append(state).append(" ");
        }
        //Get rid of the last space
        buf.deleteCharAt(buf.length() - 1);

        prefs.edit().putString(c.getString(R.string.coreDisabledArray), buf.toString()).apply();
    }

    /**
     * Loads the min and max limits from preferences (falling back to resource defaults) and widens
     * them to cover the loaded table values, saving any change.
     */
    public static void applyVoltageLimits(Context c) {
        if (KernelTweaks.hasVoltageTables()) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
            Voltage.minValue = p.getInt(c.getString(R.string.minVoltage), c.getResources().getInteger(R.integer.minVoltage));
            Voltage.maxValue = p.getInt(c.getString(R.string.maxVoltage), c.getResources().getInteger(R.integer.maxVoltage));
            int[] limits = getVoltageLimits();
            if (limits[0] < Voltage.minValue) {
                // The minimum is lowered to the smallest current value found.
                Voltage.minValue = limits[0];
                p.edit().putInt(c.getString(R.string.minVoltage), Voltage.minValue).apply();
            }
            if (limits[1] > Voltage.maxValue) {
                // A maximum above 99999 is taken as microvolts and rounded to steps of 10000
                // instead of 10.
                int multiplier = limits[1] > 99999 ? 10000 : 10;
                // Adds 10% headroom and rounds down, since the division is integer before
                // Math.round. Example: 1250 gives 1250 + 125 = 1375, then 1375 / 10 = 137, so
                // 1370; 1250000 gives 1375000 / 10000 = 137, so 1370000.
                Voltage.maxValue = multiplier * Math.round(((int) (limits[1] * 0.1f) + limits[1]) / multiplier);
                p.edit().putInt(c.getString(R.string.maxVoltage), Voltage.maxValue).apply();
                //Check to see if the voltage is in uV and change the min voltage accordingly when the max voltage exceeds this digit count
                if (Voltage.maxValue > 99999) {
                    //Increase the min voltage to match (yup, this will also be saved)
                    Voltage.minValue *= 1000;
                    // Fires for any new maximum above 99999, scaling the minimum by 1000 to match
                    // that unit.
                    p.edit().putInt(c.getString(R.string.minVoltage), Voltage.minValue).apply();
                }
            }
        }
    }

    public static int[] getVoltageLimits() {
        // Prefers the single table; the cluster tables are merged only when both are loaded.
        ArrayList<Voltage> voltages = KernelTweaks.readVoltageTables(false);
        if (voltages == null) {
            //Mash both sets of voltage tables together so that they can be returned properly
            ArrayList<Voltage> smallVolts = KernelTweaks.getSmallVoltTable();
            ArrayList<Voltage> bigVolts = KernelTweaks.getBigVoltTable();
            if (smallVolts != null && bigVolts != null) {
                voltages = new ArrayList<>(smallVolts.size() + bigVolts.size());
                for (Voltage ve : smallVolts) {
                    voltages.add(ve);
                }
                for (Voltage ve : bigVolts) {
                    voltages.add(ve);
                }
            }
        }

        // With no voltages this returns {Integer.MAX_VALUE, 0}, for which neither limit adjustment
        // in applyVoltageLimits applies.
        int min = Integer.MAX_VALUE;
        int max = 0;
        if (voltages != null) {
            for (Voltage voltage : voltages) {
                min = voltage.current < min ? voltage.current : min;
                max = voltage.current > max ? voltage.current : max;
            }
        }

        return new int[]{min, max};
    }
}
