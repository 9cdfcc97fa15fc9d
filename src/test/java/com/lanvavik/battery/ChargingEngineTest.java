/*
 * Tests the charging engine through the broadcasts it listens to. startEngine calls
 * ChargingManager.init, takes the service intent that call started and runs ChargingCoreService by
 * hand. Each test then sends screen, power and battery broadcasts and calls idle, so the work on
 * the service's "charging" thread and on the main thread finishes before the test asserts on
 * started activities and services, preferences or a report backend. Looper idleFor moves the clock
 * across seconds, minutes and days, and a config file written to the files dir before startEngine
 * sets the schedule.
 */
package com.lanvavik.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.lanvavik.battery.ad.AdFactory;
import com.lanvavik.util.AppUtils;
import com.zenrelia.freeswipe.app.FreeSwipeApplication;
import com.zenrelia.freeswipe.common.activeapps.BatteryEvents;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
// The engine's clock (System.currentTimeMillis) follows Robolectric's, which the tests move on.
@Config(instrumentedPackages = "com.lanvavik.battery")
public class ChargingEngineTest {
    private Application app;
    /**
     * Kept by startEngine so that a test can check the action and tag extra the engine started its
     * service with.
     */
    private Intent startIntent;

    @Before
    public void setUp() throws Exception {
        app = EngineProcess.fresh();
        // What FreeSwipeApplication.onCreate sets in every process.
        FreeSwipeApplication.appContext = app;
    }

    /** Starts the engine as WindowProcessDelegate does, then the service it asked for. */
    private ChargingCoreService startEngine() {
        // The battery starts at 50% and discharging, so a later plug(true) is a change of state.
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        ChargingManager.init(app, new AdFactory.FactoryConfig(BatteryEvents.class));
        startIntent = shadowOf(app).getNextStartedService();
        // Robolectric only records a started service, so the test builds and starts it from the
        // recorded intent.
        ChargingCoreService service = Robolectric.buildService(ChargingCoreService.class, startIntent)
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return service;
    }

