/*
 * Applies a saved profile at boot, either at once or after a user-set delay. When the delay is
 * positive, onCreate builds three intents back to this service, told apart by an "action" extra (1
 * apply, 2 cancel, 3 dismiss), and a notification that carries two of them. A start with no action
 * either applies immediately or schedules the apply alarm and runs a countdown thread that updates
 * that notification. That thread and the service share remainingSeconds, dismissed and
 * interrupted, and a cancelled countdown makes the apply step only reset voltage offsets.
 */
package com.mibetra.root.kerneltweaker;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Objects.Profile;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;

import java.util.concurrent.TimeUnit;

public class BootService extends Service {
    private SharedPreferences prefs;
    private PendingIntent alarmIntent;
    private int remainingSeconds;
    private int bootDelay;
    private NotificationManager notificationManager;
    private Thread countdownThread;
    private NotificationCompat.Builder notifBuilder;
    private boolean interrupted = false;
    private long startTime;
    private volatile boolean dismissed = false;

    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bootDelay = prefs.getInt(getString(R.string.boot_delay), 0);
        // The countdown thread later recomputes this from elapsed wall-clock time instead of
        // counting it down.
        remainingSeconds = bootDelay;
        if(bootDelay > 0) {
            Intent i = new Intent(this, BootService.class);
            // The copies share the target component, and only the extras below set them apart;
            // tapping the notification (i) sends action 2, which cancels.
            Intent alarmIntent1 = new Intent(i);
            Intent dismissAlarmIntent = new Intent(i);
            alarmIntent1.putExtra("action", 1);
            i.putExtra("action", 2);
            dismissAlarmIntent.putExtra("action", 3);

            // Request codes 0, 1 and 2 keep the three PendingIntents separate, because intents
            // that differ only in extras would otherwise match the same PendingIntent.
            PendingIntent resultPendingIntent =
                    PendingIntent.getService(this, 0, i, 2);

            alarmIntent = PendingIntent.getService(this, 1, alarmIntent1, 2);

            PendingIntent dismissAlarmPendingIntent = PendingIntent.getService(this, 2, dismissAlarmIntent, 2);
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            notifBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_kt_notif)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(resultPendingIntent)
                    .setDeleteIntent(dismissAlarmPendingIntent);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, and with no action to act
        // on it does nothing further.
        if(intent == null)
            return START_NOT_STICKY;
        int action = intent.getIntExtra("action", 0);

        if(action == 3) {
            //dismiss click received
            this.dismissed = true;
            Toast.makeText(this, getString(R.string.app_name) + " " + getString(R.string.toastBootDismiss) + " " + remainingSeconds + " " + getString(R.string.bootSecondsLabel), Toast.LENGTH_SHORT).show();
            return START_STICKY;
        }
        else if(action == 2) {
            //cancel click received
            if(countdownThread != null)
                countdownThread.interrupt();
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // With the alarm cancelled, action 1 never arrives, so nothing is applied.
            alarmManager.cancel(alarmIntent);
            Toast.makeText(this, getString(R.string.app_name) + " " + getString(R.string.toastBootCancel), Toast.LENGTH_SHORT).show();
            stopSelf();
            return START_NOT_STICKY;
        } else if(action == 1) {
            //apply timer fired
            applyBootProfile();
            // The countdown is stopped after applying, so the interrupted flag it sets cannot
            // affect this apply.
            if(countdownThread != null && countdownThread.isAlive())
                countdownThread.interrupt();
            notificationManager.cancel(1);
            return START_STICKY;
        } else if(prefs.getBoolean(getString(R.string.set_on_boot), false)) {
            if(bootDelay > 0) {
                //start a timer and don't apply anything, Just set an alarm and wait
                startTime = System.currentTimeMillis();
                // Example: a 90-second delay puts the trigger 90000 ms after startTime.
                long triggerTime = startTime + remainingSeconds * 1000;
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                LayoutUtils.setAlarm(alarmManager, triggerTime, alarmIntent);
                startCountdown();
            } else {
                applyBootProfile();
            }
            return START_STICKY;
        } else {
            resetVoltageOffsets();
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    private void startCountdown() {
        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!dismissed && remainingSeconds > 0) {
                        // Example: 125 remaining seconds gives 2 minutes and "05", shown as 2:05.
                        notifBuilder.setContentText(getString(R.string.bootNotifPre) + " " + TimeUnit.SECONDS.toMinutes(remainingSeconds) + ":" + String.format("%02d", + remainingSeconds % 60) + ", " + getString(R.string.bootNotifClickToCancel));
                        notificationManager.notify(1, notifBuilder.build());
                        Thread.sleep(1000);
                        // Deriving the value from startTime keeps sleep drift from adding up; with
                        // a 90 s delay and 3.4 s elapsed, the integer division gives 90 - 3 = 87.
                        remainingSeconds = bootDelay - (int) ((System.currentTimeMillis() - startTime) / 1000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt comes from the cancel action or after applying; in the cancel
                    // case a later apply would only reset offsets.
                    interrupted = true;
                }
                // The notification is removed whether the loop ended by time, dismissal or
                // interrupt.
                notificationManager.cancel(1);
            }
        });
        countdownThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void applyBootProfile() {
        if (interrupted) {
            resetVoltageOffsets();
        } else {
            // Offsets are zeroed unless the power section is enabled for boot and a voltage table
            // has been saved.
            if ((!prefs.getBoolean(getString(R.string.boot_power), false) || prefs.getString(getString(R.string.voltageTable), null) == null))
                resetVoltageOffsets();
            // The four boot_* preferences are passed into a temporary profile, and the Runnable
            // given to apply stops the service when it runs.
            Profile.create(this, "tmp",
                    false,
                    prefs.getBoolean(getString(R.string.boot_cpu), false),
                    prefs.getBoolean(getString(R.string.boot_io), false),
                    prefs.getBoolean(getString(R.string.boot_power), false),
                    prefs.getBoolean(getString(R.string.boot_misc), false)
            ).apply(null, true, true, true, true, new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            });
        }
    }

    private void resetVoltageOffsets() {
        // Both offsets are zeroed in one edit that is committed asynchronously.
        prefs.edit().putInt(getString(R.string.voltage_offset), 0).putInt(getString(R.string.voltage_offset_big), 0).apply();
    }
}
