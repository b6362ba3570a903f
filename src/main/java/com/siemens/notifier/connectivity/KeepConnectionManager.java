/*
 * Turns the periodic wake-up job on or off and saves the requested choice in NotifierPreferences.
 * Enabling first asks LocalConnectionManager whether wake-up is allowed, then uses WakeUpScheduler
 * to check job 58 and schedule it. Disabling asks the system JobScheduler to cancel that same job
 * id. The job id 58 must match the id WakeUpScheduler schedules under, or the pending check and
 * the cancel miss the job.
 */
package com.siemens.notifier.connectivity;

import android.app.job.JobScheduler;
import android.content.Context;

import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.devicewakeup.WakeUpScheduler;
import com.siemens.notifier.util.NotifierPreferences;

public class KeepConnectionManager {

    private static KeepConnectionManager instance;

    /**
     * Assigned only in the disable branch and kept afterwards; the enable branch never reads it.
     */
    private JobScheduler jobScheduler;

    public static KeepConnectionManager getInstance() {
        if (instance == null) {
            instance = new KeepConnectionManager();
        }
        return instance;
    }

    /**
     * Enabling schedules the wake-up job only when the connection manager allows it and job 58 is
     * not already pending. Disabling cancels job 58 if it is pending.
     */
    public void setWakeupEnabled(Context context, boolean enabled) {
        // Always ends up equal to enabled; it is set separately in each branch before the shared
        // save at the end.
        boolean isWakeUpEnabled;
        NotifierPreferences preferences = new NotifierPreferences(context);
        if (enabled) {
            isWakeUpEnabled = true;
            final LocalConnectionManager connectionManager = LocalConnectionManager.getInstance(context);
            // When wake-up is not allowed, nothing is scheduled, but the flag is still saved as
            // true below.
            final boolean supported = connectionManager.isWakeUpAllowed();
            if (supported) {
                // Checking for a pending job first keeps a repeated enable from scheduling job 58
                // a second time.
                final boolean scheduled = WakeUpScheduler.isJobPending(context, 58);
                if (!scheduled) {
                    WakeUpScheduler.schedule(context);
                }
            }
        } else {
            isWakeUpEnabled = false;
            // getSystemService may return null, so the cancel is guarded by the null check that
            // follows.
            jobScheduler = (JobScheduler) context.getSystemService(JobScheduler.class);
            if(jobScheduler != null) {
                final boolean scheduled = WakeUpScheduler.isJobPending(context, 58);
                if (scheduled)
                    jobScheduler.cancel(58);
            }
        }

        // The requested state is stored either way, even when scheduling was skipped.
        preferences.setKeepConnectionFlag(isWakeUpEnabled);
    }
}
