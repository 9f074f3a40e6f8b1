// Stand-in for the location SDK's geofence event (not served by any registry): the geofence
// crossed, the action (ENTER, EXIT, DWELL) and the location where it happened.
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceEvent {
    private final TSGeofence geofence;
    private final String action;
    private final TSLocation location;

    public GeofenceEvent(TSGeofence geofence, String action, TSLocation location) {
        this.geofence = geofence;
        this.action = action;
        this.location = location;
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("identifier", geofence.getIdentifier())
                .put("action", action)
                .put("extras", geofence.getExtras());
    }
}
