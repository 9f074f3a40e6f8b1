/*
 * Tests of the fetch task's offline sync. In a fresh process the task should post the pending
 * sync_uploads rows in priority order, mark the ids in the reply as synced, clear the sync flag
 * and report the task finished. When nothing is pending, a sync already holds the rows or the
 * device is offline, it should post nothing but still report finished.
 */
package com.dorbefen.cordova.backgroundfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorbefen.cordova.bggeo.AppTest;
import com.dorbefen.cordova.bggeo.DatabaseHelper;
import com.dorbefen.cordova.bggeo.RoutePlan;
import com.dorbefen.tsbackgroundfetch.BackgroundFetch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/** The fetch plugin calls onFetch(context, taskId) when the OS runs a fetch task. */
public class BackgroundFetchHeadlessTaskTest extends AppTest {

    private BackgroundFetch fetch() {
        return BackgroundFetch.getInstance(context);
    }

    @Test
    public void pendingRowsAreSyncedInAFreshProcess() throws Exception {
        pendingRow(RoutePlan.TYPE_TRIP_FINISH);
        pendingRow(RoutePlan.TYPE_TRIP_START);
        // Row 1 gets priority 5 against row 2's 3, so row 2 must be posted first.
        db().execSQL("UPDATE sync_uploads SET priority = 5 WHERE id = 1");
        // Drops the singletons, so the task must load the database and the employee itself, as
        // after a process restart.
        freshProcess();
        // One string id and one number id, the two forms updateOfflineSyncRecords accepts.
        reply = "{\"data\":[\"1\", 2]}";

        new BackgroundFetchHeadlessTask().onFetch(context, "t1");

        JSONArray posted = sent(take(), "tracking/android-background-call");
        assertEquals(2, posted.length());
        JSONObject first = posted.getJSONObject(0);
        // The first entry is row 2, the lower priority value, identified by its sync_uploads id.
        assertEquals(2, first.getInt("primary_key"));
        assertEquals("OLD", first.getString("record_type"));
        assertEquals("route_plans", first.getString("table_name"));
        assertEquals("trip_start", first.getString("type"));
        // The reply is handled off the test thread, so wait until the task reports finished before
        // checking rows.
        await(() -> fetch().finished.contains("t1"));
        assertEquals(Arrays.asList("trip_finish", "trip_start"), rows("synced"));
        // The flag must be down again, or every later sync would get an empty list.
        assertFalse(DatabaseHelper.isAlreadySyncingOfflineData);
    }

    @Test
    public void nothingIsSentWhileSyncingOfflineOrWithNothingPending() throws Exception {
        BackgroundFetchHeadlessTask task = new BackgroundFetchHeadlessTask();
        // Three fetches, one per case: an empty queue, the flag already set and no network; each
        // must still report finished.
        task.onFetch(context, "empty");
        pendingRow(RoutePlan.TYPE_TRIP_START);
        DatabaseHelper.isAlreadySyncingOfflineData = true;
        task.onFetch(context, "syncing");
        DatabaseHelper.isAlreadySyncingOfflineData = false;
        offline();
        task.onFetch(context, "offline");

        noRequest();
        assertEquals(Arrays.asList("empty", "syncing", "offline"), fetch().finished);
        // The row stays pending because it was never posted.
        assertEquals(Arrays.asList("trip_start"), rows("pending"));
    }
}
