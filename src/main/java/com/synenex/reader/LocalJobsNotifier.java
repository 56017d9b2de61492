/*
 * Builds and manages the ongoing notification that shows the status of local collection and
 * generation jobs. It also starts MonitorService in the foreground and logs any failure.
 * refreshNotificationIfShown re-posts the notification only while one with id 42 is active, so a
 * dismissed notification is not brought back.
 */
package com.synenex.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

public final class LocalJobsNotifier {

    private static final String CHANNEL_ID = "local_jobs";
    private static final int NOTIFICATION_ID = 42;

    public static Notification buildNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on each build. Creating it again with the same id adds no second
        // channel, and IMPORTANCE_LOW keeps it silent.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "知衡后台状态", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("显示本地采集和每日生成的运行状态");
        manager.createNotificationChannel(channel);
        Intent openIntent = new Intent(context, MainActivity.class);
        // The request code equals the notification id, so this PendingIntent does not collide with
        // the overlay's, which uses code 44.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setContentTitle("知衡本地任务已开启")
                .setContentText("采集：" + AppUtils.describeJobStatus(context, "collection"))
                .setStyle(new Notification.BigTextStyle()
                        .bigText("采集：" + AppUtils.describeJobStatus(context, "collection") + "\n生成："
                                + AppUtils.describeJobStatus(context, "generation")))
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    public static void startMonitorService(BaseScreenActivity context) {
        Intent serviceIntent = new Intent(context, MonitorService.class);
        Object result;
        try {
            // startForegroundService can throw when the app may not start a foreground service.
            // Only the exception's simple class name is logged.
            result = context.startForegroundService(serviceIntent);
        } catch (Throwable t) {
            result = kotlin.ResultKt.createFailure(t);
        }
        Throwable failure = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
        if (failure != null) {
            RunLogger.INSTANCE.logInfo(context, "常驻状态服务启动失败：" + failure.getClass().getSimpleName());
        }
    }

    /** 仅当常驻通知正在显示时才重新发布它。 */
    public static void refreshNotificationIfShown(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications lists only this app's posted notifications. The loop matches by
        // id alone and stops at the first hit.
        StatusBarNotification[] notifications = manager.getActiveNotifications();
        boolean isShown = false;
        int index = 0;
        int length = notifications.length;
        while (true) {
            if (index >= length) {
                break;
            }
            StatusBarNotification statusBarNotification = notifications[index];
            if (statusBarNotification.getId() == NOTIFICATION_ID) {
                isShown = true;
                break;
            }
            index++;
        }
        if (isShown) {
            try {
                // Posting with the same id replaces the shown notification with fresh job status
                // text. Errors while posting are caught and not passed on.
                manager.notify(NOTIFICATION_ID, buildNotification(context));
            } catch (Throwable t) {
                kotlin.ResultKt.createFailure(t);
            }
        }
    }
}
