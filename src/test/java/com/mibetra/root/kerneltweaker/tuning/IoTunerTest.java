/*
 * Checks IoTuner's reads of the I/O scheduler, read-ahead, zram size and swappiness on the loaded
 * device, and that a changed zram disksize is picked up after IoTuner.reset().
 */
package com.mibetra.root.kerneltweaker.tuning;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IoTunerTest {
    @Test
    public void readsTheStandInsBlockDeviceAndVm() throws Exception {
        load(null);
        assertEquals(Arrays.asList("noop", "deadline", "row", "cfq"), IoTuner.getSchedulers());
        assertEquals("cfq", IoTuner.getScheduler());
        assertEquals(12, IoTuner.getSchedulerParams(false).size());
        assertEquals("128", IoTuner.getReadAhead());
        assertEquals("512", IoTuner.getZram());
        assertEquals("60", IoTuner.getSwappiness());
        assertFalse(IoTuner.isSamS6Io);
    }

    @Test
    public void zramOfTwoGigabytesReadsItsSize() throws Exception {
        load(null);
        // 2147483648 bytes is 2048 × 1048576, so the expected "2048" means getZram reports the
        // disksize in MiB. The file is overwritten after load, and reset is called before the
        // read.
        Files.write(Paths.get("/sys/block/zram0/disksize"), "2147483648".getBytes());
        IoTuner.reset();
        assertEquals("2048", IoTuner.getZram());
    }
}
