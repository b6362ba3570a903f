/*
 * Job that wakes the screen for a moment and then asks WakeUpScheduler to queue the next run. The
 * service and the scheduler form a repeating chain: scheduling runs this job, and this job
 * schedules again. On API 24 and later each job runs once, so the chain continues only because
 * onStartJob reschedules every time.
 */
package com.siemens.notifier.devicewakeup;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.PowerManager;

public class WakeUpJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // Briefly turns the screen on, then schedules the next wake-up.
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock screenWakeLock =
                pm.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "Notifier:Screen_Log");

        if (screenWakeLock != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. Releasing at once leaves the
            // screen to go off on the normal display timeout.
            screenWakeLock.acquire();
            screenWakeLock.release();
        }
        WakeUpScheduler.schedule(getApplicationContext());
        // The work is done, so the job ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the system to reschedule the job if it is stopped before finishing.
        return true;
    }
}
