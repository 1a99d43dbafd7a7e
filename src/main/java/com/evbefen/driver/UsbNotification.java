/*
 * Keeps one process-wide instance that posts or cancels a single notification, titled with the
 * application's label and carrying the caller's message.
 */
package com.evbefen.driver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts and cancels the one notification of the USB driver through Android's NotificationManager.
 */
public class UsbNotification {
    /**
     * The post and the cancel share this id, so a new message replaces the one shown and
     * cancelNofitications removes it.
     */
    private static final int NOTIFICATION_ID = 1;
    private static UsbNotification mInstance = null;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    private UsbNotification(Context context) {
        // The application context is kept, so the singleton does not hold on to an Activity that
        // was passed in.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized UsbNotification getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance,
        // whatever context they pass.
        if (mInstance == null)
            mInstance = new UsbNotification(context);
        return mInstance;
    }

    public void createNotification(String message) {
        Notification notification = new Notification.Builder(mContext)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()))
                .setContentText(message)
                .build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void cancelNofitications() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
