/*
 * Covers two features. The widget tests use addWidget to save two profiles and place the widget.
 * They drive ProfileWidgetProvider with its row broadcast and by clicking views in the hosted
 * widget. The boot tests store apply-on-boot preferences and broadcast BOOT_COMPLETED. They then
 * build BootService from the intent it asked for and feed it intents taken from its notification
 * or alarm. In both groups, cpu0's governor file shows whether anything was applied.
 * PartialUpdates is registered through @Config so that partial widget updates change the view
 * already shown.
 */
package com.mibetra.root.kerneltweaker;

import static com.mibetra.root.kerneltweaker.DeviceStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.Profile;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The home-screen widget (jobs 59-61) and apply on boot (job 62). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileWidgetBootTest.PartialUpdates.class)
public class ProfileWidgetBootTest {
    private static final String GOVERNOR = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Set by addWidget, which each widget test calls first.
     */
    private int widgetId;

    /* Saved profiles "Stock" (interactive) and "Night" (ondemand), Stock active; the widget is on the home screen */
    private void addWidget() throws Exception {
        DeviceStandIn.load(null);
        ArrayList<Profile> saved = new ArrayList<>();
        // Stock is created while the governor is interactive and Night after the switch to
        // ondemand, so the two profiles hold different governors. The governor is then set back to
        // interactive so that applying Night makes a visible change.
        saved.add(Profile.create(app, "Stock", true, true, false, false, false));
        CpuTuner.setGovernor(app, "ondemand");
        saved.add(Profile.create(app, "Night", false, true, false, false, false));
        Profile.saveBackups(app, saved);
        CpuTuner.setGovernor(app, "interactive");
        // Index 0 marks Stock as the active profile; the rows show this through their indic view.
        prefs.edit().putInt(app.getString(R.string.selectedBackup), 0).apply();
        widgetId = widgets.createWidget(ProfileWidgetProvider.class, R.layout.widget_profile);
    }

    /* A partial update changes only what it sets on the widget shown, as a launcher merges it */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // Reapplies only the actions held in views onto the view already shown, so anything
            // the update doesn't set stays as it was.
            for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    /* A tap on a row: the list's template broadcast with the row's fill-in extra */
    private void tapRow(int position) {
        // Calls the provider directly with the intent a row tap would send: action "list_item" and
        // the row index as "item_extra".
        widgets.getAppWidgetProviderFor(widgetId).onReceive(app,
                new Intent(app, ProfileWidgetProvider.class).setAction("list_item").putExtra("item_extra", position));
    }

