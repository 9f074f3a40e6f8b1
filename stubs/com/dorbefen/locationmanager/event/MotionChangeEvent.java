// Stand-in for the location SDK's motion-change event (not served by any registry).
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

public class MotionChangeEvent {
    private final TSLocation location;

    public MotionChangeEvent(TSLocation location) {
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
