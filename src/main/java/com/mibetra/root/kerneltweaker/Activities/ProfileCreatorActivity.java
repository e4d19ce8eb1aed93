/*
 * Runs a two-step wizard that builds a new Profile from the current kernel settings and returns it
 * to the caller. Step one lists the settings, grouped by category, in an expandable list with
 * check marks, and the show-all switch rebuilds that list. Next, with at least one setting
 * checked, adds a naming page to the ViewAnimator and slides to it. Next on that page builds the
 * profile from the checked categories, drops unchecked settings and finishes with it as the
 * result. inSecondStep tracks which page is shown, and Back on the naming page slides back instead
 * of leaving.
 */
package com.mibetra.root.kerneltweaker.Activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.mibetra.root.kerneltweaker.Objects.KernelSetting;
import com.mibetra.root.kerneltweaker.Objects.Profile;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.dialog.MessageDialog;
import com.mibetra.root.kerneltweaker.theme.ProfileSettingsList.GroupItem;
import com.mibetra.root.kerneltweaker.theme.ProfileSettingsList.ProfileAdapter;
import com.mibetra.root.kerneltweaker.theme.ProfileSettingsList.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class ProfileCreatorActivity extends ActionBarActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The order must match the category arguments of Profile.create and the type array in
     * buildGroups: cpu, io, power, misc.
     */
    private static final String[] CATEGORY_NAMES = {"Cpu", "I/O", "Power", "Misc"};

    /**
     * Profiles already present, from the profiles extra; they are only read, by hasProfileNamed,
     * to keep suggested names unique.
     */
    private ArrayList<Profile> profiles;
    private ViewAnimator viewAnimator;
    /**
     * True while the naming page is shown; it decides what Next and Back do.
     */
    private boolean inSecondStep;
    /**
     * Parallel lists: groupSettings.get(i) holds the settings of groups.get(i). Both are created
     * once and then cleared and refilled in place.
     */
    private List<GroupItem> groups;
    private List<List<SettingItem>> groupSettings;
    private boolean darkTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        profiles = intent.getParcelableArrayListExtra("profiles");
        darkTheme = intent.getBooleanExtra("dark_theme", false);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            //noinspection deprecation
            ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rect_bg));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Profile Creator");
        setContentView(R.layout.activity_profile_creator);

        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        // The selection page is added to the animator before any lookups, so its views are in the
        // activity's tree when reloadSettings and the listener setup search by id.
        @SuppressLint("InflateParams") View child0 = getLayoutInflater()
                .inflate(R.layout.activity_profile_setting_select, null, false);
        viewAnimator.addView(child0);

        // Load settings
        reloadSettings(false);

        // Set listeners
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        Switch switchShowAll = (Switch) findViewById(R.id.switchShowAll);
        switchShowAll.setOnCheckedChangeListener(this);

        inSecondStep = false;

        // Posted so the theme is applied after the first layout pass.
        if (darkTheme) {
            viewAnimator.post(new Runnable() {
                @Override
                public void run() {
                    applyDarkTheme();
                }
            });
        }
    }

    private void reloadSettings(boolean showAll) {
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView);
        // A temporary profile with all four categories enabled serves only as a source of
        // settings; showAll comes from the switch.
        Profile tmp = Profile.create(this, "tmp1", showAll, true, true, true, true);
        // With no settings, the list and description are hidden, the empty message is shown and
        // Next is disabled, so step two cannot be reached.
        if (tmp.getSettings().size() > 0) {
            listView.setVisibility(View.VISIBLE);
            findViewById(R.id.tvDesc).setVisibility(View.VISIBLE);
            findViewById(R.id.tvEmpty).setVisibility(View.GONE);
            findViewById(R.id.btnNext).setEnabled(true);

            buildGroups(tmp);

            ProfileAdapter adapter;
            // The adapter is created on the first load only. Later loads reuse it, because
            // buildGroups cleared and refilled the same list objects passed to it, and
            // notifyDataSetChanged redraws.
            if (listView.getExpandableListAdapter() == null) {
                adapter = new ProfileAdapter(this, groups, groupSettings, true, darkTheme);
                listView.setAdapter(adapter);
            } else {
                adapter = (ProfileAdapter) listView.getExpandableListAdapter();
                adapter.notifyDataSetChanged();
            }
            // Every group is expanded again after each load.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        } else {
            listView.setVisibility(View.GONE);
            findViewById(R.id.tvDesc).setVisibility(View.GONE);
            findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
            findViewById(R.id.btnNext).setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // On the naming page, the back animations are swapped in for this one transition. A posted
        // runnable restores the forward ones, so a later showNext slides forward again.
        if (inSecondStep) {
            Animation in = viewAnimator.getInAnimation();
            Animation out = viewAnimator.getOutAnimation();
            Animation backIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_back);
            Animation backOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_back);
            viewAnimator.setInAnimation(backIn);
            viewAnimator.setOutAnimation(backOut);
            viewAnimator.showPrevious();
            viewAnimator.post(new Runnable() {
                @Override
                public void run() {
                    viewAnimator.setInAnimation(in);
                    viewAnimator.setOutAnimation(out);
                }
            });
            inSecondStep = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            onBackPressed();
        } else if (v.getId() == R.id.btnNext) {
            if (inSecondStep) {
                // Create a new profile off current settings and exit
                Switch switchShowAll = (Switch) findViewById(R.id.switchShowAll);
                boolean showAll = switchShowAll.isChecked();

                // A category is included only if its group exists and is checked; a category the
                // temporary profile had no group for counts as unchecked.
                boolean[] categories = new boolean[CATEGORY_NAMES.length];
                for (int i = 0; i < CATEGORY_NAMES.length; i++) {
                    GroupItem group = findGroupByName(CATEGORY_NAMES[i]);
                    categories[i] = group != null && group.checked;
                }
                EditText editName = (EditText) findViewById(R.id.editName);

                // Built fresh with the same showAll value as step one and the chosen categories,
                // then trimmed below.
                Profile profile = Profile.create(this, editName.getText().toString(),
                        showAll, categories[0], categories[1], categories[2], categories[3]);

                // Any setting left unchecked in step one is removed, even when its category was
                // included.
                for (List<SettingItem> groupSettingList : groupSettings) {
                    for (SettingItem item : groupSettingList) {
                        if (!item.checked) {
                            profile.removeSettings(item.setting);
                        }
                    }
                }

                Intent result = new Intent();
                result.putExtra("new-profile", (Parcelable) profile);
                // The profile is returned under the new-profile key with result code 1.
                setResult(1, result);
                finish();
            } else {
                // go to 2nd
                boolean empty = true;
                // Both loops stop at the first checked item; empty stays true only when every item
                // is unchecked or there are no items at all.
                for (int i = 0; empty && i < groupSettings.size(); i++) {
                    List<SettingItem> items = groupSettings.get(i);
                    for (int j = 0; empty && j < items.size(); j++) {
                        empty = !items.get(j).checked;
                    }
                }

                if (empty) {
                    Bundle args = new Bundle();
                    args.putString("title", "Empty Profile");
                    args.putString("message", "No settings selected to create profile.");
                    MessageDialog dialog = new MessageDialog();
                    dialog.setArguments(args);
                    dialog.setPositiveButton(getString(R.string.dialogOk), null);
                    dialog.show(getSupportFragmentManager(), null);
                } else {
                    @SuppressLint("InflateParams") View name = getLayoutInflater()
                            .inflate(R.layout.dialog_backup_name, null, false);

                    // Example: with profiles named Profile 1 and Profile 2 present, the default
                    // name becomes Profile 3.
                    String defaultProfileName = uniqueProfileName("Profile ");

                    final EditText text = (EditText) name.findViewById(R.id.editName);
                    text.setText(defaultProfileName);

                    // Suggestions are each name from R.array.backupNames, made unique, followed by
                    // the same numbered default name.
                    ArrayList<String> profileNames = new ArrayList<>();
                    String[] names = getResources().getStringArray(R.array.backupNames);
                    for (String profileName : names) {
                        profileNames.add(uniqueProfileName(profileName + " "));
                    }
                    profileNames.add(uniqueProfileName("Profile "));

                    final ThemeColors theme = new ThemeColors(this);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_list_item_1, profileNames) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Styling is applied only to freshly created rows; a recycled row
                            // already carries the colour and centring.
                            boolean needsStyle = (convertView == null);

                            View v = super.getView(position, convertView, parent);

                            if (needsStyle) {
                                TextView view = (TextView) v.findViewById(android.R.id.text1);
                                view.setTextColor(darkTheme ? theme.darkTextColor : theme.lightTextColor);
                                view.setGravity(Gravity.CENTER);
                            }

                            return v;
                        }
                    };

                    ListView listView = (ListView) name.findViewById(R.id.listView);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Tapping a suggestion copies it into the name field.
                            text.setText((String) adapterView.getItemAtPosition(i));
                        }
                    });
                    // The naming page is added as the animator's next child only now, then shown.
                    viewAnimator.addView(name);
                    viewAnimator.showNext();
                    // The theme is applied again after the switch so that the newly added page is
                    // painted too.
                    if (darkTheme) {
                        viewAnimator.post(new Runnable() {
                            @Override
                            public void run() {
                                applyDarkTheme();
                            }
                        });
                    }

                    inSecondStep = true;
                }
            }
        }
    }

    private GroupItem findGroupByName(String name) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(name)) {
                return groups.get(i);
            }
        }
        return null;
    }

    private String uniqueProfileName(String name) {
        // Expects name to end in one space. The plain Profile stem always gets a number, starting
        // at 1. Any other stem is returned without its trailing space unless a profile of that
        // name exists, in which case numbering starts at 2. Example: stem Game with Game and Game
        // 2 present gives Game 3.
        boolean noNumber = name.equals("Profile ");
        String prefix = noNumber ? "Profile" : name.substring(0, name.length() - 1);

        // Make sure name is unique
        if (noNumber || hasProfileNamed(profiles, prefix)) {
            int i = noNumber ? 1 : 2;
            while (hasProfileNamed(profiles, name + i)) {
                i++;
            }
            prefix = name + i;
        }

        return prefix;
    }

    /**
     * Exact, case-sensitive match on each profile's name field.
     */
    private static boolean hasProfileNamed(ArrayList<Profile> profiles, String name) {
        for (Profile p : profiles) {
            if (p.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes one group per category enabled on the given profile, in CATEGORY_NAMES order, each
     * paired with the settings of the matching KernelSetting type; a disabled category gets no
     * group.
     */
    private void buildGroups(Profile allSettings) {
        if (groups == null) {
            groups = new ArrayList<>();
            groupSettings = new ArrayList<>();
        } else {
            groups.clear();
            groupSettings.clear();
        }

        boolean[] categories = new boolean[]{allSettings.cpu, allSettings.io,
                allSettings.power, allSettings.misc};
        int[] profileSettingTypes = new int[]{KernelSetting.TYPE_CPU, KernelSetting.TYPE_IO,
                KernelSetting.TYPE_POWER, KernelSetting.TYPE_MISC};
        for (int i = 0; i < categories.length; i++) {
            if (categories[i]) {
                String name = CATEGORY_NAMES[i];
                groups.add(new GroupItem(name));
                groupSettings.add(settingsOfType(allSettings, profileSettingTypes[i]));
            }
        }
    }

    /**
     * Keeps the profile's setting order and skips settings of any other type.
     */
    private static List<SettingItem> settingsOfType(Profile profile, int type) {
        ArrayList<SettingItem> settings = new ArrayList<>();

        for (KernelSetting setting : profile.getSettings()) {
            if (setting.type == type) {
                settings.add(new SettingItem(setting));
            }
        }

        return settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.switchShowAll) {
            // Reloading rebuilds every SettingItem, so check marks made before flipping the switch
            // are not carried over.
            reloadSettings(isChecked);
        }
    }

    private void applyDarkTheme() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);

        content.setBackgroundColor(getResources().getColor(R.color.darkBg));
        applyThemeToViews(content, new ThemeColors(this));
    }

    /**
     * The show-all switch is coloured white first. Expandable lists and buttons are then skipped,
     * and since Switch is a Button subclass, that white is never overwritten by the dark text
     * colour below. Other text views are recoloured, and remaining view groups are searched
     * recursively.
     */
    private void applyThemeToViews(ViewGroup vg, ThemeColors theme) {
        if (vg == null) return;

        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = vg.getChildAt(i);
            if (child.getId() == R.id.switchShowAll) {
                ((TextView) child).setTextColor(Color.WHITE);
            }
            if (child instanceof ExpandableListView || child instanceof Button) {
                continue;
            }
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(theme.darkTextColor);
            } else if (child instanceof ViewGroup) {
                applyThemeToViews((ViewGroup) child, theme);
            }
        }
    }
}
