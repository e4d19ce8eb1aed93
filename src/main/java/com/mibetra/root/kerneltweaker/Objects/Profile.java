/*
 * Profile holds a named, ordered list of KernelSetting entries, each tagged with a CPU, IO, power
 * or misc type, and can turn them back into a root shell script. create reads the device's current
 * values through the static DefaultProvider objects, hands each one to a KernelSetting helper and
 * then derives the four type flags from the collected settings. apply later feeds the selected
 * settings into a ScriptBuilder, which calls back into each provider's applyToBuilder, and runs
 * the result with executeRoot. Profiles persist as one serialized list in a private file
 * (getSavedBackups and saveBackups) and cross component boundaries as Parcels, whose write and
 * read order must stay identical.
 */
package com.mibetra.root.kerneltweaker.Objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ScriptBuilder;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.IoTuner;
import com.mibetra.root.kerneltweaker.tuning.KernelTweaks;
import com.mibetra.root.kerneltweaker.SensorFlags;
import com.mibetra.root.kerneltweaker.theme.ClassVersionCheckingInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements both Parcelable and Serializable, so the same fields travel either through a Parcel
 * or through the object stream used for the backup file; a field added to one path must be added
 * to the other.
 */
public class Profile implements Parcelable, Serializable {

    /**
     * The stream version is pinned at 0, so saved backups keep deserializing while the field
     * layout stays compatible; a mismatch makes getSavedBackups fall into its catch and return an
     * empty list.
     */
    private static final long serialVersionUID = 0L;
    //Providers for keysetting
    private static KernelSetting.DefaultProvider minFreqSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return CpuTuner.getMinFreq();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addMinFreq(value);
        }
    };

    private static KernelSetting.DefaultProvider maxFreqSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return CpuTuner.getMaxFreq();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addMaxFreq(value);
        }
    };

    /**
     * The four small/big cluster providers are used only when CpuTuner.CpuClusters.clustered is
     * true; otherwise create uses the single min/max pair above.
     */
    private static KernelSetting.DefaultProvider smallMinSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return CpuTuner.CpuClusters.getSmallMin();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addSmallMinFreq(value);
        }
    };

    private static KernelSetting.DefaultProvider smallMaxSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return CpuTuner.CpuClusters.getSmallMax();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addSmallMaxFreq(value);
        }
    };

    private static KernelSetting.DefaultProvider bigMinSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return CpuTuner.CpuClusters.getBigMin();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addBigMinFreq(value);
        }
    };

    private static KernelSetting.DefaultProvider bigMaxSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return CpuTuner.CpuClusters.getBigMax();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addBigMaxFreq(value);
        }
    };

    private static KernelSetting.DefaultProvider governorSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return CpuTuner.getGovernor();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addGovernor(value);
        }
    };

    private static KernelSetting.DefaultProvider screenOffMaxSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return CpuTuner.getScreenOffMax();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addScreenOffMax(value);
        }
    };

    /**
     * Appending an empty string turns the numeric GPU maximum into a String; create skips this
     * provider when getGpuMax returns -1.
     */
    private static KernelSetting.DefaultProvider gpuMaxSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getGpuMax() + "";
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addGpuMax(value);
        }
    };

    private static KernelSetting.DefaultProvider gpuGovernorSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getGpuGovernor();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addGpuGovernor(value);
        }
    };

    /**
     * The governor passed to addGovernorParam is read from the device when the script is built,
     * not taken from the profile's own governor setting, so it is the governor active before
     * executeRoot runs.
     */
    private static KernelSetting.DefaultProvider governorParamsSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return CpuTuner.getGovernorParams(false);
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addGovernorParam((String) governorSetting.getDefault(), new Parameter(value));
        }
    };

    private static KernelSetting.DefaultProvider schedulerSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return IoTuner.getScheduler();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addScheduler(value);
        }
    };

    private static KernelSetting.DefaultProvider readAheadSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return IoTuner.getReadAhead();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addReadAhead(value);
        }
    };

    private static KernelSetting.DefaultProvider schedulerParamsSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return IoTuner.getSchedulerParams(false);
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addSchedulerParam(new Parameter(value));
        }
    };

    private static KernelSetting.DefaultProvider voltageTableSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return KernelTweaks.getVoltageTableString();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addVoltageTable(value);
        }
    };

    private static KernelSetting.DefaultProvider smallVoltagesSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return KernelTweaks.getSmallVoltTableString();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addSmallVoltTable(value);
        }
    };

    private static KernelSetting.DefaultProvider bigVoltagesSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return KernelTweaks.getBigVoltTableString();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addBigVoltTable(value);
        }
    };

    /**
     * getDefault yields a Boolean that is true only when the reported state is exactly 1;
     * applyToBuilder gets true only for the text "true" in any letter case, so any other string
     * disables it.
     */
    private static KernelSetting.DefaultProvider intelliplugSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return KernelTweaks.getIntelliplugState() == 1;
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addIntelliplugEnabled(Boolean.parseBoolean(value));
        }
    };

    private static KernelSetting.DefaultProvider intelliplugParamsSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return KernelTweaks.readIntelliplugParams(false);
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addIntelliplugParam(new Parameter(value));
        }
    };

    private static KernelSetting.DefaultProvider fastChargeSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return KernelTweaks.getFastChargeState() == 1;
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addFastChargeEnabled(Boolean.parseBoolean(value));
        }
    };

    private static KernelSetting.DefaultProvider customFastChargeSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return KernelTweaks.getCustomChargeLevel();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addCustomFastCharge(value);
        }
    };

    private static KernelSetting.DefaultProvider wakeParamsSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getWakeParams(false);
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addWakeControl(new Parameter(value));
        }
    };

    private static KernelSetting.DefaultProvider colorParamsSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getKcalParams();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addColorParam(new Parameter(value));
        }
    };

    private static KernelSetting.DefaultProvider minfreesSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getMinfreesString();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addMinfrees(value);
        }
    };

    /**
     * Joins the colour values with single spaces and then drops the trailing space, e.g. [255,
     * 250, 240] becomes "255 250 240".
     */
    private static KernelSetting.DefaultProvider colorsSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            ArrayList<Integer> colors = SensorFlags.getScreenColors();
            StringBuilder builder = new StringBuilder();
            for (Integer i : colors) {
                builder.append(i).append(" ");
            }
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addScreenColors(value);
        }
    };

    private static KernelSetting.DefaultProvider mcPowerSavingsSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return KernelTweaks.getMcsValue() + "";
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addMcPowerSavings(value);
        }
    };

    private static KernelSetting.DefaultProvider vibrationSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getVibStrength() + "";
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addVibration(value);
        }
    };

    private static KernelSetting.DefaultProvider tcpSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getTcpCongestion();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addTcpCongestion(value);
        }
    };

    private static KernelSetting.DefaultProvider soundParamsSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getSoundParams();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addSoundParam(new Parameter(value));
        }
    };

    private static KernelSetting.DefaultProvider soundControlSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getSoundControlState() == 1;
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addSoundControl(Boolean.parseBoolean(value));
        }
    };

    private static KernelSetting.DefaultProvider highPerfSoundSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return SensorFlags.getHighPerfSoundState() == 1;
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addHighPerfSound(Boolean.parseBoolean(value));
        }
    };

    /**
     * No current value is read here (getDefault returns null), and create passes full as false for
     * this key. The value is a space-separated list with one entry per core index: "1 0 1 0"
     * disables cores 1 and 3, and any entry other than "0" adds nothing to the script.
     */
    private static KernelSetting.DefaultProvider coreDisabledSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return null;
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            String[] values = value.split(" ");
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals("0")) {
                    builder.addCoreEnabled(i, false);
                }
            }
        }
    };

    /**
     * The stored value must be a decimal integer; any other text makes Integer.parseInt throw
     * NumberFormatException while the script is being built.
     */
    private static KernelSetting.DefaultProvider zramSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return IoTuner.getZram();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addZRAM(Integer.parseInt(value));
        }
    };

    private static KernelSetting.DefaultProvider swappinessSetting = new KernelSetting.DefaultProvider() {
        @Override
        public Object getDefault() {
            return IoTuner.getSwappiness();
        }

        @Override
        public void applyToBuilder(ScriptBuilder builder, String value) {
            builder.addSwappiness(value);
        }
    };

    /**
     * Rebuilds a Profile by reading the fields in exactly the order writeToParcel wrote them: five
     * ints as flags, the name, then the typed settings list.
     */
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {

        @Override
        public Profile createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Profile[] newArray(int size) {
            return newProfileArray(size);
        }

        // Any int other than 1 reads back as false. The settings list must be created before
        // readTypedList, because that call fills the given list rather than returning a new one.
        public Profile readFromParcel(Parcel in) {
            Profile profile = new Profile();
            profile.full = (in.readInt() == 1);
            profile.cpu = (in.readInt() == 1);
            profile.io = (in.readInt() == 1);
            profile.power = (in.readInt() == 1);
            profile.misc = (in.readInt() == 1);
            profile.name = in.readString();
            profile.mSettings = new ArrayList<>();
            in.readTypedList(profile.mSettings, KernelSetting.CREATOR);
            return profile;
        }

        public Profile[] newProfileArray(int size) {
            return new Profile[size];
        }
    };
    /**
     * Stored and passed on to the KernelSetting helpers in create; it is the first int written to
     * a Parcel.
     */
    public boolean full;
    /**
     * Insertion order is kept, and apply walks it in that order. getSettings hands out this same
     * list, so edits made through it bypass updateTypeFlags.
     */
    private ArrayList<KernelSetting> mSettings;
    /**
     * These are normally derived from mSettings by updateTypeFlags, but they are public and also
     * restored directly from a Parcel.
     */
    public boolean cpu, io, power, misc;
    public String name;

    /**
     * Used to check whether a profile holds a given setting, matching other keys through
     * KernelSetting.equals.
     */
    public static boolean containsSetting(Profile profile, KernelSetting setting) {
        //CPU frequency settings always count as contained
        switch (setting.mKeyResId) {
            case R.string.minFreq:
            case R.string.maxFreq:
            case R.string.smallMin:
            case R.string.smallMax:
            case R.string.bigMin:
            case R.string.bigMax:
                return true;
        }
        // A linear scan that stops at the first match, so its cost grows with the number of
        // settings.
        ArrayList<KernelSetting> settings = profile.getSettings();
        for (KernelSetting set : settings) {
            if (set.equals(setting)) return true;
        }
        return false;
    }

    /**
     * Never returns null: a missing file, an unreadable stream, a cast failure or a stored null
     * all end in a new empty list. The cast to ArrayList<Profile> is unchecked, so wrong element
     * types only show up later, when elements are used.
     */
    public static ArrayList<Profile> getSavedBackups(Context context) {
        ArrayList<Profile> profiles = null;
        // The file name must match the one used by saveBackups; both live in the app's private
        // files directory.
        try (FileInputStream fileIn = context.openFileInput("settings-backups");
             @SuppressWarnings("all")
             ClassVersionCheckingInputStream input = new ClassVersionCheckingInputStream(fileIn)) {
            profiles = (ArrayList<Profile>) input.readObject();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (profiles == null ? new ArrayList<Profile>() : profiles);
    }

    /**
     * Writes the whole list as one serialized object, replacing the file's previous contents. Any
     * failure is printed and swallowed, so callers cannot tell whether the write succeeded.
     */
    public static void saveBackups(Context context, ArrayList<Profile> profiles) {
        //opens file to write serialized data
        try (FileOutputStream fileOut = context.openFileOutput("settings-backups", Context.MODE_PRIVATE);
             ObjectOutputStream objOut = new ObjectOutputStream(fileOut)) {
            objOut.writeObject(profiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void runVersionConversion() {
        //Moves GPU settings to the misc type
        for (KernelSetting set : mSettings) {
            if (set.mKeyResId == R.string.gpuMax || set.mKeyResId == R.string.gpuGovernor) {
                set.type = KernelSetting.TYPE_MISC;
            }
        }
        // Flags are rebuilt after retagging, so misc turns true and another flag can turn false if
        // the GPU entries were its only settings.
        updateTypeFlags();
    }

    /**
     * Only features the device reports get an entry: each block checks a sentinel (null, "-1", -1
     * or state 3) before adding. The boolean arguments only choose which blocks run; the profile's
     * own flags are recomputed from what was actually added.
     */
    public static Profile create(Context c, String name, boolean full, boolean cpu, boolean io, boolean power, boolean misc) {
        final Profile profile = new Profile();
        profile.name = name;
        profile.full = full;
        profile.mSettings = new ArrayList<>();

        // Clustered devices store four per-cluster limits instead of the global min/max pair,
        // never both.
        if (cpu) {
            if (CpuTuner.CpuClusters.clustered) {
                KernelSetting.addToBackup(c, profile, full, R.string.smallMin, R.string.labelSmallMin, KernelSetting.TYPE_CPU, smallMinSetting);
                KernelSetting.addToBackup(c, profile, full, R.string.smallMax, R.string.labelSmallMax, KernelSetting.TYPE_CPU, smallMaxSetting);
                KernelSetting.addToBackup(c, profile, full, R.string.bigMin, R.string.labelBigMin, KernelSetting.TYPE_CPU, bigMinSetting);
                KernelSetting.addToBackup(c, profile, full, R.string.bigMax, R.string.labelBigMax, KernelSetting.TYPE_CPU, bigMaxSetting);
            } else {
                KernelSetting.addToBackup(c, profile, full, R.string.minFreq, R.string.labelMinFreq, KernelSetting.TYPE_CPU, minFreqSetting);
                KernelSetting.addToBackup(c, profile, full, R.string.maxFreq, R.string.labelMaxFreq, KernelSetting.TYPE_CPU, maxFreqSetting);
            }

            KernelSetting.addToBackup(c, profile, full, R.string.governor, R.string.labelGovernor, KernelSetting.TYPE_CPU, governorSetting);
            // The screen-off maximum is left out when CpuTuner reports "-1".
            String som = CpuTuner.getScreenOffMax();
            if (!som.equals("-1")) {
                KernelSetting.addToBackup(c, profile, full, R.string.screenOffMax, R.string.labelSom, KernelSetting.TYPE_CPU, screenOffMaxSetting);
            }
            KernelSetting.addParamsToBackup(c, profile, full, R.string.governorParams, 1, governorParamsSetting);
        }

        if (io) {
            KernelSetting.addToBackup(c, profile, full, R.string.scheduler, R.string.labelScheduler, KernelSetting.TYPE_IO, schedulerSetting);
            KernelSetting.addToBackup(c, profile, full, R.string.readAhead, R.string.labelReadAhead, KernelSetting.TYPE_IO, readAheadSetting);
            KernelSetting.addParamsToBackup(c, profile, full, R.string.schedulerParams, 2, schedulerParamsSetting);
            KernelSetting.addToBackup(c, profile, full, R.string.zram, R.string.labelZram, KernelSetting.TYPE_IO, zramSetting);
            KernelSetting.addToBackup(c, profile, full, R.string.swappiness, R.string.labelSwappiness, KernelSetting.TYPE_IO, swappinessSetting);
        }

        if (power) {
            if (KernelTweaks.readVoltageTables(true) != null) {
                KernelSetting.addToBackup(c, profile, full, R.string.voltageTable, R.string.labelVoltageHeader, KernelSetting.TYPE_POWER, voltageTableSetting);
            }
            if (KernelTweaks.getSmallVoltTable() != null) {
                KernelSetting.addToBackup(c, profile, full, R.string.smallVoltages, R.string.labelSmallVoltages, KernelSetting.TYPE_POWER, smallVoltagesSetting);
            }
            if (KernelTweaks.getBigVoltTable() != null) {
                KernelSetting.addToBackup(c, profile, full, R.string.bigVoltages, R.string.labelBigVoltages, KernelSetting.TYPE_POWER, bigVoltagesSetting);
            }
            // When the state is anything but 3, the on/off switch and its parameters are added
            // together.
            int iplugState = KernelTweaks.getIntelliplugState();
            if (iplugState != 3) {
                KernelSetting.addBooleanToBackup(c, profile, full, R.string.intelliplug, R.string.labelSwitchIntelliplug, 3, intelliplugSetting);
                KernelSetting.addParamsToBackup(c, profile, full, R.string.intelliplugParams, 3, intelliplugParamsSetting);
            }
            int fcState = KernelTweaks.getFastChargeState();
            if (fcState != 3) {
                // A non-null custom charge level takes precedence over the plain on/off switch, so
                // at most one of the two fast-charge keys is stored.
                if (KernelTweaks.getCustomChargeLevel() != null) {
                    KernelSetting.addToBackup(c, profile, full, R.string.customChargeLevel, R.string.labelSwitchFastCharge, KernelSetting.TYPE_POWER, customFastChargeSetting);
                } else {
                    KernelSetting.addBooleanToBackup(c, profile, full, R.string.fastCharge, R.string.labelSwitchFastCharge, 3, fastChargeSetting);
                }
            }
            int mcsState = KernelTweaks.getMcsState();
            if (mcsState != 3) {
                KernelSetting.addToBackup(c, profile, full, R.string.mcs, R.string.labelMcs, KernelSetting.TYPE_POWER, mcPowerSavingsSetting);
            }
            // The full argument is fixed at false here whatever the caller passed, and the
            // provider's getDefault returns null.
            KernelSetting.addToBackup(c, profile, false, R.string.coreDisabledArray, R.string.labelCoresDisabled, KernelSetting.TYPE_POWER, coreDisabledSetting);
        }

        if (misc) {
            // GPU settings are now tagged TYPE_MISC, the same type runVersionConversion moves
            // older entries to.
            if (SensorFlags.getGpuMax() != -1) {
                KernelSetting.addToBackup(c, profile, full, R.string.gpuMax, R.string.labelGpuMax, KernelSetting.TYPE_MISC, gpuMaxSetting);
            }
            SensorFlags.getGpuGovernors();
            String gpuGov = SensorFlags.getGpuGovernor();
            if (!gpuGov.equals("-1")) {
                KernelSetting.addToBackup(c, profile, full, R.string.gpuGovernor, R.string.labelGpuGovernor, KernelSetting.TYPE_MISC, gpuGovernorSetting);
            }
            ArrayList<Integer> minfrees = SensorFlags.getMinfrees();
            if (minfrees != null) {
                KernelSetting.addToBackup(c, profile, full, R.string.minfrees, R.string.labelMinfrees, KernelSetting.TYPE_MISC, minfreesSetting);
            }
            ArrayList<Integer> colors = SensorFlags.getScreenColors();
            if (colors != null) {
                KernelSetting.addToBackup(c, profile, full, R.string.colors, R.string.labelColors, KernelSetting.TYPE_MISC, colorsSetting);
                KernelSetting.addParamsToBackup(c, profile, full, R.string.colorParams, 4, colorParamsSetting);
            }
            // Wake, sound and colour parameter groups are added only when they are reported; wake
            // and sound parameters need a non-empty list.
            if ((SensorFlags.getWakeParams(false)).size() > 0) {
                KernelSetting.addParamsToBackup(c, profile, full, R.string.wakeParams, 4, wakeParamsSetting);
            }
            String tcp = SensorFlags.getTcpCongestion();
            if (tcp != null) {
                KernelSetting.addToBackup(c, profile, full, R.string.tcp, R.string.labelTcp, KernelSetting.TYPE_MISC, tcpSetting);
            }
            int vibration = SensorFlags.getVibStrength();
            if (vibration != -1) {
                KernelSetting.addToBackup(c, profile, full, R.string.vibration, R.string.labelVibration, KernelSetting.TYPE_MISC, vibrationSetting);
            }
            if (SensorFlags.getSoundParams().size() > 0) {
                KernelSetting.addParamsToBackup(c, profile, full, R.string.soundParams, 4, soundParamsSetting);
            }
            int soundControl = SensorFlags.getSoundControlState();
            if (soundControl != 3) {
                KernelSetting.addBooleanToBackup(c, profile, full, R.string.soundControl, R.string.labelSoundControl, 4, soundControlSetting);
            }
            int highPerfSound = SensorFlags.getHighPerfSoundState();
            if (highPerfSound != 3) {
                KernelSetting.addBooleanToBackup(c, profile, full, R.string.highPerfSound, R.string.labelHighPerfSound, 4, highPerfSoundSetting);
            }
        }

        // Must run last so the flags describe the settings actually collected, not the arguments;
        // a category whose checks all failed keeps its flag false.
        profile.updateTypeFlags();
        return profile;
    }

    /**
     * Clears all four flags first, so a flag stays set only while at least one setting of that
     * type remains; a type outside the four cases sets no flag.
     */
    private void updateTypeFlags() {
        //Recomputes the type flags from the contained settings
        power = io = cpu = misc = false;
        for (KernelSetting ks : mSettings) {
            switch (ks.type) {
                case KernelSetting.TYPE_CPU:
                    cpu = true;
                    break;
                case KernelSetting.TYPE_IO:
                    io = true;
                    break;
                case KernelSetting.TYPE_POWER:
                    power = true;
                    break;
                case KernelSetting.TYPE_MISC:
                    misc = true;
                    break;
            }
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public ArrayList<KernelSetting> getSettings() {
        return mSettings;
    }

    /**
     * Builds a label from the set flags, with two spaces after each. With cpu and io only, "CPU
     * IO  " is trimmed to "CPU  IO" (labels come from resources). The misc label is appended with
     * no trailing spaces, so nothing is trimmed when misc is set. With no flags set the builder
     * stays empty and no delete is attempted.
     */
    public String getTypeString(Context c) {
        StringBuilder b = new StringBuilder();
        if (cpu) b.append(c.getString(R.string.tabCpu) + "  ");
        if (io) b.append(c.getString(R.string.tabIO) + "  ");
        if (power) b.append(c.getString(R.string.tabPower) + "  ");
        if (misc) b.append(c.getString(R.string.tabMisc));
        else if (cpu || io || power)
            b.delete(b.length() - 2, b.length()); //Remove excess spaces
        return b.toString();
    }

    /**
     * List.remove drops the first entry equal to ks, then the flags are recomputed so a category
     * emptied by the removal is cleared.
     */
    public void removeSettings(KernelSetting ks) {
        mSettings.remove(ks);
        updateTypeFlags();
    }

    /**
     * Unlike removeSettings, the flags are not recomputed here, so cpu, io, power and misc can
     * miss the new setting's type until updateTypeFlags runs again.
     */
    public void addSetting(KernelSetting ks) {
        mSettings.add(ks);
    }

    /**
     * Same as the six-argument form, with no post operation.
     */
    public void apply(Context c, boolean cpu, boolean io, boolean power, boolean misc) {
        apply(c, cpu, io, power, misc, null);
    }

    /**
     * The parameters shadow the fields, so the filter uses the caller's choice, not the profile's
     * flags: apply(c, true, false, false, false) sends only TYPE_CPU settings. With a non-null
     * context each chosen setting is also saved; a null context only builds and runs the script.
     */
    public void apply(Context c, boolean cpu, boolean io, boolean power, boolean misc, Runnable postOp) {
        ScriptBuilder builder = new ScriptBuilder();
        for (KernelSetting ks : mSettings) {
            if ((ks.type == KernelSetting.TYPE_CPU && cpu) || (ks.type == KernelSetting.TYPE_IO && io) || (ks.type == KernelSetting.TYPE_POWER && power) || (ks.type == KernelSetting.TYPE_MISC && misc)) {
                builder.addKernelSetting(ks);
                if (c != null) {
                    ks.save(c);
                }
            }
        }

        // The post operation is attached before executeRoot so that the builder already has it
        // when the script runs.
        if (postOp != null) builder.setPostOperation(postOp);
        builder.executeRoot();
    }

    @Override
    public String toString() {
        // For example a profile named "Night" with 12 settings prints "[Profile=Night; size=12]".
        return "[Profile=" + name + "; size=" + mSettings.size() + "]";
    }

    /**
     * Two profiles are equal when their names are equal, whatever their settings, so list lookups
     * such as remove or contains match by name.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other instanceof Profile && ((Profile) other).name.equals(name);
    }

    @Override
    public int describeContents() {
        // The Parcel carries no file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * Order here defines the Parcel format and must match CREATOR.readFromParcel: flags as 1/0
     * ints, then the name, then the typed settings list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(full ? 1 : 0);
        dest.writeInt(cpu ? 1 : 0);
        dest.writeInt(io ? 1 : 0);
        dest.writeInt(power ? 1 : 0);
        dest.writeInt(misc ? 1 : 0);
        dest.writeString(name);
        dest.writeTypedList(mSettings);
    }
}
