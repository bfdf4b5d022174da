package com.veldatia.forcemanager.callerid.permissions;

import android.content.Context;

/**
 * Interface defined to handle android permission responses
 */
public interface AndroidPermissionCallbackI {

    /**
     * Invoke this method if given context have already granted the permission
     *
     * @param context
     */
    void androidPermissionAlreadyGranted(Context context);

    /**
     * Invoke this method if given context have denied the permission
     *
     * @param context
     */
    void androidPermissionDenied(Context context);


}
