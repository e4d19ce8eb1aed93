/*
 * Lists minfree presets passed in the arguments as Parameter objects. Tapping a row sends that
 * preset's string form, with the requested view id, to a ValueApplier and closes the dialog. An
 * anonymous ArrayAdapter renders rows through a ViewHolder and tints the text when the dark theme
 * is on. The Done button closes the dialog without a choice.
 */
package com.mibetra.root.kerneltweaker.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;

import java.util.ArrayList;

public class PresetsDialog extends DialogFragment {

	private ValueApplier callback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		ArrayList<Parameter> params = bundle.getParcelableArrayList("presets");
		// A missing id_view_id falls back to 0, which is passed to the callback unchanged.
		final int id = bundle.getInt("id_view_id", 0);

		final boolean darkTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.darkTheme), false);

		final Activity activity = getActivity();
		final ThemeColors themeColors = new ThemeColors(activity);
		// The resource id 0 is never used, because getView inflates item_preset itself.
		ArrayAdapter<Parameter> adapter = new ArrayAdapter<Parameter>(getActivity(), 0, params) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Rows are inflated and tinted only on first use. Recycled rows reuse the holder
				// stored in the tag and keep their colors, which suits them because darkTheme is
				// fixed for this dialog.
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(R.layout.item_preset, parent, false);
					holder = new ViewHolder();

					holder.label = (TextView) convertView.findViewById(R.id.tvLabel);
					holder.value = (TextView) convertView.findViewById(R.id.tvValue);
					convertView.setTag(holder);

					if (darkTheme) {
						holder.label.setTextColor(Color.WHITE);
						holder.value.setTextColor(themeColors.secondaryTextColor);
					}
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Parameter param = getItem(position);

				holder.label.setText(param.param);
				// Commas become spaces and a unit suffix is added, so "1024,2048" shows as "1024
				// 2048 (mb)". The tap handler sends param.toString(), not this display text.
				holder.value.setText(new StringBuilder(param.value.replace(',', ' ')).append(" (mb)"));

				return convertView;
			}
		};

		// A null view is passed here, and the returned wrapper is used both to inflate the layout
		// and to build the dialog.
		ContextThemeWrapper themedContext = LayoutUtils.createThemedContext(getActivity(), darkTheme, null, themeColors);
		View view = LayoutInflater.from(themedContext).inflate(R.layout.dialog_minfree_presets, null);
		((TextView) view.findViewById(R.id.title)).setText("Minfree Presets");
		view.findViewById(R.id.btnDone).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getDialog().dismiss();
					}
				});

		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// callback must be set through setCallback before a row is tapped, since it is
				// called directly.
				Parameter param = (Parameter) parent.getItemAtPosition(position);
				callback.apply(id, param.toString());

				getDialog().dismiss();
			}
		});

		return new AlertDialog.Builder(themedContext).setView(view).create();
	}

	public void setCallback(ValueApplier callback) {
		this.callback = callback;
	}

	private static class ViewHolder {
		public TextView label;
		public TextView value;
	}
}
