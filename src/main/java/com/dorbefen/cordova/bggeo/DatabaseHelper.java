/*
 * Singleton SQLite helper for the shared store: it creates four tables, reads the device employee
 * and the newest matching route plan or lone-worker activity, and runs the sync_uploads queue.
 * Rows join the queue as pending through insertSyncUploadRecord. getPendingListAsJsonArray reads
 * them by priority, then id, turns each into its post JSON and raises the static
 * isAlreadySyncingOfflineData flag, so no second caller gets the same rows.
 * updateOfflineSyncRecords then marks the ids the server returned as synced. The instance and the
 * flag are process-wide statics that every caller shares.
 */
package com.dorbefen.cordova.bggeo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.logger.TSLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's offline store, shared with the web app: the device's employee, route plans, lone
 * worker activities and the sync_uploads rows that wait to be sent to the tracking server.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "roadtravel.db";
    public static final String TABLE_EMPLOYEE = "employee";
    public static final String TABLE_EMPLOYEE_ACTIVITIES = "employee_activities";
    /**
     * Rows are inserted with the first status and moved to the second; nothing here deletes them.
     */
    public static final String RECORD_STATUS_PENDING = "pending";
    public static final String RECORD_STATUS_SYNCED = "synced";

    /**
     * Set while pending rows are out in a post, so that no other post takes them too. The caller
     * that was handed the rows clears it when its post ends.
     */
    public static boolean isAlreadySyncingOfflineData = false;

    /**
     * Built from the application context, so an activity passed to getInstance is not kept alive
     * by the singleton.
     */
    private static DatabaseHelper instance;

    /**
     * synchronized, so callers racing on first use still build a single helper; the context passed
     * on later calls is ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The database is at version 1, and onUpgrade does nothing, so a schema change needs code
     * there.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        // A fresh process builds its URLs from the employee, so it is loaded at once.
        getDeviceEmployee();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this only while the database has no version yet, the first time it
        // is opened.
        db.execSQL("CREATE TABLE " + TABLE_EMPLOYEE + " (employee_id TEXT, device_id TEXT, first_name TEXT,"
                + " other_company_settings TEXT, max_driving_settings TEXT)");
        db.execSQL("CREATE TABLE " + AppConstants.TABLE_ROUTE_PLANS + " (id INTEGER PRIMARY KEY,"
                + " route_plan_details TEXT, route_status TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_EMPLOYEE_ACTIVITIES + " (id INTEGER PRIMARY KEY, remote_id TEXT,"
                + " activity_status TEXT, check_in_frequency TEXT)");
        // AUTOINCREMENT ids only grow, so id order is insertion order; getPendingListAsJsonArray
        // uses it to break ties within a priority.
        db.execSQL("CREATE TABLE " + AppConstants.TABLE_SYNC_UPLOADS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " table_name TEXT, ref_id INTEGER, remote_id TEXT, type TEXT, data TEXT, priority INTEGER,"
                + " record_status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the first employee row, or null when the table is empty. The two settings columns go
     * to Employee.createInstance as the strings stored, and try-with-resources closes the cursor
     * on every return.
     */
    public Employee getDeviceEmployee() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT employee_id, device_id, first_name,"
                + " other_company_settings, max_driving_settings FROM " + TABLE_EMPLOYEE + " LIMIT 1", null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return Employee.createInstance(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
        }
    }

    /**
     * synchronized so that the flag check and the flag set below happen as one step for callers of
     * this method on the shared instance; code that writes the static flag directly is not covered
     * by this lock.
     */
    public synchronized JSONArray getPendingListAsJsonArray() {
        JSONArray pending = new JSONArray();
        // While a post holds the rows, the next caller gets an empty array instead of the same
        // rows again.
        if (isAlreadySyncingOfflineData) {
            return pending;
        }
        // Lower priority values come first, then older ids. For example, rows (id 1, priority 5)
        // and (id 2, priority 3) come out as id 2, then id 1.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, ref_id, remote_id, type, data, table_name,"
                + " record_status FROM " + AppConstants.TABLE_SYNC_UPLOADS + " WHERE record_status = ?"
                + " ORDER BY priority, id", new String[]{RECORD_STATUS_PENDING})) {
            while (c.moveToNext()) {
                SyncUploads row = new SyncUploads();
                row.id = c.getInt(0);
                // ref_id may be NULL, and isNull keeps NULL from being read as 0.
                row.ref_id = c.isNull(1) ? null : c.getInt(1);
                row.remote_id = c.getString(2);
                row.type = c.getString(3);
                row.data = c.getString(4);
                row.table_name = c.getString(5);
                row.record_status = c.getString(6);
                // A row that yields no post JSON is left out of the array but stays pending.
                JSONObject post = row.getDataForPost();
                if (post != null) {
                    pending.put(post);
                }
            }
        }
        // An empty queue leaves the flag false, so only a caller that actually received rows has
        // to clear it.
        isAlreadySyncingOfflineData = pending.length() > 0;
        return pending;
    }

    /**
     * Returns false when SQLite rejects the insert (insert gives -1). A null refId or priority is
     * stored as SQL NULL.
     */
    public boolean insertSyncUploadRecord(String tableName, Integer refId, String remoteId, String type, String data, Integer priority) {
        ContentValues values = new ContentValues();
        values.put("table_name", tableName);
        values.put("ref_id", refId);
        values.put("remote_id", remoteId);
        values.put("type", type);
        values.put("data", data);
        values.put("priority", priority);
        values.put("record_status", RECORD_STATUS_PENDING);
        return getWritableDatabase().insert(AppConstants.TABLE_SYNC_UPLOADS, null, values) != -1;
    }

    /**
     * ids as the server's reply is joined: "3, 7", or "\"3\", \"7\"" for string ids.
     */
    public void updateOfflineSyncRecords(String ids) {
        // Builds one UPDATE with one placeholder per id. For "\"3\", 7" the args become ["synced",
        // "3", "7"] and the clause reads id IN (?,?), because quotes and spaces are stripped so
        // string and number ids bind alike.
        List<String> args = new ArrayList<>();
        args.add(RECORD_STATUS_SYNCED);
        for (String id : ids.split(",")) {
            args.add(id.trim().replace("\"", ""));
        }
        // size() - 1 because the first arg is the status value, not an id.
        String marks = String.join(",", Collections.nCopies(args.size() - 1, "?"));
        getWritableDatabase().execSQL("UPDATE " + AppConstants.TABLE_SYNC_UPLOADS + " SET record_status = ?"
                + " WHERE id IN (" + marks + ")", args.toArray());
        TSLog.logger.debug("synced: " + ids);
    }

    /**
     * Gson parse of any JSON text; malformed text returns null instead of throwing.
     */
    public static JsonElement convertToJSON(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The newest route plan with exactly this status, or null.
     */
    public RoutePlan getActiveTrip(String status) {
        return findRoutePlan("route_status = ?", status);
    }

    /**
     * The newest plan that is either started or paused; checkFatigueTimer takes its route plan id
     * from it.
     */
    public RoutePlan getStartedOrPausedTrip() {
        return findRoutePlan("route_status IN (?, ?)", RoutePlan.ROUTE_STATUS_STARTED, RoutePlan.ROUTE_STATUS_PAUSED);
    }

    /**
     * where is joined into the SQL text, so it may contain only fixed SQL with ? placeholders;
     * values travel in args. ORDER BY id DESC LIMIT 1 picks the newest row when several match, and
     * the id is read back as a string.
     */
    private RoutePlan findRoutePlan(String where, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, route_plan_details, route_status FROM "
                + AppConstants.TABLE_ROUTE_PLANS + " WHERE " + where + " ORDER BY id DESC LIMIT 1", args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            RoutePlan plan = new RoutePlan();
            plan.id = c.getString(0);
            plan.route_plan_details = c.getString(1);
            plan.route_status = c.getString(2);
            return plan;
        }
    }

    /**
     * Matches by id; an id with no row updates nothing and raises no error.
     */
    public void updateRoutePlan(String id, String status) {
        update(AppConstants.TABLE_ROUTE_PLANS, "route_status", id, status);
    }

    /**
     * Both active and checkin_warning count as ongoing, so an activity that was already warned is
     * still returned.
     */
    public EmployeeActivity getActiveEmployeeActivity() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, remote_id, activity_status, check_in_frequency FROM "
                + TABLE_EMPLOYEE_ACTIVITIES + " WHERE activity_status IN (?, ?) ORDER BY id DESC LIMIT 1",
                new String[]{EmployeeActivity.STATUS_ACTIVE, EmployeeActivity.STATUS_CHECKIN_WARNING})) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new EmployeeActivity(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
        }
    }

    public void updateEmployeeActivity(String id, String status) {
        update(TABLE_EMPLOYEE_ACTIVITIES, "activity_status", id, status);
    }

    /**
     * Sets one column on the row with the given id; both status updates above go through it.
     */
    private void update(String table, String column, String id, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(table, values, "id = ?", new String[]{id});
    }
}
