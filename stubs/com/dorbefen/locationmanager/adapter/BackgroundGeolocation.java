// Stand-in for the location SDK's adapter (not served by any registry): the event names that the
// headless task switches on, and the tracking state that stop() ends. It tracks no device.
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

public class BackgroundGeolocation {
    public static final String EVENT_LOCATION = "location";
    public static final String EVENT_MOTIONCHANGE = "motionchange";
    public static final String EVENT_HTTP = "http";
    public static final String EVENT_PROVIDERCHANGE = "providerchange";
    public static final String EVENT_ACTIVITYCHANGE = "activitychange";
    public static final String EVENT_BOOT = "boot";
    public static final String EVENT_GEOFENCE = "geofence";
    public static final String EVENT_HEARTBEAT = "heartbeat";
    public static final String EVENT_ENABLEDCHANGE = "enabledchange";
    public static final String EVENT_CONNECTIVITYCHANGE = "connectivitychange";
    public static final String EVENT_POWERSAVECHANGE = "powersavechange";
    public static final String EVENT_TERMINATE = "terminate";

    private static BackgroundGeolocation instance;

    /** True while tracking runs; stop() ends it. */
    public boolean enabled = true;
    /** Metres travelled since tracking started. */
    public float odometer;

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundGeolocation();
        }
        return instance;
    }

    public void stop() {
        enabled = false;
    }

    public float getOdometer() {
        return odometer;
    }
}
