/*
 * Drives the two parameter-list screens and checks that a value chosen in a row's dialog reaches
 * the kernel parameter file and the row label. The first test also checks the saved preference and
 * the toast. It reaches IntelliplugActivity through MainScreen by replaying the intent the main
 * screen asked to start. The second test builds ParametersActivity directly from extras, so it
 * loads the device with DeviceStandIn.load itself. Both open a row's dialog with tapRow, which
 * idles the main looper and then returns the latest dialog.
 */
package com.mibetra.root.kerneltweaker.Activities;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.DeviceStandIn;
import com.mibetra.root.kerneltweaker.MainScreen;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** IntelliplugActivity (job 25) and its older twin ParametersActivity (job 63) on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ParameterScreensTest {

    /**
     * Directory of the intelli_plug tunables; a parameter name is appended to get the file the
     * test reads back.
     */
    private static final String PARAMS = "/sys/module/intelli_plug/parameters/";

    /** Lays the list out and taps its row. */
    private static Dialog tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // The list is measured and laid out by hand at a fixed 480 by 2000 size so that row views
        // exist; without this, getChildAt returns no row to click. The tall height keeps later
        // rows such as row 3 inside the list.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(position), position, position);
        // Runs the work the click posted, so the dialog is shown before MainScreen.dialog takes
        // the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return MainScreen.dialog();
    }

    private static String rowText(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Reads the row without laying the list out again, so it relies on the layout an earlier
        // tapRow call made.
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvBtnText)).getText().toString();
    }

    @Test
    public void intelliplugTunableIsPickedFromTheFrequencies() throws Exception {
        RootKernelInfo.reset();
        MainScreen screen = MainScreen.start();
        screen.click(3, R.id.layoutIntelliplugParams);
        // The tap on tab 3 only records the intent; building the activity from that intent passes
        // its extras the way a real start would.
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        IntelliplugActivity activity = Robolectric.buildActivity(IntelliplugActivity.class, intent).setup().get();
        assertEquals("Intelliplug Parameters", activity.getTitle());

        Dialog dialog = tapRow(activity, 3);    // screen_off_max
        ListView freqs = dialog.findViewById(R.id.listViewFreqs);
        // Entry 0 is "Disabled", so the frequencies start at index 1, and index 1 here is 300 MHz.
        assertEquals("Disabled", ((TextView) freqs.getChildAt(0)).getText());
        freqs.performItemClick(null, 1, 1);     // 300 MHz
        dialog.findViewById(R.id.btnOk).performClick();
        // Lets the write, the preference save and the toast posted by OK finish before the checks.
        screen.idle();
        assertEquals("300000", read(PARAMS + "screen_off_max"));
        assertEquals("300000", rowText(activity, 3));
        // The preference holds a bracketed list of name$value entries, the same form
        // Parameter.toString gives.
        assertEquals("[screen_off_max$300000]", MainScreen.pref(activity, R.string.intelliplugParams));
        assertEquals("Intelliplug parameter applied", ShadowToast.getTextOfLatestToast());
        // The "Disabled" entry stays in the dialog: the CPU's frequency list is unchanged
        assertFalse(CpuTuner.getAvailableFreqs().contains("4294967295"));
    }

    @Test
    public void parametersActivityAppliesAnEnteredValue() throws Exception {
        // No MainActivity start runs in this test, so the device state is reset and read here.
        DeviceStandIn.load(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParametersActivity.class)
                .putExtra("toasts", true).putExtra("toast_text", "Applied").putExtra("show_custom_freq", true)
                .putExtra("title", "Parameters").putExtra("params_id", 1);
        ParametersActivity activity = Robolectric.buildActivity(ParametersActivity.class, intent).setup().get();

        Dialog dialog = tapRow(activity, 0);    // cpu_nr_run_threshold
        ((EditText) dialog.findViewById(R.id.editTextInput)).setText("700");
        dialog.findViewById(R.id.btnOk).performClick();
        // No idle is needed: DeviceStandIn.reset makes background tasks run inline, so the write
        // is done when performClick returns.
        assertEquals("700", read(PARAMS + "cpu_nr_run_threshold"));
        assertEquals("700", rowText(activity, 0));
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());
    }
}
