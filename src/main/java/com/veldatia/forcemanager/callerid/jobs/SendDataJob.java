package com.veldatia.forcemanager.callerid.jobs;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.veldatia.forcemanager.callerid.utils.IntentManager;
import com.veldatia.forcemanager.callerid.utils.Settings;
import com.veldatia.forcemanager.callerid.utils.Util;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class SendDataJob extends Job {

    public final static String TAG = "sync_send_tag";
    private static String logPrefix = "SendDataJob--->";
    private static final String ERROR_ID = "--";
    // Amortiguación para evitar enviar llamadas que se remonten a por ejemplo 2 años anterior de lastReportedCall
    // Si lastReportedCall es muy muy viejo, descartas las llamadas a 2 semanas.
    private static final long MAX_OLD_LAST_CALL = 14 * 1000 * 3600 * 24;
    /**
     * Call type codes passed to IntentManager. Any other call log type maps to -1.
     */
    private static final int PHONECALL_TYPE_INCOMING = 0;
    private static final int PHONECALL_TYPE_OUTGOING = 1;
    private static final int PHONECALL_TYPE_LOST = 2;
    private static final int TERMINAL_TYPE_ANDROID = 3;


    @Override
    @NonNull
    protected Job.Result onRunJob(Job.Params params) {
        // isBetweenAllowedInterval always returns true, so every run syncs.
        if (isBetweenAllowedInterval()) {
            return syncJob();
        }
        return Job.Result.SUCCESS;

    }

    /**
     * log catches its own exceptions, so errors while querying or sending calls still end in
     * SUCCESS.
     */
    private Job.Result syncJob() {
        Job.Result result = Job.Result.SUCCESS;
        Log.d(TAG, logPrefix + "Executing service");
        try {
            Context context = this.getContext();
            log(context);
        } catch (Exception e) {
            e.printStackTrace();
            result = Job.Result.FAILURE;
        }
        return result;

    }

    private void fakeJob() throws Exception {
        for (int i = 0; i <= 30; i++) {
            Thread.sleep(1000);
            Log.d(TAG, logPrefix + "processing---->" + i);
        }
    }

    private void log(Context context) {
        Cursor c = null;
        long lastReportedCall = Settings.getLastReportedCall(context);
        try {
            String[] projection = new String[]{
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.DATE,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.CACHED_NAME};
            // Selects only calls after lastReportedCall, sorted by date ascending so the oldest
            // are sent first.
            c = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, projection,
                    "date>?",
                    new String[]{
                            String.valueOf(lastReportedCall)},
                    CallLog.Calls.DATE);
            if (c != null) {
                int number = c.getColumnIndex(CallLog.Calls.NUMBER);
                int date = c.getColumnIndex(CallLog.Calls.DATE);
                int cachedName = c.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int type = c.getColumnIndex(CallLog.Calls.TYPE);
                int duration = c.getColumnIndex(CallLog.Calls.DURATION);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    String callDate = null;
                    Date startDate;
                    String numberS;
                    long now = new Date().getTime();
                    do {
                        startDate = getStartDate(c, date);
                        callDate = Util.dateToString(startDate);
                        // A null number is sent as "--".
                        numberS = c.getString(number) == null ? ERROR_ID : c.getString(number);
                        // Calls older than 14 days, measured from a single "now" taken before the
                        // loop, are skipped even if newer than lastReportedCall.
                        if (now - startDate.getTime() < MAX_OLD_LAST_CALL) {
                            int callDuration = c.getInt(duration);
                            // A null cached name becomes "" and is URL-encoded as UTF-8. For
                            // example, "Ana María" becomes "Ana+Mar%C3%ADa".
                            String name = (c.getString(cachedName) == null) ? "" : c.getString(cachedName);
                            int callType = getCallType(c.getInt(type));
                            IntentManager.logPhoneCall(context, callDuration, callDate, getDateFormat(startDate, callDuration), callType, TERMINAL_TYPE_ANDROID, numberS, URLEncoder.encode(name, "UTF-8"));
                            Log.d(TAG, logPrefix + "Logging call: " + numberS + " date: " + callDate + ", callType: " + callType);
                            // Waits 500 ms after each sent call, so 20 sent calls take at least 10
                            // s of job time.
                            Thread.sleep(500);
                        } else {
                            Log.d(TAG, logPrefix + "Avoided logPhoneCall due date is older than 2 weeks ago: " + numberS + " date: " + callDate);
                        }

                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns the end time, which is start plus duration in seconds. For example, 10:00:00 plus 95
     * gives 10:01:35.
     */
    private String getDateFormat(Date startDate, int duration) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.SECOND, duration);
        return Util.dateToString(cal.getTime());
    }

    private Date getStartDate(Cursor c, int date) {
        long time = c.getLong(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.getTime();
    }

    private static boolean isNotScheduled() {
        return JobManager.instance().getAllJobsForTag(TAG) == null || JobManager.instance().getAllJobsForTag(TAG).isEmpty();
    }

    public static void scheduleJob(Context context) {
        Log.d(TAG, logPrefix + "Scheduling SyncPendingCrud Job");
        // startNow runs as soon as possible. setUpdateCurrent(true) replaces a pending request
        // with the same tag instead of adding another.
        JobRequest job = new JobRequest.Builder(TAG)
                .startNow()
                .setUpdateCurrent(true)
                .build();

        job.schedule();

    }

    private int getCallType(int i) {
        switch (i) {
            case CallLog.Calls.INCOMING_TYPE:
                return PHONECALL_TYPE_INCOMING;
            case CallLog.Calls.OUTGOING_TYPE:
                return PHONECALL_TYPE_OUTGOING;
            case CallLog.Calls.MISSED_TYPE:
                return PHONECALL_TYPE_LOST;
        }
        return -1;
    }


    private boolean isBetweenAllowedInterval() {
        return true;
    }
}
