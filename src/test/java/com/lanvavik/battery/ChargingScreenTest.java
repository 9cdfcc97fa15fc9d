/*
 * Robolectric tests of the charging lock screen, from the engine's start to what the user sees and
 * taps. setUp resets the process state. startEngine initialises ChargingManager with the Reports
 * backend and creates the ChargingCoreService whose start intent that init queued. plugIn then
 * sends the screen-on, power-connected and charging broadcasts, and builds the ChargingActivity
 * from the intent the engine started. Each test acts on that screen through drags, clicks and
 * dialogs. It then checks views, adapter items, the locker setting and the service's state, and
 * draw saves PNGs under target for inspection.
 */
package com.lanvavik.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lanvavik.battery.EngineProcess.battery;
import static com.lanvavik.battery.EngineProcess.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fx.particle.ParticleView;
import com.lanvavik.battery.ad.AdFactory;
import com.lanvavik.battery.view.BatteryChargingBackgroundView;
import com.lanvavik.battery.widget.BatteryStatusView;
import com.lanvavik.battery.widget.BatteryTimeView;
import com.lanvavik.battery.widget.ClockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The bubbles and the engine follow Robolectric's clock, which idle moves on.
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = {"com.lanvavik.battery", "com.fx.particle"})
public class ChargingScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // fresh clears the engine's static singletons and fixes the wall clock, so a setting
        // changed in one test, such as the lock turned off, does not reach the next.
        app = EngineProcess.fresh();
    }

    /**
     * Starts the engine as WindowProcessDelegate does (with a report backend of its own, as the
     * screen does not depend on where reports go), then the service it asked for.
     */
    private void startEngine() {
        // The battery level is made sticky before init, so any receiver registered during init or
        // the service's start gets a level at once.
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        ChargingManager.init(app, new AdFactory.FactoryConfig(Reports.class));
        // The service is built from the intent init queued, not a new one, so it sees that
        // intent's component and extras; startCommand passes flags 0 and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ChargingCoreService.class, start).create().startCommand(0, 1);
        // Lets the work the service posted run on the main looper and on the app's other live
        // loopers.
        idle(500);
    }

    /** Plugs the charger in at the given level and opens the screen the engine starts. */
    private ChargingActivity plugIn(int level) {
        startEngine();
        // The broadcasts come in the order a device sends them; the one-second idle lets the
        // engine react to the connect before the charging level arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(1000);
        battery(level, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        // Robolectric only records the activity the engine asked for; the test must build it
        // itself, and the null check makes a missing start fail here rather than on a later call.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ChargingActivity.class.getName(), started.getComponent().getClassName());
        ChargingActivity activity = Robolectric.buildActivity(ChargingActivity.class, started).setup().get();
        idle(100);
        return activity;
    }

    // Renders the view at its laid-out size, writes it as a PNG and returns the bitmap for pixel
    // checks; a view of zero width or height makes createBitmap throw, and target must already
    // exist.
    private static Bitmap draw(View view, String png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime; the clock is not moved between the
        // events of one drag.
        MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    // Sends a down, ten evenly spaced moves and an up; from x 100 to 650 the moves land at 155,
    // 210 and so on up to 650.
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int step = 1; step <= 10; step++) {
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10);
        }
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void plugInOpensTheScreenWithClockBatteryCardRedBackgroundAndBubbles() throws Exception {
        ChargingActivity activity = plugIn(20);

        ClockView clock = activity.findViewById(R.id.ll_clock);
        assertFalse(((TextView) clock.getChildAt(0)).getText().toString().isEmpty());
        BatteryTimeView time = activity.findViewById(R.id.btv_battery_time);
        assertEquals("20%", time.levelView.getText().toString());

        // The first card shows the plugged-in level: its bar at 20 and its low tier in the
        // highlight colour, as 20% is in the low tier.
        BatteryStatusView card = (BatteryStatusView) activity.cardList.getChildAt(0);
        assertEquals(20, card.firstBar.getProgress());
        assertEquals(card.highlightColor, ((ColorDrawable) card.lowTierView.getBackground()).getColor());

        BatteryChargingBackgroundView background = activity.findViewById(R.id.chargingBackgroundView);
        ParticleView bubbles = (ParticleView) background.getChildAt(0);
        // Each frame moves the bubbles on by the time since the last one.
        View root = activity.getWindow().getDecorView();
        // Six frames 400 ms apart, 2400 ms of clock in all, give the particle view time to emit
        // before its list is checked.
        for (int frame = 0; frame < 6; frame++) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            idle(400);
        }
        assertFalse(bubbles.particles.isEmpty());
        // The exact pixel check depends on native graphics mode and the fixed w360dp-h640dp-xhdpi
        // qualifiers.
        Bitmap screen = draw(root, "charging_screen.png");
        // The top of the background is the low theme's red.
        assertEquals(0xfffd9d9c, screen.getPixel(5, 60));
    }

    @Test
    public void aSwipedCardLeavesTheListAndASwipeFromTheLeftEdgeClosesTheScreen() {
        ChargingActivity activity = plugIn(60);
        // The estimator's drain result is a card of its own.
        activity.onDrainEstimate(5 * 3600_000L, 90, 60, 2 * 3600_000L);
        idle(500);
        assertEquals(3, activity.cardAdapter.items.getLast().kind());
        View rangeCard = activity.cardList.getChildAt(activity.cardList.getChildCount() - 1);
        // The card's window position aims the drag at its vertical middle, so the drag starts on
        // the card and not on the list around it.
        int[] at = new int[2];
        rangeCard.getLocationInWindow(at);
        // One-element array so the anonymous observer can write it; -1 stays if nothing is
        // inserted.
        final int[] inserted = {-1};
        activity.cardAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
            }
        });
        View root = activity.getWindow().getDecorView();
        float y = at[1] + rangeCard.getHeight() / 2f;
        // A rightward drag across most of the 720-pixel width; the idle lets the swipe's animation
        // and removal finish before the items are counted.
        drag(root, 100, y, 650, y);
        idle(500);
        // The battery card is alone again, so its placeholder comes back after it.
        assertEquals(2, activity.cardAdapter.items.size());
        assertEquals(0, activity.cardAdapter.items.get(0).kind());
        assertEquals(5, activity.cardAdapter.items.get(1).kind());
        // The placeholder is inserted at position 1, right after the battery card.
        assertEquals(1, inserted[0]);
        assertEquals(2, activity.cardList.getChildCount());
        assertFalse(activity.isFinishing());

        // A drag that starts at x 10 is taken as the edge swipe; isFinishing is read without
        // idling, so the close happens while the touch events are dispatched.
        drag(root, 10, 300, 600, 310);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOverflowMenuDialogTurnsTheLockOffStopsTheServiceAndClosesTheScreen() {
        ChargingActivity activity = plugIn(60);
        // Opening the menu adds its item as the background's last child, which the next line
        // clicks.
        activity.findViewById(R.id.charge_screen_lock_menu).performClick();
        // The menu is the last view added to the background.
        BatteryChargingBackgroundView background = activity.findViewById(R.id.chargingBackgroundView);
        background.getChildAt(background.getChildCount() - 1).performClick();
        ChargingDialog dialog = (ChargingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.battery_dialog_btn_close), dialog.rightButton.getText().toString());

        // One click disables the locker setting, stops the service, disables its component,
        // dismisses the dialog and finishes the screen, all with no idle in between.
        dialog.rightButton.performClick();
        assertFalse(LockerSettings.getInstance(app).enabled);
        ComponentName service = new ComponentName(app, ChargingCoreService.class);
        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDialogsCancelKeepsTheLockOn() {
        ChargingActivity activity = plugIn(60);
        // Calls the toggle directly instead of clicking the menu button; the item it adds is found
        // the same way.
        activity.toggleOverflowMenu();
        BatteryChargingBackgroundView background = activity.findViewById(R.id.chargingBackgroundView);
        background.getChildAt(background.getChildCount() - 1).performClick();
        ChargingDialog dialog = (ChargingDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.battery_dialog_btn_cancel), dialog.leftButton.getText().toString());

        dialog.leftButton.performClick();
        assertTrue(LockerSettings.getInstance(app).enabled);
        // No stopped-service intent means cancel did not stop the engine.
        assertEquals(null, shadowOf(app).getNextStoppedService());
    }

    @Test
    public void unplugTakesTheBatteryCardAndTheBubblesAway() {
        ChargingActivity activity = plugIn(60);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(1000);
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        BatteryChargingBackgroundView background = activity.findViewById(R.id.chargingBackgroundView);
        // With the bubbles gone, the background's first child is no longer the particle view.
        assertFalse(background.getChildAt(0) instanceof ParticleView);
        for (int i = 0; i < activity.cardAdapter.items.size(); i++) {
            assertFalse(activity.cardAdapter.items.get(i).kind() == 0);
        }
    }

    @Test
    public void theFastChargeGuideTurnsTheLockOnAndOpensTheChargingScreen() throws Exception {
        // The lock is turned off before the engine starts, so on power connected the engine opens
        // the guide instead of the screen; commit writes it synchronously before init reads it.
        app.getSharedPreferences("ch_batt", 0).edit().putBoolean("sp_key_battery_locker_enable", false).commit();
        startEngine();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(1000);
        // Only the connect is sent: the guide starts without a charging battery broadcast, so
        // plugIn is not used.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChargeFastGuideActivity.class.getName(), started.getComponent().getClassName());
        ChargeFastGuideActivity guide = Robolectric.buildActivity(ChargeFastGuideActivity.class, started).setup().get();
        TextView content = guide.findViewById(R.id.charge_fast_guide_content);
        assertEquals(app.getString(R.string.charge_screen_lock_auto_clean_speed), content.getText().toString());
        draw(guide.getWindow().getDecorView(), "charge_fast_guide.png");
        // Hidden and shown again, the picture on top stays.
        View top = guide.findViewById(R.id.charge_fast_guide_topimg);
        // The centre pixel is compared before and after hiding and showing the image; the second
        // draw overwrites the same file.
        int pixel = draw(top, "charge_fast_guide_top.png").getPixel(top.getWidth() / 2, top.getHeight() / 2);
        top.setVisibility(View.INVISIBLE);
        top.setVisibility(View.VISIBLE);
        assertEquals(pixel, draw(top, "charge_fast_guide_top.png").getPixel(top.getWidth() / 2, top.getHeight() / 2));

        // The open button turns the lock on, finishes the guide and starts the charging screen;
        // the card list confirms that screen's layout inflated.
        guide.findViewById(R.id.charge_fast_guide_open).performClick();
        assertTrue(LockerSettings.getInstance(app).enabled);
        assertTrue(guide.isFinishing());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ChargingActivity.class.getName(), screen.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(ChargingActivity.class, screen).setup().get();
        assertNotNull(opened.findViewById(R.id.rv_card_list));
    }

    /** A report backend that keeps nothing. */
    public static final class Reports extends com.lanvavik.battery.ad.BaseAd {
        /**
         * Both resolvers give back the id they get, and report and recordValue drop their values;
         * ChargingEstimatesTest passes this class too.
         */
        @Override public int resolveLocal(int org) { return org; }
        @Override public int resolveRemote(int org) { return org; }
        @Override public void report(int uni) { }
        @Override public void recordValue(int uni, int val) { }
    }
}
