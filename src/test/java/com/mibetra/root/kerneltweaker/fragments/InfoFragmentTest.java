/*
 * Tests the Info tab, page 0 of MainScreen, and its drawer settings against DeviceStandIn,
 * Robolectric's shadows and the default preferences. Readings are fed in through a battery
 * broadcast, shadow memory info and sysfs writes, then the main looper is idled until the live
 * monitor shows them. Time-in-state rows are checked before and after a refresh, and the reference
 * point's prefs are set, cleared, or dropped at start. The last test checks that monitor threads
 * end with the activity, and the @After method pauses any started screen.
 */
package com.mibetra.root.kerneltweaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Activities.MainActivity;
import com.mibetra.root.kerneltweaker.DeviceStandIn;
import com.mibetra.root.kerneltweaker.MainScreen;
import com.mibetra.root.kerneltweaker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The Info tab (live monitor, kernel version, time in state, reference point) and its drawer settings. */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    private static final String TIME_IN_STATE = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";

    private MainScreen screen;

    @After
    public void stopMonitor() {
        // screen stays null in the test that builds its own controller.
        if (screen != null) screen.controller.pause();
    }

    private String text(int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString();
    }

    /* The time shown on the time-in-state row i (0 is deep sleep) */
    private View state(int i) {
        return ((ViewGroup) screen.find(0, R.id.nestedListCpuStates)).getChildAt(i);
    }

    private String pref(int key) {
        return MainScreen.pref(screen.activity, key);
    }

    /* Taps the drawer row that holds this view (or is it) */
    private void row(int id) {
        View v = screen.activity.findViewById(id);
        (v instanceof TextView ? (View) v.getParent() : v).performClick();
        screen.idle();
    }

    @Test
    public void monitorShowsLiveReadings() throws Exception {
        screen = MainScreen.start();
        Context app = RuntimeEnvironment.getApplication();
        // A temperature of 315, in tenths of a degree, shows as 31.5° C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L << 20;
        memory.availMem = 512L << 20;
        // 2048 MB total less 512 MB free gives 1536 MB used.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Files.write(Paths.get("/sys/class/thermal/thermal_zone1/temp"), "52\n".getBytes());
        // The current of 300000 is divided by 1000 to show 300 mA.
        Files.write(Paths.get("/sys/class/power_supply/battery/current_now"), "300000\n".getBytes());
        // The monitor runs on its own thread, so the loop waits up to 50 rounds of 100 ms, idling
        // the main looper each time so its updates reach the views.
        for (int i = 0; i < 50 && !text(R.id.tvBatteryTemp).equals("31.5° C"); i++) {
            Thread.sleep(100);
            screen.idle();
        }
        assertEquals("31.5° C", text(R.id.tvBatteryTemp));
        assertEquals("52° C", text(R.id.tvCpuTemp));
        assertEquals("300 mA", text(R.id.tvBatteryRate));
        assertEquals("1536 MB used", text(R.id.tvRamUsed));
        // The GPU clock of 200000000 shows as 200 MHz.
        assertEquals("200 MHz", text(R.id.tvGpuFreq));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, so the long version is ellipsized
    public void longKernelVersionOpensACopyDialog() throws Exception {
        screen = MainScreen.start();
        String version = DeviceStandIn.read("/proc/version");
        screen.click(0, R.id.layoutKernel);
        MainScreen.dialog().findViewById(R.id.imgBtnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the whole /proc/version text on the clipboard.
        assertEquals(version, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void timeInStateIsReadAndRefreshed() throws Exception {
        screen = MainScreen.start();
        assertEquals("300 MHz", ((TextView) state(1).findViewById(R.id.tvFreq)).getText());
        // The file counts hundredths of a second: 1823412 is 18234 s, which is 5 h 3 min 54 s.
        assertEquals("5:03:54", ((TextView) state(1).findViewById(R.id.tvTime)).getText());
        Files.write(Paths.get(TIME_IN_STATE), DeviceStandIn.read(TIME_IN_STATE).replace("300000 1823412", "300000 1833412").getBytes());
        screen.click(0, R.id.imgBtnRefresh);
        // Adding 10000 gives 18334 s, shown as 5:05:34 after the refresh.
        assertEquals("5:05:34", ((TextView) state(1).findViewById(R.id.tvTime)).getText());
    }

    @Test
    public void referencePointShowsTimeSinceAndTheDrawerClearsIt() throws Exception {
        screen = MainScreen.start();
        screen.click(0, R.id.imgBtnReset);
        assertEquals("true", pref(R.string.timeReset));
        // The tail of the saved list holds per-state times in whole seconds, starting with 18234
        // for 300 MHz.
        assertTrue(pref(R.string.timeList).endsWith(" 18234 103 250 140 412 601 223 512 80 201 62 43 31 128"));
        assertEquals(screen.activity.getString(R.string.labelSince) + " 0:00:00", text(R.id.tvTotalTime));
        // With the reference just set, row 1 shows the time since it, which is zero.
        assertEquals("0:00:00", ((TextView) state(1).findViewById(R.id.tvTime)).getText());

        ((DrawerLayout) screen.activity.findViewById(R.id.drawerLayout)).openDrawer();
        assertTrue(text(R.id.tvTimerOffset).endsWith(screen.activity.getString(R.string.labelAgo)));
        // Tapping the offset row clears the reference: timeReset becomes false, timeList is
        // removed, and rows show kernel totals again.
        row(R.id.tvTimerOffset);
        assertEquals("false", pref(R.string.timeReset));
        assertEquals("null", pref(R.string.timeList));
        assertEquals(screen.activity.getString(R.string.labelRefNotSet), text(R.id.tvTimerOffset));
        assertEquals("5:03:54", ((TextView) state(1).findViewById(R.id.tvTime)).getText());
    }

    @Test
    public void referenceAboveTheKernelTotalIsDropped() throws Exception {
        // A saved total of 1L << 40, far above the kernel's total, makes start discard the
        // reference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("timeReset", true).putLong("timeTotal", 1L << 40).putString("timeList", "1 2").commit();
        screen = MainScreen.start();
        assertEquals("false", pref(R.string.timeReset));
        assertEquals("null", pref(R.string.timeTotal));
    }

    @Test
    public void pollRateKeepsItsRange() throws Exception {
        screen = MainScreen.start();
        for (String value : new String[]{"5000", "1500"}) {
            row(R.id.layoutPollRate);
            ((EditText) MainScreen.dialog().findViewById(R.id.editTextOffset)).setText(value);
            MainScreen.dialog().findViewById(R.id.btnApplySettings).performClick();
        }
        // After both applies, the pref and the label hold 1500.
        assertEquals("1500", pref(R.string.update_delay));
        assertEquals("1500 ms", text(R.id.tvPollRate));
    }

    @Test
    public void unusedStatesAreHidden() throws Exception {
        screen = MainScreen.start();
        // Zeroes the 422400 state's time and refreshes, so that row counts as unused once hiding
        // is on.
        Files.write(Paths.get(TIME_IN_STATE), DeviceStandIn.read(TIME_IN_STATE).replace("422400 10321", "422400 0").getBytes());
        screen.click(0, R.id.imgBtnRefresh);
        row(R.id.tvUnusedStates);
        assertEquals("true", pref(R.string.hide_unused_states));
        assertEquals(screen.activity.getString(R.string.labelHide), text(R.id.tvUnusedStates));
        // Row 2 (422400) is hidden while row 1 (300 MHz, still nonzero) stays visible.
        assertEquals(View.GONE, state(2).getVisibility());
        assertEquals(View.VISIBLE, state(1).getVisibility());
    }

    @Test
    public void monitorStopsWhenTheScreenIsDestroyed() throws Exception {
        // Threads already present, such as those from earlier tests, are left out of the check.
        Set<Thread> before = monitorThreads();
        DeviceStandIn.reset(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        controller.pause().stop();                          // left during the start-up check: the tabs are built meanwhile
        // Lets the queued work run, so any monitor thread it starts exists before destroy.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        Set<Thread> left = monitorThreads();
        // Polls up to 20 times, 100 ms apart, for new monitor threads to finish.
        for (int i = 0; i < 20 && !before.containsAll(left); i++) {
            Thread.sleep(100);
            left = monitorThreads();
        }
        left.removeAll(before);
        // Any StatsUpdater thread that was not there before the test fails it.
        assertEquals(Collections.emptySet(), left);
    }

    /** The live threads that run the Info tab's monitor loop. */
    private static Set<Thread> monitorThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                // A thread counts when any frame of its stack belongs to InfoFragment's
                // StatsUpdater nested class.
                if (frame.getClassName().endsWith("InfoFragment$StatsUpdater")) threads.add(t.getKey());
            }
        }
        return threads;
    }
}
