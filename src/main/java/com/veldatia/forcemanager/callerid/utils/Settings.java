/*
 * Wraps a private SharedPreferences file that holds the last reported call time and the floating
 * window's saved x/y position. It also reports whether drawing over other apps is allowed. Every
 * read and write reopens the same file by name.
 */
package com.veldatia.forcemanager.callerid.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Settings {

    private static final String SETTINGS_FILE = "Settings";
    private static final String LAST_REPORT_CALL = "LAST_REPORT_CALL";
    private static final String PREF_X_FLOATING_WINDOWS = "PREF_X_FLOATING_WINDOWS";
    private static final String PREF_Y_FLOATING_WINDOWS = "PREF_Y_FLOATING_WINDOWS";

    private Settings() {
    }

    public static long getLastReportedCall(Context context) {
        // Returns 0 until a time has been stored.
        return getPreferences(context).getLong(LAST_REPORT_CALL, 0);
    }

    public static void setLastReportedCall(Context context, long time) {
        getPreferences(context).edit().putLong(LAST_REPORT_CALL, time).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    public static void saveXYFloatingWindows(Context context, int x, int y) {
        // Each coordinate goes through its own edit and asynchronous apply; getXFloatingWindows
        // and getYFloatingWindows read them back.
        getPreferences(context).edit().putInt(PREF_X_FLOATING_WINDOWS, x).apply();
        getPreferences(context).edit().putInt(PREF_Y_FLOATING_WINDOWS, y).apply();
    }

    /**
     * Returns the caller's def when no position has been saved yet.
     */
    public static int getXFloatingWindows(Context context, int def){
        return getPreferences(context).getInt(PREF_X_FLOATING_WINDOWS,def);
    }

    public static int getYFloatingWindows(Context context, int def){
        return getPreferences(context).getInt(PREF_Y_FLOATING_WINDOWS,def);
    }

    public static boolean isShowFloatingCallPermissionEnabled(Context context) {
        // From API 23, drawing over other apps needs a runtime grant, checked with
        // canDrawOverlays; on older versions the grant comes with install, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.canDrawOverlays(context);
        } else {
            return true;
        }
    }



    public static boolean allowFloatingCallPermission(Context context) {
        return true;
    }

}
