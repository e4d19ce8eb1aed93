/*
 * Checks KernelTweaks on the loaded devices: the single voltage table, the hotplug and charging
 * states, and the limits that applyVoltageLimits puts into Voltage's static minValue and maxValue
 * from the two preferences stored by setLimits. On the "biglittle" device it checks the
 * per-cluster tables, which are kept in microvolts, and their write-back to the cluster1 file.
 */
package com.mibetra.root.kerneltweaker.tuning;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.mibetra.root.kerneltweaker.Objects.Voltage;
import com.mibetra.root.kerneltweaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KernelTweaksTest {
    private static final String UV_TABLE = "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheStandInsPowerValues() throws Exception {
        load(null);
        ArrayList<Voltage> table = KernelTweaks.readVoltageTables(false);
        assertEquals(14, table.size());
        assertEquals("300 750", table.get(0).toString()); // the file lists the highest step first
        // The string keeps file order, highest first, so its last number, 750, is the voltage of
        // table entry 0 at 300.
        assertEquals("1100 1040 985 950 930 880 865 835 820 805 780 770 755 750",
                KernelTweaks.getVoltageTableString());
        assertEquals(1, KernelTweaks.getIntelliplugState());
        assertEquals(5, KernelTweaks.readIntelliplugParams(false).size());
        assertEquals(2, KernelTweaks.getFastChargeState());
        assertNull(KernelTweaks.getCustomChargeLevel());
        assertEquals(1, KernelTweaks.getMpdecisionState());
        assertEquals(2, KernelTweaks.getPnpmgrState());
        assertEquals(0, KernelTweaks.getMcsValue());
    }

    @Test
    public void voltageLimitsWidenToTheTableInMillivolts() throws Exception {
        load(null);
        setLimits(800, 1000);
        KernelTweaks.applyVoltageLimits(context);
        // The stored minimum 800 drops to the table's lowest voltage, 750, and the stored maximum
        // 1000 becomes 1210, above the table's highest value of 1100.
        assertEquals(750, Voltage.minValue);
        assertEquals(1210, Voltage.maxValue);
    }

    @Test
    public void bigLittleClusterTablesAreInMicrovolts() throws Exception {
        load("biglittle");
        // On this device there is no single table, so readVoltageTables returns null and the
        // values live in the small and big cluster tables.
        assertNull(KernelTweaks.readVoltageTables(false));
        assertEquals(12, KernelTweaks.getSmallVoltTable().size());
        assertEquals("800 887500", KernelTweaks.getBigVoltTable().get(0).toString());
        setLimits(600, 1000);
        KernelTweaks.applyVoltageLimits(context);
        // The limit preferences are still given in millivolts; with microvolt tables the minimum
        // 600 becomes 600000.
        assertEquals(600000, Voltage.minValue);
        assertEquals(1410000, Voltage.maxValue);

        KernelTweaks.getBigVoltTable().get(0).current = 875000;
        KernelTweaks.saveBigVoltTable(context);
        // Entry 0 of the big table, 800 at 875000, ends up as the file's last pair with its first
        // number written as 800000. The save therefore reverses the list order and scales that
        // number by 1000.
        assertTrue(read("/sys/devices/system/cpu/cpufreq/mp-cpufreq/cluster1_volt_table")
                .endsWith("800000 875000"));
    }

    private void setLimits(int min, int max) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.minVoltage), min)
                .putInt(context.getString(R.string.maxVoltage), max).apply();
    }
}
