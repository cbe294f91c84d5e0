/*
 * Mirrors reminder settings from a JSON config file into one repeating daily AlarmManager alarm,
 * posts a local notification when that alarm fires, and writes the current notification-permission
 * state to a second JSON file. sync reads the config and either schedules or cancels the alarm,
 * while onAlarmFired posts at most one notification per calendar day and then arms the next day's
 * alarm. These paths share a SharedPreferences file that holds the pending trigger time and the
 * last notified day. Every path that touches the alarm builds the same broadcast PendingIntent, so
 * each call replaces or cancels one and the same alarm.
 */
package com.talsazo.wenyuan.liqing;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 记账提醒调度器。
 *
 *  1. 读 ArkTS filesDir 下的 android_reminder.json，把 enabled/hour/minute 同步进来
 *  2. enabled=true → setExactAndAllowWhileIdle（setAndAllowWhileIdle 兜底）
 *  3. JobScheduler 每 15 分钟一次的周期任务
 *  4. 触发后弹本地通知 + 调度下一次，当天已通知则只补 alarm
 *  5. 配置里带 testOnce 标记时立刻推一条，然后清标记
 *  6. 通知权限状态写到 android_notify_state.json
 */
final class ReminderScheduler {
    private static final String TAG = "WenyuanReminder";
    static final String CONFIG_FILE = "android_reminder.json";
    static final String STATE_FILE = "android_notify_state.json";
    static final String CHANNEL_ID = "ledger_reminder";
    private static final int NOTIFICATION_ID = 1001;
    private static final int ALARM_REQUEST = 2001;
    private static final String PREFS = "wenyuan_reminder_state";
    /**
     * Holds the yyyyMMdd day written by onAlarmFired. That day is compared against today so a
     * second firing on the same day skips the notification.
     */
    private static final String KEY_LAST_DAY = "last_notified_day";
    /**
     * Holds the epoch millis of the alarm last registered by scheduleNext. It is cleared by
     * cancelAlarm and onAlarmFired so the guards in scheduleNext stop blocking a reschedule.
     */
    private static final String KEY_TRIGGER = "scheduled_trigger";

    private ReminderScheduler() { }

    /**
     * Both JSON files live here. The code uses the "files" subdirectory of getFilesDir() when that
     * directory exists, and otherwise uses getFilesDir() itself.
     */
    static File arktsDir(Context context) {
        File files = new File(context.getFilesDir(), "files");
        return files.isDirectory() ? files : context.getFilesDir();
    }

    /**
     * The field defaults are 21:30 and disabled. They match the fallbacks that readConfig passes
     * to optInt and optBoolean.
     */
    static final class ReminderConfig {
        boolean enabled;
        int hour = 21;
        int minute = 30;
        boolean testOnce;
    }

