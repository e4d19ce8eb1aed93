/*
 * Shows a list of tunable kernel parameters and lets the user edit them one at a time. onCreate
 * reads its options from the launching intent. It then loads the parameters on a background task
 * and, back on the UI thread, fills the list and registers the activity as its click listener. A
 * click opens an InputParamDialog seeded with the parameter and the available frequencies, and the
 * chosen value is written into the Parameter, shown in its row and saved. When asked for, the dark
 * theme is painted over the finished view tree after the list appears.
 */
package com.mibetra.root.kerneltweaker.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.dialog.InputParamDialog;
import com.mibetra.root.kerneltweaker.dialog.InputSelectDialog;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.KernelTweaks;

import java.util.ArrayList;

public class IntelliplugActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Set once in onCreate from intent extras and read later when a value is applied; showToasts
     * falls back to the R.bool.toasts resource when the extra is absent.
     */
    private boolean showToasts;
    private String toastText;
    /**
     * When true, the screen_off_max parameter gets an extra fixed choice in the edit dialog.
     */
    private boolean showCustomFreq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        //noinspection deprecation
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rect_bg));
        ab.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_parameters);
        Intent intent = getIntent();
        final boolean darkTheme = intent.getBooleanExtra("dark_theme", false);
        showToasts = intent.getBooleanExtra("toasts", getResources().getBoolean(R.bool.toasts));
        toastText = intent.getStringExtra("toast_text");
        showCustomFreq = intent.getBooleanExtra("show_custom_freq", false);
        String title = intent.getStringExtra("title");
        // Defaults to 1, so an intent without params_id loads the intelliplug parameters.
        final int paramsId = intent.getIntExtra("params_id", 1);
        setTitle(title);

        final IntelliplugActivity activity = this;
        new AsyncTask<Void, Integer, ArrayList<Parameter>>() {
            @Override
            protected ArrayList<Parameter> doInBackground(Void... params) {
                ArrayList<Parameter> parameters;

                // Only 1 selects intelliplug parameters; every other id, including 0 or negatives,
                // falls through to the CPU governor parameters.
                switch (paramsId) {
                    case 1:
                        parameters = KernelTweaks.readIntelliplugParams(true);
                        break;
                    default:
                        parameters = CpuTuner.getGovernorParams(true);
                }
                return parameters;
            }

            @Override
            protected void onPostExecute(final ArrayList<Parameter> parameters) {
                // Runs on the UI thread; the spinner is hidden before the list is made visible, so
                // the two never show together.
                IntelliplugActivity.this.findViewById(R.id.progBar).setVisibility(View.GONE);

                ArrayAdapter<Parameter> adapter = new ArrayAdapter<Parameter>(activity, R.layout.item_param, parameters) {
                    @Override
                    @SuppressWarnings("deprecation")
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A row is inflated only when no recycled view is offered; a recycled view
                        // keeps its cleared background and just gets new text and tag.
                        if (convertView == null) {
                            // Inflate the layout
                            convertView = getLayoutInflater().inflate(R.layout.item_param, parent, false);
                            convertView.setBackground(null);
                        }
                        Parameter parameter = getItem(position);
                        convertView.setTag(parameter);

                        ((TextView) convertView.findViewById(R.id.tvBtnLabel))
                                .setText(parameter.param);
                        ((TextView) convertView.findViewById(R.id.tvBtnText))
                                .setText(parameter.value);

                        return convertView;
                    }
                };
                ListView listView = (ListView) IntelliplugActivity.this.findViewById(R.id.listView);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(adapter);
                // The activity itself handles clicks, so every row tap lands in onItemClick.
                listView.setOnItemClickListener(activity);

                if (darkTheme) {
                    // Posted so the theme runs after the list has been laid out; applyThemeToViews
                    // compares child heights, which are zero before layout.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            IntelliplugActivity.this.applyDarkTheme();
                        }
                    });
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Parameter param = (Parameter) parent.getItemAtPosition(position);
        final View finalView = view;

        ArrayList<String> freqs = CpuTuner.getAvailableFreqs();

        // A missing frequency list becomes an empty one, so the dialog always receives a list.
        if (freqs == null) {
            freqs = new ArrayList<>();
        }

        Bundle args = new Bundle();
        args.putInt(InputParamDialog.KEY_VIEW_ID, view.getId());
        args.putParcelable(InputParamDialog.KEY_PARAM, param);
        args.putStringArrayList(InputParamDialog.KEY_FREQ_LIST, freqs);

        // Only with show_custom_freq set, and only for the parameter named exactly screen_off_max,
        // does the dialog get this extra fixed value, labelled with R.string.labelDisabled.
        if (showCustomFreq && param.param.equals("screen_off_max")) {
            args.putString(InputParamDialog.KEY_CUSTOM_FREQ, "4294967295");
            args.putString(InputParamDialog.KEY_CUSTOM_FREQ_TEXT, getString(R.string.labelDisabled));
        }

        // Create and show the dialog
        InputParamDialog dialog = new InputParamDialog();
        dialog.setArguments(args);
        final ActionBarActivity activity = this;
        // Supplies CpuTuner.formatFreq as the formatter for the dialog's items.
        dialog.setFormatter(new InputSelectDialog.ItemFormatter() {
            @Override
            public String format(String item) {
                return CpuTuner.formatFreq(activity, item);
            }
        });
        // On confirm, the new value goes into the Parameter object, then into the clicked row's
        // text, then to storage through saveIntelliplugParam; a toast with toast_text follows only
        // when toasts are enabled.
        dialog.setValueListener(new ValueApplier() {
            @Override
            public void apply(int viewId, String value) {
                param.value = value;
                ((TextView) finalView.findViewById(R.id.tvBtnText)).setText(value);
                KernelTweaks.saveIntelliplugParam(activity, param);
                if (showToasts) {
                    Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    private void applyDarkTheme() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);

        content.setBackgroundColor(getResources().getColor(R.color.darkBg));
        applyThemeToViews(content, new ThemeColors(this));
    }

    /**
     * Walks the tree depth first. Text views get the dark text colour, and a non-text child whose
     * height equals the divider height is recoloured as a divider. Only other view groups are
     * descended into, so a group with divider height is recoloured but not searched.
     */
    private void applyThemeToViews(ViewGroup vg, ThemeColors theme) {
        if (vg == null) return;

        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = vg.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(theme.darkTextColor);
            } else if (child.getHeight() == theme.dividerHeight) {
                child.setBackgroundColor(theme.dividerColor);
            } else if (child instanceof ViewGroup) {
                applyThemeToViews((ViewGroup) child, theme);
            }
        }
    }
}
