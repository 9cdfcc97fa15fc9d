/*
 * Drives a panel of quick-setting toggle cells. refresh reads every setting through
 * SettingsToggles, TorchController and the secure settings table, then sets each ToggleItem's
 * checked state and title. onClick flips the setting behind the tapped cell. Mobile data, Wi-Fi,
 * hotspot and Bluetooth changes run on a LooperThread, and their outcome is handed back through
 * the panel's handler; ringer, vibrate, torch, rotation and airplane changes run directly in the
 * click. While shown, the panel is a SettingsToggles listener so Wi-Fi callbacks can update the
 * Wi-Fi cell, and onHide unregisters it and releases the TorchController.
 */
package com.zenrelia.freeswipe.ui.core;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.app.FreeSwipeApplication;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.model.item.ToggleItem;
import com.zenrelia.freeswipe.core.settings.SettingsToggles;
import com.zenrelia.freeswipe.core.settings.TorchController;
import com.zenrelia.freeswipe.ui.BrightnessSwitcherActivity;
import com.zenrelia.freeswipe.ui.view.SwitcherCellView;
import org.obvabex.common.sysinfo.SystemServices;

public final class SwitcherPanel extends BasePresenter implements View.OnClickListener, SettingsToggles.ToggleListener {
    /**
     * Shows Bluetooth state: refresh, the delayed handler message and the type 7 click all write
     * SettingsToggles.isBluetoothOn results into it.
     */
    ToggleItem bluetoothItem;
    ToggleItem rotateItem;
    /**
     * Shows mobile-data state, written by refresh, wifiTask and the type 2 click.
     */
    ToggleItem dataItem;
    ToggleItem brightnessItem;
    /**
     * Shows airplane-mode state, written by refresh and the type 10 click.
     */
    ToggleItem airModeItem;
    Context appContext = null;
    ToggleItem gpsItem;
    /**
     * Bound to the Looper of the thread that builds the panel, so both the posted result runnables
     * and the airplane follow-up message touch the cells on that thread.
     */
    Handler handler = new Handler() { // from class: com.zenrelia.freeswipe.ui.core.SwitcherPanel.1
        @Override // android.os.Handler
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs 500 ms after an airplane toggle, when the radios have had time to change, and
            // re-reads Wi-Fi and Bluetooth into their cells.
            boolean wifiEnabled = SwitcherPanel.this.switchManager.isWifiOn();
            SwitcherPanel.this.wifiItem.setChecked(wifiEnabled);
            boolean bluetoothEnabled = SettingsToggles.isBluetoothOn();
            SwitcherPanel.this.bluetoothItem.setChecked(bluetoothEnabled);
        }
    };
    /**
     * Checked when the ringer is not in normal mode, matching the negation in refresh and the type
     * 4 click.
     */
    ToggleItem ringItem;
    /**
     * Shows Wi-Fi hotspot state; the Wi-Fi click clears it because turning Wi-Fi on first switches
     * the hotspot off.
     */
    ToggleItem wifiApItem;
    /**
     * Shows whether the TorchController is active.
     */
    ToggleItem flashLightItem;
    SettingsToggles switchManager;
    ToggleItem vibrateItem;
    ToggleItem wifiItem;
    /**
     * Background loop for setting changes that may block, so the click thread only queues the
     * work.
     */
    private final LooperThread looperThread = new LooperThread();
    private TorchController torchController;
    private Vibrator vibrator;

    /**
     * Posted by scheduleWifiCheck; it re-reads mobile data into its cell on the handler's thread.
     */
    private Runnable wifiTask = new Runnable() { // from class: com.zenrelia.freeswipe.ui.core.SwitcherPanel.2
        @Override // java.lang.Runnable
        public final void run() {
            boolean isMobileDataOn = SwitcherPanel.this.switchManager.isMobileDataOn(SwitcherPanel.this.appContext);
            SwitcherPanel.this.dataItem.setChecked(isMobileDataOn);
        }
    };

    /**
     * Uses the application context, so the singletons and started activities are not tied to a
     * short-lived view.
     */
    public SwitcherPanel(FloatWindowManager manager) {
        super(manager);
        this.appContext = FreeSwipeApplication.appContext;
        if (this.switchManager == null) {
            this.switchManager = SettingsToggles.getInstance(this.appContext);
        }
        if (this.torchController == null) {
            this.torchController = TorchController.getInstance(this.appContext);
        }
        // Started once per panel, so the background loop exists before any click posts work to it.
        this.looperThread.start();
    }

    @Override // com.zenrelia.freeswipe.ui.core.BasePresenter
    public final void refresh() {
        super.refresh();
        boolean airplaneOn = this.switchManager.isAirplaneModeOn();
        this.airModeItem.setChecked(airplaneOn);
        boolean dataOn = this.switchManager.isMobileDataOn(this.appContext);
        this.dataItem.setChecked(dataOn);
        boolean autoRotateOn = this.switchManager.isAutoRotateOn();
        this.rotateItem.setChecked(autoRotateOn);
        boolean wifiOn = this.switchManager.isWifiOn();
        String ssid = this.switchManager.getWifiSsid();
        this.wifiItem.setChecked(wifiOn);
        // With Wi-Fi off or no SSID, for example while disconnected, the cell falls back to the
        // generic Wi-Fi label, as a disabled radio can still report a stale SSID.
        if (!wifiOn || TextUtils.isEmpty(ssid)) {
            ssid = this.appContext.getString(R.string.switcher_wifi);
        }
        this.wifiItem.setTitle(ssid);
        boolean ringerNormal = this.switchManager.isRingerNormal();
        this.ringItem.setChecked(!ringerNormal);
        boolean vibrateOn = this.switchManager.isVibrateOn();
        this.vibrateItem.setChecked(vibrateOn);
        boolean bluetoothOn = SettingsToggles.isBluetoothOn();
        this.bluetoothItem.setChecked(bluetoothOn);
        boolean torchOn = this.torchController.isActive();
        this.flashLightItem.setChecked(torchOn);
        boolean wifiApOn = this.switchManager.isWifiApOn();
        this.wifiApItem.setChecked(wifiApOn);
        String enabledProviders = Settings.Secure.getString(this.switchManager.context.getContentResolver(), "location_providers_allowed");
        // The secure setting is a comma-separated provider list, so GPS counts as on when the list
        // names "gps"; a null value means off.
        boolean gpsOn = enabledProviders != null && enabledProviders.contains("gps");
        this.gpsItem.setChecked(gpsOn);
        // Converts the raw level to a percentage with integer division, e.g. level 128 of range
        // 255 gives 12800 / 255 = 50 percent; the range must be non-zero.
        this.brightnessItem.setTitle(this.appContext.getString(R.string.switcher_brightness, new Object[]{Integer.valueOf((this.switchManager.getBrightnessLevel() * 100) / this.switchManager.getBrightnessRange())}));
    }

    @Override // com.zenrelia.freeswipe.ui.core.BasePresenter
    public final void onShow() {
        super.onShow();
        // Registration lasts only while the panel is visible, so Wi-Fi callbacks never update a
        // hidden panel.
        this.switchManager.addListener(this);
    }

    @Override // com.zenrelia.freeswipe.ui.core.BasePresenter
    public final void onHide() {
        super.onHide();
        this.switchManager.removeListener(this);
        if (this.torchController != null) {
            // Releases the torch controller's resources on every hide; a later torch click fetches
            // the instance again if the field is null.
            this.torchController.release();
        }
    }

    @Override // com.zenrelia.freeswipe.core.settings.SettingsToggles.ToggleListener
    public final void showWifiName(String name) {
        // Called with a network name as it becomes known, which also implies Wi-Fi is on.
        this.wifiItem.setChecked(true);
        this.wifiItem.setTitle(name);
    }

    @Override // com.zenrelia.freeswipe.core.settings.SettingsToggles.ToggleListener
    public final void refreshWifiState() {
        boolean enabled = this.switchManager.isWifiOn();
        this.wifiItem.setChecked(enabled);
        String ssid = this.switchManager.getWifiSsid();
        // A disabled radio can still report a stale SSID, so the name is shown only while Wi-Fi is
        // on.
        if (!enabled || TextUtils.isEmpty(ssid)) {
            this.wifiItem.setTitle(this.appContext.getString(R.string.switcher_wifi));
        } else {
            this.wifiItem.setTitle(ssid);
        }
    }

    @Override // com.zenrelia.freeswipe.core.settings.SettingsToggles.ToggleListener
    public final void scheduleWifiCheck() {
        // Runs wifiTask on the handler's thread rather than the caller's.
        this.handler.post(this.wifiTask);
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The cell's item type picks the setting; unknown types only log the generic click event
        // below.
        switch (((ToggleItem) ((SwitcherCellView) view).getItemInfo()).toggleId) {
            case 2: {
                // Reads the current state and writes the opposite on the background loop, then
                // applies the result to the cell only if the write reports success.
                this.looperThread.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        final boolean mobileDataOn = SwitcherPanel.this.switchManager.isMobileDataOn(SwitcherPanel.this.appContext);
                        final boolean changed = SwitcherPanel.this.switchManager.setMobileDataOn(SwitcherPanel.this.appContext, !mobileDataOn);
                        // Posting at the front of the queue shows the result before any other
                        // pending messages on the handler's thread.
                        SwitcherPanel.this.handler.postAtFrontOfQueue(new Runnable() {
                            @Override // java.lang.Runnable
                            public final void run() {
                                if (changed) {
                                    SwitcherPanel.this.dataItem.setChecked(!mobileDataOn);
                                } else {
                                    // A failed change closes the whole panel instead of leaving
                                    // the cell unchanged.
                                    SwitcherPanel.this.host.hideIfShowing();
                                }
                            }
                        });
                    }
                });
                StatsReporter.logEvent(1014);
                break;
            }
            case 3: {
                this.looperThread.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        boolean success = true;
                        final boolean wifiOn = SwitcherPanel.this.switchManager.isWifiOn();
                        SettingsToggles toggles = SwitcherPanel.this.switchManager;
                        boolean enable = !wifiOn;
                        // Without a WifiManager the change is reported as failed and the cell is
                        // left as is.
                        WifiManager wifiManager = (WifiManager) SystemServices.getSystemService(toggles.context, "wifi");
                        if (wifiManager != null) {
                            // the hotspot has to be off before Wi-Fi can be turned on
                            if (enable && toggles.isWifiApOn()) {
                                toggles.setWifiApOn(toggles.context, false);
                            }
                            // Each state decides the outcome, e.g. enabling while DISABLED calls
                            // setWifiEnabled(true), enabling while DISABLING fails, and enabling
                            // while ENABLING counts as success without any call.
                            switch (wifiManager.getWifiState()) {
                                case WifiManager.WIFI_STATE_DISABLING:
                                    if (enable) {
                                        success = false;
                                    }
                                    break;
                                case WifiManager.WIFI_STATE_DISABLED:
                                    if (enable) {
                                        success = wifiManager.setWifiEnabled(true);
                                    }
                                    break;
                                case WifiManager.WIFI_STATE_ENABLING:
                                    if (!enable) {
                                        success = false;
                                    }
                                    break;
                                case WifiManager.WIFI_STATE_ENABLED:
                                    if (!enable) {
                                        success = wifiManager.setWifiEnabled(false);
                                    }
                                    break;
                                default:
                                    success = false;
                                    break;
                            }
                        } else {
                            success = false;
                        }
                        final boolean changed = success;
                        // The cell shows the requested state before a network name arrives;
                        // showWifiName or refreshWifiState fills in the SSID later.
                        SwitcherPanel.this.handler.postAtFrontOfQueue(new Runnable() {
                            @Override // java.lang.Runnable
                            public final void run() {
                                if (changed) {
                                    SwitcherPanel.this.wifiItem.setChecked(!wifiOn);
                                    SwitcherPanel.this.wifiItem.setTitle(SwitcherPanel.this.appContext.getString(R.string.switcher_wifi));
                                    // Turning Wi-Fi on has just switched off the hotspot, so its
                                    // cell is cleared to match.
                                    if (!wifiOn) {
                                        SwitcherPanel.this.wifiApItem.setChecked(false);
                                    }
                                }
                            }
                        });
                    }
                });
                StatsReporter.logEvent(1015);
                break;
            }
            case 4: {
                boolean ringerNormal = this.switchManager.isRingerNormal();
                boolean vibrateOn = this.switchManager.isVibrateOn();
                this.switchManager.setRingerAndVibrate(!ringerNormal, vibrateOn);
                // The cell shows "not normal", so the old normal value is the new checked state,
                // e.g. normal true becomes silent and checked true.
                this.ringItem.setChecked(ringerNormal);
                StatsReporter.logEvent(1016);
                break;
            }
            case 5: {
                boolean ringerNormal = this.switchManager.isRingerNormal();
                boolean vibrateOn = this.switchManager.isVibrateOn();
                // Keeps the ringer flag and flips only vibrate; switching vibrate on gives a short
                // buzz as feedback.
                this.switchManager.setRingerAndVibrate(ringerNormal, !vibrateOn);
                if (!vibrateOn) {
                    if (this.vibrator == null) {
                        this.vibrator = (Vibrator) SystemServices.getSystemService(this.appContext, "vibrator");
                    }
                    if (this.vibrator != null) {
                        // Pattern waits 100 ms then vibrates 300 ms; repeat index -1 plays it
                        // once.
                        long[] pattern = {100L, 300L};
                        this.vibrator.vibrate(pattern, -1);
                    }
                }
                this.vibrateItem.setChecked(!vibrateOn);
                StatsReporter.logEvent(1017);
                break;
            }
            case 6: {
                this.looperThread.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        final boolean apOn = SwitcherPanel.this.switchManager.isWifiApOn();
                        final boolean changed = SwitcherPanel.this.switchManager.setWifiApOn(SwitcherPanel.this.appContext, !apOn);
                        SwitcherPanel.this.handler.postAtFrontOfQueue(new Runnable() {
                            @Override // java.lang.Runnable
                            public final void run() {
                                if (changed) {
                                    SwitcherPanel.this.wifiApItem.setChecked(!apOn);
                                    // Enabling the hotspot turns Wi-Fi off, so the Wi-Fi cell is
                                    // unchecked and reset to its generic title.
                                    if (!apOn) {
                                        SwitcherPanel.this.wifiItem.setChecked(false);
                                        SwitcherPanel.this.wifiItem.setTitle(SwitcherPanel.this.appContext.getString(R.string.switcher_wifi));
                                    }
                                }
                            }
                        });
                    }
                });
                StatsReporter.logEvent(1019);
                break;
            }
            case 7: {
                this.looperThread.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        final boolean bluetoothOn = SettingsToggles.isBluetoothOn();
                        final boolean changed = SettingsToggles.setBluetoothOn(!bluetoothOn);
                        SwitcherPanel.this.handler.postAtFrontOfQueue(new Runnable() {
                            @Override // java.lang.Runnable
                            public final void run() {
                                if (changed) {
                                    SwitcherPanel.this.bluetoothItem.setChecked(!bluetoothOn);
                                }
                            }
                        });
                    }
                });
                StatsReporter.logEvent(1018);
                break;
            }
            case 8: {
                // The brightness screen takes over from the panel, so the panel is dismissed right
                // after starting it.
                this.appContext.startActivity(new Intent(this.appContext, BrightnessSwitcherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                this.host.hideIfShowing();
                StatsReporter.logEvent(1020);
                break;
            }
            case 9: {
                if (this.torchController == null) {
                    this.torchController = TorchController.getInstance(this.appContext);
                }
                boolean active = this.torchController.isActive();
                this.torchController.setTorch(!active);
                // Reads the state back after setTorch so the cell shows what the controller
                // actually reached, not what was requested.
                boolean nowActive = this.torchController.isActive();
                this.flashLightItem.setChecked(nowActive);
                StatsReporter.logEvent(1021);
                break;
            }
            case 10: {
                boolean airplaneOn = this.switchManager.isAirplaneModeOn();
                if (this.switchManager.setAirplaneMode(!airplaneOn)) {
                    this.airModeItem.setChecked(!airplaneOn);
                    // re-read Wi-Fi and Bluetooth once the radios have settled
                    this.handler.removeMessages(3761);
                    // Removing pending copies first leaves only one follow-up, 500 ms after the
                    // latest tap.
                    this.handler.sendEmptyMessageDelayed(3761, 500L);
                } else {
                    this.host.hideIfShowing();
                }
                StatsReporter.logEvent(1023);
                break;
            }
            case 11: {
                boolean autoRotateOn = this.switchManager.isAutoRotateOn();
                // Writes 1 to enable and 0 to disable auto-rotate directly in system settings.
                Settings.System.putInt(this.switchManager.context.getContentResolver(), "accelerometer_rotation", !autoRotateOn ? 1 : 0);
                this.rotateItem.setChecked(!autoRotateOn);
                StatsReporter.logEvent(1022);
                break;
            }
            case 12: {
                // Opening the system settings screen leaves the panel, so it is dismissed.
                this.switchManager.openLocationSettings();
                this.host.hideIfShowing();
                StatsReporter.logEvent(1024);
                break;
            }
            default:
                break;
        }
        // Logged on every click in addition to the per-toggle event, including unknown types.
        StatsReporter.logEvent(1009);
    }
}
