/*
 * Shows and edits the CPU scaling settings (minimum and maximum frequency, or separate small and
 * big core values on clustered CPUs), the governor, the screen-off maximum and the current
 * governor's tunable parameters, reading and writing them through CpuTuner. Row clicks open a
 * selection or input dialog that gets a view id, and each dialog reports the chosen value back
 * through apply(), which dispatches on that id to write the value, update the label and optionally
 * show a toast. Changing the governor starts GovParamLoader, which waits for the new governor,
 * reloads its parameter list and rebuilds the nested list off the UI thread. A GovernorTuner
 * instance is shared by setup, refresh, apply and the loader to map the parameters to one of five
 * named profile levels, and a ScrollSectionTracker sets the activity title from the visible
 * section while the fragment is shown.
 */
package com.mibetra.root.kerneltweaker.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Activities.MainActivity;
import com.mibetra.root.kerneltweaker.GovernorTuner;
import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.Views.NestedListView;
import com.mibetra.root.kerneltweaker.dialog.InputParamDialog;
import com.mibetra.root.kerneltweaker.dialog.InputSelectDialog;
import com.mibetra.root.kerneltweaker.dialog.MessageDialog;
import com.mibetra.root.kerneltweaker.dialog.PresetDialog;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.ScrollSectionTracker;
import com.mibetra.root.kerneltweaker.theme.UiUtils;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import java.util.ArrayList;
import java.util.Collections;

public class CpuFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, MainActivity.ToggleListener, MainActivity.Refreshable, MainActivity.ThemeApplier, NestedListView.ItemBinder, ValueApplier, ScrollSectionTracker.OnSectionChangedListener {

