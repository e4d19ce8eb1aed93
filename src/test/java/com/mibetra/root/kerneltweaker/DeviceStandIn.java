package com.mibetra.root.kerneltweaker;

import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Test helper: puts the device stand-in's live copy back (optionally as big.LITTLE) and reads its files. */
public final class DeviceStandIn {

    /** Resets the live copy, applies the given overlay script (or none), and loads it as MainActivity does. */
    public static void load(String overlay) throws Exception {
        new ProcessBuilder("stubs/device/reset").inheritIO().start().waitFor();
        if (overlay != null) {
            new ProcessBuilder("stubs/device/" + overlay).inheritIO().start().waitFor();
        }
        // Root scripts run at once, so a setter has written its file when it returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RootKernelInfo.reset();
        RootKernelInfo.initialize(true);
    }

    public static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path))).trim();
    }
}
