/*
 * Walks PhoneStateReceiver through a whole call. A ringing phone starts the card service with the
 * caller's number. A second ringing while the card runs is forwarded as INCOMING_CALL_ACTION. The
 * return to idle sends ENDED_CALL_ACTION and schedules one SendDataJob. Both forwarded broadcasts
 * stay within the app's own package. IS_RUNNING is set by hand to act as the running card and is
 * reset at the end, because the flag is static.
 */
package com.veldatia.forcemanager.callerid.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evernote.android.job.JobManager;
import com.veldatia.forcemanager.callerid.jobs.SendDataJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Broadcasts are recorded in send order, so the last entry is the most recent one.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void ringingStartsTheCardAndIdleEndsTheCallAndSyncs() {
        ShadowSettings.setCanDrawOverlays(true);
        BaseFloatingViewService.IS_RUNNING = false;
        JobManager.instance().cancelAll();
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // Sets the state and number the receiver reads. The explicit PHONE_STATE_CHANGED broadcast
        // below is what wakes it this first time.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "600111222");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingCallViewService.class.getName(), started.getComponent().getClassName());
        assertEquals("600111222", started.getStringExtra("incoming_number"));

        // Marks the card as already running, so the next ringing must be forwarded rather than
        // starting the service again.
        BaseFloatingViewService.IS_RUNNING = true;
        // No broadcast is sent here. Robolectric's setCallState also notifies phone-state
        // listeners registered with the telephony manager, and this step and the idle step rely on
        // that.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "600333444");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PhoneStateReceiver.INCOMING_CALL_ACTION, lastBroadcast().getAction());
        assertEquals("600333444", lastBroadcast().getStringExtra("incoming_number"));
        assertEquals(app.getPackageName(), lastBroadcast().getPackage());

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PhoneStateReceiver.ENDED_CALL_ACTION, lastBroadcast().getAction());
        assertEquals(app.getPackageName(), lastBroadcast().getPackage());
        // The cancelAll at the start of the test makes this request the only one made during it.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SendDataJob.TAG).size());
        BaseFloatingViewService.IS_RUNNING = false;
    }
}
