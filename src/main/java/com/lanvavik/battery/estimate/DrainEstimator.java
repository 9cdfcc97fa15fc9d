/*
 * Reads device settings into feature flags and an extraWeight percentage, then combines them with
 * battery predictions from a BatteryMonitor to produce drain and charge times for an
 * EstimateListener. The constructor registers drainCallback and chargeCallback with the monitor
 * and calls refresh once. notifyDrainEstimate and notifyChargeEstimate report the stored estimate
 * at once. While that estimate is still -1, they instead set a pending flag and start monitor
 * tracking. The matching callback later stores a new estimate and, if the flag is set and a
 * listener exists, calls the notify method again.
 */
package com.lanvavik.battery.estimate;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.lanvavik.battery.estimate.monitor.EstimateCallbacks;
import com.lanvavik.battery.estimate.monitor.BatteryMonitor;
import com.lanvavik.battery.estimate2.BatteryEstimator;
import com.lanvavik.device.state.DeviceStateMonitor;
import com.lanvavik.worker.AppEnvironment;

import org.obvabex.common.sysinfo.SystemServices;

public final class DrainEstimator {
    public EstimateListener listener;
    /**
     * Starts at -1 (unknown). While it is -1, the notify methods set their pending flag but
     * request no tracking, and the estimator calls receive -1 as the level.
     */
    public int batteryLevel = -1;
    /**
     * Passed to BatteryEstimator.estimateChargeTime when the monitor reports a non-positive charge
     * value.
     */
    public int plugged = -1;
    public int lastLevel = -1;
    public int chargeLevel = -1;
    public int status = -1;

    /**
     * Result of chargeCallback, in milliseconds. The value -1 means that callback has not run yet,
     * which makes notifyChargeEstimate wait.
     */
    long chargeTimeMs = -1;
    /**
     * Drain estimate with extraWeight and baseMargin percent removed. It stays -1 until
     * drainCallback first runs.
     */
    long drainEstimateMs = -1;
    /**
     * The baseMargin share of the raw drain value, which notifyDrainEstimate adds back inside the
     * five-minute window.
     */
    double drainMargin = 0.0;

    long chargeEstimateMs = -1;
    double chargeMargin = 0.0;

    /**
     * The baseMargin percent of chargeTimeMs, which notifyChargeEstimate subtracts inside the
     * five-minute window.
     */
    double reserveMargin = 0.0;

    /**
     * Rebuilt from zero by each refresh; with every feature on it reaches 30.0.
     */
    float extraWeight = 0.0f; // extra consumption of the enabled features, in percent
    double baseMargin = 2.0; // base margin

    /**
     * Set when a notify call finds no estimate yet. It is cleared only by the matching callback,
     * and only if a listener is set at that moment.
     */
    boolean drainPending = false;
    boolean chargePending = false;

    int brightnessLevel;// 屏幕亮度[0,100]
    boolean syncEnabled;
    boolean bluetoothOn;
    boolean hapticEnabled;
    boolean wifiActive;
    boolean mobileDataOn;
    boolean gpsOn;
    private boolean brightnessHigh; // 最多增加2%
    boolean lowPowerMode; // 低电模式
    /**
     * Start of the five-minute window checked by both notify methods: the time of the last
     * estimate from either callback; starts at 0.
     */
    private long lastUpdateMs = 0L;
    private boolean autoRotate;
    private boolean longScreenTimeout;
    private boolean wifiApOn;
    private boolean ringerOn;
    private boolean vibrateOn;
    private DeviceStateMonitor settingsReader;
    public BatteryEstimator estimator;
    public BatteryMonitor provider;
    private Context appContext;

    public DrainEstimator(Context context) {
        appContext = context.getApplicationContext();

        // baseMargin becomes 2 plus Math.random(), a value in [2, 3) that stays fixed for this
        // instance.
        baseMargin += Math.random();
        settingsReader = DeviceStateMonitor.getInstance(appContext);
        estimator = new BatteryEstimator();
        provider = AppEnvironment.getInstance().batteryMonitor;

        // Without a monitor no callback ever arrives, so estimates stay -1 and notify calls only
        // set pending flags.
        if (provider != null) {
            provider.setListeners(drainCallback, chargeCallback);
        }

        // A settings read that throws here leaves the fields at their defaults or partly filled,
        // and does not stop construction.
        try {
            refresh();
        } catch (Exception ignored) {
            // Don't care
        }
    }

