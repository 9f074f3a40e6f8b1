// Stand-in for the location SDK's connectivity-change event (not served by any registry).
package com.dorbefen.locationmanager.event;

public class ConnectivityChangeEvent {
    private final boolean connected;

    public ConnectivityChangeEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean hasConnection() {
        return connected;
    }
}
