/*
 * Sends the receiver's two custom actions as ordinary broadcasts and checks what follows. The
 * permission check must report the still-missing permissions to the companion apps, and the open
 * request must start MainActivity as a new task.
 */
package com.veldatia.forcemanager.callerid.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.veldatia.forcemanager.callerid.AppHarness;
import com.veldatia.forcemanager.callerid.activites.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomActionsReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void receive(String action) {
        app.sendBroadcast(new Intent(action));
        // The broadcast is delivered on the main looper, which must be idled before any results
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsTheMissingPermissionsInOrder() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        receive("com.veldatia.forcemanager.action.checkPermissions");

        List<Intent> sent = AppHarness.sentToCompanions("com.forcemanager.floating.view.actions.sendPermissionsInfo");
        assertEquals(3, sent.size());
        // With READ_CALL_LOG granted, only READ_PHONE_STATE and the overlay action remain. The
        // keys array must list them in that order, with phone state first.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, "android.settings.action.MANAGE_OVERLAY_PERMISSION"},
                sent.get(0).getStringArrayExtra("keys"));
    }

    @Test
    public void opensMainActivity() {
        receive("com.veldatia.forcemanager.action.openActivity");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Starting an activity from a receiver's non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK. The mask tests only that flag and ignores any others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
