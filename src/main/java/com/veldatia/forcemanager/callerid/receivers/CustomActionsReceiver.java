/*
 * Handles two custom broadcast actions. One opens MainActivity. The other checks the call log and
 * phone state permissions and reads a Settings flag, then reports what still has to be requested
 * through IntentManager. onReceive picks the handler by the intent's action.
 * checkPermissionsAction gathers three booleans, and getPermissions turns them into the list that
 * is sent.
 */
package com.veldatia.forcemanager.callerid.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.veldatia.forcemanager.callerid.activites.MainActivity;
import com.veldatia.forcemanager.callerid.utils.IntentManager;
import com.veldatia.forcemanager.callerid.utils.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives custom actions.
 */
public class CustomActionsReceiver extends BroadcastReceiver {
    public static final String TAG = "CustomActionsReceiver";
    /**
     * Action matched in onReceive to run the permission check; OPEN_ACTIVITY_ACTION below opens
     * the main screen.
     */
    private static final String CHECK_PERMISSIONS_ACTION = "com.veldatia.forcemanager.action.checkPermissions";
    private static final String OPEN_ACTIVITY_ACTION = "com.veldatia.forcemanager.action.openActivity";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or null action is ignored. The null check must come before the switch,
        // because switching on a null String throws NullPointerException.
        if (intent != null) {
            Log.d(TAG, "onReceive --- " + TAG + intent.getAction());
            String action = intent.getAction();

            if (action == null) {
                return;
            }
            // Any other action falls through the switch with no effect.
            switch (action) {
                case CHECK_PERMISSIONS_ACTION:
                    checkPermissionsAction(context);
                    break;
                case OPEN_ACTIVITY_ACTION:
                    openActivity(context);
                    break;
            }
        }
    }

    /**
     * Opens MainActivity in a new task, with an intent that carries no extras.
     */
    private void openActivity(Context context) {
        Intent intentMainActivity = new Intent(context, MainActivity.class);
        // The context here belongs to a receiver, not an activity, and starting an activity from
        // such a context requires FLAG_ACTIVITY_NEW_TASK.
        intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentMainActivity);
    }

    /**
     * Check if necessary permissions are granted or not and send the missing ones
     * through IntentManager.
     */
    public void checkPermissionsAction(Context context) {
        // Each check is reduced to a boolean by comparing against PERMISSION_GRANTED, so anything
        // else counts as missing.
        boolean callLogPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED ;
        boolean phonePermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ;
        // Unlike the two checks above, this is a stored setting rather than a grant check; true
        // means the overlay entry is requested.
        boolean askFloatPermission = Settings.allowFloatingCallPermission(context);

        // The list is sent even when it is empty, for example when both permissions are granted
        // and the setting is false.
        IntentManager.sendPermissionStatus(context, getPermissions(callLogPermissionGranted, phonePermissionGranted, askFloatPermission));

    }

    /**
     * If one permission is missing, we add this permission to a list.
     * If one permission is granted, we do not add this permission to the list.
     * @return Permissions to be asked.
     */
    private List<String> getPermissions(boolean callLogPermissionGranted, boolean phonePermissionGranted, boolean askFloatPermission) {
        // Order is fixed: call log, then phone state, then overlay. For example, call log granted,
        // phone state denied and the flag true gives [READ_PHONE_STATE, the overlay settings
        // action].
        List<String> permissions = new ArrayList<>();
        if (!callLogPermissionGranted) {
            permissions.add(Manifest.permission.READ_CALL_LOG);
        }
        if (!phonePermissionGranted) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (askFloatPermission) {
            // This entry is a settings action string, not a Manifest permission, so a consumer of
            // the list must handle it differently from the other two.
            permissions.add("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        }
        Log.d(TAG, "onReceive --- " + TAG + "--- sending-->"  + permissions.size());

        return  permissions;
    }

}
