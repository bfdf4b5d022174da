/*
 * Checks that the Robolectric application is the app's App class and that its job setup builds a
 * SendDataJob only for that job's tag. Start-now requests are scheduled and then run through
 * AppHarness, the same way the platform job service runs them.
 */
package com.veldatia.forcemanager.callerid;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evernote.android.job.JobRequest;
import com.veldatia.forcemanager.callerid.jobs.SendDataJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startedAppBuildsSendDataJobForItsTagOnly() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);

        int syncId = new JobRequest.Builder(SendDataJob.TAG).startNow().build().schedule();
        assertTrue(AppHarness.runScheduledJob(app, syncId) instanceof SendDataJob);

        int otherId = new JobRequest.Builder("other_tag").startNow().build().schedule();
        // For any other tag the harness returns null, because no job is built for it.
        assertNull(AppHarness.runScheduledJob(app, otherId));
    }
}