    private View widgetView(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    @Test
    public void widgetListsTheSavedProfiles() throws Exception {
        addWidget();
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(ProfileWidgetProvider.WidgetService.class)
                .create().get().onGetViewFactory(new Intent());
        // The factory needs onCreate before getCount, as a widget host would call it.
        rows.onCreate();
        assertEquals(2, rows.getCount());
        // Inflates each row's RemoteViews into real views under a throwaway parent, so their text
        // and visibility can be read.
        View stock = rows.getViewAt(0).apply(app, new FrameLayout(app));
        View night = rows.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals("Night", ((TextView) night.findViewById(R.id.text)).getText());
        // Only the row at the stored index 0 shows the indicator.
        assertEquals(View.VISIBLE, stock.findViewById(R.id.indic).getVisibility());
        assertEquals(View.GONE, night.findViewById(R.id.indic).getVisibility());
    }

    @Test
    public void widgetAppliesThePickedProfile() throws Exception {
        addWidget();
        tapRow(1);
        // A row tap shows only the confirm bar; the governor check after Apply shows nothing was
        // written before that.
        assertEquals(View.VISIBLE, widgetView(R.id.layoutConfirm).getVisibility());
        widgetView(R.id.tvApply).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ondemand", read(GOVERNOR));
        assertEquals("Profile Night applied", ShadowToast.getTextOfLatestToast());
        // Applying stores the picked row, 1, as the new active profile.
        assertEquals(1, prefs.getInt(app.getString(R.string.selectedBackup), -1));
        assertEquals(View.GONE, widgetView(R.id.layoutConfirm).getVisibility());
    }

    @Test
    public void widgetCancelHidesTheConfirmBar() throws Exception {
        addWidget();
        tapRow(1);
        widgetView(R.id.tvCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, widgetView(R.id.layoutConfirm).getVisibility());
        // Cancel leaves no stored pick behind under "selected_index".
        assertFalse(prefs.contains("selected_index"));
        assertEquals("interactive", read(GOVERNOR));
    }

    /* Chosen in the apply-on-boot dialog: the CPU settings (a saved governor), with the given delay; then the phone boots */
    private ServiceController<BootService> boot(int delay) throws Exception {
        DeviceStandIn.load(null);
        prefs.edit().putBoolean(app.getString(R.string.set_on_boot), true).putBoolean(app.getString(R.string.boot_cpu), true)
                .putString(app.getString(R.string.governor), "ondemand").putInt(app.getString(R.string.boot_delay), delay).apply();
        // The broadcast leads the app to ask for BootService. Robolectric records that request
        // without running the service, so the service is built from the recorded intent and
        // started with start id 1.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BootService.class, start).create().startCommand(0, 1);
    }

    /* The countdown notification, posted from the service's own thread */
    private static Notification countdown(ShadowNotificationManager notifications) throws InterruptedException {
        // The notification is posted from another thread, so this polls up to 100 times at 100 ms,
        // about ten seconds. It returns null if nothing was posted by then.
        for (int i = 0; i < 100 && notifications.getNotification(1) == null; i++) Thread.sleep(100);
        return notifications.getNotification(1);
    }

    @Test
    public void bootAppliesAtOnceWithoutDelay() throws Exception {
        ServiceController<BootService> service = boot(0);
        ShadowLooper.idleMainLooper();
        assertEquals("ondemand", read(GOVERNOR));
        // With delay 0 there is no countdown: the settings are applied and the service stops
        // itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bootCountsDownThenAppliesWhenTheAlarmFires() throws Exception {
        ServiceController<BootService> service = boot(5);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE));
        Notification n = countdown(notifications);
        // The countdown may tick once between the start and this read, so either 0:05 or 0:04 is
        // accepted.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .matches("Applying settings in 0:0[45], click to cancel"));
        // Nothing is applied while the countdown runs.
        assertEquals("interactive", read(GOVERNOR));

        // Replays the notification's delete intent as start id 2. The toast shows the countdown
        // goes on, and the alarm replayed next still applies the settings.
        service.withIntent(shadowOf(n.deleteIntent).getSavedIntent()).startCommand(0, 2);   // swiped away
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kernel Toolkit will apply settings in "));
        // Replays the alarm's PendingIntent as start id 3; this is what applies the settings after
        // a delay.
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 3);  // the alarm fires
        ShadowLooper.idleMainLooper();
        assertEquals("ondemand", read(GOVERNOR));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bootCountdownTapCancels() throws Exception {
        ServiceController<BootService> service = boot(5);
        Notification n = countdown(shadowOf((NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE)));
        service.withIntent(shadowOf(n.contentIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("Kernel Toolkit apply on boot cancelled", ShadowToast.getTextOfLatestToast());
        // A tap cancels the pending alarm as well as the apply.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("interactive", read(GOVERNOR));
    }

    @Test
    public void widgetKeepsItsTapsWhenTheAppRefreshesIt() throws Exception {
        addWidget();
        // Makes every full update rebuild the widget's views, so taps only work if the refresh
        // sets their click intents again.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);   // the launcher draws a full update anew, as after a turn
        ProfileWidgetProvider.refreshWidgets(app);          // the app's start, or a widget colour changed
        tapRow(1);
        widgetView(R.id.tvApply).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ondemand", read(GOVERNOR));
    }
}
