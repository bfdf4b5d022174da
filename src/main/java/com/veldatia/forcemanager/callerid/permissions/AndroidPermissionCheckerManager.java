package com.veldatia.forcemanager.callerid.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * This class defined to check android permissions
 * <p>
 * The result of a check is reported through the methods of AndroidPermissionCallback
 * and also returned to the caller.
 */
public class AndroidPermissionCheckerManager {

    /**
     * Checks whether the call log permission is granted
     * Typical usage is as follow:
     * if (AndroidPermissionCheckerManager.checkPhoneStateCallPermissions(context, callback))
     *
     * @param context
     * @return
     */
    public static boolean checkPhoneStateCallPermissions(Context context, AndroidPermissionCallback callback) {
        // Only READ_CALL_LOG is checked. Every permission added here must be granted for a true
        // result.
        String[] permissions = new String[]{Manifest.permission.READ_CALL_LOG};
        return check(context, callback, permissions);
    }

    /**
     * Check permissions, if permissions already granted executes androidPermissionAlreadyGranted(); if permissions not granted, executes androidPermissionDenied()
     *
     * @param context
     * @param callback
     * @param permissions
     * @return
     */
    private static boolean check(Context context, AndroidPermissionCallback callback, String[] permissions) {
        // The callback must be non-null. Exactly one hook runs, and it runs before the same result
        // is returned.
        boolean result = AndroidPermissionCheckerManager.hasPermissions(context, permissions);
        if (result)
            callback.androidPermissionAlreadyGranted(context);
        else
            callback.androidPermissionDenied(context);
        return result;
    }


    /**
     * A UTILITY method checks if the current app has granted permissions
     *
     * @param context
     * @param permissions
     * @return
     */
    private static boolean hasPermissions(Context context, String[] permissions) {
        // A null context counts as not granted, so the denied hook still runs.
        if (context != null) {
            // Stops at the first missing permission. An empty array with a context yields true.
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("Missing Permission--->", permission);
                    return false;
                }
            }
            return true;
        } else {
            Log.e("Missing Permission", "NO CONTEXT Asking for permissions");
        }
        return false;
    }


    private AndroidPermissionCheckerManager() {
    }

    /**
     * Checks a single permission, with no logging and no callback.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
