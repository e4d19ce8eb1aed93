/*
 * Shows a single-field input dialog built from fragment arguments and passes the trimmed entry,
 * with the view id it was opened for, to a ValueApplier. onCreateDialog reads the id, starting
 * value and title. It switches the field to signed numeric input when the value parses as an int.
 * Cancel just dismisses, while OK calls the callback and then dismisses.
 */
package com.mibetra.root.kerneltweaker.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;

public class InputTextDialog extends DialogFragment {

	/**
	 * Set through setCallback rather than the arguments, so it must be set before OK is tapped.
	 */
	private ValueApplier callback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		final int id = bundle.getInt("id_view_id");
		String value = bundle.getString("id_value");
		String title = bundle.getString("id_title");

		final Activity activity = getActivity();

		View view = activity.getLayoutInflater().inflate(R.layout.dialog_input_text, null);

		final EditText editText = (EditText) view.findViewById(R.id.editText);
		// Putting the cursor at the end lets the user append or backspace straight away.
		if (value != null) {
			editText.setText(value);
			editText.setSelection(value.length());
		}
		// A null value also lands in the catch, since parseInt rejects null with
		// NumberFormatException. So does a number past the int range such as 3000000000, and both
		// keep the default text input.
		try {
			Integer.parseInt(value);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		} catch (NumberFormatException e) {
			// Not a number
		}
		((TextView) view.findViewById(R.id.title)).setText(title);

		view.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		view.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding whitespace is dropped, so " 42 " reaches the callback as "42".
				String val = editText.getText().toString().trim();

				callback.apply(id, val);

				getDialog().dismiss();
			}
		});
		ThemeColors themeColors = new ThemeColors(activity);
		themeColors.addExcludedIds(R.id.btnOk, R.id.btnCancel, R.id.title);

		Context themedContext = LayoutUtils.createThemedContextFromPrefs(getActivity(), view, themeColors);

		return new AlertDialog.Builder(themedContext).setView(view).create();
	}

	public void setCallback(ValueApplier callback) {
		this.callback = callback;
	}
}
