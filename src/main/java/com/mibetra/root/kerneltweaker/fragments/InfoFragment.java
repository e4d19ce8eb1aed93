/*
 * Shows live device readings (CPU usage, per-core frequency, RAM, GPU clock, battery and CPU
 * temperature, battery current) and a list of time spent in each CPU frequency state. onCreateView
 * binds the views and buttons, and onViewCreated loads the state times and starts a background
 * StatsUpdater thread. That thread reads values each round and posts them to the UI thread,
 * sleeping updateDelay between rounds until isRunning is cleared or it is interrupted. State times
 * can be reset: a baseline (resetTicks, savedTimes) is kept in default SharedPreferences, and
 * bindItem subtracts it from each row.
 */
package com.mibetra.root.kerneltweaker.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Activities.MainActivity;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.SystemMonitor;
import com.mibetra.root.kerneltweaker.Views.CoreView;
import com.mibetra.root.kerneltweaker.Views.NestedListView;
import com.mibetra.root.kerneltweaker.dialog.MessageDialog;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.ScrollSectionTracker;
import com.mibetra.root.kerneltweaker.SensorFlags;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the theme target for MainActivity, the row binder for the CPU state list and the
 * listener that turns scroll sections into the activity title.
 */
public class InfoFragment extends Fragment
        implements MainActivity.ThemeApplier, NestedListView.ItemBinder,
        ScrollSectionTracker.OnSectionChangedListener {
    /**
     * Loop condition of StatsUpdater; startUpdates sets it and stopUpdates clears it.
     */
    private boolean isRunning;
    private SystemMonitor cpuMonitor;
    private ActivityManager activityManager;
    private TextView tvCpuTemp;
    private TextView tvRamUsed;
    private TextView tvRamFree;
    private TextView tvBatteryTemp;
    private TextView tvBatteryRate;
    private TextView tvBatteryRateLabel;
    private TextView tvGpuFreq;
    private ProgressBar barCpuTemp;
    private ProgressBar barRam;
    private ProgressBar barBatteryTemp;
    private ProgressBar barBatteryRate;
    /**
     * One view per displayed core, filled in bindViews from the inflated stub; its length is
     * capped by the stub size, not always the core count.
     */
    private CoreView[] coreViews;
    private ProgressBar barGpuFreq;
    private TextView tvCpuUsage;
    private ProgressBar barCpuUsage;
    private Thread updateThread;
    private boolean hideUnusedStates;
    /**
     * Milliseconds passed to Thread.sleep between update rounds; it is read on every round, so
     * setUpdateDelay takes effect after the current sleep.
     */
    private int updateDelay;
    private ScrollSectionTracker sectionTracker;

    /**
     * Total returned by getTimeInState at the last refresh; used as the denominator for each row's
     * share.
     */
    private long totalTicks;
    /**
     * Total at the last reset, or 0 when no baseline is stored.
     */
    private long resetTicks;
    /**
     * Wall-clock seconds at the last refresh, so getElapsedText can add time passed since then.
     */
    private long startSeconds;
    /**
     * Label and time per frequency state, refilled by getTimeInState; list row positions index
     * into it.
     */
    private ArrayList<Pair<String, Long>> freqTimes = new ArrayList<>();
    /**
     * Same order as freqTimes, so position i in one matches position i in the other.
     */
    private ArrayList<Long> savedTimes; // state times saved at the last reset

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View layout = inflater.inflate(R.layout.fragment_info, container, false);

        // bindViews also creates cpuMonitor and reads updateDelay, which onDestroy and
        // StatsUpdater later depend on.
        bindViews(layout);
        bindButtons(layout);

        String appName = getString(R.string.app_name);

        // Title changes come back through onSectionChanged; the titles array has one more entry
        // than the header ids.
        sectionTracker = new ScrollSectionTracker((ScrollView) layout.findViewById(R.id.scrollView),
                new int[]{R.id.layoutCoreHeader,
                        R.id.layoutCpuStatesHeader},
                new String[]{appName, appName, getString(R.string.labelTimeHeader)}, this);

        return layout;
    }


    @Override
    public void onViewCreated(View layout, Bundle savedInstanceState) {

        // Runs here rather than in onCreateView because refreshTimes calls getView(), which only
        // returns the layout once onCreateView has returned.
        refreshTimes();

        startUpdates();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared and the thread interrupted before the monitor is closed.
        stopUpdates();
        cpuMonitor.close();
        sectionTracker.stopTracking();
    }

    // Bind UI views
    public void bindViews(View layout) {
        // Falls back to the integer resource when no delay has been saved.
        updateDelay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(getString(R.string.update_delay),
                getResources().getInteger(R.integer.updateDelay));

        activityManager = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE));

        cpuMonitor = SystemMonitor.create();

        tvCpuUsage = (TextView) layout.findViewById(R.id.tvCpuUsage);
        barCpuUsage = (ProgressBar) layout.findViewById(R.id.progBarCpuUsage);

        tvRamUsed = (TextView) layout.findViewById(R.id.tvRamUsed);
        tvRamFree = (TextView) layout.findViewById(R.id.tvRamFree);
        barRam = (ProgressBar) layout.findViewById(R.id.progBarRam);
        tvGpuFreq = (TextView) layout.findViewById(R.id.tvGpuFreq);
        barGpuFreq = (ProgressBar) layout.findViewById(R.id.progBarGpuFreq);
        tvBatteryTemp = (TextView) layout.findViewById(R.id.tvBatteryTemp);
        barBatteryTemp = (ProgressBar) layout.findViewById(R.id.progBarBatteryTemp);

        tvCpuTemp = (TextView) layout.findViewById(R.id.tvCpuTemp);
        barCpuTemp = (ProgressBar) layout.findViewById(R.id.progBarCpuTemp);

        tvBatteryRateLabel = (TextView) layout.findViewById(R.id.tvBatteryRateLabel);
        tvBatteryRate = (TextView) layout.findViewById(R.id.tvBatteryRate);
        barBatteryRate = (ProgressBar) layout.findViewById(R.id.progBarBatteryRate);

        // core views
        int cores = CpuTuner.getCpuCount();
        // The stub choice is read back in the switch below, so only the four layouts used here are
        // handled there.
        ViewStub coresStub = (ViewStub) layout.findViewById(R.id.viewStubCores);

        // set stub based on number of cores
        if (cores < 4)
            coresStub.setLayoutResource(R.layout.stub_2cores);
        else if (cores < 6)
            coresStub.setLayoutResource(R.layout.stub_4cores);
        else if (cores < 8)
            coresStub.setLayoutResource(R.layout.stub_6cores);
        else
            coresStub.setLayoutResource(R.layout.stub_8cores);

        // inflate stub
        ViewGroup coreGroup = (ViewGroup) coresStub.inflate();

        // find children
        switch (coresStub.getLayoutResource()) {
            case R.layout.stub_2cores: // 1-2
                // No break, so this case falls through into the shared child loop below.
                coreViews = new CoreView[(cores > 2) ? 2 : cores];
            case R.layout.stub_4cores: // 3-4
                // The null check keeps the array already sized by the 2-core case.
                if (coreViews == null)
                    coreViews = new CoreView[(cores > 4) ? 4 : cores];
                for (int i = 0; i < coreViews.length; i++)
                    coreViews[i] = (CoreView) coreGroup.getChildAt(i);
                break;
            // Reached for 6 or 7 cores, so the array always has 6 slots here.
            case R.layout.stub_6cores:
                if (coreViews == null)
                    coreViews = new CoreView[(cores > 6) ? 6 : cores];

                // The 6-core stub holds two row groups: four cores in the first row and two in the
                // second, stored at indexes 4 and 5.
                for (int i = 0; i < 2; i++) {
                    ViewGroup linearLayout = (ViewGroup) coreGroup.getChildAt(i);
                    if (i == 0) {
                        for (int j = 0; j < 4; j++)
                            coreViews[j] = (CoreView) linearLayout.getChildAt(j);
                    } else {
                        for (int j = 0; j < 2; j++)
                            coreViews[j + 4] = (CoreView) linearLayout.getChildAt(j);
                    }
                }
                break;
            case R.layout.stub_8cores:
                // Reached only for 8 or more cores; two rows of four map to index i*4+j, so row 1,
                // column 2 becomes index 6.
                coreViews = new CoreView[(cores > 8) ? 8 : cores];
                for (int i = 0; i < 2; i++) {
                    ViewGroup linearLayout = (ViewGroup) coreGroup.getChildAt(i);
                    for (int j = 0; j < 4; j++)
                        coreViews[(i * 4) + j] = (CoreView) linearLayout.getChildAt(j);
                }
                break;
        }

        // for long kernel
        final ViewGroup kernelLayout = (ViewGroup) layout.findViewById(R.id.layoutKernel);
        final TextView kernelView = (TextView) layout.findViewById(R.id.tvKernel);
        kernelView.setText(RootKernelInfo.getKernelVersion());

        // Posted so it runs after layout, since getLayout() returns null until the TextView has
        // been laid out.
        kernelLayout.post(new Runnable() {
            @Override
            public void run() {
                Layout textLayout = kernelView.getLayout();
                // A non-zero ellipsis count on the last line means the version text was cut off;
                // only then does tapping the row open the full text.
                if (textLayout != null && textLayout.getEllipsisCount(textLayout.getLineCount() - 1) > 0) {
                    kernelLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showKernelDialog();
                        }
                    });
                }
            }
        });

        // hide unsupported gpu
        if (!SensorFlags.hasGpuClockFile())
            layout.findViewById(R.id.layoutGpuStatus).setVisibility(View.GONE);

        // hide unsupported cpu temperature
        if (!CpuTuner.detectTempFile())
            layout.findViewById(R.id.layoutCpuTemp).setVisibility(View.GONE);

        // check for battery current
        if (!RootKernelInfo.hasBatteryCurrent())
            layout.findViewById(R.id.layoutBatteryRate).setVisibility(View.GONE);
    }

    // Setup button listeners
    public void bindButtons(View rootView) {

        // cpu stats refresh button
        ImageButton refreshCpuStates = (ImageButton) rootView.findViewById(R.id.imgBtnRefresh);
        refreshCpuStates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The y position is captured now, and the scroll is posted so it runs after
                // pending UI work from refreshTimes.
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.refresh));
                refreshTimes();
                // scroll to total time after layout update
                final int statesTop = (int) getView().findViewById(R.id.layoutTotalStates).getY();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) getView().findViewById(R.id.scrollView)).smoothScrollTo(0, statesTop);
                    }
                });
            }
        });


        // reset time
        ImageButton resetButton = (ImageButton) rootView.findViewById(R.id.imgBtnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current counters as the new zero point.
                markReset();
            }
        });
    }


    @Override
    public void bindItem(View rootView, int position, boolean isNew) {
        Pair<String, Long> state = freqTimes.get(position);
        TextView tVTime = (TextView) rootView.findViewById(R.id.tvTime);

        long time = state.second;
        long ticks = totalTicks;

        // Positions beyond the saved list show raw counters, with no baseline subtracted.
        if (savedTimes != null && position < savedTimes.size()) {
            // Example: state 500, saved 200, total 2000, reset 1000 gives time 300 out of 1000
            // ticks.
            time -= savedTimes.get(position);
            ticks -= resetTicks;
        }

        // With the hide option on, a state with no time since the reset is hidden instead of shown
        // at 0%.
        rootView.setVisibility((hideUnusedStates && time == 0) ? View.GONE : View.VISIBLE);

        ((TextView) rootView.findViewById(R.id.tvFreq)).setText(state.first);

        tVTime.setText(formatDuration(time));
        ProgressBar progBarStateTime = (ProgressBar) rootView.findViewById(R.id.progBarTime);

        // Scales the share to the bar's max; with max 1000 the example above gives 300.
        int progress = (int) ((double) time / (double) ticks * (double) progBarStateTime.getMax());
        progBarStateTime.setProgress(progress);

        // Divides by max/100 using integer division, so a max of 1000 turns 300 into 30.0%.
        float percentage = (float) progress / (float) (progBarStateTime.getMax() / 100);
        ((TextView) rootView.findViewById(R.id.tvTimePct)).setText(percentage + "%");
    }

    @Override
    public void onItemClicked(View rootView) {
        // not used
    }

    @Override
    public void onSectionChanged(String section) {
        // Called by the section tracker with the title of the section now at the top.
        getActivity().setTitle(section);
    }


    // background update thread
    private class StatsUpdater implements Runnable {

        private int[] prevCpuStats;
        private int[] prevCpuFreq;

        @Override
        public void run() {


            try {
                // Each core view gets its index and a max frequency: the per-cluster max on
                // clustered CPUs, otherwise the global max. Cluster indexes go straight into
                // coreViews.
                if (CpuTuner.CpuClusters.clustered) {
                    int[] little = CpuTuner.CpuClusters.getSmallCpus();
                    int[] big = CpuTuner.CpuClusters.getBigCpus();
                    for (int i : little)
                        coreViews[i].setup(i, Integer.parseInt(CpuTuner.CpuClusters.getSmallMax()));

                    for (int i : big)
                        coreViews[i].setup(i, Integer.parseInt(CpuTuner.CpuClusters.getBigMax()));
                } else {
                    // init core views
                    for (int i = 0; i < coreViews.length; i++)
                        coreViews[i].setup(i, Integer.parseInt(CpuTuner.getMaxFreq()));
                }

                // Captured once and used for both formatting and posting every round.
                final Activity activity = getActivity();

                // Same checks as in bindViews, made once per thread; the loop skips the sections
                // hidden there.
                final boolean hasGpu = SensorFlags.hasGpuClockFile();
                final boolean hasCpuTemp = CpuTuner.detectTempFile();
                final boolean hasCurrent = RootKernelInfo.hasBatteryCurrent();

                // Strings and the formatter are built once, outside the loop.
                final String mbUsed = getString(R.string.labelMbUsed);
                final String mbFree = getString(R.string.labelMbFree);
                // At most one decimal place, so 365 tenths prints 36.5 and 360 prints 36.
                final DecimalFormat dFormat = new DecimalFormat("#.#");

                // battery charge
                final String batCharging = getString(R.string.labelBatChargeRate);
                final String batDischarging = getString(R.string.labelBatDischargeRate);

                // Exits when isRunning is cleared, or immediately when an interrupt lands during
                // sleep and the catch below ends run().
                while (isRunning) {

                    // Scaled by 100 and cut to an int, so 0.427 becomes 42.
                    final int cpuUsage = (int) (cpuMonitor.getCpuUsage() * 100);

                    final int[] coreFreqs = cpuMonitor.readCoreFrequencies(prevCpuFreq);

                    final int[] mem = cpuMonitor.readMemory(prevCpuStats, activityManager);

                    String gpuFreqTmp = null;
                    int gpuProgressTmp = 0;
                    if (hasGpu) {
                        // gpu frequency
                        gpuProgressTmp = cpuMonitor.getGpuClock();
                        gpuFreqTmp = SensorFlags.formatMhz(activity, gpuProgressTmp + "");
                        // Float division keeps small ratios from truncating to 0; a clock of 300
                        // against a max of 600 gives 50.
                        gpuProgressTmp = (int) ((float) gpuProgressTmp / (float) SensorFlags.getGpuMax() * 100);
                    }

                    int batteryTemp = cpuMonitor.readBatteryTemp(activity);

                    // The reading is in tenths of a degree for display, so 312 prints "31.2° C",
                    // while the bar gets the raw 312.
                    String batteryStr = dFormat.format(batteryTemp / 10f) + "° C";

                    int tempTmp = 0;
                    String tempStrTmp = null;
                    if (hasCpuTemp)
                        tempStrTmp = dFormat.format((tempTmp = cpuMonitor.getAuxTemp()) / 10.0f) + "° C";

                    // battery charge rate
                    String chargeStr = null;
                    String chargeLabel = null;
                    int intChargeMagnitude = 0;
                    if (hasCurrent) {

                        String rawChargeRate = cpuMonitor.getCurrentNow();
                        boolean isCharging = cpuMonitor.isCharging();
                        chargeLabel = isCharging ? batCharging : batDischarging;

                        // While charging, a reading like "-850" is shown as "850 mA" and 850
                        // drives the bar; a reading without the leading minus shows "Analyzing".
                        if (isCharging) {
                            boolean nonNegative = rawChargeRate.charAt(0) != '-';
                            chargeStr = (nonNegative) ? "Analyzing" : rawChargeRate.substring(1) + " mA";
                            try {
                                intChargeMagnitude = Integer.parseInt(rawChargeRate.substring(1));
                            } catch (Exception e) {
                                // this shouldn't be happening
                                Log.e("kerneltoolkit-debug", "crash prevented while parsing charge rate; value=" + rawChargeRate);
                                e.printStackTrace();
                                // A parse failure falls back to an empty bar instead of ending the
                                // thread.
                                intChargeMagnitude = 0;
                            }
                        } else {
                            // While discharging the sign is reversed: "420" shows "420 mA" with
                            // magnitude 420, and a negative reading shows "Analyzing" with
                            // magnitude 0.
                            boolean negative = rawChargeRate.charAt(0) == '-';
                            chargeStr = (negative) ? "Analyzing" : rawChargeRate + " mA";
                            intChargeMagnitude = (negative) ? 0 : Integer.parseInt(rawChargeRate);
                        }
                    }

                    // The anonymous Runnable can only capture final locals, and the temporaries
                    // above are reassigned, so they are copied here.
                    final String gpuFreq = gpuFreqTmp;
                    final int gpuProgress = gpuProgressTmp;
                    final int temp = tempTmp;
                    final String tempStr = tempStrTmp;
                    final String chargeLabelF = chargeLabel;
                    final String chargeStrF = chargeStr;
                    final int icMagF = intChargeMagnitude;


                    // Views are updated only inside this posted runnable, on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // core freqs
                            for (int i = 0; i < coreViews.length; i++)
                                coreViews[i].setFrequency(coreFreqs[i] != -1, coreFreqs[i]);

                            // Ram in mb
                            tvRamUsed.setText(mem[0] + " " + mbUsed);
                            tvRamFree.setText(mem[1] + " " + mbFree);
                            barRam.setProgress(mem[2]);

                            // cpu(us)%
                            tvCpuUsage.setText(cpuUsage + "%");
                            barCpuUsage.setProgress(cpuUsage);

                            if (hasGpu) {
                                tvGpuFreq.setText(gpuFreq);
                                barGpuFreq.setProgress(gpuProgress);
                            }

                            barBatteryTemp.setProgress(batteryTemp);
                            tvBatteryTemp.setText(batteryStr);

                            if (hasCpuTemp) {
                                barCpuTemp.setProgress(temp);
                                tvCpuTemp.setText(tempStr);
                            }

                            if (hasCurrent) {
                                tvBatteryRateLabel.setText(chargeLabelF);
                                tvBatteryRate.setText(chargeStrF);

                                // The bar's max only ever grows to the largest magnitude seen:
                                // after 1500 the max is 1500, and a later 700 fills less than
                                // half.
                                if (barBatteryRate.getMax() < icMagF)
                                    barBatteryRate.setMax(icMagF);
                                barBatteryRate.setProgress(icMagF);
                            }
                        }
                    });

                    // An interrupt from stopUpdates throws here and ends the thread without
                    // waiting out the delay.
                    Thread.sleep(updateDelay);
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * The interrupt wakes a sleeping thread at once instead of after up to updateDelay.
     */
    public void stopUpdates() {
        if (sectionTracker != null)
            sectionTracker.setTracking(false);
        isRunning = false;
        if (updateThread != null)
            updateThread.interrupt();
    }

    /**
     * Each call starts a new thread and replaces the stored reference.
     */
    public void startUpdates() {
        if (sectionTracker != null)
            sectionTracker.setTracking(true);
        isRunning = true;
        updateThread = new Thread(new StatsUpdater());
        updateThread.start();

        View v = getView();
        // Skipped while the fragment has no view, since getView() is null then.
        if (v != null)
            ((NestedListView) v.findViewById(R.id.nestedListCpuStates)).refresh();
    }

    public void setUpdateDelay(int delay) {
        updateDelay = delay;
    }

    public void setHideUnusedStates(boolean hide) {
        // refreshTimes rebinds the rows so their visibility follows the new setting; it reloads
        // the stored preference only when the list has no rows yet.
        hideUnusedStates = hide;

        refreshTimes();
    }

    public String getElapsedText() {
        // Seconds since the last refresh plus the counted total since reset: with total 5000,
        // reset 2000 and a refresh 60 s ago, this gives 3060, shown as "0:51:00".
        return formatDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - startSeconds +
                (totalTicks - resetTicks));
    }

    private void refreshTimes() {
        // Also fills freqTimes, which the list rows read.
        totalTicks = CpuTuner.getTimeInState(getActivity(), freqTimes);
        startSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        NestedListView listTimes = (NestedListView) getView().findViewById(R.id.nestedListCpuStates);
        // With no rows yet, this is the first load: the list is set up and the baseline is read
        // from preferences; afterwards only a refresh is needed.
        if (listTimes.getChildCount() == 0) {
            listTimes.reset();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (prefs.getBoolean(getString(R.string.timeReset), false)) {
                // load time reset values
                resetTicks = prefs.getLong(getString(R.string.timeTotal), 0);

                // A saved total larger than the current one means the counters went backward, e.g.
                // saved 9000 against current 1200, so the baseline is dropped.
                if (resetTicks > totalTicks) {
                    // kernel time reset
                    clearSavedTimes();
                } else {
                    // only try to load when ticks valid
                    String[] stateTimesRaw = prefs.getString(getString(R.string.timeList), null).split(" ");
                    savedTimes = new ArrayList<>(stateTimesRaw.length);
                    for (String time : stateTimesRaw)
                        savedTimes.add(Long.parseLong(time));
                }
            }

            // load prefs
            hideUnusedStates = prefs.getBoolean(getString(R.string.hide_unused_states), getResources().getBoolean(R.bool.hideStates));
            listTimes.setup(R.layout.item_cpu_state, -1, freqTimes.size(), InfoFragment.this);
        } else {
            listTimes.refresh();
        }

        ((TextView) getView().findViewById(R.id.tvTotalTime))
                .setText(getString(R.string.labelSince) + " " + formatDuration(totalTicks - resetTicks));
    }

    /**
     * Drops the baseline both in memory and in preferences; the false flag keeps later refreshes
     * from loading it.
     */
    private void clearSavedTimes() {
        resetTicks = 0;
        savedTimes = null;

        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .remove(getString(R.string.timeList)) // remove unused values
                .remove(getString(R.string.timeTotal))
                .putBoolean(getString(R.string.timeReset), false).apply(); // set flag to invalidate reset time
    }

    public void resetStats() {

        // The baseline is cleared before refreshTimes so the total label shows the full counters.
        clearSavedTimes();

        refreshTimes();
    }

    private void markReset() {
        // Refreshed first so the baseline matches the latest counters.
        refreshTimes();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // save time in state to check if kernel restarted
        resetTicks = totalTicks;
        savedTimes = new ArrayList<>(freqTimes.size());

        StringBuilder savedBuilder = new StringBuilder();
        // Stored space-separated in freqTimes order, e.g. times 120, 0 and 45 become "120 0 45";
        // the last character removed below is the trailing space.
        for (Pair p : freqTimes) {
            savedBuilder.append(p.second).append(" ");
            savedTimes.add((long) p.second);
        }
        savedBuilder.deleteCharAt(savedBuilder.length() - 1);

        editor
                .putBoolean(getString(R.string.timeReset), true)
                .putLong(getString(R.string.timeTotal), totalTicks)
                .putString(getString(R.string.timeList), savedBuilder.toString()).apply();

        ((TextView) getView().findViewById(R.id.tvTotalTime))
                .setText(getString(R.string.labelSince) + " " + formatDuration(0));

        ((NestedListView) getView().findViewById(R.id.nestedListCpuStates)).refresh();
    }

    // formats a long of seconds to day/time form
    public String formatDuration(long elapsedSeconds) {

        // Example: 90061 s gives 1 day, then 1:01:01; 3725 s gives "1:02:05". Hours are not
        // zero-padded.
        StringBuilder timeFormat = new StringBuilder();

        long days = TimeUnit.SECONDS.toDays(elapsedSeconds);
        if (days > 0) {
            timeFormat.append(days).append(" ").append(getString(R.string.labelDay));

            // The plural suffix is "e" under a German locale and the labelSecondAbbr string
            // otherwise.
            if (days > 1) {   // plural
                if (LayoutUtils.isLocale(getActivity(), "de"))
                    timeFormat.append("e");
                else
                    timeFormat.append(getString(R.string.labelSecondAbbr));
            }
            timeFormat.append(" ");

            // Whole days are removed so the hour count stays below 24.
            elapsedSeconds = elapsedSeconds % TimeUnit.DAYS.toSeconds(1);
        }
        long hours = TimeUnit.SECONDS.toHours(elapsedSeconds);
        elapsedSeconds = elapsedSeconds % TimeUnit.HOURS.toSeconds(1);

        timeFormat.append(hours);
        timeFormat.append(':');

        long minutes = TimeUnit.SECONDS.toMinutes(elapsedSeconds);
        elapsedSeconds = elapsedSeconds % TimeUnit.MINUTES.toSeconds(1);

        // always show two digits in minutes/seconds
        timeFormat.append(String.format("%02d", minutes));
        timeFormat.append(':');
        timeFormat.append(String.format("%02d", elapsedSeconds));

        return timeFormat.toString();
    }

    private void showKernelDialog() {
        // Shows the full kernel version, which the row may truncate, with a copy option enabled
        // through the arguments.
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.kernelTitle));
        args.putString("message", RootKernelInfo.getKernelVersion());
        args.putBoolean("show_copy", true);

        MessageDialog kernelDialog = new MessageDialog();
        kernelDialog.setArguments(args);
        kernelDialog.setPositiveButton(getString(R.string.dialogOk), null);
        kernelDialog.show(getFragmentManager(), null);
    }

    @Override
    public void applyThemeToViews(boolean themingEnabled, ThemeColors colors) {

        int[] headers = new int[]{R.id.tvCoreHeader, R.id.tvCpuStatesHeader};
        // Headers use primaryColor when theming is on and statusBarColor otherwise, and their ids
        // are passed to addExcludedId even when there is no view to color.
        int color = getResources().getColor(themingEnabled ? R.color.primaryColor : R.color.statusBarColor);
        View v = getView();
        for (int header : headers) {
            colors.addExcludedId(header);
            if (v != null)
                ((TextView) v.findViewById(header)).setTextColor(color);
        }
    }

    @Override
    public void applyThemeToView(boolean themingEnabled, View view, ThemeColors colors) {
        // The TextView check comes first, so a TextView listed as a background view only gets its
        // text color changed.
        if (view instanceof TextView)
            ((TextView) view).setTextColor(themingEnabled ? colors.darkTextColor : colors.lightTextColor);
        else if (view instanceof CoreView) {
            ((CoreView) view).setTextColor(themingEnabled ? colors.darkTextColor : colors.lightTextColor);
        } else if (colors.isBackgroundView(view.getId())) {
            view.setBackgroundColor(themingEnabled ? colors.darkBackgroundColor : colors.lightBackgroundColor);
        }
    }
}
