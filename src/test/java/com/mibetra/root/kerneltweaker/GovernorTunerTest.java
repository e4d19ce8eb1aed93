/*
 * Checks that GovernorTuner detects a preset level from the current governor's tunables and writes
 * another level's values. It covers interactive, ondemand, and a governor without tunables. After
 * every governor change or write, CpuTuner.getGovernorParams(true) runs before a new GovernorTuner
 * is built. This is what lets the new tuner see the new values.
 */
package com.mibetra.root.kerneltweaker;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mibetra.root.kerneltweaker.tuning.CpuTuner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GovernorTunerTest {
    private static final String INTERACTIVE = "/sys/devices/system/cpu/cpufreq/interactive/";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void detectsTheInteractiveLevelAndAppliesAnother() throws Exception {
        load(null);
        GovernorTuner tuner = new GovernorTuner();
        assertTrue(tuner.isSupported());
        assertEquals(2, tuner.getLevel());
        // The interactive level 2 shows as progress 50, while the ondemand level 1 below shows as
        // 40.
        assertEquals(50, tuner.getProgress());

        tuner.applyLevel(context, 0);
        assertEquals("30000", read(INTERACTIVE + "timer_rate"));
        assertEquals("99", read(INTERACTIVE + "go_hispeed_load")); // the alternative presets the device matched
        CpuTuner.getGovernorParams(true);
        // A fresh tuner is needed because the first one keeps the level it found when it was
        // built.
        assertEquals(0, new GovernorTuner().getLevel());
    }

    @Test
    public void detectsOndemandAndRejectsAGovernorWithoutTunables() throws Exception {
        load(null);
        CpuTuner.setGovernor(context, "ondemand");
        CpuTuner.getGovernorParams(true);
        GovernorTuner tuner = new GovernorTuner();
        assertEquals(1, tuner.getLevel());
        assertEquals(40, tuner.getProgress());

        CpuTuner.setGovernor(context, "performance");
        CpuTuner.getGovernorParams(true);
        // "performance" exposes no tunables, so the tuner reports it as unsupported.
        assertFalse(new GovernorTuner().isSupported());
    }
}
