package com.veldatia.forcemanager.callerid.activites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.veldatia.forcemanager.callerid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsVersionAndAsksPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("1.6 (7)", ((TextView) activity.findViewById(R.id.appVersionText)).getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
