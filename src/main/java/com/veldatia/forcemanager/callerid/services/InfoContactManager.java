/*
 * Lazily created single instance whose methods return fixed results. No number counts as disabled,
 * an info request does nothing, and getInfo returns a new ResultPhoneInfo.
 */
package com.veldatia.forcemanager.callerid.services;

import android.content.Context;

class InfoContactManager {
    private static InfoContactManager me;

    public static InfoContactManager getInstance() {
        if (me == null) {
            me = new InfoContactManager();
        }
        return me;
    }

    public boolean checkNumberDisabled(Context baseContext, String number) {
        return false;
    }

    public void requestContactInfo(Context context, String incomingNumber) {
    }

    public ResultPhoneInfo getInfo(Context getBaseContext, String number) {
        return new ResultPhoneInfo();
    }
}
