package com.mibetra.root.kerneltweaker.tuning;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.SensorFlags;
import com.mibetra.root.kerneltweaker.KernelPaths;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Shared file access for the tuning classes. It also passes initialize, reset and state
 * save/restore on to each of them.
 */
public class RootKernelInfo implements KernelPaths {

    public static boolean hasRoot = false;
    private static String kernelVersion;

    public static void initialize(boolean isRooted) {
        // Set first because every loader below reads through readFile, which only retries with
        // chmod when hasRoot is true.
        hasRoot = isRooted;
        CpuTuner.loadAll();
        IoTuner.loadAll();
        KernelTweaks.initialize();
        SensorFlags.loadAll();
        getKernelVersion();
    }

    public static void reset() {
        kernelVersion = null;
        CpuTuner.reset();
        IoTuner.reset();
        KernelTweaks.reset();
        SensorFlags.reset();
    }

    /**
     * Every class writes its own keys into this one Bundle, so key names must stay distinct across
     * classes.
     */
    public static void saveState(Bundle b) {
        //Variables held in this static class
        b.putBoolean("hasRoot", hasRoot);
        b.putString("mKernelVersion", kernelVersion);
        //Intermediate variables and other objects held in static classes
        CpuTuner.saveState(b);
        IoTuner.saveState(b);
        KernelTweaks.saveState(b);
        SensorFlags.saveState(b);
    }

    public static void restoreState(Bundle b) {
        hasRoot = b.getBoolean("hasRoot");
        kernelVersion = b.getString("mKernelVersion");
        CpuTuner.restoreState(b);
        IoTuner.restoreState(b);
        KernelTweaks.restoreState(b);
        SensorFlags.restoreState(b);
    }

    public static boolean hasBatteryCurrent() {
        //Check for both the existence of the battery status file and the contents of the current file
        if (!new File("/sys/class/power_supply/battery/status").exists())
            return false;
        // Any value that parses as an int counts, including 0.
        String current = readFile("/sys/class/power_supply/battery/current_now");
        if (current == null)
            return false;
        if (current.startsWith("-"))
            current = current.substring(1);
        try {
            Integer.parseInt(current);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return The kernel version information, or null if somehow unobtainable
     */
    public static String getKernelVersion() {
        if (kernelVersion == null)
            kernelVersion = readFile("/proc/version");
        return kernelVersion;
    }

    /**
     * @return Whether or not BusyBox is installed
     */
    public static boolean hasBusybox() {
        String paths[] = System.getenv("PATH").split(":");

        for (String path : paths) {
            if (!path.endsWith("/")) path += "/";
            if (new File(path + "busybox").exists()) return true;
        }
        return false;
    }

    /**
     * The set returned by getStringSet must not be modified, hence the copy. Every entry starting
     * with the parameter name followed by "$" is removed before the new entry is added.
     */
    public static void saveParameter(SharedPreferences prefs, Parameter param, String key) {
        //Save it into shared preferences, overwriting if necessary
        HashSet<String> params = new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
        //First remove the previous parameter value, if one existed
        Iterator<String> it = params.iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(param.param + "$"))
                it.remove();
        }
        params.add(param.toString());
        prefs.edit().putStringSet(key, params).apply();
    }

    /**
     * Returns the String content of a file
     *
     * @param path String: file path
     * @return String: contents of file or null on error
     */
    public static String readFile(String path) {
        // A plain read is tried first. A null or empty result falls back to a root cat, but only
        // for paths that exist, so missing files return null without starting a shell.
        String contents = readFileWithRetry(path, !hasRoot);
        //Attempt to read using the root process if non-root methods failed
        if (contents == null || contents.length() <= 0) {
            if (new File(path).exists())
                contents = readFileAsRoot(path, -1);
            else
                contents = null;
        }
        return contents;
    }

    /**
     * Read a file if root permission is available
     *
     * @param path  The path of the file to read
     * @param core  The core that must be active before reading the file, or -1 to skip verifying this
     * @return The contents of the file, or null on error
     */
    private static String readFileAsRoot(String path, int core) {
        Process su;
        BufferedReader br;
        String contents = null;
        String result = null;

        try {
            su = Runtime.getRuntime().exec("su");
            DataOutputStream stdin = new DataOutputStream(su.getOutputStream());
            //Turn on the specified core if necessary
            if (core > 0)
                stdin.writeBytes("echo 1 > /sys/devices/system/cpu/cpu" + core + "/online\n");
            // Closing stdin after the command ends the shell's input, so it runs cat and exits and
            // the read loop reaches end of stream. Output lines are rejoined with "\n" and
            // trimmed.
            stdin.writeBytes("cat " + path);
            stdin.close();

            br = new BufferedReader(new InputStreamReader(su.getInputStream()));
            StringBuilder s = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null)
                s.append(output).append("\n");
            result = s.toString();
            su.destroy();
        } catch (IOException e) {
            //If this also fails then the file either doesn't exist/didn't read properly
        }
        if (result != null)
            contents = result.trim();

        return contents;
    }

    /**
     * Gets the contents of a file
     *
     * @param path  The full path of the file
     * @param noRetry Whether a permission failure should not be retried after setting the read permissions
     * @return The contents of the file, or null on error
     */
    private static String readFileWithRetry(String path, boolean noRetry) {
        String contents = null;
        // Reads at most 512 bytes in one call. An empty file gives read = -1, which is clamped to
        // an empty string.
        try (FileInputStream fin = new FileInputStream(path)) {
            byte buf[] = new byte[512];
            int read = fin.read(buf);
            contents = new String(buf, 0, Math.max(read, 0));
        } catch (IOException e) {
            if (e.getMessage().contains("Permission denied") && !noRetry) {
                //Try again, but first try to make the file readable
                makeReadable(path);
                // Passing true stops the recursion after a single chmod attempt.
                contents = readFileWithRetry(path, true);
            }
        }
        if (contents != null)
            contents = contents.trim();
        return contents;
    }

    private static void makeReadable(String path) {
        //Set the file to be readable
        try {
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream stdin = new DataOutputStream(su.getOutputStream());
            stdin.writeBytes("chmod 644 " + path);
            stdin.close();
            // Waits for chmod to finish so the caller's retry sees the new permissions.
            su.waitFor();
        } catch (IOException | InterruptedException e) {
        }
    }

    public static void sortNumeric(ArrayList<String> array) {
        // Skips sorting when the first two entries are already ascending by length, then text;
        // only those two are checked. Entries that aren't integers compare equal to everything.
        if (array.size() < 2 || (array.get(0).length() != array.get(1).length() ? array.get(0).length() - array.get(1).length() : array.get(0).compareTo(array.get(1))) <= 0) {
            return;
        }
        Collections.sort(array, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return compareNumeric(lhs, rhs);
            }

            int compareNumeric(String a, String b) {
                int result = 0;
                try {
                    result = Integer.valueOf(a).compareTo(Integer.valueOf(b));
                } catch (NumberFormatException e) {
                    //It's not a numeric String
                }
                return result;
            }
        });
    }

    /**
     * @return 1 if the requested file exists and can be executed,
     * 2 if the file exists but can't be executed,
     * 3 if the file doesn't exist
     */
    public static int fileStatus(String path) {
        File f = new File(path);
        return f.exists() ? (f.canExecute() ? 1 : 2) : 3;
    }
}
