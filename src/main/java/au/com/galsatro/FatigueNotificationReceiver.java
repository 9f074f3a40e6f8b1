/*
 * Handles a broadcast that carries requestCode, title, body and route_plan_id extras, and turns it
 * into a high-priority fatigue-timer notification. onReceive first makes sure the channel exists.
 * If the body matches the break-complete text, it records a trip event. It then hands off to
 * showNotification, which builds the notification and posts it from the main thread two seconds
 * later. The request code doubles as the notification id, so a later broadcast with the same code
 * replaces the earlier notification.
 */
package au.com.galsatro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.dorbefen.cordova.bggeo.BackgroundNotification;
import com.dorbefen.locationmanager.logger.TSLog;

public class FatigueNotificationReceiver extends BroadcastReceiver {

    /**
     * Used as both the channel's user-visible name and its description.
     */
    public static final String FATIGUE_TIMER_NOTIFICATION = "Fatigue Timer Notification";
    public static final String FATIGUE_TIMER_CHANEL_ID = "au.com.galsatro.jms.fatiguetimer.channel";
    /**
     * Compared case-insensitively with the body extra, so a body such as "FATIGUE BREAK COMPLETE"
     * also records a trip event.
     */
    public static String RESUME_TRIP_AUTO = "Fatigue break complete";

    @Override
    public void onReceive(Context context, Intent intent) {
        createNotificationChannel(context);
        // Falls back to 1 when the sender sets no request code, so all such broadcasts share one
        // notification slot.
        int requestCode = intent.getIntExtra("requestCode", 1);
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("body");
        String routePlanId = intent.getStringExtra("route_plan_id");

        // The trip event is recorded before the notification is scheduled, so it does not wait for
        // the two-second delay.
        if (message.equalsIgnoreCase(RESUME_TRIP_AUTO)) {
            BackgroundNotification.createTripEvent(context, routePlanId, message);
        }
        // Show the notification
        this.showNotification(context, title, message, requestCode);
    }

    /**
     * Runs on every broadcast; a channel with an existing id is kept, and the user's importance
     * setting for it is preserved.
     */
    private void createNotificationChannel(Context context) {
        // Notification channels only exist on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(FATIGUE_TIMER_CHANEL_ID, FATIGUE_TIMER_NOTIFICATION, importance);
            channel.setDescription(FATIGUE_TIMER_NOTIFICATION);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    public void showNotification(Context context, String title, String message, final int notificationId) {
        TSLog.logger.debug("FatigueNotificationReceiver: " + message);
        // The high priority matters only below API 26, where channels do not exist and priority
        // decides how intrusive the notification is.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FATIGUE_TIMER_CHANEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setChannelId(FATIGUE_TIMER_CHANEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // One launcher resource serves as both icons; on Lollipop and later it is also decoded
        // into a bitmap for the large icon.
        int smallIconId = BackgroundNotification.getImageResource(context, "ic_launcher");

        // Large and small icon
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIconId));
            builder.setSmallIcon(smallIconId);
        } else {
            builder.setSmallIcon(smallIconId);
        }

        Intent targetIntent = new Intent();
        try {
            // Resolves the launch activity from the runtime package, e.g. package "a.b" gives
            // "a.b.MainActivity"; if the lookup throws, the intent is left without a target class.
            targetIntent.setClass(context, Class.forName(String.format("%s.MainActivity", context.getPackageName())));
        } catch (Exception e) {
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from here reuses one
        // PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The builder is final so the delayed runnable can capture it; onReceive returns before
        // the notification is actually posted.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, builder.build());
            }
        }, 2000);

    }
}
