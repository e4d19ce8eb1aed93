/*
 * Drives MainActivity under Robolectric through MainScreen, which starts it and idles the main
 * looper. Each test checks what a user action leaves in the views, the saved preferences and the
 * started intents. Some tests first change device files, the process environment, marker files or
 * preferences, and undo those changes in finally blocks. The helpers tap a view, let queued work
 * finish and read text or the latest dialog, so each test reads as a sequence of taps and checks.
 */
package com.mibetra.root.kerneltweaker.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.DeviceStandIn;
import com.mibetra.root.kerneltweaker.MainScreen;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.Objects.Voltage;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

/** The app shell and the drawer: start-up, tabs, theme, ADB jump, support, unlock, help, refresh and the drawer settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainScreen screen;
    private MainActivity activity;

    /**
     * Each test calls this itself, so a test can prepare preferences, files or the environment
     * before the activity is created.
     */
    private void start() throws Exception {
        screen = MainScreen.start();
        activity = screen.activity;
    }

    @After
    public void stopMonitor() {
        // Pauses the activity left by start(). screen stays null in tests that build their own
        // controller, and those tests pause it themselves.
        if (screen != null) screen.controller.pause();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /* Taps the drawer row that holds this view (or is it), as its android:onClick does */
    private void row(int id) {
        View v = activity.findViewById(id);
        (v instanceof TextView ? (View) v.getParent() : v).performClick();
        // Idling lets the click's posted work, and any dialog it opens, finish before the test
        // looks.
        screen.idle();
    }

    /* Taps a button (btn1, btn2) of the latest MessageDialog */
    private void button(int id) {
        MainScreen.dialog().findViewById(id).performClick();
        screen.idle();
    }

    private Intent started() {
        // Returns and consumes the next intent the activity started, so each call sees a different
        // one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startReadsTheKernelAndShowsTheTabsLockedWithRoot() throws Exception {
        start();
        assertTrue(RootKernelInfo.hasRoot);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
        // The first child of layoutTabs holds the tabs, and six are expected.
        assertEquals(6, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.layoutTabs)).getChildAt(0)).getChildCount());
        assertEquals(DeviceStandIn.read("/proc/version"), text(screen.page(0), R.id.tvKernel));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutUnlock).getVisibility());
    }

    @Test
    public void rootDeniedAsksThenStartsReadOnly() throws Exception {
        try {
            // Resets the device files, adds the su-denied marker that this test expects to deny
            // root, and runs AsyncTasks inline so the root check finishes within setup().
            new ProcessBuilder("stubs/device/reset").start().waitFor();
            Files.createFile(Paths.get(System.getenv("KT_DEVICE"), "su-denied"));
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            // Idling the main looper delivers the posted results, including the dialog read below.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(RootKernelInfo.hasRoot);
            assertEquals(activity.getString(R.string.entry_denied), text(R.id.tvStatus));
            assertEquals(activity.getString(R.string.rootDeniedTitle), text(MainScreen.dialog().getWindow().getDecorView(), R.id.title));

            // After btn2, the CPU page's max-frequency row has no click listener, so it cannot be
            // edited.
            MainScreen.dialog().findViewById(R.id.btn2).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View maxFreqRow = ((ViewGroup) activity.findViewById(R.id.viewPager)).getChildAt(1).findViewById(R.id.layoutMaxFreq);
            assertFalse(maxFreqRow.hasOnClickListeners());
            controller.pause();
        } finally {
            // The marker is removed even when an assert fails, so later tests get root again.
            Files.deleteIfExists(Paths.get(System.getenv("KT_DEVICE"), "su-denied"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void busyboxMissingAsksOnceThenStarts() throws Exception {
        // System.getenv returns an unmodifiable view. Reflection on its backing map field lets the
        // test change PATH for this JVM.
        Field field = Class.forName("java.util.Collections$UnmodifiableMap").getDeclaredField("m");
        field.setAccessible(true);
        Map<String, String> env = (Map<String, String>) field.get(System.getenv());
        String path = System.getenv("PATH");
        // Keeps only the text before the first colon, so lookups see just the first PATH entry.
        env.put("PATH", path.substring(0, path.indexOf(':'))); // the stand-in's bin only: no busybox
        try {
            start();
            assertEquals("Busybox missing.", text(R.id.tvStatus));
            // No pager exists while the busybox dialog waits, so the pages are built only after
            // the dialog is answered.
            assertNull(activity.findViewById(R.id.viewPager));

            button(R.id.btn1); // Dismiss
            // Dismissing saves busyBoxDismiss as true and goes on to build all six pages.
            assertEquals("true", MainScreen.pref(activity, R.string.busyBoxDismiss));
            assertEquals(6, ((ViewGroup) activity.findViewById(R.id.viewPager)).getChildCount());
        } finally {
            // PATH is restored in finally so other tests still find their tools.
            env.put("PATH", path);
        }
    }

    @Test
    public void tabsSwitchFromTheStripAndTheDrawer() throws Exception {
        start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.layoutTabs)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2265 MHz", text(screen.page(1), R.id.tvMaxFreq)); // the CPU tab's work starts on entering it

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        drawer.openDrawer();
        ViewGroup nav = (ViewGroup) activity.findViewById(R.id.layoutNav);
        // The fifth row of layoutNav jumps to page 4 and closes the drawer. Each row's first child
        // is a marker that is visible only on the current page's row.
        nav.getChildAt(4).performClick();
        assertEquals(4, pager.getCurrentItem());
        assertFalse(drawer.isDrawerOpen());
        assertEquals(View.VISIBLE, ((ViewGroup) nav.getChildAt(4)).getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, ((ViewGroup) nav.getChildAt(1)).getChildAt(0).getVisibility());
    }

    @Test
    public void themeMenuTurnsTheTabsDark() throws Exception {
        start();
        // The theme menu item saves darkTheme and recolours both the content background and the
        // card text.
        shadowOf(activity).clickMenuItem(R.id.menuTheme);
        screen.idle();
        assertEquals("true", MainScreen.pref(activity, R.string.darkTheme));
        assertEquals(activity.getResources().getColor(R.color.darkBg),
                ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor());
        // A new ThemeColors gives the default dark text colour, which is the value the theme pass
        // is expected to apply.
        int darkText = new ThemeColors(activity).darkTextColor;
        assertEquals(darkText, ((TextView) screen.find(0, R.id.tvKernel)).getCurrentTextColor());
        // the text inside the cards follows the theme; the headers keep their own colour
        for (int[] inCard : new int[][]{{1, R.id.tvMinFreq}, {2, R.id.tvScheduler}, {3, R.id.tvOffset}, {4, R.id.tvGpuMax}}) {
            assertEquals(darkText, ((TextView) screen.find(inCard[0], inCard[1])).getCurrentTextColor());
        }
        assertEquals(activity.getResources().getColor(R.color.primaryColor),
                ((TextView) screen.find(1, R.id.tvScalingHeader)).getCurrentTextColor());
    }

    @Test
    public void adbNotificationOpensMisc() throws Exception {
        start();
        // Pausing, delivering a new intent and resuming mirrors the activity being reopened from
        // the notification while it is already running.
        screen.controller.pause().newIntent(new Intent(activity, MainActivity.class).putExtra("action-adb", true)).resume();
        screen.idle();
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertFalse(activity.getIntent().hasExtra("action-adb"));
    }

    @Test
    public void supportEmailsTheDeveloper() throws Exception {
        start();
        ArrayList<View> found = new ArrayList<>();
        // The Support row is found by its label text, and the label's parent, the clickable row,
        // is tapped.
        activity.findViewById(R.id.drawer_left).findViewsWithText(found, "Support", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        screen.idle();
        button(R.id.btn1); // Email
        Intent email = started();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The scheme and the scheme-specific part are joined so the whole mailto address is
        // compared in one assert.
        assertEquals("mailto:support@mail.example", email.getScheme() + ":" + email.getData().getSchemeSpecificPart());
        assertEquals("Kernel toolkit", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void unlockRowOffersThePlayStoreAndWidgetColoursStayLocked() throws Exception {
        start();
        // The widget colour row stays hidden until the unlocker is installed, which
        // widgetColoursAreSavedWithPro does first.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutWidgetBGColor).getVisibility());
        row(R.id.layoutUnlock);
        Dialog dialog = MainScreen.dialog();
        assertEquals(activity.getString(R.string.dialogUpgradeTitle), text(dialog.getWindow().getDecorView(), R.id.title));
        button(R.id.btn1); // Play Store
        assertEquals("market://details?id=com.mibetra.root.kerneltoolkitunlocker", started().getDataString());
    }

    @Test
    public void helpLinkShowsTheSectionHelpAndTheDrawerHidesIt() throws Exception {
        start();
        // The CPU page's scaling help link opens a dialog with the help string rendered from HTML,
        // which is compared as plain text.
        screen.click(1, R.id.tvCpuScalingHelp);
        assertEquals(Html.fromHtml(activity.getString(R.string.helpCpuScaling)).toString(),
                text(MainScreen.dialog().getWindow().getDecorView(), R.id.tvMessage));
        button(R.id.btn1);

        // Tapping the help row flips the helpBtns preference to false, relabels the row and hides
        // the help links on the pages.
        row(R.id.tvHelp);
        assertEquals(activity.getString(R.string.labelHide), text(R.id.tvHelp));
        assertEquals("false", MainScreen.pref(activity, R.string.helpBtns));
        assertEquals(View.GONE, screen.find(1, R.id.tvCpuScalingHelp).getVisibility());

        // The toasts row works the same way on the toasts preference.
        row(R.id.tvToasts);
        assertEquals(activity.getString(R.string.labelHide), text(R.id.tvToasts));
        assertEquals("false", MainScreen.pref(activity, R.string.toasts));
    }

    @Test
    public void pullToRefreshRereadsTheKernel() throws Exception {
        start();
        // Changes the max frequency file outside the app, so only a reread can show the new value.
        Files.write(Paths.get("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"), "1958400\n".getBytes());
        View swipe = screen.find(1, R.id.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        // A down event, a 490-pixel drag downwards and an up event near the top of the page make
        // the swipe view start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 500, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 500, 0));
        screen.idle();
        // The value is read in kHz and shown in MHz without decimals, so 1958400 becomes 1958 MHz.
        assertEquals("1958 MHz", text(screen.page(1), R.id.tvMaxFreq));
    }

    @Test
    public void applyOnBootSavesTheChoiceAndShowsTheSummary() throws Exception {
        start();
        row(R.id.tvApplyOnBoot);
        AlertDialog dialog = (AlertDialog) MainScreen.dialog();
        // Checks the first five items of the multi-choice list, which the summary then reports as
        // All.
        for (int i = 0; i < 5; i++) shadowOf(dialog).clickOnItem(i);
        ((EditText) shadowOf(dialog).getView()).setText("30");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle();
        assertEquals("true", MainScreen.pref(activity, R.string.boot_misc));
        assertEquals("30", MainScreen.pref(activity, R.string.boot_delay));
        // The row's summary joins the choice and the delay in seconds.
        assertEquals("All, 30s delay", text(R.id.tvApplyOnBoot));
    }

    @Test
    public void widgetColoursAreSavedWithPro() throws Exception {
        MainScreen.installUnlocker();
        start();
        row(R.id.layoutWidgetBGColor);
        shadowOf((AlertDialog) MainScreen.dialog()).clickOnItem(1); // the current colour: nothing changes
        // MainScreen.pref reads an unset preference as the string null.
        assertEquals("null", MainScreen.pref(activity, R.string.widgetBGColor));
        row(R.id.layoutWidgetBGColor);
        shadowOf((AlertDialog) MainScreen.dialog()).clickOnItem(4);
        // The preference holds the colour as String.valueOf of its int, so 0xFF009688 is stored as
        // -16738680.
        assertEquals(String.valueOf(0xFF009688), MainScreen.pref(activity, R.string.widgetBGColor));
        assertEquals(0xFF009688, ((ColorDrawable) activity.findViewById(R.id.viewWidgetBGColor).getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "fr")
    public void forceEnglishSavesTheLocaleAndRestarts() throws Exception {
        start();
        // Under the French locale, forcing English saves the current fr as defaultLocale and
        // switches the configuration to en. It then restarts by finishing and starting
        // MainActivity again.
        row(R.id.layoutForceEnglish);
        assertEquals("fr", MainScreen.pref(activity, R.string.defaultLocale));
        assertEquals("true", MainScreen.pref(activity, R.string.forceEnglish));
        assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void forceEnglishOffWithoutSavedLocaleDoesNothing() throws Exception {
        // Sets forceEnglish with no defaultLocale saved, so turning it off has no locale to return
        // to and the row changes nothing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("forceEnglish", true).commit();
        start();
        row(R.id.layoutForceEnglish);
        assertEquals("true", MainScreen.pref(activity, R.string.forceEnglish));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void calibrateChangesOnlyTheOffsetLabel() throws Exception {
        start();
        // The voltage table is read first to show that calibration changes only the saved offset
        // and its label, not this kernel file.
        String table = DeviceStandIn.read("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table");
        row(R.id.layoutCalibrate);
        AlertDialog dialog = (AlertDialog) MainScreen.dialog();
        ((EditText) dialog.findViewById(R.id.editOffset)).setText("-25");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle();
        assertEquals("-25", MainScreen.pref(activity, R.string.voltage_offset));
        assertEquals("-25 mV", text(screen.page(3), R.id.tvOffset));
        assertEquals(table, DeviceStandIn.read("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table"));

        row(R.id.layoutCalibrate);
        dialog = (AlertDialog) MainScreen.dialog();
        ((EditText) dialog.findViewById(R.id.editOffset)).setText("abc");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle();
        // A non-numeric offset opens an error dialog and keeps the previous value of -25.
        assertEquals("Invalid input. Offset not changed.", shadowOf((AlertDialog) MainScreen.dialog()).getMessage().toString());
        assertEquals("-25", MainScreen.pref(activity, R.string.voltage_offset));
    }

    @Test
    public void voltageStepIsChosenFromTheList() throws Exception {
        start();
        row(R.id.layoutVoltageStep);
        // Item 0 of the step list is 5 mV.
        shadowOf((ListView) MainScreen.dialog().findViewById(R.id.listView)).performItemClick(0);
        screen.idle();
        assertEquals("5", MainScreen.pref(activity, R.string.voltageStep));
        assertEquals("5 mV", text(R.id.tvVoltageStep));
    }

    /* Enters a value in the min/max voltage dialog opened from the drawer row */
    private void voltageLimit(int rowId, String value) {
        row(rowId);
        Dialog dialog = MainScreen.dialog();
        ((EditText) dialog.findViewById(R.id.editTextOffset)).setText(value);
        dialog.findViewById(R.id.btnApplySettings).performClick();
        screen.idle();
    }

    @Test
    public void minAndMaxVoltageKeepTheirRange() throws Exception {
        start();
        // The dark theme is turned on first, so the rows rebuilt with the new range can be checked
        // for the dark text colour.
        shadowOf(activity).clickMenuItem(R.id.menuTheme);
        voltageLimit(R.id.layoutMinVoltage, String.valueOf(Voltage.maxValue + 100)); // above the max: ignored
        assertEquals("null", MainScreen.pref(activity, R.string.minVoltage));
        voltageLimit(R.id.layoutMinVoltage, "700");
        voltageLimit(R.id.layoutMaxVoltage, "1500");
        assertEquals("700", MainScreen.pref(activity, R.string.minVoltage));
        assertEquals("700 mV", text(R.id.tvMinVoltage));
        assertEquals("1500", MainScreen.pref(activity, R.string.maxVoltage));
        assertEquals("1500 mV", text(R.id.tvMaxVoltage));
        // the voltage rows offer the new range at once, in the dark theme
        View voltageRow = ((ViewGroup) screen.find(3, R.id.nestedListVoltages)).getChildAt(0);
        assertEquals(new ThemeColors(activity).darkTextColor, ((TextView) voltageRow.findViewById(R.id.tvFreq)).getCurrentTextColor());
        voltageRow.findViewById(R.id.imgBtnEditValue).performClick();
        screen.idle();
        View editor = MainScreen.dialog().getWindow().getDecorView();
        // The editor labels each limit as the value, a newline, then Min or Max.
        assertEquals("700\nMin", text(editor, R.id.tvMin));
        assertEquals("1500\nMax", text(editor, R.id.tvMax));
    }

    @Test
    public void darkThemeStaysAfterARecreation() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.menuTheme);
        screen.controller.recreate();
        // recreate() builds a new activity, so the field is read again from the controller before
        // it is checked.
        activity = screen.controller.get();
        screen.idle();
        assertEquals(activity.getResources().getColor(R.color.darkBg),
                ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor());
        // onCreateOptionsMenu fills a fresh RoboMenu to check which drawable the theme item was
        // given: ic_moon2 in the dark theme.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(R.drawable.ic_moon2, shadowOf(menu.findItem(R.id.menuTheme).getIcon()).getCreatedFromResId());
    }
}
