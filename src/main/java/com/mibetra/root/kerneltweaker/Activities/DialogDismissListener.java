/*
 * Formats each item of an InputSelectDialog as a frequency by passing it, with the Context held
 * since construction, to CpuTuner.formatFreq; it keeps no other state.
 */
package com.mibetra.root.kerneltweaker.Activities;

import android.content.Context;

import com.mibetra.root.kerneltweaker.dialog.InputSelectDialog;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;

/**
 * Shows the frequencies in ParametersActivity's dialog, as IntelliplugActivity's formatter does.
 */
class DialogDismissListener implements InputSelectDialog.ItemFormatter {

    private final Context activity;

    DialogDismissListener(Context activity) {
        this.activity = activity;
    }

    @Override
    public String format(String item) {
        return CpuTuner.formatFreq(activity, item);
    }
}
