package com.mibetra.root.kerneltweaker.tuning;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IoTunerTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
    public void settersWriteThroughSu() throws Exception {
        load(null);
        IoTuner.setScheduler(context, "deadline");
        assertEquals("noop [deadline] row cfq", read("/sys/block/mmcblk0/queue/scheduler"));
        IoTuner.reset();
        assertEquals("deadline", IoTuner.getScheduler());

        IoTuner.setZram(context, "256");
        assertEquals("268435456", read("/sys/block/zram0/disksize"));
        IoTuner.setSwappiness(context, "40");
        assertEquals("40", read("/proc/sys/vm/swappiness"));
    }
}
