/*
 * Checks that checkPhoneStateCallPermissions answers from the READ_CALL_LOG grant and reports the
 * outcome through its callback. The first call runs without the grant and the second with it.
 */
package com.veldatia.forcemanager.callerid.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionCheckerManagerTest {

    /**
     * JUnit makes a new test instance for each test, so this log starts empty every time. Each
     * entry ends with ';', so call order can be read from one string.
     */
    private final StringBuilder heard = new StringBuilder();
    private final AndroidPermissionCallback callback = new AndroidPermissionCallback() {
        @Override
        public void androidPermissionAlreadyGranted(Context context) {
            heard.append("granted;");
        }

        @Override
        public void androidPermissionDenied(Context context) {
            heard.append("denied;");
        }
    };

    @Test
    public void answersAndCallsBackOnTheCallLogPermission() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(AndroidPermissionCheckerManager.checkPhoneStateCallPermissions(app, callback));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        assertTrue(AndroidPermissionCheckerManager.checkPhoneStateCallPermissions(app, callback));
        // Each check hits exactly one callback method, so the two calls leave exactly two entries
        // in call order: the refusal first, then the grant.
        assertEquals("denied;granted;", heard.toString());
    }
}
