package com.mibetra.root.kerneltweaker.Activities;

import android.content.Context;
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
    private final Context activity;

    ParameterApplyListener(ParametersActivity parametersActivity, Parameter param, View view, Context activity) {
        this.parametersActivity = parametersActivity;
        this.param = param;
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void apply(int viewId, String value) {
        param.value = value;
        ((TextView) view.findViewById(R.id.tvBtnText)).setText(value);
        KernelTweaks.saveIntelliplugParam(activity, param);
        if (parametersActivity.showToasts) {
            Toast.makeText(activity, parametersActivity.toastText, Toast.LENGTH_SHORT).show();
        }
    }
}
