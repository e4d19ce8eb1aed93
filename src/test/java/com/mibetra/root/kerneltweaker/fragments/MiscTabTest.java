/*
 * Exercises the Misc tab (tab 4) and the WakeActivity it opens, checking after each change the
 * kernel files that DeviceStandIn reads back, row texts, toasts, saved prefs and one notification.
 * Tests that reach paid rows first call MainScreen.installUnlocker(); the rest run locked and
 * check that those rows open the upgrade dialog instead. Small helpers find the latest dialog
 * through MainScreen.dialog(), tap list entries, type values and edit one row of a nested value
 * list, and each one idles the main looper so posted writes and toasts land before the asserts.
 * Two tests refresh the tab with a pull-down gesture after changing the files under it.
 */
package com.mibetra.root.kerneltweaker.fragments;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Activities.WakeActivity;
import com.mibetra.root.kerneltweaker.MainScreen;
import com.mibetra.root.kerneltweaker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs 31-40: the Misc tab and WakeActivity on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MiscTabTest {
    /**
     * Index of the Misc tab as passed to find() and click().
     */
    private static final int MISC = 4;
    private MainScreen s;

    /** Ends the app as Android does, which drops what it read of the kernel, so the next start reads it again. */
    @After
    public void end() {
        s.controller.pause().stop().destroy();
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.title)).getText().toString();
    }

    /** Taps entry i of a list. */
    private static void tap(ListView list, int i) {
        // Position and id are both i; idling afterwards runs whatever the item listener posted.
        list.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the entry with this text in the latest list dialog. */
    private static void pick(String text) {
        ListView list = MainScreen.dialog().findViewById(R.id.listView);
        // Compares each adapter item to the text with equals, so the entry must match exactly, and
        // only the first match is tapped.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(text)) {
                tap(list, i);
                return;
            }
        }
        // Fails the test and names the missing entry, rather than tapping nothing.
        throw new AssertionError(text + " not listed");
    }

    /** Types the value in the latest seek or text dialog and applies it. */
    private static void enter(String value) {
        Dialog d = MainScreen.dialog();
        // A seek dialog is recognised by its editTextOffset field and applied with
        // btnApplySettings; otherwise the plain dialog's editText and btnOk are used.
        EditText seek = d.findViewById(R.id.editTextOffset);
        ((EditText) (seek != null ? seek : d.findViewById(R.id.editText))).setText(value);
        d.findViewById(seek != null ? R.id.btnApplySettings : R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Expands row i of a value list, enters the value in its edit dialog and presses Done. */
    private void setRow(int listId, int i, String value) {
        // Row i is the i-th child of the nested list, so the index follows the order in which the
        // tab lays out the values.
        View row = ((ViewGroup) s.find(MISC, listId)).getChildAt(i);
        row.performClick();
        // The edit button is pressed only after the row click, and the idle lets its dialog open
        // before enter() looks for it.
        row.findViewById(R.id.imgBtnEditValue).performClick();
        s.idle();
        enter(value);
        // Pressing Done applies the value; the idle that follows lets the write and the toast
        // finish before the caller reads the file.
        row.findViewById(R.id.imgBtnDone).performClick();
        s.idle();
    }

    private String text(int id) {
        return ((TextView) s.find(MISC, id)).getText().toString();
    }

    @Test
    public void lockedProRowsShowTheUpgradeDialog() throws Exception {
        s = MainScreen.start();
        // Each paid row clicked while locked must open the upgrade dialog, which is dismissed
        // before the next row is tried.
        for (int id : new int[]{R.id.layoutTcp, R.id.layoutVibration, R.id.layoutAdb}) {
            s.click(MISC, id);
            assertEquals("Kernel Toolkit Pro", title(MainScreen.dialog()));
            MainScreen.dialog().dismiss();
        }
        assertEquals(View.GONE, s.find(MISC, R.id.nestedListMinfree).getVisibility());
        assertEquals(View.GONE, s.find(MISC, R.id.nestedListColors).getVisibility());
        assertEquals(View.GONE, s.find(MISC, R.id.nestedListSound).getVisibility());
        // The TCP file still holds cubic, so the locked TCP click wrote nothing.
        assertEquals("cubic", read("/proc/sys/net/ipv4/tcp_congestion_control"));
    }

    @Test
    public void wakeActivitySetsAnOptionAndTheSeconds() throws Exception {
        s = MainScreen.start();
        s.click(MISC, R.id.layoutWakeControl);
        // WakeActivity is built from the intent the Misc tab started, so it gets that intent's
        // extras.
        WakeActivity wake = Robolectric.buildActivity(WakeActivity.class,
                shadowOf(s.activity).getNextStartedActivity()).setup().get();
        ListView list = wake.findViewById(R.id.listView);
        tap(list, 2);                                       // sweep2wake
        // Entry 2 opens a list of options; picking one writes its number to sweep2wake and records
        // name$value in the wakeParams pref.
        pick("Sleep only (2)");
        assertEquals("2", read("/sys/android_touch/sweep2wake"));
        assertEquals("Wake gesture applied", ShadowToast.getTextOfLatestToast());
        assertTrue(MainScreen.pref(wake, R.string.wakeParams).contains("sweep2wake$2"));

        tap(list, 4);                                       // tw_delay
        enter("20");
        assertEquals("20", read("/sys/class/misc/touchwakee/tw_delay"));
        tap(list, 4);
        enter("31");                                        // past the 0-30 range: ignored
        assertEquals("20", read("/sys/class/misc/touchwakee/tw_delay"));
    }

    @Test
    public void gpuMaxFromTheFrequencyList() throws Exception {
        s = MainScreen.start();
        s.click(MISC, R.id.layoutGpuMax);
        // Entries are raw frequencies in Hz: the file and the pref keep 320000000, while the row
        // divides by one million and shows 320 MHz.
        pick("320000000");
        assertEquals("320000000", read("/sys/class/kgsl/kgsl-3d0/max_gpuclk"));
        assertEquals("320 MHz", text(R.id.tvGpuMax));
        assertEquals("320000000", MainScreen.pref(s.activity, R.string.gpuMax));
    }

    @Test
    public void gpuMaxWithTheListGoneGivesItsMessage() throws Exception {
        s = MainScreen.start();
        // The device files live under the KT_DEVICE directory; the kgsl folder is made writable so
        // that its frequency list can be deleted.
        File kgsl = new File(System.getenv("KT_DEVICE") + "/sys/class/kgsl/kgsl-3d0");
        kgsl.setWritable(true);
        assertTrue(new File(kgsl, "gpu_available_frequencies").delete());
        View swipe = s.find(MISC, R.id.swipeRefresh);       // pull down to re-read the kernel
        // A drag from y 0 to y 1000 on the SwipeRefresh view starts a refresh, which reads the
        // tab's files again, now without the frequency list, before the row is clicked.
        swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1000, 0));
        s.idle();
        s.click(MISC, R.id.layoutGpuMax);
        // With no frequency list, the row opens a message dialog in place of the list.
        assertEquals("Unable to read GPU frequency list. Please contact developer.",
                ((TextView) MainScreen.dialog().findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void gpuGovernorFromTheList() throws Exception {
        s = MainScreen.start();
        s.click(MISC, R.id.layoutGpuGovernor);
        pick("powersave");
        assertEquals("powersave", read("/sys/class/kgsl/kgsl-3d0/devfreq/governor"));
        assertEquals("powersave", text(R.id.tvGpuGovernor));
        assertEquals("GPU governor applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adbOverWifiOnAndOff() throws Exception {
        MainScreen.installUnlocker();
        s = MainScreen.start();
        NotificationManager nm = (NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Switching on sets the TCP port through the props file, then stops and starts adbd so
        // that it listens on that port.
        s.click(MISC, R.id.switchAdb);
        assertEquals("service.adb.tcp.port=5555", read(System.getenv("KT_DEVICE") + "/props"));
        assertEquals("stop adbd\nstart adbd", read(System.getenv("KT_DEVICE") + "/commands"));
        assertTrue(text(R.id.tvAdbDesc).startsWith("Enabled at 0.0.0.0:5555"));
        // Notification id 2 carries the address and a content intent flagged with action-adb.
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("ADB Wireless: 0.0.0.0:5555", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("action-adb", false));

        s.click(MISC, R.id.switchAdb);
        // Switching off sets the port to -1 and cancels notification 2, while the description
        // still names the last port.
        assertEquals("service.adb.tcp.port=-1", read(System.getenv("KT_DEVICE") + "/props"));
        assertTrue(text(R.id.tvAdbDesc).startsWith("Disabled, port 5555"));
        assertNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void adbPortChangeRestartsAdbdOnIt() throws Exception {
        MainScreen.installUnlocker();
        s = MainScreen.start();
        // ADB is switched on first, so the port change applies to the running service and is
        // written to props.
        s.click(MISC, R.id.switchAdb);
        s.click(MISC, R.id.layoutAdbPort);
        enter("5601");
        assertEquals("service.adb.tcp.port=5601", read(System.getenv("KT_DEVICE") + "/props"));
        assertEquals("5601", MainScreen.pref(s.activity, R.string.adbPort));
    }

    @Test
    public void minfreePresetAndOneSlot() throws Exception {
        MainScreen.installUnlocker();
        s = MainScreen.start();
        s.click(MISC, R.id.layoutPresets);
        // Entry 4 of the preset list is Very Aggressive, whose six minfree slots are written as
        // one comma-separated line.
        tap((ListView) MainScreen.dialog().findViewById(R.id.listView), 4);
        assertEquals("Very Aggressive", text(R.id.tvPreset));
        assertEquals("4096,8192,16384,32768,49152,65536", read("/sys/module/lowmemorykiller/parameters/minfree"));
        // The value 100 entered in the first slot is written as 25600, 256 times larger, and the
        // other five slots keep the preset's numbers.
        setRow(R.id.nestedListMinfree, 0, "100");
        assertEquals("25600,8192,16384,32768,49152,65536", read("/sys/module/lowmemorykiller/parameters/minfree"));
        assertEquals("Minfree values applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenColorPresetRgbAndKcal() throws Exception {
        MainScreen.installUnlocker();
        s = MainScreen.start();
        s.click(MISC, R.id.layoutColorPresets);
        pick("Warm");
        // Warm writes the red, green and blue levels to kcal as one line, and the saturation to
        // its own file.
        assertEquals("256 236 210", read("/sys/devices/platform/kcal_ctrl.0/kcal"));
        assertEquals("265", read("/sys/devices/platform/kcal_ctrl.0/kcal_sat"));
        assertEquals("Warm", text(R.id.tvColorPreset));
        setRow(R.id.nestedListColors, 1, "200");         // green
        // Changing green rewrites the whole kcal line and keeps red and blue as Warm set them.
        assertEquals("256 200 210", read("/sys/devices/platform/kcal_ctrl.0/kcal"));
        setRow(R.id.nestedListColors, 4, "300");         // kcal_hue
        // Row 4 writes its own kcal_hue file rather than the kcal line.
        assertEquals("300", read("/sys/devices/platform/kcal_ctrl.0/kcal_hue"));
    }

    @Test
    public void soundSwitchesAndGains() throws Exception {
        MainScreen.installUnlocker();
        s = MainScreen.start();
        s.click(MISC, R.id.switchSoundControl);
        assertEquals("0", read("/sys/module/snd_soc_wcd9320/parameters/enable_fs"));
        s.click(MISC, R.id.switchHighPerfSound);
        assertEquals("1", read("/sys/devices/virtual/misc/soundcontrol/highperf_enabled"));
        // Row 1 of the sound list writes the mic gain file, separate from the two switch files.
        setRow(R.id.nestedListSound, 1, "5");
        assertEquals("5", read("/sys/kernel/sound_control_3/gpl_mic_gain"));
        assertEquals("Sound parameters applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tcpCongestionFromTheList() throws Exception {
        MainScreen.installUnlocker();
        s = MainScreen.start();
        s.click(MISC, R.id.layoutTcp);
        pick("westwood");
        assertEquals("westwood", read("/proc/sys/net/ipv4/tcp_congestion_control"));
        assertEquals("westwood", text(R.id.tvTcp));
        assertEquals("westwood", MainScreen.pref(s.activity, R.string.tcp));
    }

    @Test
    public void vibrationStrength() throws Exception {
        MainScreen.installUnlocker();
        s = MainScreen.start();
        s.click(MISC, R.id.layoutVibration);
        enter("20");
        assertEquals("20", read("/sys/class/timed_output/vibrator/vtg_level"));
        assertEquals("20", text(R.id.tvVibration));
    }

    @Test
    public void wakeRowReusedWhileScrollingShowsItsOwnValue() throws Exception {
        s = MainScreen.start();
        s.click(MISC, R.id.layoutWakeControl);
        WakeActivity wake = Robolectric.buildActivity(WakeActivity.class,
                shadowOf(s.activity).getNextStartedActivity()).setup().get();
        ListView list = wake.findViewById(R.id.listView);
        // Laying the list out two rows tall makes it keep only a few row views and reuse them as
        // it scrolls.
        list.layout(0, 0, list.getWidth(), list.getChildAt(0).getHeight() * 2);  // two rows show
        for (int i = 0; i < 3; i++) list.scrollListBy(list.getHeight() / 2);  // the first rows' views come back for the last ones
        // Only rows on screen are children now; the tw_delay row among them must show its own 10
        // seconds, not the text its recycled view held before.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvBtnLabel)).getText().equals("tw_delay")) {
                assertEquals("10 seconds", ((TextView) row.findViewById(R.id.tvBtnText)).getText().toString());
                return;
            }
        }
        throw new AssertionError("tw_delay not shown");
    }

    @Test
    public void lockedTabRefreshesWithMinfreesOfAPreset() throws Exception {
        s = MainScreen.start();
        // The kernel's minfree now equals a preset, and the refresh reads it while the tab is
        // still locked, so the preset row must stay hidden.
        Files.write(Paths.get("/sys/module/lowmemorykiller/parameters/minfree"),
                "4096,8192,16384,32768,49152,65536\n".getBytes());    // the Very Aggressive preset
        View swipe = s.find(MISC, R.id.swipeRefresh);
        swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1000, 0));
        s.idle();
        assertEquals(View.GONE, s.find(MISC, R.id.layoutPresets).getVisibility());
    }

    @Test
    public void colorPresetOnAnRgbOnlyKcal() throws Exception {
        MainScreen.installUnlocker();
        // Started with the kcalrgb overlay; the Warm preset must still write the RGB line and
        // update the label.
        s = MainScreen.start("kcalrgb");
        s.click(MISC, R.id.layoutColorPresets);
        pick("Warm");
        assertEquals("256 236 210", read("/sys/devices/platform/kcal_ctrl.0/kcal"));
        assertEquals("Warm", text(R.id.tvColorPreset));
    }
}
