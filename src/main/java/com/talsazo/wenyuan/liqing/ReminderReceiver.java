/*
 * Each reminder alarm that fires hands off to ReminderScheduler.onAlarmFired with the receiver's
 * context, and logs the event first.
 */
package com.talsazo.wenyuan.liqing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles a scheduled reminder alarm going off.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        android.util.Log.i("WenyuanReminder", "alarm fired");
        ReminderScheduler.onAlarmFired(context);
    }
}
