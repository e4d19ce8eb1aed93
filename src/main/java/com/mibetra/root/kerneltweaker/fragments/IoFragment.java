/*
 * Shows and edits a device's I/O and virtual-memory tuning: the block scheduler, read-ahead size,
 * ZRAM size, swappiness and the current scheduler's tunable parameters, all read from and written
 * through IoTuner. onCreateView binds each section from IoTuner's values and wires clicks only
 * when RootKernelInfo reports root. A tap opens a select, seek or text dialog, and the dialog
 * calls back into apply with the tapped view's id and the new value. apply writes the value,
 * updates the row's label and tells MainActivity to refresh its power tab. Swipe-to-refresh
 * reloads every IoTuner value on a background thread before redrawing, and a scheduler change
 * reloads only the scheduler parameter list.
 */
package com.mibetra.root.kerneltweaker.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Activities.MainActivity;
import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.Views.NestedListView;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.dialog.InputSeekDialog;
import com.mibetra.root.kerneltweaker.dialog.InputSelectDialog;
import com.mibetra.root.kerneltweaker.dialog.InputTextDialog;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.ScrollSectionTracker;
import com.mibetra.root.kerneltweaker.theme.UiUtils;
import com.mibetra.root.kerneltweaker.tuning.IoTuner;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import java.util.ArrayList;

