package com.mibetra.root.kerneltweaker;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mibetra.root.kerneltweaker.Objects.Parameter;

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
        assertEquals(450000000, SensorFlags.getGpuMax());
        assertFalse(SensorFlags.isGpuOverclock());
        assertEquals(Arrays.asList("27000000", "200000000", "320000000", "450000000"),
                SensorFlags.getGpuFrequencies());
        assertEquals("msm-adreno-tz", SensorFlags.getGpuGovernor());
        assertEquals(6, SensorFlags.getGpuGovernors().size());
        assertTrue(SensorFlags.formatMhz(context, "450000000").startsWith("450 "));

        assertEquals(Arrays.asList(256, 256, 256), SensorFlags.getScreenColors());
        assertEquals(4, SensorFlags.getKcalParams().size());
        assertEquals(Arrays.asList(72, 90, 108, 126, 216, 315), SensorFlags.getMinfrees());
        assertEquals("cubic", SensorFlags.getTcpCongestion());
        assertEquals(25, SensorFlags.getVibStrength());
        assertEquals(12, SensorFlags.getVibMin());
        assertEquals(31, SensorFlags.getVibMax());
        assertEquals(1, SensorFlags.getSoundControlState());
        assertEquals(2, SensorFlags.getHighPerfSoundState());
        assertEquals(7, SensorFlags.getSoundParams().size());
        assertEquals("[doubletap2wake$1, s2w_s2sonly$0, sweep2wake$0, tw_charger_mode$0, tw_delay$10, tw_enabled$0]",
                SensorFlags.getWakeParams(false).toString());
        assertEquals("-1", SensorFlags.getAdbTcpPort());
    }

    @Test
    public void settersWriteThroughSu() throws Exception {
        load(null);
        SensorFlags.setGpuMax(context, "320000000");
        assertEquals("320000000", read("/sys/class/kgsl/kgsl-3d0/max_gpuclk"));
        SensorFlags.setVibration(context, "20", false);
        assertEquals("20", read("/sys/class/timed_output/vibrator/vtg_level"));
        SensorFlags.getMinfrees().set(0, 80);
        SensorFlags.saveMinfrees(context);
        assertEquals("20480,23040,27648,32256,55296,80640",
                read("/sys/module/lowmemorykiller/parameters/minfree"));
        SensorFlags.getSoundParams().get(1).value = "5";
        SensorFlags.applySoundParams(context);
        assertEquals("5", read("/sys/kernel/sound_control_3/gpl_mic_gain"));
        SensorFlags.setWakeControl(context, new Parameter("sweep2wake", "2"));
        assertEquals("2", read("/sys/android_touch/sweep2wake"));
        SensorFlags.setTcpCongestion(context, "westwood");
        assertEquals("westwood", read("/proc/sys/net/ipv4/tcp_congestion_control"));
        SensorFlags.setAdbEnabled(true, "5555");
        assertEquals("5555", SensorFlags.getAdbTcpPort());
    }
}
