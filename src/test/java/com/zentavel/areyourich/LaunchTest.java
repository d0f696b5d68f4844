/*
 * Checks that the splash runs down to home on its own, taking at least 1.2 s of world time, and
 * that a tap skips it. Also checks that launch scheduled the periodic cloud-sync job.
 */
package com.zentavel.areyourich;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashRunsDownToHomeAndTheSyncJobIsScheduled() {
        Device d = Device.launch();
        assertEquals(VaultWorld.SCREEN_SPLASH, d.world().screen);
        assertTrue(Flows.framesUntil(d, () -> d.world().screen == VaultWorld.SCREEN_HOME));
        assertTrue(d.world().elapsedTime >= 1.2f);

        JobScheduler js = (JobScheduler) d.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is looked up by its scheduling id; the interval is 12 × 60 × 60 × 1000 =
        // 43,200,000 ms, which is twelve hours.
        JobInfo job = js.getPendingJob(3007);
        assertTrue(job.isPeriodic());
        assertEquals(12L * 60 * 60 * 1000, job.getIntervalMillis());
    }

    @Test
    public void aTapSkipsTheSplash() {
        Device d = Device.launch();
        d.tap(100, 100);
        assertEquals(VaultWorld.SCREEN_HOME, d.world().screen);
    }
}
