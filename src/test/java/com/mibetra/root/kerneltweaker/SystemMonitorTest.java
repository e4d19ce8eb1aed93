/*
 * Checks SystemMonitor against DeviceStandIn: after load(null), a new monitor reports the core
 * frequencies, GPU clock, auxiliary temperature, current and charging state, and the test ends by
 * closing it.
 */
package com.mibetra.root.kerneltweaker;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SystemMonitorTest {

    @Test
    public void pollsTheStandInsCoresGpuClockAndBattery() throws Exception {
        load(null);
        SystemMonitor monitor = SystemMonitor.create();
        assertArrayEquals(new int[]{1190400, 960000, 300000, 300000}, monitor.readCoreFrequencies(null));
        assertEquals(200000000, monitor.getGpuClock()); // InfoFragment shows it as the GPU clock
        assertEquals(410, monitor.getAuxTemp());
        assertEquals("412", monitor.getCurrentNow());
        // an offline core keeps its last frequency file
        Files.write(Paths.get("/sys/devices/system/cpu/cpu3/online"), "0\n".getBytes());
        // The same monitor is asked again after core 3's online file becomes 0, so it re-checks
        // online state on each call; only index 3 turns to -1.
        assertEquals(-1, monitor.readCoreFrequencies(null)[3]);
        assertFalse(monitor.isCharging());
        monitor.close();
    }
}
