/*
 * Checks that starting the app, which Robolectric does before each test by creating the manifest's
 * Application, already creates the ledger_reminder notification channel and schedules the periodic
 * reminder job, with no activity or broadcast involved.
 */
package com.talsazo.wenyuan.liqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void appStartCreatesChannelAndPeriodicJob() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ledger_reminder"));
        // get(0) takes the first pending job; with none the list is empty and the test fails on
        // the index.
        assertEquals(ReminderJobService.JOB_ID,
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    }
}
