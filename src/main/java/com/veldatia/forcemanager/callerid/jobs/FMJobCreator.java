package com.veldatia.forcemanager.callerid.jobs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class FMJobCreator implements JobCreator {

    @Override
    @Nullable
    public Job create(@NonNull String tag) {
        // Only SendDataJob.TAG builds a job. Any other tag returns null.
        switch (tag) {
            case SendDataJob.TAG:
                return new SendDataJob();
            default:
                return null;
        }
    }

}
