/*
 * Drives the floating handle and the swipe panel on a 360x640 dp xhdpi screen, which is 720x1280
 * px. Each test starts FloatWindowService with an intent carrying a "cmd" extra, then reads the
 * windows the service adds through the window manager shadow. Before each test, startWinProcess
 * recreates the process setup; the test then feeds touches, key events, broadcasts or more
 * commands. frames() advances the main looper so animations finish before the test checks the
 * manager's state, the handle's attachment and the cell grid. endProcess clears the model's
 * per-process instance so no state crosses tests, and two shadows make the platform refuse a
 * service start or the panel's window.
 */
package com.zenrelia.freeswipe.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.app.FreeSwipeApplication;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.ExternalProvider;
import com.zenrelia.freeswipe.core.model.CoreModel;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.ui.FreeeSwipeMainActivity;
import com.zenrelia.freeswipe.ui.view.ActionCellView;
import com.zenrelia.freeswipe.ui.view.CellLayout;
import com.zenrelia.freeswipe.ui.view.CellLayoutAnimator;
import com.zenrelia.freeswipe.ui.view.CellView;
import com.zenrelia.freeswipe.ui.view.CellViewFlipper;
import com.zenrelia.freeswipe.ui.view.CleanerCellView;
import com.zenrelia.freeswipe.ui.view.FlipLayout;
import com.zenrelia.freeswipe.ui.view.FunctionCellViewFlipper;
import com.zenrelia.freeswipe.ui.view.SwitcherCellView;
import com.zenrelia.freeswipe.ui.view.touchpoint.TouchPointView;
import com.zenrelia.freeswipe.util.BitmapUtils;
import com.zenrelia.freeswipe.util.CellThumbnail;
import com.zenrelia.startup.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The handle and the swipe panel, driven through FloatWindowService as the ":win" process starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SwipePanelTest {
    /**
     * The test's application, used by every helper that builds intents or reads system services.
     */
    private Application app;

    /** What the ":win" process sets up before the service starts: app context, initializer, wallpaper and model. */
    @Before
    public void startWinProcess() {
        app = RuntimeEnvironment.getApplication();
        // The external provider is registered under its authority before anything else in the
        // process can query it.
        Robolectric.setupContentProvider(ExternalProvider.class, "com.zenrelia.freeswipe.core.externalprovider");
        FreeSwipeApplication.appContext = app;
        AppInitializer.init(app);
        // Cleared first so init builds a holder for this test's application rather than keeping
        // one from an earlier test.
        WallpaperHolder.instance = null;
        WallpaperHolder.init(app);
        // Both app contexts are assigned before getInstance, the last step, creates the model.
        CoreModel.appContext = app;
        CoreModel.getInstance();
    }

    @After
    public void endProcess() throws Exception {
        // CoreModel keeps one instance per process; each test is a fresh process start.
        Field instance = CoreModel.class.getDeclaredField("instance");
        // The field is private and static, so it is opened by reflection and set to null with a
        // null target object.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the service with the intent FloatWindowService.sendCommand builds. */
    private ServiceController<FloatWindowService> startService(int cmd) {
        // create() runs onCreate, then startCommand(0, 1) delivers the intent with flags 0 and
        // start id 1. Later commands in a test pass higher start ids through the returned
        // controller.
        return Robolectric.buildService(FloatWindowService.class, command(cmd)).create().startCommand(0, 1);
    }

    private Intent command(int cmd) {
        return new Intent(app, FloatWindowService.class).putExtra("cmd", cmd);
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every view currently added as a window, in the order added. A removed window leaves this
        // list, so an empty list means the service took all its windows down.
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    private <T extends View> T window(Class<T> type) {
        // Returns the first window of the given class, or null when no such window is attached.
        for (View v : windows()) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    /** Lets ms pass on the main looper; every frame that moves a window also moves the clock. */
    private static void frames(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, float x, float y, long time) {
        // The event time doubles as the down time, and the callers step it by 16 ms to mimic
        // frames.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool after dispatch, so a view must not hold on to it past
        // dispatchTouchEvent.
        e.recycle();
    }

    private static void draw(View v, String png) throws Exception {
        // The view must already be laid out, because Bitmap.createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        // With a null name the pixels are dropped and only the draw pass matters; otherwise the
        // PNG is written into the target directory.
        if (png != null) {
            try (FileOutputStream out = new FileOutputStream("target/" + png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** A press and release on the handle, sliding slide px sideways in 32 ms (0 is a tap). */
    private static void tapOrFlick(TouchPointView handle, int slide) {
        // The touch lands 20 px in from the handle's left, halfway down its window height. With
        // slide 100, the move reaches x 70 at 16 ms and the release reaches x 120 at 32 ms.
        int y = handle.layoutParams.y + handle.layoutParams.height / 2;
        long t = SystemClock.uptimeMillis();
        touch(handle, MotionEvent.ACTION_DOWN, 20, y, t);
        touch(handle, MotionEvent.ACTION_MOVE, 20 + slide / 2, y, t + 16);
        touch(handle, MotionEvent.ACTION_UP, 20 + slide, y, t + 32);
        // 600 ms lets the handle's response and the panel's show request run before open() draws.
        frames(600);
    }

    /** The frame that draws the panel starts its flip-in; the cells then animate in. */
    private static void open(FloatWindowView panel) throws Exception {
        draw(panel, null);
        // 1500 ms covers the flip-in and the cells' entry animations, so later checks see final
        // positions and scales.
        frames(1500);
    }

    private static void swipe(View panel, int fromX, int toX, int y) {
        long t = SystemClock.uptimeMillis();
        touch(panel, MotionEvent.ACTION_DOWN, fromX, y, t);
        // Moves go out every 60 px from fromX, 16 ms apart. From 80 to 700 that is 11 moves, at
        // 80, 140 and so on up to 680, then the release at 700.
        for (int x = fromX; x < toX; x += 60) {
            t += 16;
            touch(panel, MotionEvent.ACTION_MOVE, x, y, t);
        }
        touch(panel, MotionEvent.ACTION_UP, toX, y, t + 16);
        // 1200 ms lets the page flip run to its end.
        frames(1200);
    }

    private static View layer(CellLayout cells, int row, int column) {
        // Children sit row by row, five to a row, so row 4, column 0 is child 20. getCellView(0)
        // is that flipper's first layer.
        return ((CellViewFlipper) cells.getChildAt(row * 5 + column)).getCellView(0);
    }

    /** The function flipper that the last open gave this function (1 closes, 2 opens settings). */
    private static View function(CellLayout cells, int function) {
        // Matches on the item's launchCount, so the first flipper carrying that number wins; the
        // method returns null when none carries it.
        for (int i = 0; i < cells.getChildCount(); i++) {
            View child = cells.getChildAt(i);
            if (child instanceof FunctionCellViewFlipper
                    && ((AppItem) ((FunctionCellViewFlipper) child).getItemInfo()).launchCount == function) {
                return child;
            }
        }
        return null;
    }

    /** The cell's title carries its icon on top, at the icon's own size, and fits in the cell. */
    private static void assertIconShows(View cell) {
        TextView title = (TextView) cell.findViewById(R.id.title_view);
        // Index 1 of the compound drawables is the top one, in left, top, right, bottom order.
        Drawable icon = title.getCompoundDrawables()[1];
        assertTrue(icon.getIntrinsicWidth() > 0);
        // Bounds equal to the intrinsic size mean the icon is neither scaled nor left with empty
        // bounds.
        assertEquals(icon.getIntrinsicWidth(), icon.getBounds().width());
        assertEquals(icon.getIntrinsicHeight(), icon.getBounds().height());
        // The title's top and bottom must lie within the cell's height, measured in the cell's own
        // coordinates.
        assertTrue(title.getTop() >= 0 && title.getBottom() <= cell.getHeight());
    }

    @Test
    public void handleShowsAtTheEdgeAndKeepsWhereItIsDragged() {
        // Command 0 puts up the handle alone. A negative x means it starts partly past the left
        // edge.
        ServiceController<FloatWindowService> service = startService(0);
        TouchPointView handle = window(TouchPointView.class);
        assertTrue(handle.attached);
        assertTrue(handle.layoutParams.x < 0);

        // pressed 20 px in from its left and 90 px down, held while it slides out, then dragged
        long t = SystemClock.uptimeMillis();
        touch(handle, MotionEvent.ACTION_DOWN, 20, 90, t);
        // The 400 ms hold before moving gives the handle time to slide out.
        frames(400);
        touch(handle, MotionEvent.ACTION_MOVE, 500, 1000, t + 416);
        touch(handle, MotionEvent.ACTION_UP, 500, 1000, t + 432);
        frames(1500);
        int x = handle.layoutParams.x;
        int y = handle.layoutParams.y;
        // it snaps to a row on the right and hides past that edge
        assertTrue(x > 720 - handle.layoutParams.width);
        // A y above 640 puts the snapped row in the lower half of the 1280 px screen, following
        // the drag that ended near y 1000.
        assertTrue(y > 640);

        // Destroying the service must remove every window it added. A new start must restore the
        // handle at the same x and y, so the position outlives the service.
        service.destroy();
        assertTrue(windows().isEmpty());
        startService(0);
        handle = window(TouchPointView.class);
        assertEquals(x, handle.layoutParams.x);
        assertEquals(y, handle.layoutParams.y);
    }

    @Test
    public void tapOrFlickOpensThePanelAndBackHomeOrOutsideClosesIt() throws Exception {
        startService(0);
        TouchPointView handle = window(TouchPointView.class);
        FloatWindowView panel = window(FloatWindowView.class);
        CellLayout cells = panel.cellLayout;
        FloatWindowManager manager = cells.floatWindowManager;

        tapOrFlick(handle, 0);
        open(panel);
        // The manager holds state 2 while the panel is open and state 0 once it closes. The handle
        // is detached while the panel shows.
        assertEquals(2, manager.state);
        assertFalse(handle.attached);
        // The open panel is saved as target/swipe_panel.png.
        draw(panel, "swipe_panel.png");

        // 1280 is the screen height in px (640 dp at xhdpi), so the grid holds as many five-cell
        // rows as calculateCount fits into that height.
        int rows = CellLayoutAnimator.calculateCount(CellLayout.cellHeight, 1280);
        assertEquals(rows * 5, cells.getChildCount());
        // row 1 starts with a function cell half past the left edge, where the handle was
        View function = cells.getChildAt(5);
        assertTrue(function instanceof FunctionCellViewFlipper);
        assertEquals(-CellLayout.cellWidth / 2, ((CellLayout.LayoutParams) function.getLayoutParams()).positionX);
        assertTrue(layer(cells, 0, 1) instanceof ActionCellView);
        assertTrue(layer(cells, 1, 1) instanceof SwitcherCellView);
        assertTrue(layer(cells, 3, 4) instanceof CleanerCellView);
        assertTrue(layer(cells, 4, 0) instanceof CellView);
        for (int column = 1; column <= 3; column++) {
            assertIconShows(layer(cells, 0, column));     // home, camera, search
        }
        assertIconShows(layer(cells, 3, 4));              // boost
        // Every cell back at scale 1 shows that open() let the entry animation run to its end.
        for (int i = 0; i < cells.getChildCount(); i++) {
            assertEquals(1f, cells.getChildAt(i).getScaleX(), 0.01f);
        }

        // Back goes straight to the panel's window through dispatchKeyEvent, as the focused window
        // would receive it.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(1500);
        assertEquals(0, manager.state);
        assertTrue(handle.attached);

        // A flick that slides 100 px opens the panel just like a tap.
        tapOrFlick(handle, 100);
        open(panel);
        assertEquals(2, manager.state);
        // The system sends this broadcast with reason homekey when home is pressed, and it too
        // closes the panel.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        frames(1500);
        assertEquals(0, manager.state);
        assertTrue(handle.attached);

        tapOrFlick(handle, 0);
        open(panel);
        assertEquals(2, manager.state);
        // A click on the panel view itself also closes it.
        panel.performClick();
        frames(1500);
        assertEquals(0, manager.state);
    }

    @Test
    public void swipeFlipsTheCellsToTheWallpaperPageAndBack() throws Exception {
        startService(0);
        FloatWindowView panel = window(FloatWindowView.class);
        tapOrFlick(window(TouchPointView.class), 0);
        open(panel);
        CellLayout cells = panel.cellLayout;
        FlipLayout flip = panel.pageController.flipLayout;
        // The cell at row 2, column 0. y is the vertical centre of that row in panel coordinates.
        CellViewFlipper cell = (CellViewFlipper) cells.getChildAt(2 * 5);
        int y = ((CellLayout.LayoutParams) cell.getLayoutParams()).positionY + CellLayout.cellHeight / 2;

        swipe(panel, 80, 700, y);
        assertEquals(1, flip.getCurrentPage());
        // getVisibleLayer reports which of the flipper's layers faces out: 0 on the first page, 1
        // on the second.
        assertEquals(1, cell.getVisibleLayer());
        // the second layer carries the piece of wallpaper behind the cell, the wallpaper shows whole
        assertTrue(cell.getCellView(1).getBackground() instanceof BitmapDrawable);
        // Alpha 1 means the wallpaper view shows fully on this page.
        assertEquals(1f, cells.wallpaperView.getAlpha(), 0.01f);
        draw(panel, "swipe_panel_page2.png");
        assertIconShows(((CellViewFlipper) cells.getChildAt(6)).getCellView(1));   // set as wallpaper

        // The same rightward swipe brings the first page back, so the two pages alternate.
        swipe(panel, 80, 700, y);
        assertEquals(0, flip.getCurrentPage());
        assertEquals(0, cell.getVisibleLayer());
        // setCurrentPage jumps to a page without a gesture, and it must turn the cell's layer
        // along with the flip layout.
        panel.setCurrentPage(1);
        assertEquals(1, flip.getCurrentPage());
        assertEquals(1, cell.getVisibleLayer());
    }

    @Test
    public void rebuiltCellsReplaceTheOldOnes() throws Exception {
        startService(0);
        FloatWindowView panel = window(FloatWindowView.class);
        CellLayout cells = panel.cellLayout;
        // Counts taken before the rebuild: the grid's children and the flippers that flipEffects
        // tracks.
        int count = cells.getChildCount();
        int flippers = panel.pageController.flipEffects.flippers.size();
        View old = cells.getChildAt(5);
        // A second buildCells must replace rather than append: both counts stay the same and the
        // old child at index 5 is detached.
        panel.pageController.buildCells();
        assertEquals(count, cells.getChildCount());
        assertEquals(flippers, panel.pageController.flipEffects.flippers.size());
        assertNull(old.getParent());
        tapOrFlick(window(TouchPointView.class), 0);
        open(panel);
        // After opening, the function flipper numbered 1 is a live child of the grid, so the open
        // works on the rebuilt cells.
        assertTrue(function(cells, 1).getParent() == cells);
    }

    @Test
    public void cellLayoutDrawsItsFirstChildOnTopAndWithoutToggleCellsNoAttention() throws Exception {
        // A bare layout outside any panel, so it holds no toggle cells.
        CellLayout cells = new CellLayout(app);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            CellViewFlipper child = new CellViewFlipper(app);
            child.setBackgroundColor(color);
            CellLayout.LayoutParams lp = new CellLayout.LayoutParams(0, 0);
            // Both children share position 0,0 and a 10x10 size, so whichever is drawn last covers
            // the other.
            lp.width = lp.height = 10;
            cells.addView(child, lp);
        }
        int exactly = View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY);
        cells.measure(exactly, exactly);
        cells.layout(0, 0, 10, 10);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        cells.draw(new Canvas(bitmap));
        // Red was added first, so a red pixel shows the layout draws its first child last, on top.
        assertEquals(Color.RED, bitmap.getPixel(5, 5));

        // startAttention must return within five seconds and leave no animator when there are no
        // toggle cells to draw attention to.
        assertFinishes(cells::startAttention);
        assertNull(cells.attentionAnimator);
    }

    @Test
    public void aCellBitmapCoversAWideCellAndASmallBitmapIsJudged() throws Exception {
        Bitmap wallpaper = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(0xffff0000);
        // A 4x4 red wallpaper fills a 100x50 cell. Equal pixels at x 25 and x 75 show the bitmap
        // covers both halves of the wide cell.
        Bitmap cell = CellThumbnail.createCellBitmap(app.getResources(), wallpaper, 100, 50);
        assertEquals(cell.getPixel(25, 25), cell.getPixel(75, 25));

        // isBright must finish even on a bitmap as small as 4x4.
        assertFinishes(() -> BitmapUtils.isBright(wallpaper));
    }

    /** Runs the work on a thread of its own, which it must leave within five seconds. */
    private static void assertFinishes(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        // A daemon thread, so a thread that never ends does not keep the test JVM running.
        thread.setDaemon(true);
        thread.start();
        // join waits at most 5000 ms. If the thread is still running after that, the assertion
        // fails.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void recentAppCellLaunchesItsAppAndFunctionCellsCloseOrOpenSettings() throws Exception {
        // Installs a package with a launcher activity so that it resolves as a launchable app.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.maps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        pm.installPackage(info);
        ComponentName maps = new ComponentName(info.packageName, "com.example.maps.Main");
        pm.addActivityIfNotPresent(maps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(maps, launcher);
        // Usage stats show the app last used one second ago inside a one-hour daily window, which
        // makes it the recent app.
        long now = System.currentTimeMillis();
        UsageStats used = UsageStatsBuilder.newBuilder().setPackageName(info.packageName)
                .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).setLastTimeUsed(now - 1000).build();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_DAILY, used);

        startService(0);
        TouchPointView handle = window(TouchPointView.class);
        FloatWindowView panel = window(FloatWindowView.class);
        CellLayout cells = panel.cellLayout;
        FloatWindowManager manager = cells.floatWindowManager;
        tapOrFlick(handle, 0);
        // The model's own handler thread runs the recent-app load. Idling that looper finishes the
        // work before the panel opens.
        shadowOf(CoreModel.getInstance().operator.handler.getLooper()).idle();
        open(panel);

        CellView recent = (CellView) layer(cells, 4, 0);
        // Row 4, column 0 shows the recent app, with a visible title equal to its item's title.
        assertEquals(maps, recent.getItemInfo().getComponent());
        TextView title = (TextView) recent.findViewById(R.id.title_view);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(recent.getItemInfo().getTitle(), title.getText().toString());
        assertIconShows(recent);
        // Child 20 is the flipper at row 4, column 0. Clicking it starts the app's component and
        // closes the panel.
        cells.getChildAt(4 * 5).performClick();
        assertEquals(maps, shadowOf(app).getNextStartedActivity().getComponent());
        frames(1500);
        assertEquals(0, manager.state);

        tapOrFlick(handle, 0);
        open(panel);
        // Function 2 starts FreeeSwipeMainActivity and closes the panel.
        function(cells, 2).performClick();
        assertEquals(FreeeSwipeMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        frames(1500);
        assertEquals(0, manager.state);

        tapOrFlick(handle, 0);
        open(panel);
        // Function 1 only closes the panel and puts the handle back.
        function(cells, 1).performClick();
        frames(1500);
        assertEquals(0, manager.state);
        assertTrue(handle.attached);
    }

    /** The first show's service start refused, as the platform does for an app in the background. */
    @Test
    @Config(shadows = RefusedServiceStartShadow.class)
    public void commandsShowHideAndToggle() throws Exception {
        // Command 0 shows only the handle.
        ServiceController<FloatWindowService> service = startService(0);
        TouchPointView handle = window(TouchPointView.class);
        FloatWindowView panel = window(FloatWindowView.class);
        FloatWindowManager manager = panel.cellLayout.floatWindowManager;
        assertTrue(handle.attached);

        // Command 2 opens the closed panel. Start ids rise with each start, as the platform
        // numbers them.
        service.withIntent(command(2)).startCommand(0, 2);
        open(panel);
        assertEquals(2, manager.state);
        assertFalse(handle.attached);
        // The stats reporter records one count under event "1006" for this show.
        assertEquals(1, StatsReporter.getEventCounts().get("1006"));
        // A second command 2 closes the open panel.
        service.withIntent(command(2)).startCommand(0, 3);
        frames(1500);
        assertEquals(0, manager.state);
        assertTrue(handle.attached);

        // Command 1 takes the handle down and makes the service stop itself; destroy then leaves
        // no windows.
        service.withIntent(command(1)).startCommand(0, 4);
        assertFalse(handle.attached);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void theUsageAccessWatchOpensTheSettingsOnceAndEndsWithTheService() {
        ServiceController<FloatWindowService> service = startService(0);
        // The watch intent is started twice, yet granting usage access afterwards must open the
        // settings only once.
        Intent watch = new Intent("com.zenrelia.freeswipe.ACTION_1").putExtra("extra_tools_notify_operation", 2);
        service.withIntent(watch).startCommand(0, 2);
        service.withIntent(watch).startCommand(0, 3);
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(FreeeSwipeMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The second read is null, so no second settings screen was started.
        assertNull(shadowOf(app).getNextStartedActivity());

        service.destroy();
        // Access is turned off and on again after destroy. This change must start nothing, because
        // the watch ended with the service.
        usageAccess(AppOpsManager.MODE_IGNORED);
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(shadows = RefusedPanelWindowShadow.class)
    public void aRefusedPanelWindowIsLogged() {
        startService(0);
        // startService must not throw. The refusal shows up as the first log entry under the
        // FloatWindowManager tag, with a BadTokenException attached.
        assertTrue(ShadowLog.getLogsForTag("FloatWindowManager").get(0).throwable instanceof WindowManager.BadTokenException);
    }

    /** The platform refuses the panel's window, as it does without the overlay permission. */
    @Implements(className = "android.view.WindowManagerImpl")
    public static class RefusedPanelWindowShadow extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only the panel's window is refused; the handle and every other view are added as
            // usual.
            if (view instanceof FloatWindowView) {
                throw new WindowManager.BadTokenException("permission denied for window type");
            }
            super.addView(view, params);
        }
    }

    private void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the usage-stats app op for this app's uid and package, as granting usage access in
        // the system settings does.
        shadowOf(appOps).setMode("android:get_usage_stats", app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class RefusedServiceStartShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // Only intents with this action are refused, with IllegalStateException; every other
            // start goes through to the normal shadow.
            if ("com.zenrelia.freeswipe.ACTION_1".equals(service.getAction())) {
                throw new IllegalStateException("Not allowed to start service " + service);
            }
            return super.startService(service);
        }
    }
}
