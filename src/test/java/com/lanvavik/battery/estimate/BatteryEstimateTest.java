/*
 * Tests the battery history estimates against Robolectric's clock. The battery helper moves the
 * system clock, then sends a sticky ACTION_BATTERY_CHANGED and runs the main looper, so each
 * reading carries its own time. The estimator's work and its listener calls run on the
 * AppEnvironment worker looper, so results appear only after idleWorker. The first test records a
 * drain and a charge segment, checks both estimates and checks that a new tracker answers from the
 * saved history. The second checks, with no history, how airplane mode and power saving change the
 * drain estimate.
 */
package com.lanvavik.battery.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.lanvavik.battery.estimate.monitor.EstimateCallbacks;
import com.lanvavik.worker.AppEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that System.currentTimeMillis() in the tracker follows Robolectric's clock.
@Config(instrumentedPackages = "com.lanvavik.battery.estimate")
public class BatteryEstimateTest {
    private static final long MINUTE = 60_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The clock moves before the broadcast, so a reading sent with 0 minutes shares the previous
     * one's time.
     */
    private void battery(int level, int status, int plugged, long minutesLater) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutesLater));
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static void idleWorker() {
        shadowOf(AppEnvironment.getWorker().getLooper()).idle();
    }

    @Test
    public void recordedHistoryPredictsDrainAndChargeTimes() {
        // Must come first: the worker looper used below belongs to the environment it sets up.
        AppEnvironment.init(app);
        DrainEstimator estimator = new DrainEstimator(app);
        long[] drain = new long[1];
        long[] charge = new long[1];
        estimator.listener = new DrainEstimator.EstimateListener() {
            @Override
            public void onChargeEstimate(long chargeEstimateMs) {
                charge[0] = chargeEstimateMs;
            }

            @Override
            public void onDrainEstimate(long drainEstimateMs, long low, long high, long chargingLow) {
                drain[0] = drainEstimateMs;
            }
        };
        int discharging = BatteryManager.BATTERY_STATUS_DISCHARGING;
        // Screen on, discharging: 80 seeds, 79 opens a segment, 78 six minutes later ends it.
        battery(80, discharging, 0, 0);
        battery(79, discharging, 0, 10);
        battery(78, discharging, 0, 6);
        // Plugging in closes the drain segment; 50 -> 52 charging takes two minutes a percent.
        battery(78, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 1);
        // Charging from 79 at plus three minutes to 81 at plus four more takes four minutes for
        // two percent, two minutes a percent.
        battery(79, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 3);
        battery(81, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 4);
        battery(81, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 1);
        idleWorker();

        // The level is set directly, so the estimates start from 81 without another broadcast.
        estimator.batteryLevel = 81;
        estimator.notifyDrainEstimate();
        estimator.notifyChargeEstimate();
        idleWorker();

        // Under five minutes after the estimates, the drain gets its margin back and the charge
        // loses its own.
        double kept = (100.0f - estimator.extraWeight) / 100.0d;
        // Six minutes a percent over 81 percent is 486 minutes before the weight; a one-minute
        // tolerance absorbs the rounding.
        assertEquals((long) (6 * MINUTE * 81 * kept), drain[0], MINUTE);
        // 19 percent left at two minutes each is 38 minutes, less baseMargin percent of it,
        // compared exactly.
        assertEquals(2 * MINUTE * 19 - (long) (2 * MINUTE * 19 * estimator.baseMargin / 100), charge[0]);

        // A new tracker (as after a restart) answers from the saved history.
        EstimateCallbacks restarted = new EstimateCallbacks(app, AppEnvironment.getWorker().getLooper());
        long[] restartedCharge = new long[1];
        restarted.levelCallback = chargeMs -> restartedCharge[0] = chargeMs;
        // Message 5 with arg1 40 asks for the charge time from 40%: 60 percent at two minutes is
        // 120 minutes, with no margin taken off.
        restarted.handler.obtainMessage(5, 40, 0).sendToTarget();
        idleWorker();
        assertEquals(2 * MINUTE * 60, restartedCharge[0]);
    }

    @Test
    public void withoutHistoryPowerSavingLengthensTheDrainEstimateAndAirplaneModeDoesNot() throws Exception {
        AppEnvironment.init(app);
        // A monitor of its own, without the history another test may have left in memory.
        Field me = AppEnvironment.class.getDeclaredField("me");
        me.setAccessible(true);
        me.set(null, null);
        long[] drain = new long[3];
        for (int i = 0; i < 3; i++) {
            // Index 0 is the baseline, 1 turns airplane mode on and 2 turns power saving on; both
            // settings are written each time so one run's setting does not carry into the next.
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, i == 1 ? 1 : 0);
            shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(i == 2);
            DrainEstimator estimator = new DrainEstimator(app);
            // A fixed margin makes the three estimates differ only through the settings.
            estimator.baseMargin = 2.0;
            estimator.batteryLevel = 50;
            // Copied because the loop index is not effectively final and cannot be captured.
            int slot = i;
            estimator.listener = new DrainEstimator.EstimateListener() {
                @Override
                public void onChargeEstimate(long chargeEstimateMs) {
                }

                @Override
                public void onDrainEstimate(long drainEstimateMs, long low, long high, long chargingLow) {
                    drain[slot] = drainEstimateMs;
                }
            };
            estimator.notifyDrainEstimate();
            idleWorker();
        }
        assertEquals(drain[0], drain[1]);
        assertTrue(drain[2] > drain[0]);
    }
}
