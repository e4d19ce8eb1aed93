/*
 * Builds the miscellaneous kernel-settings screen and keeps it in sync. It covers wake control,
 * GPU max frequency and governor, wireless ADB, minfree levels, screen colors, sound, TCP
 * congestion and vibration. onCreateView asks UiUtils.readCpuInfo whether extra features are
 * unlocked, then runs one setup method per section. Each section shows either lock placeholders or
 * current SensorFlags values, and gets listeners only with root. Dialog results return through
 * apply, which writes via SensorFlags, updates the row and refreshes MainActivity's power tab.
 * onRefresh reloads SensorFlags in the background, then refresh redraws every section.
 */
package com.mibetra.root.kerneltweaker.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Activities.MainActivity;
import com.mibetra.root.kerneltweaker.Activities.WakeActivity;
import com.mibetra.root.kerneltweaker.Objects.ColorPreset;
import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.Views.NestedListView;
import com.mibetra.root.kerneltweaker.dialog.InputSeekDialog;
import com.mibetra.root.kerneltweaker.dialog.InputSelectDialog;
import com.mibetra.root.kerneltweaker.dialog.InputTextDialog;
import com.mibetra.root.kerneltweaker.dialog.PresetsDialog;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.ScrollSectionTracker;
import com.mibetra.root.kerneltweaker.theme.UiUtils;
import com.mibetra.root.kerneltweaker.theme.VoltageController;
import com.mibetra.root.kerneltweaker.SensorFlags;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The fragment is its own listener for clicks, switch changes, swipe refresh, scroll section
 * changes and dialog results, so every handler dispatches on the view id it receives.
 */
