/*
 * Shows a screen of parameters whose setup comes entirely from the launching intent's extras:
 * onCreate reads the theme flag, toast settings, title and a parameter-set id, then hands loading
 * to a ParametersLoader task together with the dark-theme flag. Tapping a row builds an
 * InputParamDialog from the row's Parameter, the row view's id and the available CPU frequency
 * list, and attaches a listener given that parameter and view plus a dismiss listener.
 * applyDarkTheme paints the content root and walks its descendants to recolor text and
 * divider-sized views.
 */
package com.mibetra.root.kerneltweaker.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.dialog.InputParamDialog;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;

public class ParametersActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Only affects the dialog for the "screen_off_max" parameter, adding an extra preset option
     * there.
     */
    private boolean showCustomFreq;
    boolean showToasts;
    String toastText;
    // Recursively recolors the text views and the views of the theme's row height in the tree.
    private void applyThemeColors(ViewGroup viewGroup, ThemeColors themeColors) {
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                if (childAt instanceof TextView) {
                    ((TextView) childAt).setTextColor(themeColors.darkTextColor);
                } else if (childAt.getHeight() == themeColors.dividerHeight) {
                    childAt.setBackgroundColor(themeColors.dividerColor);
                } else if (childAt instanceof ViewGroup) {
                    applyThemeColors((ViewGroup) childAt, themeColors);
                }
            }
        }
    }

    final void applyDarkTheme() {
        // The root itself gets the background here, since applyThemeColors only inspects children.
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        viewGroup.setBackgroundColor(getResources().getColor(R.color.darkBg));
        applyThemeColors(viewGroup, new ThemeColors(this));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rect_bg));
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_parameters);
        Intent intent = getIntent();
        boolean darkTheme = intent.getBooleanExtra("dark_theme", false);
        // Without the extra, the default comes from the R.bool.toasts resource.
        this.showToasts = intent.getBooleanExtra("toasts", getResources().getBoolean(R.bool.toasts));
        this.toastText = intent.getStringExtra("toast_text");
        this.showCustomFreq = intent.getBooleanExtra("show_custom_freq", false);
        String title = intent.getStringExtra("title");
        // Falls back to set 1 when the caller passes no id.
        int paramsId = intent.getIntExtra("params_id", 1);
        setTitle(title);
        // The dark-theme flag goes only to the loader, so onCreate itself never recolors the
        // views.
        new ParametersLoader(this, paramsId, darkTheme).execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Parameter parameter = (Parameter) parent.getItemAtPosition(position);
        Bundle bundle = new Bundle();
        // The tapped row's view id travels with the arguments, letting the dialog tie its result
        // back to that row.
        bundle.putInt(InputParamDialog.KEY_VIEW_ID, view.getId());
        bundle.putParcelable(InputParamDialog.KEY_PARAM, parameter);
        bundle.putStringArrayList(InputParamDialog.KEY_FREQ_LIST, CpuTuner.getAvailableFreqs());
        if (this.showCustomFreq && parameter.param.equals("screen_off_max")) {
            // 4294967295 (the largest unsigned 32-bit value) is offered as the "disabled" option
            bundle.putString(InputParamDialog.KEY_CUSTOM_FREQ, "4294967295");
            bundle.putString(InputParamDialog.KEY_CUSTOM_FREQ_TEXT, getString(R.string.labelDisabled));
        }
        InputParamDialog dialog = new InputParamDialog();
        dialog.setArguments(bundle);
        dialog.setFormatter(new DialogDismissListener(this));
        dialog.setValueListener(new ParameterApplyListener(this, parameter, view));
        dialog.show(getSupportFragmentManager(), null);
    }
}
