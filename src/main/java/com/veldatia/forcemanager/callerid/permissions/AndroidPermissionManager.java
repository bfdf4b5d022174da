/*
 * Asks Android runtime permissions through one shared manager and turns the system's answer into
 * per-permission callbacks plus a dialog that leads to the app's settings. askPermissions removes
 * empty names and records the request code and the asked list through init, then calls the system
 * request. The host activity or fragment must forward its permission result to onPermissionResult,
 * which ignores any other request code. onPermissionResult first collects the denied permissions
 * that can no longer be prompted, then reports each asked permission to the listener, then shows
 * one dialog listing the collected ones. Names that the package manager does not know, such as the
 * overlay settings action, get their own confirm dialog instead. Each new ask overwrites the
 * stored code and list, so results from an earlier ask are then ignored.
 */
package com.veldatia.forcemanager.callerid.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.veldatia.forcemanager.callerid.R;
import com.veldatia.forcemanager.callerid.utils.AppDialogs;
import com.veldatia.forcemanager.callerid.utils.IntentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidPermissionManager {

    public static final String READ_CALL_LOG = "android.permission.READ_CALL_LOG";
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    private static AndroidPermissionManager instance;
    private OnNeverAskAgainPermissionDialogListener neverAskAgainCallback;
    private List<String> permissionAsked;
    /**
     * Also set false by init and by either button of the settings dialog.
     */
    private boolean neverAgainAskedPermissionsDialogShown; // when multiple permissions are asked it could be prompted multiple times
    /**
     * Denied permissions that the system will no longer prompt for, as found in the latest result;
     * cleared at the start of each analysis.
     */
    private ArrayList<String> neverAgainAskedPermissions = new ArrayList<>();

    /**
     * PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1) equal PackageManager's grant values, so
     * they compare directly with grantResults.
     */
    public final static int NONE = 0;
    public static final int PERMISSION_DENIED = -1;
    public static final int PERMISSION_DENIED_APP_OP = -2;
    public static final int PERMISSION_GRANTED = 0;
    /**
     * A settings action rather than a manifest permission, so getPermissionInfo fails for it and
     * isCustomPermission treats it as custom.
     */
    public final static String MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
    /**
     * Delivered to the host activity's onActivityResult when it returns from the overlay settings
     * screen.
     */
    public final static int REQUEST_PERMISSION_SYSTEM_OVERLAY_RESULT = 108;

    /**
     * Request code of the latest ask; onPermissionResult drops results carrying any other code.
     */
    private int code;

    /**
     * Both public overloads use NONE (0), so the forwarded result must carry request code 0 to be
     * handled.
     */
    public AndroidPermissionManager askPermissions(final AppCompatActivity context, @NonNull String... permissions) {
        return askPermissions(context, NONE, permissions);
    }

    public AndroidPermissionManager askPermissions(Fragment context, @NonNull String... permissions) {
        return askPermissions(context, NONE, permissions);
    }


    /**
     * Results come back to the fragment's own permission callback, while init records the
     * fragment's activity.
     */
    private AndroidPermissionManager askPermissions(Fragment context, int code, @NonNull String... permissions) {
        permissions = filter(permissions);
        init(context.getActivity(), code, permissions);
        context.requestPermissions(permissions,
                code);
        return this;
    }

    /**
     * Asks permissions
     *
     * @param context
     * @param code
     * @param permissions
     * @return
     */
    private AndroidPermissionManager askPermissions(final AppCompatActivity context, int code, @NonNull String... permissions) {
        // Filtering comes before init, so the stored list and the system request hold the same
        // names.
        permissions = filter(permissions);
        init(context, code, permissions);

        ActivityCompat.requestPermissions(context, permissions, code);

        return this;
    }


    /**
     * Filters null or empty
     *
     * @param permissions
     * @return
     */
    private String[] filter(@NonNull String[] permissions) {
        // TextUtils.isEmpty is true for both null and "", so {"a", null, ""} becomes {"a"}.
        ArrayList<String> newPermissions = new ArrayList<>();

        for (String permission :
                permissions) {
            if (!TextUtils.isEmpty(permission))
                newPermissions.add(permission);
        }

        return newPermissions.toArray(new String[]{});
    }

    /**
     * Init method to store attributes
     *
     * @param context
     * @param code
     * @param permissions
     */
    private void init(Context context, int code, @NonNull String[] permissions) {

        // Resets the state of any earlier request, so only one request is tracked at a time.
        this.neverAgainAskedPermissionsDialogShown = false;
        this.code = code;
        this.permissionAsked = Arrays.asList(permissions);
    }


    /**
     * This method analyze if one or more dialogs with 'never ask again' checkbox was shown
     */
    private void holdNeverAgainAskedPermissions(Context context, String[] permissions) {
        // Without this, entries from an earlier result would mark permissions in this result as
        // never ask again.
        this.neverAgainAskedPermissions.clear();

        if (context != null) {

            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // Once a request has returned, a permission that is still denied and has no
                // rationale to show is one the system will not prompt for again.
                if (!AndroidPermissionCheckerManager.isPermissionGranted(context, permission) && !shouldShowRequestPermissionRationale(context, permission)) {
                    // Custom names get their own dialog instead of joining the settings list, and
                    // only for an AppCompatActivity, because the click handler starts an activity
                    // for result.
                    if (isCustomPermission(context, permission) ) {
                        if (context instanceof AppCompatActivity)
                            askForCustomPermissions(context, permission, getOnClickListener((AppCompatActivity) context, permission));

                    } else {
                        this.neverAgainAskedPermissions.add(permission);
                        this.neverAgainAskedPermissionsDialogShown = true;
                    }
                }
            }

        }
    }

    private void askForCustomPermissions(Context context, final String permission, @Nullable final DialogInterface.OnClickListener callback) {
        // The dialog is shown for any custom name except the overlay action below API 23. The
        // listener is null for every name other than the overlay action.
        if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && permission.equals(MANAGE_OVERLAY_PERMISSION)) || !permission.equals(MANAGE_OVERLAY_PERMISSION)) {
            AppDialogs.confirmAlertDialog(
                    context,
                    context.getResources().getString(R.string.app_name),
                    context.getResources().getString(R.string.label_question_accept_permission) + " \n\n" + getPermissionCustomName(context, permission),
                    false,
                    callback
                    ,
                    null,
                    context.getResources().getString(R.string.action_yes),
                    context.getResources().getString(R.string.action_no));
        }
    }

    private DialogInterface.OnClickListener getOnClickListener(final AppCompatActivity context, final String permission) {

        DialogInterface.OnClickListener onClickListener = null;

        // Only the overlay action gets a click handler; every other name falls through to null.
        switch (permission) {
            case MANAGE_OVERLAY_PERMISSION:
                onClickListener = new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /** open the overlay permission settings for this app*/
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                        // The "package:" URI opens the overlay settings page of this app directly.
                        context.startActivityForResult(myIntent, REQUEST_PERMISSION_SYSTEM_OVERLAY_RESULT);
                    }
                };
                break;

            default:
        }

        return onClickListener;
    }

    private boolean isCustomPermission(Context context, String permission) {
        boolean isCustomPermission = false;
        try {
            // Throws NameNotFoundException for names the package manager does not know, and that
            // exception is what marks a name as custom.
            PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
            context.getResources().getString(permissionInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {

            isCustomPermission = true;
            e.printStackTrace();
        }
        return isCustomPermission;
    }

    /**
     * Returns if need to show rationale
     *
     * @param context
     * @param permission
     * @return
     */
    private boolean shouldShowRequestPermissionRationale(Context context, String permission) {

        try {
            // The cast fails for a context that is not an Activity. Returning false then makes any
            // denied permission count as never ask again.
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
        } catch (Exception e) {
            return false;
        }
    }

    public static AndroidPermissionManager getInstance() {
        // Created on first call and shared afterwards, so all askers and result handlers see the
        // same stored code and lists.
        return (instance != null) ? instance : (instance = new AndroidPermissionManager());
    }

    /**
     * Forwarded from activity or fragment
     *
     * @param context
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @param listener
     */
    public void onPermissionResult(Context context, int requestCode, String[] permissions, int[] grantResults, OnAndroidPermissionGranted listener) {

        // The order matters: the never-ask-again list must be filled before the callbacks read it,
        // and the dialog comes after the callbacks.
        if (requestCode == this.code) {
            holdNeverAgainAskedPermissions(context, permissions);
            handlePermissionsCallback(permissions, grantResults, listener, requestCode);
            showNeverAgainAskedPermissions(context);
        }
    }

    /**
     * Handles on permission result
     *
     * @param permissions
     * @param grantResults
     * @param listener
     * @param requestCode
     */
    private void handlePermissionsCallback(String[] permissions, int[] grantResults, OnAndroidPermissionGranted listener, int requestCode) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            // grantResults must be at least as long as permissions, because both are read by the
            // same index.
            int grantResult = grantResults[i];

            // Permissions outside the latest ask are skipped without a callback.
            if (this.permissionAsked != null && this.permissionAsked.contains(permission)) {
                // Grant is checked first. Otherwise an app-op denial (-2) or an entry in the
                // never-ask-again list gives onAndroidPermissionDeniedNeverAskAgain, so a -1 with
                // no rationale is reported as never ask again rather than as denied.
                if (grantResult == PERMISSION_GRANTED) {

                    listener.onAndroidPermissionGranted(permission, requestCode);
                } else if (grantResult == PERMISSION_DENIED_APP_OP || neverAgainAskedPermissions.contains(permission)) {
                    listener.onAndroidPermissionDeniedNeverAskAgain(permission, requestCode);
                } else if (grantResult == PERMISSION_DENIED) {
                    listener.onAndroidPermissionDenied(permission, requestCode);
                }
            }
        }
    }

    /**
     * This method reviews if there are some dialog with 'never ask again' checkbox shown during the flow of check/enforce permissions
     * Otherwise, does nothing
     * <p>
     * This method must be called after handlePermissionsCallback, otherwise already granted permissions can be included
     *
     * @param context
     */
    private void showNeverAgainAskedPermissions(Context context) {
        // With an empty list no dialog is shown and the flag keeps its value.
        if (!this.neverAgainAskedPermissions.isEmpty()) {

            final String permissionsString = getPermissionsString(context);
            /* prompt the dialog to open settings screen*/
            AppDialogs.confirmAlertDialog(
                    context,
                    context.getResources().getString(R.string.key_title_permissions_modal),
                    context.getResources().getString(R.string.key_helptext_permissions_modal) + " \n\n" + permissionsString,
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes opens the app's settings screen and then calls accept; both
                            // buttons clear the flag.
                            IntentManager.openSettingsPermissionScreen(context);
                            if (neverAskAgainCallback != null)
                                neverAskAgainCallback.accept();

                            neverAgainAskedPermissionsDialogShown = false;
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (neverAskAgainCallback != null)
                                neverAskAgainCallback.cancel();

                            neverAgainAskedPermissionsDialogShown = false;
                        }
                    },
                    context.getResources().getString(R.string.action_yes),
                    context.getResources().getString(R.string.action_no));

            // Set right after the dialog is requested; a later button click sets it back to false.
            this.neverAgainAskedPermissionsDialogShown = true;
        }
    }

    /**
     * Gets permissions names and return it
     *
     * @param context
     * @param permission
     * @return
     */
    private String getPermissionCustomName(Context context, String permission) {

        // Only the overlay action has a localized name; any other permission is returned as its
        // raw string.
        switch (permission) {
            case MANAGE_OVERLAY_PERMISSION:
                return context.getResources().getString(R.string.label_apps_on_top);
            default:
                return permission;
        }

    }

    /**
     * Return permission labels
     *
     * @param context
     * @return
     */
    private String getPermissionsString(final Context context) {
        StringBuilder permissionsStringBuilder = new StringBuilder();
        for (String permission : this.neverAgainAskedPermissions) {

            // Permissions granted after the result was analysed are left out of the list.
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                try {
                    PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
                    String permissionLabel = context.getResources().getString(permissionInfo.labelRes);

                    if (!TextUtils.isEmpty(permissionLabel)) {
                        // Uppercases only the first character, so a label "read call log" becomes
                        // "- Read call log". An empty label adds only the newline.
                        permissionsStringBuilder
                                .append("- ")
                                .append((permissionLabel.toUpperCase()).charAt(0))
                                .append(permissionLabel, 1, permissionLabel.length());

                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // Names unknown to the package manager fall back to getPermissionCustomName.
                    permissionsStringBuilder.append("- ").append(getPermissionCustomName(context, permission));
                    e.printStackTrace();
                }
                permissionsStringBuilder.append("\n");


            }
        }

        return permissionsStringBuilder.toString();
    }

    public boolean isNeverAgainAskedPermissionsDialogShown() {
        return this.neverAgainAskedPermissionsDialogShown;
    }

    /**
     * Sets the listener for handling the behaviour on 'neverAskAgain' dialog
     *
     * @param neverAskAgainCallback
     * @return
     */
    public AndroidPermissionManager setNeverAskAgainListener(OnNeverAskAgainPermissionDialogListener neverAskAgainCallback) {
        this.neverAskAgainCallback = neverAskAgainCallback;

        // Returns the shared instance, so calls can be chained after getInstance.
        return instance;
    }

    /**
     * Called once per asked permission in each result, according to its grant value, or as never
     * ask again when a denied one can no longer be asked.
     */
    public interface OnAndroidPermissionGranted {
        void onAndroidPermissionGranted(String permission, int requestCode);

        void onAndroidPermissionDenied(String permission, int requestCode);

        void onAndroidPermissionDeniedNeverAskAgain(String permission, int requestCode);
    }


    /**
     * accept runs when the user chooses to open settings from the never-ask-again dialog, and
     * cancel runs when the user declines.
     */
    public interface OnNeverAskAgainPermissionDialogListener {
        void accept();

        void cancel();
    }
}
