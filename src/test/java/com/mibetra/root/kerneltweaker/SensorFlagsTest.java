package com.mibetra.root.kerneltweaker;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SensorFlagsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheStandInsGpuScreenSoundWakeAndVm() throws Exception {
        load(null);
        assertTrue(SensorFlags.hasGpuClockFile());
        assertEquals("/sys/class/kgsl/kgsl-3d0/gpuclk", SensorFlags.gpuCurFreqFile);
        // In Hz. It equals the highest listed frequency, and isGpuOverclock is false.
        assertEquals(450000000, SensorFlags.getGpuMax());
        assertFalse(SensorFlags.isGpuOverclock());
        assertEquals(Arrays.asList("27000000", "200000000", "320000000", "450000000"),
                SensorFlags.getGpuFrequencies());
        assertEquals("msm-adreno-tz", SensorFlags.getGpuGovernor());
        assertEquals(6, SensorFlags.getGpuGovernors().size());
        // 450000000 Hz formats as "450 " followed by the unit.
        assertTrue(SensorFlags.formatMhz(context, "450000000").startsWith("450 "));

        assertEquals(Arrays.asList(256, 256, 256), SensorFlags.getScreenColors());
        assertEquals(4, SensorFlags.getKcalParams().size());
        // The profile's minfree values divided by 256, e.g. 18432 / 256 = 72.
        assertEquals(Arrays.asList(72, 90, 108, 126, 216, 315), SensorFlags.getMinfrees());
        assertEquals("cubic", SensorFlags.getTcpCongestion());
        assertEquals(25, SensorFlags.getVibStrength());
        assertEquals(12, SensorFlags.getVibMin());
        assertEquals(31, SensorFlags.getVibMax());
        assertEquals(1, SensorFlags.getSoundControlState());
        assertEquals(2, SensorFlags.getHighPerfSoundState());
        assertEquals(7, SensorFlags.getSoundParams().size());
        // Order counts in this comparison. Each entry prints as name$value, as Parameter.toString
        // does.
        assertEquals("[doubletap2wake$1, s2w_s2sonly$0, sweep2wake$0, tw_charger_mode$0, tw_delay$10, tw_enabled$0]",
                SensorFlags.getWakeParams(false).toString());
        assertEquals("-1", SensorFlags.getAdbTcpPort());
        assertEquals("Stock", SensorFlags.getColorPresets(context).get(0).presetName); // MainActivity's start
    }
}
