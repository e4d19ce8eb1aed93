/*
 * Checks CpuTuner's static readers and writers against the device data that load sets up, under
 * Robolectric so the application context and its preferences are real. One test reads every value
 * of the default device. One writes a max frequency and checks both the per-core files and the
 * saved preference. One loads the "biglittle" device to check the cluster split, and that a
 * big-cluster write leaves the small cores alone.
 */
package com.mibetra.root.kerneltweaker.tuning;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.mibetra.root.kerneltweaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CpuTunerTest {
    private static final String CPU = "/sys/devices/system/cpu/cpu";
    /**
     * Application context from Robolectric; setMaxFreq and setBigMax take it, and the preference
     * checked below comes from its default SharedPreferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheStandInsCpus() throws Exception {
        load(null);
        assertEquals(4, CpuTuner.getCpuCount());
        assertEquals(14, CpuTuner.getAvailableFreqs().size());
        assertEquals("300000", CpuTuner.getMinFreq());
        assertEquals("2265600", CpuTuner.getMaxFreq());
        assertEquals("1036800", CpuTuner.getScreenOffMax());
        assertEquals("interactive", CpuTuner.getGovernor());
        assertEquals(6, CpuTuner.getAvailableGovernors().size());
        assertEquals(14, CpuTuner.getGovernorParams(false).size());
        // Governor parameters print as the name, a dollar sign, then the value, so entry 0 is
        // above_hispeed_delay at 20000.
        assertEquals("above_hispeed_delay$20000", CpuTuner.getGovernorParams(false).get(0).toString());
        assertEquals("/sys/class/thermal/thermal_zone1/temp", CpuTuner.getTempFile());
        assertFalse(CpuTuner.CpuClusters.clustered);

        ArrayList<Pair<String, Long>> counts = new ArrayList<>();
        CpuTuner.getTimeInState(context, counts);
        // getTimeInState fills the caller's list instead of returning one, and yields 15 pairs,
        // one more than the 14 available frequencies asserted above.
        assertEquals(15, counts.size());
        assertEquals(18234L, (long) counts.get(1).second);
    }

    @Test
    public void setMaxFreqWritesEveryCoreAndSavesIt() throws Exception {
        load(null);
        CpuTuner.setMaxFreq(context, "1958400");
        // Cores 0 to 3, matching the count of 4 read in the first test.
        for (int i = 0; i < 4; i++) {
            assertEquals("1958400", read(CPU + i + "/cpufreq/scaling_max_freq"));
        }
        assertEquals("1958400", PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.maxFreq), null));
    }

    @Test
    public void bigLittleSplitsTheClustersAndWritesOnlyTheBigOne() throws Exception {
        load("biglittle");
        assertTrue(CpuTuner.CpuClusters.clustered);
        assertArrayEquals(new int[]{0, 1}, CpuTuner.CpuClusters.getSmallCpus());
        assertArrayEquals(new int[]{2, 3}, CpuTuner.CpuClusters.getBigCpus());
        assertEquals("1500000", CpuTuner.CpuClusters.getSmallMax());
        assertEquals("2100000", CpuTuner.CpuClusters.getBigMax());

        CpuTuner.CpuClusters.setBigMax(context, "1800000");
        assertEquals("1800000", read(CPU + "2/cpufreq/scaling_max_freq"));
        assertEquals("1800000", read(CPU + "3/cpufreq/scaling_max_freq"));
        // cpu1 is in the small cluster {0, 1}, so it keeps the small maximum 1500000 after the big
        // write.
        assertEquals("1500000", read(CPU + "1/cpufreq/scaling_max_freq"));
    }
}
