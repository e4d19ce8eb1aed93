/*
 * Tests three dialogs against the default shared preferences and DeviceStandIn. ActionDialog lists
 * the apply-on-boot switches as checked items, shows the boot delay in an EditText and writes them
 * all when the positive button is pressed. OptionsDialog passes back the tapped entry's index and
 * colour. DisabledCoresDialogFragment lists four cores and writes a tapped core's online file. It
 * also stores the per-core states in a preference and reflects them when shown again.
 */
package com.mibetra.root.kerneltweaker.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewDialogsTest {

    private final ActionBarActivity activity = Robolectric.setupActivity(ActionBarActivity.class);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    /**
     * Preference keys are string resources, resolved through the activity.
     */
    private String key(int id) {
        return activity.getString(id);
    }

    @Test
    public void actionDialogShowsAndWritesTheApplyOnBootPrefs() {
        prefs.edit().putBoolean(key(R.string.set_on_boot), true).putBoolean(key(R.string.boot_io), true)
                .putInt(key(R.string.boot_delay), 10).apply();
        ActionDialog dialog = new ActionDialog();
        dialog.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ListView items = alert.getListView();
        // Given the preset prefs, item 0 (apply on boot) and item 2 (io) start checked and item 1
        // (cpu) does not, since boot_cpu was never set.
        assertTrue(items.isItemChecked(0) && items.isItemChecked(2) && !items.isItemChecked(1));
        // The dialog's custom view is the delay field itself.
        EditText delay = (EditText) shadowOf(alert).getView();
        assertEquals("10", delay.getText().toString());

        shadowOf(alert).clickOnItem(1);     // cpu on
        shadowOf(alert).clickOnItem(2);     // io off
        delay.setText("30");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();

        assertTrue(prefs.getBoolean(key(R.string.set_on_boot), false));
        assertTrue(prefs.getBoolean(key(R.string.boot_cpu), false));
        assertFalse(prefs.getBoolean(key(R.string.boot_io), true));
        // A default of true is passed, so these checks pass only if the dialog writes power and
        // misc as false rather than leaving them unset.
        assertFalse(prefs.getBoolean(key(R.string.boot_power), true));
        assertFalse(prefs.getBoolean(key(R.string.boot_misc), true));
        assertEquals(30, prefs.getInt(key(R.string.boot_delay), 0));
    }

    @Test
    public void optionsDialogHandsBackTheTappedColour() {
        Bundle args = new Bundle();
        args.putString("id_title", "Widget Text Color");
        args.putIntArray("id_array", new int[]{Color.WHITE, Color.BLACK});
        args.putStringArray("id_label_array", new String[]{"White", "Black"});
        final List<String> applied = new ArrayList<>();
        OptionsDialog dialog = new OptionsDialog();
        dialog.setArguments(args);
        dialog.setValueListener(new ValueApplier() {
            @Override
            public void apply(int index, String newValue) {
                applied.add(index + " " + newValue);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), null);

        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(1);
        // The index comes back as 1 and the value as the colour int written in decimal.
        assertEquals("[1 " + Color.BLACK + "]", applied.toString());
        assertFalse(dialog.getDialog().isShowing());
    }

    @Test
    public void disabledCoresSwitchesTheTappedCoreAndKeepsThePref() throws Exception {
        // Restores the DeviceStandIn files before the test; the same reset at the end leaves them
        // unchanged for later tests.
        new ProcessBuilder("stubs/device/reset").start().waitFor();
        // AsyncTasks now run on the calling thread, so the dialog's background work finishes
        // inside runToEndOfTasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DisabledCoresDialogFragment dialog = new DisabledCoresDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(4, alert.getListView().getCount());

        shadowOf(alert).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("0", new String(Files.readAllBytes(Paths.get("/sys/devices/system/cpu/cpu2/online"))).trim());
        // Entry 2 of the four is 0, matching core 2's online file, which was just switched to 0.
        assertEquals("1 1 0 1", prefs.getString(key(R.string.coreDisabledArray), null));

        DisabledCoresDialogFragment again = new DisabledCoresDialogFragment();
        again.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        ListView cores = ((AlertDialog) again.getDialog()).getListView();
        // A new instance reflects the switch: core 1 is checked and core 2 is not.
        assertTrue(cores.isItemChecked(1) && !cores.isItemChecked(2));
        new ProcessBuilder("stubs/device/reset").start().waitFor();
    }
}
