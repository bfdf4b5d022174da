/*
 * On its first broadcast, registers a PhoneStateListener with TelephonyManager for call-state
 * changes; later broadcasts to the same instance add nothing. Ringing starts the floating card, or
 * forwards the number to the card that is already running. Going idle announces the call end
 * through IntentManager and schedules SendDataJob. The three action strings name the broadcasts
 * the floating service filters on.
 */
package com.veldatia.forcemanager.callerid.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veldatia.forcemanager.callerid.jobs.SendDataJob;
import com.veldatia.forcemanager.callerid.utils.IntentManager;

public class PhoneStateReceiver extends BroadcastReceiver {

    public final static String RECEIVED_CALL_ACTION = "com.veldatia.forcemanager.callerid.action.receive";
    public static final String INCOMING_CALL_ACTION = "com.veldatia.forcemanager.callerid.action.incoming_call";
    public static final String ENDED_CALL_ACTION = "com.veldatia.forcemanager.callerid.action.ended_call";
    /**
     * Null until the first onReceive; once set, it stops this receiver instance from creating
     * another listener.
     */
    PhoneStateListener PhoneListener;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(PhoneStateReceiver.class.getSimpleName(), "----> Listener---1");
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (PhoneListener == null) {
            PhoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    super.onCallStateChanged(state, phoneNumber);
                    Log.d(PhoneStateReceiver.class.getSimpleName(), "----> Listener----2");

                    // OFFHOOK is ignored, so answering a call leaves the card as it is.
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:

                            handleCallIdle(context, phoneNumber);
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:

                            handleCallRinging(context, phoneNumber);
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            break;
                    }
                }
            };
            // getSystemService may return null, and listening is then skipped.
            if (mgr != null) {
                mgr.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

    }

    /**
     * An empty number ends in PresenterFloatingView.getInfo hiding the card without starting a
     * lookup.
     */
    private void handleCallRinging(Context context, String phoneNumber) {
        if (context != null) {
            FloatingCallViewService.start(context, phoneNumber);
        }
    }

    private void handleCallIdle(Context context, String phoneNumber) {
        if (context != null) {
            IntentManager.sendCallEnded(context, phoneNumber);
            SendDataJob.scheduleJob(context);
        }
    }
}
