/*
 * Drives the launcher activity under Robolectric and checks the duties it keeps on the host side
 * while ArkTS writes state files. A repeating tick reads android_theme.json to colour the status
 * bar and android_reminder.json to ask for permissions. A global-layout listener writes the
 * keyboard height to android_ime.json, and pausing syncs the reminder alarm and stops the tick.
 * State files go through writeState and readState from ReminderSchedulerTest. Time passes only
 * when runFor or the shadow clock moves the paused main looper, so each check depends on how far
 * the clock was run.
 */
package com.talsazo.wenyuan.liqing;

import static com.talsazo.wenyuan.liqing.ReminderSchedulerTest.readState;
import static com.talsazo.wenyuan.liqing.ReminderSchedulerTest.writeState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EntryEntryAbilityActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the paused main looper's clock by the given seconds and runs every task posted or
     * due in that span, which is how the activity's repeating tick gets to run; in these tests 3
     * seconds is enough for a theme or reminder change to show.
     */
    private static void runFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theLauncherScreenSyncsOnPauseAndStopsTicking() throws Exception {
        // The launch intent comes from the merged manifest, so this also checks that the launcher
        // entry names EntryEntryAbilityActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EntryEntryAbilityActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<EntryEntryAbilityActivity> screen =
                Robolectric.buildActivity(EntryEntryAbilityActivity.class, launch).setup();
        runFor(3);
        // Recorded before dark is written, so an unchanged colour after the pause shows that no
        // tick ran once the screen paused.
        int lightBar = screen.get().getWindow().getStatusBarColor();

        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":20,\"minute\":0}");
        writeState("android_theme.json", "{\"dark\":true}");
        // Pausing must book the alarm for the enabled reminder written just above, without waiting
        // for a tick.
        screen.pause();
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // A tick still running would see the dark theme within these seven seconds and change the
        // colour, as the theme test shows happening within 3.
        runFor(7);
        assertEquals(lightBar, screen.get().getWindow().getStatusBarColor());
    }

    @Test
    public void theStatusBarFollowsTheTheme() throws Exception {
        writeState("android_theme.json", "{\"dark\":true}");
        EntryEntryAbilityActivity screen = Robolectric.setupActivity(EntryEntryAbilityActivity.class);
        View decor = screen.getWindow().getDecorView();
        // 0xFF0F1115 is the colour expected for dark, and the light-status-bar flag is clear, so
        // the system keeps light icons on the bar.
        assertEquals(0xFF0F1115, screen.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        writeState("android_theme.json", "{\"dark\":false}");
        // The running tick rereads the theme file, so the change shows within 3 seconds without
        // recreating the activity.
        runFor(3);
        assertEquals(0xFFF4F6FA, screen.getWindow().getStatusBarColor());
        // With the light colour the flag is set, asking the system for dark status-bar icons.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * hdpi gives a density of 1.5, which the px-to-vp figures below depend on.
     */
    @Test
    @Config(qualifiers = "hdpi")
    public void theKeyboardHeightIsPublishedOnLayout() throws Exception {
        // Created and shown but never resumed, so no tick runs: the layout listener writes.
        EntryEntryAbilityActivity screen =
                Robolectric.buildActivity(EntryEntryAbilityActivity.class).create().start().visible().get();
        // Runs the first layout pass; with no gap under the visible frame the listener writes 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, readState("android_ime.json").getInt("heightVp"));

        // The window reaches 360 px below the visible frame, as with a keyboard: 240 dp at 1.5.
        View decor = screen.getWindow().getDecorView();
        int height = decor.getHeight();
        decor.layout(0, 0, decor.getWidth(), height + 360);
        // Moves the clock 100 ms so this layout falls outside the 80 ms wait after the 0 written
        // at idle; without it the write would be held back and 0 would still be read.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(240, readState("android_ime.json").getInt("heightVp"));

        // A gap under 1/6 of the window is no keyboard; a change within 80 ms of a write waits.
        decor.layout(0, 0, decor.getWidth(), height + 60);
        // This 60 px layout comes right after the 240 write, inside the 80 ms wait, so the file
        // still reads 240.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(240, readState("android_ime.json").getInt("heightVp"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // Now 100 ms past that write the layout is published, and 60 px counts as no keyboard, so
        // 0 is written rather than 60 / 1.5 = 40.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, readState("android_ime.json").getInt("heightVp"));
    }

    @Test
    public void remindersOnAskForNotificationsAndExactAlarmsOnce() throws Exception {
        // Exact alarms are refused so that turning reminders on must also send the user to the
        // exact-alarm settings screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        writeState("android_reminder.json", "{\"enabled\":false}");
        EntryEntryAbilityActivity screen = Robolectric.setupActivity(EntryEntryAbilityActivity.class);
        ShadowActivity shadow = shadowOf(screen);
        // With reminders off, creating and resuming the screen starts nothing and asks for
        // nothing.
        assertNull(shadow.getNextStartedActivity());

        writeState("android_reminder.json", "{\"enabled\":true}");
        // One tick sees reminders turned on and asks for both permissions.
        runFor(3);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        Intent settings = shadow.getNextStartedActivity();
        // The exact-alarm request names this package through a package: data URI.
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The notification permission prompt also shows up as a started activity with this action;
        // draining it leaves the queue empty for the check below.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());

        // Nine more seconds give the tick more runs; the same request object and an empty queue
        // show neither permission is asked for again while reminders stay on.
        runFor(9);
        assertSame(asked, shadow.getLastRequestedPermission());
        assertNull(shadow.getNextStartedActivity());
    }
}
