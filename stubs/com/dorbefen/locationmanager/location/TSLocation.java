// Stand-in for the location SDK's location (not served by any registry): an Android fix, the
// motion activity at that time, and the fix's time as ISO-8601 text.
package com.dorbefen.locationmanager.location;

import android.location.Location;

import java.time.Instant;

public class TSLocation {
    private final Location location;
    private final String activityName;

    public TSLocation(Location location, String activityName) {
        this.location = location;
        this.activityName = activityName;
    }

    public Location getLocation() {
        return location;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getTimestamp() {
        return Instant.ofEpochMilli(location.getTime()).toString();
    }
}
