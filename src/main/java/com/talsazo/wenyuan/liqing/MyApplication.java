/*
 * Sets up reminders once per process start: it ensures the notification channel, syncs alarms and
 * schedules the periodic job, logging any failure instead of throwing.
 */
package com.talsazo.wenyuan.liqing;

import ohos.stage.ability.adapter.StageApplication;

public class MyApplication extends StageApplication {
    private static final String LOG_TAG = "WenyuanReminder";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ReminderScheduler.ensureChannel(this);
            ReminderScheduler.sync(this);
            ReminderScheduler.schedulePeriodicJob(this);
        } catch (Exception error) {
            android.util.Log.w(LOG_TAG, "reminder init failed: " + error.getMessage());
        }
    }
}
