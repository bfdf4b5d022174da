package com.veldatia.forcemanager.callerid.permissions;

import android.content.Context;

/**
 * Default no-op implementation of AndroidPermissionCallbackI, so subclasses override only what they need
 */
public abstract class AndroidPermissionCallback implements AndroidPermissionCallbackI {

    /**
     * Both hooks are empty, so subclasses override only the outcome they react to.
     */
    public AndroidPermissionCallback() {
    }


    @Override
    public void androidPermissionAlreadyGranted(Context context) {

    }

    @Override
    public void androidPermissionDenied(Context context) {

    }
}
