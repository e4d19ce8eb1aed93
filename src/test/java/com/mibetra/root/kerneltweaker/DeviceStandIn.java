package com.mibetra.root.kerneltweaker;

import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Test helper: puts the device stand-in's live copy back (optionally as big.LITTLE) and reads its files. */
public final class DeviceStandIn {

    /** Resets the live copy, applies the given overlay script (or none), and loads it as MainActivity does. */
    public static void load(String overlay) throws Exception {
        reset(overlay);
        RootKernelInfo.initialize(true);
    }

    /** Resets the live copy, applies the given overlay script (or none), and forgets what the app had read. */
    public static void reset(String overlay) throws Exception {
        // waitFor makes the reset finish before any overlay script runs, so an overlay always
        // edits a freshly reset copy.
        new ProcessBuilder("stubs/device/reset").inheritIO().start().waitFor();
        if (overlay != null) {
            new ProcessBuilder("stubs/device/" + overlay).inheritIO().start().waitFor();
        }
        // Root scripts and background tasks run at once, so a step has finished when it returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new process holds none of the last run's kernel state
        RootKernelInfo.reset();
    }

    public static String read(String path) throws Exception {
        // Trimmed so that a file's trailing newline does not break exact comparisons. The bytes
        // are decoded with the platform default charset.
        return new String(Files.readAllBytes(Paths.get(path))).trim();
    }
}
