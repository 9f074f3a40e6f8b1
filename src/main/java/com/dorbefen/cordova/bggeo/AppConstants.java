/*
 * Holds app-wide values as static fields: event types and descriptions, table names, notification
 * texts, preference keys and lone-worker settings, plus builders for the server URLs. Each URL
 * builder except eventCheckInUrl joins baseURL, the employee and device ids read from
 * Employee.getInstance() and a fixed path, then logs the result before returning it. The ids are
 * read on every call, so Employee has to hold them before a URL is built.
 */
package com.dorbefen.cordova.bggeo;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Arrays;
import java.util.List;

public class AppConstants {

    // tracking event types
    public static String EVENT_TYPE_GEOFENCE = "trip_stop_checkin";
    /**
     * These fields are static and not final, so a reassignment anywhere changes the value every
     * later reader sees.
     */
    public static String EVENT_TYPE_HEARTBEAT = "heartbeat";
    public static String EVENT_TYPE_APP_TERMINATE = "app_terminate";
    public static String EVENT_TYPE_PROVIDER_CHANGE = "provider_change";

    /**
     * Read once when the class is initialized: the system property roadtravel.baseURL overrides
     * the built-in default, and setting the property later has no effect on URLs built afterwards.
     */
    private static String baseURL = System.getProperty("roadtravel.baseURL", "https://tracking.example/app_v2");

    public static Integer PRIORITY_GEOFENCE_EVENT = 4;
    public static Integer PRIORITY_LOW = 9;
    public static String EVENT_CONNECTIVITY_CHANGED = "connectivity_changed";
    public static String EVENT_POWER_SAVE_MODE = "power_save_mode";
    public static String DESC_CONNECTIVITY_CHANGED = "Connectivity Changed";
    public static String DESC_HEART_BEAT = "Heart Beat";
    public static String DESC_APP_TERMINATE = "App Started as service";
    public static String DESC_POWER_SAVE_MODE_ENABLED = "Power Save Mode Enabled";
    public static String DESC_POWER_SAVE_MODE_DISABLED = "Power Save Mode Disabled";

    public static String RECORD_TYPE_NEW = "NEW";
    public static String RECORD_TYPE_OLD = "OLD";

    // offline storage table names
    public static String TABLE_ROUTE_PLANS = "route_plans";
    public static String TABLE_SYNC_UPLOADS = "sync_uploads";
    public static String TABLE_FORM_CABINET = "form_cabinet";
    public static String BOUNDARY_TYPE_END = "end";


    // notification message
    public static String YES = "yes";
    public static String NO = "no";
    public static String FIRST_NOTIFICATION = "first-notification";
    public static String SECOND_NOTIFICATION = "second-notification";
    public static String THIRD_NOTIFICATION = "third-notification";

    public static String FATIGUE_NOTIFICATION = "Fatigue Notification";
    /**
     * Template with %s then %d: String.format(FATIGUE_FIRST_NOTIFICATION, name, 30) fills in the
     * name and a whole number of minutes; a non-integer argument for %d throws
     * IllegalFormatConversionException.
     */
    public static String FATIGUE_FIRST_NOTIFICATION = "Hi %s, please note you should have a fatigue rest stop in %d minutes from now based on company settings.";
    /**
     * The second and third templates take one %s argument, the name; String.format ignores any
     * extra arguments.
     */
    public static String FATIGUE_SECOND_NOTIFICATION = "Hi %s, please pull over and have a rest when it is safe to do so based on company fatigue settings.";
    public static String FATIGUE_THIRD_NOTIFICATION = "Hi %s, please pull over and have a rest when it is safe to do so based on company fatigue settings. Your line manager has been notified of this fatigue policy breach.";
    public static String VOICE_SAFE_MSG = "Have a safe trip";
    public static String VOICE_SEATBELT_MSG = "Don't forget your seatbelt";
    public static String VOICE_DRIVE_CAREFUL_MSG = "Please drive carefully";
    public static String FATIGUE_STOP_COMPLETE = "Please resume your trip";
    public static String FSC_COMPLETE = "Your fatigue stop has complete, and now you can resume your trip.";


    // shared prefrences: storage notification stages
    public static String FATIGUE_TIMER_REMAINDER = "fatigue-timer-remainder";
    public static String FATIGUE_TIMER_PERCENT = "fatigue-timer-percent";
    public static String FATIGUE_INTERVAL = "fatigue-interval";
    public static String FATIGUE_TRIP_PAUSE = "fatigue-trip-pause";
    public static String TRIP_IN_PROGRESS_SINCE = "trip-in-progress-since";

