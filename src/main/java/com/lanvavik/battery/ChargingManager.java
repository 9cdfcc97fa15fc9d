/*
 * Acts as the charging engine's singleton, wiring one PowerMonitor to one ChargeMonitor and
 * forwarding screen, charging and ad requests to the ChargeMonitor and its ad manager. init builds
 * the AdFactory and environment and then creates the singleton. The constructor starts
 * ChargingCoreService through refreshCharging. Later refreshes start it again at most once per
 * hour, unless resetRefreshTime clears the timer.
 */
package com.lanvavik.battery;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.text.format.DateUtils;

import com.lanvavik.battery.ad.AdFactory;
import com.lanvavik.battery.model.AdEstimate;
import com.lanvavik.battery.power.PowerMonitor;
import com.lanvavik.worker.AppEnvironment;

/**
 * Charging engine.
 */
public class ChargingManager {
    private static ChargingManager instance;
    /**
     * Shared by every caller; 0 makes the next refresh start the service immediately.
     */
    private static long lastRefreshTime = 0;
    Context context;

    // The instance of ChargeMonitor
    public ChargeMonitor detector;
    // The instance of PowerMonitor
    PowerMonitor locker;
    // The bus of notification.
    public EventBus bus = new EventBus();

    /**
     * Get singleton instance.
     */
    public static ChargingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ChargingManager.class) {
                if (instance == null) {
                    // The context is used only on the first call. getInstance(null) works only
                    // after the instance exists, since the constructor dereferences the context.
                    instance = new ChargingManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Charging locker initialize.
     */
    public static void init(Context context, AdFactory.FactoryConfig config) {
        // Init ad factory
        AdFactory.instance = new AdFactory(config, (byte) 0);

        Context applicationContext = context.getApplicationContext();
        AppEnvironment.init(applicationContext);
        AppEnvironment.getInstance();
        // Creating the singleton here also triggers the first service start.
        getInstance(applicationContext);
    }

    static void resetRefreshTime() {
        lastRefreshTime = 0;
    }

    /**
     * Refresh charging at most once an hour.
     */
    public static void refreshCharging(Context context) {
        final long currentTime = System.currentTimeMillis();
        final long elapseTime = currentTime - lastRefreshTime;
        // 0x36EE80 is 3600000 ms, one hour. For example, a refresh at 10:00 followed by one at
        // 10:59 skips the start, while one at 11:00 starts the service again. A clock set back
        // always starts it.
        if (currentTime < lastRefreshTime || elapseTime >= DateUtils.HOUR_IN_MILLIS) {
            ChargingCoreService.startCharging(context.getApplicationContext());
            lastRefreshTime = currentTime;
        }
    }

    private ChargingManager(Context context) {
        this.context = context.getApplicationContext();
        locker = new PowerMonitor(this.context);
        detector = new ChargeMonitor(this.context);
        // Removing before adding keeps the detector registered only once with the power monitor.
        if (detector != null) {
            locker.listeners.remove(detector);
            locker.listeners.add(detector);
        }
        // On first creation lastRefreshTime is 0, so this always starts the service.
        refreshCharging(context);
    }

    final void setChargingState(boolean active) {
        detector.updateActiveCount(active);
    }

    final void addAd(AdEstimate ad) {
        detector.adManager.removeShownAd(ad);
    }

    final void setScreenState(boolean visible) {
        detector.handleScreenState(visible);
    }

    final void requestNextAd() {
        if (detector != null) {
            // Type 3 is a valid request type, so a load it triggers is scheduled when it
            // completes.
            detector.adManager.requestAd(3);
        }
    }

    final AdEstimate pollNextAd() {
        AdEstimate ad = null;

        if (detector != null) {
            ChargingAdManager adManager = detector.adManager;
            // Type 4 is not a valid request type, so a load started here only fills the queue. The
            // returned ad is marked shown directly, without posting message 257.
            ad = adManager.pollAd(4);
            if (ad != null) {
                adManager.markShownAd(ad);
            }
        }

        return ad;
    }

    /**
     * Check if ad should be requested.
     */
    public final void refreshAds() {
        if (detector != null) {
            // Delegates to the detector's scheduler; does nothing when there is no detector.
            detector.scheduler.checkSchedule();
        }
    }
}
