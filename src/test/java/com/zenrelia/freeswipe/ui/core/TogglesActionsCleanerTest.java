/*
 * Exercises the panel's toggle, quick-action and cleaner cells by clicking them, then checks what
 * the platform holds afterwards: settings values, radio states, ringer mode, started activities,
 * broadcasts, toasts and the system wallpaper. A test's first openPanel creates one
 * FloatWindowService and keeps it in the service field. Each later openPanel sends it command 2
 * and draws its window. Cells are found by walking the panel's cell layout and are matched on
 * their item's toggleId or launchCount. Background work is awaited by polling while the main
 * looper runs, and two shadows record wallpaper and process-kill calls in static fields.
 */
package com.zenrelia.freeswipe.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.app.FreeSwipeApplication;
import com.zenrelia.freeswipe.core.model.CoreModel;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.core.model.item.ToggleItem;
import com.zenrelia.freeswipe.core.model.wallpaper.OnlineWallpaperManager;
import com.zenrelia.freeswipe.core.settings.SettingsToggles;
import com.zenrelia.freeswipe.core.settings.TorchController;
import com.zenrelia.freeswipe.ui.BrightnessSwitcherActivity;
import com.zenrelia.freeswipe.ui.view.AbsCellView;
import com.zenrelia.freeswipe.ui.view.ActionCellView;
import com.zenrelia.freeswipe.ui.view.CleanerCellView;
import com.zenrelia.freeswipe.ui.view.SwitcherCellView;
import com.zenrelia.freeswipe.util.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The panel's toggles, quick actions and memory cleaner, each run from a tap on its cell. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TogglesActionsCleanerTest {

    private Application app;
    /**
     * Set on the first openPanel and then reused, so every openPanel in a test talks to the same
     * service and window manager.
     */
    private FloatWindowService service;
    private FloatWindowManager panel;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The process keeps these singletons; each test starts the ":win" process afresh.
        for (Class<?> c : new Class<?>[]{SettingsToggles.class, TorchController.class, CoreModel.class,
                WallpaperHolder.class, OnlineWallpaperManager.class}) {
            // Each of these classes keeps a private static instance. Clearing it makes the next
            // getInstance build a fresh one for this test.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // what the app and the ":win" process set up at start
        FreeSwipeApplication.appContext = app;
        CoreModel.appContext = app;
        WallpaperHolder.init(app);
    }

    @Test
    public void eachToggleChangesItsSettingAndTheCellShowsIt() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi and Bluetooth start off, mobile data on and the ringer normal, so each tap below
        // turns a toggle from a known state.
        wifi.setWifiEnabled(false);
        // a network name still reported with the radio off
        WifiInfo lastNetwork = ShadowWifiInfo.newInstance();
        // The SSID and network id are set on the shadow and handed to the Wi-Fi manager as its
        // connection info.
        shadowOf(lastNetwork).setSSID("Home");
        shadowOf(lastNetwork).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(lastNetwork);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setState(BluetoothAdapter.STATE_OFF);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        openPanel();
        // toggle(3) is the Wi-Fi cell, confirmed by its item's title.
        assertEquals(app.getString(R.string.switcher_wifi), toggle(3).getItemInfo().getTitle());
        // an off toggle's new icon shows dimmed like its label
        toggle(7).getItemInfo().setIcon(app.getDrawable(R.drawable.icon_boost));
        // Bluetooth is still off at this point, so the new icon is drawn at alpha 102 out of 255,
        // which is 40 %.
        assertEquals(102, ((ImageView) toggle(7).findViewById(R.id.switcher_icon)).getDrawable().getAlpha());

        ToggleItem wifiItem = tap(toggle(3));
        // The Wi-Fi switch happens off the main thread. await polls until the radio is on, then
        // idle runs the cell update posted back to the main looper before checked is read.
        await(() -> wifi.isWifiEnabled());
        idle();
        assertTrue(wifiItem.checked);

        // Robolectric keeps no state for TelephonyManager.setDataEnabled, so only the cell is read.
        final ToggleItem dataItem = tap(toggle(2));
        // checked is a Boolean; it must turn FALSE after the tap, because mobile data started at
        // 1.
        await(() -> Boolean.FALSE.equals(dataItem.checked));

        // Silent, then vibrate: each tap sets the ringer mode and marks its own cell checked.
        assertTrue(tap(toggle(4)).checked);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(tap(toggle(5)).checked);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        ToggleItem bluetoothItem = tap(toggle(7));
        await(() -> bluetooth.isEnabled());
        idle();
        assertTrue(bluetoothItem.checked);

        // The cell reads checked at once, while the torch turns on asynchronously, hence the
        // await.
        assertTrue(tap(toggle(9)).checked);
        await(() -> TorchController.getInstance(app).isActive());

        assertTrue(tap(toggle(11)).checked);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));

        // Airplane mode both writes the global setting and sends ACTION_AIRPLANE_MODE_CHANGED,
        // which must be the latest broadcast.
        assertTrue(tap(toggle(10)).checked);
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, lastBroadcast().getAction());

        // GPS opens the location settings and closes the panel.
        tap(toggle(12));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        // The manager is left in state 3 by this tap, the same value the home action leaves.
        assertEquals(3, panel.state);

        // Brightness opens its popup, whose slider sets the window's and the system's brightness.
        openPanel();
        tap(toggle(8));
        Intent popup = nextStarted();
        assertEquals(BrightnessSwitcherActivity.class.getName(), popup.getComponent().getClassName());
        ActivityController<BrightnessSwitcherActivity> popupScreen = Robolectric.buildActivity(BrightnessSwitcherActivity.class, popup).setup();
        BrightnessSwitcherActivity activity = popupScreen.get();
        SeekBar slider = activity.findViewById(R.id.float_switcher_brightness_seekbar);
        // Half the slider's track; any progress above 0 serves the checks below.
        drag(slider, 0.5f);
        int progress = slider.getProgress();
        assertTrue(progress > 0);
        SettingsToggles toggles = SettingsToggles.getInstance(app);
        // The system setting is the slider's progress offset by minBrightness. With progress 120
        // and a minBrightness of 10, it reads 130.
        assertEquals(progress + toggles.minBrightness,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // The window's own brightness is that value over maxBrightness: 130 / 255 is about 0.51 in
        // the same example, checked within 0.001.
        assertEquals((progress + toggles.minBrightness) / (float) toggles.maxBrightness,
                activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // The label shows a whole-number percentage of the range. Progress 120 over a range of 245
        // gives 12000 / 245 = 48.
        assertEquals(app.getString(R.string.switcher_brightness, progress * 100 / toggles.getBrightnessRange()),
                ((TextView) activity.findViewById(R.id.float_switcher_brightness_textview)).getText().toString());
        // the closed popup no longer listens to the shared toggles
        popupScreen.pause().stop().destroy();
        // listeners is private, so reflection reads it to confirm the destroyed activity is no
        // longer registered.
        Field listeners = SettingsToggles.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(toggles)).contains(activity));
    }

    @Test
    public void hotspotWhoseWriteFailsOpensTheTetherSettings() throws Exception {
        openPanel();

        // Toggle 6 is the hotspot. Its write fails here, so the cell falls back to starting the
        // tether settings, which arrives after a wait.
        ToggleItem hotspot = tap(toggle(6));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent tether = nextStarted();

        assertEquals("com.android.settings.TetherSettings", tether.getComponent().getClassName());
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiApEnabled());
        idle();
        // After the main looper catches up, checked must be null or false, never TRUE.
        assertFalse(Boolean.TRUE.equals(hotspot.checked));
    }

    @Test
    @Config(shadows = SystemWallpaperShadow.class)
    public void quickActionsGoHomeOpenTheCameraSearchAndSetTheWallpaper() throws Exception {
        openPanel();
        // Action 5 sends a MAIN intent with the HOME category and leaves the manager in state 3.
        action(5).performClick();
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(3, panel.state);

        openPanel();
        // Action 6 asks for an image capture.
        action(6).performClick();
        assertEquals("android.media.action.IMAGE_CAPTURE", nextStarted().getAction());

        // No assistant is installed, so search falls back to the browser.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, resolveInfo("com.example.browser"));
        openPanel();
        action(7).performClick();
        assertEquals(web.getData(), nextStarted().getData());
        // With an assistant, search opens it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_ASSIST), resolveInfo("com.example.assistant"));
        openPanel();
        action(7).performClick();
        assertEquals(Intent.ACTION_ASSIST, nextStarted().getAction());
        // Turned off again so later starts are recorded without needing a resolver.
        shadowOf(app).checkActivities(false);

        // The default wallpaper is set from the app's raw resource.
        openPanel();
        // The wallpaper action is on the panel's second page.
        flip(action(4));
        action(4).performClick();
        // The shadow captured the raw resource id passed to setResource, and home is started
        // afterwards.
        assertEquals(R.raw.default_wallpaper, SystemWallpaperShadow.resource);
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

        // A downloaded wallpaper is cropped to the screen's shape and set from the file.
        File download = new File(app.getFilesDir(), "download.png");
        // An 800x400 picture, 2:1, all blue except the red strip drawn next.
        Bitmap image = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // a red strip at the left edge, which the centred crop cuts off
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(image).drawRect(0, 0, 100, 400, red);
        try (FileOutputStream out = new FileOutputStream(download)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same picture as a BMP, which the region decoder refuses, and as a JPEG stored on its
        // side (strip at the bottom) whose EXIF orientation turns it by 90 degrees.
        File bmp = new File(app.getFilesDir(), "download.bmp");
        writeBmp(image, bmp);
        File rotated = new File(app.getFilesDir(), "rotated.jpg");
        Bitmap onItsSide = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        onItsSide.eraseColor(Color.BLUE);
        new Canvas(onItsSide).drawRect(0, 700, 400, 800, red);
        try (FileOutputStream out = new FileOutputStream(rotated)) {
            onItsSide.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // ROTATE_90 turns the picture 90 degrees clockwise on load. The strip at the bottom of the
        // 400x800 picture therefore ends up on the left, matching the PNG.
        ExifInterface exif = new ExifInterface(rotated.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // as WallpaperLoader stores a finished download
        Method setWallpaper = OnlineWallpaperManager.class.getDeclaredMethod("setWallpaper", String.class, Bitmap.class);
        setWallpaper.setAccessible(true);
        Point screen = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screen);
        int longSide = Math.max(screen.x, screen.y);
        // The target width is twice the short side, or the long side if that is larger. On a
        // 720x1280 screen the height is 1280 and the width is max(1440, 1280) = 1440.
        int wallpaperWidth = Math.max(2 * Math.min(screen.x, screen.y), longSide);
        for (File file : new File[]{download, bmp, rotated}) {
            // Cleared for each file so that await waits for this file's wallpaper rather than the
            // previous one.
            SystemWallpaperShadow.bitmap = null;
            setWallpaper.invoke(OnlineWallpaperManager.getInstance(app), file.getAbsolutePath(), image);
            openPanel();
            flip(action(4));
            action(4).performClick();
            await(() -> SystemWallpaperShadow.bitmap != null);
            Bitmap set = SystemWallpaperShadow.bitmap;
            // The 2:1 image keeps its height and loses width to the wallpaper's aspect.
            assertEquals(longSide, set.getHeight());
            assertEquals(wallpaperWidth, set.getWidth(), 2);
            // Continuing the example: the 800x400 picture scaled to height 1280 is 2560 wide. The
            // centred 1440 crop drops 560 px from each side, more than the 320 px the scaled strip
            // covers, so column 0 is blue. The tolerance of 8 allows for JPEG loss.
            assertEquals(0, Color.red(set.getPixel(0, set.getHeight() / 2)), 8);
            assertEquals(255, Color.blue(set.getPixel(0, set.getHeight() / 2)), 8);
            // Home starts after the wallpaper is set, off the main thread, hence the wait.
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        }
    }

    /** A 24-bit BMP of the image: header, then rows from the bottom up in blue, green, red. */
    private static void writeBmp(Bitmap image, File file) throws Exception {
        int w = image.getWidth();
        int h = image.getHeight();
        // 54 header bytes, 14 for the file header and 40 for the info header, then 3 bytes per
        // pixel.
        ByteBuffer out = ByteBuffer.allocate(54 + w * h * 3).order(ByteOrder.LITTLE_ENDIAN);
        // Fields in order: the signature, file size, reserved, pixel offset 54, info size 40,
        // width, height, 1 plane, 24 bits, no compression and image size; the resolution and
        // palette fields are left at 0.
        out.put((byte) 'B').put((byte) 'M').putInt(out.capacity()).putInt(0).putInt(54).putInt(40).putInt(w).putInt(h)
                .putShort((short) 1).putShort((short) 24).putInt(0).putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        // A positive height means rows are stored bottom up, so y counts down from h - 1.
        for (int y = h - 1; y >= 0; y--) {
            // Rows get no padding. BMP rows must fill whole 4-byte units, which holds for this
            // image since 800 * 3 = 2400.
            for (int x = 0; x < w; x++) {
                int c = image.getPixel(x, y);
                out.put((byte) Color.blue(c)).put((byte) Color.green(c)).put((byte) Color.red(c));
            }
        }
        Files.write(file.toPath(), out.array());
    }

    @Test
    @Config(shadows = MemoryShadowActivityManager.class)
    public void boostKillsTheBackgroundProcessesAndToastsTheMemoryFreed() throws Exception {
        MemoryShadowActivityManager activityManager = Shadow.extract(app.getSystemService(Context.ACTIVITY_SERVICE));
        // Three processes: this app's own, and two others whose packages are expected to be
        // killed.
        activityManager.setProcesses(Arrays.asList(
                // the app's own process, which its provider trusts
                process("com.zenrelia.freeswipe:win", android.os.Process.myPid(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
                        "com.zenrelia.freeswipe"),
                // two packages share one process: its memory counts once
                process("com.example.music", 11, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED,
                        "com.example.music", "com.example.music.plugin"),
                process("com.example.mail", 12, ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)));
        // Indexed by pid - 10 and in KB, so pid 11 holds 300 MB and pid 12 holds 100 MB, 400 MB in
        // all.
        MemoryShadowActivityManager.pss = new int[]{0, 300 * 1024, 100 * 1024};
        openPanel();

        CleanerCellView boost = cell(CleanerCellView.class, 0);
        boost.performClick();
        await(() -> ShadowToast.getLatestToast() != null);

        long total = DeviceUtils.getTotalMemory();
        // The music process counts once even though it carries two packages. The percentage is 100
        // times 400 MB over the total, in the same units as pss, divided as whole numbers.
        assertEquals(app.getString(R.string.clear_toast_free_swipe, "400MB", (100 * 400 * 1024L / total) + "%"), toastText());
        // Kills come after the toast, off the main thread. Each package of each killed process is
        // killed by name, in process order.
        await(() -> MemoryShadowActivityManager.killed.size() == 3);
        assertEquals(Arrays.asList("com.example.music", "com.example.music.plugin", "com.example.mail"),
                MemoryShadowActivityManager.killed);

        // A second tap within 20 seconds frees nothing.
        openPanel();
        boost.performClick();
        assertEquals(app.getString(R.string.clear_toast_no_free_swipe), toastText());
    }

    /**
     * The system wallpaper as set. Robolectric's own WallpaperManager shadow does not load on the
     * SDK 35 jar (it names android.app.wallpaper.WallpaperDescription, which that jar lacks).
     */
    @Implements(WallpaperManager.class)
    public static class SystemWallpaperShadow {
        /**
         * The last resource id and the last decoded bitmap, kept static so the test can read them
         * after the call.
         */
        static int resource;
        static Bitmap bitmap;

        @Implementation
        protected int setResource(int resid, int which) {
            resource = resid;
            return 1;
        }

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
            // Decodes the stream the app hands over, so the test checks the very pixels that would
            // become the wallpaper.
            bitmap = BitmapFactory.decodeStream(data);
            return 2;
        }

        /**
         * Accepts the size hint and ignores it.
         */
        @Implementation
        protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
        }
    }

    /** ActivityManager with the memory query and the kills that Robolectric does not keep. */
    @Implements(ActivityManager.class)
    public static class MemoryShadowActivityManager extends ShadowActivityManager {
        /**
         * Set by the test before the click and read by pid.
         */
        static int[] pss;
        /**
         * Static and only ever appended to, in the order the kills arrive.
         */
        static final List<String> killed = new ArrayList<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Answers for pids[0] only, as a one-entry array: pid 11 reads pss[1] and pid 12 reads
            // pss[2].
            info.dalvikPss = pss[pids[0] - 10];
            return new Debug.MemoryInfo[]{info};
        }

        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            killed.add(packageName);
            // Records the name, then lets the stock shadow handle the kill.
            super.killBackgroundProcesses(packageName);
        }
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid, int importance, String... packages) {
        // When no packages are given, the process name doubles as its single package, as for the
        // mail process.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid,
                packages.length == 0 ? new String[]{name} : packages);
        info.importance = importance;
        return info;
    }

    private static ResolveInfo resolveInfo(String packageName) {
        // Just enough for the package manager shadow to resolve an intent to this package's Main
        // activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /** Opens the panel as the notification's tap does: FloatWindowService gets cmd 2. */
    private void openPanel() throws Exception {
        Intent cmd = new Intent(app, FloatWindowService.class).putExtra("cmd", 2);
        // The service is created once, without a start command. Its private controller field
        // yields the window manager that later checks read.
        if (service == null) {
            service = Robolectric.buildService(FloatWindowService.class, cmd).create().get();
            Field controller = FloatWindowService.class.getDeclaredField("controller");
            controller.setAccessible(true);
            panel = ((com.zenrelia.freeswipe.ui.floating.FloatWindowController) controller.get(service)).floatWindowManager;
        }
        // Lets work posted by the previous step run before the command is sent.
        idle();
        // Called directly on the service. Command 2 opens a closed panel and, as SwipePanelTest
        // shows, closes an open one, so each call expects the step before it to have closed the
        // panel.
        service.onStartCommand(cmd, 0, 1);
        // the window's next frame starts the cells' open animation
        View window = panel.floatWindow;
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
        // Fails at this point if the panel did not open.
        assertTrue(panel.isShowing());
    }

    private ToggleItem tap(SwitcherCellView cell) {
        cell.performClick();
        // The item is returned after the click, so the caller reads the checked flag as the click
        // left it.
        return (ToggleItem) cell.getItemInfo();
    }

    private SwitcherCellView toggle(int toggleId) {
        // Walks the switcher cells in tree order until one carries the id. With no match, cell()
        // runs past the end of the list and throws IndexOutOfBoundsException.
        for (int i = 0; ; i++) {
            SwitcherCellView cell = cell(SwitcherCellView.class, i);
            if (((ToggleItem) cell.getItemInfo()).toggleId == toggleId) {
                return cell;
            }
        }
    }

    private ActionCellView action(int actionType) {
        for (int i = 0; ; i++) {
            ActionCellView cell = cell(ActionCellView.class, i);
            // Action cells are told apart by the launchCount of their AppItem.
            if (((AppItem) cell.getItemInfo()).launchCount == actionType) {
                return cell;
            }
        }
    }

    /** The n-th cell of a class in the panel's cell layout. */
    private <T extends AbsCellView> T cell(Class<T> type, int n) {
        // The list is rebuilt on every call, so it reflects cells added or replaced since the last
        // call.
        List<T> found = new ArrayList<>();
        collect(panel.floatWindow.cellLayout, type, found);
        return found.get(n);
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        // Depth-first in child order; a matching view is not searched any further.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** A sideways swipe from the cell across the panel, which flips the cells to the next page. */
    private void flip(View cell) {
        int[] at = new int[2];
        ((View) cell.getParent()).getLocationInWindow(at);
        View window = panel.floatWindow;
        // The parent's location in the window plus half the cell's size gives the cell's centre.
        float x = at[0] + cell.getWidth() / 2f;
        float y = at[1] + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves of 25 px to the left, 20 ms apart, then the release 500 px to the left at
        // 420 ms.
        for (int i = 1; i <= 20; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 25 * i, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x - 500, y, 0));
        idle();
    }

    /** A finger drag across the slider to the given fraction of its width. */
    private static void drag(SeekBar slider, float fraction) {
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // x is that fraction of the track between the paddings: 0.5 on a 300 px slider with 20 px
        // paddings gives 20 + 0.5 * 260 = 150.
        float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        // The press starts one pixel into the track, at its left end.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getPaddingLeft() + 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Intent nextStarted() {
        // Takes the next intent off the started-activity queue, so each call consumes one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private Intent lastBroadcast() {
        // The most recent broadcast; the call fails if nothing was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text view inside the toast's custom view rather than a plain toast message.
        return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static void idle() {
        // Moves the main looper's clock forward two seconds and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Waits for work on the panel's background threads, running the main looper meanwhile. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 polls, 10 ms apart or about 5 s in all, idling the main looper between polls
        // so posted results land. The closing assertion fails if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
