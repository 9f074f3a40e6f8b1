// Stand-in for the location SDK's geofence (not served by any registry): an identifier and the
// extras the app gave it.
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

public class TSGeofence {
    private final String identifier;
    private final JSONObject extras;

    public TSGeofence(String identifier, JSONObject extras) {
        this.identifier = identifier;
        this.extras = extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public JSONObject getExtras() {
        return extras;
    }
}
