/*
 * Runs the call-log sync end to end against an in-memory call log. The getLogPhoneCall broadcast
 * starts the card service and schedules SendDataJob. Running that job by hand sends the new recent
 * calls to the companion apps with number, duration, start and end times, call and terminal types,
 * and encoded name. A second test checks that the save action records the current time as the last
 * reported call. CallLogProvider is registered under the call-log authority, so both the test's
 * inserts and the app's queries hit a real SQL table.
 */
package com.veldatia.forcemanager.callerid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.veldatia.forcemanager.callerid.AppHarness;
import com.veldatia.forcemanager.callerid.jobs.SendDataJob;
import com.veldatia.forcemanager.callerid.utils.Settings;
import com.veldatia.forcemanager.callerid.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogSyncTest {

    /**
     * One day in milliseconds, 86,400,000. The long type matters because 30 * DAY is
     * 2,592,000,000, which is past the int range.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final String LOG_CALL = "com.forcemanager.floating.view.actions.getLogPhoneCall";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        // IS_RUNNING is static and outlives single tests, so each test resets it before the card
        // service can be started.
        BaseFloatingViewService.IS_RUNNING = false;
        // Clearing all jobs leaves the SendDataJob request found below as the one this test's
        // broadcast scheduled.
        JobManager.instance().cancelAll();
        // Registers the table-backed provider under CallLog.AUTHORITY, so both addCall's inserts
        // and the app's call-log queries reach it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    private void addCall(String number, long date, int type, int duration, String name) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DURATION, duration);
        call.put(CallLog.Calls.CACHED_NAME, name);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    @Test
    public void getLogPhoneCallSyncsTheNewRecentCallsOldestFirst() {
        long now = System.currentTimeMillis();
        // Marks calls up to 30 days ago as already reported, so the 40-day-old call falls before
        // the mark.
        Settings.setLastReportedCall(app, now - 30 * DAY);
        addCall("600000001", now - 40 * DAY, CallLog.Calls.INCOMING_TYPE, 10, null);
        addCall("600000002", now - 20 * DAY, CallLog.Calls.INCOMING_TYPE, 10, null);
        // A missed call with no number and no name, one minute old, checks the placeholders used
        // for missing values.
        addCall(null, now - 60_000, CallLog.Calls.MISSED_TYPE, 0, null);
        addCall("600000003", now - DAY, CallLog.Calls.OUTGOING_TYPE, 95, "Ana María");

        app.sendBroadcast(new Intent(LOG_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast must start the card service before the sync job is run by hand.
        assertEquals(FloatingCallViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // iterator().next() takes the request the broadcast scheduled; setUp cancelled every other
        // one.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(SendDataJob.TAG).iterator().next();
        AppHarness.runScheduledJob(app, request.getJobId());

        List<Intent> sent = AppHarness.sentToCompanions(LOG_CALL);
        // The first expected broadcast is the one-day-old outgoing call. The missed call from a
        // minute ago follows at index 3, so the older of the two comes first.
        assertEquals(6, sent.size());
        Intent first = sent.get(0);
        assertEquals("600000003", first.getStringExtra("EXTRA_NUMBER"));
        assertEquals(95, first.getIntExtra("DURATION_SECONDS", -1));
        assertEquals(Util.dateToString(new Date(now - DAY)), first.getStringExtra("START_FORMATTED"));
        // The end time is the start plus the duration: now - DAY, plus 95 seconds, that is 95,000
        // ms later.
        assertEquals(Util.dateToString(new Date(now - DAY + 95_000)), first.getStringExtra("END_FORMATTED"));
        assertEquals(1, first.getIntExtra("CALL_TYPE", -1));
        assertEquals(3, first.getIntExtra("TERMINAL_TYPE", -1));
        // The cached name arrives form-URL-encoded in UTF-8: the space becomes '+' and 'í' becomes
        // its two percent-encoded bytes.
        assertEquals("Ana+Mar%C3%ADa", first.getStringExtra("ENCODE"));
        Intent second = sent.get(3);
        assertEquals("--", second.getStringExtra("EXTRA_NUMBER"));
        assertEquals(2, second.getIntExtra("CALL_TYPE", -1));
        // A null number becomes "--" and a null name becomes an empty string, not null.
        assertEquals("", second.getStringExtra("ENCODE"));
    }

    @Test
    public void saveActionStoresNowAsTheLastReportedCall() {
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent("com.veldatia.forcemanager.action.saveLastDateSyncLogPhoneCall"));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value must be at least the time read before the broadcast, since it is taken
        // while the broadcast is handled.
        assertTrue(Settings.getLastReportedCall(app) >= before);
    }

    /** The call log, as Android's provider gives it: a table queried with the caller's selection and order. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * An in-memory database created in onCreate, which lives only as long as this provider
         * instance.
         */
        private SQLiteDatabase calls;

        @Override
        public boolean onCreate() {
            calls = SQLiteDatabase.create(null);
            // The column names match the CallLog.Calls constants that addCall uses as keys, so its
            // ContentValues insert unchanged.
            calls.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER, duration INTEGER, name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI is ignored. Projection, selection, arguments and sort order pass straight to
            // SQLite, so the app's own filter and order decide which rows come back.
            return calls.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given URI unchanged rather than one carrying the new row's id.
            calls.insert("calls", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
