/*
 * Builds a notification through FMNotificationManager and checks what it carries. It must use the
 * ForceManager channel, which must also be registered with the system. It must have the app icon,
 * the orange accent, both the auto-cancel and group-summary flags, and a content intent whose
 * final activity is the given target.
 */
package com.veldatia.forcemanager.callerid.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.veldatia.forcemanager.callerid.R;
import com.veldatia.forcemanager.callerid.activites.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FMNotificationManagerTest {

    @Test
    public void buildsAnAutoCancelSummaryOnTheChannelThatOpensTheTarget() {
        Application app = RuntimeEnvironment.getApplication();
        Intent target = new Intent(app, MainActivity.class);
        Notification notification = FMNotificationManager.getInstance()
                .getNotificationBuild(app, "Title", "Text", target, MainActivity.class).build();

        assertEquals("ForceManager", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ForceManager"));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.FmOrange), notification.color);
        // The mask keeps only the two flags under test, so any other flags the builder sets don't
        // affect the check.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_GROUP_SUMMARY,
                notification.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_GROUP_SUMMARY));
        // A content intent can hold a stack of activities. The last saved intent is the one shown
        // on top, so only its component is compared.
        List<Intent> opened = List.of(shadowOf(notification.contentIntent).getSavedIntents());
        assertEquals(target.getComponent(), opened.get(opened.size() - 1).getComponent());
    }
}
