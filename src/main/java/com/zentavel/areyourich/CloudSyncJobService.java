/*
 * Runs a background upload of the saved game snapshot through AgsApiClient: schedulePeriodic
 * registers this service once with the system JobScheduler, and each run reads the pending
 * snapshot from the app's shared preferences and sends it only when the client reports an online
 * session with unsynced cloud changes. The job stays open until the upload callback reports back,
 * and a failed upload asks the scheduler to retry.
 */
package com.zentavel.areyourich;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Periodic job (every 12 hours) that uploads the pending game snapshot to the cloud.
 */
public class CloudSyncJobService extends JobService {

    private static final int JOB_ID = 3007;
    /**
     * Twelve hours in milliseconds, 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private static final long PERIOD_MS = 12L * 60L * 60L * 1000L;

    public static void schedulePeriodic(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            // A pending job with this ID means it was scheduled earlier; returning keeps that job
            // and its period instead of replacing it.
            for (JobInfo existing : scheduler.getAllPendingJobs()) {
                if (existing.getId() == JOB_ID) {
                    return;
                }
            }
            // Built as not persisted, so the job does not survive a reboot and needs another call
            // here after the device restarts.
            ComponentName cn = new ComponentName(context, CloudSyncJobService.class);
            JobInfo job = new JobInfo.Builder(JOB_ID, cn)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD_MS)
                    .setPersisted(false)
                    .build();
            scheduler.schedule(job);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        SharedPreferences prefs = getSharedPreferences("ags_are_you_rich_v1", MODE_PRIVATE);
        AgsApiClient api = new AgsApiClient(prefs);
        // Returning false tells the system the work is already done, so no job is held open.
        if (!api.isOnlineSession() || !api.isCloudDirty()) {
            return false;
        }
        String pending = prefs.getString("ags_pending_snapshot", "");
        if (pending.isEmpty()) return false;
        try {
            JSONObject snapshot = new JSONObject(pending);
            api.syncGameProgress("are-you-rich", snapshot, new AgsApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject d) { jobFinished(params, false); }
                @Override public void onError(String err) { jobFinished(params, true); }
            });
            // True keeps the job running until a callback calls jobFinished; an error passes true
            // to request a retry, success passes false.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again if the system stops it before the
        // upload callback finishes.
        return true;
    }
}
