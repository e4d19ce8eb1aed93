/*
 * Builds and drives the power tab. It reads service and charge states, the multicore power savings
 * value and CPU voltage tables from KernelTweaks, and shows them as switches, labels and voltage
 * lists. User changes are written back through KernelTweaks. Clicks open seek or select dialogs,
 * and their results return through apply(viewId, value), which dispatches on the view id the
 * dialog was given; switch toggles go through onCheckedChanged. Voltage lists are driven by
 * VoltageController with one of three adapters, all sharing voltageStep and the static
 * Voltage.minValue and Voltage.maxValue range. Offsets and step are kept in the default
 * SharedPreferences.
 */
package com.mibetra.root.kerneltweaker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Activities.IntelliplugActivity;
import com.mibetra.root.kerneltweaker.Activities.MainActivity;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.Objects.Voltage;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.Views.NestedListView;
import com.mibetra.root.kerneltweaker.dialog.DisabledCoresDialogFragment;
import com.mibetra.root.kerneltweaker.dialog.InputSeekDialog;
import com.mibetra.root.kerneltweaker.dialog.InputSelectDialog;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.ScrollSectionTracker;
import com.mibetra.root.kerneltweaker.theme.UiUtils;
import com.mibetra.root.kerneltweaker.theme.VoltageController;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner.CpuClusters;
import com.mibetra.root.kerneltweaker.tuning.KernelTweaks;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Serves as the listener for swipe refresh, clicks, switch changes and dialog results, and as
 * MainActivity's refresh, toggle and theme target. These callbacks all work on the views of the
 * one inflated layout, so several of them first check getView() for null.
 */
