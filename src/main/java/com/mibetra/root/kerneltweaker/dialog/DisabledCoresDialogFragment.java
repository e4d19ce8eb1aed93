/*
 * Shows one checkbox per core, labelled CPU0 upward, with states read from the saved
 * space-separated string. Each toggle goes straight to KernelTweaks.setCoreEnabled as it happens,
 * not on Done, which has no listener and only closes the dialog.
 */
package com.mibetra.root.kerneltweaker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.KernelTweaks;

/**
 * Switch each CPU core on or off; a checked core is on.
 */
public class DisabledCoresDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		int cpuCount = CpuTuner.getCpuCount();
		String[] labels = new String[cpuCount];
		boolean[] enabled = new boolean[cpuCount];
		// Same format KernelTweaks.setCoreEnabled keeps: "1" or "0" per core, space separated
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String states = prefs.getString(getString(R.string.coreDisabledArray), null);
		String[] cpuStates = states == null ? new String[0] : states.split(" ");
		for (int i = 0; i < cpuCount; i++) {
			labels[i] = "CPU" + i;
			// A core shows as enabled unless its entry is exactly "0", and cores past the end of
			// the saved string, or any core when nothing is saved, count as enabled. For example,
			// "1 0" with four cores gives on, off, on, on.
			enabled[i] = i >= cpuStates.length || !cpuStates[i].equals("0");
		}

		return new AlertDialog.Builder(new ContextThemeWrapper(context,
				prefs.getBoolean(getString(R.string.darkTheme), false) ? R.style.DarkDialog : R.style.LightDialog))
				.setTitle(getString(R.string.labelCoresDisabled))
				.setMultiChoiceItems(labels, enabled, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// which is the core index, since the labels were built in core order.
						KernelTweaks.setCoreEnabled(context, which, isChecked);
					}
				})
				.setPositiveButton(getString(R.string.dialogDone), null).create();
	}
}
