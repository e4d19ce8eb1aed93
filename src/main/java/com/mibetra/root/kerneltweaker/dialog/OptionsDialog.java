/*
 * Builds an AlertDialog list of labelled colour swatches from the fragment's arguments. When a row
 * is picked, it passes the row index and that colour's int value, as a decimal String, to the
 * ValueApplier set with setValueListener.
 */
package com.mibetra.root.kerneltweaker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.ValueApplier;

/**
 * Pick one colour of a list; hands the colour (as a String) to the value listener.
 */
public class OptionsDialog extends DialogFragment {

    private ValueApplier valueListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("id_title");
        // getInt returns 0 when the key is absent, so presence is checked separately to tell no
        // text colour from a colour of 0.
        final boolean hasTextColor = args.containsKey("id_text_color");
        final int textColor = args.getInt("id_text_color");
        // colors must hold at least as many entries as labels, because each row indexes colors by
        // its position.
        final int[] colors = args.getIntArray("id_array");
        String[] labels = args.getStringArray("id_label_array");

        Context context = getActivity();
        // Swatches are 24dp square, which is 72 pixels at density 3, with half that size as the
        // gap before the text.
        final int swatchSize = Math.round(24 * context.getResources().getDisplayMetrics().density);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                ColorDrawable swatch = new ColorDrawable(colors[position]);
                swatch.setBounds(0, 0, swatchSize, swatchSize);
                v.setCompoundDrawables(swatch, null, null, null);
                v.setCompoundDrawablePadding(swatchSize / 2);
                if (hasTextColor)
                    v.setTextColor(textColor);
                return v;
            }
        };

        return new AlertDialog.Builder(context).setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener must be set before a row is picked. which is the row index;
                        // a colour of 0xFF009688 is sent as -16738680.
                        valueListener.apply(which, String.valueOf(colors[which]));
                    }
                }).create();
    }

    public void setValueListener(ValueApplier valueListener) {
        this.valueListener = valueListener;
    }
}