public class MiscFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        MainActivity.ToggleListener,
        MainActivity.Refreshable,
        MainActivity.ThemeApplier,
        ValueApplier,
        ScrollSectionTracker.OnSectionChangedListener {
    /**
     * Lock images that applyThemeToViews recolors for dark or light theme when readCpuInfo throws.
     * The TCP, vibration and ADB locks are made visible by their own setup methods, and the
     * minfree, color and sound locks by theirs.
     */
    private static final int[] lockIconIds = {R.id.imgMinfreeLock,
            R.id.imgColorsLock,
            R.id.imgTcpLock,
            R.id.imgVibrationLock,
            R.id.imgSoundLock,
            R.id.imgAdbLock
    };

    /**
     * Help labels that all get this fragment as click listener in onCreateView and are excluded
     * from generic theme coloring. onHelpToggled uses its own id lists, not this array.
     */
    private static final int[] helpIconIds = {R.id.tvMiscHelp,
            R.id.tvGpuHelp,
            R.id.tvMinfreeHelp,
            R.id.tvColorHelp,
            R.id.tvSoundHelp,
    };

    /**
     * Card layouts whose first child gets a dark or light rectangle background in
     * applyThemeToViews. Each id must be a ViewGroup with at least one child for the cast and
     * getChildAt(0) to work.
     */
    private static final int[] presetLayoutIds = {R.id.layoutGpuMax,
                                                          R.id.layoutGpuGovernor,
                                                          R.id.layoutPresets,
                                                          R.id.layoutColorPresets
    };

    /**
     * Created at the end of onCreateView and switched on and off by onShown and onHidden, which
     * accept it being null before the view exists.
     */
    private ScrollSectionTracker scrollSections;
    /**
     * Labels for the RGB rows of the color list, indexed by row position. Loaded only when screen
     * colors exist and features are unlocked, so it needs at least as many entries as there are
     * screen colors.
     */
    private String[] colorLabels;
    /**
     * Labels for minfree rows, read by row position in MinfreeCallbacks.createTag.
     */
    private String[] minfreeLabels;
    /**
     * Display names for SensorFlags.minfreePresets: entry i names preset i. Read in getParameters,
     * in setupMinfreeSection and in refresh.
     */
    private String[] minfreePresetLabels;

    /**
     * Upper bound of every minfree slider: the largest current minfree, but at least 256. For
     * minfrees 18,23,27,32,55,80 it is 256; if one of them were 300 it would be 300.
     */
    private int minfreeMax;
    /**
     * Set by setupGpuSection and checked again in refresh, so rows hidden at creation are never
     * written.
     */
    private boolean gpuMaxAvailable;
    private boolean gpuGovernorAvailable;

    /**
     * Row adapters for the three list sections. Each stays null when its section is locked or has
     * no data.
     */
    private VoltageController minfreeAdapter;
    private VoltageController colorAdapter;
    private VoltageController soundAdapter;

    /**
     * Read from preferences in onCreateView and updated by onToastsToggled. Every success toast in
     * this fragment checks it first.
     */
    private boolean toastsEnabled;
    /**
     * Port used when turning on wireless ADB. It starts from preferences with "5555" as default,
     * is replaced by the running port when ADB over TCP is already on, and is replaced by user
     * input in apply.
     */
    private String adbPort;
    /**
     * Last theme passed to applyThemeToViews, forwarded to WakeActivity as an extra.
     */
    private boolean darkTheme;
    /**
     * True when readCpuInfo threw in onCreateView. It limits which help labels onHelpToggled
     * touches and skips the minfree part of refresh.
     */
    private boolean featureLocked;

    /**
     * One formatter serves both the current GPU max label and each item of the GPU max select
     * dialog, so both show frequencies the same way.
     */
    private final InputSelectDialog.ItemFormatter gpuFormatter =
            new InputSelectDialog.ItemFormatter() {
                @Override
                public String format(String item) {
                    return SensorFlags.formatMhz(getActivity(), item);
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_misc, container, false);
        Resources res = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The preference key comes from a string resource and the default from a boolean resource.
        toastsEnabled = prefs.getBoolean(getString(R.string.toasts), res.getBoolean(R.bool.toasts));

        // The fresh root is passed because getView() is still null here. featureLocked still holds
        // its previous value (false on first creation), so on first creation all five help labels
        // are toggled.
        onHelpToggled(prefs.getBoolean(getString(R.string.helpBtns), res.getBoolean(R.bool.help)),
                rootView);

        // A value saved by apply after a port change wins over the default "5555".
        adbPort = prefs.getString(getString(R.string.adbPort), "5555");

        // Stays null when features are unlocked. Every setup method below takes its locked branch
        // exactly when this is non-null.
        View.OnClickListener lockListener = null;

        // Help labels are clickable in both locked and unlocked states.
        for (int id : helpIconIds) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        // Throws while the extra features are locked
        try {
            UiUtils.readCpuInfo(getActivity());
            featureLocked = false;
        } catch (Exception ex) {
            // One shared listener opens the upgrade dialog for every locked row and for the
            // unlocker banner.
            lockListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.showUpgradeDialog(getActivity(), getFragmentManager());
                }
            };
            featureLocked = true;
        }

        setupWakeControl(rootView);
        // Only the GPU setup returns a result: whether any GPU control is shown. That result
        // decides the header and tab lists below.
        boolean hasGovernor = setupGpuSection(rootView);
        setupAdbSection(rootView, lockListener);
        setupMinfreeSection(rootView, lockListener);
        setupColorSection(rootView, lockListener);
        setupSoundSection(rootView, lockListener);
        setupTcpSection(rootView, lockListener);
        setupVibrationSection(rootView, lockListener);

        // The unlocker banner is shown only in the locked state and also leads to the upgrade
        // dialog.
        if (lockListener != null) {
            View layoutUnlocker = rootView.findViewById(R.id.layoutUnlocker);

            layoutUnlocker.setVisibility(View.VISIBLE);
            layoutUnlocker.setOnClickListener(lockListener);
        }

        // Titles hold one more entry than header ids, with the misc title first. With a GPU
        // section there are three headers and four titles; without one there are two and three.
        int[] headerIds = hasGovernor ? new int[]{
                R.id.layoutGpuHeader,
                R.id.layoutMinfreeHeader,
                R.id.layoutColorHeader
        } : new int[]{
                R.id.layoutMinfreeHeader,
                R.id.layoutColorHeader
        };
        String[] tabTitles =
                hasGovernor ? new String[]{
                        getString(R.string.titleMisc),
                        getString(R.string.titleGpuScaling),
                        getString(R.string.titleLowMem),
                        getString(R.string.titleColors)} :
                        new String[]{
                                getString(R.string.titleMisc),
                                getString(R.string.titleLowMem),
                                getString(R.string.titleColors)};

        // The tracker reports title changes back through onSectionChanged, which sets the activity
        // title.
        scrollSections = new ScrollSectionTracker(
                (ScrollView) rootView.findViewById(R.id.scrollView),
                headerIds,
                tabTitles,
                this
        );

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);

        // Pulling down starts onRefresh. The spinner is stopped in onRefresh's onPostExecute.
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.primaryColor));
        swipeLayout.setOnRefreshListener(this);

        return rootView;
    }

    /**
     * Shows the wake row only when SensorFlags.getWakeParams(false) returns at least one entry.
     * The row opens WakeActivity only with root, but the control hint is appended either way.
     */
    private void setupWakeControl(View root) {
        View layoutWake = root.findViewById(R.id.layoutWakeControl);

        if (SensorFlags.getWakeParams(false).size() > 0) {
            if (RootKernelInfo.hasRoot) {
                layoutWake.setOnClickListener(this);
            }
            UiUtils.appendControlHint((TextView) root.findViewById(R.id.tvWakeControlDesc));
        } else {
            layoutWake.setVisibility(View.GONE);
        }
    }

    /**
     * GPU max counts as available when the current max reads other than -1 and either a frequency
     * list exists or overclocking is on. The governor counts as available when it reads other than
     * "-1" and a governor list exists. Returns whether either is available, and hides the whole
     * container when neither is.
     */
    private boolean setupGpuSection(View root) {
        gpuMaxAvailable =
                SensorFlags.getGpuMax() != -1 &&
                        (SensorFlags.getGpuFrequencies().size() > 0 || SensorFlags.isGpuOverclock());
        gpuGovernorAvailable =
                !SensorFlags.getGpuGovernor().equals("-1") &&
                        SensorFlags.getGpuGovernors().size() > 0;

        boolean visible = gpuMaxAvailable || gpuGovernorAvailable;

        if (!visible) {
            root.findViewById(R.id.layoutGpuContainer).setVisibility(View.GONE);
            return visible;
        }

        View layoutGpuMax = root.findViewById(R.id.layoutGpuMax);
        View layoutGpuGov = root.findViewById(R.id.layoutGpuGovernor);

        if (gpuMaxAvailable) {
            // Before Lollipop the card is restyled to the compat button height.
            if (LayoutUtils.preLollipop)
                LayoutUtils.styleCardViews(root,
                        R.dimen.btnCompatHeight,
                        new int[]{R.id.layoutGpuMax}
                );
            if (RootKernelInfo.hasRoot)
                layoutGpuMax.setOnClickListener(this);
            TextView tvValue = (TextView) layoutGpuMax.findViewById(R.id.tvGpuMax);

            // The integer max is turned into a string so it goes through the same formatter as the
            // dialog's list items.
            tvValue.setText(gpuFormatter.format("" + SensorFlags.getGpuMax()));
        } else {
            layoutGpuMax.setVisibility(View.GONE);
        }

        if (gpuGovernorAvailable) {
            if (LayoutUtils.preLollipop)
                LayoutUtils.styleCardViews(root,
                        R.dimen.btnCompatHeight,
                        new int[]{R.id.layoutGpuGovernor}
                );
            if (RootKernelInfo.hasRoot)
                layoutGpuGov.setOnClickListener(this);
            TextView tvValue = (TextView) layoutGpuGov.findViewById(R.id.tvGpuGovernor);

            tvValue.setText(SensorFlags.getGpuGovernor());
        } else {
            layoutGpuGov.setVisibility(View.GONE);
        }
        return visible;
    }

    /**
     * Locked: hides the value, shows the lock, replaces the description with the feature-lock HTML
     * and routes clicks to the upgrade dialog. Unlocked: fills in the current algorithm only when
     * an algorithm list exists. Without a list the row stays visible but unfilled and unclickable.
     */
    private void setupTcpSection(View root, View.OnClickListener lockListener) {
        if (lockListener != null) {
            root.findViewById(R.id.tvTcp).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.imgTcpLock).setVisibility(View.VISIBLE);

            TextView tvTcpDesc = (TextView) root.findViewById(R.id.tvTcpDesc);

            tvTcpDesc.setTypeface(Typeface.DEFAULT);
            tvTcpDesc.setText(Html.fromHtml(getString(R.string.featureLockMay)));

            View layoutTcp = root.findViewById(R.id.layoutTcp);

            layoutTcp.setOnClickListener(lockListener);
            UiUtils.setSelectableBackground(layoutTcp);
        } else {
            if (SensorFlags.getTcpCongestionList() != null) {
                View layoutTcp = root.findViewById(R.id.layoutTcp);
                TextView tvValue = (TextView) layoutTcp.findViewById(R.id.tvTcp);

                tvValue.setText(SensorFlags.getTcpCongestion());
                if (RootKernelInfo.hasRoot)
                    layoutTcp.setOnClickListener(this);
            }
        }
    }

    /**
     * Locked handling matches the TCP section. Unlocked, a strength of -1 hides the row; any other
     * value is shown and, with root, the row opens the seek dialog.
     */
    private void setupVibrationSection(View root, View.OnClickListener lockListener) {
        if (lockListener != null) {
            root.findViewById(R.id.tvVibration).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.imgVibrationLock).setVisibility(View.VISIBLE);

            TextView tvVibrationDesc = (TextView) root.findViewById(R.id.tvVibrationDesc);

            tvVibrationDesc.setTypeface(Typeface.DEFAULT);
            tvVibrationDesc.setText(Html.fromHtml(getString(R.string.featureLockMay)));

            View layoutVibration = root.findViewById(R.id.layoutVibration);

            layoutVibration.setOnClickListener(lockListener);
        } else {
            View layoutVibration = root.findViewById(R.id.layoutVibration);

            if (SensorFlags.getVibStrength() != -1) {
                TextView tvValue = (TextView) layoutVibration.findViewById(R.id.tvVibration);

                tvValue.setText("" + SensorFlags.getVibStrength());
                if (RootKernelInfo.hasRoot)
                    layoutVibration.setOnClickListener(this);
            } else {
                layoutVibration.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Locked: hides the switch, shows the locked label, anchors the port row below that label and
     * cancels the ADB notification. Unlocked: a port of null or "-1" means ADB over TCP is off.
     * Otherwise the running port replaces adbPort, the switch is checked and an ongoing
     * notification shows address:port.
     */
    private void setupAdbSection(View root, View.OnClickListener lockListener) {
        if (lockListener != null) {
            root.findViewById(R.id.switchAdb).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.tvAdbLockedLabel).setVisibility(View.VISIBLE);
            root.findViewById(R.id.imgAdbLock).setVisibility(View.VISIBLE);

            TextView tvAdbDesc = (TextView) root.findViewById(R.id.tvAdbDesc);

            tvAdbDesc.setTypeface(Typeface.DEFAULT);
            tvAdbDesc.setText(Html.fromHtml(getString(R.string.featureLockIs)));
            View layoutAdbPort = root.findViewById(R.id.layoutAdbPort);
            RelativeLayout.LayoutParams llpAdbPort = (RelativeLayout.LayoutParams)
                    layoutAdbPort.getLayoutParams();

            llpAdbPort.addRule(RelativeLayout.BELOW, R.id.tvAdbLockedLabel);
            layoutAdbPort.setBackground(null);
            root.findViewById(R.id.layoutAdb).setOnClickListener(lockListener);
            // Cancels notification id 2, the one the unlocked path posts.
            showAdbNotification(false, null);
        } else {
            TextView tvAdbDesc = (TextView) root.findViewById(R.id.tvAdbDesc);
            Switch switchAdb = (Switch) root.findViewById(R.id.switchAdb);
            View layoutAdbPort = root.findViewById(R.id.layoutAdbPort);

            if (RootKernelInfo.hasRoot)
                layoutAdbPort.setOnClickListener(this);
            String port = SensorFlags.getAdbTcpPort();
            StringBuilder sb = new StringBuilder();

            // When off, the description shows the port that enabling would use; when on, it shows
            // the address, e.g. "<ip>:5555".
            if (port == null || port.equals("-1")) {
                showAdbNotification(false, null);
                sb.append(getString(R.string.labelAdbDisabledDesc)).append(" ").append(adbPort);
            } else {
                adbPort = port;
                // setChecked runs before the listener is attached below, so it does not call
                // onCheckedChanged and does not enable ADB a second time.
                switchAdb.setChecked(true);

                String address = buildAdbAddress(SensorFlags.getIpAddress(getActivity()), port);

                sb.append(getString(R.string.labelAdbEnabledDesc)).append(" ").append(address);
                showAdbNotification(true, address);
            }

            tvAdbDesc.setText(sb.toString());
            // The styled "Change Port" suffix is appended after the plain text; onCheckedChanged
            // rebuilds the text the same way.
            UiUtils.appendStyledText(tvAdbDesc, "Change Port");
            if (RootKernelInfo.hasRoot) {
                switchAdb.setOnCheckedChangeListener(this);
            } else {
                // Without root the switch is shown but disabled, and the port row has no click
                // listener.
                switchAdb.setEnabled(false);
            }
        }
    }

    /**
     * Locked: hides presets, help and list and shows the lock. With minfrees: loads labels, shows
     * the matching preset name or the custom label, computes minfreeMax and creates one row per
     * minfree. Without minfrees: shows the empty message instead.
     */
    private void setupMinfreeSection(View root, View.OnClickListener lockListener) {
        if (lockListener != null) {
            root.findViewById(R.id.layoutPresets).setVisibility(View.GONE);
            root.findViewById(R.id.tvMinfreeHelp).setVisibility(View.GONE);
            root.findViewById(R.id.nestedListMinfree).setVisibility(View.GONE);
            root.findViewById(R.id.imgMinfreeLock).setVisibility(View.VISIBLE);
        } else {
            if (SensorFlags.getMinfrees() != null) {
                Resources res = getResources();

                minfreeLabels = res.getStringArray(R.array.labelMinfrees);
                minfreePresetLabels = res.getStringArray(R.array.labelMinfreePresets);

                // The preset row gets the click listener whether or not root is available.
                root.findViewById(R.id.layoutPresets).setOnClickListener(this);
                if (LayoutUtils.preLollipop)
                    LayoutUtils.styleCardViews(root,
                            R.dimen.btnCompatHeight,
                            new int[]{R.id.layoutPresets}
                    );

                int preset = findMinfreePreset();
                TextView tvPreset = (TextView) root.findViewById(R.id.tvPreset);

                // findMinfreePreset returns -1 for no match, which shows the custom label. Any
                // other index picks the label at that position.
                tvPreset.setText(preset == -1
                        ? getString(R.string.labelCustomPreset) : minfreePresetLabels[preset]);

                ArrayList<Integer> minfrees = SensorFlags.getMinfrees();

                // Collections.max throws on an empty list, so a non-null minfree list must hold at
                // least one value here.
                minfreeMax = Math.max(256, Collections.max(minfrees));

                NestedListView nestedListMinfree =
                        (NestedListView) root.findViewById(R.id.nestedListMinfree);

                minfreeAdapter = new VoltageController(new MinfreeCallbacks(), root);
                // The row count equals the number of minfrees, so row position i maps to
                // getMinfrees().get(i) in MinfreeCallbacks.
                minfreeAdapter.setItemCount(nestedListMinfree, minfrees.size());
            } else {
                root.findViewById(R.id.nestedListMinfree).setVisibility(View.GONE);
                root.findViewById(R.id.layoutPresets).setVisibility(View.GONE);
                root.findViewById(R.id.tvNoMinfrees).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Color rows are the RGB screen colors followed by the kcal parameters. With 3 colors and 4
     * parameters there are 7 rows, and positions 3 to 6 are parameters. Without root the preset
     * row has no listener and list item clicks are disabled.
     */
    private void setupColorSection(View root, View.OnClickListener lockListener) {
        if (lockListener != null) {
            root.findViewById(R.id.nestedListColors).setVisibility(View.GONE);
            root.findViewById(R.id.imgColorPreview).setVisibility(View.GONE);
            root.findViewById(R.id.imgColorsLock).setVisibility(View.VISIBLE);
            root.findViewById(R.id.tvColorHelp).setVisibility(View.GONE);
            root.findViewById(R.id.layoutColorPresets).setVisibility(View.GONE);
        } else {
            NestedListView nestedListColors = (NestedListView) root.findViewById(R.id.nestedListColors);

            if (SensorFlags.getScreenColors() != null) {
                colorLabels = getResources().getStringArray(R.array.labelColors);

                if (LayoutUtils.preLollipop)
                    LayoutUtils.styleCardViews(root,
                            R.dimen.btnCompatHeight,
                            new int[]{R.id.layoutColorPresets}
                    );
                if (RootKernelInfo.hasRoot)
                    root.findViewById(R.id.layoutColorPresets).setOnClickListener(this);
                else
                    nestedListColors.disableItemClicks();

                // -1 means the current values match no preset, which is shown as "Custom".
                int preset = findColorPreset();
                TextView tvPreset = (TextView) root.findViewById(R.id.tvColorPreset);

                if (preset != -1) {
                    ArrayList<ColorPreset> presets = SensorFlags.getColorPresets(getContext());

                    tvPreset.setText(presets.get(preset).presetName);
                } else {
                    tvPreset.setText("Custom");
                }

                // size() is called on the kcal list, so it must be non-null whenever screen colors
                // exist.
                int colorCount = SensorFlags.getScreenColors().size() + SensorFlags.getKcalParams().size();

                colorAdapter = new VoltageController(new ColorCallbacks(), root);
                colorAdapter.setItemCount(nestedListColors, colorCount);
            } else {
                nestedListColors.setVisibility(View.GONE);
                root.findViewById(R.id.imgColorPreview).setVisibility(View.GONE);
                root.findViewById(R.id.tvNoColors).setVisibility(View.VISIBLE);
                root.findViewById(R.id.layoutColorPresets).setVisibility(View.GONE);
            }
        }
    }

    /**
     * A state of 3 hides a switch; otherwise the switch is checked only for state 1. Each switch
     * is set before its listener is attached, so the initial value is not written back. With
     * parameters present there is one list row per sound parameter.
     */
    private void setupSoundSection(View root, View.OnClickListener lockListener) {
        if (lockListener != null) {
            root.findViewById(R.id.switchSoundControl).setVisibility(View.GONE);
            root.findViewById(R.id.switchHighPerfSound).setVisibility(View.GONE);
            root.findViewById(R.id.nestedListSound).setVisibility(View.GONE);
            root.findViewById(R.id.tvSoundHelp).setVisibility(View.GONE);
            root.findViewById(R.id.imgSoundLock).setVisibility(View.VISIBLE);
        } else {
            Switch switchSound = (Switch) root.findViewById(R.id.switchSoundControl);
            Switch switchHighPerf = (Switch) root.findViewById(R.id.switchHighPerfSound);

            boolean soundControlAvailable = SensorFlags.getSoundControlState() != 3;
            boolean highPerfSoundAvailable = SensorFlags.getHighPerfSoundState() != 3;
            // getSoundParams() is dereferenced directly, so it must return a list, possibly empty.
            boolean soundParamsAvailable = SensorFlags.getSoundParams().size() > 0;

            if (soundControlAvailable) {
                switchSound.setChecked(SensorFlags.getSoundControlState() == 1);
                if (RootKernelInfo.hasRoot)
                    switchSound.setOnCheckedChangeListener(this);
            } else {
                switchSound.setVisibility(View.GONE);
            }

            if (highPerfSoundAvailable) {
                switchHighPerf.setChecked(SensorFlags.getHighPerfSoundState() == 1);
                if (RootKernelInfo.hasRoot)
                    switchHighPerf.setOnCheckedChangeListener(this);
            } else {
                switchHighPerf.setVisibility(View.GONE);
            }

            if (soundParamsAvailable) {
                NestedListView nestedListSound = (NestedListView) root.findViewById(R.id.nestedListSound);

                if (!RootKernelInfo.hasRoot)
                    nestedListSound.disableItemClicks();

                soundAdapter = new VoltageController(new SoundCallbacks(), root);
                soundAdapter.setItemCount(nestedListSound, SensorFlags.getSoundParams().size());
            } else {
                root.findViewById(R.id.nestedListSound).setVisibility(View.GONE);
                root.findViewById(R.id.tvNoSound).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts or cancels notification id 2. Posting again with the same id replaces the earlier one,
     * so turning ADB on or changing the port keeps a single notification. Tapping it opens
     * MainActivity with "action-adb" set to true. SINGLE_TOP reuses the activity when it is
     * already on top, and FLAG_UPDATE_CURRENT updates the extras of an existing PendingIntent.
     */
    private void showAdbNotification(boolean show, String address) {
        // getActivity() must be non-null here, so this may run only while the fragment is
        // attached.
        Context context = getActivity();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (show) {
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher
            );
            Intent activityIntent = new Intent(getActivity(), MainActivity.class);

            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityIntent.putExtra("action-adb", true);

            PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
                    0,
                    activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setSmallIcon(R.drawable.ic_kt_notif)
                    .setLargeIcon(largeIcon)
                    .setContentTitle("Kernel Toolkit")
                    .setContentText("ADB Wireless: " + address)
                    .setOngoing(true)
                    .setContentIntent(contentIntent);

            notificationManager.notify(2, builder.build());
        } else {
            notificationManager.cancel(2);
        }
    }

    /**
     * Joins address and port with a colon, taking either one from SensorFlags when it is null. For
     * "<ip>" and "5555" it yields "<ip>:5555".
     */
    private String buildAdbAddress(String address, String port) {
        return new StringBuilder(address == null ? SensorFlags.getIpAddress(getActivity()) : address)
                .append(":")
                .append(port == null ? SensorFlags.getAdbTcpPort() : port)
                .toString();
    }

    @Override
    public void onToastsToggled(boolean toasts) {
        // Only the flag changes; the next toast in any handler uses the new setting.
        toastsEnabled = toasts;
    }

    /**
     * When root is null the attached view is used, and nothing happens if no view exists yet.
     * While locked only the misc and GPU help labels are toggled, so the minfree, color and sound
     * labels hidden by the locked setup stay hidden.
     */
    @Override
    public void onHelpToggled(boolean help, View root) {
        if (root == null) {
            root = getView();
        }

        if (root != null) {
            int[] ids = featureLocked ?
                    new int[]{R.id.tvMiscHelp, R.id.tvGpuHelp} :
                    new int[]{R.id.tvMiscHelp,
                            R.id.tvGpuHelp,
                            R.id.tvMinfreeHelp,
                            R.id.tvColorHelp,
                            R.id.tvSoundHelp
                    };

            for (int id : ids) {
                root.findViewById(id).setVisibility(help ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onSectionChanged(String title) {
        // Called by the scroll tracker when a different section comes into view.
        getActivity().setTitle(title);
    }

    /**
     * scrollSections is assigned only in onCreateView, so stopTracking here relies on that method
     * having run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        scrollSections.stopTracking();
    }

    /**
     * Resumes section tracking when the tab is shown; a no-op before the view is created.
     */
    public void onShown() {
        if (scrollSections != null) {
            scrollSections.setTracking(true);
        }
    }

    /**
     * Pauses section tracking while the tab is hidden, so the title is not changed from an
     * invisible tab.
     */
    public void onHidden() {
        if (scrollSections != null) {
            scrollSections.setTracking(false);
        }
    }

    /**
     * Pairs each minfree preset string with its label by index, for PresetsDialog.
     * minfreePresetLabels must be loaded and have at least as many entries as
     * SensorFlags.minfreePresets.
     */
    public ArrayList<Parameter> getParameters() {
        ArrayList<Parameter> parameters = new ArrayList<>();

        for (int i = 0; i < SensorFlags.minfreePresets.length; i++) {
            parameters.add(new Parameter(minfreePresetLabels[i], SensorFlags.minfreePresets[i]));
        }
        return parameters;
    }

    /**
     * Handles the sound, high-performance sound and ADB switches. apply also calls it directly
     * after an ADB port change, to replay the current switch state with the new port.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();

        if (id == R.id.switchSoundControl) {
            SensorFlags.setSoundControl(getActivity(), isChecked);
            if (toastsEnabled)
                Toast.makeText(getActivity(),
                        "Sound control " + (isChecked ? getString(R.string.mcsEnabled) : getString(R.string.mcsDisabled)),
                        Toast.LENGTH_SHORT
                ).show();
        } else if (id == R.id.switchHighPerfSound) {
            SensorFlags.setHighPerfSound(getActivity(), isChecked);
            if (toastsEnabled)
                Toast.makeText(getActivity(),
                        "High performance sound " + (isChecked ? getString(R.string.mcsEnabled) : getString(R.string.mcsDisabled)),
                        Toast.LENGTH_SHORT
                ).show();
        } else if (id == R.id.switchAdb) {
            // Enabling passes the stored port; disabling passes null.
            SensorFlags.setAdbEnabled(isChecked, isChecked ? adbPort : null);

            StringBuilder sb = new StringBuilder();

            if (isChecked) {
                String address = buildAdbAddress(SensorFlags.getIpAddress(getActivity()), adbPort);

                sb.append(getString(R.string.labelAdbEnabledDesc)).append(" ").append(address);
                showAdbNotification(true, address);
            } else {
                sb.append(getString(R.string.labelAdbDisabledDesc)).append(" ").append(adbPort);
                showAdbNotification(false, null);
            }

            // The description is found through getView(), so this needs the view to exist.
            TextView tvAdbDesc = (TextView) getView().findViewById(R.id.tvAdbDesc);

            tvAdbDesc.setText(sb.toString());
            UiUtils.appendStyledText(tvAdbDesc, "Change Port");
        }
    }

    /**
     * Resets and reloads all SensorFlags values on a background thread, keeping the reads off the
     * main thread. onPostExecute runs on the main thread, redraws through refresh and stops the
     * spinner.
     */
    @Override
    public void onRefresh() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SensorFlags.reset();
                SensorFlags.loadAll();
                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                // If the view was destroyed during loading there is nothing to redraw and no
                // spinner to stop.
                if (getView() == null) return;
                refresh();
                SwipeRefreshLayout swipeLayout =
                        (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);

                swipeLayout.setRefreshing(false);
            }
        }.execute();
    }

    /**
     * Dispatches on view id. Value rows open a dialog carrying that same id, which comes back to
     * apply. Help labels open HTML dialogs, and the wake row starts WakeActivity.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.layoutPresets) {
            Bundle args = new Bundle();

            args.putParcelableArrayList("presets", getParameters());
            // The id travels with the dialog so apply can tell which row the chosen preset belongs
            // to.
            args.putInt("id_view_id", id);
            PresetsDialog dialog = new PresetsDialog();

            dialog.setArguments(args);
            dialog.setCallback(this);
            dialog.show(getFragmentManager(), null);
        } else if (id == R.id.layoutColorPresets) {
            // When the current colors match a preset, its name is passed as the dialog's current
            // value.
            int preset = findColorPreset();
            ArrayList<ColorPreset> presets = SensorFlags.getColorPresets(getContext());

            Bundle args = new Bundle();

            args.putString(InputSelectDialog.KEY_TITLE, "Screen Color Presets");
            args.putInt(InputSelectDialog.KEY_VIEW_ID, id);

            ArrayList<String> items = ColorPreset.getNames(presets);

            args.putStringArrayList(InputSelectDialog.KEY_LIST, items);
            if (preset != -1)
                args.putString(InputSelectDialog.KEY_VALUE, presets.get(preset).presetName);

            InputSelectDialog dialog = new InputSelectDialog();

            dialog.setArguments(args);
            dialog.setValueListener(this);
            dialog.show(getFragmentManager(), null);
        } else if (id == R.id.layoutWakeControl) {
            Intent intent = new Intent(getActivity(), WakeActivity.class);

            // WakeActivity receives the toast and theme settings as extras, since it cannot read
            // this fragment's fields.
            intent.putExtra("toasts", toastsEnabled);
            intent.putExtra("dark_theme", darkTheme);
            startActivity(intent);
        } else if (id == R.id.layoutTcp) {
            ArrayList<String> algorithms = SensorFlags.getTcpCongestionList();

            // An empty or null algorithm list shows an error dialog instead of an empty selection.
            if (algorithms != null && algorithms.size() > 0) {
                Bundle args = new Bundle();

                args.putString(InputSelectDialog.KEY_TITLE, getString(R.string.labelTcpAlgorithm));
                args.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                args.putStringArrayList(InputSelectDialog.KEY_LIST, algorithms);
                args.putString(InputSelectDialog.KEY_VALUE, SensorFlags.getTcpCongestion());
                InputSelectDialog dialog = new InputSelectDialog();

                dialog.setArguments(args);
                dialog.setValueListener(this);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog(
                        getString(R.string.somTitle),
                        "Unable to read frequency list. Please contact developer.",
                        "OK",
                        getFragmentManager()
                );
            }
        } else if (id == R.id.tvMiscHelp) {
            UiUtils.showHtmlDialog("Help",
                    R.string.helpMisc,
                    getString(R.string.dialogDone),
                    getFragmentManager()
            );
        } else if (id == R.id.tvMinfreeHelp) {
            UiUtils.showHtmlDialog("Help",
                    R.string.helpMinfrees,
                    getString(R.string.dialogDone),
                    getFragmentManager()
            );
        } else if (id == R.id.tvColorHelp) {
            UiUtils.showHtmlDialog("Help",
                    R.string.helpColors,
                    getString(R.string.dialogDone),
                    getFragmentManager()
            );
        } else if (id == R.id.tvGpuHelp) {
            UiUtils.showHtmlDialog("Help",
                    R.string.helpGpu,
                    "Done",
                    getFragmentManager()
            );
        } else if (id == R.id.tvSoundHelp) {
            UiUtils.showHtmlDialog("Help",
                    R.string.helpSound,
                    "Done",
                    getFragmentManager()
            );
        } else if (id == R.id.layoutVibration) {
            Bundle args = new Bundle();

            args.putString("id_title", getString(R.string.labelVibration));
            // Range, current value and step come from SensorFlags, and the view id lets apply
            // route the result to the vibration branch.
            args.putInt("id_min", SensorFlags.getVibMin());
            args.putInt("id_max", SensorFlags.getVibMax());
            args.putInt("id_value", SensorFlags.getVibStrength());
            args.putInt("id_step", SensorFlags.vibrationStep);
            args.putInt("id_view_id", R.id.layoutVibration);
            InputSeekDialog dialog = new InputSeekDialog();

            dialog.setArguments(args);
            dialog.setValueListener(this);
            dialog.show(getFragmentManager(), null);
        } else if (id == R.id.layoutGpuMax) {
            // With overclocking the GPU max is typed as free text; otherwise it is chosen from the
            // frequency list.
            if (SensorFlags.isGpuOverclock()) {
                Bundle args = new Bundle();

                args.putString("id_title", getString(R.string.labelGpuMax));
                args.putString("id_value", "" + SensorFlags.getGpuMax());
                args.putInt("id_view_id", id);
                InputTextDialog dialog = new InputTextDialog();

                dialog.setArguments(args);
                dialog.setCallback(this);
                dialog.show(getFragmentManager(), null);
            } else {
                ArrayList<String> freqs = SensorFlags.getGpuFrequencies();

                if (freqs != null && freqs.size() > 0) {
                    Bundle args = new Bundle();

                    args.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                    args.putString(InputSelectDialog.KEY_TITLE, getString(R.string.gpuMaxTitle));
                    args.putStringArrayList(InputSelectDialog.KEY_LIST, freqs);
                    args.putString(InputSelectDialog.KEY_VALUE, "" + SensorFlags.getGpuMax());
                    InputSelectDialog dialog = new InputSelectDialog();

                    dialog.setArguments(args);
                    dialog.setValueListener(this);
                    // The same formatter as the row label, so list items read like the displayed
                    // current value.
                    dialog.setFormatter(gpuFormatter);
                    dialog.show(getFragmentManager(), null);
                } else {
                    UiUtils.showMessageDialog(
                            getString(R.string.gpuMaxTitle),
                            "Unable to read GPU frequency list. Please contact developer.",
                            "OK",
                            getFragmentManager()
                    );
                }
            }
        } else if (id == R.id.layoutGpuGovernor) {
            ArrayList<String> items = SensorFlags.getGpuGovernors();

            // A null or empty governor list shows an error dialog instead.
            if (items != null && items.size() > 0) {
                Bundle args = new Bundle();

                args.putInt(InputSelectDialog.KEY_VIEW_ID, id);
                args.putString(InputSelectDialog.KEY_TITLE, getString(R.string.gpuGovernorTitle));
                args.putStringArrayList(InputSelectDialog.KEY_LIST, items);
                args.putString(InputSelectDialog.KEY_VALUE, SensorFlags.getGpuGovernor());
                InputSelectDialog dialog = new InputSelectDialog();

                dialog.setArguments(args);
                dialog.setValueListener(this);
                dialog.show(getFragmentManager(), null);
            } else {
                UiUtils.showMessageDialog(
                        getString(R.string.gpuGovernorTitle),
                        "Unable to read GPU governor list. Please contact developer.",
                        "OK",
                        getFragmentManager()
                );
            }
        } else if (id == R.id.layoutAdbPort) {
            Bundle args = new Bundle();

            args.putString("id_title", "ADB Port");
            // The text dialog is prefilled with the port currently in use.
            args.putString("id_value", adbPort);
            args.putInt("id_view_id", id);
            InputTextDialog dialog = new InputTextDialog();

            dialog.setArguments(args);
            dialog.setCallback(this);
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Receives values from the dialogs opened in onClick, keyed by the view id each dialog was
     * given, and does nothing when the view is gone. Each branch writes through SensorFlags,
     * updates its row and may toast. The switch at the end refreshes MainActivity's power tab for
     * every handled id except the ADB port.
     */
    @Override
    public void apply(int id, String value) {
        View root = getView();

        if (root != null) {
            if (id == R.id.layoutPresets) {
                // The preset's value is split on commas into minfree numbers, and its param is
                // shown as the preset name.
                Parameter preset = new Parameter(value);
                String[] minfrees = preset.value.split(",");
                ArrayList<Integer> currentMinfrees = SensorFlags.getMinfrees();

                // Copies only as many numbers as both lists hold. A six-value preset on a device
                // with five minfrees sets five; a device with seven keeps its seventh value.
                for (int i = 0; i < currentMinfrees.size() && i < minfrees.length; i++) {
                    currentMinfrees.set(i, Integer.parseInt(minfrees[i]));
                }

                // Values are changed in place in the shared SensorFlags list, then persisted in
                // one save.
                SensorFlags.saveMinfrees(getContext());
                if (toastsEnabled)
                    Toast.makeText(getActivity(), getString(R.string.toastMinfrees), Toast.LENGTH_SHORT).show();
                ((TextView) root.findViewById(R.id.tvPreset)).setText(preset.param);
                ((NestedListView) root.findViewById(R.id.nestedListMinfree)).refresh();
            } else if (id == R.id.layoutColorPresets) {
                Context context = getContext();
                ArrayList<ColorPreset> presets =
                        SensorFlags.getColorPresets(context);
                // The preset is looked up by the name the select dialog listed.
                ColorPreset preset = ColorPreset.findByName(presets, value);
                // rgb holds space-separated numbers; each replaces the screen color at the same
                // index.
                String[] rgb = preset.rgb.split(" ");

                for (int i = 0; i < rgb.length; i++) {
                    SensorFlags.getScreenColors().set(i, Integer.parseInt(rgb[i]));
                }

                ArrayList<Parameter> colorParams = SensorFlags.getKcalParams();

                // Exactly four kcal parameters are filled in the fixed order contrast, hue,
                // saturation, value. With any other count they are left unchanged.
                if (colorParams.size() == 4) {
                    colorParams.get(0).value = preset.contrast;
                    colorParams.get(1).value = preset.hue;
                    colorParams.get(2).value = preset.saturation;
                    colorParams.get(3).value = preset.value;
                }

                // Colors are saved and kcal parameters applied as two separate calls.
                SensorFlags.saveScreenColors(context);
                SensorFlags.applyKcalParams(context);

                ((TextView) root.findViewById(R.id.tvColorPreset)).setText(preset.presetName);
                ((NestedListView) root.findViewById(R.id.nestedListColors)).refresh();
                if (toastsEnabled)
                    Toast.makeText(
                            context,
                            "Color preset " + preset.presetName + " applied",
                            Toast.LENGTH_SHORT
                    ).show();
            } else if (id == R.id.layoutTcp) {
                ((TextView) root.findViewById(R.id.tvTcp)).setText(value);
                // The row label is updated before the write, so it shows the chosen value either
                // way.
                SensorFlags.setTcpCongestion(getActivity(), value);
                if (toastsEnabled)
                    Toast.makeText(getActivity(), getString(R.string.toastTcp), Toast.LENGTH_SHORT).show();
            } else if (id == R.id.layoutVibration) {
                ((TextView) root.findViewById(R.id.tvVibration)).setText(value);
                SensorFlags.setVibration(getActivity(), value, true);
                if (toastsEnabled)
                    Toast.makeText(getActivity(), "Vibration applied", Toast.LENGTH_SHORT).show();
            } else if (id == R.id.layoutGpuMax) {
                // The raw value is written; only the label goes through the formatter.
                SensorFlags.setGpuMax(getActivity(), value);
                ((TextView) root.findViewById(R.id.tvGpuMax)).setText(gpuFormatter.format(value));
                if (toastsEnabled)
                    Toast.makeText(getActivity(), getString(R.string.toastGpuMax), Toast.LENGTH_SHORT).show();
            } else if (id == R.id.layoutGpuGovernor) {
                SensorFlags.setGpuGovernor(getActivity(), value);
                ((TextView) root.findViewById(R.id.tvGpuGovernor)).setText(value);
                if (toastsEnabled)
                    Toast.makeText(getActivity(), getString(R.string.toastGpuGov), Toast.LENGTH_SHORT).show();
            } else if (id == R.id.layoutAdbPort) {
                // The new port takes effect by replaying the switch state. If ADB is on, it is
                // re-enabled with this port and the notification is updated; if off, only the
                // description changes. The port is then saved to preferences for the next
                // onCreateView.
                adbPort = value;

                Switch adb = (Switch) getView().findViewById(R.id.switchAdb);

                onCheckedChanged(adb, adb.isChecked());
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putString(getString(R.string.adbPort), adbPort)
                        .apply();
            }

            // The ADB port id is not listed, so a port change does not refresh the power tab.
            switch (id) {
                case R.id.layoutTcp:
                case R.id.layoutVibration:
                case R.id.layoutGpuMax:
                case R.id.layoutGpuGovernor:
                case R.id.layoutPresets:
                case R.id.layoutColorPresets:
                    ((MainActivity) getActivity()).refreshPowerTab();
                    break;
            }
        }
    }

    /**
     * Returns the index of the first preset whose comma-separated values equal the leading current
     * minfrees, or -1. Fewer than six minfrees always give -1. The Integer from the list is
     * unboxed, so the comparison is numeric. Example: preset "18,23,27,32,55,80" matches minfrees
     * 18,23,27,32,55,80; one differing value ends the inner loop and the next preset is tried.
     */
    private int findMinfreePreset() {
        if (SensorFlags.getMinfrees().size() < 6) return -1;
        for (int i = 0; i < SensorFlags.minfreePresets.length; i++) {
            String[] minfrees = SensorFlags.minfreePresets[i].split(",");
            boolean match = true;

            for (int j = 0; match && j < minfrees.length; j++)
                match &=
                        SensorFlags.getMinfrees().get(j) == Integer.parseInt(minfrees[j]);

            if (match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first preset whose rgb string equals the first three screen colors joined by
     * single spaces and whose contrast, hue, saturation and value equal the four kcal values in
     * order. Returns -1 when there are not exactly four parameters, when nothing matches, or when
     * any lookup throws. Example: colors 256, 256, 256 become "256 256 256".
     */
    private int findColorPreset() {
        try {
            ArrayList<ColorPreset> presets = SensorFlags.getColorPresets(getContext());
            ArrayList<Integer> colors = SensorFlags.getScreenColors();
            ArrayList<Parameter> params = SensorFlags.getKcalParams();

            if (params.size() != 4) {
                return -1;
            }
            for (int i = 0; i < presets.size(); i++) {
                ColorPreset preset = presets.get(i);

                // The colors are rebuilt as a string to compare against the preset's stored rgb
                // text; an extra space or other formatting would not match.
                if ((colors.get(0) + " " + colors.get(1) + " " + colors.get(2)).equals(preset.rgb)) {
                    String[] paramValues = new String[]{
                            preset.contrast,
                            preset.hue,
                            preset.saturation,
                            preset.value
                    };
                    boolean match = true;

                    for (int j = 0; j < paramValues.length && match; j++) {
                        match &= paramValues[j].equals(params.get(j).value);
                    }

                    if (match) {
                        return i;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Registers ids with ThemeColors: div gets the theme background, and headers, help labels, the
     * unlocker label and the tcp and vibration values are excluded from generic text coloring.
     * When the view exists it also sets the preset card backgrounds, lock icons and header colors.
     */
    @Override
    public void applyThemeToViews(boolean darkTheme, ThemeColors colors) {
        this.darkTheme = darkTheme;

        colors.addBackgroundId(R.id.div);

        colors.addExcludedId(R.id.tvTcp);
        colors.addExcludedId(R.id.tvVibration);
        colors.addExcludedId(R.id.tvMiscHeader);
        colors.addExcludedId(R.id.tvMinfreeHeader);
        colors.addExcludedId(R.id.tvColorHeader);
        colors.addExcludedId(R.id.tvGpuHeader);
        colors.addExcludedId(R.id.tvSoundHeader);
        colors.addExcludedId(R.id.tvUnlockerLabel);

        for (int viewId : helpIconIds) {
            colors.addExcludedId(viewId);
        }

        View root = getView();

        if (root != null) {
            for (int layoutId : presetLayoutIds) {
                ViewGroup layoutHeader = (ViewGroup) root.findViewById(layoutId);

                // Only the card's first child gets the dark or light rectangle background.
                layoutHeader.getChildAt(0).setBackgroundResource(darkTheme ?
                        R.drawable.btn_rect_dark_bg : R.drawable.btn_rect_bg);
            }
            // Lock icons are only shown while the extra features are locked
            try {
                UiUtils.readCpuInfo(getActivity());
            } catch (Exception ex) {
                for (int lockId : lockIconIds) {
                    ImageView img = (ImageView) root.findViewById(lockId);

                    img.setImageDrawable(getResources().getDrawable(
                            darkTheme ? R.drawable.ic_lock_white_48dp : R.drawable.ic_lock_black_48dp
                    ));
                }
            }
        }

        // Headers use the primary color in dark theme and the status bar color in light theme.
        int headerTextColor = getResources().getColor(
                darkTheme ? R.color.primaryColor : R.color.statusBarColor
        );

        for (int titleId : new int[]{R.id.tvMiscHeader,
                                     R.id.tvMinfreeHeader,
                                     R.id.tvColorHeader,
                                     R.id.tvGpuHeader,
                                     R.id.tvSoundHeader,
                                     R.id.tvUnlockerLabel
        }) {
            if (root != null)
                ((TextView) root.findViewById(titleId)).setTextColor(headerTextColor);
        }
    }

    /**
     * TextViews get the theme text color. Other views get the background color only if they were
     * registered with addBackgroundId, such as div.
     */
    @Override
    public void applyThemeToView(boolean darkTheme, View view, ThemeColors colors) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            textView.setTextColor(darkTheme ? colors.darkTextColor : colors.lightTextColor);
        } else if (colors.isBackgroundView(view.getId())) {
            view.setBackgroundColor(darkTheme ? colors.darkBackgroundColor : colors.lightBackgroundColor);
        }
    }

    /**
     * Redraws every section from current SensorFlags values without recreating rows. The sound
     * switches lose their listener before setChecked, so the programmatic change is not written
     * back. The listener is re-attached only with root.
     */
    @Override
    public void refresh() {
        View root = getView();

        if (root != null) {
            if (gpuMaxAvailable) {
                ((TextView) root.findViewById(R.id.tvGpuMax)).setText(
                        gpuFormatter.format("" + SensorFlags.getGpuMax()));
            }
            if (gpuGovernorAvailable) {
                ((TextView) root.findViewById(R.id.tvGpuGovernor)).setText(
                        SensorFlags.getGpuGovernor());
            }
            // Skipped while locked, since minfreePresetLabels and the minfree rows are set up only
            // in the unlocked state.
            if (SensorFlags.getMinfrees() != null && !featureLocked) {
                ((NestedListView) root.findViewById(R.id.nestedListMinfree)).refresh();
                int preset = findMinfreePreset();
                TextView tvPreset = (TextView) root.findViewById(R.id.tvPreset);

                tvPreset.setText(preset == -1
                        ? getString(R.string.labelCustomPreset) : minfreePresetLabels[preset]);
            }
            if (SensorFlags.getScreenColors() != null) {
                ((NestedListView) root.findViewById(R.id.nestedListColors)).refresh();

                // Uses the same preset lookup and "Custom" fallback as setupColorSection.
                int preset = findColorPreset();
                TextView tvPreset = (TextView) root.findViewById(R.id.tvColorPreset);

                if (preset != -1) {
                    ArrayList<ColorPreset> presets = SensorFlags.getColorPresets(getContext());

                    tvPreset.setText(presets.get(preset).presetName);
                } else {
                    tvPreset.setText("Custom");
                }
            }
            if (SensorFlags.getTcpCongestionList() != null) {
                ((TextView) root.findViewById(R.id.tvTcp)).setText(SensorFlags.getTcpCongestion());
            }
            if (SensorFlags.getVibStrength() != -1) {
                ((TextView) root.findViewById(R.id.tvVibration)).setText("" + SensorFlags.getVibStrength());
            }
            if (SensorFlags.getSoundParams() != null) {
                ((NestedListView) root.findViewById(R.id.nestedListSound)).refresh();
            }
            // State 3 marks the switch as hidden at setup, so it is left untouched.
            if (SensorFlags.getSoundControlState() != 3) {
                Switch switchSound = (Switch) root.findViewById(R.id.switchSoundControl);

                switchSound.setOnCheckedChangeListener(null);
                switchSound.setChecked(SensorFlags.getSoundControlState() == 1);
                if (RootKernelInfo.hasRoot)
                    switchSound.setOnCheckedChangeListener(this);
            }
            if (SensorFlags.getHighPerfSoundState() != 3) {
                Switch switchHighPerf = (Switch) root.findViewById(R.id.switchHighPerfSound);

                switchHighPerf.setOnCheckedChangeListener(null);
                switchHighPerf.setChecked(SensorFlags.getHighPerfSoundState() == 1);
                if (RootKernelInfo.hasRoot)
                    switchHighPerf.setOnCheckedChangeListener(this);
            }
        }
    }

    // Rows past the RGB values address the color parameters
    private class ColorCallbacks implements VoltageController.VoltageCallbacks {
        @Override
        public void showDialog(InputSeekDialog dialog) {
            dialog.show(getFragmentManager(), null);
        }

        /**
         * Positions below the screen color count read a color; higher positions read a kcal
         * parameter parsed from its string. With 3 colors, position 4 reads kcal parameter 1.
         */
        @Override
        public int getValueAt(int position) {
            boolean isParam = position >= SensorFlags.getScreenColors().size();

            if (isParam) {
                int paramIndex = position - SensorFlags.getScreenColors().size();

                return Integer.parseInt(SensorFlags.getKcalParams().get(paramIndex).value);
            } else {
                return SensorFlags.getScreenColors().get(position);
            }
        }

        /**
         * Writes to the slot getValueAt read from. A color change saves all screen colors, and a
         * parameter change applies all kcal parameters.
         */
        @Override
        public void onValueSaved(int value, int position) {
            boolean isParam = position >= SensorFlags.getScreenColors().size();

            if (isParam) {
                int paramIndex = position - SensorFlags.getScreenColors().size();

                SensorFlags.getKcalParams().get(paramIndex).value = String.valueOf(value);
                SensorFlags.applyKcalParams(getContext());
            } else {
                SensorFlags.getScreenColors().set(position, value);
                SensorFlags.saveScreenColors(getContext());
            }
            if (toastsEnabled)
                Toast.makeText(getActivity(), getString(R.string.toastColors), Toast.LENGTH_SHORT).show();
        }

        /**
         * RGB rows use the range 0 to 256 and the label at their position. Parameter rows take
         * their range and label from SensorFlags for that parameter.
         */
        @Override
        public VoltageController.VoltageTag createTag(View row, int position, VoltageController.VoltageTag tag) {
            boolean isParam = position >= SensorFlags.getScreenColors().size();
            int rangeMin = 0;
            int rangeMax = 256;
            String label;

            if (isParam) {
                int paramIndex = position - SensorFlags.getScreenColors().size();
                Parameter param = SensorFlags.getKcalParams().get(paramIndex);
                int[] minMax = SensorFlags.getKcalRange(param);
                rangeMin = minMax[0];
                rangeMax = minMax[1];
                label = SensorFlags.getKcalControlLabel(param);
            } else {
                label = colorLabels[position];
            }
            return tag.setRange(label, rangeMin, rangeMax);
        }

        @Override
        public String formatValue(int value) {
            return String.valueOf(value);
        }
    }

    private class MinfreeCallbacks implements VoltageController.VoltageCallbacks {
        /**
         * Adds the MB unit to the dialog's arguments before showing it, so those arguments must
         * already be set.
         */
        @Override
        public void showDialog(InputSeekDialog dialog) {
            dialog.getArguments().putString("id_units", getString(R.string.labelMb));
            dialog.show(getFragmentManager(), null);
        }

        @Override
        public int getValueAt(int position) {
            return SensorFlags.getMinfrees().get(position);
        }

        @Override
        public void onValueSaved(int value, int position) {
            // Changes the shared minfree list in place, then persists all values.
            SensorFlags.getMinfrees().set(position, value);
            SensorFlags.saveMinfrees(getContext());
            if (toastsEnabled)
                Toast.makeText(getActivity(), getString(R.string.toastMinfrees), Toast.LENGTH_SHORT).show();
        }

        @Override
        public VoltageController.VoltageTag createTag(View row, int position, VoltageController.VoltageTag tag) {
            // Every minfree row allows 1 up to minfreeMax.
            return tag.setRange(minfreeLabels[position],
                    1,
                    minfreeMax
            );
        }

        @Override
        public String formatValue(int value) {
            // 55 becomes "55 " followed by the MB label.
            return value + " " + getString(R.string.labelMb);
        }
    }

    private class SoundCallbacks implements VoltageController.VoltageCallbacks {
        @Override
        public void showDialog(InputSeekDialog dialog) {
            // Sets the id_show_pm flag in the dialog's arguments before showing it.
            dialog.getArguments().putBoolean("id_show_pm", true);
            dialog.show(getFragmentManager(), null);
        }

        @Override
        public int getValueAt(int position) {
            // Sound parameter values are stored as strings and parsed here, so each must hold an
            // integer.
            return Integer.parseInt(SensorFlags.getSoundParams().get(position).value);
        }

        @Override
        public void onValueSaved(int value, int position) {
            // Stores the new value as a string on the shared parameter, then applies all sound
            // parameters together.
            SensorFlags.getSoundParams().get(position).value = String.valueOf(value);
            SensorFlags.applySoundParams(getContext());
            if (toastsEnabled)
                Toast.makeText(getContext(), "Sound parameters applied", Toast.LENGTH_SHORT).show();
        }

        @Override
        public VoltageController.VoltageTag createTag(View row, int position, VoltageController.VoltageTag tag) {
            Parameter param = SensorFlags.getSoundParams().get(position);
            // Limits and label come from SensorFlags per parameter, so rows can have different
            // ranges.
            int[] minMax = SensorFlags.getSoundControlLimits(param);
            String label = SensorFlags.getSoundControlLabel(param);

            return tag.setRange(label, minMax[0], minMax[1]);
        }

        @Override
        public String formatValue(int value) {
            StringBuilder sb = new StringBuilder();

            // Non-negative values get a plus sign: 3 shows as "+3", 0 as "+0", and -2 as "-2".
            if (value >= 0)
                sb.append("+");
            sb.append(value);
            return sb.toString();
        }
    }
}
