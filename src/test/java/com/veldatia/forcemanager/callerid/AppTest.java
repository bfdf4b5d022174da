package com.veldatia.forcemanager.callerid;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.veldatia.forcemanager.callerid.jobs.SendDataJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Runs a scheduled request as android-job's platform service does. */
    public static Job runScheduled(Context context, int jobId) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("test"), jobId);
        common.executeJobRequest(common.getPendingRequest(true, true), null);
        return JobManager.instance().getJob(jobId);
    }

    @Test
    public void startedAppBuildsSendDataJobForItsTagOnly() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);

        int syncId = new JobRequest.Builder(SendDataJob.TAG).startNow().build().schedule();
        assertTrue(runScheduled(app, syncId) instanceof SendDataJob);

        int otherId = new JobRequest.Builder("other_tag").startNow().build().schedule();
        assertNull(runScheduled(app, otherId));
    }
}