public class IoFragment extends Fragment 
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, MainActivity.ToggleListener, MainActivity.Refreshable,
        MainActivity.ThemeApplier, NestedListView.ItemBinder, ValueApplier, ScrollSectionTracker.OnSectionChangedListener {

    /**
     * Card rows whose first child receives the light or dark button background in
     * applyThemeToViews, and which are restyled on pre-Lollipop devices.
     */
    private static final int[] optionRowIds = {R.id.layoutScheduler, R.id.layoutReadAhead, R.id.layoutZram, R.id.layoutSwappiness};
    private static final int[] helpTextIds = {R.id.tvIOHelp, R.id.tvSchedParamsHelp, R.id.tvVMHelp};
    /**
     * TextView ids of the section titles, recoloured and excluded from the generic theme pass;
     * onCreateView's local headerIds shadows this field and holds the enclosing layout ids
     * instead.
     */
    private static final int[] headerIds = {R.id.tvIOCtrlHeader, R.id.tvVMHeader, R.id.tvSchedParamsHeader};

    /**
     * Created in onCreateView, so onShown and onHidden must check it for null when called before
     * the view exists.
     */
    private ScrollSectionTracker sectionHelper;

    /**
     * Last theme passed to applyThemeToViews; ReloadTask reads it to decide whether freshly bound
     * parameter rows need re-theming.
     */
    private boolean darkMode;
    private boolean toastsEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_io, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        toastsEnabled = prefs.getBoolean(getString(R.string.toasts), getResources().getBoolean(R.bool.toasts));

        // The freshly inflated view is passed in because getView() is still null while
        // onCreateView runs.
        onHelpToggled(prefs.getBoolean(getString(R.string.helpBtns), getResources().getBoolean(R.bool.help)), mainView);

        for (int viewId : helpTextIds) {
            mainView.findViewById(viewId).setOnClickListener(this);
        }

        if (LayoutUtils.preLollipop) {
            LayoutUtils.styleCardViews(mainView, R.dimen.btnCompatHeight, optionRowIds);

            ViewGroup parent = (ViewGroup) mainView.findViewById(R.id.parent);
            View progressBar = mainView.findViewById(R.id.pbarSchedParams);
            LayoutUtils.replaceWithProgressWheel(progressBar, parent);
        }

        bindSchedulerAndReadAhead(mainView);
        // The return value decides whether the Virtual Memory section takes part in scroll-based
        // title tracking below.
        boolean vmOptsVisible = bindVmOptions(mainView);
        bindSchedParams(mainView);

        String title = getString(R.string.titleIo);
        int[] headerIds;
        String[] headerNames;
        // Both name arrays begin with the tab title twice; the VM header and its name are included
        // only when at least one VM row stayed visible, so a hidden section never sets the title.
        if (vmOptsVisible) {
            headerIds = new int[] {R.id.layoutIOCtrlHeader, R.id.layoutVMHeader, R.id.layoutSchedParamsHeader};
            headerNames = new String[] {title, title, "Virtual Memory", getString(R.string.titleSchedParams)};
        } else {
            headerIds = new int[] {R.id.layoutIOCtrlHeader, R.id.layoutSchedParamsHeader};
            headerNames = new String[] {title, title, getString(R.string.titleSchedParams)};
        }

        ScrollView scrollView = (ScrollView) mainView.findViewById(R.id.scrollView);
        sectionHelper = new ScrollSectionTracker(scrollView, headerIds, headerNames, this);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primaryColor));
        swipeRefreshLayout.setOnRefreshListener(this);

        return mainView;
    }

    public void bindSchedulerAndReadAhead(View v){
        // Without root the rows still show their current values but taps do nothing.
        if (RootKernelInfo.hasRoot) {
            v.findViewById(R.id.layoutScheduler).setOnClickListener(this);
            v.findViewById(R.id.layoutReadAhead).setOnClickListener(this);
        }

        ((TextView) v.findViewById(R.id.tvScheduler)).setText(IoTuner.getScheduler());
        ((TextView) v.findViewById(R.id.tvReadAhead)).setText(IoTuner.getReadAhead() + " "+ getString(R.string.labelKb));
    }

    /**
     * Treats "-1" from IoTuner's getters as "not supported": such a row is hidden, and the header
     * goes too when both are. For example zram "-1" with swappiness "60" hides only the ZRAM row
     * and returns true.
     */
    public boolean bindVmOptions(View v) {
        String zramSize = IoTuner.getZram();
        boolean zramAvailable = !zramSize.equals("-1");
        boolean swappinessAvailable = !IoTuner.getSwappiness().equals("-1");
        boolean hasVmOptions = zramAvailable || swappinessAvailable;

        if (zramAvailable) {
            if (RootKernelInfo.hasRoot) v.findViewById(R.id.layoutZram).setOnClickListener(this);
            ((TextView) v.findViewById(R.id.tvZram)).setText(formatZramSize(zramSize));
        } else {
            v.findViewById(R.id.layoutZram).setVisibility(View.GONE);
        }

        if (swappinessAvailable) {
            if (RootKernelInfo.hasRoot) v.findViewById(R.id.layoutSwappiness).setOnClickListener(this);
            ((TextView) v.findViewById(R.id.tvSwappiness)).setText(IoTuner.getSwappiness());
        } else {
            v.findViewById(R.id.layoutSwappiness).setVisibility(View.GONE);
        }

        if (!hasVmOptions) v.findViewById(R.id.layoutVMHeader).setVisibility(View.GONE);

        return hasVmOptions;
    }

    public void bindSchedParams(View v) {
        // Uses the same list, fetched with false, that bindItem indexes by position, so the row
        // count and the row contents agree.
        int schedParamCount = IoTuner.getSchedulerParams(false).size();

        NestedListView nestedListView = (NestedListView) v.findViewById(R.id.nestedListSchedParams);
        if (!RootKernelInfo.hasRoot) nestedListView.disableItemClicks();
        nestedListView.setup(R.layout.item_param, R.id.div, schedParamCount, this);

        // With no parameters the list is replaced by the "no parameters" label; ReloadTask later
        // toggles these two views the same way.
        if (schedParamCount == 0) {
            nestedListView.setVisibility(View.GONE);
            v.findViewById(R.id.tvNoSchedParams).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sectionHelper.stopTracking();
    }

    @Override
    public void onSectionChanged(String sectionTitle) {
        getActivity().setTitle(sectionTitle);
    }
    
    public void onShown() {
        if (sectionHelper != null) sectionHelper.setTracking(true);
    }

    public void onHidden() {
        if (sectionHelper != null) sectionHelper.setTracking(false);
    }

    @Override
    public void apply(int viewId, String value) {
        // The view can be gone if a dialog answers after the fragment's view was destroyed; the
        // value is then dropped and nothing is written.
        View superView = getView();
        if (superView != null) {
            FragmentActivity mainContext = getActivity();
            String toastText;
            
            if (viewId == R.id.layoutScheduler) {
                toastText = getString(R.string.toastIoSched);
                IoTuner.setScheduler(mainContext, value);
                ((TextView) superView.findViewById(R.id.tvScheduler)).setText(value);

                // A new scheduler exposes a different parameter set, so the list is fetched again
                // in the background after the label is updated.
                new ReloadTask().execute();
            } else if (viewId == R.id.layoutReadAhead) {
                toastText = getString(R.string.toastReadAhead);
                // Seek dialog values come back as strings; parseInt turns them back into the KB
                // count passed to IoTuner.
                IoTuner.setReadAhead(mainContext, Integer.parseInt(value));
                ((TextView) superView.findViewById(R.id.tvReadAhead)).setText(value + " " + getString(R.string.labelKb));
            } else if (viewId == R.id.layoutZram) {
                toastText = "ZRAM Size applied";
                IoTuner.setZram(mainContext, value);
                ((TextView) superView.findViewById(R.id.tvZram)).setText(formatZramSize(IoTuner.getZram()));
            } else if (viewId == R.id.layoutSwappiness) {
                toastText = "Swappiness applied";
                IoTuner.setSwappiness(mainContext, value);
                ((TextView) superView.findViewById(R.id.tvSwappiness)).setText(value);
            } else {
                // Any other id is a scheduler parameter row; its tag is the Parameter stored by
                // bindItem, and the new value is written into that object before being applied.
                Parameter param = (Parameter) superView.findViewById(viewId).getTag();
                param.value = value;
                
                toastText = getString(R.string.toastSchedParam);
                IoTuner.setSchedulerParam(mainContext, param);

                ((TextView) getView().findViewById(viewId).findViewById(R.id.tvBtnText)).setText(param.value);
                ((MainActivity) getActivity()).refreshPowerTab();
            }

            // The parameter branch already refreshed the power tab, so this switch does it for the
            // four fixed rows, giving exactly one refresh per apply.
            switch (viewId) {
                case R.id.layoutScheduler:
                case R.id.layoutReadAhead:
                case R.id.layoutZram:
                case R.id.layoutSwappiness:
                    ((MainActivity) getActivity()).refreshPowerTab();
                    break;
            }

            if (toastsEnabled) Toast.makeText(mainContext, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {
        // Resetting and reloading every IoTuner value stays off the UI thread; the view is redrawn
        // only in onPostExecute.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                IoTuner.reset();
                IoTuner.loadAll();
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // The fragment's view may have been destroyed while loading, in which case there
                // is nothing to redraw or stop.
                if (getView() == null) return;
                refresh();
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
                swipeRefreshLayout.setRefreshing(false);
            }
            
        }.execute();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.layoutScheduler) {
            ArrayList<String> schedulers = IoTuner.getSchedulers();

            // A null or empty scheduler list shows an error dialog instead of an empty chooser.
            if (schedulers != null && schedulers.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList(InputSelectDialog.KEY_LIST, schedulers);
                bundle.putString(InputSelectDialog.KEY_VALUE, IoTuner.getScheduler());
                bundle.putString(InputSelectDialog.KEY_TITLE, getString(R.string.schedTitle));
                bundle.putInt(InputSelectDialog.KEY_VIEW_ID, viewId);

                InputSelectDialog dialog = new InputSelectDialog();
                dialog.setArguments(bundle);
                dialog.setValueListener(this);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog(getString(R.string.schedTitle),
                        "Unable to read scheduler list. Please contact developer.", "OK", getFragmentManager());
            }
        } else if (viewId == R.id.layoutReadAhead) {
            Bundle bundle = new Bundle();
            bundle.putInt("id_value", Integer.parseInt(IoTuner.getReadAhead()));
            bundle.putInt("id_min", 0);
            // Read-ahead is offered from 0 to 5 * 1024 = 5120 KB in 256 KB steps, which is 21
            // positions.
            bundle.putInt("id_max", 5 * 1024);
            bundle.putInt("id_step", 256);
            bundle.putInt("id_view_id", viewId);
            bundle.putString("id_units", getString(R.string.labelKb));
            bundle.putString("id_title", getString(R.string.readAheadTitle));

            InputSeekDialog dialog = new InputSeekDialog();
            dialog.setArguments(bundle);
            dialog.setValueListener(this);
            dialog.show(getFragmentManager(), null);
        } else if (viewId == R.id.tvIOHelp) {
            UiUtils.showHtmlDialog("Help", R.string.helpIO, "Done", getFragmentManager());
        } else if (viewId == R.id.tvSchedParamsHelp) {
            UiUtils.showHtmlDialog("Help", R.string.helpSchedParams, "Done", getFragmentManager());
        } else if (viewId == R.id.tvVMHelp) {
            UiUtils.showHtmlDialog("Help", R.string.helpVirtualMem, "Done", getFragmentManager());
        } else if (viewId == R.id.layoutZram) {
            Bundle bundle = new Bundle();
            bundle.putInt("id_value", Integer.parseInt(IoTuner.getZram()));
            bundle.putInt("id_min", 0);
            // ZRAM size ranges over 0 to 1000 MB in 10 MB steps; this row is clickable only when
            // getZram() was not "-1".
            bundle.putInt("id_max", 1000);
            bundle.putInt("id_step", 10);
            bundle.putInt("id_view_id", viewId);
            bundle.putString("id_units", getString(R.string.labelMb));
            bundle.putString("id_title", "ZRAM Disk Size");

            InputSeekDialog dialog = new InputSeekDialog();
            dialog.setArguments(bundle);
            dialog.setValueListener(this);
            dialog.show(getFragmentManager(), null);
        } else if (viewId == R.id.layoutSwappiness) {
            Bundle bundle = new Bundle();
            bundle.putInt("id_value", Integer.parseInt(IoTuner.getSwappiness()));
            bundle.putInt("id_min", 0);
            // Swappiness runs over 0 to 100 in single steps and, unlike the other seek dialogs,
            // passes no units.
            bundle.putInt("id_max", 100);
            bundle.putInt("id_step", 1);
            bundle.putInt("id_view_id", viewId);
            bundle.putString("id_title", "VM Swappiness");

            InputSeekDialog dialog = new InputSeekDialog();
            dialog.setArguments(bundle);
            dialog.setValueListener(this);
            dialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void bindItem(View paramRowView, int position, boolean isNew) {
        // Each row is looked up by position in the cached list, so the list must not change
        // between setItemCount and binding.
        Parameter param = IoTuner.getSchedulerParams(false).get(position);

        ((TextView) paramRowView.findViewById(R.id.tvBtnLabel)).setText(param.param);
        ((TextView) paramRowView.findViewById(R.id.tvBtnText)).setText(param.value);

        // The tag is how onItemClicked and apply find the Parameter again from only a view or a
        // view id.
        paramRowView.setTag(param);
    }

    @Override
    public void onItemClicked(View paramView) {
        Parameter param = (Parameter) paramView.getTag();

        Bundle bundle = new Bundle();
        bundle.putString("id_title", param.param);
        bundle.putString("id_value", param.value);
        // The row's id travels with the dialog, and apply later finds that row and its tagged
        // Parameter through it.
        bundle.putInt("id_view_id", paramView.getId());

        InputTextDialog dialog = new InputTextDialog();
        dialog.setArguments(bundle);
        dialog.setCallback(this);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void applyThemeToView(boolean darkTheme, View view, ThemeColors themeColors) {
        // TextViews always take the text colour and are never given a background, even when their
        // id is registered as a background view.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(darkTheme ? themeColors.darkTextColor : themeColors.lightTextColor);
        } else if (themeColors.isBackgroundView(view.getId())) {
            view.setBackgroundColor(darkTheme ? themeColors.darkBackgroundColor : themeColors.lightBackgroundColor);
        }
    }

    @Override
    public void applyThemeToViews(boolean darkTheme, ThemeColors themeColors) {
        // Stored before the null check, so the theme is remembered even when the view does not
        // exist yet.
        darkMode = darkTheme;
        ViewGroup mainView = (ViewGroup) getView();

        if (mainView != null) {
            ArrayList<Integer> themedViewIds = new ArrayList<>(optionRowIds.length + headerIds.length + helpTextIds.length);
            int backgroundId = darkTheme ? R.drawable.btn_rect_dark_bg : R.drawable.btn_rect_bg;

            for (int id : optionRowIds) {
                ViewGroup layout = (ViewGroup) mainView.findViewById(id);
                // Only the first child of each option row gets the button background, matching the
                // dark or light theme.
                layout.getChildAt(0).setBackgroundResource(backgroundId);
            }

            // Headers use the primary colour on dark and the status-bar colour on light.
            int headerColor = getResources().getColor(darkTheme ? R.color.primaryColor : R.color.statusBarColor);
            for (int id : headerIds) {
                themedViewIds.add(id);
                TextView header = (TextView) mainView.findViewById(id);
                header.setTextColor(headerColor);
            }

            for (int id : helpTextIds) {
                themedViewIds.add(id);
            }

            // Headers and help texts are excluded so the generic theme pass does not overwrite the
            // colours and styling set here; the row dividers are registered as background views
            // instead.
            themeColors.addExcludedIds(themedViewIds);
            themeColors.addBackgroundId(R.id.div);
        }
    }

    @Override
    public void onToastsToggled(boolean toggled) {
        toastsEnabled = toggled;
    }

    @Override
    public void onHelpToggled(boolean toggled, View view) {
        // With null, the fragment's current view is used; onCreateView passes its new view
        // explicitly because getView() is not yet set then.
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            for (int id : helpTextIds) {
                view.findViewById(id).setVisibility(toggled ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * "0" shows the disabled label; any other value, such as "512", becomes "512", a space and the
     * MB label.
     */
    public String formatZramSize(String zramSize) {
        return zramSize.equals("0") ? getString(R.string.labelDisabled) :
                TextUtils.concat(zramSize, " ", getString(R.string.labelMb)).toString();
    }

    @Override
    public void refresh() {
        View mainView = getView();
        if (mainView != null) {
            ((TextView) mainView.findViewById(R.id.tvScheduler)).setText(IoTuner.getScheduler());
            ((TextView) mainView.findViewById(R.id.tvReadAhead)).setText(TextUtils.concat(
                    IoTuner.getReadAhead(), " ", getString(R.string.labelKb)));
            ((TextView) mainView.findViewById(R.id.tvZram)).setText(formatZramSize(IoTuner.getZram()));
            ((TextView) mainView.findViewById(R.id.tvSwappiness)).setText(IoTuner.getSwappiness());
            
            NestedListView listView = (NestedListView) mainView.findViewById(R.id.nestedListSchedParams);
            listView.setItemCount(IoTuner.getSchedulerParams(false).size());
        }
    }

    /**
     * Reloads the scheduler parameter list after a scheduler change, showing the progress bar in
     * place of the list and the empty label while it runs.
     */
    private class ReloadTask extends AsyncTask<Void, Void, Void> {

        private View progressBar, emptyView;
        private NestedListView listView;

        @Override
        protected void onPreExecute() {
            View mainView = getView();
            // When the view is already gone these fields stay null.
            if (mainView != null) {
                progressBar = mainView.findViewById(R.id.pbarSchedParams);
                emptyView = mainView.findViewById(R.id.tvNoSchedParams);
                listView = (NestedListView) mainView.findViewById(R.id.nestedListSchedParams);

                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Waits 1.5 s before reloading; an interruption is only logged and the reload
                // still happens.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Passing true fetches the list again, while the later calls with false read the
            // result.
            IoTuner.getSchedulerParams(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            progressBar.setVisibility(View.GONE);
            int paramCount = IoTuner.getSchedulerParams(false).size();
            // The list reappears only with at least one parameter, otherwise the empty label is
            // shown, the same rule bindSchedParams applies on creation.
            if (paramCount > 0) {
                listView.setVisibility(View.VISIBLE);
                listView.setItemCount(paramCount);

                // Rows created by setItemCount do not yet have dark colours, so the theme is
                // reapplied to the list in a runnable posted to the list, which runs after this
                // method returns.
                if (darkMode) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            // The instanceof check also fails when the fragment is no longer
                            // attached and getActivity() returns null, so nothing is themed then.
                            if (activity instanceof MainActivity) {
                                ThemeColors colors = new ThemeColors(activity);
                                applyThemeToViews(true, colors);
                                ((MainActivity) activity).applyThemeRecursive(IoFragment.this, listView, colors);
                            }
                        }
                    });
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

    }

}
