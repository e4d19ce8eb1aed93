/*
 * Checks the Power tab (tab 3): switches that start or kill hotplug daemons and write driver
 * files, the charge and multicore rows, taking a core offline, and voltage tables changed by a
 * global offset or one step at a time. Each test starts through start(overlay), which resets
 * RootKernelInfo and opens MainScreen on the chosen overlay of device files, with null for the
 * base set. The helpers read a row's text, a saved pref and a file's POSIX permission string, and
 * drive the seek and select dialogs, idling the screen so that posted writes and toasts finish
 * before the asserts.
 */
package com.mibetra.root.kerneltweaker.fragments;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.MainScreen;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.tuning.KernelTweaks;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/** Power tab (jobs 23, 24, 26-30) on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PowerTabTest {

    /**
     * Base of the CPU sysfs tree, which the two paths below extend.
     */
    private static final String CPU = "/sys/devices/system/cpu/";
    /**
     * Single-cluster voltage table, one "freq mhz: volts mV" line per step, from the highest
     * frequency down to the lowest.
     */
    private static final String UV_TABLE = CPU + "cpu0/cpufreq/UV_mV_table";
    /**
     * Prefix of the per-cluster tables; 0 or 1 and _volt_table are appended for the small and big
     * clusters.
     */
    private static final String CLUSTER = CPU + "cpufreq/mp-cpufreq/cluster";

    private MainScreen screen;

    /** Starts the app as a fresh process would, on the stand-in with the given overlay. */
    private void start(String overlay) throws Exception {
        // Clears kernel information kept from an earlier test, so values are read again from this
        // overlay's files.
        RootKernelInfo.reset();
        screen = MainScreen.start(overlay);
    }

    private String text(int id) {
        return ((TextView) screen.find(3, id)).getText().toString();
    }

    private String pref(int key) {
        return MainScreen.pref(screen.activity, key);
    }

    /** Enters a value in the open InputSeekDialog and applies it. */
    private void enterInSeekDialog(String value) {
        Dialog dialog = MainScreen.dialog();
        ((EditText) dialog.findViewById(R.id.editTextOffset)).setText(value);
        dialog.findViewById(R.id.btnApplySettings).performClick();
        screen.idle();
    }

    private void pickInSelectDialog(int position) {
        ((ListView) MainScreen.dialog().findViewById(R.id.listView)).performItemClick(null, position, position);
        screen.idle();
    }

    private static String mode(String path) throws Exception {
        // Gives the nine-character form, such as rwxr-xr-x, so a test can check which permission
        // bits a switch left on a daemon.
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(path)));
    }

    @Test
    public void switchesRunTheDaemonsAndWriteTheDrivers() throws Exception {
        start(null);
        // cpu2 starts offline; the test expects it back online once the switches have run.
        Files.write(Paths.get(CPU + "cpu2/online"), "0".getBytes());
        screen.click(3, R.id.switchMpdecision);     // on -> off
        assertEquals("MP-Decision disabled", ShadowToast.getTextOfLatestToast());
        screen.click(3, R.id.switchPnpmgr);         // off -> on
        // Commands are recorded in click order, and each daemon change first remounts /system
        // read-write, then kills mpdecision or starts pnpmgr under nohup.
        assertEquals("mount -o remount,rw /system\npkill -f /system/bin/mpdecision\n"
                + "mount -o remount,rw /system\nnohup /system/bin/pnpmgr", read(System.getenv("KT_DEVICE") + "/commands"));
        // Turning mpdecision off also strips its execute bits, while pnpmgr gets them.
        assertEquals("rw-r--r--", mode("/system/bin/mpdecision"));
        assertEquals("rwxr-xr-x", mode("/system/bin/pnpmgr"));
        assertEquals("1", read(CPU + "cpu2/online"));

        screen.click(3, R.id.switchIntelliplug);    // on -> off
        // Intelliplug and fast charge each write their driver file and store the new state as a
        // true or false pref.
        assertEquals("0", read("/sys/module/intelli_plug/parameters/intelli_plug_active"));
        assertEquals("false", pref(R.string.intelliplug));
        screen.click(3, R.id.switchFastCharge);     // off -> on
        assertEquals("1", read("/sys/kernel/fast_charge/force_fast_charge"));
        assertEquals("true", pref(R.string.fastCharge));
        assertEquals("Fast Charge enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customChargeLevelIsPickedFromTheLevels() throws Exception {
        start("chargelevel");
        // With the chargelevel overlay the switch is hidden and the row shows the current level in
        // ma, opening a list of levels.
        assertEquals(View.INVISIBLE, screen.find(3, R.id.switchFastCharge).getVisibility());
        assertEquals("475 ma", text(R.id.tvFastCharge));
        screen.click(3, R.id.layoutFastCharge);
        // Index 3 of the levels is 1000, which goes to the USB charge level file, the pref and the
        // row.
        pickInSelectDialog(3);
        assertEquals("1000", read("/sys/kernel/charge_levels/charge_level_usb"));
        assertEquals("1000", pref(R.string.customChargeLevel));
        assertEquals("1000 ma", text(R.id.tvFastCharge));
    }

    @Test
    public void multicorePowerSavingsIsLockedForAnUnpaidUser() throws Exception {
        start(null);
        assertEquals(View.VISIBLE, screen.find(3, R.id.imgMcsLock).getVisibility());
        screen.click(3, R.id.layoutMcs);
        assertEquals("Kernel Toolkit Pro", ((TextView) MainScreen.dialog().findViewById(R.id.title)).getText());
        // The locked click left the file at 0.
        assertEquals("0", read(CPU + "sched_mc_power_savings"));
    }

    @Test
    public void multicorePowerSavingsIsSetOnceUnlocked() throws Exception {
        MainScreen.installUnlocker();
        start(null);
        // The level is shown by name: Disabled at start, and Aggressive after index 2 writes 2.
        assertEquals("Disabled", text(R.id.tvMcs));
        screen.click(3, R.id.layoutMcs);
        pickInSelectDialog(2);
        assertEquals("2", read(CPU + "sched_mc_power_savings"));
        assertEquals("2", pref(R.string.mcs));
        assertEquals("Aggressive", text(R.id.tvMcs));
    }

    @Test
    public void coreIsTakenOffline() throws Exception {
        start(null);
        screen.click(3, R.id.layoutDisabledCores);
        // Item 1 stands for cpu1; unticking it writes 0 to its online file, and the pref keeps one
        // flag per listed core, with 0 at index 1.
        shadowOf((AlertDialog) MainScreen.dialog()).clickOnItem(1);
        assertEquals("0", read(CPU + "cpu1/online"));
        assertEquals("1 0 1 1", pref(R.string.coreDisabledArray));
    }

    @Test
    public void globalOffsetShiftsTheTableAndAnOffsetOutOfRangeIsIgnored() throws Exception {
        start(null);
        screen.click(3, R.id.layoutGlobalVolt);
        // -25 mV is added to every step, so the top two become 1075 and 1015 (from 1100 and 1040),
        // and the pref keeps the new values separated by spaces.
        enterInSeekDialog("-25");
        assertTrue(read(UV_TABLE).startsWith("2265mhz: 1075 mV\n1958mhz: 1015 mV"));
        assertTrue(pref(R.string.voltageTable).startsWith("1075 1015 "));
        assertEquals("-25", pref(R.string.voltage_offset));
        assertEquals("-25 mV", text(R.id.tvOffset));

        screen.click(3, R.id.layoutGlobalVolt);     // the range is -150..300
        // -175 is below the range, so neither the file nor the row changes.
        enterInSeekDialog("-175");
        assertTrue(read(UV_TABLE).startsWith("2265mhz: 1075 mV"));
        assertEquals("-25 mV", text(R.id.tvOffset));
    }

    @Test
    public void globalOffsetsShiftTheLittleAndBigTables() throws Exception {
        start("biglittle");
        screen.click(3, R.id.layoutGlobalVolt);
        // On the biglittle overlay offsets are in µV and each line is frequency then volts: the
        // top small step goes 1125000 - 25000 = 1100000.
        enterInSeekDialog("-25000");
        assertTrue(read(CLUSTER + "0_volt_table").startsWith("1500000 1100000\n1400000 1062500"));
        assertEquals("-25000", pref(R.string.voltage_offset));
        assertEquals("Small cluster voltages applied", ShadowToast.getTextOfLatestToast());

        screen.click(3, R.id.layoutGlobalVoltBig);
        // A leading + is accepted; the pref stores 12500 without it, while the row shows +12500
        // µV.
        enterInSeekDialog("+12500");
        assertTrue(read(CLUSTER + "1_volt_table").startsWith("2100000 1300000\n2000000 1262500"));
        assertTrue(pref(R.string.bigVoltages).startsWith("1300000 1262500 "));
        assertEquals("12500", pref(R.string.voltage_offset_big));
        assertEquals("+12500 µV", text(R.id.tvOffsetBig));

        View row = ((ViewGroup) screen.find(3, R.id.nestedListVoltagesBig)).getChildAt(0);
        row.performClick();
        row.findViewById(R.id.imgBtnEditValue).performClick();
        screen.idle();
        // Editing a single big-cluster step uses µV as well.
        assertEquals("µV", ((TextView) MainScreen.dialog().findViewById(R.id.tvUnits)).getText());
    }

    @Test
    public void oneStepIsEditedSavedAndUndone() throws Exception {
        start(null);
        View row = ((ViewGroup) screen.find(3, R.id.nestedListVoltages)).getChildAt(0);
        TextView volts = row.findViewById(R.id.tvVolts);
        // Row 0 is the lowest step, although the table file lists it last.
        assertEquals("300 MHz 750 mV", ((TextView) row.findViewById(R.id.tvFreq)).getText() + " " + volts.getText());
        row.performClick();
        row.findViewById(R.id.imgBtnEditValue).performClick();
        screen.idle();
        enterInSeekDialog("800");
        // The edited 800 mV is written when Done is pressed, so the file's last line becomes the
        // 300 MHz step at 800.
        row.findViewById(R.id.imgBtnDone).performClick();
        screen.idle();
        assertTrue(read(UV_TABLE).endsWith("422mhz: 755 mV\n300mhz: 800 mV"));
        assertEquals("Voltage table applied", ShadowToast.getTextOfLatestToast());

        row.performClick();
        row.findViewById(R.id.imgBtnEditValue).performClick();
        screen.idle();
        enterInSeekDialog("850");
        assertEquals("850 mV", volts.getText());
        // Undo drops the unapplied 850 and shows the applied 800 again, and the file still ends
        // with 800.
        row.findViewById(R.id.imgBtnUndo).performClick();
        assertEquals("800 mV", volts.getText());
        assertTrue(read(UV_TABLE).endsWith("300mhz: 800 mV"));
    }

    @Test
    public void mpdecisionTurnedBackOnIsNotWritableByAll() throws Exception {
        start(null);
        screen.click(3, R.id.switchMpdecision);     // on -> off
        screen.click(3, R.id.switchMpdecision);     // off -> on
        // Turning it back on restores the execute bits without giving write access to group or
        // others.
        assertEquals("rwxr-xr-x", mode("/system/bin/mpdecision"));
    }

    @Test
    public void refreshEndingAfterTheScreenClosedIsDropped() throws Exception {
        start(null);
        for (int tab = 1; tab <= 4; tab++) {                // pull the CPU, I/O, Power and Misc tabs down
            View swipe = screen.find(tab, R.id.swipeRefresh);
            swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1000, 0));
        }
        screen.controller.pause().stop().destroy();         // and close the screen before the reloads finish
        // Idling after destroy runs the reloads' remaining work; the test passes if that work
        // touches nothing on the closed screen and throws nothing.
        screen.idle();
    }

    @Test
    public void fastChargeSwitchUpdatesItsKnownState() throws Exception {
        start(null);
        screen.click(3, R.id.switchFastCharge);     // off -> on
        // The switch also updates the state that KernelTweaks reports, which reads 1 once fast
        // charge is on.
        assertEquals(1, KernelTweaks.getFastChargeState());
    }
}
