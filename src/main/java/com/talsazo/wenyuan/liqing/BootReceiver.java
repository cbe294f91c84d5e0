package com.talsazo.wenyuan.liqing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-syncs reminder alarms and the periodic job when triggered (e.g. after boot), since
 * AlarmManager alarms do not survive reboot on Android.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        android.util.Log.i("WenyuanReminder", "boot receiver: " + (intent == null ? "" : intent.getAction()));
        // Runs the same three setup steps as MyApplication.onCreate, but with no try/catch, so a
        // failure here propagates out of onReceive.
        ReminderScheduler.ensureChannel(context);
        ReminderScheduler.sync(context);
        ReminderScheduler.schedulePeriodicJob(context);
    }
}
