/*
 * Builds a list of shell command lines that tune kernel and device settings, and runs it in the
 * background through sh or su. Most add methods go through writeValue, which appends a chmod 644
 * and then an echo of the single-quoted value into the single-quoted path, and they return this so
 * calls can be chained. Per-CPU settings loop over the core count captured at construction, or
 * over the core lists that CpuTuner.CpuClusters returns, and set each core online before writing
 * to it. execute and executeRoot each start an AsyncTask kept in a static list so killProcs can
 * cancel it, and run postOperation once the shell has exited. The command list and CPU count
 * survive parceling, while postOperation does not.
 */
package com.mibetra.root.kerneltweaker;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.mibetra.root.kerneltweaker.Objects.KernelSetting;
import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class ScriptBuilder implements Parcelable, KernelPaths, Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Shared by every instance so that killProcs can reach tasks started by any builder; each task
     * removes itself in onPostExecute.
     */
    private static ArrayList<AsyncTask<Void, Void, Void>> runningTasks = new ArrayList<>();
    private int mCpuCount;
    public ArrayList<String> mCommands = new ArrayList<>();
    /**
     * Transient and never written to the parcel, so a copy restored from a parcel or serialized
     * form has no post operation.
     */
    private transient Runnable postOperation;

    public ScriptBuilder() {
        mCpuCount = CpuTuner.getCpuCount();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCpuCount);
        dest.writeStringList(mCommands);
    }

    public static final Parcelable.Creator<ScriptBuilder> CREATOR
            = new Parcelable.Creator<ScriptBuilder>() {
        @Override
        public ScriptBuilder createFromParcel(Parcel in) {
            // The constructor reads the live CPU count, which is then overwritten with the
            // parcelled one; fields are read in the same order writeToParcel wrote them.
            ScriptBuilder ret = new ScriptBuilder();
            ret.mCpuCount = in.readInt();
            ArrayList<String> list = new ArrayList<>();
            in.readStringList(list);
            ret.mCommands = list;
            return ret;
        }

        @Override
        public ScriptBuilder[] newArray(int size) {
            return new ScriptBuilder[size];
        }
    };

    public ScriptBuilder addSmallVoltTable(String value) {
        final String volt_table_path = "/sys/devices/system/cpu/cpufreq/mp-cpufreq/cluster0_volt_table";
        writeValue(volt_table_path, value);
        return this;
    }

    public ScriptBuilder addBigVoltTable(String value) {
        final String volt_table_path = "/sys/devices/system/cpu/cpufreq/mp-cpufreq/cluster1_volt_table";
        writeValue(volt_table_path, value);
        return this;
    }

    public ScriptBuilder addSwappiness(String value) {
        writeValue("/proc/sys/vm/swappiness", value);
        return this;
    }

    /**
     * The swap is turned off and zram reset first in every case, so 0 leaves zram disabled.
     */
    public ScriptBuilder addZRAM(int value) {
        mCommands.add("swapoff /dev/block/zram0 > /dev/null 2>&1");
        writeValue("/sys/block/zram0/reset", "1");
        if (value == 0) {
            return this;
        }
        // value is in megabytes and the long factor keeps the product from overflowing int: 512
        // gives 536870912 bytes, and 4096 gives 4294967296, which an int could not hold.
        writeValue("/sys/block/zram0/disksize", String.valueOf(value * 1024L * 1024));
        mCommands.add("mkswap /dev/block/zram0 > /dev/null 2>&1");
        mCommands.add("swapon /dev/block/zram0 > /dev/null 2>&1");
        return this;
    }

    /**
     * Unlike the add methods, this runs at once through su, and the run includes every command
     * already queued on this builder.
     */
    public void enableAdb(String value) {
        mCommands.add("setprop service.adb.tcp.port " + shellQuote(value));
        mCommands.add("stop adbd");
        mCommands.add("start adbd");
        executeRoot();
    }

    public void disableAdb() {
        mCommands.add("setprop service.adb.tcp.port -1");
        mCommands.add("stop adbd");
        mCommands.add("start adbd");
        executeRoot();
    }

    public ScriptBuilder addSmallMinFreq(String value) {
        applyToLittleCores("/cpufreq/scaling_min_freq", value);
        return this;
    }

    public ScriptBuilder addSmallMaxFreq(String value) {
        applyToLittleCores("/cpufreq/scaling_max_freq", value);
        return this;
    }

    public ScriptBuilder addBigMinFreq(String value) {
        applyToBigCores("/cpufreq/scaling_min_freq", value);
        return this;
    }

    public ScriptBuilder addBigMaxFreq(String value) {
        applyToBigCores("/cpufreq/scaling_max_freq", value);
        return this;
    }

    public ScriptBuilder addCustomFastCharge(String value) {
        writeValue("/sys/kernel/charge_levels/charge_level_usb", value);
        return this;
    }

    /**
     * Copies the other setting's queued commands onto the end of this list; nothing is run.
     */
    public void addKernelSetting(KernelSetting kernelSetting) {
        for (String command : kernelSetting.getScriptBuilder().mCommands) {
            mCommands.add(command);
        }
    }

    public void setPostOperation(Runnable postOperation) {
        this.postOperation = postOperation;
    }

    public ScriptBuilder addVibration(String value) {
        writeValue(SensorFlags.vibrationFile, value);
        return this;
    }

    public ScriptBuilder addTcpCongestion(String value) {
        mCommands.add("sysctl -w net.ipv4.tcp_congestion_control=" + shellQuote(value));
        return this;
    }

    public ScriptBuilder addMcPowerSavings(String value) {
        writeValue("/sys/devices/system/cpu/sched_mc_power_savings", value);
        return this;
    }

    public ScriptBuilder addSoundControl(boolean value) {
        writeValue("/sys/module/snd_soc_wcd9320/parameters/enable_fs", value ? "1" : "0");
        return this;
    }

    public ScriptBuilder addHighPerfSound(boolean value) {
        writeValue("/sys/devices/virtual/misc/soundcontrol/highperf_enabled", value ? "1" : "0");
        return this;
    }

    public ScriptBuilder addSoundParam(Parameter param) {
        writeValue(SensorFlags.getSoundControlPath(param), param.value);
        return this;
    }

    public ScriptBuilder addColorParam(Parameter param) {
        // The enable node is written before the colour value, so each colour change also turns
        // kcal on.
        writeValue("/sys/devices/platform/kcal_ctrl.0/kcal_enable", "1");
        writeValue("/sys/devices/platform/kcal_ctrl.0/" + param.param, param.value);
        return this;
    }

    public ScriptBuilder addScreenColors(String value) {
        writeValue("/sys/devices/platform/kcal_ctrl.0/kcal_enable", "1");
        writeValue("/sys/devices/platform/kcal_ctrl.0/kcal", value);
        return this;
    }

    public ScriptBuilder addMinfrees(String value) {
        writeValue("/sys/module/lowmemorykiller/parameters/minfree", value);
        return this;
    }

    public ScriptBuilder addWakeControl(Parameter param) {
        writeValue(SensorFlags.getWakePath(param.param), param.value);
        return this;
    }

    public ScriptBuilder addScreenOffMax(String value) {
        applyToAllCores("/cpufreq/screen_off_max_freq", value);
        return this;
    }

    public ScriptBuilder addFastChargeEnabled(boolean value) {
        writeValue("/sys/kernel/fast_charge/force_fast_charge", value ? "1" : "0");
        return this;
    }

    public ScriptBuilder addIntelliplugParam(Parameter param) {
        writeValue("/sys/module/intelli_plug/parameters/" + param.param, param.value);
        return this;
    }

    /**
     * When intelli_plug is switched off, cores 1 to mCpuCount-1 are brought online; with 4 CPUs
     * that is cores 1, 2 and 3, while cpu0 is left as it is.
     */
    public ScriptBuilder addIntelliplugEnabled(boolean value) {
        writeValue("/sys/module/intelli_plug/parameters/intelli_plug_active", value ? "1" : "0");
        if (!value) {
            if (mCpuCount > 1) {
                for (int i = 1; i < mCpuCount; i++) {
                    wakeCore(i);
                }
            }
        }
        return this;
    }

    public ScriptBuilder addMpdecision(boolean value) {
        final String mpdecision = "/system/bin/mpdecision";
        setServiceState(mpdecision, value, "755");
        if (!value) {
            if (mCpuCount > 1) {
                for (int i = 1; i < mCpuCount; i++) {
                    wakeCore(i);
                }
            }
        }
        return this;
    }

    public ScriptBuilder addPnpmgr(boolean value) {
        final String pnpmgr = "/system/bin/pnpmgr";
        setServiceState(pnpmgr, value, "755");
        return this;
    }

    public ScriptBuilder addGpuMax(String value) {
        // In overclock mode the value goes into a gpu_oc node under every core's cpufreq
        // directory; otherwise into the SensorFlags file, or the kgsl default when none is set.
        if (SensorFlags.isGpuOverclock()) {
            applyToAllCores("/cpufreq/gpu_oc", value);
        } else {
            writeValue(SensorFlags.gpuMaxFreqFile == null ?
                    "/sys/class/kgsl/kgsl-3d0/max_gpuclk" : SensorFlags.gpuMaxFreqFile, value);
        }
        return this;
    }

    public ScriptBuilder addGpuGovernor(String value) {
        writeValue(SensorFlags.gpuGovernorFile == null ?
                "/sys/class/kgsl/kgsl-3d0/devfreq/governor" : SensorFlags.gpuGovernorFile, value);
        return this;
    }

    public ScriptBuilder addVoltageTable(String value) {
        writeValue("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table", value);
        return this;
    }

    /**
     * All three block devices are written whether or not they exist; each command is a separate
     * shell line, so one that fails does not stop the lines after it.
     */
    public ScriptBuilder addScheduler(String scheduler) {
        writeValue("/sys/block/sda/queue/scheduler", scheduler);
        writeValue("/sys/block/mmcblk0/queue/scheduler", scheduler);
        writeValue("/sys/block/mmcblk1/queue/scheduler", scheduler);
        return this;
    }

    public ScriptBuilder addReadAhead(String value) {
        writeValue("/sys/block/sda/queue/read_ahead_kb", value);
        writeValue("/sys/block/mmcblk0/queue/read_ahead_kb", value);
        writeValue("/sys/block/mmcblk1/queue/read_ahead_kb", value);
        return this;
    }

    public ScriptBuilder addSchedulerParam(Parameter param) {
        writeValue("/sys/block/mmcblk0/queue/iosched/" + param.param, param.value);
        writeValue("/sys/block/mmcblk1/queue/iosched/" + param.param, param.value);
        return this;
    }

    public ScriptBuilder addMinFreq(String value) {
        applyToAllCores("/cpufreq/scaling_min_freq", value);
        return this;
    }

    public ScriptBuilder addMaxFreq(String value) {
        applyToAllCores("/cpufreq/scaling_max_freq", value);
        return this;
    }

    public ScriptBuilder addGovernor(String governor) {
        applyToAllCores("/cpufreq/scaling_governor", governor);
        return this;
    }

    /**
     * Without govParamDir, the shared cpufreq/<governor> directory is used; a directory under cpu0
     * means per-core nodes, so every core gets the value; any other directory is concatenated with
     * the parameter name directly and so must end with a slash.
     */
    public ScriptBuilder addGovernorParam(final String governor, final Parameter param) {
        if (CpuTuner.govParamDir == null) {
            writeValue("/sys/devices/system/cpu/cpufreq/" + governor + "/" + param.param, param.value);
        } else {
            // Per-core governor directories need the value written for every core
            if (CpuTuner.govParamDir.startsWith("/sys/devices/system/cpu/cpu0/cpufreq/")) {
                applyToAllCores("/cpufreq/" + governor + "/" + param.param, param.value);
            } else {
                writeValue(CpuTuner.govParamDir + param.param, param.value);
            }
        }
        return this;
    }

    /**
     * cpu0 is written without a wake step; cores 1 upward are set online first so that each write
     * goes to an online core.
     */
    private void applyToAllCores(String node, String value) {
        writeValue("/sys/devices/system/cpu/cpu0" + node, value);
        for (int i = 1; i < mCpuCount; i++) {
            wakeCore(i);
            writeValue("/sys/devices/system/cpu/cpu" + i + node, value);
        }
    }

    private void applyToLittleCores(String node, String value) {
        for (int i : CpuTuner.CpuClusters.getSmallCpus()) {
            wakeCore(i);
            writeValue("/sys/devices/system/cpu/cpu" + i + node, value);
        }
    }

    private void applyToBigCores(String node, String value) {
        for (int i : CpuTuner.CpuClusters.getBigCpus()) {
            wakeCore(i);
            writeValue("/sys/devices/system/cpu/cpu" + i + node, value);
        }
    }

    public ScriptBuilder addCoreEnabled(int core, boolean enabled) {
        if (enabled) {
            wakeCore(core);
        } else {
            sleepCore(core);
        }
        return this;
    }

    public ScriptBuilder sleepCore(int core) {
        writeValue("/sys/devices/system/cpu/cpu" + core + "/online", "0");
        return this;
    }

    public ScriptBuilder wakeCore(int core) {
        writeValue("/sys/devices/system/cpu/cpu" + core + "/online", "1");
        return this;
    }

    public void execute() {
        // An empty or null command list starts no shell, so postOperation is not run in that case;
        // executeRoot has no such check.
        if (mCommands == null || mCommands.isEmpty()) {
            return;
        }

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The commands are fed to a shell's stdin, as executeRoot feeds them to su
                    Process process = Runtime.getRuntime().exec(new String[]{"sh"});
                    DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
                    for (int i = 0; i < mCommands.size(); i++) {
                        outputStream.writeBytes(mCommands.get(i) + "\n");
                    }
                    outputStream.close();
                    // Errors and interruptions are swallowed, so onPostExecute and postOperation
                    // still run after a failed shell.
                    process.waitFor();
                } catch (InterruptedException | IOException ignored) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, so postOperation can touch the UI.
                if (postOperation != null) {
                    postOperation.run();
                }
                runningTasks.remove(this);
            }
        };
        runningTasks.add(asyncTask);
        asyncTask.execute();
    }

    public void executeRoot() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Commands are piped to su's stdin one per line; closing the stream ends the
                    // input so waitFor can return.
                    Process process = Runtime.getRuntime().exec("su");
                    DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
                    for (String command : mCommands) {
                        outputStream.writeBytes(command + "\n");
                    }
                    outputStream.close();
                    process.waitFor();
                } catch (InterruptedException | IOException ignored) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (postOperation != null) {
                    postOperation.run();
                }
                runningTasks.remove(this);
            }
        };
        runningTasks.add(asyncTask);
        asyncTask.execute();
    }

    /**
     * Only tasks in the RUNNING state are cancelled and removed; pending or finished ones stay in
     * the list.
     */
    public static void killProcs() {
        if (runningTasks == null) {
            return;
        }
        try {
            for (int i = 0; i < runningTasks.size(); i++) {
                AsyncTask<Void, Void, Void> asyncTask = runningTasks.get(i);
                if (asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    asyncTask.cancel(true);
                    runningTasks.remove(asyncTask);
                    // Removing shifts the following task into slot i, so i is stepped back to
                    // avoid skipping it.
                    i--;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void writeValue(String path, String value) {
        // chmod 644 is queued ahead of each echo so the node is writable before the value is
        // redirected into it.
        setPermissions(path, "644");
        mCommands.add("echo " + shellQuote(value) + " > " + shellQuote(path));
    }

    private void setPermissions(String path, String permissions) {
        mCommands.add("chmod " + permissions + " " + shellQuote(path));
    }

    /**
     * Wraps in single quotes and turns each embedded quote into '\'' so the shell reads the text
     * literally: it's becomes 'it'\''s'; a null argument becomes 'null'.
     */
    private static String shellQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    private void setServiceState(String service, boolean on, String onPerm) {
        // /system is remounted read-write before the binary's mode is changed; turning on sets
        // onPerm and starts it with nohup, and turning off sets 644 and kills it with pkill -f on
        // its path.
        mCommands.add("mount -o remount,rw /system");
        if (on) {
            setPermissions(service, onPerm);
            mCommands.add("nohup " + service);
        } else {
            setPermissions(service, "644");
            mCommands.add("pkill -f " + service);
        }
    }
}
