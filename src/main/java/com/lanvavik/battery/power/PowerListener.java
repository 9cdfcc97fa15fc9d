/*
 * Callbacks that PowerMonitor passes on: power connected, power disconnected, and battery changes
 * with the raw intent.
 */
package com.lanvavik.battery.power;

import android.content.Intent;

public interface PowerListener {
    void onPowerConnected();

    void onPowerDisconnected();

    /**
     * level and status are read from the intent, with 0 and BATTERY_STATUS_NOT_CHARGING when
     * absent.
     */
    void onBatteryChanged(Intent intent, int level, int status);
}
