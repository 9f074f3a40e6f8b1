/*
 * Robolectric tests that drive MainActivity through its lifecycle and check the fatigue-break
 * alarm through the shadow AlarmManager. A fatigue break is written to shared preferences before
 * the activity goes to the background, and an alarm is expected only in that case, due at the
 * pause time plus the remaining seconds. Starting the activity again must cancel that alarm and
 * load the background-task plugin. Firing the alarm's PendingIntent must post the notification
 * after two seconds of main-looper time and store a trip event for upload.
 */
package com.evtavo.roadtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import au.com.galsatro.FatigueNotificationReceiver;

import com.dorbefen.cordova.bggeo.AppTest;
import com.dorbefen.locationmanager.logger.TSLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Android launches MainActivity; the app goes to the background; the fatigue alarm fires. */
public class MainActivityTest extends AppTest {

    /**
     * Every call reads the same system service, so alarms scheduled by one activity instance are
     * still visible after a second instance is built.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /**
     * Records a pause at 1900000000 seconds with 600 seconds left; the alarm in the second test is
     * then due at (1900000000 + 600) * 1000 = 1900000600000 ms. commit() writes synchronously, so
     * the values are stored before trip() and before any activity reads them.
     */
    private void fatigueBreak() {
        prefs.edit().putString("fatigue-trip-pause", "yes").putString("last_trip_pause_time", "1900000000")
                .putString("fatigue-timer-remainder", "600").commit();
        trip("paused");
    }

    @Test
    public void startLoadsThePluginThatCancelsTheFatigueAlarm() throws Exception {
        fatigueBreak();
        // The first instance goes to the background during the break, which schedules the single
        // alarm that the next activity's start must cancel.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        assertEquals(1, alarms().getScheduledAlarms().size());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GalsatroBackgroundTask").size() > 0);
        assertTrue(TSLog.logger.text().contains("OnLifecycleEvent: onStartListener"));
        // appView is declared on CordovaActivity and is read here through reflection, with
        // setAccessible, rather than through an accessor.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaPlugin plugin = ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("GalsatroBackgroundTask");
        // The action name is arbitrary, so this checks that the plugin returns true for an action
        // it has no special case for.
        assertTrue(plugin.execute("any", new JSONArray(), new CallbackContext("1", null)));
    }

    @Test
    public void goingToTheBackgroundSetsTheAlarmOnlyDuringAFatigueBreak() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // No break is recorded yet, so going to the background must leave the alarm list empty.
        app.pause().stop();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        fatigueBreak();
        // The same instance is brought back to resumed before it pauses again, because pause and
        // stop are valid only after resume.
        app.restart().resume().pause().stop();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(1900000600000L, scheduled.get(0).triggerAtTime);
        Intent intent = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(FatigueNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Fatigue break complete", intent.getStringExtra("body"));
        assertEquals("7", intent.getStringExtra("route_plan_id"));
    }

    @Test
    public void theAlarmShowsTheNotificationAfterTwoSecondsAndStoresTheTripEvent() throws Exception {
        fatigueBreak();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        // The receiver's intent carries the notification id as requestCode; -1 marks a missing
        // extra.
        int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", -1);

        alarm.operation.send();
        // 1900 ms of looper time is still short of the two-second delay, so no notification exists
        // yet; the further 100 ms reaches exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(notification(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Notification shown = notification(id);
        assertEquals(FatigueNotificationReceiver.FATIGUE_TIMER_CHANEL_ID, shown.getChannelId());
        assertEquals("Fatigue Timer Notification", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fatigue break complete", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing the alarm must also queue exactly one pending trip_event row, whose upload data
        // carries route plan id 7.
        assertEquals(List.of("trip_event"), rows("pending"));
        assertTrue(value("SELECT data FROM sync_uploads").contains("\"id\":\"7\""));
    }
}
