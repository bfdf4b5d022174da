/*
 * Routes two broadcast actions. The get-log action schedules SendDataJob and starts
 * FloatingCallViewService. The save action stores the current time as the last reported call in
 * Settings; any other action does nothing.
 */
package com.veldatia.forcemanager.callerid.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldatia.forcemanager.callerid.jobs.SendDataJob;
import com.veldatia.forcemanager.callerid.utils.Settings;

public class CallLogInfoBroadcastReceiver extends BroadcastReceiver {
    public static final String GET_LOG_PHONE_CALL = "com.forcemanager.floating.view.actions.getLogPhoneCall";
    private static final String SAVE_LAST_DATE_SYNC_LOG_PHONE_CALL = "com.veldatia.forcemanager.action.saveLastDateSyncLogPhoneCall";
    
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        switch (action) {
            case GET_LOG_PHONE_CALL:
                SendDataJob.scheduleJob(context);
                FloatingCallViewService.start(context);
                break;
            case SAVE_LAST_DATE_SYNC_LOG_PHONE_CALL:
                // Stores epoch milliseconds at the moment the broadcast is handled.
                Settings.setLastReportedCall(context, System.currentTimeMillis());
                break;
        }
    }
}
