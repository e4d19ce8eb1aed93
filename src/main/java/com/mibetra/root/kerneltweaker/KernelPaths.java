/*
 * Holds the constant tables that the tuning code reads: candidate sysfs paths for GPU clock, max
 * clock, frequency list and governor files, color-control keys with ranges, string-resource ids
 * for the wake gesture menus, fast charge levels, vibrator paths with ranges and steps, and
 * sound-control keys, paths, labels and limits. Interface fields are implicitly public static
 * final, so SystemMonitor reaches them unqualified by implementing the interface, but the array
 * elements stay writable. Several tables are parallel and pair rows by position with a sibling
 * table of the same length.
 */
package com.mibetra.root.kerneltweaker;

/**
 * Interface that contains paths and configuration data for
 * the various kernel tuning options
 */
public interface KernelPaths {

    /**
     * Six candidate files for the current GPU clock, in the same device order as gpuMaxClockPaths
     * and gpuAvailableFreqPaths, so one index picks matching entries in all three.
     */
    String[] gpuClockPaths = {
            "/sys/class/kgsl/kgsl-3d0/gpuclk",
            "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpuclk",
            "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk",
            "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/frequency",
            "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/gpuclk",
            "/sys/devices/14ac0000.mali/clock"};

    String[] gpuMaxClockPaths = {
            "/sys/class/kgsl/kgsl-3d0/max_gpuclk",
            "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/max_gpuclk",
            "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/max_gpuclk",
            "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/frequency_limit",
            "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/max_gpuclk",
            "/sys/devices/14ac0000.mali/highspeed_clock"};

    String[] gpuAvailableFreqPaths = {
            "/sys/class/kgsl/kgsl-3d0/gpu_available_frequencies",
            "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpu_available_frequencies",
            "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpu_available_frequencies",
            "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/frequency_list",
            "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/gpu_available_frequencies",
            "/sys/devices/14ac0000.mali/dvfs_table"};

    /**
     * Follows the first five entries of the clock arrays in order and has no entry for the sixth
     * device.
     */
    String[] gpuGovernorPaths = {
            "/sys/class/kgsl/kgsl-3d0/devfreq/governor",
            "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/pwrscale/trustzone/governor",
            "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/devfreq/governor",
            "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/governor",
            "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/pwrscale/trustzone/governor"};

    /**
     * Four entries that do not follow the clock arrays' order (the second entry here is the third
     * device there), so its indexes are not interchangeable with theirs.
     */
    String[] gpuAvailableGovernorPaths = {
            "/sys/class/kgsl/kgsl-3d0/devfreq/available_governors",
            "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/devfreq/available_governors",
            "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/governor_list",
            "/sys/devices/14ac0000.mali/dvfs_governor"};

    String[] gpuGovernorNames = {"performance", "powersave", "ondemand", "simple", "conservative"};



    // Kernel color control
    // -- key / label

    String[][] kcalControls = new String[][]{
        new String[]{"kcal_cont", "Contrast"},
        new String[]{"kcal_hue", "Hue"},
        new String[]{"kcal_sat", "Saturation"},
        new String[]{"kcal_val", "Screen value"}
    };

    /**
     * Parallel to kcalControls: row i gives the lower then the upper bound for control i, e.g. Hue
     * spans 0 to 1536.
     */
    int[][] kcalRanges = new int[][]{
        new int[]{128, 384},
        new int[]{0, 1536},
        new int[]{225, 383},
        new int[]{128, 384}
    };


    // Wake menu options
    int[] wakeMenuSimpleOptions = {R.string.wakeMenuDisabled, R.string.wakeMenuEnabled};
    /**
     * In each option array an entry's position is the menu choice, and the disabled entry sits at
     * position 0 in every one.
     */
    int[] wakeMenuPositionOptions = {R.string.wakeMenuDisabled, R.string.wakeMenuCenter,
            R.string.wakeMenuFull, R.string.wakeMenuBottom, R.string.wakeMenuTop};
    int[] wakeMenuScreenOptions = {R.string.wakeMenuDisabled, R.string.wakeMenuHalfScreen,
            R.string.wakeMenuFullScreen};

