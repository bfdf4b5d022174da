package com.veldatia.forcemanager.callerid.activites;

import android.Manifest;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.veldatia.forcemanager.callerid.permissions.AndroidPermissionManager;
import com.veldatia.forcemanager.callerid.utils.Settings;

public abstract class PermissionActivity extends AppCompatActivity
        implements AndroidPermissionManager.OnAndroidPermissionGranted, AndroidPermissionManager.OnNeverAskAgainPermissionDialogListener {

    /**
     * Registers this activity on the shared manager singleton at construction, before onCreate
     * runs.
     */
    protected AndroidPermissionManager permissionManager = AndroidPermissionManager.getInstance().setNeverAskAgainListener(this);

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results with this activity as the grant listener, so onAndroidPermissionGranted
        // receives each grant.
        permissionManager.onPermissionResult(
                this,
                requestCode,
                permissions,
                grantResults,
                this);
    }

    @Override
    public void onAndroidPermissionDenied(String permission, int requestCode) {

    }

    @Override
    public void onAndroidPermissionGranted(String permissionName, int requestCode) {
        // Names are compared case-insensitively. The overlay settings action is matched the same
        // way as a runtime permission. Both checks run independently.
        if (Manifest.permission.READ_CALL_LOG.equalsIgnoreCase(permissionName)) {
            onReadCallLogPermissionGranted();
        }
        if ("android.settings.action.MANAGE_OVERLAY_PERMISSION".equalsIgnoreCase(permissionName)) {
            onOverlayPermissionGranted();
        }
    }

    @Override
    public void onAndroidPermissionDeniedNeverAskAgain(String permission, int requestCode) {

    }

    @Override
    public void cancel() {

    }

    @Override
    public void accept() {

    }

    protected void onReadCallLogPermissionGranted() {

    }

    protected void onOverlayPermissionGranted() {

    }

    protected void onOverlayPermissionDenied() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result passes through the overlay check. Other request codes are
        // ignored.
        handleOverlayCase(requestCode, resultCode, data);
    }

    private void handleOverlayCase(int requestCode, int resultCode, Intent data) {
        if (requestCode == AndroidPermissionManager.REQUEST_PERMISSION_SYSTEM_OVERLAY_RESULT) {
            // resultCode and data are not used. The outcome is read only from Settings after
            // returning from the overlay screen.
            if (Settings.isShowFloatingCallPermissionEnabled(this)) {
                onOverlayPermissionGranted();
            } else {
                onOverlayPermissionDenied();
            }
        }
    }
}
