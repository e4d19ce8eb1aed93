/*
 * Checks RootKernelInfo's kernel and battery reads and its saveState/restoreState round trip. Each
 * round trip saves on one device, passes the Bundle through a Parcel, loads the other device and
 * then restores. Every later assertion therefore shows that the values come from the restored
 * state, not from the files now in place.
 */
package com.mibetra.root.kerneltweaker.tuning;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.mibetra.root.kerneltweaker.SensorFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class RootKernelInfoTest {

    @Test
    public void readsTheKernelVersionAndBattery() throws Exception {
        load(null);
        assertTrue(RootKernelInfo.getKernelVersion().startsWith("Linux version 3.4.0-perf"));
        assertTrue(RootKernelInfo.hasBatteryCurrent());
    }

    @Test
    public void savedStateSurvivesAParcelAndOutlivesTheDevicesChange() throws Exception {
        load(null);
        Bundle restored = savedThroughAParcel();

        load("biglittle");
        RootKernelInfo.restoreState(restored);
        assertTrue(RootKernelInfo.hasRoot);
        // 2265600 and the 14 parameters belong to the default device, as CpuTunerTest reads them,
        // not to the biglittle device now loaded.
        assertEquals("2265600", CpuTuner.getMaxFreq());
        assertEquals(14, CpuTuner.getGovernorParams(false).size());
        assertEquals("300 750", KernelTweaks.readVoltageTables(false).get(0).toString());
        assertEquals("cfq", IoTuner.getScheduler());
        assertEquals(6, SensorFlags.getWakeParams(false).size());
    }

    @Test
    public void emptyBatteryCurrentIsNoCurrent() throws Exception {
        load(null);
        // Replaces the current_now file, in which the first test found a current, with zero bytes;
        // an empty reading must count as no current.
        Files.write(Paths.get("/sys/class/power_supply/battery/current_now"), new byte[0]);
        assertFalse(RootKernelInfo.hasBatteryCurrent());
    }

    @Test
    public void bigLittleClustersAndBigVoltageOrderSurviveAParcel() throws Exception {
        load("biglittle");
        String bigVolts = KernelTweaks.getBigVoltTableString();
        Bundle restored = savedThroughAParcel();

        load(null);
        RootKernelInfo.restoreState(restored);
        assertTrue(CpuTuner.CpuClusters.clustered);
        assertArrayEquals(new int[]{2, 3}, CpuTuner.CpuClusters.getBigCpus());
        // Index 13 holds the big maximum 2100000 that CpuTunerTest reads on the biglittle device.
        assertEquals("2100000", CpuTuner.CpuClusters.getBigFreqs().get(13));
        assertEquals(bigVolts, KernelTweaks.getBigVoltTableString());
    }

    /** The app's saved state as it comes back after the process died. */
    private Bundle savedThroughAParcel() {
        Bundle state = new Bundle();
        RootKernelInfo.saveState(state);
        Parcel parcel = Parcel.obtain();
        // Writing and re-reading the Bundle keeps only what can be parcelled, as after process
        // death. setDataPosition(0) rewinds the parcel so createFromParcel reads from the start.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Bundle unmarshals its values lazily with this class loader, so any app Parcelable that
        // saveState stored can be rebuilt.
        restored.setClassLoader(getClass().getClassLoader());
        return restored;
    }
}