    /**
     * Both aliases refer to the same array object as wakeMenuSimpleOptions, so writing an element
     * through any of the three names changes all of them.
     */
    int[] wakeMenuDoubleTapOptions = wakeMenuSimpleOptions;
    int[] wakeMenuSweepToSleepOptions = wakeMenuSimpleOptions;

    int[] wakeMenuSleepOptions = {R.string.wakeMenuDisabled, R.string.wakeMenuWakeSleep, R.string.wakeMenuSleep};


    String[] fastChargeLevels = {"475","700", "900", "1000", "1200"};


    // Vibrator Levels
    String[] vibratorPaths = {"/sys/vibrator/pwmvalue","/sys/class/timed_output/vibrator/amp",
            "/sys/class/timed_output/vibrator/vtg_level",
            "/sys/devices/platform/tspdrv/nforce_timed",
            "/sys/class/timed_output/vibrator/pwm_value",
            "/sys/devices/virtual/timed_output/vibrator/voltage_level",
            "/sys/devices/virtual/timed_output/vibrator/pwm_value_1p"};
    /**
     * Parallel to vibratorPaths, seven rows each; unlike the other range tables, each row puts the
     * larger value first, e.g. the sixth path spans 3100 down to 1200.
     */
    int[][] vibratorRanges = new int[][]{
            new int[]{127,0},
            new int[]{100,0},
            new int[]{35,10},
            new int[]{127,1},
            new int[]{100,0},
            new int[]{3100,1200},
            new int[]{99,53}};
    /**
     * Step per vibrator path in the same order; only the sixth path moves in steps of 100, fitting
     * its 1200 to 3100 span.
     */
    int[] vibratorSteps = new int[]{1,1,1,1,1,100,1};
    /**
     * Seven rows in the same order as soundControlPaths, each giving the lowest then the highest
     * allowed value, e.g. gpl_headphone_pa_gain in the fifth row is limited to -6..6.
     */
    int[][] soundControlLimits = new int[][]{
            new int[]{-30,20},
            new int[]{-30,20},
            new int[]{-30,20},
            new int[]{-30,20},
            new int[]{-6,6},
            new int[]{-20,20},
            new int[]{-20,20}};

    // Sound Control
    // -- key / path
    String[][] soundControlPaths = new String[][]{
        new String[]{"gpl_headphone_gain", "/sys/kernel/sound_control_3/gpl_headphone_gain"},
        new String[]{"gpl_mic_gain", "/sys/kernel/sound_control_3/gpl_mic_gain"},
        new String[]{"gpl_cam_mic_gain", "/sys/kernel/sound_control_3/gpl_cam_mic_gain"},
        new String[]{"gpl_speaker_gain", "/sys/kernel/sound_control_3/gpl_speaker_gain"},
        new String[]{"gpl_headphone_pa_gain", "/sys/kernel/sound_control_3/gpl_headphone_pa_gain"},
        new String[]{"mic_boost", "/sys/devices/virtual/misc/soundcontrol/mic_boost"},
        new String[]{"volume_boost", "/sys/devices/virtual/misc/soundcontrol/volume_boost"}
    };
    /**
     * Repeats the keys of soundControlPaths in the same order, so a key's label and its path share
     * a row index.
     */
    String[][] soundControlLabels = new String[][]{
            new String[]{"gpl_headphone_gain", "Headphone Gain"},
            new String[]{"gpl_mic_gain", "Handset Microphone Gain"},
            new String[]{"gpl_cam_mic_gain", "Cam Microphone Gain"},
            new String[]{"gpl_speaker_gain", "Speaker Gain"},
            new String[]{"gpl_headphone_pa_gain", "Headphone Poweramp Gain"},
            new String[]{"mic_boost", "Mic Boost"},
            new String[]{"volume_boost", "Volume Boost"}
    };


}
