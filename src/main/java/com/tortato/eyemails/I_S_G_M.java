/*
 * Runs once per intent on the IntentService worker thread, turning the "message" extra into a
 * notification that opens L_A_A when tapped, then tells G_M_B_R the work is done so its wake lock
 * is released.
 */
package com.tortato.eyemails;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Shows a push message handed over by G_M_B_R as a system notification.
 */
public class I_S_G_M extends IntentService {
    /**
     * A fixed id makes each new message replace the notification still showing from the previous
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    public I_S_G_M() {
        super("I_S_G_M");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String message = intent.getStringExtra("message");

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, L_A_A.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.eyenotification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());

        // Must stay the last step so the wake lock covers the notification work.
        G_M_B_R.completeWakefulIntent(intent);
    }
}
