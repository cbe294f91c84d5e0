package com.talsazo.wenyuan.liqing;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Periodic job that re-syncs reminder alarms.
 */
public class ReminderJobService extends JobService {
    static final int JOB_ID = 2001;

    @Override
    public boolean onStartJob(JobParameters params) {
        android.util.Log.i("WenyuanReminder", "periodic job run");
        // This runs on the main thread. Returning false marks the job finished as soon as sync
        // returns.
        ReminderScheduler.sync(getApplicationContext());
        // The work is done synchronously; nothing keeps running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
