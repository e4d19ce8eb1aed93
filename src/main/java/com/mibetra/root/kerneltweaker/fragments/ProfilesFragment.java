/*
 * Shows the saved kernel-setting profiles as a list, marks the one whose settings all match the
 * device's current values, and lets the user create, apply, rename, reorder, delete, import and
 * export them. The list in profiles is loaded once in onCreateView. Each change then goes through
 * saveProfiles and updateActiveBackup or refreshBackups, so the stored copy, the active marker,
 * the saved selectedBackup preference and the profile widgets stay in step. Creating and managing
 * run in other activities whose results come back through onActivityResult. Import and export use
 * a KernelToolkit folder on external storage and may pause for a storage permission request, which
 * resumes them in onRequestPermissionsResult. If UiUtils.readCpuInfo throws, the fragment stays
 * locked: the list is not loaded and the buttons open the upgrade dialog.
 */
package com.mibetra.root.kerneltweaker.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Activities.MainActivity;
import com.mibetra.root.kerneltweaker.Activities.ProfileCreatorActivity;
import com.mibetra.root.kerneltweaker.Activities.ProfileManageActivity;
import com.mibetra.root.kerneltweaker.Objects.KernelSetting;
import com.mibetra.root.kerneltweaker.Objects.Profile;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.ProfileWidgetProvider;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.Views.NestedListView;
import com.mibetra.root.kerneltweaker.dialog.InputSelectDialog;
import com.mibetra.root.kerneltweaker.dialog.InputTextDialog;
import com.mibetra.root.kerneltweaker.dialog.MessageDialog;
import com.mibetra.root.kerneltweaker.theme.ClassVersionCheckingInputStream;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.UiUtils;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;
import com.melnykov.fab.ScrollDirectionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Serves as the row binder for NestedListView and as the ValueApplier for the import file picker;
 * its apply only reacts to viewId R.id.fabImport.
 */