    // share preferences: last gps time
    public static String LAST_GPS_TIME = "last-gps-time";
    public static String LAST_TRIP_PAUSE_TIME = "last_trip_pause_time";
    public static String LAST_FATIGUE_BREAK_TIME = "last_fatigue_break_time";

    // lone worker properties
    public  static String LONE_WORKER_CURRENT_ACTIVITY = "lone-worker-current-activity";
    public  static String LONE_WORKER_NEXT_CHECKIN = "lone-worker-next-checkin";
    public  static String LONE_WORKER_NEXT_CHECKIN_PLUS_ALLOWANCE = "lone-worker-next-checkin-plus-allowance";
    public  static String LONE_WORKER_ESCALATION_WARNING_SENT = "lone-worker-escalation-warning-sent";
    public  static String LONE_WORKER_ESCALATION_SENT = "lone-worker-escalation-sent";

    public  static int LONE_WORKER_ESCALATION_THRESHOLD = 600;
    public  static int LONE_WORKER_ESCALATION_ALLOWANCE = 300;
    public static String LONE_WORKER_NOTIFICATION = "Activity Reminder";
    /**
     * The warning and escalation templates each take one %s argument, the name.
     */
    public static String LONE_WORKER_WARNING_NOTIFICATION = "Hi %s, your scheduled lone worker activity check-in is due in 10 minutes, would you like to check-in now?";
    public static String LONE_WORKER_ESCALATION_NOTIFICATION = "Hi %s, your scheduled lone worker activity check-in is due, would you like to check-in now?";

    // shared preference key
    public static final String KEY_GPS_PROFILE = "gps-profile";


    /**
     * With employeeId "e1" and deviceId "d1" this returns baseURL +
     * "/e1/d1/tracking/android-background-call"; a null id is concatenated as the text "null".
     * BackgroundFetchHeadlessTask posts its offline records to this URL.
     */
    public static String trackingEventUrl() {
        String employeeId = Employee.getInstance().employeeId;
        String deviceId = Employee.getInstance().deviceId;
        String _res = baseURL + "/"+ employeeId +"/"+ deviceId +"/tracking/android-background-call";
        TSLog.logger.debug(_res);
        return _res;
    }

    /**
     * Unlike the other builders, this one uses no employee or device id and logs nothing.
     */
    public static String eventCheckInUrl() {
        return baseURL + "/test";
    }

    /**
     * Same pattern as trackingEventUrl, ending in tracking/resume-route-plan.
     */
    public static String trackingResumeRouteUrl() {
        String employeeId = Employee.getInstance().employeeId;
        String deviceId = Employee.getInstance().deviceId;
        String _res = baseURL + "/"+ employeeId +"/"+ deviceId +"/tracking/resume-route-plan";
        TSLog.logger.debug(_res);
        return _res;
    }

    /**
     * Same pattern, but under activity/ rather than tracking/, ending in activity-update.
     */
    public static String updateActivityUrl() {
        String employeeId = Employee.getInstance().employeeId;
        String deviceId = Employee.getInstance().deviceId;
        String _res = baseURL + "/"+ employeeId +"/"+ deviceId +"/activity/activity-update";
        TSLog.logger.debug(_res);
        return _res;
    }

    public static String tripLogFileUrl() {
        String employeeId = Employee.getInstance().employeeId;
        String deviceId = Employee.getInstance().deviceId;
        String _res = baseURL + "/"+ employeeId +"/"+ deviceId +"/tracking/trip-log-file";
        TSLog.logger.debug(_res);
        return _res;
    }

    /**
     * General form of the tracking builders: apiName is appended unchanged, so
     * trackingUrl("resume-route-plan") yields the same string as trackingResumeRouteUrl(). No
     * encoding is applied, so a slash in apiName adds a path segment.
     */
    public static String trackingUrl(String apiName) {
        String employeeId = Employee.getInstance().employeeId;
        String deviceId = Employee.getInstance().deviceId;
        String _res = baseURL + "/"+ employeeId +"/"+ deviceId +"/tracking/"+apiName;
        TSLog.logger.debug(_res);
        return _res;
    }

    /**
     * Arrays.asList gives a fixed-size list of these seven names: contains and set work, but add
     * or remove throws UnsupportedOperationException.
     */
    public static List<String> ignoreActivity = Arrays.asList("unknown", "still", "walking", "on_foot", "running", "on_bicycle","in_vehicle");

}
