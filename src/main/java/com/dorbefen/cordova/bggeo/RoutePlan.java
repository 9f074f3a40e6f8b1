/*
 * Holds one route plan as strings, with its details kept as raw JSON text that is parsed on demand
 * as either an object or an array. The static constants define route statuses, event type names
 * with their numeric priorities, messages shown when resuming a trip, and key names for fatigue
 * and trip timing values. getPriority maps a type name to its priority.
 */
package com.dorbefen.cordova.bggeo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutePlan {
    public static String ROUTE_STATUS_STARTED = "started";
    public static String ROUTE_STATUS_PAUSED = "paused";
    public static String ROUTE_STATUS_COMPLETE = "complete";

    /**
     * Trip start and trip cancel share priority 3, and any type that getPriority does not match
     * gets 9.
     */
    public static int PRIORITY_DEFAULT = 9,
                      PRIORITY_TRIP_CANCEL = 3,
                      PRIORITY_TRIP_START = 3,
                      PRIORITY_TRIP_STOP_CHECKIN = 4,
                      PRIORITY_TRIP_FINISH = 5;

    public static String TYPE_TRIP_START = "trip_start",
                         TYPE_TRIP_CANCEL = "trip_cancel",
                         TYPE_TRIP_FINISH = "trip_finish",
                         TYPE_TRIP_PAUSE = "trip_pause",
                         TYPE_TRIP_STOP_CHECKIN = "trip_stop_checkin",
                         TYPE_TRIP_HIRE_CAR = "trip_hire_car",
                         TYPE_TRIP_EVENT = "trip_event",
                         TYPE_TRIP_OVER_SPEEDING = "trip_over_speeding";

    public static String RESUME_TRIP_STOP = "Fatigue break incomplete",
            RESUME_TRIP_AUTO = "Fatigue break complete",
            RESUME_TRIP_CONFIRM = "You wish to stop the timer and end this fatigue break?",
            RESUME_TRIP_USER = "Trip resumed",
            RESUME_TRIP_SPEED = "Trip resumed due to company defined speed.";

    public static String FATIGUE_TRIP_PAUSE = "fatigue-trip-pause",
            FATIGUE_TIMER_REMAINDER = "fatigue-timer-remainder",
            FATIGUE_INTERVAL = "fatigue-interval",
            FATIGUE_TIMER_PERCENT = "fatigue-timer-percent",
            MANUAL_FATIGUE_TIMER_STARTED = "manual-fatigue-timer-started",
            MANUAL_FATIGUE_TIMER_STARTED_AT = "manual-fatigue-timer-started-at",
            TRIP_IN_PROGRESS_SINCE = "trip-in-progress-since",
            LAST_TRIP_PAUSE_TIME = "last_trip_pause_time",
            LAST_FATIGUE_BREAK_TIME = "last_fatigue_break_time";

    public String route_plan_details, id, route_status;

    public RoutePlan() {}

    /**
     * Both parsers read the same field, and which one succeeds depends on whether the text is a
     * JSON object or an array; the other throws JSONException.
     */
    public JSONObject getRoutePlanDetailsAsJSON() throws JSONException {
        return new JSONObject(route_plan_details);
    }

    public JSONArray getRoutePlanDetailsAsArray() throws JSONException {
        return new JSONArray(route_plan_details);
    }

    /**
     * Matching ignores case, so "TRIP_FINISH" returns 5, while trip_pause or trip_event fall
     * through to 9. A null type throws NullPointerException at the first comparison.
     */
    public static int getPriority(String type){
        int returnVal = PRIORITY_DEFAULT;
        if( type.equalsIgnoreCase(RoutePlan.TYPE_TRIP_CANCEL) || type.equalsIgnoreCase(RoutePlan.TYPE_TRIP_START) ){
            returnVal = RoutePlan.PRIORITY_TRIP_START;
        } else if(type.equalsIgnoreCase(RoutePlan.TYPE_TRIP_STOP_CHECKIN)) {
            returnVal = RoutePlan.PRIORITY_TRIP_STOP_CHECKIN;
        } else if(type.equalsIgnoreCase(RoutePlan.TYPE_TRIP_FINISH)){
            returnVal = RoutePlan.PRIORITY_TRIP_FINISH;
        }
        return returnVal;
    }
}