public class PowerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, MainActivity.ToggleListener,
        MainActivity.Refreshable, MainActivity.ThemeApplier, ValueApplier,
        ScrollSectionTracker.OnSectionChangedListener {

    /**
     * Card layouts that LayoutUtils restyles with a compat height on pre-Lollipop devices; the big
     * cluster card is passed even in the single table branch.
     */
    private static final int[] voltageLayoutIds = {R.id.layoutGlobalVolt, R.id.layoutGlobalVoltBig};
    /**
     * Help links whose visibility follows the help preference in onHelpToggled; they open help
     * dialogs on click and are registered as excluded ids for theming.
     */
    private static final int[] helpButtonIds = {R.id.tvServicesHelp, R.id.tvVoltageHelp};
    /**
     * Labels for the multicore power savings value. The value read from KernelTweaks is used
     * directly as an index, so 0, 1 and 2 map to these entries, and apply() maps a chosen label
     * back with indexOf.
     */
    private static final String[] mcsOptions = {"Disabled", "Enabled", "Aggressive"};

    /**
     * bigClusterList stays null unless the big.LITTLE branch of setupVoltageLists ran, and
     * smallClusterList stays null when no table exists, so refreshVoltageLists checks both.
     */
    private VoltageController smallClusterList, bigClusterList;
    private ScrollSectionTracker sectionTracker;
    /**
     * voltageOffset is the global offset last applied to the single table or the small cluster
     * table, and voltageOffsetBig is the one for the big cluster table. apply() shifts table
     * entries by the difference from these values, so they must match what was last applied.
     * voltageStep is the seek step of each voltage row.
     */
    private int voltageStep, voltageOffset, voltageOffsetBig;
    /**
     * darkTheme is set only by applyThemeToViews and tells refreshVoltageLists whether redrawn
     * rows need dark colors. toastsEnabled gates every toast and can change at runtime through
     * onToastsToggled.
     */
    private boolean toastsEnabled, darkTheme = false;

    /**
     * Inflates the layout and restores the toast, offset and step preferences. It then wires
     * controls in order: help visibility, power controls, voltage lists, the section tracker and
     * swipe refresh. The offsets must be read before setupVoltageLists runs, because it prints
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_power, container, false);

        /* Restore preferences */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Toasts, step and help take their defaults from resources; offsets default to 0, so a
        // fresh install shows +0.
        toastsEnabled = preferences.getBoolean(getString(R.string.toasts), getResources().getBoolean(R.bool.toasts));
        voltageOffset = preferences.getInt(getString(R.string.voltage_offset), 0);
        voltageOffsetBig = preferences.getInt(getString(R.string.voltage_offset_big), 0);
        voltageStep = preferences.getInt(getString(R.string.voltageStep), getResources().getInteger(R.integer.voltageStep));
        boolean showContexts = preferences.getBoolean(getString(R.string.helpBtns), getResources().getBoolean(R.bool.help));
        // The new view is passed in because getView() still returns null until onCreateView
        // returns.
        onHelpToggled(showContexts, rootView);

        for (int id : helpButtonIds)
            rootView.findViewById(id).setOnClickListener(this);

        setupPowerControls(rootView);

        setupVoltageLists(rootView);

        // Tracks one header inside the scroll view and reports one of the two titles through
        // onSectionChanged, which puts it in the activity title.
        sectionTracker = new ScrollSectionTracker(
                (ScrollView) rootView.findViewById(R.id.scrollView),
                new int[]{R.id.layoutVoltCtrlHeader},
                new String[]{getString(R.string.titlePower), getString(R.string.titleVoltages)},
                this
        );

        // The spinner uses the primary color, and pulling it runs onRefresh.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primaryColor));
        swipeRefreshLayout.setOnRefreshListener(this);
        return rootView;
    }

    /**
     * Sets up the services card. Switches get their state and listener through setSwitchState. The
     * fast charge row becomes either a switch or a custom level picker. The intelliplug and
     * multicore power savings rows become clickable only when their feature is present. Click
     * listeners here are attached only when RootKernelInfo.hasRoot is true, except on the locked
     * multicore row.
     */
    public void setupPowerControls(View rootView) {
        rootView.findViewById(R.id.layoutDisabledCores).setOnClickListener(this);

        /* Set-up service switches and actions to perform on change */
        Switch switchPnpmgr = (Switch) rootView.findViewById(R.id.switchPnpmgr);
        Switch switchMpDecision = (Switch) rootView.findViewById(R.id.switchMpdecision);
        Switch switchIntelliplug = (Switch) rootView.findViewById(R.id.switchIntelliplug);
        Switch switchFastCharge = (Switch) rootView.findViewById(R.id.switchFastCharge);
        // Each state goes through setSwitchState: 3 hides the switch's row, and 1 and 2 set the
        // checked state.
        setSwitchState(KernelTweaks.getPnpmgrState(), switchPnpmgr);
        setSwitchState(KernelTweaks.getMpdecisionState(), switchMpDecision);
        setSwitchState(KernelTweaks.getIntelliplugState(), switchIntelliplug);
        /* Check for custom charge rate */
        if (KernelTweaks.getCustomChargeLevel() != null) {
            // A non-null custom level replaces the on/off switch with a level label. INVISIBLE
            // keeps the switch's space in the layout. The row opens the level list in onClick only
            // with root.
            switchFastCharge.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.layoutCustomFastCharge).setVisibility(View.VISIBLE);
            if (RootKernelInfo.hasRoot)
                rootView.findViewById(R.id.layoutFastCharge).setOnClickListener(this);
            TextView levelText = (TextView) rootView.findViewById(R.id.tvFastCharge);
            levelText.setText(KernelTweaks.getCustomChargeLevel() + " ma");
        } else {
            setSwitchState(KernelTweaks.getFastChargeState(), switchFastCharge);
        }

        /* Intelliplug parameters */
        View layoutIntelliplugParams = rootView.findViewById(R.id.layoutIntelliplugParams);
        // A state of 3 leaves the parameters row with no click listener and no control hint,
        // matching the row that setSwitchState hides.
        if (KernelTweaks.getIntelliplugState() != 3) {
            if (RootKernelInfo.hasRoot)
                layoutIntelliplugParams.setOnClickListener(this);
            TextView tvIntelliplug = (TextView) rootView.findViewById(R.id.tvIntelliplugDesc);
            UiUtils.appendControlHint(tvIntelliplug);
        }

        /* Multicore Power Savings */
        View layoutMcs = rootView.findViewById(R.id.layoutMcs);
        // UiUtils.readCpuInfo acts as a gate: if it throws, the row shows a lock image and the
        // feature lock text instead of a value. In that case the row stays clickable with or
        // without root, so onClick can repeat the check and show the upgrade dialog.
        try {
            UiUtils.readCpuInfo(getActivity());
            if (KernelTweaks.getMcsState() != 3) {
                int mcsValue = KernelTweaks.getMcsValue();
                ((TextView) layoutMcs.findViewById(R.id.tvMcs)).setText(mcsOptions[mcsValue]);
                if (RootKernelInfo.hasRoot) layoutMcs.setOnClickListener(this);
            } else {
                // State 3 removes the whole row with GONE.
                layoutMcs.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Lock presentation: the value is hidden, the description becomes HTML text in the
            // default typeface, and the lock image is shown. applyThemeToViews later recolors this
            // image using the same readCpuInfo test.
            layoutMcs.findViewById(R.id.tvMcs).setVisibility(View.INVISIBLE);
            TextView tvMcsDesc = (TextView) layoutMcs.findViewById(R.id.tvMcsDesc);
            tvMcsDesc.setTypeface(Typeface.DEFAULT);
            tvMcsDesc.setText(Html.fromHtml(getString(R.string.featureLockMay)));
            layoutMcs.setOnClickListener(this);
            layoutMcs.findViewById(R.id.imgMcsLock).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses one of three layouts. Two cluster lists appear when CpuClusters.splitCores(false) is
     * true and a big table exists. A no-voltages message appears when readVoltageTables(false)
     * returns null. Otherwise a single list is shown. Each list gets a VoltageController with an
     * adapter, and its item count is the size of the matching table. Without root, list rows are
     * disabled and the global offset cards get no click listener.
     */
    private void setupVoltageLists(View rootView) {
        View layoutGlobalVolt = rootView.findViewById(R.id.layoutGlobalVolt);
        NestedListView listViewVoltages = (NestedListView) rootView.findViewById(R.id.nestedListVoltages);
        /* Check if device has big.LITTLE voltage controls */
        if (CpuClusters.splitCores(false) && KernelTweaks.getBigVoltTable() != null) {
            /* Big.LITTLE */
            if (LayoutUtils.preLollipop)
                LayoutUtils.styleCardViews(rootView, R.dimen.btnCompatHeight, voltageLayoutIds);
            // Makes the small cluster label and the big cluster card visible; the other branches
            // leave them as the layout sets them.
            rootView.findViewById(R.id.tvSmallCluster).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layoutBigClusterVolts).setVisibility(View.VISIBLE);

            NestedListView listViewVoltagesBig = (NestedListView) rootView.findViewById(R.id.nestedListVoltagesBig);

            if (RootKernelInfo.hasRoot) {
                /* Setup global voltage views and button actions */
                layoutGlobalVolt.setOnClickListener(this);
                rootView.findViewById(R.id.layoutGlobalVoltBig).setOnClickListener(this);
            } else {
                listViewVoltagesBig.disableItemClicks();
                listViewVoltages.disableItemClicks();
            }

            /* Set volt and voltage offset text */
            int stringId = Voltage.maxValue > 99999 ? R.string.labelUv : R.string.labelMv;
            // The unit label follows Voltage.maxValue: above 99999 gives the labelUv string,
            // otherwise labelMv. Offsets are printed with a sign, so 0 shows as +0 and -25 as -25.
            String stringVolt = getString(stringId);

            ((TextView) layoutGlobalVolt.findViewById(R.id.tvOffset)).setText(
                    (voltageOffset < 0 ? "" : "+") + voltageOffset + " " + stringVolt);
            ((TextView) rootView.findViewById(R.id.tvOffsetBig)).setText(
                    (voltageOffsetBig < 0 ? "" : "+") + voltageOffsetBig + " " + stringVolt);

            // Both controllers share the root view, and each list's row count is the size of its
            // own cluster table.
            smallClusterList = new VoltageController(new SmallClusterAdapter(), rootView);
            smallClusterList.setItemCount(listViewVoltages, KernelTweaks.getSmallVoltTable().size());
            bigClusterList = new VoltageController(new BigClusterAdapter(), rootView);
            bigClusterList.setItemCount(listViewVoltagesBig, KernelTweaks.getBigVoltTable().size());
        } else if (KernelTweaks.readVoltageTables(false) == null) {
            // With no table at all, the offset card and list are hidden, the empty message is
            // shown, and both controllers stay null.
            layoutGlobalVolt.setVisibility(View.GONE);
            listViewVoltages.setVisibility(View.GONE);
            rootView.findViewById(R.id.tvNoVoltages).setVisibility(View.VISIBLE);
        } else {
            if (LayoutUtils.preLollipop)
                LayoutUtils.styleCardViews(rootView, R.dimen.btnCompatHeight, voltageLayoutIds);

            if (RootKernelInfo.hasRoot) {
                layoutGlobalVolt.setOnClickListener(this);
            } else {
                listViewVoltages.disableItemClicks();
            }
            /* Set volt and voltage offset text */
            ((TextView) layoutGlobalVolt.findViewById(R.id.tvOffset)).setText(
                    (voltageOffset < 0 ? "" : "+") + voltageOffset + " " + getString(R.string.labelMv));

            // Single table: the base adapter reads readVoltageTables(false), and the offset text
            // here always uses the mV label.
            smallClusterList = new VoltageController(new VoltageTableAdapter(), rootView);
            smallClusterList.setItemCount(listViewVoltages, KernelTweaks.readVoltageTables(false).size());
        }
    }

    /**
     * Maps a KernelTweaks state code onto a switch: 1 checks it, 2 unchecks it, and 3 hides its
     * parent row and returns with no listener. Any other code leaves the checked state as inflated
     * but still wires the switch.
     */
    private void setSwitchState(int state, Switch switchCompat) {
        switch (state) {
            case 1:
                switchCompat.setChecked(true);
                break;
            case 2:
                switchCompat.setChecked(false);
                break;
            case 3:
                ((View) switchCompat.getParent()).setVisibility(View.GONE);
                return;
        }
        // The checked state is set before the listener is attached, so onCheckedChanged does not
        // fire and write the same value back. Without root the switch is disabled instead.
        if (RootKernelInfo.hasRoot) {
            switchCompat.setOnCheckedChangeListener(this);
        } else {
            switchCompat.setEnabled(false);
        }
    }

    /**
     * Turns tracking off on resume; refreshVoltages and onHidden switch it on and off later.
     */
    @Override
    public void onResume() {
        super.onResume();
        sectionTracker.stopTracking();
    }

    /**
     * Called by sectionTracker as the scroll passes a tracked header.
     */
    @Override
    public void onSectionChanged(String name) {
        getActivity().setTitle(name);
    }

    /**
     * Turns section tracking on and redraws the small or single table list. The null checks cover
     * calls made before onCreateView has run or after the view is gone.
     */
    public void refreshVoltages() {
        if (sectionTracker != null) sectionTracker.setTracking(true);
        View rootView = getView();
        if (rootView != null)
            ((NestedListView) rootView.findViewById(R.id.nestedListVoltages)).refresh();
    }

    /**
     * Stops title updates while the tab is not shown; this is the counterpart of refreshVoltages.
     */
    public void onHidden() {
        if (sectionTracker != null) sectionTracker.setTracking(false);
    }

    /**
     * Reloads kernel state off the main thread by calling KernelTweaks.reset() and then
     * initialize(), in that order. Only after that, on the main thread, does it update the views
     * and stop the spinner.
     */
    @Override
    public void onRefresh() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                KernelTweaks.reset();
                KernelTweaks.initialize();
                return null;
            }

            @Override
            protected void onPostExecute(Void aV) {
                // Skips the view update when the view was destroyed while the task ran.
                if (getView() == null) return;
                refresh();
                ((SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh)).setRefreshing(false);
            }
        }.execute();
    }

    /* Set action for clicks */
    @Override
    public void onClick(final View view) {
        // Dispatches by view id. Seek and select dialogs opened here carry their source view id,
        // so their result returns to apply() with that same id. The help and disabled cores
        // dialogs pass nothing back here.
        int viewId = view.getId();
        if (viewId == R.id.layoutGlobalVolt) {
            /* Launch global voltage offset dialog */
            boolean isBigLittle = KernelTweaks.getSmallVoltTable() != null;
            // The title, units and table used for the limits all follow whether a small cluster
            // table exists.
            String title = getString(isBigLittle ? R.string.labelSmallVoltOffset : R.string.voltageOffsetTitle);
            String units = getString(isBigLittle ? R.string.labelUv : R.string.labelMv);
            ArrayList<Voltage> voltageEntries = isBigLittle ? KernelTweaks.getSmallVoltTable() :
                    KernelTweaks.readVoltageTables(false);
            // The limits keep every entry within Voltage.minValue and Voltage.maxValue once the
            // offset is applied; see computeVoltageLimits.
            int[] minMax = computeVoltageLimits(voltageEntries, voltageOffset);
            Bundle args = new Bundle();
            args.putString("id_title", title);
            args.putInt("id_min", minMax[0]);
            args.putInt("id_max", minMax[1]);
            args.putInt("id_value", voltageOffset);
            args.putInt("id_step", voltageStep);
            args.putString("id_units", units);
            // id_show_pm is set for both offset dialogs and not for the min and max voltage
            // dialogs.
            args.putBoolean("id_show_pm", true);
            args.putInt("id_view_id", viewId);
            InputSeekDialog seekDialog = new InputSeekDialog();
            seekDialog.setArguments(args);
            seekDialog.setValueListener(this);
            seekDialog.show(getFragmentManager(), null);
        } else if (viewId == R.id.layoutGlobalVoltBig) {
            /* Launch global voltage offset dialog */
            String title = getString(R.string.labelBigVoltOffset);
            String units = getString(R.string.labelUv);
            // Same dialog for the big cluster, always in uV units, with limits from the big table
            // and its own offset.
            int[] minMax = computeVoltageLimits(KernelTweaks.getBigVoltTable(), voltageOffsetBig);
            Bundle args = new Bundle();
            args.putString("id_title", title);
            args.putInt("id_min", minMax[0]);
            args.putInt("id_max", minMax[1]);
            args.putInt("id_value", voltageOffsetBig);
            args.putInt("id_step", voltageStep);
            args.putString("id_units", units);
            args.putBoolean("id_show_pm", true);
            args.putInt("id_view_id", viewId);
            InputSeekDialog seekDialog = new InputSeekDialog();
            seekDialog.setArguments(args);
            seekDialog.setValueListener(this);
            seekDialog.show(getFragmentManager(), null);
        } else if (viewId == R.id.layoutIntelliplugParams) {
            /* Launch intelliplug parameters */
            Intent intent = new Intent(getActivity(), IntelliplugActivity.class);
            // IntelliplugActivity receives the theme, toast setting, texts and params_id 1 as
            // extras.
            intent.putExtra("dark_theme", darkTheme);
            intent.putExtra("toasts", toastsEnabled);
            intent.putExtra("toast_text", getString(R.string.toastIntelliplug));
            intent.putExtra("show_custom_freq", true);
            intent.putExtra("title", getString(R.string.titleIntelliplug));
            intent.putExtra("params_id", 1);
            startActivity(intent);
        } else if (viewId == R.id.layoutMcs) {
            /* Multicore power savings */
            try {
                // Repeats the readCpuInfo gate from setupPowerControls; on failure the upgrade
                // dialog is shown instead of the options.
                UiUtils.readCpuInfo(getActivity());
            } catch (Exception e) {
                UiUtils.showUpgradeDialog(getActivity(), getFragmentManager());
                return;
            }
            /* Build list of available options */
            ArrayList<String> mcsList = new ArrayList<>(mcsOptions.length);
            Collections.addAll(mcsList, mcsOptions);
            Bundle args = new Bundle();
            args.putStringArrayList(InputSelectDialog.KEY_LIST, mcsList);
            args.putString(InputSelectDialog.KEY_TITLE, "Multicore Power Savings");
            args.putInt(InputSelectDialog.KEY_VIEW_ID, viewId);
            // The current value preselects its label, and the chosen label comes back to apply()
            // as a string.
            args.putString(InputSelectDialog.KEY_VALUE, mcsOptions[KernelTweaks.getMcsValue()]);
            InputSelectDialog selectDialog = new InputSelectDialog();
            selectDialog.setArguments(args);
            selectDialog.setValueListener(this);
            selectDialog.show(getFragmentManager(), null);
        } else if (viewId == R.id.tvServicesHelp) {
            UiUtils.showHtmlDialog("Help", R.string.helpServices, "Done", getFragmentManager());
        } else if (viewId == R.id.tvVoltageHelp) {
            UiUtils.showHtmlDialog("Help", R.string.helpVoltages, "Done", getFragmentManager());
        } else if (viewId == R.id.layoutFastCharge) {
            /* Launch fast charge level dialog */
            ArrayList<String> chargeList = new ArrayList<>();
            // Options come from RootKernelInfo.fastChargeLevels, and the current level preselects
            // the matching string; the units label is passed separately.
            Collections.addAll(chargeList, RootKernelInfo.fastChargeLevels);
            Bundle args = new Bundle();
            args.putStringArrayList(InputSelectDialog.KEY_LIST, chargeList);
            args.putString(InputSelectDialog.KEY_VALUE, KernelTweaks.getCustomChargeLevel());
            args.putInt(InputSelectDialog.KEY_VIEW_ID, R.id.layoutFastCharge);
            args.putString(InputSelectDialog.KEY_TITLE, "Charge Level");
            args.putString(InputSelectDialog.KEY_UNITS, "ma");
            InputSelectDialog selectDialog = new InputSelectDialog();
            selectDialog.setArguments(args);
            selectDialog.setValueListener(this);
            selectDialog.show(getFragmentManager(), null);
        } else if (viewId == R.id.layoutDisabledCores) {
            /* Show disabled cores dialog */
            new DisabledCoresDialogFragment().show(getFragmentManager(), null);
        }
    }

    /**
     * Receives dialog results keyed by source view id. An offset change shifts each entry of the
     * matching table, stores the new offset, redraws the list, saves the table and refreshes the
     * tab. Step, multicore power savings and charge level results each write their own setting.
     * Values arrive as strings, so the numeric branches parse them with Integer.parseInt.
     */
    @Override
    public void apply(int viewId, String newValue) {
        /* Value applied on global voltage offset change */
        if (viewId == R.id.layoutGlobalVolt) {
            /* Small volt or voltage table offset change */
            boolean splitCores = KernelTweaks.getBigVoltTable() != null;
            String units = getString(splitCores ? R.string.labelUv : R.string.labelMv);

            ArrayList<Voltage> voltageEntries = splitCores ? KernelTweaks.getSmallVoltTable() :
                    KernelTweaks.readVoltageTables(false);
            int newOffset = Integer.parseInt(newValue);

            /* Compute the difference between new and last offset */
            int offset = -voltageOffset + newOffset;
            // Only the difference from the last applied offset is added, because the entries
            // already carry the old offset. Example: an old offset of +20 and a new one of -30
            // give -50 added to each entry, so an entry at 1000 becomes 950.
            for (Voltage entry : voltageEntries)
                entry.current += offset;
            // Must be updated after the loop, because the delta above is computed from the old
            // value.
            voltageOffset = newOffset;

            ((TextView) getView().findViewById(R.id.tvOffset)).setText(
                    (newOffset < 0 ? "" : "+") + newOffset + " " + units);
            ((NestedListView) getView().findViewById(R.id.nestedListVoltages)).refresh();

            // Persisted right away so the next onCreateView restores the same base for later
            // deltas.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putInt(getString(R.string.voltage_offset), voltageOffset).apply();

            /* Save tables */
            if (splitCores) {
                // Writes the adjusted table through KernelTweaks; splitCores picks the small
                // cluster writer over the single table writer.
                KernelTweaks.saveSmallVoltTable(getContext());
            } else {
                KernelTweaks.saveVoltageTable(getActivity());
            }
            ((MainActivity) getActivity()).refreshPowerTab();

            if (toastsEnabled)
                Toast.makeText(getActivity(), getString(splitCores ?
                        R.string.toastSmallVolts : R.string.toastVoltageTable), Toast.LENGTH_SHORT).show();
        } else if (viewId == R.id.layoutGlobalVoltBig) {
            /* Big volt offset change */
            ArrayList<Voltage> voltageEntries = KernelTweaks.getBigVoltTable();
            int newOffset = Integer.parseInt(newValue);

            /* Compute the difference between new and last offset */
            int offset = -voltageOffsetBig + newOffset;
            // Same delta rule on the big table using voltageOffsetBig. Example: going from 0 to
            // +25 adds 25 to every big cluster entry.
            for (Voltage entry : voltageEntries)
                entry.current += offset;

            voltageOffsetBig = newOffset;

            ((TextView) getView().findViewById(R.id.tvOffsetBig)).setText(
                    (newOffset < 0 ? "" : "+") + voltageOffsetBig + " " + getString(R.string.labelUv));
            ((NestedListView) getView().findViewById(R.id.nestedListVoltagesBig)).refresh();

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putInt(getString(R.string.voltage_offset_big), voltageOffsetBig).apply();

            /* Save tables */
            KernelTweaks.saveBigVoltTable(getContext());
            ((MainActivity) getActivity()).refreshPowerTab();

            if (toastsEnabled)
                Toast.makeText(getActivity(), getString(R.string.toastBigVolts), Toast.LENGTH_SHORT).show();
        } else if (viewId == R.id.layoutVoltageStep) {
            // A new step only changes the seek step of each row, so the lists are redrawn but no
            // table is written.
            voltageStep = Integer.parseInt(newValue);
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putInt(getString(R.string.voltageStep), voltageStep).apply();
            refreshVoltageLists();
        } else if (viewId == R.id.layoutMcs) {
            // The chosen label's position in mcsOptions is the value sent to KernelTweaks; for
            // example, Aggressive becomes 2.
            int newMcsValue = Arrays.asList(mcsOptions).indexOf(newValue);
            KernelTweaks.setMcPowerSavings(getActivity(), newMcsValue);
            ((TextView) getView().findViewById(R.id.tvMcs)).setText(mcsOptions[newMcsValue]);
            ((MainActivity) getActivity()).refreshPowerTab();

            if (toastsEnabled)
                Toast.makeText(getActivity(), "Mutlicore power savings applied", Toast.LENGTH_SHORT).show();
        } else if (viewId == R.id.layoutFastCharge) {
            // The level string is passed through unchanged and shown with an ma suffix.
            KernelTweaks.setCustomFastCharge(getActivity(), newValue);
            ((TextView) getView().findViewById(R.id.tvFastCharge)).setText(newValue + " ma");
            ((MainActivity) getActivity()).refreshPowerTab();

            if (toastsEnabled)
                Toast.makeText(getActivity(), "Charge level applied", Toast.LENGTH_SHORT).show();
        }
    }

    /* Set action for switch changes */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean on) {
        // Writes the switch's new state through the matching KernelTweaks setter. It then builds a
        // toast from the service label plus an enabled or disabled word. An unknown id leaves
        // service null, so nothing is written or shown.
        int switchId = button.getId();
        String service = null;
        if (switchId == R.id.switchPnpmgr) {
            KernelTweaks.setPnpmgr(on);
            service = getString(R.string.labelSwitchPnpmgr) + " ";
        } else if (switchId == R.id.switchMpdecision) {
            KernelTweaks.setMpdecision(on);
            service = getString(R.string.labelSwitchMpdecision) + " ";
        } else if (switchId == R.id.switchIntelliplug) {
            KernelTweaks.setIntelliplugEnabled(getActivity(), on);
            service = getString(R.string.labelSwitchIntelliplug) + " ";
        } else if (switchId == R.id.switchFastCharge) {
            KernelTweaks.setFastChargeEnabled(getActivity(), on);
            service = getString(R.string.labelSwitchFastCharge) + " ";
        }
        if (service != null) {
            service += on ? getString(R.string.toastServiceEnabled) : getString(R.string.toastServiceDisabled);
            if (toastsEnabled)
                Toast.makeText(getActivity(), service, Toast.LENGTH_SHORT).show();
        }
    }

    /* Computes min/max limits for global voltage offset based on table */
    private int[] computeVoltageLimits(ArrayList<Voltage> entries, int previousOffset) {
        // Finds the lowest and highest current voltage in the table, starting from the opposite
        // bounds so any entry replaces them. An empty table leaves min at maxValue and max at
        // minValue.
        int min = Voltage.maxValue, max = Voltage.minValue;
        for (Voltage entry : entries) {
            min = entry.current < min ? entry.current : min;
            max = entry.current > max ? entry.current : max;
        }
        // The entries already include previousOffset, so it is added back to express the limits as
        // total offsets. Example: a range of 600 to 1400, entries from 700 to 1200 and a previous
        // offset of +20 give limits of 600-700+20 = -80 and 1400-1200+20 = 220.
        return new int[]{Voltage.minValue - min + previousOffset, Voltage.maxValue - max + previousOffset};
    }

    /* Save currently applied voltage offset */
    private void saveVoltageOffset() {
        // Persists only the single or small table offset; apply() saves the big offset inline.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putInt(getString(R.string.voltage_offset), voltageOffset).apply();
    }

    /* Launches voltage calibration dialog */
    public void showCalibrateDialog() {
        // Lets the user type a new offset value, which is stored and shown without touching any
        // table entry. Later offset changes in apply() measure their delta from this value. Input
        // is trimmed and parsed; a parse failure shows an error and keeps the old offset.
        final Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_calibrate, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editOffset);
        // Here only positive values get a plus sign, so zero shows as 0; the cursor is placed at
        // the end of the text.
        editText.setText((voltageOffset > 0 ? "+" : "") + voltageOffset);
        editText.setSelection(editText.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.calibrateTitle));
        builder.setView(dialogView);
        builder.setNegativeButton(getString(R.string.dialogCancel), null);
        builder.setPositiveButton(getString(R.string.dialogCalibrate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newOffsetStr = editText.getText().toString().trim();
                try {
                    int newOffset = Integer.parseInt(newOffsetStr);
                    // No table is shifted; only the stored offset and its label change.
                    voltageOffset = newOffset;
                    saveVoltageOffset();
                    ((TextView) getView().findViewById(R.id.tvOffset)).setText(
                            (newOffset < 0 ? "" : "+") + newOffset + " " + getString(R.string.labelMv));
                } catch (NumberFormatException e) {
                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(activity);
                    errorBuilder.setMessage("Invalid input. Offset not changed.");
                    errorBuilder.setPositiveButton(getString(R.string.dialogOk), null);
                    errorBuilder.create().show();
                }
            }
        });
        builder.create().show();
    }

    /* Launch dialog to choose voltage table step value */
    public void showVoltageStepDialog() {
        // Offers the step choices for the current unit scale and preselects the saved step. The
        // chosen value returns to apply() under layoutVoltageStep.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The scale comes from Voltage.minValue being above 99999, which selects the uV default,
        // option array and label.
        boolean isUv = Voltage.minValue > 99999;
        String initValue = String.valueOf(sharedPreferences.getInt(getString(R.string.voltageStep),
                getResources().getInteger(isUv ? R.integer.voltageStepUv : R.integer.voltageStep)));
        ArrayList<String> opsList = new ArrayList<>();
        int[] stepOptions = getResources().getIntArray(isUv ? R.array.voltageStepUvOpts : R.array.voltageStepOpts);
        for (int step : stepOptions)
            opsList.add(String.valueOf(step));

        Bundle args = new Bundle();
        args.putString(InputSelectDialog.KEY_VALUE, initValue);
        args.putStringArrayList(InputSelectDialog.KEY_LIST, opsList);
        args.putInt(InputSelectDialog.KEY_VIEW_ID, R.id.layoutVoltageStep);
        args.putString(InputSelectDialog.KEY_TITLE, "Voltage Table Step");
        args.putBoolean(InputSelectDialog.KEY_SHOW_ABOVE, true);
        args.putString(InputSelectDialog.KEY_UNITS, getString(isUv ? R.string.labelUv : R.string.labelMv));
        InputSelectDialog selectDialog = new InputSelectDialog();
        selectDialog.setArguments(args);
        selectDialog.setValueListener(this);
        selectDialog.show(getFragmentManager(), null);
    }

    /* Launches dialog for minimum voltage */
    public void showMinVoltageDialog() {
        // The minimum is bounded from one step (100000 or 100) up to the current maximum, so it
        // cannot be set above Voltage.maxValue.
        boolean isUv = Voltage.minValue > 99999;
        int step = isUv ? 100000 : 100;
        showVoltageRangeDialog(R.id.layoutMinVoltage, Voltage.minValue,
                step, Voltage.maxValue, getString(R.string.minVoltageTitle));
    }

    /* Launches dialog for maximum voltage */
    public void showMaxVoltageDialog() {
        boolean isUv = Voltage.minValue > 99999;
        // The maximum is bounded from the current minimum up to 2500000 or 2500, depending on the
        // scale.
        int max = isUv ? 2500000 : 2500;
        showVoltageRangeDialog(R.id.layoutMaxVoltage, Voltage.maxValue, Voltage.minValue,
                max, getString(R.string.maxVoltageTitle));
    }

    /* Launches dialog for selecting minimum/maximum voltage */
    private void showVoltageRangeDialog(final int viewId, int value, int min, int max, String title) {
        // Shows a seek dialog for one bound with a fixed step of 100000 or 100. The result goes to
        // the dialog's own listener, not to this fragment's apply().
        final boolean isUv = Voltage.minValue > 99999;
        String units = getString(isUv ? R.string.labelUv : R.string.labelMv);
        int step = isUv ? 100000 : 100;
        Bundle args = new Bundle();
        args.putString("id_title", title);
        args.putInt("id_value", value);
        args.putInt("id_min", min);
        args.putInt("id_max", max);
        args.putInt("id_step", step);
        args.putString("id_units", units);
        args.putInt("id_view_id", viewId);
        InputSeekDialog seekDialog = new InputSeekDialog();
        seekDialog.setArguments(args);
        // The viewId parameter here is the dialog's reported id and shadows the outer one; any id
        // other than layoutMinVoltage is treated as the maximum.
        seekDialog.setValueListener(new ValueApplier() {
            @Override
            public void apply(int viewId, String newValue) {
                int intValue = Integer.parseInt(newValue);
                int stringId;
                if (viewId == R.id.layoutMinVoltage) {
                    // Changes the static bound shared by every adapter and limit calculation, then
                    // persists it under the minVoltage or maxVoltage key.
                    Voltage.minValue = intValue;
                    stringId = R.string.minVoltage;
                } else {
                    Voltage.maxValue = intValue;
                    stringId = R.string.maxVoltage;
                }
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putInt(getString(stringId), intValue).apply();
                // Redraws the rows with the new range.
                refreshVoltageLists();
            }
        });
        seekDialog.show(getFragmentManager(), null);
    }

    /* Re-draws the voltage rows with the current range and step, in the tab's theme */
    private void refreshVoltageLists() {
        // A controller is null when its list was never built.
        if (smallClusterList != null) smallClusterList.refreshList();
        if (bigClusterList != null) bigClusterList.refreshList();
        // In dark theme, MainActivity.applyThemeRecursive recolors both list views with fresh
        // ThemeColors.
        if (darkTheme) {
            ThemeColors colors = new ThemeColors(getActivity());
            for (int listId : new int[]{R.id.nestedListVoltages, R.id.nestedListVoltagesBig})
                ((MainActivity) getActivity()).applyThemeRecursive(this, (ViewGroup) getView().findViewById(listId), colors);
        }
    }

    /* Theme related routines */
    @Override
    public void applyThemeToView(boolean dark, View view, ThemeColors colors) {
        // Called for each view during recursive theming. Text views get the dark or light text
        // color. Other views get a background color only if colors marks their id as a background
        // view.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(dark ? colors.darkTextColor : colors.lightTextColor);
        } else if (colors.isBackgroundView(view.getId())) {
            view.setBackgroundColor(dark ? colors.darkBackgroundColor : colors.lightBackgroundColor);
        }
    }

    @Override
    public void applyThemeToViews(boolean dark, ThemeColors colors) {
        // Stored for refreshVoltageLists. The method then sets colors that per-view theming does
        // not cover: card backgrounds, the lock image and header text. Finally it registers ids
        // with colors: value labels, headers and help links as excluded, and the divider as a
        // background view.
        darkTheme = dark;
        ViewGroup rootView = (ViewGroup) getView();
        /* List of items to apply theme colors */
        Integer[] darkBgItems = {R.id.tvMcs,
                R.id.tvFastCharge, R.id.tvDisabledCoreControl, R.id.tvSmallCluster, R.id.tvBigCluster};
        ArrayList<Integer> darkBgItemsList = new ArrayList<>(darkBgItems.length);
        Collections.addAll(darkBgItemsList, darkBgItems);
        // Views are touched only when the fragment has a view, but the id registrations below run
        // either way.
        if (rootView != null) {
            /* Switch theme of global offset cards */
            ((ViewGroup) rootView.findViewById(R.id.layoutGlobalVolt)).getChildAt(0)
                    .setBackgroundResource(dark ? R.drawable.btn_rect_dark_bg : R.drawable.btn_rect_bg);
            ((ViewGroup) rootView.findViewById(R.id.layoutGlobalVoltBig)).getChildAt(0)
                    .setBackgroundResource(!dark ? R.drawable.btn_rect_bg : R.drawable.btn_rect_dark_bg);
            /* Swap lock image */
            try {
                // The lock image is made visible only when readCpuInfo fails, so the same test
                // decides whether its drawable is swapped to white or black.
                UiUtils.readCpuInfo(getActivity());
            } catch (Exception e) {
                ImageView lockView = (ImageView) rootView.findViewById(R.id.imgMcsLock);
                lockView.setImageDrawable(getResources().getDrawable(dark ? R.drawable.ic_lock_white_48dp :
                        R.drawable.ic_lock_black_48dp));
            }
        }

        // Headers use the primary color in dark theme and the status bar color in light theme, and
        // are added to the excluded ids.
        int textColor = getResources().getColor(dark ? R.color.primaryColor : R.color.statusBarColor);
        for (int textViewId : new int[]{R.id.tvServicesHeader, R.id.tvVoltCtrlHeader}) {
            darkBgItemsList.add(textViewId);
            if (rootView != null)
                ((TextView) rootView.findViewById(textViewId)).setTextColor(textColor);
        }

        colors.addExcludedIds(darkBgItemsList);
        for (int id : helpButtonIds) colors.addExcludedId(id);
        colors.addBackgroundId(R.id.div);
    }

    @Override
    public void onToastsToggled(boolean enabled) {
        // Updates the flag read before each toast.
        toastsEnabled = enabled;
    }

    @Override
    public void onHelpToggled(boolean enabled, View rootView) {
        // onCreateView passes the new view before getView() can return it. Other callers may pass
        // null to use the current view, and nothing happens if there is none.
        if (rootView == null) rootView = getView();
        if (rootView != null) {
            for (int id : helpButtonIds)
                rootView.findViewById(id).setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /* Update services switches and voltage lists */
    @Override
    public void refresh() {
        // Resyncs the intelliplug and fast charge switches with KernelTweaks state and redraws the
        // voltage lists; the pnpmgr and mpdecision switches are not updated here. Each switch's
        // listener is removed while setChecked runs, so the update is not treated as a user toggle
        // that writes to the kernel and shows a toast.
        View rootView = getView();
        if (rootView != null) {
            /* Intelliplug */
            if (KernelTweaks.getIntelliplugState() != 3) {
                final Switch switchIntelliplug = (Switch) rootView.findViewById(R.id.switchIntelliplug);
                switchIntelliplug.setOnCheckedChangeListener(null);
                switchIntelliplug.setChecked(KernelTweaks.getIntelliplugState() == 1);
                switchIntelliplug.setOnCheckedChangeListener(this);
            }

            /* Fast Charge */
            if (KernelTweaks.getFastChargeState() != 3) {
                // Only state 1 counts as on; any other state except 3 unchecks the switch.
                Switch switchFastCharge = (Switch) rootView.findViewById(R.id.switchFastCharge);
                switchFastCharge.setOnCheckedChangeListener(null);
                switchFastCharge.setChecked(KernelTweaks.getFastChargeState() == 1);
                switchFastCharge.setOnCheckedChangeListener(this);
            }

            /* Voltage tables */
            if (KernelTweaks.readVoltageTables(true) != null) {
                ((NestedListView) rootView.findViewById(R.id.nestedListVoltages)).refresh();
            }

            /* Big.LITTLE voltages */
            if (KernelTweaks.getBigVoltTable() != null) {
                ((NestedListView) rootView.findViewById(R.id.nestedListVoltages)).refresh();
                ((NestedListView) rootView.findViewById(R.id.nestedListVoltagesBig)).refresh();
            }
        }
    }

    /**
     * Callbacks for a single voltage table: they read and write entries of
     * readVoltageTables(false) and format values in mV. The cluster adapters extend this class and
     * inherit showDialog.
     */
    private class VoltageTableAdapter implements VoltageController.VoltageCallbacks {

        @Override
        public void showDialog(InputSeekDialog dialog) {
            // Units are put into the dialog's arguments just before it is shown, using the same
            // Voltage.maxValue test as the offset labels.
            dialog.getArguments().putString("id_units", getString(Voltage.maxValue > 99999 ? R.string.labelUv : R.string.labelMv));
            dialog.show(getFragmentManager(), null);
        }

        @Override
        public int getValueAt(int position) {
            // Returns 0 for any row when the table is null.
            return KernelTweaks.readVoltageTables(false) != null ?
                    KernelTweaks.readVoltageTables(false).get(position).current : 0;
        }

        @Override
        public void onValueSaved(int newVolt, int position) {
            if (KernelTweaks.readVoltageTables(false) != null) {
                Voltage voltageEntry = KernelTweaks.readVoltageTables(false).get(position);
                // Only a real change writes the table, refreshes the tab and shows a toast;
                // picking the same value again does nothing.
                if (voltageEntry.current != newVolt) {
                    voltageEntry.current = newVolt;
                    KernelTweaks.saveVoltageTable(getContext());
                    ((MainActivity) getActivity()).refreshPowerTab();
                    if (toastsEnabled)
                        Toast.makeText(getActivity(), getString(R.string.toastVoltageTable), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public VoltageController.VoltageTag createTag(View rowView, int position, VoltageController.VoltageTag tag) {
            // Each row is labeled with its frequency target plus the MHz label, and is limited to
            // the shared Voltage range in voltageStep steps.
            Voltage entry = KernelTweaks.readVoltageTables(false).get(position);
            return tag.setRangeWithStep(
                    entry.target + " " + getString(R.string.labelMhz),
                    Voltage.minValue,
                    Voltage.maxValue,
                    voltageStep
            );
        }

        @Override
        public String formatValue(int value) {
            return value + " " + getString(R.string.labelMv);
        }
    }

    /**
     * Small cluster variant, created only in the big.LITTLE branch of setupVoltageLists. It works
     * on getSmallVoltTable(), saves with saveSmallVoltTable and formats values with the uV label.
     */
    private class SmallClusterAdapter extends VoltageTableAdapter {

        @Override
        public int getValueAt(int position) {
            return KernelTweaks.getSmallVoltTable().get(position).current;
        }

        @Override
        public void onValueSaved(int newVolt, int position) {
            Voltage voltageEntry = KernelTweaks.getSmallVoltTable().get(position);
            if (voltageEntry.current != newVolt) {
                voltageEntry.current = newVolt;
                KernelTweaks.saveSmallVoltTable(getContext());
                ((MainActivity) getActivity()).refreshPowerTab();
                if (toastsEnabled)
                    Toast.makeText(getActivity(), getString(R.string.toastSmallVolts), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public VoltageController.VoltageTag createTag(View rowView, int position, VoltageController.VoltageTag tag) {
            Voltage entry = KernelTweaks.getSmallVoltTable().get(position);
            return tag.setRangeWithStep(
                    entry.target + " " + getString(R.string.labelMhz),
                    Voltage.minValue,
                    Voltage.maxValue,
                    voltageStep
            );
        }

        @Override
        public String formatValue(int mv) {
            return mv + " " + getString(R.string.labelUv);
        }
    }

    /**
     * Big cluster variant: it works on getBigVoltTable(), saves with saveBigVoltTable and shows
     * the big volts toast.
     */
    private class BigClusterAdapter extends VoltageTableAdapter {

        @Override
        public int getValueAt(int position) {
            return KernelTweaks.getBigVoltTable().get(position).current;
        }

        @Override
        public void onValueSaved(int newVolt, int position) {
            Voltage voltageEntry = KernelTweaks.getBigVoltTable().get(position);
            if (voltageEntry.current != newVolt) {
                voltageEntry.current = newVolt;
                KernelTweaks.saveBigVoltTable(getContext());
                ((MainActivity) getActivity()).refreshPowerTab();
                if (toastsEnabled)
                    Toast.makeText(getActivity(), getString(R.string.toastBigVolts), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public VoltageController.VoltageTag createTag(View rowView, int position, VoltageController.VoltageTag tag) {
            Voltage entry = KernelTweaks.getBigVoltTable().get(position);
            return tag.setRangeWithStep(
                    entry.target + " " + getString(R.string.labelMhz),
                    Voltage.minValue,
                    Voltage.maxValue,
                    voltageStep
            );
        }

        @Override
        public String formatValue(int mv) {
            return mv + " " + getString(R.string.labelUv);
        }
    }
}
