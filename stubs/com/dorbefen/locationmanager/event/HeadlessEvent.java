// Stand-in for the location SDK's headless event (not served by any registry): its name, the
// context and the event it carries, read through the getter of that event's kind.
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

public class HeadlessEvent {
    private final Context context;
    private final String name;
    private final Object event;

    public HeadlessEvent(Context context, String name, Object event) {
        this.context = context;
        this.name = name;
        this.event = event;
    }

    public String getName() {
        return name;
    }

    public Context getContext() {
        return context;
    }

    public TSLocation getLocationEvent() {
        return (TSLocation) event;
    }

    public MotionChangeEvent getMotionChangeEvent() {
        return (MotionChangeEvent) event;
    }

    public Object getHttpEvent() {
        return event;
    }

    public LocationProviderChangeEvent getProviderChangeEvent() {
        return (LocationProviderChangeEvent) event;
    }

    public Object getActivityChangeEvent() {
        return event;
    }

    public Object getBootEvent() {
        return event;
    }

    public GeofenceEvent getGeofenceEvent() {
        return (GeofenceEvent) event;
    }

    public boolean getEnabledChangeEvent() {
        return (Boolean) event;
    }

    public ConnectivityChangeEvent getConnectivityChangeEvent() {
        return (ConnectivityChangeEvent) event;
    }

    public PowerSaveChangeEvent getPowerSaveChangeEvent() {
        return (PowerSaveChangeEvent) event;
    }
}