    private void battery(int level, int status, int plugged) {
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(BatteryManager.EXTRA_LEVEL, level);
        i.putExtra(BatteryManager.EXTRA_SCALE, 100);
        i.putExtra(BatteryManager.EXTRA_STATUS, status);
        i.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Sticky, so a receiver registered later still gets the last battery state; the scale of
        // 100 makes the level a percentage.
        app.sendStickyBroadcast(i);
        idle();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private void plug(boolean in) {
        // The power broadcast comes first and the matching battery state one second later, always
        // at 40% and plugged into AC when charging.
        send(in ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        battery(40, in ? BatteryManager.BATTERY_STATUS_CHARGING
                : BatteryManager.BATTERY_STATUS_DISCHARGING, in ? BatteryManager.BATTERY_PLUGGED_AC : 0);
    }

    /** Runs what is due on the service's "charging" thread, then on the main thread. */
    private static void idle() {
        // The main looper is idled first to deliver broadcasts, then each live "charging" looper,
        // then main again for anything those threads posted back.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if ("charging".equals(l.getThread().getName()) && l.getThread().isAlive()) {
                shadowOf(l).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing entry_from extra reads as -1 and fails the check; the intent is returned so the
     * test can build that activity.
     */
    private Intent nextActivity(Class<?> cls, int entry) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        assertEquals(entry, i.getIntExtra("entry_from", -1));
        return i;
    }

    private void config(String name, String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), name))) {
            w.write(text);
        }
    }

    @Test
    public void engineStartsItsServiceWithTheTagAndFollowsTheLockerSetting() {
        startEngine();
        Intent start = startIntent;
        assertEquals("com.battery.c.model.ACTION_CHARGING", start.getAction());
        // The tag must equal whatever AppUtils.decode gives for LockerSettings.keyData, and the
        // re-enabled start below must carry the same value.
        assertEquals(AppUtils.decode(LockerSettings.keyData), start.getStringExtra("extra_t"));
        for (String action : new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_BATTERY_CHANGED}) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }

        ComponentName service = new ComponentName(app, ChargingCoreService.class);
        // Turning the locker off both stops the service and disables its component; turning it
        // back on enables the component and starts it again.
        LockerSettings.getInstance(app).setEnabled(app, false);
        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(service));

        LockerSettings.getInstance(app).setEnabled(app, true);
        assertTrue(AppUtils.isComponentEnabled(app, ChargingCoreService.class));
        assertEquals(start.getStringExtra("extra_t"),
                shadowOf(app).getNextStartedService().getStringExtra("extra_t"));
    }

    @Test
    public void startWithoutTheTagStopsTheService() {
        // This intent has the right action but no "extra_t" tag, so the service stops itself right
        // after startCommand.
        Intent start = new Intent("com.battery.c.model.ACTION_CHARGING").setPackage(app.getPackageName());
        ChargingCoreService service = Robolectric.buildService(ChargingCoreService.class, start)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void installingAnApusPackageStopsTheService() {
        ChargingCoreService service = startEngine();
        // The package-added broadcast carries the package in a "package:" URI, which is how the
        // engine sees which package arrived.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.apus.launcher")));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void plugInWithScreenOnAndScreenOnWhileChargingOpenTheChargingScreen() {
        startEngine();
        send(Intent.ACTION_SCREEN_ON);
        plug(true);
        nextActivity(ChargingActivity.class, 2);

        // Turning the screen off while charging starts nothing; turning it on again reopens the
        // charging screen.
        send(Intent.ACTION_SCREEN_OFF);
        assertNull(shadowOf(app).getNextStartedActivity());
        send(Intent.ACTION_SCREEN_ON);
        nextActivity(ChargingActivity.class, 2);
    }

    @Test
    public void plugInOnTheLockScreenOpensTheChargingScreen() {
        startEngine();
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Unplugging first and clearing the recorded activities means that only the plug-in on the
        // locked screen can start the activity checked next.
        plug(false);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(km).setKeyguardLocked(true);
        plug(true);
        nextActivity(ChargingActivity.class, 2);
    }

    @Test
    public void disabledLockerShowsTheGuideWithinItsCountersAndItsButtonEnablesIt() {
        // Written before startEngine so the engine starts with the locker turned off.
        app.getSharedPreferences("ch_batt", 0).edit().putBoolean("sp_key_battery_locker_enable", false).commit();
        startEngine();
        plug(true);
        Intent guide = nextActivity(ChargeFastGuideActivity.class, 1);
        Robolectric.buildActivity(ChargeFastGuideActivity.class, guide).setup();
        // Unplugging on the same day as the first guide shows nothing more.
        plug(false);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A day later an unplug shows the guide again, now with entry 2; after one more day,
        // plugging in shows nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        plug(false);
        ChargeFastGuideActivity second = Robolectric.buildActivity(ChargeFastGuideActivity.class,
                nextActivity(ChargeFastGuideActivity.class, 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        plug(true);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The guide's open button turns the locker on, opens the charging screen with entry 1 and
        // starts the service again.
        second.findViewById(R.id.charge_fast_guide_open).performClick();
        assertTrue(LockerSettings.getInstance(app).enabled);
        nextActivity(ChargingActivity.class, 1);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /** Another app comes to the front; the charging screen then shows, counts itself active and asks for the schedule. */
    private void openChargingScreenOverAForeignApp() {
        // A MOVE_TO_FOREGROUND event for another package, stamped now, is the kind
        // SysInfo.getTopPackage reads within its one-minute window.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.game")
                        .setTimeStamp(System.currentTimeMillis())
                        .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        Robolectric.buildActivity(ChargingActivity.class, nextActivity(ChargingActivity.class, 2)).setup();
    }

    @Test
    public void insideTheScheduleAForeignTopAppReopensTheActiveChargingScreen() throws Exception {
        // Schedule on, from minute 0 to minute 1440, so every time of day falls inside it.
        config("cg_pr.prop", "cg.s=1\ncg.st=0\ncg.et=1440\n");
        startEngine();
        send(Intent.ACTION_SCREEN_ON);
        plug(true);
        openChargingScreenOverAForeignApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        nextActivity(ChargingActivity.class, 2);
    }

    @Test
    public void outsideTheScheduleNothingIsReopened() throws Exception {
        Calendar now = Calendar.getInstance();
        // The window starts and ends at the same minute, one hour ahead: at 23:30, (1410 + 60) %
        // 1440 = 30, so st and et are both 30 and the current minute is outside it.
        int minute = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 60) % 1440;
        config("cg_pr.prop", "cg.s=1\ncg.st=" + minute + "\ncg.et=" + minute + "\n");
        startEngine();
        send(Intent.ACTION_SCREEN_ON);
        plug(true);
        openChargingScreenOverAForeignApp();
        // After three seconds no activity has been started, whereas the in-schedule test above
        // sees the charging screen reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void moduleEventsReachBatteryEventsAndTheStatsReporter() {
        startEngine();
        plug(true);
        // Thirty minutes of charging before the unplug, so a charging-time event is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        plug(false);
        // StatsReporter keeps one count per code, with the code as a string key.
        SharedPreferences stats = app.getSharedPreferences(StatsReporter.PREFS_NAME, 0);
        // Level with the charger in, and its kind (AC); the charging time, and the unplug.
        assertEquals(1, stats.getInt("2368", 0));
        assertEquals(1, stats.getInt("2367", 0));
        assertEquals(1, stats.getInt("2370", 0));
        assertEquals(1, stats.getInt("2375", 0));
        assertEquals(1, stats.getInt("2369", 0));
    }

    /** Backend that keeps the last value the module records. */
    public static final class LastValue extends com.lanvavik.battery.ad.BaseAd {
        /**
         * Static because the module makes the backend from its class; each recordValue overwrites
         * both fields, so only the last call is seen.
         */
        static int code;
        static int value;

        @Override public int resolveLocal(int org) { return org; }
        @Override public int resolveRemote(int org) { return org; }
        @Override public void report(int uni) { }
        @Override public void recordValue(int uni, int val) { code = uni; value = val; }
    }

    @Test
    public void chargingTimeIsReportedInMinutes() {
        // init is called directly here, without startEngine, so the battery state starts out
        // empty.
        ChargingManager.init(app, new AdFactory.FactoryConfig(LastValue.class));
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ChargingCoreService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(Intent.ACTION_POWER_CONNECTED);
        // Ninety minutes between plug and unplug is reported as the value 90 under code 2370, so
        // the value is in whole minutes and not in milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(2370, LastValue.code);
        assertEquals(90, LastValue.value);
    }
}
