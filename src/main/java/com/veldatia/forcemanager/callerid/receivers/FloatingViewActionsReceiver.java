/*
 * Relays a broadcast: copies the "contactInfo" string extra from the received intent into a new
 * intent with the callerid receive action, limited to this app's package, and sends it again.
 */
package com.veldatia.forcemanager.callerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FloatingViewActionsReceiver extends BroadcastReceiver {
    public static final String TAG = "ActionsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive --- FloatingViewActionsReceiver" + intent.getAction());
        Intent messageIntent = new Intent();
        messageIntent.putExtra("contactInfo", intent.getStringExtra("contactInfo"));
        messageIntent.setAction("com.veldatia.forcemanager.callerid.action.receive");
        // setPackage limits delivery to receivers inside this app.
        messageIntent.setPackage(context.getPackageName());
        context.sendBroadcast(messageIntent);
    }
}
