/*
 * Checks Profile on the DeviceStandIn files. create gathers settings for the requested categories.
 * apply writes back only the categories it is given. saveBackups and getSavedBackups round-trip a
 * list of profiles. Each value is set through CpuTuner or IoTuner and then changed again, so a
 * file holding the old value after apply shows that the profile wrote it.
 */
package com.mibetra.root.kerneltweaker.Objects;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.load;
import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.IoTuner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * cpu3's governor file; reading a core other than cpu0 shows the governor was written to that
     * core as well.
     */
    private static final String GOVERNOR = "/sys/devices/system/cpu/cpu3/cpufreq/scaling_governor";
    private static final String SWAPPINESS = "/proc/sys/vm/swappiness";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createCollectsSavedSettingsAndApplyWritesTheChosenTypes() throws Exception {
        load(null);
        CpuTuner.setGovernor(context, "ondemand");
        IoTuner.setSwappiness(context, "40");
        // With the first flag false, only the settings the app saved are gathered: the governor
        // and swappiness set just above, two in all. Power and misc end up false even though they
        // were requested, because nothing was saved for them.
        Profile profile = Profile.create(context, "night", false, true, true, true, true);
        assertEquals(2, profile.getSettings().size());
        assertTrue(profile.cpu && profile.io);
        assertFalse(profile.power || profile.misc);

        CpuTuner.setGovernor(context, "interactive");
        IoTuner.setSwappiness(context, "60");
        // Only the second flag is set, so swappiness goes back to 40 while the governor stays at
        // the interactive value set just before.
        profile.apply(context, false, true, false, false);
        assertEquals("40", read(SWAPPINESS));
        assertEquals("interactive", read(GOVERNOR));
        profile.apply(context, true, true, true, true);
        assertEquals("ondemand", read(GOVERNOR));
    }

    @Test
    public void fullProfileTakesTheDevicesValues() throws Exception {
        load(null);
        // With the first flag true, every category takes the device's current values, as the
        // checks below show.
        Profile profile = Profile.create(context, "stock", true, true, true, true, true);
        assertTrue(profile.cpu && profile.io && profile.power && profile.misc);
        assertEquals("interactive", valueOf(profile, R.string.governor));
        assertEquals("cfq", valueOf(profile, R.string.scheduler));
        assertEquals("true", valueOf(profile, R.string.intelliplug));
        assertEquals("450000000", valueOf(profile, R.string.gpuMax));
        assertEquals("msm-adreno-tz", valueOf(profile, R.string.gpuGovernor));
        // Each value is 256 times the matching entry from SensorFlags.getMinfrees in
        // SensorFlagsTest; for example, 18432 = 72 × 256.
        assertEquals("18432,23040,27648,32256,55296,80640", valueOf(profile, R.string.minfrees));
        assertEquals("cubic", valueOf(profile, R.string.tcp));
        assertEquals("25", valueOf(profile, R.string.vibration));
    }

    @Test
    public void profilesSurviveSaveBackupsAndStillApply() throws Exception {
        load(null);
        // A freshly loaded device has no saved profiles, so the list read back later can only come
        // from saveBackups.
        assertTrue(Profile.getSavedBackups(context).isEmpty());
        IoTuner.setSwappiness(context, "40");
        ArrayList<Profile> saved = new ArrayList<>();
        saved.add(Profile.create(context, "night", false, false, true, false, false));
        Profile.saveBackups(context, saved);
        IoTuner.setSwappiness(context, "60");

        ArrayList<Profile> restored = Profile.getSavedBackups(context);
        // The lists compare with Profile's equals, so the restored profile must match the saved
        // one field by field.
        assertEquals(saved, restored);
        assertEquals(1, restored.get(0).getSettings().size());
        // Swappiness was changed to 60 after saving, so reading 40 proves the restored profile
        // applied its own value.
        restored.get(0).apply(context, true, true, true, true);
        assertEquals("40", read(SWAPPINESS));
    }

    /**
     * Finds a setting by its key resource id; returns null when the profile lacks it, which makes
     * the caller's assertEquals fail.
     */
    private static String valueOf(Profile profile, int keyResId) {
        for (KernelSetting setting : profile.getSettings()) {
            if (setting.mKeyResId == keyResId) return setting.value;
        }
        return null;
    }
}