public class ProfilesFragment extends Fragment
        implements View.OnClickListener, View.OnLongClickListener,
        MainActivity.ToggleListener, MainActivity.ThemeApplier,
        NestedListView.ItemBinder, ValueApplier {

    /**
     * Activity request codes, matched in onActivityResult; they are a separate channel from the
     * permission codes below, so ADD_PROFILE_REQ and REQ_STORAGE sharing the value 1 does not
     * clash.
     */
    public static final int ADD_PROFILE_REQ = 1;
    public static final int MANAGE_PROFILE_REQ = 2;
    /**
     * Permission request codes: REQ_STORAGE resumes importProfile, REQ_EXPORT resumes
     * exportProfile with pendingExport.
     */
    private static final int REQ_STORAGE = 1;
    private static final int REQ_EXPORT = 2;

    /**
     * Help views are hidden or shown by the help toggle and are also excluded from generic
     * theming; lock views get a theme-matched icon in locked mode.
     */
    private static final int[] lockViewIds = {R.id.imgProfileLock};
    private static final int[] helpViewIds = {R.id.tvProfileHelp};

    /**
     * Remembered from applyThemeToViews so later row binds and launched activities use matching
     * colors.
     */
    private boolean darkTheme = false;
    /**
     * Set only in onCreateView when readCpuInfo throws; while true, onHelpToggled leaves the help
     * views untouched.
     */
    private boolean locked = false;
    /**
     * Loaded only when unlocked, so it stays null in locked mode; list order is both the display
     * order and the saved order.
     */
    private ArrayList<Profile> profiles;
    /**
     * Position of the first profile matching the current settings, or -1 when none does.
     */
    private int activeIndex = -1;
    /**
     * Holds the profile to export while the storage permission request is pending.
     */
    private Profile pendingExport;

    // Inflates the profiles screen; when locked, every button opens the unlocker instead
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profiles, container, false);

        // Stays null when unlocked; being non-null is how the rest of this method knows to route
        // every click to the upgrade dialog.
        View.OnClickListener unlocker = null;
        try {
            // Only whether this call throws matters here; a throw switches to locked mode and the
            // help link never gets a click handler.
            UiUtils.readCpuInfo(getActivity());
            v.findViewById(R.id.tvProfileHelp).setOnClickListener(this);
        } catch (Exception e) {
            unlocker = v1 -> {
                UiUtils.showUpgradeDialog(getActivity(), getFragmentManager());
            };
            locked = true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Passes the freshly inflated view because getView() still returns null during
        // onCreateView.
        onHelpToggled(prefs.getBoolean(getString(R.string.helpBtns), getResources().getBoolean(R.bool.help)), v);

        // The flag passed here mirrors unlocker != null, the same state as the locked field.
        updateBackupsView(v, unlocker != null);

        FloatingActionButton fabNew = (FloatingActionButton) v.findViewById(R.id.fabNew);
        FloatingActionButton fabImport = (FloatingActionButton) v.findViewById(R.id.fabImport);

        if (LayoutUtils.preLollipop) {
            LayoutUtils.applyFabPadding(fabNew);
            LayoutUtils.applyFabPadding(fabImport);
        }

        if (unlocker != null) {
            View layout = v.findViewById(R.id.layoutUnlocker);
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(unlocker);
            fabNew.setOnClickListener(unlocker);
            fabImport.setOnClickListener(unlocker);
        } else {
            // Only fabNew is attached to the scroll view; fabImport is shown on scroll down and
            // hidden on scroll up through this listener, so the two buttons move together.
            fabNew.attachToScrollView((ObservableScrollView) v.findViewById(R.id.scrollView), new ScrollDirectionListener() {
                @Override
                public void onScrollDown() {
                    fabImport.show();
                }

                @Override
                public void onScrollUp() {
                    fabImport.hide();
                }
            });

            fabNew.setOnClickListener(this);
            fabImport.setOnClickListener(this);
        }

        return v;
    }

    /**
     * The locked parameter shadows the field. In locked mode only the lock image and help text are
     * changed and the list is never set up, so profiles remains null.
     */
    private void updateBackupsView(View v, boolean locked) {
        if (locked) {
            v.findViewById(R.id.imgProfileLock).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tvProfileHelp).setVisibility(View.GONE);
        } else {
            // Reloads the saved list and runs the one-time migration before anything else reads
            // it.
            profiles = Profile.getSavedBackups(getActivity());
            migrateBackups();

            if (profiles.size() == 0) {
                v.findViewById(R.id.tvNoBackups).setVisibility(View.VISIBLE);
            } else {
                // The active profile is only computed when there is at least one profile to
                // compare.
                updateActiveBackup();
            }

            ((NestedListView) v.findViewById(R.id.nestedListBackups))
                    .setup(R.layout.item_backup, -1, profiles.size(), this);
        }
    }

    /**
     * Re-marks the active profile, saves the current order and rebinds the rows; does nothing when
     * the list is null or empty.
     */
    public void refreshBackups() {
        if (profiles != null && profiles.size() > 0) {
            updateActiveBackup();
            saveProfiles();
            ((NestedListView) getView().findViewById(R.id.nestedListBackups)).refresh();
        }
    }

    /**
     * Finds the first profile whose settings all appear in a snapshot of the device's current
     * values.
     */
    private void updateActiveBackup() {
        if (profiles == null || profiles.size() == 0) {
            return;
        }

        try {
            // Snapshot profile of the current values, used only for comparison and never added to
            // the list.
            Profile current = Profile.create(getActivity(), "tmp", true, true, true, true, true);
            activeIndex = -1;

            // Stops at the first match. Example: with profiles A and B, if one of A's settings is
            // missing from current but all of B's are present, activeIndex ends as 1. A profile
            // with no settings matches at once because the inner loop never runs.
            for (int i = 0; activeIndex == -1 && i < profiles.size(); i++) {
                ArrayList<KernelSetting> settings = profiles.get(i).getSettings();
                boolean found = true;

                for (int j = 0; found && j < settings.size(); j++) {
                    if (!Profile.containsSetting(current, settings.get(j))) {
                        found = false;
                    }
                }

                if (found) {
                    activeIndex = i;
                }
            }

            // Stores the index, including -1, under selectedBackup, then asks the profile widgets
            // to refresh.
            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putInt(getString(R.string.selectedBackup), activeIndex)
                    .apply();

            ProfileWidgetProvider.refreshWidgets(getContext());
        } catch (Exception e) {
            Log.e("kerneltoolkit-debug", "crash prevented during active backup check");
            e.printStackTrace();
        }
    }

    /**
     * This fragment shows nothing that depends on the toast setting, so the toggle has no effect
     * here.
     */
    @Override
    public void onToastsToggled(boolean show) {
    }

    @Override
    public void onHelpToggled(boolean show, View v) {
        // A null v means getView() is used instead; nothing happens if neither view exists or the
        // screen is locked, so the help link stays hidden in locked mode.
        View parent = v == null ? getView() : v;
        if (parent != null && !locked) {
            for (int id : helpViewIds) {
                parent.findViewById(id)
                        .setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Runs Profile.runVersionConversion on every loaded profile once, guarded by the
     * backup-compat-1.1 flag; the converted list is saved before the flag is set.
     */
    private void migrateBackups() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!prefs.getBoolean("backup-compat-1.1", false)) {
            for (Profile profile : profiles) {
                profile.runVersionConversion();
            }
            saveProfiles();
            prefs.edit().putBoolean("backup-compat-1.1", true).apply();
        }
    }

    private void saveProfiles() {
        Profile.saveBackups(getActivity(), profiles);
    }

    @Override
    public void applyThemeToViews(boolean darkTheme, ThemeColors colors) {
        this.darkTheme = darkTheme;

        ArrayList<Integer> list = new ArrayList<>();
        list.add(R.id.tvType);
        list.add(R.id.nestedListBackups);
        list.add(R.id.tvBackupHeader);
        list.add(R.id.tvUnlockerLabel);

        // Ids added to the exclusion list are skipped by generic theming, so these views keep the
        // colors set here or in bindItem.
        colors.addExcludedIds(list);

        for (int id : helpViewIds) {
            colors.addExcludedId(id);
        }

        View v = getView();
        if (v != null) {
            ((NestedListView) v.findViewById(R.id.nestedListBackups)).refresh();

            try {
                // Same lock check as onCreateView; only when it throws is the lock icon swapped
                // for the variant that suits the theme.
                UiUtils.readCpuInfo(getActivity());
            } catch (Exception e) {
                for (int id : lockViewIds) {
                    ((ImageView) v.findViewById(id)).setImageDrawable(getResources().getDrawable(
                            darkTheme ? R.drawable.ic_lock_white_48dp : R.drawable.ic_lock_black_48dp));
                }
            }
        }

        // The header and unlocker label use primaryColor in dark theme and statusBarColor in light
        // theme.
        int tintColor = getResources().getColor(darkTheme ? R.color.primaryColor : R.color.statusBarColor);
        int[] tintViews = {R.id.tvBackupHeader, R.id.tvUnlockerLabel};

        if (v != null) {
            for (int id : tintViews) {
                ((TextView) v.findViewById(id)).setTextColor(tintColor);
            }
        }
    }

    @Override
    public void applyThemeToView(boolean darkTheme, View v, ThemeColors colors) {
        // Background views get the background color and take precedence; any other TextView gets
        // the text color.
        if (colors.isBackgroundView(v.getId())) {
            v.setBackgroundColor(darkTheme ? colors.darkBackgroundColor : colors.lightBackgroundColor);
        } else if (v instanceof TextView) {
            ((TextView) v).setTextColor(darkTheme ? colors.darkTextColor : colors.lightTextColor);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.fabNew) {
            // The creator receives the whole current list as a parcelable extra and returns result
            // code 1 with a new-profile extra.
            Intent intent = new Intent(getContext(), ProfileCreatorActivity.class);
            intent.putParcelableArrayListExtra("profiles", profiles);
            if (darkTheme) {
                intent.putExtra("dark_theme", true);
            }
            startActivityForResult(intent, ADD_PROFILE_REQ);
        } else if (id == R.id.fabImport) {
            importProfile();
        } else if (id == R.id.tvProfileHelp) {
            UiUtils.showHtmlDialog("Help", R.string.helpProfiles, "Done", getFragmentManager());
        }
    }

    // Handles results of the profile creator and the profile manager
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_PROFILE_REQ) {
            // Only result code 1 carries a new profile from the creator; any other code adds
            // nothing.
            if (resultCode == 1) {
                addProfile((Profile) data.getParcelableExtra("new-profile"));
            }
        } else if (requestCode == MANAGE_PROFILE_REQ && data != null) {
            Profile profile = data.getParcelableExtra("profile");
            boolean modified = data.getBooleanExtra("profile-edited", false);

            // 1: remove, 3: apply, 4: export
            switch (resultCode) {
                case 1:
                    removeProfile(profile);
                    break;
                case 3:
                    applyProfile(profile);
                    break;
                case 4:
                    exportProfile(profile);
                    break;
            }

            // An edited profile replaces the entry at profile-index (0 if absent) and is saved,
            // except after removal since that entry is gone.
            if (modified && resultCode != 1) {
                int position = data.getIntExtra("profile-index", 0);
                profiles.set(position, profile);
                saveProfiles();
                View view = getView();
                ((NestedListView) view.findViewById(R.id.nestedListBackups)).refresh();
            }
        }
    }

    // Resumes import or export once the storage permission request is answered
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A permission result can arrive after the view is gone; in that case nothing resumes.
        View parent = getView();
        if (parent == null) {
            return;
        }

        switch (requestCode) {
            case REQ_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The retry is posted on the view 100 ms later rather than run inside the
                    // permission callback.
                    parent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            importProfile();
                        }
                    }, 100);
                } else {
                    parent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showStorageRationale();
                        }
                    }, 100);
                }
                break;

            case REQ_EXPORT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    parent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Resumes with the profile saved before the request; exportProfile
                            // clears pendingExport after it tries to write.
                            exportProfile(pendingExport);
                        }
                    }, 100);
                } else {
                    parent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showStorageRationale();
                        }
                    }, 100);
                }
                break;
        }
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Checks READ_EXTERNAL_STORAGE, the same permission requestStoragePermission asks for, so
     * import and export share one grant.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission(int reqCode) {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, reqCode);
    }

    /**
     * Offers every file name in the KernelToolkit folder in a picker whose choice returns to apply
     * with viewId R.id.fabImport.
     */
    private void importProfile() {
        FragmentActivity activity = getActivity();

        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    activity,
                    getString(R.string.labelImportFailed),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (!hasStoragePermission()) {
            // Without permission the import stops here and restarts from
            // onRequestPermissionsResult.
            requestStoragePermission(REQ_STORAGE);
        } else {
            File dir = new File(Environment.getExternalStorageDirectory(), "KernelToolkit");

            boolean noFiles = true;
            if (dir.exists()) {
                File[] files = dir.listFiles();
                // listFiles returns null when the directory can't be read; that case and an empty
                // folder both lead to the no-profiles dialog.
                if (files != null && files.length != 0) {
                    ArrayList<String> list = new ArrayList<>(files.length);
                    for (File f : files) list.add(f.getName());

                    Bundle args = new Bundle();
                    args.putStringArrayList(InputSelectDialog.KEY_LIST, list);
                    args.putString(InputSelectDialog.KEY_TITLE, getString(R.string.dialogImportTitle));
                    // This view id is how apply recognises the picked file name.
                    args.putInt(InputSelectDialog.KEY_VIEW_ID, R.id.fabImport);

                    InputSelectDialog dlg = new InputSelectDialog();
                    dlg.setArguments(args);
                    dlg.setValueListener(this);
                    dlg.show(getFragmentManager(), null);

                    noFiles = false;
                }
            }

            if (noFiles) {
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.dialogImportTitle));
                args.putInt("html_msg_id", R.string.dialogNoProfiles);

                MessageDialog dlg = new MessageDialog();
                dlg.setArguments(args);
                dlg.setPositiveButton(getString(R.string.dialogOk), null);
                dlg.show(getFragmentManager(), null);
            }
        }
    }

    private void showStorageRationale() {
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.dialogImportTitle));
        args.putString("message", "The app needs to be granted permission to read external storage to continue.");

        MessageDialog dlg = new MessageDialog();
        dlg.setArguments(args);
        dlg.setPositiveButton("OK", null);
        dlg.show(getFragmentManager(), null);
    }

    // Reads the profile file picked in the import dialog
    @Override
    public void apply(int viewId, String value) {
        // value is the bare file name picked in importProfile, resolved against the same
        // KernelToolkit folder.
        if (viewId == R.id.fabImport) {

            if (!isExternalStorageMounted()) {
                Toast.makeText(getActivity(), getString(R.string.labelImportFailed), Toast.LENGTH_SHORT).show();
                return;
            }

            File dir = new File(Environment.getExternalStorageDirectory(), "KernelToolkit");
            File file = new File(dir, value);

            // Both streams are closed on exit; any read, cast or class-check failure ends in the
            // import-failed toast.
            try (FileInputStream fis = new FileInputStream(file);
                 ClassVersionCheckingInputStream is = new ClassVersionCheckingInputStream(fis)) {

                Profile profile = (Profile) is.readObject();

                confirmImport(profile);

            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.toastImportFailed), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * A name already in the list blocks the import with a dialog; a profile with no settings is
     * dropped silently here, so addProfile's no-settings dialog is never reached from import.
     */
    private void confirmImport(Profile profile) {
        boolean exists = false;
        for (int i = 0; i < profiles.size() && !exists; i++) {
            if (profiles.get(i).name.equals(profile.name)) exists = true;
        }
        if (exists) {
            UiUtils.showMessageDialog(
                    getString(R.string.dialogImportTitle), getString(R.string.dialogImportDuplicate), getString(R.string.dialogOk), getFragmentManager());
        } else if (profile.getSettings().size() > 0) addProfile(profile);
    }

    /**
     * Shared entry point for newly created and imported profiles.
     */
    public void addProfile(Profile p) {
        if (p.getSettings().size() == 0) {
            UiUtils.showMessageDialog(getString(R.string.dialogNewProfileTitle), getString(R.string.dialogNewProfileNoSettings), getString(R.string.dialogOk), getFragmentManager());
        } else {
            // Hides the empty-list label before adding, while the size is still 0.
            if (profiles.size() == 0) getView().findViewById(R.id.tvNoBackups).setVisibility(View.GONE);
            profiles.add(p);

            saveProfiles();
            // Saving comes first, then the active marker is recomputed so a new profile that
            // matches the current values shows as active.
            updateActiveBackup();

            NestedListView nestedListBackups = (NestedListView) getView().findViewById(R.id.nestedListBackups);
            // Updates NestedListView's row count so the added profile gets a row.
            nestedListBackups.setItemCount(profiles.size());

            if (darkTheme) {
                // In dark theme the full theme pass runs again after the list is posted, so the
                // new row is themed too; it is skipped if the host is no longer a MainActivity.
                nestedListBackups.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            ThemeColors colors = new ThemeColors(activity);
                            applyThemeToViews(true, colors);
                        }
                    }
                });
            }

            ProfileWidgetProvider.refreshWidgets(getActivity());
        }
    }

    @Override
    public void bindItem(View v, int index, boolean isNew) {
        Profile p = profiles.get(index);
        // The Profile is stored as the row tag so click handlers find it without an index.
        v.setTag(p);

        ((ViewGroup) v).getChildAt(0).setBackgroundResource(darkTheme ? R.drawable.btn_rect_dark_bg : R.drawable.btn_rect_bg);

        // The long-click listener and pre-Lollipop card styling are set only when isNew; the rest
        // is rebound on every call.
        if (isNew) {
            if (LayoutUtils.preLollipop) {
                LayoutUtils.styleCardViews((View) v.getParent(), R.dimen.compatBtnItemHeight, new int[]{v.getId()});
            }
            v.setOnLongClickListener(this);
        }

        ((TextView) v.findViewById(R.id.tvName)).setText(p.name);
        ((TextView) v.findViewById(R.id.tvType)).setText(p.getTypeString(getActivity()));
        // Only the row at activeIndex shows the active marker; -1 shows none.
        v.findViewById(R.id.tvActive).setVisibility(activeIndex == index ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClicked(View v) {
        Profile p = (Profile) v.getTag();

        // The manager gets the profile, its current index for writing back edits, and all existing
        // names.
        Intent intent = new Intent(getContext(), ProfileManageActivity.class);
        intent.putExtra("profile", (Parcelable) p);
        intent.putExtra("profile-index", profiles.indexOf(p));
        intent.putStringArrayListExtra("profile-existing-names", getExistingNames());
        if (darkTheme) {
            intent.putExtra("dark-theme", true);
        }

        startActivityForResult(intent, MANAGE_PROFILE_REQ);
    }

    private ArrayList<String> getExistingNames() {
        ArrayList<String> names = new ArrayList<>();
        for (Profile p : profiles) {
            names.add(p.name);
        }
        return names;
    }

    @Override
    public boolean onLongClick(View v) {
        Profile p = (Profile) v.getTag();

        // Picks are matched back by these exact strings in the callback below, so labels and
        // dispatch must change together.
        String[] options = {"Apply", "Delete", "Rename", "Export",
                "Move to Top", "Move Up", "Move Down", "Move to Bottom"};

        ArrayList<String> menuOptions = new ArrayList<>(options.length);
        // Apply, Delete, Rename and Export are always offered.
        for (int i = 0; i < 4; i++) menuOptions.add(options[i]);

        int size = profiles.size();
        // Move items appear only where they differ in effect. Example with 4 profiles: index 0
        // gets Move Down and Move to Bottom; index 1 gets Move to Top, Move Down and Move to
        // Bottom (Move Up would equal Move to Top); index 3 gets Move to Top and Move Up.
        if (size > 1) {
            int index = profiles.indexOf(p);

            if (index > 0) {
                menuOptions.add(options[4]);
                if (index >= 2) menuOptions.add(options[5]);
            }
            if (index < size - 1) {
                if (index <= size - 3) menuOptions.add(options[6]);
                menuOptions.add(options[7]);
            }
        }

        Bundle args = new Bundle();
        args.putString(InputSelectDialog.KEY_TITLE, p.name);
        args.putStringArrayList(InputSelectDialog.KEY_LIST, menuOptions);
        args.putBoolean(InputSelectDialog.KEY_CENTER_ALIGN, true);
        args.putBoolean(InputSelectDialog.KEY_NO_RESIZE, true);

        InputSelectDialog dlg = new InputSelectDialog();
        dlg.setArguments(args);
        dlg.setValueListener(new ValueApplier() {
            @Override
            public void apply(int viewId, String value) {
                // The rename dialog reports back to this same listener with R.id.menuRename, which
                // tells it apart from menu picks.
                if (viewId == R.id.menuRename) {
                    // Duplicate names are refused and an empty name is ignored; the profile's own
                    // current name also counts as existing.
                    if (getExistingNames().contains(value)) {
                        UiUtils.showMessageDialog("Rename Profile",
                                "Profile name already exists.",
                                getString(R.string.dialogOk), getFragmentManager());
                    } else if (!value.isEmpty()) {
                        p.name = value;
                        saveProfiles();
                        ((NestedListView) getView().findViewById(R.id.nestedListBackups)).refresh();
                    }
                } else {
                    if (value.equals(options[0])) {
                        applyProfile(p);

                    } else if (value.equals(options[1])) {
                        // Deletion only happens from the positive button of this confirm dialog.
                        Bundle args = new Bundle();
                        args.putString("title", getString(R.string.dialogDeleteProfileTitle));
                        args.putString("message", getString(R.string.dialogDeleteProfileMsg) +
                                " " + p.name + "?");

                        MessageDialog dlg = new MessageDialog();
                        dlg.setArguments(args);
                        dlg.setPositiveButton(getString(R.string.dialogDelete), new ValueApplier() {
                            @Override
                            public void apply(int viewId, String value) {
                                removeProfile(p);
                            }
                        });
                        dlg.setNegativeButton(getString(R.string.dialogCancel), null);
                        dlg.show(getFragmentManager(), null);

                    } else if (value.equals(options[2])) {
                        Bundle args = new Bundle();
                        args.putString("id_title", "Rename Profile");
                        // A null name prefills the field as blank.
                        args.putString("id_value", p.name == null ? "" : p.name);
                        args.putInt("id_view_id", R.id.menuRename);

                        InputTextDialog renameDialog = new InputTextDialog();
                        renameDialog.setArguments(args);
                        // this is the enclosing anonymous listener, not the fragment, so the new
                        // name comes back to the rename branch above.
                        renameDialog.setCallback(this);
                        renameDialog.show(getFragmentManager(), null);

                    } else if (value.equals(options[3])) {
                        exportProfile(p);
                    } else if (value.equals(options[4])) {
                        // Each reorder uses refreshBackups, which re-marks the active profile,
                        // saves the new order and rebinds the rows.
                        profiles.remove(p);
                        profiles.add(0, p);
                        refreshBackups();
                    } else if (value.equals(options[5])) {
                        // Example: p at index 2 is removed and reinserted at 1, swapping places
                        // with its upper neighbour.
                        int index = profiles.indexOf(p);
                        profiles.remove(index);
                        profiles.add(index - 1, p);
                        refreshBackups();
                    } else if (value.equals(options[6])) {
                        int index = profiles.indexOf(p);
                        profiles.remove(index);
                        profiles.add(index + 1, p);
                        refreshBackups();

                    } else if (value.equals(options[7])) {
                        profiles.remove(p);
                        profiles.add(p);
                        refreshBackups();
                    }
                }
            }
        });
        dlg.show(getFragmentManager(), null);

        return true;
    }

    /**
     * The active index is recomputed on the shortened list before the row count and the saved data
     * are updated.
     */
    public void removeProfile(Profile p) {
        profiles.remove(p);
        updateActiveBackup();

        ((NestedListView) getView().findViewById(R.id.nestedListBackups)).setItemCount(profiles.size());
        saveProfiles();
        // Shows the empty label once the last profile is gone.
        if (profiles.size() == 0) getView().findViewById(R.id.tvNoBackups).setVisibility(View.VISIBLE);

        ProfileWidgetProvider.refreshWidgets(getActivity());
    }

    public void applyProfile(Profile p) {
        // Without root nothing is applied and a dialog explains why; applying also requires the
        // host to be MainActivity.
        if (RootKernelInfo.hasRoot) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                // Writes the settings first, then hands MainActivity the name and refreshBackups
                // as the callback that moves the active marker.
                p.apply(activity, true, true, true, true);
                ((MainActivity) activity).applyProfile(p.name, new Runnable() {
                    @Override
                    public void run() {
                        refreshBackups();
                    }
                });
            }
        } else {
            UiUtils.showMessageDialog("Root Access",
                    "Root access is required to apply profiles.", "OK", getFragmentManager());
        }
    }

    /**
     * Serialises the profile with ObjectOutputStream into a file named after the profile in
     * KernelToolkit; an existing file with that name is overwritten.
     */
    public void exportProfile(Profile p) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(getActivity(), getString(R.string.labelExportFailed), Toast.LENGTH_SHORT).show();
        } else if (!hasStoragePermission()) {
            // Remembered for onRequestPermissionsResult, which calls this method again once
            // permission is granted.
            pendingExport = p;
            requestStoragePermission(REQ_EXPORT);
        } else {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "KernelToolkit");

            boolean exported = false;

            // If the folder can't be created, opening the file below throws and the failure toast
            // is shown.
            if (!dir.exists()) dir.mkdir();

            File file = new File(dir, p.name);
            try (FileOutputStream fos = new FileOutputStream(file);
                 ObjectOutputStream os = new ObjectOutputStream(fos)) {

                os.writeObject(p);

                exported = true;

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.labelExportFailed), Toast.LENGTH_SHORT).show();
            }

            if (exported) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The hint dialog follows every successful export until its dismiss button stores
                // exportHint as false; after that a short toast shows instead, and OK closes the
                // dialog without changing the flag.
                if (prefs.getBoolean(getString(R.string.exportHint), true)) {
                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string.dialogExportHintTitle));
                    args.putInt("html_msg_id", R.string.dialogExportHint);

                    MessageDialog dlg = new MessageDialog();
                    dlg.setArguments(args);
                    dlg.setPositiveButton(getString(R.string.dialogExportHintDismiss), new ValueApplier() {
                        @Override
                        public void apply(int viewId, String value) {
                            prefs.edit().putBoolean(getString(R.string.exportHint), false).apply();
                        }
                    });
                    dlg.setNegativeButton(getString(R.string.dialogOk), null);
                    dlg.show(getFragmentManager(), null);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toastProfileExportHint), Toast.LENGTH_SHORT).show();
                }
            }

            // Cleared whether or not the write succeeded.
            pendingExport = null;
        }
    }

}