    /**
     * 获取手机设置记录
     */
    public final void refresh() {
        // Without a DeviceStateMonitor nothing is read, and every flag and extraWeight keep their
        // previous values.
        if (settingsReader == null) {
            return;
        }
        // Only extraWeight is reset. The flags are not, so a reading that throws inside a try
        // block keeps its previous value.
        extraWeight = 0.0f;
        // Auto Brightness
        boolean autoBrightness = settingsReader.hasLightSensor
                && Settings.System.getInt(settingsReader.appContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        // Brightness Level
        brightnessLevel = (Settings.System.getInt(settingsReader.appContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 40) - settingsReader.minBrightness) * 100
                / (settingsReader.maxBrightness - settingsReader.minBrightness);
        // brightnessLevel maps the raw setting (default 40) onto 0-100 between minBrightness and
        // maxBrightness using integer division; raw 128 with a range of 0-255 gives 12800/255 =
        // 50. Automatic mode always counts as high; otherwise only a level above 15 does.
        brightnessHigh = (autoBrightness ? true : (brightnessLevel > 15));

        if (brightnessHigh) {
            extraWeight += 2.0f;
        }
        // Screen timeout
        int screenOffTimeout = Settings.System.getInt(appContext.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, -1);
        // The timeout is in milliseconds, and a missing setting (-1) gives 0 seconds. A value of
        // 30000 gives 30, which counts; exactly 15000 does not.
        longScreenTimeout = ((screenOffTimeout / 1000) > 15);
        if (longScreenTimeout) {
            extraWeight += 0.2f;
        }
        // Auto Rotation
        autoRotate = Settings.System.getInt(settingsReader.appContext.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
        if (autoRotate) {
            extraWeight += 0.3f;
        }
        // 自动同步
        try {
            syncEnabled = ContentResolver.getMasterSyncAutomatically();
        } catch (Exception ignored) {
            // Don't care
        }
        if (syncEnabled) {
            extraWeight += 1.0f;
        }
        try {
            // bluetoothOn is filled from DeviceStateMonitor.isBluetoothEnabled(). It adds 2 percent
            // and is also passed to estimateDrainTime next to syncEnabled.
            bluetoothOn = DeviceStateMonitor.isBluetoothEnabled();
        } catch (Exception ignored) {
            // Don't care
        }
        if (bluetoothOn) {
            extraWeight += 2.0f;
        }
        // 触摸反馈
        int hapticFeedbackEnabled = 0;
        try {
            // getInt without a default throws when the setting is absent, so hapticFeedbackEnabled
            // stays 0 and counts as off.
            hapticFeedbackEnabled = Settings.System.getInt(appContext.getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED);
        } catch (Exception ignored) {
            // Don't care
        }
        hapticEnabled = (hapticFeedbackEnabled == 1);
        if (hapticEnabled) {
            extraWeight += 0.1f;
        }
        // wifiApOn is filled from settingsReader.isWifiApEnabled() and carries 6 percent.
        wifiApOn = settingsReader.isWifiApEnabled();
        if (wifiApOn) {
            extraWeight += 6.0f;
        }
        // Wifi
        try {
            WifiManager wifiManager = (WifiManager) SystemServices.getSystemService(settingsReader.appContext, "wifi");

            if (wifiManager != null) {
                int wifiState = wifiManager.getWifiState();
                // ENABLING counts as active as well as ENABLED; a null manager counts as off.
                wifiActive = (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState
                        == WifiManager.WIFI_STATE_ENABLED);
            } else {
                wifiActive = false;
            }
        } catch (Exception ignored) {
            // Don't care
        }
        if (wifiActive) {
            extraWeight += 5.0f;
        }
        // Mobile Data
        mobileDataOn = settingsReader.isMobileDataEnabled(appContext);
        if (mobileDataOn) {
            extraWeight += 8.0f;
        }
        // GPS
        String enabledStatus = Settings.Secure.getString(settingsReader.appContext.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list, and a null value counts
        // as GPS off.
        gpsOn = (enabledStatus != null && enabledStatus.contains("gps"));
        if (gpsOn) {
            extraWeight += 5.0f;
        }
        // 铃声
        try {
            AudioManager audioManager = (AudioManager) SystemServices.getSystemService(settingsReader.appContext, Context.AUDIO_SERVICE);

            // Only RINGER_MODE_NORMAL counts as ringer on. A null manager throws into the catch,
            // leaving ringerOn unchanged.
            ringerOn = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception ignored) {
            // Don't care
        }
        if (ringerOn) {
            extraWeight += 0.2f;
        }
        // 震动
        try {
            AudioManager audioManager = (AudioManager) SystemServices.getSystemService(settingsReader.appContext, Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            // Vibrate mode counts as vibrating and silent mode does not. In normal mode the result
            // depends on vibrate_when_ringing from API 16 on, or on getVibrateSetting before that.
            boolean vibrate = true;
            if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    if (DeviceStateMonitor.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (Settings.System.getInt(settingsReader.appContext.getContentResolver(),
                                "vibrate_when_ringing", 0) == 0) {
                            vibrate = false;
                        }
                    } else {
                        audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                        if (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)
                                != AudioManager.VIBRATE_SETTING_ON) {
                            vibrate = false;
                        }
                    }
                } else {
                    vibrate = false;
                }
            }
            vibrateOn = vibrate;
        } catch (Exception ignored) {
            // Don't care
        }
        if (vibrateOn) {
            extraWeight += 0.2f;
        }
        // 省电模式
        lowPowerMode = DeviceStateMonitor.sdkVersion >= Build.VERSION_CODES.LOLLIPOP
                && ((PowerManager) SystemServices.getSystemService(appContext, Context.POWER_SERVICE)).isPowerSaveMode();
    }

    /**
     * Used by notifyDrainEstimate while it waits; it forwards the level to the monitor's
     * pauseTracking.
     */
    public final void startDrainUpdates(int level) {
        if (provider != null) {
            provider.pauseTracking(level);
        }
    }

    /**
     * Used by notifyChargeEstimate while it waits; it forwards the level to the monitor's
     * startTracking.
     */
    public final void startChargeUpdates(int level) {
        if (provider != null) {
            provider.startTracking(level);
        }
    }

    public final void notifyChargeEstimate() {
        // chargeTimeMs is written only by chargeCallback, so -1 means that callback has not run
        // yet.
        if (chargeTimeMs != -1) {
            // Update
            if (listener != null) {
                long periodPredictValue;
                long now = System.currentTimeMillis();
                // Within five minutes of the last update the margin is subtracted
                if (now >= lastUpdateMs && (now - lastUpdateMs) < 5 * 60 * 1000) {
                    // Inside the window reserveMargin is taken off: chargeTimeMs 3,600,000 with
                    // baseMargin 2.5 gives 3,510,000. Outside the window the stored value is
                    // reported as is.
                    periodPredictValue = chargeTimeMs - (long) reserveMargin;
                } else {
                    periodPredictValue = chargeTimeMs;
                }

                listener.onChargeEstimate(periodPredictValue);
            }
        } else {
            // Pending...
            chargePending = true;
            // When the level is unknown, no tracking is requested here and only the flag waits.
            if (batteryLevel != -1) {
                startChargeUpdates(batteryLevel);
            }
        }
    }

    public final void notifyDrainEstimate() {
        if (drainEstimateMs != -1) {
            // Update
            if (listener != null) {
                // high_rate lies in [1.01, 1.11) and low_rate in (0.89, 0.99], so the reported
                // range around charge differs on every call.
                double high_rate = 1.01 + Math.random() / 10;
                double low_rate = 0.99 - Math.random() / 10;
                long now = System.currentTimeMillis();
                long drain = drainEstimateMs;
                long charge = chargeEstimateMs;

                // Inside the window the margins that drainCallback removed are added back, leaving
                // only extraWeight percent taken off.
                if (now >= lastUpdateMs && (now - lastUpdateMs) < 5 * 60 * 1000) {
                    drain = (long) drainMargin + drainEstimateMs;
                    charge = (long) chargeMargin + chargeEstimateMs;
                }
                // Arguments in order: the adjusted drain, low_rate times charge, high_rate times
                // charge, then charge itself.
                listener.onDrainEstimate(drain, (long) (low_rate * charge), (long) (high_rate * charge), charge);
            }
        } else {
            // Pending...
            drainPending = true;
            // Begin updating level
            if (batteryLevel != -1) {
                startDrainUpdates(batteryLevel);
            }
        }
    }

    /**
     * Receives times in milliseconds, either straight from a notify call or from a callback that
     * clears a pending flag.
     */
    public interface EstimateListener {
        void onChargeEstimate(long chargeEstimateMs);

        void onDrainEstimate(long drainEstimateMs, long drainEstimateMsLow, long drainEstimateMsHigh,
                             long chargingEstimateMsLow);
    }

    private EstimateCallbacks.DrainCallback drainCallback = new EstimateCallbacks.DrainCallback() {
        @Override
        public final void onEstimate(long predictValue, long levelTime) {
            // Synthesize estimate
            long drain;
            long charge;

            // A fallback built from the current level and the flags read by refresh. It serves
            // both as the threshold for trusting predictValue and as its replacement.
            long fallbackDrain = BatteryEstimator.estimateDrainTime(
                    batteryLevel,
                    wifiActive,
                    mobileDataOn,
                    gpsOn,
                    bluetoothOn,
                    syncEnabled,
                    brightnessLevel,
                    lowPowerMode);

            // The prediction is kept only when it is above a quarter of the fallback; a fallback
            // of 8,000,000 gives a threshold of 2,000,000.
            if (predictValue > (fallbackDrain / 4)) {
                // Keep the predicted value when it is above a quarter of the default estimate
                drain = predictValue;
                // Between drain/3 and drain, levelTime becomes charge as is: drain 6,000,000 with
                // levelTime 3,000,000 gives 3,000,000. At or above drain, charge is capped at 0.85
                // times drain; at or below drain/3 it becomes 0.55 times drain.
                if (levelTime > (drain / 3)) {
                    if (levelTime >= drain) {
                        charge = (long) (0.85f * drain);
                    } else {
                        charge = levelTime;
                    }
                } else {
                    charge = (long) (0.55f * drain);
                }
            } else {
                // Predicted value is too small, use the default estimate
                drain = fallbackDrain;
                // On the fallback path, charge is a third of the fallback value.
                charge = (long) (0.33f * fallbackDrain);
            }
            // Update
            lastUpdateMs = System.currentTimeMillis();
            drainEstimateMs = (long) (drain * (100.0f - extraWeight - baseMargin) / 100.0d);
            // The previous line removes extraWeight and baseMargin percent, and the baseMargin
            // part is kept here. For example, drain 6,000,000 with extraWeight 10 and baseMargin
            // 2.5 gives 5,250,000 and a margin of 150,000.
            drainMargin = (drain * baseMargin) / 100.0d;

            // charge is split the same way into chargeEstimateMs and chargeMargin.
            chargeEstimateMs = (long) (charge * (100.0f - extraWeight - baseMargin) / 100.0d);
            chargeMargin = (charge * baseMargin) / 100.0d;
            // Wait
            if (drainPending) {
                // Without a listener the flag stays set, so a later callback can still deliver the
                // estimate.
                if (listener != null) {
                    drainPending = false;
                    notifyDrainEstimate();
                }
            }
        }
    };

    /**
     * A positive value from the monitor is stored directly; anything else falls back to
     * estimateChargeTime(batteryLevel, plugged).
     */
    private EstimateCallbacks.LevelCallback chargeCallback = new EstimateCallbacks.LevelCallback() {
        @Override
        public final void onEstimate(long chargeMs) {
            if (chargeMs > 0) {
                chargeTimeMs = chargeMs;
            } else {
                chargeTimeMs = BatteryEstimator.estimateChargeTime(batteryLevel, plugged);
            }
            // reserveMargin is baseMargin percent of the stored value, used by
            // notifyChargeEstimate.
            reserveMargin = (chargeTimeMs * baseMargin) / 100.0d;
            lastUpdateMs = System.currentTimeMillis();
            // Wait
            if (chargePending) {
                if (listener != null) {
                    chargePending = false;
                    notifyChargeEstimate();
                }
            }
        }
    };
}
