package com.veldatia.forcemanager.callerid.activites;

import android.Manifest;
import android.os.Bundle;
import android.widget.TextView;

import com.veldatia.forcemanager.callerid.R;
import com.veldatia.forcemanager.callerid.permissions.AndroidPermissionManager;
import com.veldatia.forcemanager.callerid.services.FloatingCallViewService;
import com.veldatia.forcemanager.callerid.utils.Settings;

public class MainActivity extends PermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The overlay settings action is requested only when Settings allows the floating call
        // view. Otherwise an empty string takes its place.
        AndroidPermissionManager.getInstance()
                .askPermissions(MainActivity.this,
                                Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.READ_PHONE_STATE,
                                (Settings.allowFloatingCallPermission(this) ? "android.settings.action.MANAGE_OVERLAY_PERMISSION" : ""));
        ((TextView) findViewById(R.id.appVersionText)).setText("1.6 (7)");
    }

    @Override
    protected void onOverlayPermissionGranted() {
        FloatingCallViewService.start(this);
    }

    @Override
    protected void onReadCallLogPermissionGranted() {

    }
}
