package com.veldatia.forcemanager.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Plays the platform's and the companion apps' parts for the tests. */
public final class AppHarness {

    private static final String CALLER_ID_RECEIVER = "com.veldatia.forcemanager.broadcastreceiver.CallerIdReceiver";

    private AppHarness() {
    }

    /** Runs a scheduled request as android-job's platform service does, and returns the job built. */
    public static Job runScheduledJob(Context context, int jobId) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("test"), jobId);
        common.executeJobRequest(common.getPendingRequest(true, true), null);
        return JobManager.instance().getJob(jobId);
    }

    /** The broadcasts with this action that reached the companion apps' CallerIdReceiver. */
    public static List<Intent> sentToCompanions(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getComponent() != null && CALLER_ID_RECEIVER.equals(intent.getComponent().getClassName())
                    && action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
