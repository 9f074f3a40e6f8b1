/*
 * Holds one process-wide employee record, set by createInstance and read back by getInstance,
 * whose two settings strings carry JSON text. Each getter parses its string afresh on every call
 * and reads one key. When parsing or the key lookup throws JSONException, the getter logs the
 * message and returns a fixed default.
 */
package com.dorbefen.cordova.bggeo;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Employee {
    /**
     * Null until createInstance runs, so getInstance returns null before then; each later
     * createInstance call replaces the held object.
     */
    private static Employee instance = null;

    /**
     * Default seconds for each fatigue policy name, where 15*60 is 900. The map is public, static
     * and mutable, so any change to it affects getFatiguePolicyTimes for every caller.
     */
    public static Map<String, Integer> FATIGUE_POLICY_TIMINGS = new HashMap<String, Integer>(){{
        put("first", 15*60);
        put("second", 0);
        put("third", 15*60);
    }};

    public String employeeId, deviceId, first_name, other_company_settings, max_driving_settings;

    public static Employee createInstance(String employeeId, String deviceId, String first_name, String other_company_settings, String max_driving_settings){
        return Employee.instance = new Employee(employeeId, deviceId, first_name, other_company_settings, max_driving_settings);
    }
    public static Employee getInstance(){
        return Employee.instance;
    }
    
    public Employee(String employeeId, String deviceId, String first_name, String company_settings, String max_driving_settings) {
        this.employeeId = employeeId;
        this.deviceId = deviceId;
        this.first_name = first_name;
        this.other_company_settings = company_settings;
        this.max_driving_settings = max_driving_settings;
    }

    public JSONObject getOtherCompanySettings() throws JSONException {
        return new JSONObject(other_company_settings);
    }

    public JSONObject getMaxDrivingSettings () throws JSONException {
        return new JSONObject(max_driving_settings);
    }

    /**
     * Starts at Integer.MAX_VALUE, so missing or unparseable settings yield the largest int. The
     * value is stored as a string, and a non-numeric string makes Integer.parseInt throw
     * NumberFormatException, which this catch does not handle.
     */
    public int getTripResumeSpeed (){
        int default_trip_resume_speed = Integer.MAX_VALUE;
        try {
            JSONObject companySettings = getOtherCompanySettings();
            default_trip_resume_speed = Integer.parseInt(companySettings.getString("trip_pause_speed"));
        } catch (JSONException e){
            TSLog.logger.debug("Employee:getTripResumeSpeed" + e.getMessage());
        }
        return default_trip_resume_speed;
    }

    /**
     * Defaults to 2*60 = 120, and a stored max_driving value is returned as is with no scaling.
     */
    public int getMaxDrivingPeriod(){
        int default_max_driving = 2*60;
        try {
            JSONObject maxDrivingSettings = getMaxDrivingSettings();
            default_max_driving = maxDrivingSettings.getInt("max_driving");
        } catch (JSONException e){
            TSLog.logger.debug("Employee:getMaxDrivingPeriod" + e.getMessage());
        }
        return default_max_driving;
    }

    public int getRestAfterDriving(){
        int def_rest_after_driving = 3*60;
        try {
            JSONObject maxDrivingSettings = getMaxDrivingSettings();
            // The stored value is multiplied by 60, so 4 becomes 240, while the default 3*60 = 180
            // is returned unscaled.
            def_rest_after_driving = maxDrivingSettings.getInt("rest_after_driving") * 60;
        } catch (JSONException e){
            TSLog.logger.debug("Employee:getRestAfterDriving" + e.getMessage());
        }
        return def_rest_after_driving;
    }

    /**
     * Unknown policy names return 0 before any parsing. For a known name such as "second", the map
     * default of 0 is replaced by company_fatigue_policy whenever the settings hold an int there.
     */
    public int getFatiguePolicyTimes(String policy){
        if(!FATIGUE_POLICY_TIMINGS.containsKey(policy)) return 0;
        int returnVal = FATIGUE_POLICY_TIMINGS.get(policy);
        try {
            JSONObject maxDrivingSettings = getMaxDrivingSettings();
            returnVal = maxDrivingSettings.getInt("company_fatigue_policy");
        } catch (JSONException e){
            TSLog.logger.debug("Employee:getFatiguePolicyTimes" + e.getMessage());
        }
        return returnVal;
    }
}