    /**
     * Returns null when the file is missing, empty, unreadable or not valid JSON. Callers treat
     * null as "no reminder".
     */
    static ReminderConfig readConfig(Context context) {
        File file = new File(arktsDir(context), CONFIG_FILE);
        if (!file.exists()) return null;
        String text = readText(file);
        if (text == null || text.isEmpty()) return null;
        try {
            JSONObject obj = new JSONObject(text);
            ReminderConfig cfg = new ReminderConfig();
            cfg.enabled = obj.optBoolean("enabled", false);
            // Out-of-range values are pinned rather than rejected, e.g. hour 25 becomes 23 and
            // minute -5 becomes 0.
            cfg.hour = clamp(obj.optInt("hour", 21), 0, 23);
            cfg.minute = clamp(obj.optInt("minute", 30), 0, 59);
            cfg.testOnce = obj.optBoolean("testOnce", false);
            return cfg;
        } catch (Exception e) {
            Log.w(TAG, "parse config failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Rewrites the whole file with only the four known keys and the already clamped hour and
     * minute. After this, the next sync does not send the test notification again.
     */
    private static void clearTestOnce(Context context, ReminderConfig config) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("enabled", config.enabled);
            obj.put("hour", config.hour);
            obj.put("minute", config.minute);
            obj.put("testOnce", false);
            writeText(new File(arktsDir(context), CONFIG_FILE), obj.toString());
        } catch (Exception e) {
            Log.w(TAG, "clear testOnce failed: " + e.getMessage());
        }
    }

    private static void writeNotifyState(Context context, boolean granted) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("granted", granted);
            obj.put("ts", System.currentTimeMillis());
            writeText(new File(arktsDir(context), STATE_FILE), obj.toString());
        } catch (Exception e) {
            Log.w(TAG, "write notify state failed: " + e.getMessage());
        }
    }

    static boolean isNotifyGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm != null && nm.areNotificationsEnabled();
        }
    }

    /**
     * The channel is ensured first so any notification posted later in this call has a channel to
     * post to.
     */
    static void sync(Context context) {
        ensureChannel(context);
        ReminderConfig config = readConfig(context);
        if (config == null) {
            cancelAlarm(context);
            writeNotifyState(context, isNotifyGranted(context));
            return;
        }
        writeNotifyState(context, isNotifyGranted(context));
        if (config.enabled) {
            scheduleNext(context, config.hour, config.minute);
        } else {
            cancelAlarm(context);
        }
        // The test notification is handled after scheduling, so a config with both enabled and
        // testOnce set gets its daily alarm and an immediate notification.
        if (config.testOnce) {
            notifyNow(context, "发送测试通知");
            clearTestOnce(context, config);
        }
    }

    static void ensureChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is only created when it is absent, so later calls leave an existing channel
        // as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "记账提醒", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("每天提醒补记一笔账");
            nm.createNotificationChannel(channel);
        }
    }

    static void scheduleNext(Context context, int hour, int minute) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long trigger = nextTrigger(hour, minute);
        long now = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long last = prefs.getLong(KEY_TRIGGER, 0L);
        // If the same future trigger is already registered, the alarm is not set again. For
        // example, with 21:30 configured and the time now 20:00, repeated syncs all compute
        // today's 21:30 and return here.
        if (last == trigger && trigger > now) return;
        if (last > now - 120000L && last <= now) return; // 已过期触发，等 alarm 自己来
        prefs.edit().putLong(KEY_TRIGGER, trigger).apply();
        PendingIntent pi = alarmPendingIntent(context);
        boolean exact = true;
        // canScheduleExactAlarms exists only from API 31. Below that, exact alarms stay allowed by
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            exact = am.canScheduleExactAlarms();
        }
        try {
            if (exact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
            Log.i(TAG, "alarm scheduled at " + new Date(trigger) + " exact=" + exact);
        } catch (Exception e) {
            Log.w(TAG, "schedule alarm failed: " + e.getMessage());
        }
    }

    /**
     * Cancelling matches on the shared PendingIntent. Clearing KEY_TRIGGER as well means the next
     * scheduleNext is not skipped by its same-trigger check.
     */
    static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(alarmPendingIntent(context));
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TRIGGER).apply();
        }
    }

    static void notifyNow(Context context, String reason) {
        // A denied permission still updates the state file to false, so the stored state reflects
        // what was seen at notify time.
        if (!isNotifyGranted(context)) {
            Log.w(TAG, "notify skipped, permission denied (" + reason + ")");
            writeNotifyState(context, false);
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannel(context);
        // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT because the intent is never modified
        // by the system. The request code NOTIFICATION_ID keeps this PendingIntent separate from
        // the alarm's.
        Intent intent = new Intent(context, EntryEntryAbilityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(
                context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle("该记账了")
                .setContentText("今天还没记？30 秒补一笔")
                .setSmallIcon(R.drawable.ic_stat_ledger)
                .setAutoCancel(true)
                .setContentIntent(pi);
        nm.notify(NOTIFICATION_ID, builder.build());
        Log.i(TAG, "notification published from " + reason);
    }

    /**
     * Arms the alarm at an arbitrary time using the shared alarm PendingIntent, so it replaces any
     * alarm set by scheduleNext. It leaves KEY_TRIGGER as it was.
     */
    static void scheduleAt(Context context, long triggerMillis, String reason) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarmPendingIntent(context);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pi);
            }
            Log.i(TAG, "DEBUG alarm scheduled at " + new Date(triggerMillis) + " reason=" + reason);
        } catch (Exception e) {
            Log.w(TAG, "DEBUG schedule failed: " + e.getMessage());
        }
    }

    /**
     * Does nothing when the config is missing or disabled. In that case no next alarm is armed
     * either.
     */
    static void onAlarmFired(Context context) {
        ReminderConfig config = readConfig(context);
        if (config == null || !config.enabled) return;
        // The day key uses the device's default time zone, so "today" follows local midnight.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        String last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_DAY, "");
        // KEY_TRIGGER is removed before scheduleNext runs. Otherwise the just-fired trigger, which
        // lies within the last two minutes, would make scheduleNext return without arming
        // tomorrow's alarm.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TRIGGER).apply();
        if (!today.equals(last)) {
            notifyNow(context, "alarm");
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_DAY, today).apply();
        }
        scheduleNext(context, config.hour, config.minute);
    }

    /**
     * Builds today's hour:minute at zero seconds and rolls it forward one day if that time is not
     * in the future. For example, at 21:30:00.000 exactly with 21:30 configured, the trigger is
     * equal to now, so tomorrow's 21:30 is returned. DAY_OF_MONTH rollover also carries over month
     * and year ends.
     */
    static long nextTrigger(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long trigger = c.getTimeInMillis();
        if (trigger <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            trigger = c.getTimeInMillis();
        }
        return trigger;
    }

    /**
     * The component, action and request code are the same on every call. That is why AlarmManager
     * treats the results as one alarm for set and cancel.
     */
    private static PendingIntent alarmPendingIntent(Context context) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("com.talsazo.wenyuan.liqing.ALARM");
        return PendingIntent.getBroadcast(context, ALARM_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedulePeriodicJob(Context context) {
        try {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            for (JobInfo job : js.getAllPendingJobs()) {
                // An already pending job is kept so its 15-minute period is not restarted.
                // Fifteen minutes is the smallest period JobScheduler allows.
                if (job.getId() == ReminderJobService.JOB_ID) return;
            }
            ComponentName comp = new ComponentName(context, ReminderJobService.class);
            // Persisted jobs survive a device reboot.
            JobInfo info = new JobInfo.Builder(ReminderJobService.JOB_ID, comp)
                    .setPeriodic(15L * 60L * 1000L)
                    .setPersisted(true)
                    .build();
            js.schedule(info);
            Log.i(TAG, "periodic job scheduled");
        } catch (Exception e) {
            Log.w(TAG, "schedule job failed: " + e.getMessage());
        }
    }

    /**
     * Pins v into [lo, hi], e.g. clamp(30, 0, 23) gives 23.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Reads the whole file in one buffer sized from its length. Any error is logged and turned
     * into null, which readConfig treats as no config.
     */
    private static String readText(File file) {
        java.io.RandomAccessFile raf = null;
        try {
            raf = new java.io.RandomAccessFile(file, "r");
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "read failed: " + e.getMessage());
            return null;
        } finally {
            if (raf != null) {
                try { raf.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Truncates and overwrites the file. Failures are only logged, so callers cannot tell whether
     * the write succeeded.
     */
    private static void writeText(File file, String content) {
        java.io.FileOutputStream out = null;
        try {
            out = new java.io.FileOutputStream(file, false);
            out.write(content.getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            Log.w(TAG, "write failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignored) { }
            }
        }
    }
}
