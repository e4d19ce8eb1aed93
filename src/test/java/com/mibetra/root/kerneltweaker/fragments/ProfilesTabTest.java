/*
 * Walks the Profiles tab (tab 5) through the round trip a device makes: the tab starts
 * ProfileCreatorActivity or ProfileManageActivity, the test builds that activity from the
 * requested intent, drives it, and feeds its result back to the tab's activity. Requests and
 * results pass through a Parcel, so anything that does not survive parcelling fails here. Profiles
 * are checked in three places: the names shown in the nested list, what Profile.getSavedBackups
 * reads back, and the kernel files after an apply. Further tests cover rename, reorder, delete,
 * export to and import from external storage, the storage permission answers, and the lock for
 * unpaid users.
 */
package com.mibetra.root.kerneltweaker.fragments;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static com.mibetra.root.kerneltweaker.MainScreen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Activities.ProfileCreatorActivity;
import com.mibetra.root.kerneltweaker.Activities.ProfileManageActivity;
import com.mibetra.root.kerneltweaker.DeviceStandIn;
import com.mibetra.root.kerneltweaker.MainScreen;
import com.mibetra.root.kerneltweaker.Objects.KernelSetting;
import com.mibetra.root.kerneltweaker.Objects.Profile;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;
import com.mibetra.root.kerneltweaker.tuning.IoTuner;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Profiles tab (jobs 41-48): the fragment, its creator and manager activities, export and import. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTabTest {
    /**
     * Files the apply test compares; the profile saved their values when it was created, and
     * applying it must put them back.
     */
    private static final String GOVERNOR = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
    private static final String SWAPPINESS = "/proc/sys/vm/swappiness";

    private MainScreen s;

    /**
     * Installs the unlocker before starting, so the tab opens in its paid state; the new screen is
     * kept in s and also returned.
     */
    private MainScreen startPro() throws Exception {
        MainScreen.installUnlocker();
        return s = MainScreen.start();
    }

    /* An intent as the system hands it over: through a Parcel */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Writes the intent, rewinds to position 0 so that reading starts at the beginning, and
        // builds a new Intent from the bytes.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /* Starts the activity the tab asked for, lets the test drive it, then hands its result back to the tab */
    private <T extends Activity> T startedFor(Class<T> type) {
        // The intent the tab last started; setup() then takes the new activity through create,
        // start and resume.
        Intent request = shadowOf(s.activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, parcelled(request)).setup().get();
    }

    private void returnResult(Activity started) {
        ShadowActivity shadow = shadowOf(started);
        // The activity must have finished itself before its result counts.
        assertTrue(started.isFinishing());
        // The original request, the result code and the parcelled result intent reach the tab's
        // activity as an activity result.
        shadowOf(s.activity).receiveResult(started.getIntent(), shadow.getResultCode(), parcelled(shadow.getResultIntent()));
        s.idle();
    }

    /* fabNew, with the current kernel values of every setting, named by the creator */
    private void createProfile() {
        s.click(5, R.id.fabNew);
        ProfileCreatorActivity creator = startedFor(ProfileCreatorActivity.class);
        // Show-all fills the settings list; without it the creator shows its empty view and Next
        // is disabled, as the creation test checks.
        creator.findViewById(R.id.switchShowAll).performClick();
        // The first Next opens the naming page with a default such as Profile 1; the second saves
        // the profile and finishes the creator.
        creator.findViewById(R.id.btnNext).performClick();
        creator.findViewById(R.id.btnNext).performClick();
        returnResult(creator);
    }

    private View row(int i) {
        return ((ViewGroup) s.find(5, R.id.nestedListBackups)).getChildAt(i);
    }

    private String names() {
        ViewGroup list = s.find(5, R.id.nestedListBackups);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText()).append(";");
        }
        // Each name ends in a semicolon, so two profiles give Profile 1;Profile 2; and none gives
        // the empty string.
        return b.toString();
    }

    /* Picks an entry of the open list dialog (long-press menu, import list) */
    private void pick(String entry) {
        ListView list = dialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every entry equal to the text and does not fail when none matches; the
            // caller's next assertion shows a miss.
            if (entry.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        s.idle();
    }

    private void longPress(int i, String entry) {
        row(i).performLongClick();
        s.idle();
        pick(entry);
    }

    private void typeName(String name) {
        ((EditText) dialog().findViewById(R.id.editText)).setText(name);
        dialog().findViewById(R.id.btnOk).performClick();
        s.idle();
    }

    private static String message() {
        // Null when the latest dialog is not showing, so a missing message is told apart from a
        // wrong one.
        return dialog().isShowing() ? ((TextView) dialog().findViewById(R.id.tvMessage)).getText().toString() : null;
    }

    /* Ticks a checkbox of the settings list as a finger does */
    private static void tick(View item, int checkBoxId) {
        View box = item.findViewById(checkBoxId);
        box.setPressed(true);
        box.performClick();
    }

    /* The row of the first group's setting with this label */
    private static View child(ExpandableListView list, String label) {
        // The loop has no upper bound: it asks the adapter for child c of group 0 until a label
        // matches, building a fresh view each time because none is passed in to reuse.
        for (int c = 0; ; c++) {
            View item = list.getExpandableListAdapter().getChildView(0, c, false, null, list);
            if (label.equals(((TextView) item.findViewById(R.id.tvLabel)).getText().toString())) return item;
        }
    }

    private String savedLabels() {
        // Every label is wrapped in semicolons, so contains(";timer_rate;") matches only a whole
        // label.
        StringBuilder b = new StringBuilder(";");
        for (KernelSetting setting : Profile.getSavedBackups(s.activity).get(0).getSettings()) b.append(setting.label).append(";");
        return b.toString();
    }

    private void restart() throws Exception {
        // Finishing the activity and starting a new MainScreen makes the list load again from what
        // was saved.
        s.activity.finish();
        s = MainScreen.start();
    }

    @Test
    public void lockedForAnUnpaidUser() throws Exception {
        s = MainScreen.start();
        assertTrue(s.find(5, R.id.imgProfileLock).isShown());
        s.click(5, R.id.fabNew);
        assertNull(shadowOf(s.activity).getNextStartedActivity());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void createProfileFromTheCurrentSettings() throws Exception {
        startPro();
        s.click(5, R.id.fabNew);
        ProfileCreatorActivity creator = startedFor(ProfileCreatorActivity.class);
        assertTrue(creator.findViewById(R.id.tvEmpty).isShown());
        assertFalse(creator.findViewById(R.id.btnNext).isEnabled());
        creator.findViewById(R.id.switchShowAll).performClick();
        creator.findViewById(R.id.btnNext).performClick();
        assertEquals("Profile 1", ((EditText) creator.findViewById(R.id.editName)).getText().toString());
        creator.findViewById(R.id.btnNext).performClick();
        returnResult(creator);

        assertEquals("Profile 1;", names());
        assertTrue(row(0).findViewById(R.id.tvActive).isShown());
        assertEquals("Profile 1", Profile.getSavedBackups(s.activity).get(0).name);
    }

    @Test
    public void creatorRefusesAnEmptySelection() throws Exception {
        // The creator is built without a MainScreen here, so the device files are loaded directly,
        // with no overlay.
        DeviceStandIn.load(null);
        // The creator takes the existing profiles from the profiles extra; an empty list means
        // there are none.
        Intent intent = new Intent().putParcelableArrayListExtra("profiles", new ArrayList<Profile>());
        ProfileCreatorActivity creator = Robolectric.buildActivity(ProfileCreatorActivity.class, intent).setup().get();
        creator.findViewById(R.id.switchShowAll).performClick();
        ExpandableListView list = creator.findViewById(R.id.listView);
        // Ticking every group header clears each whole group, so Next must refuse and the creator
        // must stay open.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            tick(list.getExpandableListAdapter().getGroupView(g, true, null, list), R.id.cbHeader);
        }
        creator.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("No settings selected to create profile.", message());
        assertFalse(creator.isFinishing());
    }

    @Test
    public void applyAllOrSelectedSettings() throws Exception {
        startPro();
        createProfile();
        // Moves the kernel away from the values the profile saved, interactive and 60.
        CpuTuner.setGovernor(s.activity, "ondemand");
        IoTuner.setSwappiness(s.activity, "40");
        // Manager: Apply Settings ticks all, untick Cpu, Apply Selected
        row(0).performClick();
        ProfileManageActivity manager = startedFor(ProfileManageActivity.class);
        manager.findViewById(R.id.btnApplySettings).performClick();
        ExpandableListView list = manager.findViewById(R.id.listView);
        // Unticking group 0 drops the CPU settings, so the second press applies the rest: the
        // governor stays ondemand while swappiness returns to 60.
        tick(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.cbHeader);
        manager.findViewById(R.id.btnApplySettings).performClick();
        returnResult(manager);
        assertEquals("ondemand", read(GOVERNOR));
        assertEquals("60", read(SWAPPINESS));
        assertEquals("Profile Profile 1 applied",
                ((TextView) s.activity.findViewById(R.id.layoutSettingsStatus).findViewById(R.id.tvStatus)).getText());

        // Apply from the long-press menu applies every setting, so the governor goes back as well.
        longPress(0, "Apply");
        assertEquals("interactive", read(GOVERNOR));
        createProfile();   // reads back the prefs the apply wrote: its on/off settings must stay booleans
        assertEquals("Profile 1;Profile 2;", names());

        // Without root the apply is refused with a message.
        RootKernelInfo.hasRoot = false;
        longPress(0, "Apply");
        assertEquals("Root access is required to apply profiles.", message());
    }

    @Test
    public void manageRemovesSettingsAndKeepsTheEdits() throws Exception {
        startPro();
        createProfile();
        int settings = Profile.getSavedBackups(s.activity).get(0).getSettings().size();
        row(0).performClick();
        ProfileManageActivity manager = startedFor(ProfileManageActivity.class);
        shadowOf(manager).clickMenuItem(R.id.menuEditProfile);
        ExpandableListView list = manager.findViewById(R.id.listView);
        tick(child(list, "timer_rate"), R.id.cbLabel);   // above_hispeed_delay has the same key and value
        // Delete removes the ticked setting, and rename sets both the profile name and the
        // manager's title.
        shadowOf(manager).clickMenuItem(R.id.menuDelete);
        shadowOf(manager).clickMenuItem(R.id.menuRename);
        typeName("Night");
        assertEquals("Night", manager.getTitle().toString());
        manager.findViewById(R.id.btnDone).performClick();   // leaves edit mode
        manager.findViewById(R.id.btnDone).performClick();   // closes with result 2
        returnResult(manager);

        restart();
        assertEquals("Night;", names());
        // After the restart the saved profile has one setting fewer, and the label checks show
        // that removal follows the ticked row rather than its key and value.
        assertEquals(settings - 1, Profile.getSavedBackups(s.activity).get(0).getSettings().size());
        assertFalse(savedLabels().contains(";timer_rate;"));
        assertTrue(savedLabels().contains(";above_hispeed_delay;"));
    }

    @Test
    public void renameAndReorderAreKept() throws Exception {
        startPro();
        createProfile();
        createProfile();
        assertEquals("Profile 1;Profile 2;", names());
        longPress(0, "Rename");
        // A name already in use is refused with a message and leaves the name as it was.
        typeName("Profile 2");
        assertEquals("Profile name already exists.", message());
        longPress(0, "Rename");
        typeName("Night");
        // Move to Bottom puts Night after Profile 2, and the restart shows that the order was
        // saved.
        longPress(0, "Move to Bottom");
        assertEquals("Profile 2;Night;", names());

        restart();
        assertEquals("Profile 2;Night;", names());
    }

    @Test
    public void exportDeleteAndImportBack() throws Exception {
        startPro();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        createProfile();
        longPress(0, "Export");
        // Export asks for READ_EXTERNAL_STORAGE; the test grants it and delivers the granted
        // result to the activity itself.
        ShadowActivity.PermissionsRequest request = shadowOf(s.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(s.activity.getApplication()).grantPermissions(request.requestedPermissions);
        s.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);   // the tab answers 100 ms later
        // The profile is written as a file named after it, inside the KernelToolkit folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "KernelToolkit/Profile 1").isFile());
        dialog().findViewById(R.id.btn1).performClick();   // the hint's "Do not show again"
        assertEquals("false", MainScreen.pref(s.activity, R.string.exportHint));

        longPress(0, "Delete");
        // btn1 of the confirmation dialog deletes, after which the list and the saved backups are
        // both empty.
        dialog().findViewById(R.id.btn1).performClick();
        s.idle();
        assertEquals("", names());
        assertTrue(Profile.getSavedBackups(s.activity).isEmpty());

        // Import lists the folder's files, and picking one adds it back as the only profile.
        s.click(5, R.id.fabImport);
        pick("Profile 1");
        assertEquals("Profile 1;", names());
        assertEquals(1, Profile.getSavedBackups(s.activity).size());
    }

    @Test
    public void importAsksForStorageThenFindsAnEmptyFolder() throws Exception {
        startPro();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        s.click(5, R.id.fabImport);
        ShadowActivity.PermissionsRequest request = shadowOf(s.activity).getLastRequestedPermission();
        // Denied: once the delayed answer arrives, the tab explains that it needs the permission.
        s.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);   // the tab answers 100 ms later
        assertEquals("The app needs to be granted permission to read external storage to continue.", message());

        // With the permission granted, a second import reads the folder and reports that it holds
        // no profiles.
        shadowOf(s.activity.getApplication()).grantPermissions(request.requestedPermissions);
        s.click(5, R.id.fabImport);
        assertEquals("No profiles were found in the KernelToolkit folder on storage.", message());
    }
}
