/*
 * Drives the CPU tab, page 1 of MainScreen, through taps on its rows and choices in the dialogs
 * they open. It then checks DeviceStandIn's sysfs files, the tab's labels and the latest toast.
 * Tests start a MainScreen, some with the "biglittle" argument or after installUnlocker, and the
 * @After method takes the activity through pause, stop and destroy. The pick helper taps a value
 * in the newest dialog's list and returns that list, row finds a governor-parameter row by its
 * label, and text reads a TextView.
 */
package com.mibetra.root.kerneltweaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.DeviceStandIn;
import com.mibetra.root.kerneltweaker.MainScreen;
import com.mibetra.root.kerneltweaker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 13-17: the CPU tab's rows through their dialogs, su scripts and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CpuTabTest {

    private static final String CPU = "/sys/devices/system/cpu/";
    /**
     * Directory of the interactive governor's tunables, read after hand edits and after analyzer
     * profiles.
     */
    private static final String GOV = CPU + "cpufreq/interactive/";
    private MainScreen screen;

    /** Closes the app as the system would, so the next test's start reads the stand-in afresh. */
    @After
    public void close() {
        screen.controller.pause().stop().destroy();
    }

    @Test
    public void minAndMaxFrequencyGoToAllCores() throws Exception {
        screen = MainScreen.start();
        screen.click(1, R.id.layoutMinFreq);
        pick("422400");
        screen.click(1, R.id.layoutMaxFreq);
        pick("1958400");
        // Each of the four cores gets the same min and max.
        for (int cpu = 0; cpu < 4; cpu++) {
            assertEquals("422400", DeviceStandIn.read(CPU + "cpu" + cpu + "/cpufreq/scaling_min_freq"));
            assertEquals("1958400", DeviceStandIn.read(CPU + "cpu" + cpu + "/cpufreq/scaling_max_freq"));
        }
        // Labels divide kHz by 1000, so 422400 shows as 422 MHz.
        assertEquals("422 MHz", text(screen.find(1, R.id.tvMinFreq)));
        assertEquals("1958 MHz", text(screen.find(1, R.id.tvMaxFreq)));
        assertEquals("CPU maximum frequency applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void littleAndBigClustersGetTheirOwnFrequencies() throws Exception {
        screen = MainScreen.start("biglittle");
        assertEquals(View.GONE, screen.find(1, R.id.layoutMinFreq).getVisibility());
        screen.click(1, R.id.layoutSmallMaxFreq);
        // pick returns the little-max list, whose 12th entry, at index 11, is 1500000.
        assertEquals("1500000", pick("1200000").get(11));
        screen.click(1, R.id.layoutBigMinFreq);
        assertEquals("2100000", pick("1000000").get(13));
        for (int cpu = 0; cpu < 4; cpu++) {
            // Cores 0 and 1 form the little cluster: they get 1200000 as max and keep a min of
            // 400000. Cores 2 and 3 keep a max of 2100000 and get a min of 1000000.
            assertEquals(cpu < 2 ? "1200000" : "2100000", DeviceStandIn.read(CPU + "cpu" + cpu + "/cpufreq/scaling_max_freq"));
            assertEquals(cpu < 2 ? "400000" : "1000000", DeviceStandIn.read(CPU + "cpu" + cpu + "/cpufreq/scaling_min_freq"));
        }
        assertEquals("1200 MHz", text(screen.find(1, R.id.tvSmallMaxFreq)));
        assertEquals("1000 MHz", text(screen.find(1, R.id.tvBigMinFreq)));
        assertEquals("Big core minimum applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void governorChangeReloadsItsTunables() throws Exception {
        screen = MainScreen.start();
        screen.click(1, R.id.layoutGovernor);
        pick("ondemand");
        for (int cpu = 0; cpu < 4; cpu++) {
            assertEquals("ondemand", DeviceStandIn.read(CPU + "cpu" + cpu + "/cpufreq/scaling_governor"));
        }
        assertEquals("ondemand", text(screen.find(1, R.id.tvGovernor)));
        // The parameter list is rebuilt for the new governor: ondemand's powersave_bias appears
        // and interactive's timer_rate is gone.
        List<String> rows = rowLabels(screen.find(1, R.id.nestedListGovParams));
        assertTrue(rows.contains("powersave_bias"));
        assertFalse(rows.contains("timer_rate"));
        assertEquals("CPU governor applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenOffMaxGoesToAllCores() throws Exception {
        screen = MainScreen.start();
        screen.click(1, R.id.layoutScreenOffMax);
        pick("1497600");
        for (int cpu = 0; cpu < 4; cpu++) {
            assertEquals("1497600", DeviceStandIn.read(CPU + "cpu" + cpu + "/cpufreq/screen_off_max_freq"));
        }
        // The label truncates: 1497600 / 1000 is 1497.6, shown as 1497 MHz.
        assertEquals("1497 MHz", text(screen.find(1, R.id.tvScreenOffMax)));
        assertEquals("Screen off maximum applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void governorTunableIsWrittenAndTheAnalyzerRecomputed() throws Exception {
        screen = MainScreen.start();
        assertEquals("Balanced", text(screen.find(1, R.id.tvPPP)));
        View row = row(screen.find(1, R.id.nestedListGovParams), "timer_rate");
        row.performClick();
        // Lets the main looper run so the input dialog is open before it is read.
        screen.idle();
        ((TextView) MainScreen.dialog().findViewById(R.id.editTextInput)).setText("30000");
        MainScreen.dialog().findViewById(R.id.btnOk).performClick();
        screen.idle();
        assertEquals("30000", DeviceStandIn.read(GOV + "timer_rate"));
        assertEquals("30000", text(row.findViewById(R.id.tvBtnText)));
        // The profile label changes from Balanced to Custom once a tunable is edited by hand.
        assertEquals("Custom", text(screen.find(1, R.id.tvPPP)));
        // The stored pref lists the edited tunables as name$value entries.
        assertEquals("[timer_rate$30000]", MainScreen.pref(screen.activity, R.string.governorParams));
        assertEquals("Governor parameter applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analyzerIsProOnly() throws Exception {
        screen = MainScreen.start();
        // Without the unlocker, the analyzer opens a Go Pro dialog whose button starts a market
        // intent for the unlocker package.
        screen.click(1, R.id.layoutGovParamAnalyzer);
        Dialog dialog = MainScreen.dialog();
        assertEquals("CPU Governor Parameter Analyzer", text(dialog.findViewById(R.id.title)));
        assertEquals("Go Pro", text(dialog.findViewById(R.id.btn1)));
        dialog.findViewById(R.id.btn1).performClick();
        assertEquals("market://details?id=com.mibetra.root.kerneltoolkitunlocker",
                shadowOf(screen.activity).getNextStartedActivity().getDataString());
        // above_hispeed_delay keeps its starting value of 20000, so nothing was written.
        assertEquals("20000", DeviceStandIn.read(GOV + "above_hispeed_delay"));
    }

    @Test
    public void analyzerProfileWritesItsTunables() throws Exception {
        // The unlocker is installed before start, so the analyzer shows its profile list.
        MainScreen.installUnlocker();
        screen = MainScreen.start();
        screen.click(1, R.id.layoutGovParamAnalyzer);
        ListView list = MainScreen.dialog().findViewById(R.id.listView);
        // Position 4 is the profile that tvPPP then names Maximum Performance; it sets three
        // tunables.
        list.performItemClick(null, 4, 4);
        screen.idle();
        assertEquals("10000", DeviceStandIn.read(GOV + "above_hispeed_delay"));
        assertEquals("90", DeviceStandIn.read(GOV + "go_hispeed_load"));
        assertEquals("80", DeviceStandIn.read(GOV + "target_loads"));
        assertEquals("Maximum Performance", text(screen.find(1, R.id.tvPPP)));
        assertEquals("10000", text(row(screen.find(1, R.id.nestedListGovParams), "above_hispeed_delay").findViewById(R.id.tvBtnText)));
        assertEquals("Parameter Profile Applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableFrequencyOrGovernorListGivesItsMessage() throws Exception {
        screen = MainScreen.start();
        for (int cpu = 0; cpu < 4; cpu++) {
            File dir = new File(CPU + "cpu" + cpu + "/cpufreq");
            // The directory is made writable so delete can remove the list files.
            dir.setWritable(true);
            new File(dir, "scaling_available_frequencies").delete();
            new File(dir, "scaling_available_governors").delete();
        }
        new File(CPU + "cpu0/cpufreq/stats").setWritable(true);
        new File(CPU + "cpu0/cpufreq/stats/time_in_state").delete();
        // Idling lets the refresh finish before the rows are tapped.
        pull(screen.find(1, R.id.swipeRefresh));
        screen.idle();
        screen.click(1, R.id.layoutMaxFreq);
        // With no list to offer, each dialog shows its message in tvMessage instead.
        assertEquals("Unable to read frequency list. Please contact developer.", text(MainScreen.dialog().findViewById(R.id.tvMessage)));
        screen.click(1, R.id.layoutGovernor);
        assertEquals("Unable to read governor list. Please contact developer.", text(MainScreen.dialog().findViewById(R.id.tvMessage)));
    }

    /** Pulls the tab down: a refresh re-reads the kernel's lists. */
    private static void pull(View swipeRefresh) {
        swipeRefresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Both events have a down time, event time and x of 0; only y moves, from 0 to 1000.
        swipeRefresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1000, 0));
    }

    /** Taps the item with this value in the latest dialog's list; returns the list's items. */
    static List<String> pick(String value) {
        // Items are read from the newest dialog's listView; if the value is missing, the assertion
        // message names every item.
        ListView list = MainScreen.dialog().findViewById(R.id.listView);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add((String) list.getItemAtPosition(i));
        assertTrue(value + " in " + items, items.contains(value));
        // Clicks at the value's index, then idles the main looper so the click's work runs before
        // returning.
        list.performItemClick(null, items.indexOf(value), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    /**
     * Returns the first child whose tvBtnLabel equals param exactly; when no row matches, the
     * AssertionError lists every label found.
     */
    static View row(ViewGroup list, String param) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i).findViewById(R.id.tvBtnLabel)).equals(param)) return list.getChildAt(i);
        }
        throw new AssertionError(param + " not in " + rowLabels(list));
    }

    private static List<String> rowLabels(ViewGroup list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) labels.add(text(list.getChildAt(i).findViewById(R.id.tvBtnLabel)));
        return labels;
    }

    /**
     * Casts, so v must be a TextView.
     */
    static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