    /**
     * Layout ids of the clickable setting cards; on pre-Lollipop devices they are all restyled as
     * compat buttons in onCreateView.
     */
    private static final int[] freqLayoutIds = {R.id.layoutMinFreq, R.id.layoutMaxFreq, R.id.layoutGovernor, R.id.layoutScreenOffMax, R.id.layoutSmallMinFreq, R.id.layoutSmallMaxFreq, R.id.layoutBigMinFreq, R.id.layoutBigMaxFreq};
    /**
     * Help links, whose visibility follows the help preference and which are excluded from generic
     * theming.
     */
    private static final int[] helpIds = {R.id.tvCpuScalingHelp, R.id.tvGovParamsHelp};
    /**
     * Profile names indexed by GovernorTuner level: level 0 is "Maximum Battery" and level 4 is
     * "Maximum Performance". The same order is shown in the preset dialog, so a chosen index maps
     * straight back to a level.
     */
    private static final String[] governorNames = {"Maximum Battery", "Conservative", "Balanced", "Aggressive", "Maximum Performance"};
    private ScrollSectionTracker scrollHelper;
    /**
     * Read from preferences at view creation and updated later by onToastsToggled; apply() shows
     * toasts only while it is true.
     */
    private boolean toastsEnabled;
    /**
     * Created in setupGovParams, so every method that uses it expects onCreateView to have run
     * first.
     */
    private GovernorTuner govParamsHelper;
    /**
     * Remembers the last theme passed to applyThemeToViews, so GovParamLoader can re-theme rows it
     * adds after a governor change.
     */
    private boolean darkMode= false;
    /**
     * Shared by the frequency labels and the frequency dialogs so both show the same text for a
     * raw value.
     */
    private final InputSelectDialog.ItemFormatter valueFormatter = new InputSelectDialog.ItemFormatter() {
        @Override
        public String format(String input) {
            String output = CpuTuner.formatFreq(getActivity(), input);
            // A result of "-1" from CpuTuner.formatFreq is shown as "Disabled"; any other result
            // is passed through unchanged.
            if (output.equals("-1")) {
                output = "Disabled";
            }
            return output;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the fragment framework attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_cpu, container, false);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The resource boolean is the default used when the preference has never been stored.
        toastsEnabled = pref.getBoolean(getString(R.string.toasts), getResources().getBoolean(R.bool.toasts));
        // The freshly inflated view is passed in because getView() still returns null until
        // onCreateView returns.
        onHelpToggled(pref.getBoolean(getString(R.string.helpBtns), getResources().getBoolean(R.bool.help)), v);
        if (LayoutUtils.preLollipop) {
            LayoutUtils.styleCardViews(v, R.dimen.btnCompatHeight, freqLayoutIds);
            // On older platforms the governor parameter progress bar is swapped for a progress
            // wheel inside the parent layout.
            LayoutUtils.replaceWithProgressWheel(v.findViewById(R.id.pbarGovParams), (ViewGroup) v.findViewById(R.id.parent));
        }
        for (int i : helpIds) {
            v.findViewById(i).setOnClickListener(this);
        }
        // Labels and listeners must be bound before the scroll tracker starts watching the
        // finished layout.
        bindViews(v);
        setupGovParams(v);
        String tagFreqs = getString(R.string.titleCpuScaling);
        int[] headerIds = {R.id.layoutScalingHeader, R.id.layoutGovParamsHeader};
        // Titles for the tracked sections; the CPU scaling title is repeated, then the governor
        // parameter title follows.
        String[] sectionTitles = {tagFreqs, tagFreqs, getString(R.string.titleGovernorParameters)};
        scrollHelper = new ScrollSectionTracker((ScrollView) v.findViewById(R.id.scrollView), headerIds, sectionTitles, this);
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        // Spinner colour comes from the app's primary colour.
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.primaryColor));
        swipeRefresh.setOnRefreshListener(this);
        return v;
    }

    /**
     * Picks which frequency cards are visible and clickable. Clustered CPUs hide the single min
     * and max cards and show the small and big core cards instead. Click listeners are attached
     * only with root, so without root the cards are display-only. Frequency label texts are filled
     * later by updateFreqLabels.
     */
    public void bindViews(View view) {
        if (CpuTuner.CpuClusters.clustered) {
            view.findViewById(R.id.layoutMinFreq).setVisibility(View.GONE);
            view.findViewById(R.id.layoutMaxFreq).setVisibility(View.GONE);
            view.findViewById(R.id.layoutSpecialCores).setVisibility(View.VISIBLE);
        }
        if (RootKernelInfo.hasRoot) {
            if (CpuTuner.CpuClusters.clustered) {
                view.findViewById(R.id.layoutSmallMinFreq).setOnClickListener(this);
                view.findViewById(R.id.layoutSmallMaxFreq).setOnClickListener(this);
                view.findViewById(R.id.layoutBigMinFreq).setOnClickListener(this);
                view.findViewById(R.id.layoutBigMaxFreq).setOnClickListener(this);
            } else {
                view.findViewById(R.id.layoutMinFreq).setOnClickListener(this);
                view.findViewById(R.id.layoutMaxFreq).setOnClickListener(this);
            }
            view.findViewById(R.id.layoutGovernor).setOnClickListener(this);
        }
        ((TextView) view.findViewById(R.id.tvGovernor)).setText(CpuTuner.getGovernor());
        // A screen-off maximum of "-1" hides the whole card; otherwise the formatted value is
        // shown and, with root, made editable.
        if (CpuTuner.getScreenOffMax().equals("-1")) {
            view.findViewById(R.id.layoutScreenOffMax).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.tvScreenOffMax)).setText(valueFormatter.format(CpuTuner.getScreenOffMax()));
            if (RootKernelInfo.hasRoot) {
                view.findViewById(R.id.layoutScreenOffMax).setOnClickListener(this);
            }
        }
    }

    /**
     * Sizes the nested parameter list from the cached governor parameters and sets up the profile
     * analyzer button. Without root, list item clicks are disabled and the analyzer gets no
     * listener. When the current governor has no parameters, the list and analyzer are hidden and
     * a "no parameters" message is shown.
     */
    public void setupGovParams(View view) {
        int paramCount = CpuTuner.getGovernorParams(false).size();
        View btnAnalyze = view.findViewById(R.id.layoutGovParamAnalyzer);
        NestedListView listView = (NestedListView) view.findViewById(R.id.nestedListGovParams);
        if (RootKernelInfo.hasRoot) {
            btnAnalyze.setOnClickListener(this);
        } else {
            listView.disableItemClicks();
        }
        // A fresh tuner each time the view is created; isSupported() then decides whether the
        // analyzer button is shown.
        govParamsHelper = new GovernorTuner();
        if (govParamsHelper.isSupported()) {
            updateProfileLabel(btnAnalyze);
        } else {
            btnAnalyze.setVisibility(View.GONE);
        }
        // The list binds rows through this fragment's bindItem, one per parameter.
        listView.setup(R.layout.item_param, R.id.div, paramCount, this);
        if (paramCount == 0) {
            listView.setVisibility(View.GONE);
            view.findViewById(R.id.tvNoGovParams).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutGovParamAnalyzer).setVisibility(View.GONE);
        }
    }

    /**
     * Updates the analyzer button's profile name and progress bar from govParamsHelper. A level of
     * -1 shows "Custom"; for example level 2 shows "Balanced".
     */
    private void updateProfileLabel(View view) {
        int level = govParamsHelper.getLevel();
        String label = level == -1 ? "Custom" : governorNames[level];
        ((TextView) view.findViewById(R.id.tvPPP)).setText(label);
        ((ProgressBar) view.findViewById(R.id.progBarGovParams)).setProgress(govParamsHelper.getProgress());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the scroll tracker so it no longer reports section changes after the fragment is
        // destroyed.
        scrollHelper.stopTracking();
    }

    /**
     * Refreshes the frequency labels from CpuTuner, using the small and big core getters on
     * clustered CPUs and the single min and max otherwise. Does nothing when there is no view yet.
     */
    public void updateFreqLabels() {
        View view = getView();
        if (view != null) {
            if (CpuTuner.CpuClusters.clustered) {
                ((TextView) view.findViewById(R.id.tvSmallMinFreq)).setText(valueFormatter.format(CpuTuner.CpuClusters.getSmallMin()));
                ((TextView) view.findViewById(R.id.tvSmallMaxFreq)).setText(valueFormatter.format(CpuTuner.CpuClusters.getSmallMax()));
                ((TextView) view.findViewById(R.id.tvBigMinFreq)).setText(valueFormatter.format(CpuTuner.CpuClusters.getBigMin()));
                ((TextView) view.findViewById(R.id.tvBigMaxFreq)).setText(valueFormatter.format(CpuTuner.CpuClusters.getBigMax()));
            } else {
                ((TextView) view.findViewById(R.id.tvMinFreq)).setText(valueFormatter.format(CpuTuner.getMinFreq()));
                ((TextView) view.findViewById(R.id.tvMaxFreq)).setText(valueFormatter.format(CpuTuner.getMaxFreq()));
            }
        }
    }

    /**
     * Called when the fragment becomes visible: frequency labels are reloaded and section tracking
     * resumes. scrollHelper is null-checked because this can run before onCreateView.
     */
    public void onShown() {
        updateFreqLabels();
        if (scrollHelper != null) {
            scrollHelper.setTracking(true);
        }
    }

    /**
     * Pauses section tracking while another tab is visible, so that tab's title is not
     * overwritten.
     */
    public void onHidden() {
        if (scrollHelper != null) {
            scrollHelper.setTracking(false);
        }
    }

    /**
     * Swipe-to-refresh handler: clears and reloads all CPU values in the background, then redraws
     * the labels and the parameter list on the UI thread.
     */
    @Override
    public void onRefresh() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // reset() comes before loadAll() so the reload reads fresh values.
                CpuTuner.reset();
                CpuTuner.loadAll();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The fragment may have lost its view while the task was running; the UI updates
                // are skipped in that case.
                if (getView() == null) return;
                refresh();
                updateFreqLabels();
                ((SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh)).setRefreshing(false);
            }
        }.execute();
    }

    /**
     * Receives values from the dialogs opened in onClick and onItemClicked, keyed by the view id
     * each dialog was given. Each branch writes the value through CpuTuner or GovernorTuner and
     * updates the matching label. Any id not matched falls to the last branch, which treats it as
     * a governor parameter row. Nothing happens when the fragment has no view.
     */
    @Override
    public void apply(int id, String value) {
        View parentLayout = getView();
        if (parentLayout != null) {
            FragmentActivity context = getActivity();
            String toastMsg = null;
            if (id == R.id.layoutSmallMinFreq) {
                toastMsg = "Small core minimum applied";
                CpuTuner.CpuClusters.setSmallMin(context, value);
                ((TextView) parentLayout.findViewById(R.id.tvSmallMinFreq)).setText(valueFormatter.format(value));
            } else if (id == R.id.layoutSmallMaxFreq) {
                toastMsg = "Small core maximum applied";
                CpuTuner.CpuClusters.setSmallMax(context, value);
                ((TextView) parentLayout.findViewById(R.id.tvSmallMaxFreq)).setText(valueFormatter.format(value));
            } else if (id == R.id.layoutBigMinFreq) {
                toastMsg = "Big core minimum applied";
                CpuTuner.CpuClusters.setBigMin(context, value);
                ((TextView) parentLayout.findViewById(R.id.tvBigMinFreq)).setText(valueFormatter.format(value));
            } else if (id == R.id.layoutBigMaxFreq) {
                toastMsg = "Big core maximum applied";
                CpuTuner.CpuClusters.setBigMax(context, value);
                ((TextView) parentLayout.findViewById(R.id.tvBigMaxFreq)).setText(valueFormatter.format(value));
            } else if (id == R.id.layoutMinFreq) {
                toastMsg = getString(R.string.toastCpuMin);
                CpuTuner.setMinFreq(context, value);
                ((TextView) parentLayout.findViewById(R.id.tvMinFreq)).setText(valueFormatter.format(value));
            } else if (id == R.id.layoutMaxFreq) {
                toastMsg = getString(R.string.toastCpuMax);
                CpuTuner.setMaxFreq(context, value);
                ((TextView) parentLayout.findViewById(R.id.tvMaxFreq)).setText(valueFormatter.format(value));
            } else if (id == R.id.layoutGovernor) {
                toastMsg = getString(R.string.toastCpuGov);
                CpuTuner.setGovernor(context, value);
                ((TextView) parentLayout.findViewById(R.id.tvGovernor)).setText(value);
                // A new governor brings a different parameter set, so the list is rebuilt in the
                // background by GovParamLoader.
                new GovParamLoader().execute(value);
            } else if (id == R.id.layoutScreenOffMax) {
                toastMsg = getString(R.string.toastSom);
                CpuTuner.setScreenOffMax(context, value);
                ((TextView) parentLayout.findViewById(R.id.tvScreenOffMax)).setText(valueFormatter.format(value));
            } else if (id == R.id.layoutGovParamAnalyzer) {
                // The preset dialog returns the chosen index as text; it is parsed back to a
                // level, for example "4" gives level 4, "Maximum Performance".
                int level = Integer.parseInt(value);
                govParamsHelper.applyLevel(getContext(), level);
                ((NestedListView) parentLayout.findViewById(R.id.nestedListGovParams)).refresh();
                updateProfileLabel(parentLayout);
                toastMsg = "Parameter Profile Applied";
            } else {
                // The row's tag is the Parameter set in bindItem, found by the row id that
                // onItemClicked put into the dialog's arguments.
                final Parameter currentParam = (Parameter) parentLayout.findViewById(id).getTag();
                currentParam.value = value;
                toastMsg = getString(R.string.toastCpuGovParam);
                CpuTuner.setGovernorParam(context, currentParam);
                ((TextView) getView().findViewById(id).findViewById(R.id.tvBtnText)).setText(currentParam.value);
                // A manual parameter edit can leave the current profile level, so the tuner is
                // reset and the label recomputed, which can show "Custom".
                if (govParamsHelper.isSupported()) {
                    govParamsHelper.reset();
                    updateProfileLabel(parentLayout);
                }
                ((MainActivity) getActivity()).refreshPowerTab();
            }
            // These settings also affect the power tab, so it is refreshed; parameter edits
            // already refresh it in their own branch.
            switch (id) {
                case R.id.layoutGovernor:
                case R.id.layoutScreenOffMax:
                case R.id.layoutGovParamAnalyzer:
                    MainActivity activity = (MainActivity) getActivity();
                    activity.refreshPowerTab();
                    break;
            }
            // toastMsg is set in every branch above, so this null check only guards against a
            // branch that leaves it unset.
            if (toastsEnabled && toastMsg != null) {
                Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rebuilds the governor parameter section after a governor change: onPreExecute hides the
     * list, message and analyzer button and shows a progress bar, doInBackground waits for the
     * governor and reloads its parameters, and onPostExecute shows whichever views fit the new
     * parameter count.
     */
    private class GovParamLoader extends AsyncTask<String, Void, Void> {
        private NestedListView paramList;
        private View progBarParams, noParamMsg, btnParamTuner;

        @Override
        protected void onPreExecute() {
            View view = getView();
            paramList = (NestedListView) view.findViewById(R.id.nestedListGovParams);
            progBarParams = view.findViewById(R.id.pbarGovParams);
            noParamMsg = view.findViewById(R.id.tvNoGovParams);
            btnParamTuner = view.findViewById(R.id.layoutGovParamAnalyzer);
            paramList.setVisibility(View.GONE);
            noParamMsg.setVisibility(View.GONE);
            btnParamTuner.setVisibility(View.GONE);
            progBarParams.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {
            String governor = strings[0];
            // Wait up to 2.5 seconds for the new governor to become active
            int timeout = 2500;
            try {
                // Polls every 100 ms, so at most 25 checks are made before the 2500 ms budget runs
                // out, and the reload goes ahead either way.
                while (!CpuTuner.hasGovernor(governor) && timeout > 0) {
                    Thread.sleep(100);
                    timeout -= 100;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The reload with true runs here on the background thread; onPostExecute then reads
            // the list with false.
            CpuTuner.getGovernorParams(true);
            // The profile level is tied to the old parameters, so it is recomputed against the new
            // ones.
            govParamsHelper.reset();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            progBarParams.setVisibility(View.GONE);
            // Count of the newly loaded parameters; zero shows the "no parameters" message instead
            // of the list.
            int count = CpuTuner.getGovernorParams(false).size();
            if (count > 0) {
                // The analyzer button comes back only if the tuner supports the new governor's
                // parameters.
                if (govParamsHelper.isSupported()) {
                    btnParamTuner.setVisibility(View.VISIBLE);
                    updateProfileLabel(btnParamTuner);
                }
                paramList.setVisibility(View.VISIBLE);
                // Setting the count makes the list bind its rows again through bindItem.
                paramList.setItemCount(count);
                if (darkMode) {
                    // Deferred with post so the dark theme is applied to the rows shown for the
                    // new count, not only to the rows that existed before.
                    paramList.post(new Runnable() {
                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            // The activity is checked because the fragment may have been detached
                            // or hosted elsewhere by the time the runnable runs.
                            if (activity instanceof MainActivity) {
                                ThemeColors colors = new ThemeColors(activity);
                                CpuFragment.this.applyThemeToViews(true, colors);
                                ((MainActivity) activity).applyThemeRecursive(CpuFragment.this, paramList, colors);
                            }
                        }
                    });
                }
            } else {
                noParamMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds one parameter row: the label is the parameter name and the text is its value. The
     * Parameter is stored as the row tag so onItemClicked and apply can get it back from the row.
     */
    @Override
    public void bindItem(View row, int position, boolean isNew) {
        ArrayList<Parameter> paramList = CpuTuner.getGovernorParams(false);
        Parameter param = paramList.get(position);
        ((TextView) row.findViewById(R.id.tvBtnLabel)).setText(param.param);
        ((TextView) row.findViewById(R.id.tvBtnText)).setText(param.value);
        row.setTag(param);
    }

    @Override
    public void onItemClicked(View row) {
        // A missing frequency list is replaced by an empty one so the dialog always gets a list in
        // its arguments.
        ArrayList<String> freqs = CpuTuner.getAvailableFreqs();
        if (freqs == null) {
            freqs = new ArrayList<>();
        }
        Parameter param = (Parameter) row.getTag();
        Bundle bundle = new Bundle();
        bundle.putParcelable(InputParamDialog.KEY_PARAM, param);
        bundle.putStringArrayList(InputParamDialog.KEY_FREQ_LIST, freqs);
        // The row's own id is passed so apply() can find this row, and its tagged Parameter, when
        // the value returns.
        bundle.putInt(InputParamDialog.KEY_VIEW_ID, row.getId());
        InputParamDialog dialog = new InputParamDialog();
        dialog.setArguments(bundle);
        dialog.setValueListener(this);
        dialog.setFormatter(valueFormatter);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Opens the dialog for whichever card or help link was clicked. Each frequency dialog gets the
     * current value, the list of choices, the view id for apply() and a title. When the list is
     * null or empty, an error message dialog is shown instead. The governor dialog has no
     * formatter, so governor names are listed as they are.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layoutSmallMinFreq) {
            ArrayList<String> freqs = CpuTuner.CpuClusters.getSmallFreqs();
            if (freqs != null && freqs.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString(InputSelectDialog.KEY_VALUE, CpuTuner.CpuClusters.getSmallMin());
                bundle.putStringArrayList(InputSelectDialog.KEY_LIST, freqs);
                bundle.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                bundle.putString(InputSelectDialog.KEY_TITLE, "Small Core Minimum");
                // Only the minimum frequency dialogs set KEY_SHOW_ABOVE; the maximum dialogs leave
                // it unset.
                bundle.putBoolean(InputSelectDialog.KEY_SHOW_ABOVE, true);
                InputSelectDialog dialog = new InputSelectDialog();
                dialog.setArguments(bundle);
                dialog.setFormatter(valueFormatter);
                dialog.setValueListener(this);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog("Small Core Minimum", "Unable to read frequency list. Please contact developer.", "OK", getFragmentManager());
            }
        } else if (id == R.id.layoutSmallMaxFreq) {
            ArrayList<String> freqs = CpuTuner.CpuClusters.getSmallFreqs();
            if (freqs != null && freqs.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString(InputSelectDialog.KEY_VALUE, CpuTuner.CpuClusters.getSmallMax());
                bundle.putStringArrayList(InputSelectDialog.KEY_LIST, freqs);
                bundle.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                bundle.putString(InputSelectDialog.KEY_TITLE, "Small Core Maximum");
                InputSelectDialog dialog = new InputSelectDialog();
                dialog.setArguments(bundle);
                dialog.setFormatter(valueFormatter);
                dialog.setValueListener(this);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog("Small Core Maximum", "Unable to read frequency list. Please contact developer.", "OK", getFragmentManager());
            }
        } else if (id == R.id.layoutBigMinFreq) {
            ArrayList<String> freqs = CpuTuner.CpuClusters.getBigFreqs();
            if (freqs != null && freqs.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString(InputSelectDialog.KEY_VALUE, CpuTuner.CpuClusters.getBigMin());
                bundle.putStringArrayList(InputSelectDialog.KEY_LIST, freqs);
                bundle.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                bundle.putString(InputSelectDialog.KEY_TITLE, "Big Core Minimum");
                bundle.putBoolean(InputSelectDialog.KEY_SHOW_ABOVE, true);
                InputSelectDialog dialog = new InputSelectDialog();
                dialog.setArguments(bundle);
                dialog.setFormatter(valueFormatter);
                dialog.setValueListener(this);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog("Big Core Minimum", "Unable to read frequency list. Please contact developer.", "OK", getFragmentManager());
            }
        } else if (id == R.id.layoutBigMaxFreq) {
            ArrayList<String> freqs = CpuTuner.CpuClusters.getBigFreqs();
            if (freqs != null && freqs.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString(InputSelectDialog.KEY_VALUE, CpuTuner.CpuClusters.getBigMax());
                bundle.putStringArrayList(InputSelectDialog.KEY_LIST, freqs);
                bundle.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                bundle.putString(InputSelectDialog.KEY_TITLE, "Big Core Maximum");
                InputSelectDialog dialog = new InputSelectDialog();
                dialog.setArguments(bundle);
                dialog.setFormatter(valueFormatter);
                dialog.setValueListener(this);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog("Big Core Maximum", "Unable to read frequency list. Please contact developer.", "OK", getFragmentManager());
            }
        } else if (id == R.id.layoutMinFreq) {
            ArrayList<String> freqs = CpuTuner.getAvailableFreqs();
            if (freqs != null && freqs.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString(InputSelectDialog.KEY_VALUE, CpuTuner.getMinFreq());
                bundle.putStringArrayList(InputSelectDialog.KEY_LIST, freqs);
                bundle.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                bundle.putString(InputSelectDialog.KEY_TITLE, getString(R.string.minFreqTitle));
                bundle.putBoolean(InputSelectDialog.KEY_SHOW_ABOVE, true);
                InputSelectDialog dialog = new InputSelectDialog();
                dialog.setArguments(bundle);
                dialog.setFormatter(valueFormatter);
                dialog.setValueListener(this);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog(getString(R.string.minFreqTitle), "Unable to read frequency list. Please contact developer.", "OK", getFragmentManager());
            }
        } else if (id == R.id.layoutMaxFreq) {
            ArrayList<String> freqs = CpuTuner.getAvailableFreqs();
            if (freqs != null && freqs.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString(InputSelectDialog.KEY_VALUE, CpuTuner.getMaxFreq());
                bundle.putStringArrayList(InputSelectDialog.KEY_LIST, freqs);
                bundle.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                bundle.putString(InputSelectDialog.KEY_TITLE, getString(R.string.maxFreqTitle));
                InputSelectDialog dialog = new InputSelectDialog();
                dialog.setArguments(bundle);
                dialog.setValueListener(this);
                dialog.setFormatter(valueFormatter);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog(getString(R.string.maxFreqTitle), "Unable to read frequency list. Please contact developer.", "OK", getFragmentManager());
            }
        } else if (id == R.id.layoutGovernor) {
            ArrayList<String> gov = CpuTuner.getAvailableGovernors();
            if (gov != null && gov.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                bundle.putString(InputSelectDialog.KEY_TITLE, getString(R.string.governorTitle));
                bundle.putStringArrayList(InputSelectDialog.KEY_LIST, gov);
                bundle.putString(InputSelectDialog.KEY_VALUE, CpuTuner.getGovernor());
                InputSelectDialog dialog = new InputSelectDialog();
                dialog.setArguments(bundle);
                dialog.setValueListener(this);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog(getString(R.string.governorTitle), "Unable to read governor list. Please contact developer.", "OK", getFragmentManager());
            }
        } else if (id == R.id.layoutScreenOffMax) {
            ArrayList<String> freqs = CpuTuner.getAvailableFreqs();
            if (freqs != null && freqs.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString(InputSelectDialog.KEY_VALUE, CpuTuner.getScreenOffMax());
                bundle.putStringArrayList(InputSelectDialog.KEY_LIST, freqs);
                bundle.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                bundle.putString(InputSelectDialog.KEY_TITLE, getString(R.string.somTitle));
                InputSelectDialog dialog = new InputSelectDialog();
                dialog.setArguments(bundle);
                dialog.setValueListener(this);
                dialog.setFormatter(valueFormatter);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog(getString(R.string.somTitle), "Unable to read frequency list. Please contact developer.", "OK", getFragmentManager());
            }
        } else if (id == R.id.tvCpuScalingHelp) {
            UiUtils.showHtmlDialog("Help", R.string.helpCpuScaling, "Done", getFragmentManager());
        } else if (id == R.id.tvGovParamsHelp) {
            UiUtils.showHtmlDialog("Help", R.string.helpGovParams, "Done", getFragmentManager());
        } else if (id == R.id.layoutGovParamAnalyzer) {
            // The analyzer does nothing when the tuner does not support the current governor.
            if (govParamsHelper.isSupported()) {
                boolean locked;
                // Throws while the analyzer is not unlocked
                try {
                    UiUtils.readCpuInfo(getContext());
                    locked = false;
                } catch (Exception e) {
                    locked = true;
                }
                if (locked) {
                    Bundle options = new Bundle();
                    options.putString("title", "CPU Governor Parameter Analyzer");
                    options.putString("message", getString(R.string.govParamAnalyzerLockString));
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setArguments(options);
                    messageDialog.setPositiveButton("Go Pro", new ValueApplier() {
                        @Override
                        public void apply(int viewId, String val) {
                            UiUtils.openPlayStore(getContext());
                        }
                    });
                    messageDialog.setNegativeButton("Later", null);
                    messageDialog.show(getFragmentManager(), null);
                } else {
                    // Preset labels follow governorNames order, so the chosen index is a
                    // GovernorTuner level when apply() parses it.
                    ArrayList<String> presets = new ArrayList<>();
                    Collections.addAll(presets, governorNames);
                    // One summary per preset, shown under each label in the dialog.
                    ArrayList<String> summaries = govParamsHelper.getSummaries();
                    Bundle bundle = new Bundle();
                    bundle.putInt("id_view_id", id);
                    bundle.putString("id-title", "CPU Governor Performance Profile");
                    bundle.putStringArrayList("id-list-labels", presets);
                    bundle.putStringArrayList("id-list-details", summaries);
                    PresetDialog presetDialog = new PresetDialog();
                    presetDialog.setArguments(bundle);
                    presetDialog.setValueListener(this);
                    presetDialog.show(getFragmentManager(), null);
                }
            }
        }
    }

    @Override
    public void onSectionChanged(String sectionTag) {
        // The tracker reports the title of the section now at the top of the scroll view, and it
        // becomes the activity title.
        getActivity().setTitle(sectionTag);
    }

    @Override
    public void applyThemeToViews(boolean darkMode, ThemeColors colors) {
        // Saved so GovParamLoader can re-apply the theme to rows it adds later.
        this.darkMode = darkMode;
        ViewGroup view = (ViewGroup) getView();
        ArrayList<Integer> items = new ArrayList<>(12);
        int[] btnIds = {R.id.layoutMinFreq, R.id.layoutMaxFreq, R.id.layoutGovernor, R.id.layoutScreenOffMax, R.id.layoutSmallMinFreq, R.id.layoutSmallMaxFreq, R.id.layoutBigMinFreq, R.id.layoutBigMaxFreq, R.id.tvScalingHeader, R.id.tvSmallCoreHeader, R.id.tvBigCoreHeader, R.id.tvGovParamsHeader};
        for (int i = 0; i < 8; i++) {
            int id = btnIds[i];
            // The view can be null when this runs before onCreateView or after the view is gone;
            // colors are still registered below.
            if (view != null) {
                ((ViewGroup) view.findViewById(id)).getChildAt(0).setBackgroundResource(darkMode ? R.drawable.btn_rect_dark_bg : R.drawable.btn_rect_bg);
            }
        }
        int colorTextValue = getResources().getColor(darkMode ? R.color.primaryColor : R.color.statusBarColor);
        for (int i = 8; i < btnIds.length; i++) {
            items.add(btnIds[i]);
            if (view != null) {
                ((TextView) view.findViewById(btnIds[i])).setTextColor(colorTextValue);
            }
        }
        colors.addExcludedIds(items);
        for (int i : helpIds) {
            colors.addExcludedId(i);
        }
        // The list dividers are marked as background views, so applyThemeToView gives them the
        // background colour instead of leaving them unchanged.
        colors.addBackgroundId(R.id.div);
    }

    @Override
    public void applyThemeToView(boolean darkMode, View view, ThemeColors colors) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(darkMode ? colors.darkTextColor : colors.lightTextColor);
        } else {
            if (colors.isBackgroundView(view.getId())) {
                view.setBackgroundColor(darkMode ? colors.darkBackgroundColor : colors.lightBackgroundColor);
            }
        }
    }

    @Override
    public void onToastsToggled(boolean enabled) {
        // Later apply() calls use this value right away without reading preferences again.
        toastsEnabled = enabled;
    }

    @Override
    public void onHelpToggled(boolean enabled, View view) {
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            for (int i : helpIds) {
                view.findViewById(i).setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void refresh() {
        View view = getView();
        if (view != null) {
            ((TextView) view.findViewById(R.id.tvGovernor)).setText(CpuTuner.getGovernor());
            ((TextView) view.findViewById(R.id.tvScreenOffMax)).setText(valueFormatter.format(CpuTuner.getScreenOffMax()));
            ((NestedListView) view.findViewById(R.id.nestedListGovParams)).setItemCount(CpuTuner.getGovernorParams(false).size());
            // Reset before isSupported() so support and level are judged against the parameters
            // now cached.
            govParamsHelper.reset();
            View btnAnalyze = view.findViewById(R.id.layoutGovParamAnalyzer);
            if (govParamsHelper.isSupported()) {
                btnAnalyze.setVisibility(View.VISIBLE);
                updateProfileLabel(btnAnalyze);
            } else {
                btnAnalyze.setVisibility(View.GONE);
            }
        }
    }
}
