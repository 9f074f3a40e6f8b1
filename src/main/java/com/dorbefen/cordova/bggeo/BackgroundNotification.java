/*
 * Static helpers for the native side: they create notification channels, post notifications, read
 * numeric strings from preferences, queue trip events as pending sync rows and set or cancel the
 * exact fatigue-break alarm. createTripEvent only writes a pending row through DatabaseHelper; the
 * background sync posts it later. checkFatigueTimer and cancelScheduledNotifications both build a
 * broadcast PendingIntent from the same request code and the same receiver intent. Because
 * PendingIntent matching ignores extras, the cancel finds the alarm that was set whatever extras
 * it carried.
 */
package com.dorbefen.cordova.bggeo;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import au.com.galsatro.FatigueNotificationReceiver;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;

/**
 * Notifications, the fatigue-break alarm and trip events for the native code.
 */
public class BackgroundNotification {

    /** The fatigue alarm's request code, which is also its notification's id. */
    public static final int FATIGUE_TIMER_REQUEST_CODE = 100;

    /**
     * Channels exist only from API 26 (O); on older versions this does nothing and builders ignore
     * the channel id. The name also serves as the description. Creating a channel whose id already
     * exists does not change its importance, so IMPORTANCE_HIGH holds only on the first call for
     * that id.
     */
    public static void createNotificationChannel(Context context, String channelId, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(name);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Posting with an id that is already showing replaces that notification, so one fixed id shows
     * one notification at a time. The launcher mipmap serves as both the small and the large icon,
     * and setAutoCancel dismisses it on tap. On API 26+ the channel must already exist, or the
     * system does not show it.
     */
    public static void showNotification(Context context, String channelId, String title, String body, int id) {
        int icon = getImageResource(context, "ic_launcher");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
        context.getSystemService(NotificationManager.class).notify(id, builder.build());
    }

    /**
     * Looks the resource up by name at run time in the app's own package; the result is 0 when no
     * mipmap has that name.
     */
    public static int getImageResource(Context context, String name) {
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    /**
     * Reads a number kept as a string, trims it and parses it. A missing key parses the default's
     * own string form, and text that is not an integer also falls back to the default. For example
     * " 42 " gives 42 and "4.5" gives defaultValue. The default is a long but is returned cast to
     * int.
     */
    public static int stringToInt(SharedPreferences pref, String key, long defaultValue) {
        try {
            return Integer.parseInt(pref.getString(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return (int) defaultValue;
        }
    }

    /**
     * Stores a trip event for the route plan as a pending row; the background sync sends it.
     */
    public static void createTripEvent(Context context, String routePlanId, String message) {
        try {
            // Holds the route plan id, the trip-event type, the message as details.description,
            // the current time and the new-record marker; the put calls can only throw
            // JSONException.
            JSONObject event = new JSONObject()
                    .put("id", routePlanId)
                    .put("eventType", RoutePlan.TYPE_TRIP_EVENT)
                    .put("details", new JSONObject().put("description", message))
                    .put("created_at", Instant.now())
                    .put("record_type", AppConstants.RECORD_TYPE_NEW);
            // Stored with no ref_id and with the route plan id as remote_id;
            // insertSyncUploadRecord marks it pending, and that is the status
            // getPendingListAsJsonArray selects.
            DatabaseHelper.getInstance(context).insertSyncUploadRecord(AppConstants.TABLE_ROUTE_PLANS, null,
                    routePlanId, RoutePlan.TYPE_TRIP_EVENT, event.toString(), RoutePlan.getPriority(RoutePlan.TYPE_TRIP_EVENT));
        } catch (JSONException e) {
            // A failed build is only logged, and no row is stored.
            TSLog.logger.debug("createTripEvent: " + e.getMessage());
        }
    }

    /**
     * While a fatigue break runs, sets the alarm that tells the driver when it is complete:
     * last_trip_pause_time + fatigue-timer-remainder, both in Unix seconds.
     */
    public static void checkFatigueTimer(Context context, SharedPreferences pref, SharedPreferences.Editor editor) {
        // Acts only when the fatigue-pause flag reads yes, in any letter case; a missing flag
        // counts as no.
        if (!AppConstants.YES.equalsIgnoreCase(pref.getString(RoutePlan.FATIGUE_TRIP_PAUSE, AppConstants.NO))) {
            return;
        }
        // Both values are Unix seconds kept as strings, and missing or unparsable ones read as 0.
        // With both missing the alarm time is the epoch, and an exact alarm set in the past fires
        // at once.
        long pausedAt = stringToInt(pref, RoutePlan.LAST_TRIP_PAUSE_TIME, 0);
        long remainder = stringToInt(pref, RoutePlan.FATIGUE_TIMER_REMAINDER, 0);
        // The newest started or paused trip supplies the route plan id for the receiver; when
        // there is none, the extra is null.
        RoutePlan trip = DatabaseHelper.getInstance(context).getStartedOrPausedTrip();

        Intent intent = fatigueTimerIntent(context)
                .putExtra("requestCode", FATIGUE_TIMER_REQUEST_CODE)
                .putExtra("title", FatigueNotificationReceiver.FATIGUE_TIMER_NOTIFICATION)
                .putExtra("body", RoutePlan.RESUME_TRIP_AUTO)
                .putExtra("route_plan_id", trip != null ? trip.id : null);
        // The same request code and receiver with FLAG_UPDATE_CURRENT reuse one PendingIntent. A
        // second call replaces its extras, and setting an alarm with the same PendingIntent
        // replaces the earlier time.
        PendingIntent operation = PendingIntent.getBroadcast(context, FATIGUE_TIMER_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP takes wall-clock milliseconds, so the seconds sum is multiplied by 1000. For
        // example, paused at 1000 with 300 seconds left gives 1300 s, which fires at 1,300,000 ms.
        context.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (pausedAt + remainder) * 1000L, operation);
        TSLog.logger.debug("fatigue timer set for " + (pausedAt + remainder));
    }

    /**
     * Rebuilds a PendingIntent equal to the one checkFatigueTimer set, with the same request code
     * and receiver, so cancel removes that alarm. It only touches AlarmManager; a notification
     * already shown stays.
     */
    public static void cancelScheduledNotifications(Context context) {
        PendingIntent operation = PendingIntent.getBroadcast(context, FATIGUE_TIMER_REQUEST_CODE, fatigueTimerIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        context.getSystemService(AlarmManager.class).cancel(operation);
    }

    /**
     * The single source of the receiver intent, so the intents used to set and to cancel stay
     * equal under Intent.filterEquals.
     */
    private static Intent fatigueTimerIntent(Context context) {
        return new Intent(context, FatigueNotificationReceiver.class);
    }
}
