/*
 * Sends broadcasts that link this caller-ID app with the packages in FM_PACKAGES, and also opens
 * this app's settings screen and builds a MainActivity intent. Call logging, number lookup,
 * permission reporting and the detail openers each build an action intent with extras. They then
 * hand it to sendBroadcastToAllPackages, which aims it explicitly at the CallerIdReceiver class in
 * each listed package. The call-ended broadcast instead stays inside this app's own package.
 */
package com.veldatia.forcemanager.callerid.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veldatia.forcemanager.callerid.activites.MainActivity;

import java.util.List;

public class IntentManager {

    public static final String GET_LOG_PHONE_CALL = "com.forcemanager.floating.view.actions.getLogPhoneCall";
    public static final String CONTACT_INFO_KEY = "contactInfo";

    private static final String FM_PACKAGE_ROOT = "com.veldatia.forcemanager";
    private static final String FM_CALLER_ID_RECEIVER = "com.veldatia.forcemanager.broadcastreceiver.CallerIdReceiver";
    private static final String FM_ACTION_SEND_PERMISSION_INFO = "com.forcemanager.floating.view.actions.sendPermissionsInfo";
    private static final String FM_ACTION_GET_NUMBER_INFO = "com.forcemanager.floating.view.actions.getInfo";
    private static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    private static final String DURATION = "DURATION_SECONDS";
    private static final String START_FORMATTED = "START_FORMATTED";
    private static final String END_FORMATTED = "END_FORMATTED";
    private static final String CALL_TYPE = "CALL_TYPE";
    private static final String TERMINAL_TYPE = "TERMINAL_TYPE";
    private static final String ENCODE = "ENCODE";
    private static final String INCOMING_NUMBER = "incomingNumber";

    /**
     * Each cross-package broadcast is sent once per entry here, so supporting another package
     * variant means adding it to this array.
     */
    private static final String[] FM_PACKAGES = {
            "com.veldatia.forcemanager.devel",
            "com.veldatia.forcemanager",
            "com.veldatia.forcemanager.qa"
    };
    private static final String OPEN_COMPANY_DETAIL_ACTION = "com.forcemanager.floating.view.actions.openCompanyDetail";
    private static final String OPEN_CONTACT_DETAIL_ACTION = "com.forcemanager.floating.view.actions.openContactDetail";
    private static final String ID_ENTITY = "idEntity";

    public static void openSettingsPermissionScreen(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI carrying this app's own package name points the details screen at this
        // app, where the user can grant permissions.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Packs one call record into extras under the key constants above. Receiving code must read
     * the same keys with the same types: int for duration, call type and terminal type, and String
     * for the rest.
     */
    public static void logPhoneCall(Context context, int duration, String startFormatted, String endFormatted, int callType,
                                    int terminalType, String number, String encode){
        Intent intent = new Intent();
        intent.setAction(GET_LOG_PHONE_CALL);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(DURATION, duration);
        intent.putExtra(START_FORMATTED, startFormatted);
        intent.putExtra(END_FORMATTED, endFormatted);
        intent.putExtra(CALL_TYPE, callType);
        intent.putExtra(TERMINAL_TYPE, terminalType);
        intent.putExtra(ENCODE, encode);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach a package that has never been
        // launched or was force-stopped; without it, such a receiver would be skipped.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        sendBroadcastToAllPackages(intent, FM_CALLER_ID_RECEIVER, context);
    }

    public static void getInfo(Context context, String number) {
        Intent intent = new Intent(FM_ACTION_GET_NUMBER_INFO);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The number travels under "incomingNumber", a different key from the EXTRA_NUMBER that
        // logPhoneCall uses.
        intent.putExtra(INCOMING_NUMBER, number);

        sendBroadcastToAllPackages(intent, FM_CALLER_ID_RECEIVER, context);
    }

    public static Intent mainActivityIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * Unlike the other senders, this is not aimed at the packages in FM_PACKAGES: it stays inside
     * this app.
     */
    public static void sendCallEnded(Context context, String incomingNumber) {
        Intent endedCallIntent = new Intent("com.veldatia.forcemanager.callerid.action.ended_call");
        endedCallIntent.putExtra("incoming_number", incomingNumber);
        endedCallIntent.setPackage(context.getPackageName());
        context.sendBroadcast(endedCallIntent);
    }

    /**
     * Reuses one Intent object: each pass overwrites its component with the next package plus the
     * given receiver class and sends it. One call therefore yields three explicit broadcasts, and
     * afterwards the intent keeps the last component.
     */
    private static void sendBroadcastToAllPackages(Intent intent, String receiverClassName, Context context) {
        for (String fmPackage : FM_PACKAGES) {
            intent.setComponent(new ComponentName(fmPackage, receiverClassName));
            context.sendBroadcast(intent);
        }
    }

    public static void sendPermissionStatus(Context context, List<String> permissions) {
        // Copies the permission names into a String array because the extra is stored as a
        // String[] under "keys"; an empty list sends an empty array.
        String[] keys = permissions.toArray(new String[permissions.size()]);
        Intent intentSendPermissionsInfo = new Intent(FM_ACTION_SEND_PERMISSION_INFO);
        intentSendPermissionsInfo.putExtra("keys", keys);
        intentSendPermissionsInfo.setPackage(context.getPackageName());
        intentSendPermissionsInfo.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        sendBroadcastToAllPackages(intentSendPermissionsInfo, FM_CALLER_ID_RECEIVER, context);
    }

    public static void openContactDetail(Context context, long idEntity){
        openDetailByAction(context, idEntity, OPEN_CONTACT_DETAIL_ACTION);
    }

    public static void openCompanyDetail(Context context, long idEntity){
        openDetailByAction(context, idEntity, OPEN_COMPANY_DETAIL_ACTION);
    }

    /**
     * Shared by the contact and company openers. Only the action differs, and the entity id goes
     * out as a long under "idEntity".
     */
    private static void openDetailByAction(Context context, long idEntity, String action){
        Intent extras = new Intent(action);
        extras.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        extras.putExtra(ID_ENTITY, idEntity);
        sendBroadcastToAllPackages(extras, FM_CALLER_ID_RECEIVER, context);
    }
}
