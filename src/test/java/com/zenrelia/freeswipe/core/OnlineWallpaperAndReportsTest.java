/*
 * Tests the online wallpaper loader and the app's reports against a separate server process
 * started from stubs/server. The server's host:port is written into GlobalConfig's properties by
 * reflection. The server prints each request it gets to its output, which countServerLog reads. It
 * appends the reports it receives to a JSON-lines file, which reports() and awaitReports read.
 * CoreModel and OnlineWallpaperManager are reset through their static instance fields so each test
 * builds them fresh. Background work is waited for by idling loopers, waiting on executor futures,
 * or polling the file and preferences. Tests that need a failing backend point every host at
 * loopback port 1 instead of starting the server.
 */
package com.zenrelia.freeswipe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.zenrelia.freeswipe.app.FreeSwipeApplication;
import com.zenrelia.freeswipe.base.GlobalConfig;
import com.zenrelia.freeswipe.common.activeapps.BatteryEvents;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.common.receiver.PlayReceiver;
import com.zenrelia.freeswipe.core.model.CoreModel;
import com.zenrelia.freeswipe.core.model.wallpaper.OnlineWallpaperManager;
import com.zenrelia.freeswipe.ui.core.FloatWindowService;
import com.zenrelia.freeswipe.util.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvabex.common.sysinfo.AppInstanceHolder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/** Online wallpaper and the app's reports, against the stand-in backend of stubs/server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineWallpaperAndReportsTest {

    private Application app;
    /**
     * Temporary directory whose files the server offers as wallpapers; its path is the server's
     * first argument.
     */
    private File images;
    /**
     * Sits beside the images directory and is named after it, e.g. /tmp/images123 gives
     * /tmp/images123-reports.jsonl; the file exists only once the server has written a report.
     */
    private File reports;
    /**
     * Stays null in tests that never call startServer, which is why tearDown checks it.
     */
    private Process server;
    private BufferedReader serverOut;
    /**
     * Holds every server line read so far, so counts from countServerLog add up over the whole
     * test rather than since the last call.
     */
    private final List<String> serverLog = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static context is set by hand so code that reaches the application through
        // FreeSwipeApplication gets the Robolectric one.
        FreeSwipeApplication.appContext = app;
        images = Files.createTempDirectory("images").toFile();
        reports = new File(images.getParentFile(), images.getName() + "-reports.jsonl");
    }

    @After
    public void tearDown() {
        // Only tests that started the server have a process to stop.
        if (server != null) {
            server.destroy();
        }
    }

    /** Starts stubs/server as the README says, on a free loopback port, and points the app at it. */
    private void startServer() throws Exception {
        // Runs StubServer.java as a single-file source program with the same JVM that runs the
        // tests, passing the images directory, port "0" and the reports path; stderr is merged so
        // one reader sees all output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StubServer.java", images.getPath(), "0", reports.getPath())
                .redirectErrorStream(true).start();
        serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = serverOut.readLine();
        assertTrue(first, first.startsWith("listening on http://"));
        pointConfigAt(first.substring("listening on http://".length()));
    }

    /**
     * Changes the live Properties held by the GlobalConfig singleton, so later lookups see the new
     * host; only keys starting with rt.host or apus.url.host are replaced, and every one of them
     * gets the same host.
     */
    private void pointConfigAt(String host) throws Exception {
        Field field = GlobalConfig.class.getDeclaredField("props");
        field.setAccessible(true);
        Properties props = (Properties) field.get(GlobalConfig.getInstance(app));
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("rt.host") || key.startsWith("apus.url.host")) props.setProperty(key, host);
        }
    }

    /**
     * Each test image is a 40x60 PNG of one colour, so pixel (0,0) of the loaded wallpaper tells
     * which file arrived.
     */
    private void addImage(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(images, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** How many of the server's log lines hold part; it logs a request before answering it. */
    private int countServerLog(String part) throws Exception {
        while (serverOut.ready()) serverLog.add(serverOut.readLine());
        // ready() drains only lines already buffered; this works because the server logs a request
        // before answering, so a line for every answered request is present once the app has its
        // answer.
        int n = 0;
        for (String line : serverLog) if (line.contains(part)) n++;
        return n;
    }

    /**
     * Before the server writes anything the file is absent, which counts as no reports.
     */
    private List<String> reports() throws Exception {
        return reports.exists() ? Files.readAllLines(reports.toPath()) : new ArrayList<String>();
    }

    private List<String> awaitReports(int n) throws Exception {
        // Polls at most 100 times at 100 ms, about 10 seconds, and then returns whatever is there,
        // which may be fewer than n lines.
        for (int i = 0; i < 100 && reports().size() < n; i++) Thread.sleep(100);
        return reports();
    }

    /**
     * Nulls the static field named instance so the next getInstance builds a new object; it fails
     * with NoSuchFieldException if the class has no field of that exact name.
     */
    private static void resetSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the app model as the ":win" process does; its AppLoadTask queues the wallpaper load. */
    private OnlineWallpaperManager startModelAndLoadWallpaper() throws Exception {
        // The old model is dropped and appContext set before getInstance, so the new model is
        // built with this test's application.
        resetSingleton(CoreModel.class);
        CoreModel.appContext = app;
        // Running the operator handler's queue performs the start-up work, including the load task
        // that queues the wallpaper fetch on the manager's executor.
        shadowOf(CoreModel.getInstance().operator.handler.getLooper()).idle();
        OnlineWallpaperManager wm = OnlineWallpaperManager.getInstance(app);
        awaitWallpaperThread(wm);
        return wm;
    }

    private static void awaitWallpaperThread(OnlineWallpaperManager wm) throws Exception {
        // Waiting on an empty task queued behind the load returns only after earlier tasks have
        // run, given the executor runs its tasks in order on one thread.
        wm.executor.submit(() -> { }).get();
        // Both the fetched and the no-backend cases are expected to end in state 3.
        assertEquals(3, wm.getState());
    }

    @Test
    public void onlineWallpaperIsFetchedAtStartAndAgainOnScreenOffAfter12Hours() throws Exception {
        addImage("first.png", 0xff0000c0);
        startServer();
        // Dropped after the server is up so no manager left over from an earlier test keeps its
        // loaded wallpaper.
        resetSingleton(OnlineWallpaperManager.class);

        OnlineWallpaperManager wm = startModelAndLoadWallpaper();

        // The download is expected to be kept under the app's files directory in wallpaperdata,
        // with the name the server gave it.
        File first = new File(app.getFilesDir(), "wallpaperdata/first.png");
        assertEquals(first.getAbsolutePath(), wm.getWallpaperSource());
        assertEquals(0xff0000c0, wm.getWallpaper().getPixel(0, 0));
        // One POST answered with status 200 in the server log means exactly one wallpaper query so
        // far.
        assertEquals(1, countServerLog("POST /getWallPaper/v1 200"));

        // The server now offers another image; the screen goes off, then again 12 hours later.
        assertTrue(new File(images, "first.png").delete());
        addImage("second.png", 0xff00c000);
        Robolectric.buildService(FloatWindowService.class).create();
        screenOff(wm);
        // The first screen-off comes less than 12 hours after the start-up load, so no second
        // query is made and the count stays at 1.
        assertEquals(1, countServerLog("POST /getWallPaper/v1 200"));
        // 43200000 ms = 12 × 3600 × 1000, i.e. 12 hours; backdating the last change time by that
        // much makes the next screen-off fetch again.
        Prefs.putLong(app, "sp_key_wp_online_chg_time", System.currentTimeMillis() - 43200000L);
        screenOff(wm);

        assertEquals(new File(app.getFilesDir(), "wallpaperdata/second.png").getAbsolutePath(),
                wm.getWallpaperSource());
        assertEquals(0xff00c000, wm.getWallpaper().getPixel(0, 0));
        // Start-up and the second screen-off give two wallpaper queries in total.
        assertEquals(2, countServerLog("POST /getWallPaper/v1 200"));
        // the first load's download is not made again
        assertEquals(1, countServerLog("GET /images/first.png"));
    }

    /** A screen-off broadcast, then waits for what it queued on the wallpaper thread. */
    private void screenOff(OnlineWallpaperManager wm) throws Exception {
        // The broadcast is only delivered when the main looper is idled; the wait that follows
        // then lets the queued load finish.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        awaitWallpaperThread(wm);
    }

    @Test
    public void withNoBackendTheDefaultWallpaperStays() throws Exception {
        // Loopback port 1 is used as a host where the test expects every request to fail.
        pointConfigAt("127.0.0.1:1");
        resetSingleton(OnlineWallpaperManager.class);
        // Captured before any load, so the identity check below shows the same bitmap object is
        // kept, not just an equal one.
        Bitmap internal = OnlineWallpaperManager.getInstance(app).getWallpaper();

        OnlineWallpaperManager wm = startModelAndLoadWallpaper();

        assertEquals("INTERNAL", wm.getWallpaperSource());
        assertTrue(internal == wm.getWallpaper());
    }

    /**
     * getDeclaredField looks only at the owner's own runtime class, so inherited fields are not
     * found this way.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A screen-on broadcast; the service's handler acts 2 seconds later. */
    private void screenOn(CoreService service) throws Exception {
        // The main looper delivers the broadcast; advancing the clock by 3 seconds passes the
        // 2-second delay, and idling the service handler's looper then runs the delayed work.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        shadowOf(((Handler) field(service, "handler")).getLooper()).idle();
    }

    /** Two boost taps in the panel and one event of the charging module. */
    private static void logEvents() {
        // Two logs of 1013 and one BatteryEvents report of 2367 are expected to appear in the
        // report as {"1013":2,"2367":1}.
        StatsReporter.logEvent(1013);
        StatsReporter.logEvent(1013);
        new BatteryEvents().report(2367);
    }

    private Map<String, ?> counts() {
        // Mode 0 is MODE_PRIVATE; getAll gives every count stored under StatsReporter.PREFS_NAME,
        // keyed by event number.
        return app.getSharedPreferences(StatsReporter.PREFS_NAME, 0).getAll();
    }

    @Test
    public void screenOnPostsActiveAppsAndCountedEventsAtMostOnceIn8Hours() throws Exception {
        startServer();
        // A single running process of another package, which the report is expected to list in its
        // "apps" field.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                "com.example.mail", 42, new String[]{"com.example.mail"});
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(other));
        // Creating the service sets up the handler that screenOn later runs.
        CoreService service = Robolectric.buildService(CoreService.class).create().get();
        logEvents();

        screenOn(service);

        List<String> sent = awaitReports(1);
        assertTrue(sent.get(0), sent.get(0).contains("\"type\":200"));
        assertTrue(sent.get(0), sent.get(0).contains("\"apps\":\"com.example.mail\""));
        // Exactly two keys are expected, one per event number logged above.
        JSONObject events = new JSONObject(sent.get(0)).getJSONObject("events");
        assertEquals(2, events.length());
        assertEquals(2, events.getInt("1013"));
        assertEquals(1, events.getInt("2367"));
        // The last-report time starts at 0, so waiting for it to change waits for a successful
        // report; it must lie within 10 seconds of now.
        long stored = awaitStored(0);
        assertEquals(System.currentTimeMillis(), stored, 10000);
        // Clearing the counts happens after the time is stored, so it is polled for separately,
        // again for at most about 10 seconds.
        for (int i = 0; i < 100 && !counts().isEmpty(); i++) Thread.sleep(100);
        assertTrue(counts().isEmpty());                // counting starts again from zero

        // Less than 8 hours after the stored time, the screen-on sends nothing.
        screenOn(service);                            // within 8 hours: nothing is sent
        // 28800001 ms = 8 × 3600 × 1000 + 1, so the stored time becomes just over 8 hours old.
        long earlier = stored - 28800001L;            // as if the last report were 8 hours old
        Prefs.putLong(app, "sp_key_last_active", earlier);
        screenOn(service);
        // Waits until the time moves off the backdated value, which means the second report went
        // out; the file then holds both reports.
        awaitStored(earlier);
        assertEquals(2, reports().size());
    }

    /**
     * Polls up to 100 times at 100 ms for the stored time to differ from old, then asserts that it
     * did.
     */
    private long awaitStored(long old) throws Exception {
        for (int i = 0; i < 100 && Prefs.getLong(app, "sp_key_last_active", 0) == old; i++) Thread.sleep(100);
        long stored = Prefs.getLong(app, "sp_key_last_active", 0);
        assertTrue(stored != old);
        return stored;
    }

    @Test
    public void aFailedActiveReportStoresNoTimeKeepsTheCountsAndItsThreadEndsAtDestroy() throws Exception {
        // All hosts point at loopback port 1, so the report attempt fails.
        pointConfigAt("127.0.0.1:1");
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
        CoreService service = controller.get();
        logEvents();

        screenOn(service);

        ((Future<?>) field(service, "pendingTask")).get();
        // Once pendingTask's future has completed the attempt is over; the time stays 0 and both
        // counts are kept as logged.
        assertEquals(0, Prefs.getLong(app, "sp_key_last_active", 0));
        assertEquals(2, counts().get("1013"));
        assertEquals(1, counts().get("2367"));

        // The handler's thread is taken before destroy; it must end within 5 seconds of the
        // service being destroyed.
        Thread worker = ((Handler) field(service, "handler")).getLooper().getThread();
        controller.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void installReferrerIsStoredAndReported() throws Exception {
        startServer();
        // An explicit intent to PlayReceiver with the store's install-referrer action and the
        // referrer string as an extra.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(app, PlayReceiver.class)
                .putExtra("referrer", "id=77&subid=3");

        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("id=77&subid=3", AppInstanceHolder.getReferrer(app));
        // The campaign id is taken from the id parameter, "77" for "id=77&subid=3".
        assertEquals("77", app.getSharedPreferences("app_instance", 0).getString("campaign_id", null));
        List<String> sent = awaitReports(1);
        // A report of type 210 carries the raw referrer string.
        assertTrue(sent.get(0), sent.get(0).contains("\"type\":210"));
        assertTrue(sent.get(0), sent.get(0).contains("\"referrer\":\"id=77&subid=3\""));
    }

    @Test
    public void aLaterReferrerKeepsTheFirst() throws Exception {
        pointConfigAt("127.0.0.1:1");
        // The receiver is called directly, so no broadcast delivery or looper idling is needed.
        PlayReceiver receiver = new PlayReceiver();
        receiver.onReceive(app, new Intent().putExtra("referrer", "utm_source=mail&utm_medium=cpc"));
        receiver.onReceive(app, new Intent().putExtra("referrer", "id=9"));

        assertEquals("utm_source=mail&utm_medium=cpc", AppInstanceHolder.getReferrer(app));
        // The second referrer replaces neither the stored referrer nor the campaign id, which here
        // came from utm_source ("mail").
        assertEquals("mail", app.getSharedPreferences("app_instance", 0).getString("campaign_id", null));
        assertFalse(reports.exists());
    }
}
