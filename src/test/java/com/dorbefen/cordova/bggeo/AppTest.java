/*
 * Robolectric base for the app tests. It points the app at a single MockWebServer, resets the
 * app's and the SDKs' singletons before each test, seeds one employee and offers helpers to post
 * SDK events, seed and read the database and take the HTTP requests the app sent. Each request
 * gets the current reply and replyCode, except paths starting with /overpass, which get 200 and
 * overpassReply. The server and the reply fields are static, so startApp drains requests left over
 * from an earlier test.
 */
package com.dorbefen.cordova.bggeo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.tsbackgroundfetch.BackgroundFetch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app as its hosts start it, with the web app's data in the database and in "NativeStorage",
 * and the tracking and Overpass servers on one local server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Started before the app's classes load, since they read the server settings once. */
    protected static final MockWebServer server = startServer();
    /**
     * volatile because the server's dispatcher thread reads them while the test thread sets them.
     */
    protected static volatile String reply, overpassReply;
    protected static volatile int replyCode;

    protected Context context;
    protected SharedPreferences prefs;
    /**
     * Registered on the default EventBus for each test's length, so posted HeadlessEvents reach
     * it.
     */
    protected BackgroundGeolocationHeadlessTask task = new BackgroundGeolocationHeadlessTask();

    private static MockWebServer startServer() {
        MockWebServer s = new MockWebServer();
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Overpass queries are told apart by path prefix, so speed-limit replies can
                // differ from tracking replies.
                boolean overpass = request.getPath().startsWith("/overpass");
                return new MockResponse().setResponseCode(overpass ? 200 : replyCode).setBody(overpass ? overpassReply : reply);
            }
        });
        try {
            s.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Both URLs are set before any app class reads them; the base ends in /app, which is why
        // tracking paths start with /app/12/d1.
        System.setProperty("roadtravel.baseURL", s.url("/app").toString());
        System.setProperty("roadtravel.overpassURL", s.url("/overpass").toString());
        return s;
    }

    @Before
    public void startApp() throws Exception {
        // Singletons are cleared first, so the database opens again for this test's application.
        freshProcess();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("NativeStorage", 0);
        // Employee 12 on device d1, with trip_pause_speed 10, max_driving 120, rest_after_driving
        // 2 and company_fatigue_policy 30, the values the fatigue and resume tests count on.
        db().execSQL("INSERT INTO employee VALUES ('12', 'd1', 'Sam', '{\"trip_pause_speed\":\"10\"}',"
                + " '{\"max_driving\":120,\"rest_after_driving\":2,\"company_fatigue_policy\":30}')");
        // Defaults each test may override before it acts: an empty data list, no Overpass elements
        // and status 200.
        reply = "{\"data\":[]}";
        overpassReply = "{\"elements\":[]}";
        replyCode = 200;
        // Keeps taking requests until a 10 ms wait returns none.
        while (server.takeRequest(10, TimeUnit.MILLISECONDS) != null) {
            // what an earlier test left
        }
        // Registered after the reset and unregistered in stopApp, so a task from an earlier test
        // no longer receives events.
        EventBus.getDefault().register(task);
    }

    @After
    public void stopApp() {
        EventBus.getDefault().unregister(task);
    }

    /** A process where nothing ran yet: the app's and the SDKs' singletons are gone. */
    protected static void freshProcess() throws Exception {
        // The old helper is closed so its connection is released before getInstance builds a new
        // one.
        DatabaseHelper old = (DatabaseHelper) clear(DatabaseHelper.class);
        if (old != null) {
            old.close();
        }
        clear(Employee.class);
        clear(BackgroundGeolocation.class);
        clear(BackgroundFetch.class);
        // The sync flag is static as well; if a test left it set, it would block every sync in the
        // next test.
        DatabaseHelper.isAlreadySyncingOfflineData = false;
    }

    /**
     * Reflection on a private static field named instance: returns the old value and sets the
     * field to null. A class without that field makes it throw NoSuchFieldException.
     */
    private static Object clear(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    /** The database as the app has it open now. */
    protected SQLiteDatabase db() {
        // getInstance rebuilds the helper after freshProcess, so this is the connection the app
        // uses now.
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    protected void post(String name, Object event) {
        // Wraps the event with its name the way the SDK does and posts it on the default bus.
        EventBus.getDefault().post(new HeadlessEvent(context, name, event));
    }

    /**
     * A GPS fix at a fixed point with the given speed in m/s, the current time and an in-vehicle
     * activity; for example, 5 m/s is 18 km/h.
     */
    protected static TSLocation at(float metresPerSecond) {
        Location location = new Location("gps");
        location.setLatitude(-33.8700);
        location.setLongitude(151.2100);
        location.setSpeed(metresPerSecond);
        location.setTime(System.currentTimeMillis());
        return new TSLocation(location, "in_vehicle");
    }

    protected void trip(String status) {
        // Route plan 7 with empty details; each test inserts at most one trip, so 7 is the id its
        // events carry.
        db().execSQL("INSERT INTO route_plans VALUES (7, '{}', ?)", new Object[]{status});
    }

    /** A pending row as the web app stores it. */
    protected void pendingRow(String type) {
        // Priority 3, remote_id 7 and data holding only the eventType; ids come from
        // AUTOINCREMENT, so the first row is 1.
        db().execSQL("INSERT INTO sync_uploads (table_name, remote_id, type, data, priority, record_status)"
                + " VALUES ('route_plans', '7', ?, ?, 3, 'pending')", new Object[]{type, "{\"eventType\":\"" + type + "\"}"});
    }

    /**
     * The types of rows with that status in insertion order, for comparing the queue's contents.
     */
    protected List<String> rows(String recordStatus) {
        List<String> types = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT type FROM sync_uploads WHERE record_status = ? ORDER BY id", new String[]{recordStatus})) {
            while (c.moveToNext()) {
                types.add(c.getString(0));
            }
        }
        return types;
    }

    /**
     * The first column of the first row as a string, or null when the query returns no rows.
     */
    protected String value(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    protected static RecordedRequest take() throws InterruptedException {
        // Waits up to five seconds because the app posts from background threads; fails the test
        // when nothing arrives.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request", request);
        return request;
    }

    protected static JSONArray sent(RecordedRequest request, String path) throws Exception {
        // The path must start with the employee and device ids, then the given path; the body is
        // parsed as a JSON array.
        assertTrue(request.getPath(), request.getPath().startsWith("/app/12/d1/" + path));
        return new JSONArray(request.getBody().readUtf8());
    }

    protected static void noRequest() throws InterruptedException {
        // Waits 300 ms and fails, naming the path, if any request arrived; a request sent after
        // that wait goes unseen.
        RecordedRequest request = server.takeRequest(300, TimeUnit.MILLISECONDS);
        assertTrue(request == null ? "" : request.getPath(), request == null);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 100 times, about five seconds, then asserts once more so that a
        // timeout fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void offline() {
        // A null active network is how the app sees no connection.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    protected Notification notification(int id) {
        // The notification posted under that id, or null when there is none.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }
}
