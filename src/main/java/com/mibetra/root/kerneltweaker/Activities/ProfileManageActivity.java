/*
 * Shows one profile's kernel settings, grouped by category in an expandable list, and returns the
 * profile to the calling activity with a result code that says what to do with it. The profile,
 * its list index, the other profile names and the theme flag come in as intent extras. The profile
 * and the parallel groups and groupItems lists are shared state: deleting settings changes both
 * the profile and the lists the adapter shows. Two modes, editing (select settings to delete) and
 * applying (select settings to apply), are tracked by flags. invalidateOptionsMenu re-runs
 * onCreateOptionsMenu so menu items and buttons match the current mode. Result codes are 1 for
 * delete, 2 for edited-on-back, 3 for apply and 4 for export.
 */
package com.mibetra.root.kerneltweaker.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Objects.KernelSetting;
import com.mibetra.root.kerneltweaker.Objects.Profile;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.dialog.InputTextDialog;
import com.mibetra.root.kerneltweaker.dialog.MessageDialog;
import com.mibetra.root.kerneltweaker.theme.ProfileSettingsList.GroupItem;
import com.mibetra.root.kerneltweaker.theme.ProfileSettingsList.ProfileAdapter;
import com.mibetra.root.kerneltweaker.theme.ProfileSettingsList.SettingItem;
import com.mibetra.root.kerneltweaker.theme.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileManageActivity extends ActionBarActivity
        implements View.OnClickListener, ExpandableListView.OnChildClickListener, ValueApplier {
    
    private Profile profile;
    /**
     * Comes back unchanged in every result built by buildResultIntent; it is -1 when the caller
     * gave no index.
     */
    private int profileIndex;
    private ArrayList<String> existingNames;
    private List<GroupItem> groups;
    private List<List<SettingItem>> groupItems;
    private boolean darkTheme;
    /**
     * At most one of editingSettings and applyingSettings is set, because entering one mode first
     * leaves the other through onBackPressed.
     */
    private boolean editingSettings = false;
    private boolean applyingSettings = false;
    /**
     * Set by deleting settings or renaming. Decides whether Back returns result 2 and whether the
     * result carries "profile-edited".
     */
    private boolean profileEdited = false;
    
    /**
     * Indexed in step with the hasSettings and types arrays in loadGroups, so the order of these
     * labels must match that order.
     */
    private static final String[] categories = {"Cpu", "I/O", "Power", "Misc"};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        profile = intent.getParcelableExtra("profile");
        profileIndex = intent.getIntExtra("profile-index", -1);
        existingNames = intent.getStringArrayListExtra("profile-existing-names");
        darkTheme = intent.getBooleanExtra("dark-theme", false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rect_bg)); actionBar.setDisplayHomeAsUpEnabled(true);}
        // A profile without a name gets a generic title.
        setTitle(profile.name == null ? "Profile Manager" : profile.name);
        
        setContentView(R.layout.activity_profile_manage);
        ExpandableListView expListView = (ExpandableListView) findViewById(R.id.listView);
    
        // Groups must be built before the adapter, which receives the same list instances. Later
        // removals from them show up after notifyDataSetChanged.
        loadGroups(profile);
        ProfileAdapter expAdapter = new ProfileAdapter(this, groups, groupItems, false, darkTheme);
        expListView.setAdapter(expAdapter);
        // Every group starts expanded.
        for (int i = 0; i < expAdapter.getGroupCount(); i++) expListView.expandGroup(i);
        expListView.setOnChildClickListener(this);
        
        findViewById(R.id.btnApplySettings).setOnClickListener(this);
        findViewById(R.id.btnApplyProfile).setOnClickListener(this);
        findViewById(R.id.btnDone).setOnClickListener(this);
        
        // The recolouring is posted to run after onCreate returns, so the content view and its
        // children exist when it walks them.
        if (darkTheme) expListView.post(new Runnable() {
            @Override
            public void run() {
                applyDarkTheme();
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_manager, menu);
        // invalidateOptionsMenu triggers this method on each mode change. It therefore also sets
        // the bottom buttons' visibility: Apply Settings is hidden while editing, and Apply
        // Profile is hidden in either mode.
        menu.findItem(R.id.menuDelete).setVisible(editingSettings);
        menu.findItem(R.id.menuDoneEditing).setVisible(editingSettings);
        menu.findItem(R.id.menuEditProfile).setVisible(!editingSettings && !applyingSettings);
        findViewById(R.id.btnApplySettings).setVisibility(editingSettings ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnApplyProfile).setVisibility(editingSettings || applyingSettings ?
            View.GONE : View.VISIBLE);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.menuEditProfile) {
            if (applyingSettings) onBackPressed();
            getSettingsAdapter().setCheckboxesVisible(true, false, false);
            editingSettings = true;
            invalidateOptionsMenu();
            Toast.makeText(this, "Use the delete button to remove selected settings",
                Toast.LENGTH_LONG).show();
        } else if (id == R.id.menuDoneEditing) {
            getSettingsAdapter().setCheckboxesVisible(false, false, false);
            editingSettings = false;
            invalidateOptionsMenu();
        } else if (id == R.id.menuDelete) {
            boolean itemsWereRemoved = false;
            // Both loops run backwards so that remove(j) and remove(i) never shift an index still
            // to be visited. For example, a Cpu group holding A and B, both checked, loses B at
            // j=1, then A at j=0. The now-empty list and its GroupItem then go at the same i,
            // which keeps the two lists aligned.
            for (int i = groupItems.size() - 1; i >= 0; i--) {
                List<SettingItem> itemList = groupItems.get(i);
                for (int j = itemList.size() - 1; j >= 0; j--) {
                    if (itemList.get(j).checked) {
                        profile.removeSettings(itemList.get(j).setting);
                        itemList.remove(j);
                        if (itemList.size() == 0) {
                            groupItems.remove(i);
                            groups.remove(i);
                        }
                        itemsWereRemoved = true;
                    }
                }
            }
            if (itemsWereRemoved) {
                getSettingsAdapter().notifyDataSetChanged();
                profileEdited = true;
            }
            // Once the profile holds no settings, the screen closes with the same result code 1 as
            // deleting the profile. This intent carries only the profile, without the index or
            // edited flag.
            if (profile.getSettings().size() == 0) {
                Intent intent = new Intent();
                intent.putExtra("profile", (Parcelable) profile);
                setResult(1, intent);
                finish();
            }
        } else if (id == R.id.menuDeleteProfile) {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.dialogDeleteProfileTitle));
            args.putString("message", getString(R.string.dialogDeleteProfileMsg) + " " + profile.name + "?");
            MessageDialog dialog = new MessageDialog();
            dialog.setArguments(args);
            dialog.setPositiveButton(getString(R.string.dialogDelete), new ValueApplier() {
                @Override
                public void apply(int requestCode, String value) {
                    // Runs only when the user confirms the dialog; Cancel passes no callback, so
                    // nothing happens.
                    setResult(1, buildResultIntent());
                    finish();
                }
            });
            dialog.setNegativeButton(getString(R.string.dialogCancel), null);
            dialog.show(getSupportFragmentManager(), null);
        } else if (id == R.id.menuExport) {
            setResult(4, buildResultIntent());
            finish();
        } else if (id == R.id.menuRename) {
            Bundle args = new Bundle();
            args.putString("id_title", "Rename Profile");
            // id_view_id comes back as the key in apply(), which is how the rename callback is
            // recognised.
            args.putString("id_value", profile.name == null ? "" : profile.name);
            args.putInt("id_view_id", R.id.menuRename);
            InputTextDialog dialog = new InputTextDialog();
            dialog.setArguments(args);
            dialog.setCallback(this);
            dialog.show(getSupportFragmentManager(), null);
        }
    
        return super.onOptionsItemSelected(item);
    }
    
    private ProfileAdapter getSettingsAdapter() {
        ExpandableListView expListView = (ExpandableListView) findViewById(R.id.listView);
        return (ProfileAdapter) expListView.getExpandableListAdapter();
    }
    
    @Override
    public void apply(int key, String value) {
        // InputTextDialog callback. A name already in existingNames is refused with a message, and
        // an empty name is ignored without a message. Any other name renames the profile and the
        // title.
        if (key == R.id.menuRename) {
            // Check if name already exists
            if (existingNames.contains(value)) {
                UiUtils.showMessageDialog("Rename Profile", "Profile name already exists.",
                    getString(R.string.dialogOk), getSupportFragmentManager());
            } else if (!value.isEmpty()) {
                profile.name = value;
                profileEdited = true;
                setTitle(value);
            }
        }
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos,
                                long id) {
        // Clicking any setting enters edit mode with its checkboxes showing. Returning false lets
        // the list still treat the click normally.
        getSettingsAdapter().setCheckboxesVisible(true, false, false);
        editingSettings = true;
        invalidateOptionsMenu();
        Toast.makeText(this, "Use the delete button to remove selected settings",
            Toast.LENGTH_LONG).show();
        return false;
    }
    
    private Intent buildResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("profile", (Parcelable) profile);
        intent.putExtra("profile-index", profileIndex);
        // The extra is present only when true; otherwise it is left out.
        if (profileEdited) intent.putExtra("profile-edited", true);
        return intent;
    }
    
    @Override
    public void onBackPressed() {
        // Back first leaves the current mode, and only when neither mode is active does it close
        // the screen. An unedited profile closes without calling setResult.
        if (editingSettings) {
            getSettingsAdapter().setCheckboxesVisible(false, false, false);
            editingSettings = false;
            invalidateOptionsMenu();
        } else if (applyingSettings) {
            getSettingsAdapter().setCheckboxesVisible(false, false, false);
            Button b = (Button) findViewById(R.id.btnApplySettings);
            // Restores the label that the first Apply Settings click replaced.
            b.setText("APPLY SETTINGS");
            applyingSettings = false;
            invalidateOptionsMenu();
        } else {
            // Not in edit or apply mode, so close the activity
            if (profileEdited) setResult(2, buildResultIntent());
            super.onBackPressed();
        }
    }
    
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnDone) {
            // Clicked done button
            onBackPressed();
        } else if (view.getId() == R.id.btnApplySettings) {
            // The first click enters apply mode and the second click applies the selection. On the
            // second click, unchecked settings are removed from the profile itself, so the result
            // 3 profile holds only the checked ones.
            if (applyingSettings) {
                // Currently in apply settings mode, so remove all
                // unchecked setting items from profile
                for (List<SettingItem> itemList : groupItems) {
                    for (SettingItem item : itemList) {
                        if (!item.checked) profile.removeSettings(item.setting);
                    }
                }
                setResult(3, buildResultIntent());
                finish();
            } else {
                // First click so put into select mode
                if (editingSettings) onBackPressed();
                // These flags differ from the edit-mode call (true, false, false), which is how
                // the adapter tells the two selection modes apart.
                getSettingsAdapter().setCheckboxesVisible(true, true, true);
                Button button = (Button) view;
                button.setText("APPLY SELECTED");
                applyingSettings = true;
                invalidateOptionsMenu();
                Toast.makeText(this, "Select settings to apply", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.btnApplyProfile) {
            // Clicked apply profile button so signal to activity and finish
            setResult(3, buildResultIntent());
            finish();
        }
    }
    
    /**
     * Reuses the existing lists when they exist, so an adapter holding them keeps the same
     * instances. Only enabled categories get a group. For example, cpu=true, io=false, power=true
     * and misc=false give groups "Cpu" and "Power", each with the settings of the matching type.
     */
    private void loadGroups(Profile profile) {
        if (groups == null) {
            groups = new ArrayList<>();
            groupItems = new ArrayList<>();
        } else {
            groups.clear();
            groupItems.clear();
        }
        boolean[] hasSettings = new boolean[] {profile.cpu, profile.io, profile.power, profile.misc};
        int[] types = new int[] {KernelSetting.TYPE_CPU, KernelSetting.TYPE_IO,
            KernelSetting.TYPE_POWER, KernelSetting.TYPE_MISC};
    
        for (int i = 0; i < hasSettings.length; i++) {
            if (hasSettings[i]) {
                String category = categories[i];
                groups.add(new GroupItem(category));
                groupItems.add(settingsForType(profile, types[i]));
            }
        }
    }
    
    /**
     * Keeps the profile's setting order within a type; a type with no settings yields an empty
     * list.
     */
    private static List<SettingItem> settingsForType(Profile profile, int type) {
        List<SettingItem> itemList = new ArrayList<>();
        for (KernelSetting setting : profile.getSettings()) {
            if (setting.type == type) {
                itemList.add(new SettingItem(setting));
            }
        }
        return itemList;
    }
    
    private void applyDarkTheme() {
        ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
        view.setBackgroundColor(getResources().getColor(R.color.darkBg));
        ThemeColors colors = new ThemeColors(this);
        applyThemeTo(view, colors);
    }
    
    /**
     * Recurses through nested view groups and recolours plain TextViews. The expandable list and
     * Buttons, including Button subclasses of TextView, are skipped, so their own styling stays.
     */
    private void applyThemeTo(ViewGroup view, ThemeColors colors) {
        if (view != null) {
            int numChildren = view.getChildCount();
            View child;
    
            for (int i = 0; i < numChildren; i++) {
                child = view.getChildAt(i);
                if (child instanceof ExpandableListView || child instanceof Button) continue;
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(colors.darkTextColor);
                } else if (child instanceof ViewGroup) {
                    applyThemeTo((ViewGroup) child, colors);
                }
            }
        }
    }
}
