/*
 * Drives the I/O tab (tab 2 of MainScreen) by clicking its rows, filling their dialogs and
 * checking what each change leaves behind: the kernel file as DeviceStandIn reads it back, the
 * row's new text, the toast and sometimes a saved pref. Each test starts its own MainScreen, and
 * the @After method takes it through pause, stop and destroy. The enter helper serves every dialog
 * that has a value field. One test calls IoTuner directly to reach a size the dialog does not
 * offer.
 */
package com.mibetra.root.kerneltweaker.fragments;

import static com.mibetra.root.kerneltweaker.fragments.CpuTabTest.pick;
import static com.mibetra.root.kerneltweaker.fragments.CpuTabTest.row;
import static com.mibetra.root.kerneltweaker.fragments.CpuTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.DeviceStandIn;
import com.mibetra.root.kerneltweaker.MainScreen;
import com.mibetra.root.kerneltweaker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs 18-22: the I/O tab's rows through their dialogs, su scripts and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IoTabTest {

    /**
     * Queue directory of mmcblk0; the trailing slash lets file names be appended directly.
     */
    private static final String QUEUE = "/sys/block/mmcblk0/queue/";
    /**
     * Set by each test before any click; close() dereferences it, so every test must assign it.
     */
    private MainScreen screen;

    @After
    public void close() {
        screen.controller.pause().stop().destroy();
    }

    @Test
    public void schedulerChangeReloadsItsTunables() throws Exception {
        screen = MainScreen.start();
        screen.click(2, R.id.layoutScheduler);
        // the new scheduler comes with its own tunables
        Files.write(Paths.get(QUEUE + "iosched/quantum"), "4\n".getBytes());
        // The quantum file is written before the pick, so a row showing 4 afterwards means the
        // tunables were read again after the switch.
        pick("deadline");
        // The kernel file lists every scheduler and puts the active one in brackets.
        assertEquals("noop [deadline] row cfq", DeviceStandIn.read(QUEUE + "scheduler"));
        assertEquals("deadline", text(screen.find(2, R.id.tvScheduler)));
        assertEquals("4", text(row(screen.find(2, R.id.nestedListSchedParams), "quantum").findViewById(R.id.tvBtnText)));
        assertEquals("I/O scheduler applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readAheadIsWritten() throws Exception {
        screen = MainScreen.start();
        screen.click(2, R.id.layoutReadAhead);
        enter(R.id.editTextOffset, "1024", R.id.btnApplySettings);
        // The file takes the bare number, while the row adds the KB unit.
        assertEquals("1024", DeviceStandIn.read(QUEUE + "read_ahead_kb"));
        assertEquals("1024 KB", text(screen.find(2, R.id.tvReadAhead)));
        assertEquals("Read-ahead buffer applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schedulerTunableIsWritten() throws Exception {
        screen = MainScreen.start();
        View row = row(screen.find(2, R.id.nestedListSchedParams), "quantum");
        row.performClick();
        screen.idle();
        enter(R.id.editText, "16", R.id.btnOk);
        assertEquals("16", DeviceStandIn.read(QUEUE + "iosched/quantum"));
        assertEquals("16", text(row.findViewById(R.id.tvBtnText)));
        // A saved tunable pairs its name and value with $ inside the brackets of the
        // schedulerParams pref.
        assertEquals("[quantum$16]", MainScreen.pref(screen.activity, R.string.schedulerParams));
        assertEquals("Scheduler parameter applied", ShadowToast.getTextOfLatestToast());
        // a tunable whose name begins another's leaves the other's saved value alone
        for (String[] tunable : new String[][]{{"slice_async_rq", "3"}, {"slice_async", "50"}}) {
            row(screen.find(2, R.id.nestedListSchedParams), tunable[0]).performClick();
            screen.idle();
            enter(R.id.editText, tunable[1], R.id.btnOk);
        }
        String saved = MainScreen.pref(screen.activity, R.string.schedulerParams);
        assertTrue(saved, saved.contains("slice_async_rq$3") && saved.contains("slice_async$50"));
    }

    @Test
    public void zramIsResizedAndSwappedOn() throws Exception {
        screen = MainScreen.start();
        screen.click(2, R.id.layoutZram);
        enter(R.id.editTextOffset, "256", R.id.btnApplySettings);
        // 256 MB is written in bytes: 256 × 1048576 = 268435456.
        assertEquals("268435456", DeviceStandIn.read("/sys/block/zram0/disksize"));
        String commands = DeviceStandIn.read(System.getenv("KT_DEVICE") + "/commands");
        // (?s) lets . match line breaks, so the three commands may sit on separate lines but must
        // come in this order: swap off, format, swap on.
        assertTrue(commands, commands.matches("(?s).*swapoff /dev/block/zram0.*mkswap /dev/block/zram0.*swapon /dev/block/zram0.*"));
        assertEquals("256 MB", text(screen.find(2, R.id.tvZram)));
        assertEquals("ZRAM Size applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swappinessIsWrittenAndOutOfRangeIgnored() throws Exception {
        screen = MainScreen.start();
        screen.click(2, R.id.layoutSwappiness);
        enter(R.id.editTextOffset, "150", R.id.btnApplySettings);
        // 150 is refused, so the file keeps the 60 it held at start; the row is then opened again
        // for an accepted value.
        assertEquals("60", DeviceStandIn.read("/proc/sys/vm/swappiness"));
        screen.click(2, R.id.layoutSwappiness);
        enter(R.id.editTextOffset, "80", R.id.btnApplySettings);
        assertEquals("80", DeviceStandIn.read("/proc/sys/vm/swappiness"));
        assertEquals("80", text(screen.find(2, R.id.tvSwappiness)));
        assertEquals("Swappiness applied", ShadowToast.getTextOfLatestToast());
    }

    /** Types the value into the latest dialog and presses its button. */
    private void enter(int inputId, String value, int buttonId) {
        Dialog dialog = MainScreen.dialog();
        ((TextView) dialog.findViewById(inputId)).setText(value);
        dialog.findViewById(buttonId).performClick();
        // Runs the work the button posted, so the write and the toast are done before the caller
        // asserts.
        screen.idle();
    }

    @Test
    public void zramOf2048MbIsWrittenInBytes() throws Exception {
        screen = MainScreen.start();
        // as the row applies a size (its dialog offers up to 1000 MB)
        com.mibetra.root.kerneltweaker.tuning.IoTuner.setZram(screen.activity, "2048");
        // 2147483648 is one more than Integer.MAX_VALUE, so this holds only if the MB-to-byte
        // product is computed in a type wider than int.
        assertEquals("2147483648", DeviceStandIn.read("/sys/block/zram0/disksize"));
    }
}
