/*
 * Schedules BackgroundService as a one-off job at most once per process, guarded by a public
 * static flag that callers and tests can reset.
 */
package com.app.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class Util
{
    public static Boolean isScheduled = false;

    private static final int JOB_ID = 12;
    /**
     * 15 * 60 * 1000 = 900000 ms, so the job runs no sooner than 15 minutes after scheduling, and
     * only once some network is available.
     */
    private static final long MIN_LATENCY_MS = 15 * 60 * 1000;

    // Asks JobScheduler for one run of BackgroundService, which calls this again on every start.
    public static void scheduleJob(Context context)
    {
        if (isScheduled) return;

        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, BackgroundService.class))
                .setMinimumLatency(MIN_LATENCY_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
        isScheduled = true;
        Log.i("appDebug", "voucher check scheduled");
    }
}
