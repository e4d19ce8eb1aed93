/*
 * Lists presets as a label with a detail line under it. Tapping a row passes that row's position,
 * as a string, to the ValueApplier and dismisses the dialog, while Done closes without applying
 * anything. The labels and details arrive as two parallel lists, so row i shows labels[i] over
 * details[i]. Rows are inflated from item_preset and reuse their views through a ViewHolder stored
 * in each view's tag.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;

import java.util.ArrayList;

public class PresetDialog extends DialogFragment {

    private ValueApplier valueListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // These keys use hyphens, unlike "id_view_id" read below.
        ArrayList<String> listLabels = args.getStringArrayList("id-list-labels");
        // Must hold at least as many entries as the labels list, or get(position) throws for the
        // later rows.
        final ArrayList<String> listDetails = args.getStringArrayList("id-list-details");
        final int viewId = args.getInt("id_view_id", 0);
        String title = args.getString("id-title");
        boolean night = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(getString(R.string.darkTheme), false);
        final Activity ctx = getActivity();
        final ThemeColors tc = new ThemeColors(ctx);
        // The layout id 0 is never used, because getView inflates item_preset itself instead of
        // calling super.getView.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 0, listLabels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                // Views are inflated only when none is recycled. The two TextViews are cached in
                // the tag so that reused rows skip findViewById.
                if(convertView == null) {
                    convertView = ctx.getLayoutInflater().inflate(R.layout.item_preset, parent, false);
                    holder = new ViewHolder();
                    holder.labelView = (TextView) convertView.findViewById(R.id.tvLabel);
                    holder.valueView = (TextView) convertView.findViewById(R.id.tvValue);
                    convertView.setTag(holder);

                    // Night colours are set only when a view is inflated. Recycled views keep
                    // them, since night does not change while the dialog exists.
                    if(night) {
                        holder.labelView.setTextColor(Color.WHITE);
                        holder.valueView.setTextColor(tc.secondaryTextColor);
                    }
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                String preset = getItem(position);
                holder.labelView.setText(preset);
                holder.valueView.setText(listDetails.get(position));

                return convertView;
            }
        };

        // One themed context is used both to inflate the layout and to build the dialog, so both
        // share the same theme.
        ContextThemeWrapper context = LayoutUtils.createThemedContext(getActivity(), night, null, tc);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_minfree_presets, null);
        ((TextView) root.findViewById(R.id.title)).setText(title);

        root.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        ListView listView = (ListView) root.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position, not the label, is reported, so the receiver must map the index
                // back to its own preset list.
                valueListener.apply(viewId, String.valueOf(position));
                getDialog().dismiss();
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(root);
        return builder.create();
    }

    /**
     * Caches the label and detail views of one row.
     */
    private static class ViewHolder {
        public TextView labelView;
        public TextView valueView;
    }

    public void setValueListener(ValueApplier valueListener) {
        this.valueListener = valueListener;
    }
}
