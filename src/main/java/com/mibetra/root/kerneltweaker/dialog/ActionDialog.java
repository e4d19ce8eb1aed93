/*
 * Builds a checkbox dialog with the apply-at-boot switch, the four per-tab boot flags and a number
 * field for the delay, all preloaded from the default SharedPreferences. Ticking a box only
 * changes a local array. OK writes all five flags and the delay through one editor, and Cancel
 * discards them.
 */
package com.mibetra.root.kerneltweaker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.mibetra.root.kerneltweaker.R;

/**
 * Apply on boot: whether to apply at boot, which tabs' settings, and the delay in seconds.
 */
public class ActionDialog extends DialogFragment {

	/**
	 * The order must match labels in onCreateDialog: index 0 is the apply-on-boot switch and 1 to
	 * 4 are the tabs, and checked[i] is saved under KEYS[i].
	 */
	private static final int[] KEYS = {R.string.set_on_boot, R.string.boot_cpu, R.string.boot_io,
			R.string.boot_power, R.string.boot_misc};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String[] labels = {"Apply on boot", getString(R.string.tabCpu), getString(R.string.tabIO),
				getString(R.string.tabPower), getString(R.string.tabMisc)};
		// This array is shared by setMultiChoiceItems, the click listener and the OK handler, so
		// OK saves exactly what the boxes show.
		final boolean[] checked = new boolean[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			checked[i] = prefs.getBoolean(getString(KEYS[i]), false);
		}

		// The dialog style comes from the darkTheme preference, and the EditText is built on this
		// same context so it takes that style too.
		Context context = new ContextThemeWrapper(getActivity(), prefs.getBoolean(getString(R.string.darkTheme), false) ?
				R.style.DarkDialog : R.style.LightDialog);
		final EditText delayInput = new EditText(context);
		delayInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		delayInput.setHint(getString(R.string.labelDelay) + " (" + getString(R.string.labelSecondAbbr) + ")");
		delayInput.setText(String.valueOf(prefs.getInt(getString(R.string.boot_delay), 0)));

		return new AlertDialog.Builder(context).setTitle(labels[0])
				.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setView(delayInput)
				.setNegativeButton(getString(R.string.dialogCancel), null)
				.setPositiveButton(getString(R.string.dialogOk), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = prefs.edit();
						for (int i = 0; i < KEYS.length; i++) {
							editor.putBoolean(getString(KEYS[i]), checked[i]);
						}
						try {
							// Input of too many digits for an int also throws here, and the flags
							// put above are still saved.
							editor.putInt(getString(R.string.boot_delay), Integer.parseInt(delayInput.getText().toString()));
						} catch (NumberFormatException e) {
							// No number, the delay stays as it was
						}
						// apply writes the preferences in the background without blocking the
						// click.
						editor.apply();
					}
				}).create();
	}
}
