// Stand-in for the location SDK's power-save-change event (not served by any registry).
package com.dorbefen.locationmanager.event;

public class PowerSaveChangeEvent {
    private final boolean powerSaveMode;

    public PowerSaveChangeEvent(boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }
}
