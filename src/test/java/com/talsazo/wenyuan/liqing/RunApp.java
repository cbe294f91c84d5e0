/*
 * Starts the launcher activity as a device would, after seeding the app's state folder from a
 * folder on disk. It lets the ticks run for seven seconds and pauses the activity. It then prints
 * what the host side produced: Wenyuan log lines, every state file, the next alarm and the titles
 * of posted notifications. It asserts nothing, so it serves to watch how the host reacts to a
 * given set of ArkTS state files.
 */
package com.talsazo.wenyuan.liqing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Start: runs the app under Robolectric, its host here, doing the host's part only. Not a test
 * (surefire's name patterns skip it); run it by name:
 * mvn -q test -Dtest=RunApp -Dapp.files=example
 * The files of the folder named by app.files are copied into getFilesDir()/files, as the ArkTS
 * side writes them.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File files = new File(app.getFilesDir(), "files");
        files.mkdirs();
        // Without app.files nothing is copied in.
        String from = System.getProperty("app.files");
        if (from != null) {
            for (File file : new File(from).listFiles()) {
                // REPLACE_EXISTING lets a seeded file overwrite one already in the folder.
                Files.copy(file.toPath(), new File(files, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The user taps Allow on the notification prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest rather than named, so whichever activity is
        // the launcher gets run.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // Seven seconds of main-looper time let the repeating tick run before the pause syncs the
        // reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        controller.pause();

        System.out.println("== log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only tags starting with Wenyuan are printed.
            if (item.tag.startsWith("Wenyuan")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("== " + files);
        for (File file : files.listFiles()) {
            System.out.println(file.getName() + " " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // Prints none when no alarm is booked, as when reminders are off.
        System.out.println("== next alarm: " + (alarm == null ? "none" : new Date(alarm.getTriggerAtMs())));
        System.out.println("== notifications");
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println(notification.extras.getString(Notification.EXTRA_TITLE));
        }
    }
}
