package com.mibetra.root.kerneltweaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mibetra.root.kerneltweaker.Activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Test helper: starts MainActivity on the device stand-in as the launcher does and drives its screen. */
public final class MainScreen {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private MainScreen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Resets the stand-in (applying the given overlay script, or none), then starts the app and waits for its start-up check. */
    public static MainScreen start(String overlay) throws Exception {
        DeviceStandIn.reset(overlay);
        // setup() runs create, start, resume and visible, as a launcher start does. The idle that
        // follows lets the posted start-up check run.
        MainScreen screen = new MainScreen(Robolectric.buildActivity(MainActivity.class).setup());
        screen.idle();
        return screen;
    }

    public static MainScreen start() throws Exception {
        return start(null);
    }

    /** Runs what is due on the main thread, and lets posted and delayed work of the next moment happen. */
    public void idle() {
        // The paused main looper runs nothing by itself. Advancing the clock by 50 ms runs only
        // what falls due in that window, so longer delays stay pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The page of tab i (0 Info, 1 CPU, 2 I/O, 3 Power, 4 Misc, 5 Profiles). */
    public View page(int tab) {
        // Relies on the pager holding every page as a child in tab order. getChildAt returns null
        // for a page that was never created.
        return ((ViewGroup) activity.findViewById(R.id.viewPager)).getChildAt(tab);
    }

    public <T extends View> T find(int tab, int id) {
        return page(tab).findViewById(id);
    }

    /** Taps the view with this id on tab i and lets the app react. */
    public void click(int tab, int id) {
        find(tab, id).performClick();
        idle();
    }

    public static Dialog dialog() {
        // The most recently created dialog, or null if there is none. It may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }

    /** Installs the Pro unlocker, signed with the app's key, as a buyer would; takes effect at the next start. */
    public static void installUnlocker() {
        Application app = RuntimeEnvironment.getApplication();
        // The same signature goes on both the app and the unlocker, so a check that compares their
        // signatures passes.
        Signature key = new Signature("0102030405");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{key};
        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = app.getString(R.string.obsecurePackageName);
        unlocker.applicationInfo = new ApplicationInfo();
        unlocker.applicationInfo.packageName = unlocker.packageName;
        unlocker.signatures = new Signature[]{key};
        shadowOf(app.getPackageManager()).installPackage(unlocker);
    }

    public static String pref(Context c, int key) {
        // String.valueOf turns a missing key into the text "null", so callers compare against that
        // string rather than checking for null.
        return String.valueOf(android.preference.PreferenceManager.getDefaultSharedPreferences(c).getAll()
                .get(c.getString(key)));
    }
}
