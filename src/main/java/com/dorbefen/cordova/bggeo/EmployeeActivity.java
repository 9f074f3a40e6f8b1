/*
 * Plain data holder for one employee activity record: the constructor sets its four string fields,
 * and the allowed status values are public static strings.
 */
package com.dorbefen.cordova.bggeo;

public class EmployeeActivity {
    public static String STATUS_ACTIVE = "active";
    public static String STATUS_CHECKIN_WARNING = "checkin_warning";
    public static String STATUS_ESCALATED = "esclated";

    public String id, remote_id, activity_status, check_in_frequency;
    public EmployeeActivity(String id, String remote_id, String activity_status, String check_in_frequency) {
        this.id = id;
        this.remote_id = remote_id;
        this.activity_status = activity_status;
        this.check_in_frequency = check_in_frequency;
    }
}
