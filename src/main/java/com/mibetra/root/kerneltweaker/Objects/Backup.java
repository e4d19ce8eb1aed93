/*
 * Builds a named snapshot of kernel tuning settings in four categories (type 1 cpu, 2 io, 3 power,
 * 4 misc), stores a list of snapshots in a private app file through Java serialization, and
 * replays a snapshot as a root script. create probes device capabilities and passes each wanted
 * key, with a shared value source, to KernelSetting helpers, then updateTypeFlags derives the
 * category booleans from the types actually stored. apply filters the stored settings by the
 * requested categories, feeds them to ScriptBuilder, saves each one and runs the script. Backups
 * also travel as Parcelables.
 */
package com.mibetra.root.kerneltweaker.Objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ScriptBuilder;
import com.mibetra.root.kerneltweaker.device.CpuPowerInfo;
import com.mibetra.root.kerneltweaker.device.DeviceFeatures;
import com.mibetra.root.kerneltweaker.device.GpuInfo;
import com.mibetra.root.kerneltweaker.device.KernelInfo;
import com.mibetra.root.kerneltweaker.streams.SafeObjectInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Backup implements Parcelable, Serializable {
	/**
	 * Saved backups are read back by Java serialization, so changing this value makes existing
	 * files fail to load, and getSavedBackups then quietly returns an empty list.
	 */
	private static final long serialVersionUID = 0;

	public String name;

	/**
	 * Holds the fullBackup argument given to create; here it is only written to the parcel.
	 */
	public boolean full;
	/**
	 * These four flags are recomputed from the stored settings' types by updateTypeFlags, not
	 * copied from create's arguments. A backup requested with cpu true that gathered no type 1
	 * setting ends up with cpu false.
	 */
	public boolean cpu;
	public boolean io;
	public boolean power;
	public boolean misc;

	/**
	 * Raw list whose elements are cast to KernelSetting everywhere; create initialises it and
	 * keeps insertion order, which apply later uses as script order.
	 */
	ArrayList mSettings;

	/**
	 * Static instances shared by every create call; one is handed to KernelSetting for each key
	 * added.
	 */
	private static SettingValueSource minFreqSetting = new MinFreqSource();
	private static SettingValueSource maxFreqSetting = new MaxFreqSource();
	private static SettingValueSource smallMinSetting = new SmallMinSource();
	private static SettingValueSource smallMaxSetting = new SmallMaxSource();
	private static SettingValueSource bigMinSetting = new BigMinSource();
	private static SettingValueSource bigMaxSetting = new BigMaxSource();
	/**
	 * Package-private, unlike its siblings, so other classes in this package can reach it.
	 */
	static SettingValueSource governorSetting = new GovernorSource();
	private static SettingValueSource screenOffMaxSetting = new ScreenOffMaxSource();
	private static SettingValueSource gpuMaxSetting = new GpuMaxSource();
	private static SettingValueSource gpuGovernorSetting = new GpuGovernorSource();
	private static SettingValueSource governorParamsSetting = new GovernorParamsSource();
	private static SettingValueSource schedulerSetting = new SchedulerSource();
	private static SettingValueSource readAheadSetting = new ReadAheadSource();
	private static SettingValueSource schedulerParamsSetting = new SchedulerParamsSource();
	private static SettingValueSource voltageTableSetting = new VoltageTableSource();
	private static SettingValueSource intelliplugSetting = new IntelliplugSource();
	private static SettingValueSource intelliplugParamsSetting = new IntelliplugParamsSource();
	private static SettingValueSource fastChargeSetting = new FastChargeSource();
	private static SettingValueSource wakeParamsSetting = new WakeParamsSource();
	private static SettingValueSource colorParamsSetting = new ColorParamsSource();
	private static SettingValueSource minfreesSetting = new MinfreesSource();
	private static SettingValueSource colorsSetting = new ColorsSource();
	private static SettingValueSource mcsSetting = new McsSource();
	private static SettingValueSource vibrationSetting = new VibrationSource();
	private static SettingValueSource tcpSetting = new TcpSource();
	private static SettingValueSource customChargeLevelSetting = new CustomChargeLevelSource();
	private static SettingValueSource soundParamsSetting = new SoundParamsSource();
	private static SettingValueSource soundControlSetting = new SoundControlSource();
	private static SettingValueSource highPerfSoundSetting = new HighPerfSoundSource();
	private static SettingValueSource coreDisabledSetting = new CoreDisabledSource();
	private static SettingValueSource zramSetting = new ZramSource();
	private static SettingValueSource swappinessSetting = new SwappinessSource();

	/**
	 * Parcelable requires this public static field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new BackupCreator();

	/**
	 * The six CPU frequency keys count as present for any backup, even one without CPU settings.
	 * Every other key is found by a linear scan using KernelSetting.equals.
	 */
	public static boolean containsSetting(Backup backup, KernelSetting setting) {
		switch (setting.mKeyResId) {
			case R.string.minFreq:
			case R.string.maxFreq:
			case R.string.smallMin:
			case R.string.smallMax:
			case R.string.bigMin:
			case R.string.bigMax:
				return true;
		}
		Iterator iterator = backup.getSettings().iterator();
		while (iterator.hasNext()) {
			if (((KernelSetting) iterator.next()).equals(setting)) return true;
		}
		return false;
	}

	/**
	 * The category arguments only choose which groups to probe. Optional features are added only
	 * when their probe reports support: "-1" or -1 means absent, as do null, an empty list, and a
	 * state of 3.
	 */
	public static Backup create(Context context, String title, boolean fullBackup, boolean cpu, boolean io, boolean power, boolean misc) {
		Backup b = new Backup();
		b.name = title;
		b.full = fullBackup;
		b.mSettings = new ArrayList<>();
		if (cpu) {
			// On big.LITTLE devices four per-cluster frequency keys replace the single min and max
			// pair, so a backup holds one set or the other, never both.
			if (DeviceFeatures.isBigLittle) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.smallMin, R.string.labelSmallMin, 1, smallMinSetting);
				KernelSetting.addToBackup(context, b, fullBackup, R.string.smallMax, R.string.labelSmallMax, 1, smallMaxSetting);
				KernelSetting.addToBackup(context, b, fullBackup, R.string.bigMin, R.string.labelBigMin, 1, bigMinSetting);
				KernelSetting.addToBackup(context, b, fullBackup, R.string.bigMax, R.string.labelBigMax, 1, bigMaxSetting);
			} else {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.minFreq, R.string.labelMinFreq, 1, minFreqSetting);
				KernelSetting.addToBackup(context, b, fullBackup, R.string.maxFreq, R.string.labelMaxFreq, 1, maxFreqSetting);
			}
			KernelSetting.addToBackup(context, b, fullBackup, R.string.governor, R.string.labelGovernor, 1, governorSetting);
			if (!KernelInfo.getScreenOffMax().equals("-1")) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.screenOffMax, R.string.labelSom, 1, screenOffMaxSetting);
			}
			KernelSetting.addParamsToBackup(context, b, fullBackup, R.string.governorParams, 1, governorParamsSetting);
		}
		if (io) {
			KernelSetting.addToBackup(context, b, fullBackup, R.string.scheduler, R.string.labelScheduler, 2, schedulerSetting);
			KernelSetting.addToBackup(context, b, fullBackup, R.string.readAhead, R.string.labelReadAhead, 2, readAheadSetting);
			KernelSetting.addParamsToBackup(context, b, fullBackup, R.string.schedulerParams, 2, schedulerParamsSetting);
			KernelSetting.addToBackup(context, b, fullBackup, R.string.zram, R.string.labelZram, 2, zramSetting);
			KernelSetting.addToBackup(context, b, fullBackup, R.string.swappiness, R.string.labelSwappiness, 2, swappinessSetting);
		}
		if (power) {
			if (CpuPowerInfo.getVoltageTable(true) != null) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.voltageTable, R.string.labelVoltageHeader, 3, voltageTableSetting);
			}
			if (CpuPowerInfo.getIntelliplugState() != 3) {
				KernelSetting.addBooleanToBackup(context, b, fullBackup, R.string.intelliplug, R.string.labelSwitchIntelliplug, 3, intelliplugSetting);
				KernelSetting.addParamsToBackup(context, b, fullBackup, R.string.intelliplugParams, 3, intelliplugParamsSetting);
			}
			if (CpuPowerInfo.getFastChargeState() != 3) {
				// A custom charge level takes precedence over the on/off fast charge switch. Both
				// use the same label, and only one of them is stored.
				if (CpuPowerInfo.getCustomChargeLevel() != null) {
					KernelSetting.addToBackup(context, b, fullBackup, R.string.customChargeLevel, R.string.labelSwitchFastCharge, 3, customChargeLevelSetting);
				} else {
					KernelSetting.addBooleanToBackup(context, b, fullBackup, R.string.fastCharge, R.string.labelSwitchFastCharge, 3, fastChargeSetting);
				}
			}
			if (CpuPowerInfo.getMcsState() != 3) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.mcs, R.string.labelMcs, 3, mcsSetting);
			}

			//always added with full set to false
			KernelSetting.addToBackup(context, b, false, R.string.coreDisabledArray, R.string.labelCoresDisabled, 3, coreDisabledSetting);
		}
		if (misc) {
			if (GpuInfo.getGpuMax() != -1) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.gpuMax, R.string.labelGpuMax, 4, gpuMaxSetting);
			}
			if (!GpuInfo.getGpuGovernor().equals("-1")) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.gpuGovernor, R.string.labelGpuGovernor, 4, gpuGovernorSetting);
			}
			if (GpuInfo.getMinfrees() != null) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.minfrees, R.string.labelMinfrees, 4, minfreesSetting);
			}
			if (GpuInfo.getColors() != null) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.colors, R.string.labelColors, 4, colorsSetting);
				KernelSetting.addParamsToBackup(context, b, fullBackup, R.string.colorParams, 4, colorParamsSetting);
			}
			if (GpuInfo.getWakeParams(false).size() > 0) {
				KernelSetting.addParamsToBackup(context, b, fullBackup, R.string.wakeParams, 4, wakeParamsSetting);
			}
			if (GpuInfo.getTcp() != null) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.tcp, R.string.labelTcp, 4, tcpSetting);
			}
			if (GpuInfo.getVibration() != -1) {
				KernelSetting.addToBackup(context, b, fullBackup, R.string.vibration, R.string.labelVibration, 4, vibrationSetting);
			}
			if (GpuInfo.getSoundParams().size() > 0) {
				KernelSetting.addParamsToBackup(context, b, fullBackup, R.string.soundParams, 4, soundParamsSetting);
			}
			if (GpuInfo.getSoundControlState() != 3) {
				KernelSetting.addBooleanToBackup(context, b, fullBackup, R.string.soundControl, R.string.labelSoundControl, 4, soundControlSetting);
			}
			if (GpuInfo.getHighPerfSoundState() != 3) {
				KernelSetting.addBooleanToBackup(context, b, fullBackup, R.string.highPerfSound, R.string.labelHighPerfSound, 4, highPerfSoundSetting);
			}
		}
		// Flags are derived once, after every setting has been added.
		b.updateTypeFlags();
		return b;
	}

	/**
	 * Never returns null. A missing file, a read or class failure, or a content that is not an
	 * ArrayList all leave backupList null, so the caller gets an empty list and cannot tell a
	 * first run from an unreadable file.
	 */
	public static ArrayList getSavedBackups(Context context) {
		ArrayList backupList = null;
		try (FileInputStream fis = context.openFileInput("settings-backups");
			 SafeObjectInputStream ois = new SafeObjectInputStream(fis)) {
			backupList = (ArrayList) ois.readObject();
		} catch (FileNotFoundException fnfe) {
		} catch (Exception e) {
		}
		if (backupList == null) backupList = new ArrayList();
		return backupList;
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE, so the whole file is replaced by the new list. Failures are
	 * only printed; the caller gets no signal, and every element must be Serializable.
	 */
	public static void saveBackups(Context context, ArrayList list) {
		try (FileOutputStream fos = context.openFileOutput("settings-backups", 0);
			 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not refresh the category flags. create recomputes them at its end, but a later call
	 * leaves them stale until removeSettings or runVersionConversion runs.
	 */
	public void addSetting(KernelSetting setting) {
		mSettings.add(setting);
	}

	public void apply(Context context, boolean cpu, boolean io, boolean power, boolean misc) {
		apply(context, cpu, io, power, misc, null);
	}

	/**
	 * A setting whose type is outside 1 to 4 never matches and is skipped. Each matching setting
	 * is saved before the script runs, so it is recorded even if the root execution then fails.
	 */
	public void apply(Context context, boolean cpu, boolean io, boolean power, boolean misc, Runnable onFinish) {
		ScriptBuilder builder = new ScriptBuilder();
		for (Iterator iter = mSettings.iterator(); iter.hasNext(); ) {
			KernelSetting setting = (KernelSetting) iter.next();
			if ((setting.type == 1 && cpu) ||
					(setting.type == 2 && io) ||
					(setting.type == 3 && power) ||
					(setting.type == 4 && misc)) {
				builder.addKernelSetting(setting);
				//Save the applied setting
				if (context != null) setting.save(context);
			}
		}

		// With a null onFinish no post operation is set on the builder.
		if (onFinish != null) builder.setPostOperation(onFinish);
		builder.executeRoot();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags apply.
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Equality compares only the name and the number of settings. Two backups named "Night"
		// with three settings each are equal even if their values differ.
		if (o == null || !(o instanceof Backup)) return false;
		Backup other = (Backup) o;
		return (other.name.equals(name) && other.mSettings.size() == mSettings.size());
	}

	/**
	 * Returns the live list; changes made through it bypass updateTypeFlags.
	 */
	public ArrayList getSettings() {
		return mSettings;
	}

	/**
	 * Each label before misc gets a two-space separator, trimmed when misc is absent. With cpu and
	 * io true, "CPU  IO  " becomes "CPU  IO". With all flags false the result is empty and the
	 * delete branch is not taken.
	 */
	public String getTypeString(Context context) {
		StringBuilder b = new StringBuilder();
		if (cpu) b.append(context.getString(R.string.tabCpu)).append("  ");
		if (io) b.append(context.getString(R.string.tabIO)).append("  ");
		if (power) b.append(context.getString(R.string.tabPower)).append("  ");
		if (misc) b.append(context.getString(R.string.tabMisc));
		else if (cpu || io || power) b.delete(b.length() - 2, b.length());
		return b.toString();
	}

	/**
	 * All flags are cleared first so removed categories go false. Types other than 1 to 4 set
	 * nothing.
	 */
	private void updateTypeFlags() {
		misc = false;
		power = false;
		io = false;
		cpu = false;
		for (Iterator iter = mSettings.iterator(); iter.hasNext(); ) {
			KernelSetting setting = (KernelSetting) iter.next();
			switch (setting.type) {
				case 1:
					cpu = true;
					break;
				case 2:
					io = true;
					break;
				case 3:
					power = true;
					break;
				case 4:
					misc = true;
					break;
			}
		}
	}

	/**
	 * Removes the first element that KernelSetting.equals matches, then recomputes the flags in
	 * case the last setting of a category went.
	 */
	public void removeSettings(KernelSetting settingToRemove) {
		mSettings.remove(settingToRemove);
		updateTypeFlags();
	}

	//Move GPU settings into the misc category
	public void runVersionConversion() {
		// GPU max and GPU governor entries are retyped to misc (4) whatever type they held, so
		// apply's misc switch selects them. The flags are then recomputed.
		for (Iterator iter = mSettings.iterator(); iter.hasNext(); ) {
			KernelSetting setting = (KernelSetting) iter.next();
			if (setting.mKeyResId == R.string.gpuMax
					|| setting.mKeyResId == R.string.gpuGovernor) setting.type = 4;
		}
		updateTypeFlags();
	}


	@Override
	public String toString() {
		// Shows only the name and count, e.g. "[Backup=Night; size=3]".
		return "[Backup=" + name + "; size=" + mSettings.size() + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is five int flags, then the name, then the settings list. The reading side
		// must consume fields in this same order. writeTypedList needs every element to be
		// Parcelable.
		dest.writeInt(full ? 1 : 0);
		dest.writeInt(cpu ? 1 : 0);
		dest.writeInt(io ? 1 : 0);
		dest.writeInt(power ? 1 : 0);
		dest.writeInt(misc ? 1 : 0);

		dest.writeString(name);
		dest.writeTypedList(mSettings);
	}
}
