/*
 * Holds static, lazily filled caches of kernel tuning values read from sysfs and procfs files
 * through RootKernelInfo, and writes changes back through root ScriptBuilder scripts while saving
 * them in the default SharedPreferences. Each getter reads its files only while its cached field
 * holds the "not loaded" value (0 or null). It then stores either the parsed result or a sentinel
 * such as -1, "-1" or 3 meaning the file is absent. Setters update the cache, run a root script
 * and store the value under a string-resource key. loadAll fills every cache, reset clears most of
 * them, and saveState/restoreState carry them through a Bundle using matching keys. Lookup tables
 * such as kcalControls, vibratorPaths and gpuClockPaths come from the KernelPaths interface, and
 * several of them are indexed in parallel.
 */
package com.mibetra.root.kerneltweaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import com.mibetra.root.kerneltweaker.KernelPaths;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.Objects.ColorPreset;
import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.ScriptBuilder;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads, caches and applies kernel tuning values: GPU, vibration, sound,
 * screen colours, wake gestures, TCP congestion control and low memory
 * killer settings.
 */
public class SensorFlags implements KernelPaths {

   /**
    * Encodes the GPU clock-file lookup: 0 means not searched yet, 1 means a file from
    * gpuClockPaths was found and stored in gpuCurFreqFile, and 2 means none exists.
    */
   private static int gpuCurFreqState = 0;
   private static int gpuMax = 0;
   private static ArrayList<String> gpuFreqs = null;
   private static ArrayList<String> gpuGovernors = null;
   private static String gpuGovernor = null;

   /**
    * Vibration values come from the first readable entry of vibratorPaths; 0 means not read yet,
    * and after a search that finds nothing vibStrength is -1.
    */
   private static int vibStrength = 0;
   private static int vibMin = 0;
   private static int vibMax = 0;
   /**
    * Step size taken from vibratorSteps at the same index as the vibrator path that was found.
    */
   public static int vibrationStep = 0;

   /**
    * Screen colour values parsed from the space-separated kcal file, or null when unread or
    * unparsable.
    */
   private static ArrayList<Integer> colors = null;

   /**
    * Both sound states use 0 for not read, 1 for enabled, 2 for disabled and 3 for a missing
    * control file.
    */
   private static int soundControlState = 0;
   private static int highPerfSoundState = 0;

   private static ArrayList<String> tcpCongestions = null;
   /**
    * Low memory killer thresholds after conversion by getMinfrees, not the raw kernel numbers.
    */
   private static ArrayList<Integer> minfrees = null;

   /**
    * Each list holds only the controls whose files exist and hold an integer; an empty list is
    * cached and is not re-read.
    */
   private static ArrayList<Parameter> colorParams = null;
   private static ArrayList<Parameter> soundParams = null;
   private static ArrayList<Parameter> wakeParams = null;

   private static ArrayList<ColorPreset> colorPresets = null;

   /**
    * Paths found by the GPU and vibration getters; they stay null until the matching getter has
    * found a file.
    */
   public static String gpuCurFreqFile = null;
   public static String gpuMaxFreqFile = null;
   public static String gpuAvailFreqFile = null;
   public static String gpuGovernorFile = null;
   public static String gpuAvailGovernorsFile = null;
   public static String vibrationFile = null;

   // Label - File
   private static final String[][] wakeTouchEntries = {
         { "dt_wake_enabled", "/sys/devices/virtual/input/lge_touch/dt_wake_enabled" },
         { "doubletap_to_wake", "/sys/module/lge_touch_core/parameters/doubletap_to_wake" },
         { "doubletap2wake", "/sys/android_touch/doubletap2wake" },
         { "double_tap_enabled", "/proc/touchpanel/double_tap_enable" },
         { "s2w_s2sonly", "/sys/android_touch/s2w_s2sonly" },
         { "sweep2wake", "/sys/android_touch/sweep2wake" },
         { "tw_enabled", "/sys/class/misc/touchwakee/tw_enabled" },
         { "tw_delay", "/sys/class/misc/touchwakee/tw_delay" },
         { "tw_charger_mode", "/sys/class/misc/touchwakee/tw_charger_mode" } };
   /**
    * Each preset holds six comma-separated values, in the same comma-joined form getMinfreesString
    * produces.
    */
   public static final String[] minfreePresets = { "2,4,5,8,12,16",
         "4,8,10,16,24,32", "4,8,16,32,48,64", "8,16,32,64,96,128",
         "16,32,64,128,192,256" };

