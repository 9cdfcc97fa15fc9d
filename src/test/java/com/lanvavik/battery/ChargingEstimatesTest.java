package com.lanvavik.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lanvavik.battery.EngineProcess.battery;
import static com.lanvavik.battery.EngineProcess.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavik.battery.ad.AdFactory;
import com.lanvavik.battery.estimate.DrainEstimator;
import com.lanvavik.battery.widget.BatteryTimeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The battery history and the estimates follow Robolectric's clock.
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.lanvavik.battery")
public class ChargingEstimatesTest {
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = EngineProcess.fresh();
        // The engine starts as WindowProcessDelegate starts it, at 60% on battery, the screen on.
        battery(60, DISCHARGING, 0);
        ChargingManager.init(app, new AdFactory.FactoryConfig(ChargingScreenTest.Reports.class));
        Robolectric.buildService(ChargingCoreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(500);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    }

    /** Plugs the charger in (AC) at the given level and opens the screen the engine starts. */
    private ActivityController<ChargingActivity> plugIn(int level) {
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(1000);
        battery(level, CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        ActivityController<ChargingActivity> screen = Robolectric.buildActivity(ChargingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        idle(0);
        return screen;
    }

    /** The time to full shown for a fresh estimate of the given minutes: less its margin. */
    private static String fullIn(ChargingActivity screen, int minutes) throws Exception {
        Field estimator = ChargingActivity.class.getDeclaredField("drainEstimator");
        Field margin = DrainEstimator.class.getDeclaredField("baseMargin");
        estimator.setAccessible(true);
        margin.setAccessible(true);
        long ms = minutes * 60_000L;
        long shown = (ms - (long) (ms * margin.getDouble(estimator.get(screen)) / 100)) / 60_000L;
        return "Full in " + (shown >= 60 ? shown / 60 + "h " : "") + shown % 60 + "min";
    }

    private void unplug(int level) {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(1000);
        battery(level, DISCHARGING, 0);
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Each time label is at least as wide as its text. */
    private static void fits(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith("min")) {
            TextView t = (TextView) view;
            assertTrue(t.getText().toString(), t.getWidth() >= (int) t.getPaint().measureText(t.getText().toString()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fits(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The available-time card's times in minutes: the whole charge, then calls, Wi-Fi and video. */
    private static int[] card(ChargingActivity activity) {
        String card = texts(activity.cardList.getChildAt(activity.cardList.getChildCount() - 1));
        assertTrue(card, card.matches("Available time: .*\\|Calls\\|.*\\|Wi-Fi\\|.*\\|Video\\|.*\\|"));
        Matcher m = Pattern.compile("(?:(\\d+)h )?(\\d+)min").matcher(card);
        int[] minutes = new int[4];
        for (int i = 0; i < 4 && m.find(); i++) {
            minutes[i] = (m.group(1) == null ? 0 : Integer.parseInt(m.group(1)) * 60) + Integer.parseInt(m.group(2));
        }
        return minutes;
    }

    @Test
    public void whileChargingTheTimeViewShowsTheTimeToFullFromTheFormulaThenFromTheHistory() throws Exception {
        ActivityController<ChargingActivity> first = plugIn(60);
        BatteryTimeView time = first.get().findViewById(R.id.btv_battery_time);
        // No history yet: on AC, 1.2 minutes for each of the 40 percent left.
        assertEquals(fullIn(first.get(), 48), time.timeView.getText().toString());

        // 61 to 64 takes six minutes, two minutes a percent; the unplug records it.
        for (int level = 61; level <= 64; level++) {
            idle(2 * 60_000);
            battery(level, CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        }
        unplug(64);
        first.pause().stop().destroy();

        ChargingActivity second = plugIn(64).get();
        time = second.findViewById(R.id.btv_battery_time);
        assertEquals("64%", time.levelView.getText().toString());
        // 36 percent at two minutes each.
        assertEquals(fullIn(second, 72), time.timeView.getText().toString());
    }

    @Test
    public void theAvailableTimeCardFollowsTheLevelAndTheSettings() throws Exception {
        ActivityController<ChargingActivity> screen = plugIn(60);
        ChargingActivity activity = screen.get();
        // A first card of minutes alone.
        activity.onDrainEstimate(50 * 60_000L, 40 * 60_000L, 45 * 60_000L, 30 * 60_000L);
        idle(100);
        // Unplugged, the screen stays and tells how long the charge lasts.
        unplug(60);
        int[] at60 = card(activity);
        // The rows' time labels grew to hours and minutes and were laid out again.
        idle(100);
        fits(activity.cardList.getChildAt(activity.cardList.getChildCount() - 1));
        // Calls take the charge faster than video, and video faster than Wi-Fi.
        assertTrue(at60[1] < at60[3] && at60[3] < at60[2] && at60[2] < at60[0]);

        // Each level asks the history anew; the card shows the answer by the next level at the latest.
        for (int level = 59; level >= 50; level--) {
            battery(level, DISCHARGING, 0);
        }
        int[] at50 = card(activity);
        // Wi-Fi is turned off in the settings, and the user comes back to the screen.
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        screen.pause().resume();
        battery(49, DISCHARGING, 0);
        battery(48, DISCHARGING, 0);
        int[] at48 = card(activity);
        // The whole charge and the video row (the rows of calls and Wi-Fi vary a little each time).
        for (int i : new int[]{0, 3}) {
            assertTrue(at50[i] < at60[i]);
            // Two percent less, but without Wi-Fi the charge lasts longer.
            assertTrue(at48[i] > at50[i]);
        }

        // Plugged in again: the time to full above the card.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(1000);
        battery(48, CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "charging_estimates.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
