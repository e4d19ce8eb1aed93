/*
 * Reads tunables off the main thread and then fills ParametersActivity's ListView with them.
 * doInBackground picks the source from paramsId. onPostExecute hides the progress bar and builds
 * an adapter that shows each Parameter's name and value, and makes the activity the item click
 * handler. With darkTheme set, the theme pass is posted to the list, so it runs on a later turn of
 * the main thread, after this method returns.
 */
package com.mibetra.root.kerneltweaker.Activities;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.KernelTweaks;

import java.util.ArrayList;

/**
 * Loads ParametersActivity's list of tunables and shows it, as IntelliplugActivity's loader does.
 */
class ParametersLoader extends AsyncTask<Void, Integer, ArrayList<Parameter>> {

    private final ParametersActivity parametersActivity;
    private final int paramsId;
    private final boolean darkTheme;

    ParametersLoader(ParametersActivity parametersActivity, int paramsId, boolean darkTheme) {
        this.parametersActivity = parametersActivity;
        this.paramsId = paramsId;
        this.darkTheme = darkTheme;
    }

    @Override
    protected ArrayList<Parameter> doInBackground(Void... params) {
        ArrayList<Parameter> parameters;

        // Only paramsId 1 reads the intelliplug tunables; any other value, 0 or 2 alike, reads the
        // governor's.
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
        parametersActivity.findViewById(R.id.progBar).setVisibility(View.GONE);

        ArrayAdapter<Parameter> adapter = new ArrayAdapter<Parameter>(parametersActivity, R.layout.item_param, parameters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The ListView reuses rows. Only a fresh row is inflated and has its background
                // cleared, while every row gets its tag, label and value set below.
                if (convertView == null) {
                    // Inflate the layout
                    convertView = parametersActivity.getLayoutInflater().inflate(R.layout.item_param, parent, false);
                    convertView.setBackground(null);
                }
                Parameter parameter = getItem(position);
                // Storing the Parameter as the row's tag lets code that holds only the row view
                // reach its data.
                convertView.setTag(parameter);

                ((TextView) convertView.findViewById(R.id.tvBtnLabel))
                        .setText(parameter.param);
                ((TextView) convertView.findViewById(R.id.tvBtnText))
                        .setText(parameter.value);

                return convertView;
            }
        };
        ListView listView = (ListView) parametersActivity.findViewById(R.id.listView);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(parametersActivity);

        if (darkTheme) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    parametersActivity.applyDarkTheme();
                }
            });
        }
    }
}