   /**
    * Every key written here must match the key read in restoreState, or that cache comes back at
    * its "not loaded" value.
    */
   public static void saveState(Bundle outState) {
      outState.putInt("mGpuMax", gpuMax);
      outState.putInt("mStateGpuCurFreq", gpuCurFreqState);
      outState.putInt("mVibStrength", vibStrength);
      outState.putInt("mVibMin", vibMin);
      outState.putInt("mVibMax", vibMax);
      outState.putInt("mStateSoundControl", soundControlState);
      outState.putInt("mStateHighPerfSound", highPerfSoundState);

      outState.putStringArrayList("mTcps", tcpCongestions);
      outState.putStringArrayList("mGpuGovernors", gpuGovernors);
      outState.putStringArrayList("mGpuFreqs", gpuFreqs);

      outState.putString("mGpuGovernor", gpuGovernor);

      outState.putParcelableArrayList("mWakeParams", wakeParams);
      outState.putParcelableArrayList("mColorParams", colorParams);
      outState.putParcelableArrayList("mSoundParams", soundParams);

      outState.putString("mGpuCurFreqFile", gpuCurFreqFile);
      outState.putString("mGpuMaxFreqFile", gpuMaxFreqFile);
      outState.putString("mGpuAvailFreqFile", gpuAvailFreqFile);
      outState.putString("mGpuGovernorFile", gpuGovernorFile);
      outState.putString("mGpuAvailGovernorsFile", gpuAvailGovernorsFile);
      outState.putString("mVibrationFile", vibrationFile);

      outState.putIntegerArrayList("mMinfrees", minfrees);
      outState.putIntegerArrayList("mColors", colors);

      outState.putInt("mVibrationStep", vibrationStep);

      outState.putParcelableArrayList("mColorPresets", colorPresets);
   }

   /**
    * Missing int keys come back as 0 and missing list or string keys as null, which are exactly
    * the "not loaded" values, so the getters re-read those settings from the kernel on their next
    * call.
    */
   public static void restoreState(Bundle savedInstanceState) {
      gpuMax = savedInstanceState.getInt("mGpuMax");
      gpuCurFreqState = savedInstanceState.getInt("mStateGpuCurFreq");
      vibStrength = savedInstanceState.getInt("mVibStrength");
      vibMin = savedInstanceState.getInt("mVibMin");
      vibMax = savedInstanceState.getInt("mVibMax");
      soundControlState = savedInstanceState.getInt("mStateSoundControl");
      highPerfSoundState = savedInstanceState.getInt("mStateHighPerfSound");

      tcpCongestions = savedInstanceState.getStringArrayList("mTcps");
      gpuGovernors = savedInstanceState.getStringArrayList("mGpuGovernors");
      gpuFreqs = savedInstanceState.getStringArrayList("mGpuFreqs");

      gpuGovernor = savedInstanceState.getString("mGpuGovernor");

      wakeParams = savedInstanceState.getParcelableArrayList("mWakeParams");
      colorParams = savedInstanceState.getParcelableArrayList("mColorParams");
      soundParams = savedInstanceState.getParcelableArrayList("mSoundParams");

      gpuCurFreqFile = savedInstanceState.getString("mGpuCurFreqFile");
      gpuMaxFreqFile = savedInstanceState.getString("mGpuMaxFreqFile");
      gpuAvailFreqFile = savedInstanceState.getString("mGpuAvailFreqFile");
      gpuGovernorFile = savedInstanceState.getString("mGpuGovernorFile");
      gpuAvailGovernorsFile = savedInstanceState
            .getString("mGpuAvailGovernorsFile");
      vibrationFile = savedInstanceState.getString("mVibrationFile");

      minfrees = savedInstanceState.getIntegerArrayList("mMinfrees");
      colors = savedInstanceState.getIntegerArrayList("mColors");

      vibrationStep = savedInstanceState.getInt("mVibrationStep");

      colorPresets = savedInstanceState
            .getParcelableArrayList("mColorPresets");
   }

   /**
    * Initialize the class by loading all of the likely values.
    */
   public static void loadAll() {
      // Forces a fresh wake-gesture scan even if a list is already cached, while the other getters
      // only read what is still unset.
      getWakeParams(true);
      getMinfrees();
      getScreenColors();
      getKcalParams();
      getTcpCongestionList();
      getSoundControlState();
      getHighPerfSoundState();
      getSoundParams();
      // Also fills gpuMax, because hasGpuClockFile calls getGpuMax; the following getGpuMax call
      // then returns the cached value.
      hasGpuClockFile();
      getGpuMax();
      getGpuFrequencies();
      // Runs before getGpuGovernor so that, for the Mali dvfs_governor file, the current governor
      // is already set from its "[Current Governor]" line and getGpuGovernor returns it without
      // another read.
      getGpuGovernors();
      getGpuGovernor();
      getVibStrength();
   }

   /**
    * Clear the cached values.
    */
   public static void reset() {
      // Sets each field back to its "not loaded" value so the next getter call reads the kernel
      // files again.
      highPerfSoundState = 0;
      soundControlState = 0;
      vibMax = 0;
      vibMin = 0;
      vibStrength = 0;
      gpuCurFreqState = 0;
      gpuMax = 0;
      gpuFreqs = null;
      gpuGovernors = null;
      tcpCongestions = null;
      gpuGovernor = null;
      soundParams = null;
      colorParams = null;
      wakeParams = null;
      vibrationFile = null;
      gpuAvailGovernorsFile = null;
      gpuGovernorFile = null;
      gpuAvailFreqFile = null;
      gpuMaxFreqFile = null;
      gpuCurFreqFile = null;
      colors = null;
      minfrees = null;
      vibrationStep = 0;
   }

