/*
 * Tests of the location SDK's headless event handling. Each test posts HeadlessEvents on EventBus,
 * then checks the local server, the database, preferences, notifications and speech. Many tests
 * post a terminate event first and take its request, so later checks see only their own requests.
 * The cases cover: sending pending rows with each event, and storing events when offline or after
 * a failed post; resuming a paused trip by speed; fatigue warnings and their reset; over-speeding
 * checks against Overpass ways; lone-worker check-ins; provider changes; geofences; and the
 * remaining event kinds.
 */
package com.dorbefen.cordova.bggeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.PowerSaveChangeEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.RecordedRequest;

/** The location SDK's headless events, posted on EventBus as the SDK posts them. */
public class HeadlessTaskTest extends AppTest {

    /**
     * Unix seconds, the unit the app's time preferences use.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Numbers are stored as strings, the form stringToInt parses; commit writes synchronously, so
     * the handler sees the value at once.
     */
    private void set(String key, long value) {
        prefs.edit().putString(key, String.valueOf(value)).commit();
    }

    /**
     * All text spoken by the latest TextToSpeech engine, or an empty list when no engine was
     * created.
     */
    private List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? Collections.emptyList() : shadowOf(tts).getSpokenTextList();
    }

    /**
     * The event sent with a call follows the pending rows, so it is the array's last entry.
     */
    private JSONObject last(JSONArray posted) throws Exception {
        return posted.getJSONObject(posted.length() - 1);
    }

    @Test
    public void terminatePostsPendingRowsWithTheEventAndMarksThemSynced() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_STARTED);
        pendingRow(RoutePlan.TYPE_TRIP_START);
        // Set to yes so the test can check that terminate resets it to no.
        prefs.edit().putString("previous-speeding-status", "yes").commit();
        // The reply names id 1, the pending row, so only that row is marked synced.
        reply = "{\"data\":[1]}";

        post(BackgroundGeolocation.EVENT_TERMINATE, null);

        JSONArray posted = sent(take(), "tracking/android-background-call");
        // The pending row plus the terminate event, which carries plan id 7.
        assertEquals(2, posted.length());
        assertEquals(1, posted.getJSONObject(0).getInt("primary_key"));
        assertEquals("OLD", posted.getJSONObject(0).getString("record_type"));
        assertEquals("app_terminate", last(posted).getString("eventType"));
        assertEquals("7", last(posted).getString("id"));
        // Rows are marked synced after the reply, off the test thread.
        await(() -> rows("pending").isEmpty());
        assertEquals(Collections.singletonList(RoutePlan.TYPE_TRIP_START), rows("synced"));
        assertEquals("no", prefs.getString("previous-speeding-status", null));
    }

    @Test
    public void offlineEventsAreStoredAsPendingRows() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_STARTED);
        offline();

        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        post(BackgroundGeolocation.EVENT_HEARTBEAT, null);
        post(BackgroundGeolocation.EVENT_GEOFENCE, geofence("start"));

        noRequest();
        // Each event became a pending row, in order; the start geofence is stored as a stop
        // check-in.
        assertEquals(Arrays.asList("app_terminate", "heartbeat", "trip_stop_checkin"), rows("pending"));
        // Nothing was handed out, so the flag never went up.
        assertFalse(DatabaseHelper.isAlreadySyncingOfflineData);
    }

    @Test
    public void aFailedPostStoresTheEventAndLeavesTheRowsPending() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_STARTED);
        pendingRow(RoutePlan.TYPE_TRIP_START);
        replyCode = 500;

        post(BackgroundGeolocation.EVENT_TERMINATE, null);

        // The post still goes out with the row and the event; after the 500, the event joins the
        // queue and the row stays pending.
        assertEquals(2, sent(take(), "tracking/android-background-call").length());
        await(() -> rows("pending").size() == 2);
        assertEquals(Arrays.asList("trip_start", "app_terminate"), rows("pending"));
        // The flag must drop after a failure too, or the queue would never be sent again.
        await(() -> !DatabaseHelper.isAlreadySyncingOfflineData);
    }

    @Test
    public void aPausedTripResumesAtTheCompanySpeed() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_PAUSED);
        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        // Every later post fails, so the resume request ends up queued.
        replyCode = 500;

        post(BackgroundGeolocation.EVENT_LOCATION, at(2.5f)); // 9 km/h, under trip_pause_speed 10
        assertEquals("paused", value("SELECT route_status FROM route_plans"));
        post(BackgroundGeolocation.EVENT_LOCATION, at(5f)); // 18 km/h

        // The first request is the resume, sent only once the speed passed trip_pause_speed: 2.5
        // m/s is 9 km/h, under 10; 5 m/s is 18 km/h, over it.
        RecordedRequest request = take();
        assertEquals("/app/12/d1/tracking/resume-route-plan", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("7", body.getString("id"));
        assertEquals(RoutePlan.RESUME_TRIP_SPEED, body.getString("description"));
        // The plan is set to started locally even though its post failed.
        assertEquals("started", value("SELECT route_status FROM route_plans"));
        await(() -> rows("pending").size() == 1); // the failed resume waits for the next sync
        // The queued resume keeps plan 7 as its remote_id.
        assertEquals("7", value("SELECT remote_id FROM sync_uploads"));

        replyCode = 200;
        post(BackgroundGeolocation.EVENT_HEARTBEAT, null); // the resumed trip feeds the event posts
        assertEquals("7", last(sent(take(), "tracking/android-background-call")).getString("id"));
    }

    @Test
    public void fatigueWarningsComeInOrderOnceEachAndResetAfterRest() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_STARTED);
        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        take();
        // max_driving 120 s, company policy 30 s: first at 90, second at 120, third at 150.
        long[] drivenSoFar = {95, 125, 155, 200};
        // Each pass stores the next driving value and a fresh GPS time, then posts a fix. After
        // pass n, notifications 1 to n exist and n phrases have been spoken, both capped at three,
        // so the fourth pass repeats nothing.
        for (int warning = 1; warning <= 4; warning++) {
            set(AppConstants.TRIP_IN_PROGRESS_SINCE, drivenSoFar[warning - 1]);
            set(AppConstants.LAST_GPS_TIME, now());
            post(BackgroundGeolocation.EVENT_LOCATION, at(5f));
            for (int id = 1; id <= 3; id++) {
                assertEquals("warning " + id + " after fix " + warning, id <= warning, notification(id) != null);
            }
            assertEquals(Math.min(warning, 3), spoken().size());
        }
        // The third spoken warning says that the line manager was told.
        assertTrue(spoken().get(2).contains("line manager has been notified"));

        set(AppConstants.LAST_GPS_TIME, now() - 120); // rest_after_driving 2 minutes
        // A fix after a gap as long as rest_after_driving resets the third-notification flag to no
        // and the trip-in-progress value to 1.
        post(BackgroundGeolocation.EVENT_LOCATION, at(5f));
        assertEquals("no", prefs.getString(AppConstants.THIRD_NOTIFICATION, null));
        assertEquals("1", prefs.getString(AppConstants.TRIP_IN_PROGRESS_SINCE, null));

        db().execSQL("UPDATE employee SET max_driving_settings = '{}'"); // default rest of 3 minutes
        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        set(AppConstants.LAST_GPS_TIME, now() - 10);
        post(BackgroundGeolocation.EVENT_LOCATION, at(5f));
        // The remainder is stored as a string of seconds, the form checkFatigueTimer reads back.
        assertEquals("179", prefs.getString(AppConstants.FATIGUE_TIMER_REMAINDER, null));
    }

    @Test
    public void overSpeedingOnANearWayIsPostedAndStoredOnce() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_STARTED);
        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        take();
        // The speed tolerance is stored as a string, like the other numeric preferences.
        prefs.edit().putString("speed-tolerance", "5").commit();
        // Way 5 lies about 11 m from the fix, with limit 60; way 6 is kilometres away, with limit
        // 100, so only way 5 applies to the fix.
        overpassReply = "{\"elements\":[{\"type\":\"way\",\"id\":5,\"tags\":{\"maxspeed\":\"60\"},"
                + "\"geometry\":[{\"lat\":-33.8701,\"lon\":151.2100}]},"
                + "{\"type\":\"way\",\"id\":6,\"tags\":{\"maxspeed\":\"100\"},\"geometry\":[{\"lat\":-33.9,\"lon\":151.3}]}]}";

        // The default locale is JVM-wide, so it is restored in finally.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        try {
            for (int i = 0; i < 3; i++) {
                post(BackgroundGeolocation.EVENT_LOCATION, at(25f)); // 90 km/h, replies overlap
            }
            int overpass = 0;
            for (int i = 0; i < 4; i++) { // three queries and one event, in any order
                RecordedRequest request = take();
                if (request.getPath().equals("/overpass")) {
                    overpass++;
                    // The URL-encoded query asks for around:40 metres at -33.870000,151.21, with
                    // dots even under a decimal-comma locale.
                    assertTrue(request.getBody().readUtf8().contains("around%3A40%2C-33.870000%2C151.21"));
                } else {
                    // speed=25.0 is the fix's value in m/s.
                    assertTrue(request.getPath(), request.getPath().startsWith("/app/12/d1/tracking/over-speeding?route_plan_id=7&speed=25.0"));
                }
            }
            // Each of the three fixes queried because the replies overlapped, yet only one
            // over-speeding event was sent.
            assertEquals(3, overpass);
        } finally {
            Locale.setDefault(before);
        }
        await(() -> "yes".equals(prefs.getString("previous-speeding-status", null))); // written last
        // No second event followed.
        noRequest();
        // Exactly one over-speeding row is queued.
        assertEquals(Collections.singletonList(RoutePlan.TYPE_TRIP_OVER_SPEEDING), rows("pending"));
        // The fetched way data is cached in preferences along with its limit.
        assertTrue(prefs.getString("osm-collection", "").contains("\"speed\":60"));

        post(BackgroundGeolocation.EVENT_LOCATION, at(26f)); // still speeding: no new query
        noRequest();
        post(BackgroundGeolocation.EVENT_LOCATION, at(11f)); // 40 km/h
        // 40 km/h is under 60, so the status goes back to no.
        assertEquals("no", prefs.getString("previous-speeding-status", null));
    }

    @Test
    public void aWayWithinItsLimitIsNotOverSpeeding() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_STARTED);
        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        take();
        // Way 5's limit of 100 is above 90 km/h, and way 6's limit is not a number, so neither
        // counts as over-speeding.
        overpassReply = "{\"elements\":[{\"type\":\"way\",\"id\":5,\"tags\":{\"maxspeed\":\"100\"},"
                + "\"geometry\":[{\"lat\":-33.8701,\"lon\":151.2100}]},"
                + "{\"type\":\"way\",\"id\":6,\"tags\":{\"maxspeed\":\"RU:urban\"},\"geometry\":[{\"lat\":-33.8701,\"lon\":151.21}]}]}";

        post(BackgroundGeolocation.EVENT_LOCATION, at(25f)); // 90 km/h

        // One query, then no event.
        assertEquals("/overpass", take().getPath());
        noRequest();
        assertEquals(Collections.emptyList(), rows("pending"));
        assertEquals("no", prefs.getString("previous-speeding-status", null));
    }

    @Test
    public void loneWorkerCheckInWarnsThenEscalatesOnceEach() throws Exception {
        // Activity 3 with remote id r-9, active, check-in frequency 60.
        db().execSQL("INSERT INTO employee_activities VALUES (3, 'r-9', 'active', '60')");
        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        replyCode = 500; // with no trip started
        set(AppConstants.LONE_WORKER_NEXT_CHECKIN, now() + 300);
        set(AppConstants.LONE_WORKER_NEXT_CHECKIN_PLUS_ALLOWANCE, now() + 600);

        // Each round posts two fixes and expects exactly one activity update with the next status,
        // so the repeated fix sends nothing; the check-in times are then moved before the next
        // round.
        for (String status : new String[]{"checkin_warning", "escalated"}) {
            post(BackgroundGeolocation.EVENT_LOCATION, at(0f));
            post(BackgroundGeolocation.EVENT_LOCATION, at(0f));

            RecordedRequest request = take();
            assertEquals("/app/12/d1/activity/activity-update", request.getPath());
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals("r-9", body.getString("remote_id"));
            assertEquals(status, body.getString("status"));
            noRequest();
            assertEquals(status, value("SELECT activity_status FROM employee_activities"));
            set(AppConstants.LONE_WORKER_NEXT_CHECKIN, now() - 10);
            set(AppConstants.LONE_WORKER_NEXT_CHECKIN_PLUS_ALLOWANCE, now() + 200);
        }
        await(() -> rows("pending").size() == 2); // the failed updates wait for the next sync
        // Notifications 4 and 5 and two spoken messages, one for each status.
        assertNotNull(notification(4));
        assertNotNull(notification(5));
        assertEquals(2, spoken().size());
    }

    @Test
    public void aProviderChangeIsPostedUnlessItEqualsTheStoredGpsProfile() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_STARTED);
        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        take();
        // The event's flags are all fixed, so the second event below serializes to the same JSON.
        LocationProviderChangeEvent change = new LocationProviderChangeEvent(true, LocationProviderChangeEvent.PERMISSION_ALWAYS, true, true);

        post(BackgroundGeolocation.EVENT_PROVIDERCHANGE, change);

        JSONObject event = last(sent(take(), "tracking/android-background-call"));
        assertEquals("provider_change", event.getString("eventType"));
        // extras carries the event's JSON as a string.
        assertEquals(change.toJson().toString(), event.getString("extras"));
        assertEquals("Location services are permitted for this app", event.getJSONObject("details").getString("description"));
        // The same JSON is kept as the stored GPS profile.
        assertEquals(change.toJson().toString(), prefs.getString(AppConstants.KEY_GPS_PROFILE, null));

        // A new event equal by JSON to the stored profile is not posted.
        post(BackgroundGeolocation.EVENT_PROVIDERCHANGE, new LocationProviderChangeEvent(true, LocationProviderChangeEvent.PERMISSION_ALWAYS, true, true));
        noRequest();
    }

    /**
     * An ENTER event on geofence stop-4, whose extras carry the boundary and stop id 4, at a
     * standing fix.
     */
    private GeofenceEvent geofence(String boundary) throws Exception {
        JSONObject extras = new JSONObject().put("boundary", boundary).put("stop_id", 4);
        return new GeofenceEvent(new TSGeofence("stop-4", extras), "ENTER", at(0f));
    }

    @Test
    public void theEndGeofenceIsPostedAndCompletesTheTrip() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_STARTED);
        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        take();

        post(BackgroundGeolocation.EVENT_GEOFENCE, geofence("end"));

        JSONObject event = last(sent(take(), "tracking/android-background-call"));
        assertEquals("trip_stop_checkin", event.getString("eventType"));
        assertEquals("ENTER", event.getString("action"));
        assertEquals(4, event.getInt("stop_id"));
        assertTrue(event.has("odometer") && event.has("created_at"));
        // The end boundary completes the plan and leaves the SDK disabled.
        assertEquals("complete", value("SELECT route_status FROM route_plans"));
        assertFalse(BackgroundGeolocation.getInstance(context).enabled);
    }

    @Test
    public void heartbeatConnectivityAndPowerSaveEventsArePosted() throws Exception {
        trip(RoutePlan.ROUTE_STATUS_STARTED);
        post(BackgroundGeolocation.EVENT_TERMINATE, null);
        take();
        // Added after the terminate request was taken, so the heartbeat's post must carry it.
        pendingRow(RoutePlan.TYPE_TRIP_START);

        post(BackgroundGeolocation.EVENT_HEARTBEAT, null);
        JSONArray posted = sent(take(), "tracking/android-background-call");
        // The pending row plus the heartbeat.
        assertEquals(2, posted.length());
        assertEquals("Heart Beat", last(posted).getJSONObject("details").getString("description"));
        post(BackgroundGeolocation.EVENT_CONNECTIVITYCHANGE, new ConnectivityChangeEvent(true));
        // Only the tracking/ prefix is checked here, since the assertion is on the event type.
        assertEquals("connectivity_changed", last(sent(take(), "tracking/")).getString("eventType"));
        post(BackgroundGeolocation.EVENT_POWERSAVECHANGE, new PowerSaveChangeEvent(true));
        assertEquals("Power Save Mode Enabled", last(sent(take(), "tracking/")).getJSONObject("details").getString("description"));
        // Waits for the earlier posts to lower the flag before it is set by hand.
        await(() -> !DatabaseHelper.isAlreadySyncingOfflineData);
        DatabaseHelper.isAlreadySyncingOfflineData = true; // the pending row is out in another post
        post(BackgroundGeolocation.EVENT_HEARTBEAT, null);
        // Only the heartbeat goes; the row is held back.
        assertEquals(1, sent(take(), "tracking/android-background-call").length());
        DatabaseHelper.isAlreadySyncingOfflineData = false;

        // An enabled change and an unknown event name send nothing, and the unknown name is
        // logged.
        post(BackgroundGeolocation.EVENT_ENABLEDCHANGE, true);
        post("bogus", null);
        noRequest();
        assertTrue(TSLog.logger.text().contains("Unknown Headless Event: bogus"));

        // A disconnect is not posted; it is queued as a pending row.
        post(BackgroundGeolocation.EVENT_CONNECTIVITYCHANGE, new ConnectivityChangeEvent(false));
        noRequest();
        assertTrue(rows("pending").contains("connectivity_changed"));
    }
}
