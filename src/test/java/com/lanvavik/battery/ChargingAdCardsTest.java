/*
 * Tests the ad cards of the charging screen end to end under Robolectric. openChargingScreen
 * starts the engine with Counts as its report backend, plugs the charger in with the screen on and
 * builds the ChargingActivity the engine started. screenOff then lets the engine request an ad,
 * and adCard finds the row it added. Config is written to the files dir before the screen is
 * opened, and Counts tallies every reported code in a static map that setUp empties.
 */
package com.lanvavik.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanvavik.battery.EngineProcess.battery;
import static com.lanvavik.battery.EngineProcess.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavik.battery.ad.AdFactory;
import com.lanvavik.battery.ad.BaseAd;
import com.lanvavik.colors.ColorPalette;
import com.lanvavik.config.AdmobPrefs;
import com.lanvavik.config.FacebookGlPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.lanvavik.battery")
public class ChargingAdCardsTest {
    private Application app;

    /** Report backend that counts the module's events by code (the app's own needs the app class). */
    public static final class Counts extends BaseAd {
        /**
         * Static because the module is handed only the class through FactoryConfig and makes the
         * instance itself, so the test has no reference to it and reads the tallies here.
         */
        static final Map<Integer, Integer> counts = new HashMap<>();
        /**
         * Both resolvers return the code unchanged, so the numbers the tests assert are the
         * module's own codes.
         */
        @Override public int resolveLocal(int org) { return org; }
        @Override public int resolveRemote(int org) { return org; }
        @Override public void report(int uni) { counts.merge(uni, 1, Integer::sum); }
        /**
         * A valued event counts as one more report of its code, and the value itself is dropped.
         */
        @Override public void recordValue(int uni, int val) { report(uni); }
    }

    /**
     * A code that was never reported gives 0, not null.
     */
    private static int count(int code) {
        return Counts.counts.getOrDefault(code, 0);
    }

    @Before
    public void setUp() throws Exception {
        app = EngineProcess.fresh(FacebookGlPrefs.class, "sInstance", AdmobPrefs.class, "instance");
        // The map outlives a test, so without this the counts of an earlier test would add to this
        // one's.
        Counts.counts.clear();
    }

