/*
 * Schedules the wake-up job and checks whether a job id is still pending. On API 24 and later it
 * queues a single run at least 30 seconds out, and WakeUpJobService reschedules after each run.
 * Older versions use one periodic job with a 30-second interval instead. Both paths use the same
 * fixed job id, so scheduling again replaces any pending job with that id rather than adding
 * another.
 */
package com.siemens.notifier.devicewakeup;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class WakeUpScheduler {
    public static void schedule(Context context) {
        ComponentName componentName = new ComponentName(context, WakeUpJobService.class);
        // The job id is 58 here; isJobPending takes its id as an argument, so callers must pass 58
        // to check this job.
        JobInfo.Builder builder = new JobInfo.Builder(58, componentName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMinimumLatency(30000L);
        } else {
            builder.setPeriodic(30000L);
        }

        JobScheduler jobScheduler =
                context.getSystemService(JobScheduler.class);
        // Without a JobScheduler nothing is scheduled and the chain stops silently.
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

    public static boolean isJobPending(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob is available only from API 24. Earlier versions scan every pending job and
        // compare ids, for example returning true when one of them has id 58 and 58 was passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (scheduler != null && scheduler.getPendingJob(jobId) != null) {
                return true;
            }
        } else {
            if (scheduler != null) {
                for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
                    if (jobInfo.getId() == jobId) {
                        return true;
                    }
                }
            }
        }


        return false;
    }
}
