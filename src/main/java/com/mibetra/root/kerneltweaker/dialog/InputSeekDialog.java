/*
 * Shows a dialog with a seek bar and a text field for choosing an integer between min and max,
 * configured entirely through string keys in the arguments Bundle. A SeekBarStepper drives the
 * bar, and each value it reports is written into the field through formatOffset. OK strips a
 * leading "+", parses the field, and passes the value to the ValueApplier only when it lies within
 * min..max. Either way the dialog is dismissed, and Cancel just dismisses.
 */
package com.mibetra.root.kerneltweaker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.SeekBarStepper;

import java.util.ArrayList;
import java.util.Collections;

public class InputSeekDialog extends DialogFragment {

    private ValueApplier valueListener;

    /**
     * Set from the arguments before formatOffset is first called, and read by formatOffset for
     * every value it shows.
     */
    private boolean showPlusSign;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing int keys read as 0, so a bundle without id_min or id_max gives a range bound of
        // 0.
        int value = args.getInt("id_value");
        int min = args.getInt("id_min");
        int max = args.getInt("id_max");
        int step = args.getInt("id_step");
        final int viewId = args.getInt("id_view_id", 0);
        String units = args.getString("id_units", null);
        String title = args.getString("id_title");
        showPlusSign = args.getBoolean("id_show_pm", false);
        // When true, the field cannot take focus or a cursor, so only the seek bar changes it.
        boolean noInput = args.getBoolean("id_no_input", false);    // Optional parameter, default: false
        boolean hideMinMax = args.getBoolean("id_hide_min_max", false);
        boolean hitSteps = args.getBoolean("id_hit_step", false);

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_seek, null);
        TextView tvMin = (TextView) root.findViewById(R.id.tvMin);
        TextView tvMax = (TextView) root.findViewById(R.id.tvMax);

        // Each label shows the number with the Min or Max text on the next line. INVISIBLE keeps
        // their layout space when they are hidden.
        if(!hideMinMax) {
            tvMin.setText(min + "\n" + getString(R.string.labelMin));
            tvMax.setText(max + "\n" + getString(R.string.labelMax));
        } else {
            tvMin.setVisibility(View.INVISIBLE);
            tvMax.setVisibility(View.INVISIBLE);
        }

        final EditText offsetInput = (EditText) root.findViewById(R.id.editTextOffset);
        // With showPlusSign set, 5 shows as "+5", 0 as "+0" and -5 as "-5".
        offsetInput.setText(formatOffset(value));
        if(noInput) {
            offsetInput.setFocusable(false);
            offsetInput.setFocusableInTouchMode(false);
            offsetInput.setClickable(false);
            offsetInput.setCursorVisible(false);
        }

        if (units != null) {
            TextView unitsText = (TextView) root.findViewById(R.id.tvUnits);
            unitsText.setVisibility(View.VISIBLE);
            unitsText.setText(units);
        }

        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBarOffset);
        // The stepper maps the bar onto min..max in units of step, starting at value.
        SeekBarStepper stepper = new SeekBarStepper(seekBar, min, max, step, value, hitSteps, true);
        stepper.setListener(new SeekBarStepper.OnValueChangedListener() {
            @Override
            public void onValueChanged(SeekBar bar, int value, boolean fromUser) {
                // Each change coming from the bar overwrites anything the user typed.
                offsetInput.setText(formatOffset(value));
            }
        });

        ThemeColors tc = new ThemeColors(getActivity());
        ArrayList<Integer> viewList = new ArrayList<Integer>() {{
            Collections.addAll(this, R.id.btnCancel, R.id.btnApplySettings, R.id.title);
        }};

        tc.addExcludedIds(viewList);
        ((TextView) root.findViewById(R.id.title)).setText(title);

        root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Final copies, so the anonymous click listener can read the bounds.
        final int finalMin = min;
        final int finalMax = max;
        root.findViewById(R.id.btnApplySettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String offsetString = offsetInput.getText().toString();
                // Only a single leading "+" is removed: "+5" becomes "5", and "-5" is left for
                // parseInt as -5.
                String numberOnly = offsetString.startsWith("+") ? offsetString.substring(1)
                        : offsetString;
                try {
                    int number = Integer.parseInt(numberOnly);
                    // Out-of-range values are dropped without any message. For example, with min 0
                    // and max 100, "+150" parses to 150 and is not applied, but the dialog still
                    // closes.
                    if(number >= finalMin && number <= finalMax)
                        valueListener.apply(viewId, number + "");
                } catch (NumberFormatException e) {
                    // Input is not a number, nothing to apply
                }
                getDialog().dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(
                LayoutUtils.createThemedContextFromPrefs(getActivity(), root, tc));
        builder.setView(root);
        return builder.create();
    }

    public void setValueListener(ValueApplier valueListener) {
        this.valueListener = valueListener;
    }

    /**
     * A plus sign is added only when showPlusSign is set and the offset is zero or more.
     */
    private String formatOffset(int offset) {
        return (showPlusSign && offset >= 0 ? "+" : "") + offset;
    }

}
