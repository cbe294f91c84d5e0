/*
 * Exercises ReminderScheduler, ReminderJobService and the alarm and boot broadcasts against
 * Robolectric's shadow alarm and notification managers, with configuration fed in as JSON state
 * files the way ArkTS writes them. sync reads android_reminder.json, clamps the time, and books or
 * cancels the daily alarm. It records whether notifications are granted in
 * android_notify_state.json. It keeps the last booked trigger in shared preferences, so it books
 * neither the same time twice nor one that has just fallen due. A fired alarm posts at most one
 * notification a day and books the next.
 */
package com.talsazo.wenyuan.liqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderSchedulerTest {
    private Application app;
    /**
     * getNextScheduledAlarm removes the alarm it returns while peekNextScheduledAlarm leaves it,
     * and several tests rely on that difference.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Granted by default so alarms can post; the permission test denies it again for its own
        // run.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Writes a state file into getFilesDir()/files, as the ArkTS side does. */
    static void writeState(String name, String json) throws Exception {
        // State files live in getFilesDir()/files, not getFilesDir() itself; mkdirs does nothing
        // when the folder already exists.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "files");
        dir.mkdirs();
        // Files.write replaces any earlier content, so each call sets the whole file.
        Files.write(new File(dir, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject readState(String name) throws Exception {
        File file = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "files"), name);
        // Throws if the file is missing or not a JSON object, so the test fails instead of reading
        // a default.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void assertAlarmAt(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute) {
        assertNotNull(alarm);
        long now = System.currentTimeMillis();
        // The trigger must lie in the future and at most a day ahead: at 09:00 a 07:45 setting
        // lands tomorrow, 22 h 45 min later.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 24L * 3600L * 1000L);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Hour and minute are read in the default time zone that Calendar.getInstance uses.
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
    }

    /** The trigger that ReminderScheduler keeps of the alarm it booked last. */
    private void storeTrigger(long trigger) {
        // Mode 0 is MODE_PRIVATE; apply writes to disk later, but the in-memory preferences change
        // at once, so the next sync sees the new value.
        app.getSharedPreferences("wenyuan_reminder_state", 0).edit().putLong("scheduled_trigger", trigger).apply();
    }

    private String titleOfOnlyNotification() {
        // Fails unless exactly one notification is posted, so a duplicate post is caught too.
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void syncBooksTheNextAlarmWhenEnabledAndCancelsItWhenDisabled() throws Exception {
        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":7,\"minute\":45,\"testOnce\":false}");
        ReminderScheduler.sync(app);
        assertAlarmAt(alarms.peekNextScheduledAlarm(), 7, 45);
        // setUp granted the permission, so sync records granted as true.
        assertTrue(readState("android_notify_state.json").getBoolean("granted"));

        writeState("android_reminder.json", "{\"enabled\":false,\"hour\":7,\"minute\":45}");
        ReminderScheduler.sync(app);
        // Turning the reminder off cancels the booked alarm and posts nothing.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, notifications.size());
    }

    @Test
    public void hourAndMinuteAreClampedAndAnUnreadableConfigCountsAsOff() throws Exception {
        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":25,\"minute\":-5}");
        ReminderScheduler.sync(app);
        // 25 clamps to 23 and -5 to 0, so the alarm is at 23:00.
        assertAlarmAt(alarms.peekNextScheduledAlarm(), 23, 0);

        // Truncated JSON cannot be parsed; it counts as disabled, so the 23:00 alarm is cancelled.
        writeState("android_reminder.json", "{\"enabled\":true,");
        ReminderScheduler.sync(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aTimeAlreadyPastRollsToTomorrow() {
        Calendar past = Calendar.getInstance();
        // A time one minute ago has already passed today.
        past.add(Calendar.MINUTE, -1);
        long trigger = ReminderScheduler.nextTrigger(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        // nextTrigger zeroes seconds and milliseconds and moves to tomorrow: at 10:30:20 the past
        // time is 10:29, giving tomorrow at 10:29:00.
        Calendar expected = (Calendar) past.clone();
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        expected.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(expected.getTimeInMillis(), trigger);
    }

    @Test
    public void exactAlarmOnlyWhenAllowed() throws Exception {
        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":8,\"minute\":0}");
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ReminderScheduler.sync(app);
        // Without exact permission the alarm is booked inexact, which the shadow reports as
        // WINDOW_HEURISTIC.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.getNextScheduledAlarm().getWindowLengthMs());

        // A different hour gives a new trigger, so the duplicate check does not skip this booking.
        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":9,\"minute\":0}");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderScheduler.sync(app);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.getNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void theSameTriggerIsNotBookedTwiceNorOneThatJustFell() throws Exception {
        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":10,\"minute\":0}");
        ReminderScheduler.sync(app);
        // This call also removes the alarm from the shadow's list, so an empty list after the
        // second sync shows that the second sync booked nothing.
        assertNotNull(alarms.getNextScheduledAlarm());
        ReminderScheduler.sync(app);
        assertNull(alarms.peekNextScheduledAlarm());

        // A stored trigger that fell due a minute ago: its alarm is being delivered.
        storeTrigger(System.currentTimeMillis() - 60000L);
        // A trigger stored a minute in the past is inside the two-minute guard, so sync books
        // nothing while that alarm is being delivered.
        ReminderScheduler.sync(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void testOncePostsNowEvenWhenOffAndIsCleared() throws Exception {
        writeState("android_reminder.json", "{\"enabled\":false,\"hour\":6,\"minute\":5,\"testOnce\":true,\"x\":1}");
        // testOnce posts at once even though enabled is false, and books no alarm.
        ReminderScheduler.sync(app);
        assertEquals("该记账了", titleOfOnlyNotification());
        assertNull(alarms.peekNextScheduledAlarm());
        // The file is rewritten with testOnce cleared while hour and minute survive.
        JSONObject config = readState("android_reminder.json");
        assertFalse(config.getBoolean("testOnce"));
        assertEquals(6, config.getInt("hour"));
        assertEquals(5, config.getInt("minute"));
    }

    @Test
    public void theAlarmPostsOnceADayAndBooksTheNext() throws Exception {
        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":11,\"minute\":15}");
        ReminderScheduler.sync(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's PendingIntent carries this action for the alarm receiver.
        assertEquals("com.talsazo.wenyuan.liqing.ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The stored trigger is the one firing now, inside the two-minute guard.
        storeTrigger(System.currentTimeMillis() - 1000L);

        // send delivers the broadcast; idling the main looper runs the receiver, which posts and
        // rebooks.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该记账了", titleOfOnlyNotification());
        Notification posted = notifications.getAllNotifications().get(0);
        // Tapping the notification opens EntryEntryAbilityActivity.
        assertEquals(EntryEntryAbilityActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // The rebooked alarm is at 11:15 again; taking it here leaves the list empty for the
        // second firing.
        assertAlarmAt(alarms.getNextScheduledAlarm(), 11, 15);

        // A second alarm on the same day posts nothing but still books the next one.
        app.getSystemService(NotificationManager.class).cancelAll();
        // On the same day the once-a-day rule holds back the post, yet the next alarm is still
        // booked.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        assertAlarmAt(alarms.peekNextScheduledAlarm(), 11, 15);
    }

    @Test
    public void withoutPermissionNothingIsPostedAndNotGrantedIsRecorded() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":12,\"minute\":0}");
        // Calls the alarm path directly, without a broadcast.
        ReminderScheduler.onAlarmFired(app);
        assertEquals(0, notifications.size());
        // The denial is recorded as granted false.
        assertFalse(readState("android_notify_state.json").getBoolean("granted"));
        // The next alarm is booked even though nothing could be posted.
        assertAlarmAt(alarms.peekNextScheduledAlarm(), 12, 0);
    }

    @Test
    public void bootRestoresChannelAlarmAndPeriodicJob() throws Exception {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Clears the job and channel the app start created, so only the boot receiver can bring
        // them back.
        jobs.cancelAll();
        app.getSystemService(NotificationManager.class).deleteNotificationChannel("ledger_reminder");
        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":13,\"minute\":20}");

        // Robolectric delivers this to the receiver declared in the manifest once the main looper
        // idles.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ledger_reminder"));
        assertAlarmAt(alarms.peekNextScheduledAlarm(), 13, 20);
        assertEquals(ReminderJobService.JOB_ID, jobs.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void thePeriodicJobSyncsAndEndsAtOnce() throws Exception {
        writeState("android_reminder.json", "{\"enabled\":true,\"hour\":14,\"minute\":40}");
        ReminderJobService service = Robolectric.setupService(ReminderJobService.class);
        // false tells JobScheduler the work finished inside onStartJob; null parameters are
        // accepted, as this call shows.
        assertFalse(service.onStartJob(null));
        assertAlarmAt(alarms.peekNextScheduledAlarm(), 14, 40);
    }
}
