/*
 * Applies a picked value in three steps: it updates the Parameter in memory, shows the value in
 * the row's tvBtnText, then saves it through KernelTweaks. The activity's showToasts and toastText
 * fields decide whether a short toast follows.
 */
package com.mibetra.root.kerneltweaker.Activities;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.tuning.KernelTweaks;

/**
 * Applies the value picked in ParametersActivity's dialog, as IntelliplugActivity's value listener does.
 */
class ParameterApplyListener implements ValueApplier {

    private final ParametersActivity parametersActivity;
    private final Parameter param;
    private final View view;

    ParameterApplyListener(ParametersActivity parametersActivity, Parameter param, View view) {
        this.parametersActivity = parametersActivity;
        this.param = param;
        this.view = view;
    }

    @Override
    public void apply(int viewId, String value) {
        // viewId is not used. The value goes into the Parameter before the save, so the object
        // that is saved carries it.
        param.value = value;
        ((TextView) view.findViewById(R.id.tvBtnText)).setText(value);
        KernelTweaks.saveIntelliplugParam(parametersActivity, param);
        if (parametersActivity.showToasts) {
            Toast.makeText(parametersActivity, parametersActivity.toastText, Toast.LENGTH_SHORT).show();
        }
    }
}