   /**
    * Converts each kernel value with v * 4 / 1024, turning a count of 4 KB pages into megabytes;
    * for example "18432,23040" becomes [72, 90]. Integer division drops remainders, so 18433 also
    * gives 72.
    */
   public static ArrayList<Integer> getMinfrees() {
      if (minfrees == null) {
         String input = RootKernelInfo
               .readFile("/sys/module/lowmemorykiller/parameters/minfree");

         if (input != null) {
            String[] input_values = input.split(",");
            minfrees = new ArrayList<Integer>();

            // The try wraps the whole loop, so a bad token stops parsing but keeps the values
            // already added; if the first token fails the list is empty and is reset to null.
            try {
               for (String v : input_values) {
                  int in = Integer.parseInt(v) * 4 / 1024;
                  minfrees.add(in);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            if (minfrees.size() == 0) {
               minfrees = null;
            }
         }
      }

      return minfrees;
   }

   /**
    * Reverses getMinfrees with i * 1024 / 4, so [72, 90] becomes "18432,23040"; values that lost a
    * remainder when read come back rounded down.
    */
   public static String getMinfreesString() {
      String res = null;
      ArrayList<Integer> minfrees = getMinfrees();

      if (minfrees == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder();
      for (Integer i : minfrees) {
         sb.append(i * 1024 / 4).append(",");
      }
      // Drops the trailing comma left by the loop.
      sb.deleteCharAt(sb.length() - 1);
      res = sb.toString();

      return res;
   }

   /**
    * Writes the kernel form of the thresholds through a root script and stores that same string in
    * preferences.
    */
   public static void saveMinfrees(Context context) {
      String minfreesString = getMinfreesString();
      new ScriptBuilder().addMinfrees(minfreesString).executeRoot();
      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      sp.edit()
            .putString(context.getString(R.string.minfrees), minfreesString)
            .apply();
   }

   /**
    * kcalControls and kcalRanges are parallel arrays, so the index of the matching control name
    * picks its range; null means the parameter name is not in the table.
    */
   public static int[] getKcalRange(Parameter p) {
      for (int i = 0; i < kcalControls.length; i++) {
         if (p.param.equals(kcalControls[i][0])) {
            return kcalRanges[i];
         }
      }

      return null;
   }

   /**
    * Column 0 of each kcalControls row is the parameter name and column 1 its label; an unknown
    * name gives null.
    */
   public static String getKcalControlLabel(Parameter p) {
      for (String[] control : kcalControls) {
         if (p.param.equals(control[0])) {
            return control[1];
         }
      }

      return null;
   }

   /**
    * Adds a command for every cached colour parameter to one script and saves each to preferences,
    * then runs the script once after the loop; with nothing loaded it does nothing.
    */
   public static void applyKcalParams(Context context) {
      if (colorParams == null) {
         return;
      }

      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      ScriptBuilder sb = new ScriptBuilder();

      for (Parameter p : colorParams) {
         sb.addColorParam(p);
         RootKernelInfo.saveParameter(sp, p,
               context.getString(R.string.colorParams));
      }

      sb.executeRoot();
   }

   /**
    * Each kcal file is read once; Integer.parseInt only checks that the text is an integer, and
    * the Parameter keeps the original string under the file's last path segment, such as
    * "kcal_cont". Files that are missing or non-numeric are skipped silently.
    */
   public static ArrayList<Parameter> getKcalParams() {
      if (colorParams == null) {
         colorParams = new ArrayList<Parameter>();

         // kcal_cont
         String cont = RootKernelInfo
               .readFile("/sys/devices/platform/kcal_ctrl.0/kcal_cont");

         if (cont != null) {
            try {
               Integer.parseInt(cont);
               colorParams.add(new Parameter(new File(
                     "/sys/devices/platform/kcal_ctrl.0/kcal_cont").getName(),
                     cont));
            } catch (NumberFormatException ex) {
            }
         }

         // kcal_hue
         String hue = RootKernelInfo
               .readFile("/sys/devices/platform/kcal_ctrl.0/kcal_hue");
         if (hue != null) {
            try {
               Integer.parseInt(hue);
               colorParams.add(new Parameter(new File(
                     "/sys/devices/platform/kcal_ctrl.0/kcal_hue").getName(),
                     hue));
            } catch (NumberFormatException ex) {
            }
         }

         // kcal_sat
         String sat = RootKernelInfo
               .readFile("/sys/devices/platform/kcal_ctrl.0/kcal_sat");
         if (sat != null) {
            try {
               Integer.parseInt(sat);
               colorParams.add(new Parameter(new File(
                     "/sys/devices/platform/kcal_ctrl.0/kcal_sat").getName(),
                     sat));
            } catch (NumberFormatException ex) {
            }
         }

         // kcal_val
         String val = RootKernelInfo
               .readFile("/sys/devices/platform/kcal_ctrl.0/kcal_val");
         if (val != null) {
            try {
               Integer.parseInt(val);
               colorParams.add(new Parameter(new File(
                     "/sys/devices/platform/kcal_ctrl.0/kcal_val").getName(),
                     val));
            } catch (NumberFormatException ex) {
            }
         }
      }

      return colorParams;
   }

   /**
    * Joins the cached colours with single spaces, for example [255, 250, 240] becomes "255 250
    * 240", writes them through a root script and saves the same string to preferences.
    */
   public static void saveScreenColors(Context context) {
      if (colors == null) {
         return;
      }
      StringBuilder sb = new StringBuilder();
      for (Integer i : colors) {
         sb.append(i).append(" ");
      }
      // Removes the space appended after the last value.
      sb.deleteCharAt(sb.length() - 1);
      new ScriptBuilder().addScreenColors(sb.toString()).executeRoot();
      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      sp.edit().putString(context.getString(R.string.colors), sb.toString())
            .apply();
   }

   /**
    * Any unparsable token discards the whole list and leaves it null, so the file is read again on
    * the next call.
    */
   public static ArrayList<Integer> getScreenColors() {
      if (colors == null) {
         String val = RootKernelInfo
               .readFile("/sys/devices/platform/kcal_ctrl.0/kcal");
         if (val != null) {
            try {
               String[] temp = val.split(" ");
               colors = new ArrayList<Integer>();
               for (String t : temp) {
                  colors.add(Integer.parseInt(t));
               }
            } catch (Exception e) {
               // Error, just reject it.
               colors = null;
            }
         }
      }
      return colors;
   }

   /**
    * Only chooses between ScriptBuilder.enableAdb with the given value and disableAdb.
    */
   public static void setAdbEnabled(boolean enabled, String value) {
      ScriptBuilder sb = new ScriptBuilder();
      if (enabled) {
         sb.enableAdb(value);
      } else {
         sb.disableAdb();
      }
   }

   /**
    * Formatter.formatIpAddress turns the Wi-Fi connection's integer address into dotted-decimal
    * text.
    */
   public static String getIpAddress(Context context) {
      WifiManager wifiManager = (WifiManager) context
            .getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      int ip = wifiInfo.getIpAddress();

      String ipString = Formatter.formatIpAddress(ip);

      return ipString;
   }

   /**
    * Reads the system property through the getprop command and joins its output lines; an
    * IOException leaves the output null and the method returns null, while an empty property
    * returns "-1".
    */
   public static String getAdbTcpPort() {
      String output = null;
      try {
         Process process = Runtime.getRuntime().exec("getprop service.adb.tcp.port");
         BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
         StringBuilder sb = new StringBuilder();
         String line;
         while ((line = in.readLine()) != null) {
            sb.append(line).append("\n");
         }
         in.close();
         process.destroy();
         output = sb.toString();
      } catch (IOException ex) {
      }
      String res = null;
      if (output != null) {
         res = output.trim();
         if (res.isEmpty()) {
            res = "-1";
         }
      }
      return res;
   }

   /**
    * The cache is set first (1 for enabled, 2 for disabled), so getSoundControlState reports the
    * new value without reading the file again.
    */
   public static void setSoundControl(Context context, boolean enabled) {
      soundControlState = enabled ? 1 : 2;
      new ScriptBuilder().addSoundControl(enabled).executeRoot();
      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      sp.edit().putBoolean(context.getString(R.string.soundControl), enabled)
            .apply();
   }

   /**
    * Follows the same pattern as setSoundControl for the high performance sound switch.
    */
   public static void setHighPerfSound(Context context, boolean enabled) {
      highPerfSoundState = enabled ? 1 : 2;
      new ScriptBuilder().addHighPerfSound(enabled).executeRoot();
      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      sp.edit()
            .putBoolean(context.getString(R.string.highPerfSound), enabled)
            .apply();
   }

   /**
    * Only the exact text "1" counts as enabled; any other readable content gives 2, and a failed
    * read gives 3. The value is cached, so the file is read only once until reset.
    */
   public static int getSoundControlState() {
      if (soundControlState == 0) {
         String s = RootKernelInfo
               .readFile("/sys/module/snd_soc_wcd9320/parameters/enable_fs");
         if (s == null) {
            soundControlState = 3;
         }
         else if (s.equals("1")) {
            soundControlState = 1;
         }
         else {
            soundControlState = 2;
         }
      }

      return soundControlState;
   }

   public static int getHighPerfSoundState() {
      if (highPerfSoundState == 0) {
         String s = RootKernelInfo
               .readFile("/sys/devices/virtual/misc/soundcontrol/highperf_enabled");
         if (s == null) {
            highPerfSoundState = 3;
         }
         else if (s.equals("1")) {
            highPerfSoundState = 1;
         }
         else {
            highPerfSoundState = 2;
         }
      }

      return highPerfSoundState;
   }

   /**
    * soundControlLabels rows pair a parameter name with a display label; an unknown name gives
    * null.
    */
   public static String getSoundControlLabel(Parameter param) {
      for (String[] label : soundControlLabels) {
         if (param.param.equals(label[0])) {
            return label[1];
         }
      }

      return null;
   }

   /**
    * soundControlPaths rows pair a parameter name with its file path, and soundControlLimits is
    * indexed in parallel with them, which getSoundControlLimits relies on.
    */
   public static String getSoundControlPath(Parameter param) {
      for (String[] path : soundControlPaths) {
         if (param.param.equals(path[0])) {
            return path[1];
         }
      }

      return null;
   }

   public static int[] getSoundControlLimits(Parameter param) {
      for (int i = 0; i < soundControlPaths.length; i++) {
         String[] path = soundControlPaths[i];
         if (param.param.equals(path[0])) {
            return soundControlLimits[i];
         }
      }

      return null;
   }

   /**
    * Builds one script for every cached sound parameter and saves each one; it runs only after the
    * loop, and does nothing if getSoundParams has never run.
    */
   public static void applySoundParams(Context context) {
      if (soundParams == null) {
         return;
      }

      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      ScriptBuilder sb = new ScriptBuilder();

      for (Parameter p : soundParams) {
         sb.addSoundParam(p);
         RootKernelInfo.saveParameter(sp, p,
               context.getString(R.string.soundParams));
      }

      sb.executeRoot();
   }

   /**
    * Builds the list once from up to seven files; each value is checked with Integer.parseInt and
    * stored as text under the file's last path segment, and failed or missing reads are skipped.
    */
   public static ArrayList<Parameter> getSoundParams() {
      if (soundParams == null) {
         soundParams = new ArrayList<Parameter>();

         // headphone_gain
         String gain = RootKernelInfo
               .readFile("/sys/kernel/sound_control_3/gpl_headphone_gain");
         if (gain != null) {
            try {
               // Keeps only the first space-separated field, so "10 10" is stored as "10".
               gain = gain.split(" ")[0];
               Integer.parseInt(gain);
               soundParams.add(new Parameter(new File(
                     "/sys/kernel/sound_control_3/gpl_headphone_gain")
                     .getName(), gain));
            } catch (NumberFormatException ex) {
            }
         }

         // mic_gain
         gain = RootKernelInfo
               .readFile("/sys/kernel/sound_control_3/gpl_mic_gain");
         if (gain != null) {
            try {
               // This value is not split, so content with more than one field fails the integer
               // check and the control is left out.
               Integer.parseInt(gain);
               soundParams.add(new Parameter(new File(
                     "/sys/kernel/sound_control_3/gpl_mic_gain").getName(),
                     gain));
            } catch (NumberFormatException ex) {
            }
         }

         // cam_mic_gain
         gain = RootKernelInfo
               .readFile("/sys/kernel/sound_control_3/gpl_cam_mic_gain");
         if (gain != null) {
            try {
               Integer.parseInt(gain);
               soundParams.add(new Parameter(new File(
                     "/sys/kernel/sound_control_3/gpl_cam_mic_gain").getName(),
                     gain));
            } catch (NumberFormatException ex) {
            }
         }

         // speaker_gain
         gain = RootKernelInfo
               .readFile("/sys/kernel/sound_control_3/gpl_speaker_gain");
         if (gain != null) {
            try {
               gain = gain.split(" ")[0];
               Integer.parseInt(gain);
               soundParams.add(new Parameter(new File(
                     "/sys/kernel/sound_control_3/gpl_speaker_gain")
                     .getName(), gain));
            } catch (NumberFormatException ex) {
            }
         }

         // headphone_pa_gain
         gain = RootKernelInfo
               .readFile("/sys/kernel/sound_control_3/gpl_headphone_pa_gain");
         if (gain != null) {
            try {
               gain = gain.split(" ")[0];
               Integer.parseInt(gain);
               soundParams.add(new Parameter(new File(
                     "/sys/kernel/sound_control_3/gpl_headphone_pa_gain")
                     .getName(), gain));
            } catch (NumberFormatException ex) {
            }
         }

         // mic_boost
         gain = RootKernelInfo
               .readFile("/sys/devices/virtual/misc/soundcontrol/mic_boost");
         if (gain != null) {
            try {
               Integer.parseInt(gain);
               soundParams.add(new Parameter(new File(
                     "/sys/devices/virtual/misc/soundcontrol/mic_boost")
                     .getName(), gain));
            } catch (NumberFormatException ex) {
            }
         }

         // volume_boost
         gain = RootKernelInfo
               .readFile("/sys/devices/virtual/misc/soundcontrol/volume_boost");
         if (gain != null) {
            try {
               Integer.parseInt(gain);
               soundParams.add(new Parameter(new File(
                     "/sys/devices/virtual/misc/soundcontrol/volume_boost")
                     .getName(), gain));
            } catch (NumberFormatException ex) {
            }
         }
      }

      return soundParams;
   }

   /**
    * An unparsable value leaves the cached strength unchanged, but the value is still written
    * through the script and saved to preferences.
    */
   public static void setVibration(final Context context, String value,
         boolean vibrate) {
      try {
         vibStrength = Integer.parseInt(value);
      } catch (Exception ex) {
      }

      ScriptBuilder sb = new ScriptBuilder().addVibration(value);

      if (vibrate) {
         // Vibrate once the new strength has been written
         sb.setPostOperation(new Runnable() {
            @Override
            public void run() {
               try {
                  Vibrator vibrator = (Vibrator) context
                        .getSystemService(Context.VIBRATOR_SERVICE);
                  // Vibrates for 500 ms so the user feels the new strength; failures are ignored.
                  vibrator.vibrate(500L);
               } catch (Exception ex) {
               }
            }
         });
      }
      sb.executeRoot();

      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      sp.edit().putString(context.getString(R.string.vibration), value).apply();
   }

   public static int getVibMin() {
      return vibMin;
   }

   public static int getVibMax() {
      return vibMax;
   }

   /**
    * Tries vibratorPaths in order and keeps the first file whose digits parse, because replaceAll
    * removes every non-digit; for example "45%" yields 45. The index found also picks the min, max
    * and step for that device.
    */
   public static int getVibStrength() {
      if (vibStrength == 0) {
         for (int i = 0; i < vibratorPaths.length; i++) {
            String vib_path = vibratorPaths[i];
            String val = RootKernelInfo.readFile(vib_path);
            if (val != null) {
               try {
                  vibrationFile = vib_path;
                  vibStrength = Integer.parseInt(val.replaceAll("\\D+", ""));
                  vibMin = readVibMin(i);
                  vibMax = readVibMax(i);
                  vibrationStep = vibratorSteps[i];
                  break;
               } catch (Exception ex) {
               }
            }
         }

         // Marks a finished search with -1 so later calls skip the file reads.
         if (vibStrength == 0) {
            vibStrength = -1;
         }
      }

      return vibStrength;
   }

   /**
    * Only positions 2 and 4 have kernel files for the lower bound; other positions, or a failed
    * read, use column 1 of vibratorRanges.
    */
   private static int readVibMin(int position) {
      String path = null;
      switch (position) {
         case 2:
            path = "/sys/class/timed_output/vibrator/vtg_min";
            break;
         case 4:
            path = "/sys/class/timed_output/vibrator/pwm_min";
            break;
         default:
            break;
      }

      if (path != null) {
         String min = RootKernelInfo.readFile(path);
         if (min != null) {
            try {
               return Integer.parseInt(min);
            } catch (NumberFormatException ex) {
            }
         }
      }

      // Fallback
      return vibratorRanges[position][1];
   }

   /**
    * Mirrors readVibMin but takes the fallback from column 0 of vibratorRanges, so each row stores
    * the maximum first and the minimum second.
    */
   private static int readVibMax(int position) {
      String path = null;
      switch (position) {
         case 2:
            path = "/sys/class/timed_output/vibrator/vtg_max";
            break;
         case 4:
            path = "/sys/class/timed_output/vibrator/pwm_max";
            break;
         default:
            break;
      }

      if (path != null) {
         String max = RootKernelInfo.readFile(path);
         if (max != null) {
            try {
               return Integer.parseInt(max);
            } catch (NumberFormatException ex) {
            }
         }
      }

      // Fallback
      return vibratorRanges[position][0];
   }

   /**
    * Moves the chosen algorithm to the front of the cached list, because getTcpCongestion reports
    * element 0 as the current one.
    */
   public static void setTcpCongestion(Context context, String val) {
      tcpCongestions.remove(val);
      tcpCongestions.add(0, val);
      new ScriptBuilder().addTcpCongestion(val).executeRoot();
      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      sp.edit().putString(context.getString(R.string.tcp), val).apply();
   }

   /**
    * Returns the first entry of the list, which after setTcpCongestion is the most recently chosen
    * algorithm.
    */
   public static String getTcpCongestion() {
      return getTcpCongestionList().get(0);
   }

   /**
    * Splits the space-separated list of available algorithms; if the read returns null, split
    * throws inside the try and the empty list is replaced with null so the next call tries again.
    */
   public static ArrayList<String> getTcpCongestionList() {
      if (tcpCongestions == null) {
         tcpCongestions = new ArrayList<String>();
         String input = RootKernelInfo
               .readFile("/proc/sys/net/ipv4/tcp_available_congestion_control");
         try {
            String[] input_values = input.split(" ");
            for (String v : input_values) {
               tcpCongestions.add(v);
            }
         } catch (Exception e) {
            if (tcpCongestions.size() == 0) {
               tcpCongestions = null;
            }
         }
      }

      return tcpCongestions;
   }

   /**
    * Loads presets once through ColorPreset.loadPresets and then serves the cached list.
    */
   public static ArrayList<ColorPreset> getColorPresets(Context context) {
      if (colorPresets == null) {
         colorPresets = ColorPreset.loadPresets(context);
      }
      return colorPresets;
   }

   /**
    * Scans every wakeTouchEntries row and keeps only files that could be read, labelled with their
    * row name; the list is then sorted with Parameter's natural ordering.
    */
   public static ArrayList<Parameter> getWakeParams(boolean forceRefresh) {
      if (wakeParams == null || forceRefresh) {
         wakeParams = new ArrayList<Parameter>();
         for (String[] entry : wakeTouchEntries) {
            String val = RootKernelInfo.readFile(entry[1]);

            // tw_delay must be numeric, so unparsable content is replaced with "0" and the entry
            // is still shown.
            if (entry[0].equals("tw_delay") && val != null) {
               try {
                  Integer.parseInt(val);
               } catch (NumberFormatException ex) {
                  val = "0";
               }
            }

            if (val != null) {
               wakeParams.add(new Parameter(entry[0], val));
            }
         }

         if (wakeParams.size() > 1) {
            Collections.sort(wakeParams);
         }
      }

      return wakeParams;
   }

   /**
    * Writes the parameter through a root script and stores it under the wakeParams preference key.
    */
   public static void setWakeControl(Context context, Parameter param) {
      new ScriptBuilder().addWakeControl(param).executeRoot();
      RootKernelInfo.saveParameter(PreferenceManager
            .getDefaultSharedPreferences(context), param, context
            .getString(R.string.wakeParams));
   }

   /**
    * Returns the file column of the wakeTouchEntries row with this label, or null for an unknown
    * label.
    */
   public static String getWakePath(String label) {
      for (String[] entry : wakeTouchEntries) {
         if (entry[0].equals(label)) {
            return entry[1];
         }
      }

      return null;
   }

   /**
    * Picks a string-resource array for the label and appends each option's index, so option 0
    * becomes its text followed by " (0)". Labels without a branch, such as tw_delay, return null.
    */
   public static ArrayList<String> getWakeMenuOptions(Context context,
         String label) {
      int[] res = null;
      if (label.equals("dt_wake_enabled") || label.equals("tw_enabled")
            || label.equals("tw_charger_mode")) {
         res = wakeMenuSimpleOptions;
      }
      else if (label.equals("doubletap_to_wake")) {
         res = wakeMenuPositionOptions;
      }
      else if (label.equals("doubletap2wake")) {
         res = wakeMenuScreenOptions;
      }
      else if (label.equals("double_tap_enabled")) {
         res = wakeMenuDoubleTapOptions;
      }
      else if (label.equals("s2w_s2sonly")) {
         res = wakeMenuSweepToSleepOptions;
      }
      else if (label.equals("sweep2wake")) {
         res = wakeMenuSleepOptions;
      }

      if (res != null) {
         ArrayList<String> mWakeMenuOptions = new ArrayList<String>(res.length);
         for (int i = 0; i < res.length; i++) {
            mWakeMenuOptions.add(context.getString(res[i]) + " (" + i + ")");
         }
         return mWakeMenuOptions;
      }

      return null;
   }

   /**
    * Records the first clock file that exists, but reports true only while getGpuMax also finds a
    * value other than -1.
    */
   public static boolean hasGpuClockFile() {
      if (gpuCurFreqState == 0) {
         for (String clock : gpuClockPaths) {
            if (new File(clock).exists()) {
               gpuCurFreqFile = clock;
               gpuCurFreqState = 1;
               return getGpuMax() != -1;
            }
         }
         gpuCurFreqState = 2;
      }

      return gpuCurFreqState == 1 && getGpuMax() != -1;
   }

   /**
    * Uses the first file in gpuMaxClockPaths that exists and holds an integer; if none does, it
    * falls back to the gpu_oc file, and it caches -1 when that fails too.
    */
   public static int getGpuMax() {
      if (gpuMax == 0) {
         for (String gpuMaxClock : gpuMaxClockPaths) {
            if (new File(gpuMaxClock).exists()) {
               String val = RootKernelInfo.readFile(gpuMaxClock);

               if (val != null) {
                  try {
                     gpuMax = Integer.parseInt(val);
                     gpuMaxFreqFile = gpuMaxClock;
                     break; // Found it!
                  } catch (NumberFormatException ex) {
                  }
               }
            }
         }
         if (gpuMax == 0) {
            if (new File("/sys/devices/system/cpu/cpu0/cpufreq/gpu_oc").exists()) {
               String val = RootKernelInfo
                     .readFile("/sys/devices/system/cpu/cpu0/cpufreq/gpu_oc");
               try {
                  gpuMax = Integer.parseInt(val);
                  gpuMaxFreqFile = "/sys/devices/system/cpu/cpu0/cpufreq/gpu_oc";
               } catch (NumberFormatException ex) {
                  gpuMax = -1;
               }
            }
            else {
               gpuMax = -1;
            }
         }
      }

      return gpuMax;
   }

   /**
    * True only when getGpuMax took its value from the gpu_oc fallback file.
    */
   public static boolean isGpuOverclock() {
      return gpuMaxFreqFile != null
            && gpuMaxFreqFile.equals("/sys/devices/system/cpu/cpu0/cpufreq/gpu_oc");
   }

   /**
    * Uses the first frequency file that exists and can be read, splitting its trimmed content on
    * spaces and sorting the values with RootKernelInfo.sortNumeric; if no file works, an empty
    * list is cached.
    */
   public static ArrayList<String> getGpuFrequencies() {
      if (gpuFreqs == null) {
         gpuFreqs = new ArrayList<String>();

         for (String freq : gpuAvailableFreqPaths) {
            if (new File(freq).exists()) {

               String input = RootKernelInfo.readFile(freq);

               if (input != null) {
                  String[] input_values = input.trim().split(" ");
                  Collections.addAll(gpuFreqs, input_values);

                  // Sort the available freqs
                  RootKernelInfo.sortNumeric(gpuFreqs);

                  gpuAvailFreqFile = freq;

                  break;
               }
            }
         }
      }

      return gpuFreqs;
   }

   /**
    * Takes the text of the first governor file that exists and reads as non-null; "-1" marks a
    * finished search with no result so the files are not probed again.
    */
   public static String getGpuGovernor() {
      if (gpuGovernor == null) {

         for (String gov : gpuGovernorPaths) {
            if (new File(gov).exists()) {
               gpuGovernor = RootKernelInfo.readFile(gov);
               if (gpuGovernor != null) {
                  gpuGovernorFile = gov;
                  break;
               }
            }
         }

         if (gpuGovernor == null) {
            gpuGovernor = "-1";
         }
      }

      return gpuGovernor;
   }

   /**
    * Reads the first available-governors file that exists and returns content; a list that stays
    * empty is filled from gpuGovernorNames.
    */
   public static ArrayList<String> getGpuGovernors() {
      if (gpuGovernors == null) {
         gpuGovernors = new ArrayList<String>();

         for (String gov : gpuAvailableGovernorPaths) {
            if (new File(gov).exists()) {
               String input = RootKernelInfo.readFile(gov);
               if (input != null) {
                  if (gov.equals("/sys/devices/14ac0000.mali/dvfs_governor")) {
                     // One entry per line; the current governor's line starts
                     // with "[Current Governor]"
                     String[] input_values = input.split("\n");

                     for (int i = 0; i < input_values.length; i++) {
                        String pval = input_values[i];
                        // For "[Current Governor] interactive", split(" ") gives "[Current",
                        // "Governor]" and "interactive", so index 2 is the name; it also becomes
                        // the cached current governor.
                        if (pval.startsWith("[Current Governor]")) {
                           // The third word is the governor's name
                           gpuGovernor = pval.split(" ")[2];
                           gpuGovernors.add(gpuGovernor);
                        }
                        else {
                           gpuGovernors.add(pval);
                        }
                     }

                     gpuAvailGovernorsFile = gov;
                     // In this format the same file reports both the available governors and the
                     // current one, so it serves as both paths.
                     gpuGovernorFile = gov;

                     break;
                  }
                  else {
                     String[] input_values = input.split(" ");

                     Collections.addAll(gpuGovernors, input_values);

                     gpuAvailGovernorsFile = gov;

                     break;
                  }
               }
            }
         }

         if (gpuGovernors.size() == 0) {
            Collections.addAll(gpuGovernors, gpuGovernorNames);
         }
      }

      return gpuGovernors;
   }

   /**
    * Drops the last six characters of a frequency string, so "450000000" becomes "450" followed by
    * the MHz label; strings of six characters or fewer are kept whole.
    */
   public static String formatMhz(Context context, String s) {
      String mhz = context.getString(R.string.labelMhz);
      int len = s.length();
      if (len > 6) {
         s = s.substring(0, s.length() - 6);
      }

      return s + " " + mhz;
   }

   /**
    * On a parse failure the old cached maximum stays, yet the raw string is still written and
    * saved.
    */
   public static void setGpuMax(Context context, String max) {
      try {
         gpuMax = Integer.parseInt(max);
      } catch (NumberFormatException ex) {
         // Failed, do nothing.
      }

      new ScriptBuilder().addGpuMax(max).executeRoot();

      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      sp.edit().putString(context.getString(R.string.gpuMax), max).apply();
   }

   /**
    * Updates the cache before writing, so getGpuGovernor returns the new governor without reading
    * the kernel file again.
    */
   public static void setGpuGovernor(Context context, String governor) {
      gpuGovernor = governor;

      new ScriptBuilder().addGpuGovernor(governor).executeRoot();

      SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
      sp.edit().putString(context.getString(R.string.gpuGovernor), governor)
            .apply();
   }

}
