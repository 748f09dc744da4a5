/*
 * Stand-in for the push vendor's NotificationsUtils (served by no registry here):
 * asks the system whether this app's notifications are on.
 */
package com.alicloud.android;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationsUtils {
    public static boolean isNotificationEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }
}