    private void config(String text) throws Exception {
        // Tests that need config call this before openChargingScreen, so the engine reads the file
        // when it starts.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "fb_gl_pr.prop"))) {
            w.write(text);
        }
    }

    /** Starts the engine, plugs the charger in with the screen on and opens the charging screen. */
    private ChargingActivity openChargingScreen() {
        // A discharging state is in place first, so plugging in is seen as a change.
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        ChargingManager.init(app, new AdFactory.FactoryConfig(Counts.class));
        // Robolectric records the service the engine started but does not run it, so it is built
        // here from that intent.
        Robolectric.buildService(ChargingCoreService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Half a second lets the service set up before the broadcasts arrive.
        idle(500);
        // The screen is turned on before the charger goes in, the case that opens the charging
        // screen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(1000);
        battery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        Intent started = shadowOf(app).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so its card list is laid out.
        ChargingActivity activity = Robolectric.buildActivity(ChargingActivity.class, started).setup().get();
        idle(100);
        return activity;
    }

    /** The screen goes off: the engine asks for an ad; the networks answer. */
    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // idle(0) runs what the broadcast queued without moving the clock; idle(500) then gives
        // the networks time to answer.
        idle(0);
        idle(500);
    }

    /**
     * The ad row is the only child with a title view, so the first such child is it; null means no
     * ad card was added.
     */
    private static View adCard(ChargingActivity activity) {
        for (int i = 0; i < activity.cardList.getChildCount(); i++) {
            View child = activity.cardList.getChildAt(i);
            if (child.findViewById(R.id.textview_title) != null) {
                return child;
            }
        }
        return null;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void anAdIsLoadedThroughTheContainerAndShownAsACard() {
        ChargingActivity activity = openChargingScreen();
        screenOff();
        View card = adCard(activity);
        assertEquals("Audience Network ad", text(card, R.id.textview_title));
        assertTrue(text(card, R.id.textview_summary).endsWith(" for placement FACEBOOK_PLACEMENT_ID_CHARGING_LOCKER"));
        assertEquals("Learn More", text(card, R.id.button_install));
        // Bound again to an ad without a banner, the row keeps no earlier banner.
        ImageView banner = card.findViewById(R.id.imageView_banner);
        // A 1x1 bitmap is put in by hand, so the null drawable after rebinding at the same
        // position shows that binding clears it.
        banner.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        RecyclerView.ViewHolder holder = activity.cardList.getChildViewHolder(card);
        activity.cardAdapter.onBindViewHolder(holder, holder.getAdapterPosition());
        assertNull(banner.getDrawable());
        // A title hashing to Integer.MIN_VALUE still picks a button color.
        ColorPalette.pickColor("polygenelubricants");
        // The fill is reported under Facebook's code, for the shown ad and the next one fetched.
        assertEquals(2, count(9128));
        // This code rises when AdMob fills (see aFailingNetworkHandsOnToTheNext), so zero means
        // Facebook served both ads.
        assertEquals(0, count(9129));
    }

    @Test
    public void showingAndTappingReportAndRequestsKeepTheIntervalAndTheDailyCap() throws Exception {
        // Requests at least 5 minutes apart, at most 2 ads shown a day.
        config("battery.locker.min.interval.request.ads=5\nbattery.locker.max.show.ads.count.oneday=2\n");
        ChargingActivity activity = openChargingScreen();
        screenOff();
        View card = adCard(activity);
        String first = text(card, R.id.textview_summary);
        // Showing the card counts 9124 once; only the tap below adds 9123 and 9134.
        assertEquals(1, count(9124));
        assertEquals(0, count(9123));
        card.performClick();
        assertEquals(1, count(9123));
        assertEquals(1, count(9134));
        // Taken as a baseline rather than a fixed number, since the first screenOff may already
        // have fetched more than one ad.
        int loads = count(9125);

        // Within five minutes of the shown card, no request is made.
        screenOff();
        assertEquals(loads, count(9125));

        // Six minutes is past the 5-minute interval, so exactly one new request is made and a
        // different ad replaces the card.
        idle(6 * 60_000);
        screenOff();
        assertEquals(loads + 1, count(9125));
        assertNotEquals(first, text(adCard(activity), R.id.textview_summary));

        // Two cards shown today: past the interval, still no request.
        idle(6 * 60_000);
        screenOff();
        assertEquals(loads + 1, count(9125));
    }

    @Test
    public void aFailingNetworkHandsOnToTheNext() throws Exception {
        // With the advertising id limited and none to use, Facebook fails at once.
        config("limit.gaid.enable=1\n");
        ChargingActivity activity = openChargingScreen();
        screenOff();
        View card = adCard(activity);
        assertEquals("AdMob ad", text(card, R.id.textview_title));
        // Unlike the Facebook card, the AdMob row shows its ad choice view.
        assertEquals(View.VISIBLE, card.findViewById(R.id.ad_choice).getVisibility());
        // At least one, not an exact count, since more than one AdMob load may be reported.
        assertTrue(count(9129) > 0);
        assertEquals(0, count(9128));
    }

    @Test
    public void whenAllNetworksTimeOutNoCardIsAddedAndTheNextRequestIsMade() throws Exception {
        // A zero-second load timeout makes every network time out at once.
        config("limit.battery.locker.ad.load.timeout.second=0\n");
        ChargingActivity activity = openChargingScreen();
        screenOff();
        assertNull(adCard(activity));
        assertEquals(1, count(9121));
        assertEquals(1, count(9125));
        // With no card shown, no interval holds, so the next screen-off requests again and the
        // failure count rises with it.
        screenOff();
        assertEquals(2, count(9125));
        assertEquals(2, count(9121));
    }
}
