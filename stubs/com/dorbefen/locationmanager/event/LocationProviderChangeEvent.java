// Stand-in for the location SDK's provider-change event (not served by any registry): whether
// location services are on, which providers are, and the app's location permission.
package com.dorbefen.locationmanager.event;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProviderChangeEvent {
    public static final int PERMISSION_DENIED = 2;
    public static final int PERMISSION_ALWAYS = 3;
    public static final int PERMISSION_WHEN_IN_USE = 4;

    private final boolean enabled, gps, network;
    private final int status;

    public LocationProviderChangeEvent(boolean enabled, int status, boolean gps, boolean network) {
        this.enabled = enabled;
        this.status = status;
        this.gps = gps;
        this.network = network;
    }

    public int getStatus() {
        return status;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("enabled", enabled)
                .put("status", status)
                .put("network", network)
                .put("gps", gps);
    }
}
