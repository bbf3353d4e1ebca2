/*
 * Delivers a push broadcast to the app and follows it by hand. The broadcast must start the
 * I_S_G_M service, and the test then runs that service's onHandleIntent itself. The resulting
 * system notification is checked for its title, its text and the screen that its content intent
 * opens.
 */
package com.tortato.eyemails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aPushMessageShowsASystemNotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast carries the push receive action with the app's package as its category,
        // and its message extra is the text the notification must show.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.tortato.eyemails").putExtra("message", "School closes at noon today"), null);
        // A condition that is already true still idles the main looper once, which delivers the
        // broadcast before the started service is read.
        Screens.waitFor("the broadcast", () -> true);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(I_S_G_M.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services, so the service is built from the same intent
        // and its work is called directly.
        Robolectric.buildIntentService(I_S_G_M.class, started).create().get().onHandleIntent(started);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("EyeSchool", shadowOf(notification).getContentTitle().toString());
        assertEquals("School closes at noon today", shadowOf(notification).getContentText().toString());
        assertEquals(L_A_A.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
