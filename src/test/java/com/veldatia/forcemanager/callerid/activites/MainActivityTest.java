/*
 * Drives MainActivity and AndroidPermissionManager under Robolectric. It covers the version label
 * and the permission request made at launch, the callbacks reported for each permission result,
 * and the settings dialog offered for refused permissions. It also covers the overlay-settings
 * round trip, which ends by starting FloatingCallViewService. Each test gets a freshly set-up
 * activity whose earlier starts are cleared. Dialogs are found by their message text and clicked
 * as a user would. The Listener helper turns each callback into a string, so the order of calls
 * can be compared as one list.
 */
package com.veldatia.forcemanager.callerid.activites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.veldatia.forcemanager.callerid.R;
import com.veldatia.forcemanager.callerid.permissions.AndroidPermissionManager;
import com.veldatia.forcemanager.callerid.services.FloatingCallViewService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String OVERLAY = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
    private static final String[] ASKED = {Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, OVERLAY};

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up the activity can itself start activities. Clearing them means later
        // getNextStartedActivity calls return only what a test's own actions opened.
        shadowOf(activity).clearNextStartedActivities();
        // The platform's permissions, with their label strings, as a device's package manager has them.
        registerPlatformPermission(Manifest.permission.READ_CALL_LOG, "permlab_readCallLog");
        registerPlatformPermission(Manifest.permission.READ_PHONE_STATE, "permlab_readPhoneState");
    }

    private void registerPlatformPermission(String name, String label) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        // The label is looked up by name in the framework's resources, so the refusal dialog can
        // show the real wording. getIdentifier gives 0 when the name is absent.
        info.labelRes = Resources.getSystem().getIdentifier(label, "string", "android");
        shadowOf(activity.getPackageManager()).addPermissionInfo(info);
    }

    /** Presses a button of the shown dialog that says text, as a user does. */
    private static void press(String text, int button) {
        dialogSaying(text).getButton(button).performClick();
        // Idling the main looper lets whatever the click posted run before the test reads started
        // activities or heard callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogSaying(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // getShownDialogs also keeps dialogs that were dismissed, so only a dialog still
            // showing counts as a match.
            if (dialog.isShowing() && message.getText().toString().contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog says " + text);
    }

    @Test
    public void showsVersionAndAsksPermissions() {
        assertEquals("1.6 (7)", ((TextView) activity.findViewById(R.id.appVersionText)).getText().toString());
        // Order matters: READ_CALL_LOG, then READ_PHONE_STATE, then the overlay settings action
        // string, exactly as in ASKED.
        assertArrayEquals(ASKED, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void reportsEachResultAndOffersSettingsForDeniedOnes() {
        List<String> heard = new ArrayList<>();
        Listener listener = new Listener(heard);
        AndroidPermissionManager manager = AndroidPermissionManager.getInstance().setNeverAskAgainListener(listener);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);

        // Results line up with ASKED by index. The listener must hear a grant for the first entry
        // and never-ask-again for the other two, in that order.
        manager.onPermissionResult(activity, 0, ASKED, new int[]{0, -1, -2}, listener);
        assertEquals(List.of("granted " + ASKED[0], "never " + ASKED[1], "never " + OVERLAY), heard);
        assertTrue(manager.isNeverAgainAskedPermissionsDialogShown());

        // The dialog lists refused permissions by their platform labels, which is why setUp
        // registers READ_PHONE_STATE's label. Accepting opens the app-details settings for this
        // package and adds a fourth heard entry, "accept".
        press("- Read phone status and identity\n", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertEquals("accept", heard.get(3));

        // A second identical result shows the dialog again. Only the last heard entry is checked,
        // because this round also appends its own grant and never-ask-again entries first.
        manager.onPermissionResult(activity, 0, ASKED, new int[]{0, -1, -2}, listener);
        press("- Read phone status and identity\n", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel", heard.get(heard.size() - 1));
    }

    @Test
    public void overlayDialogOpensOverlaySettingsAndStartsTheCardOnReturn() {
        // With every permission refused, the activity shows a dialog about displaying over other
        // apps.
        activity.onRequestPermissionsResult(0, ASKED, new int[]{-1, -1, -1});
        press("Display over other apps", DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(108, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // receiveResult answers the pending request that matches the settings intent, so
        // onActivityResult runs with its request code. With overlays now allowed, the card service
        // must be started.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(FloatingCallViewService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Records each callback as a tagged string. Grant, refusal and never-ask-again get distinct
     * prefixes, so a wrong kind of callback shows up in the list comparison.
     */
    private static class Listener implements AndroidPermissionManager.OnAndroidPermissionGranted,
            AndroidPermissionManager.OnNeverAskAgainPermissionDialogListener {
        private final List<String> heard;

        Listener(List<String> heard) {
            this.heard = heard;
        }

        @Override
        public void onAndroidPermissionGranted(String permission, int requestCode) {
            heard.add("granted " + permission);
        }

        @Override
        public void onAndroidPermissionDenied(String permission, int requestCode) {
            heard.add("denied " + permission);
        }

        @Override
        public void onAndroidPermissionDeniedNeverAskAgain(String permission, int requestCode) {
            heard.add("never " + permission);
        }

        @Override
        public void accept() {
            heard.add("accept");
        }

        @Override
        public void cancel() {
            heard.add("cancel");
        }
    }
}
