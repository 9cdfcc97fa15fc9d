/*
 * Drives the settings activity, the guide screens, the rate dialog, the share sheet and the
 * external provider under Robolectric on a 360x640dp xhdpi screen. Commands sent to
 * FloatWindowService are read back as the "cmd" extras of the service intents the application
 * started. Started activities are checked in order and drained where earlier starts would get in
 * the way. Several screens are also drawn into PNG files under target/screens.
 */
package com.zenrelia.freeswipe.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.app.FreeSwipeApplication;
import com.zenrelia.freeswipe.common.snsshare.ShareActivity;
import com.zenrelia.freeswipe.ui.core.FloatWindowService;
import com.zenrelia.freeswipe.ui.guide.GuideActivity;
import com.zenrelia.freeswipe.ui.widget.Switch;
import com.zenrelia.freeswipe.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsScreenTest {
    /**
     * The provider answers a query on this URI with a cursor whose first column holds the
     * float-window flag as an int, 1 when on and 0 when off in these tests.
     */
    private static final Uri FLAG_URI = Uri.parse("content://com.zenrelia.freeswipe.core.externalprovider/get/FloatWindowEnabled");
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The main process's start (FreeSwipeApplication) asked for FloatWindowService.
        shadowOf(app).clearStartedServices();
        // Set by hand so code that reaches the application through FreeSwipeApplication gets the
        // Robolectric one.
        FreeSwipeApplication.appContext = app;
    }

    @Test
    public void settingsScreenShowsTheVersionAndItsSwitchTurnsTheFloatWindowOffAndOn() throws Exception {
        // Stored as off, yet the first start below is expected to turn the window on.
        Prefs.putBoolean(app, "sp_key_float_window_enabled", false);
        // Usage-stats access is refused for this app's uid and package.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        FreeeSwipeMainActivity activity = Robolectric.buildActivity(FreeeSwipeMainActivity.class).setup().get();
        writePng(activity.getWindow().getDecorView(), "settings_screen");

        // The version label reads "Ver 1.0.1" here.
        assertEquals("Ver 1.0.1", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
        // Hidden in this test, where no store package is installed.
        assertEquals(View.GONE, activity.findViewById(R.id.settings_rate).getVisibility());
        // The first start turns the window on and, without usage access, opens its settings.
        assertTrue(FloatWindowService.isFloatWindowEnabled(app));
        // Start-up sent command 0 once; floatWindowCommands drains the list, so the next calls see
        // only new starts.
        assertEquals(listOf(0), floatWindowCommands());
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        Switch floatWindow = (Switch) activity.findViewById(R.id.settings_float_window);
        assertTrue(floatWindow.isChecked());
        // Turning the switch off sends command 1 twice and turning it on again sends command 0
        // twice, each pair only since the previous drain.
        floatWindow.performClick();
        assertFalse(FloatWindowService.isFloatWindowEnabled(app));
        assertEquals(listOf(1, 1), floatWindowCommands());
        floatWindow.performClick();
        assertTrue(FloatWindowService.isFloatWindowEnabled(app));
        assertEquals(listOf(0, 0), floatWindowCommands());

        // After one second the guide opens with guide_extra 0 and the settings activity finishes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(0, guide.getIntExtra("guide_extra", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withUsageAccessTheGuideOpensOnceOverTheSettingsScreen() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // With usage access the first start goes straight to the guide, and a second start opens
        // nothing.
        FreeeSwipeMainActivity first = Robolectric.buildActivity(FreeeSwipeMainActivity.class).setup().get();
        assertEquals(GuideActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        FreeeSwipeMainActivity second = Robolectric.buildActivity(FreeeSwipeMainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void theGuideClosesOnATapOrWhenThePanelOpens() throws Exception {
        // guide_extra 0 shows the open-panel guide and hides the flip view.
        GuideActivity openGuide = Robolectric.buildActivity(GuideActivity.class,
                new Intent(app, GuideActivity.class).putExtra("guide_extra", 0)).setup().get();
        View guideView = openGuide.findViewById(R.id.guide_to_open_swither).getRootView();
        writePng(guideView, "guide_open");
        assertEquals(View.GONE, openGuide.findViewById(R.id.guide_to_flip).getVisibility());
        ((View) openGuide.findViewById(R.id.guide_to_open_swither).getParent()).performClick();
        // A tap on the parent of the guide image closes the guide.
        assertTrue(openGuide.isFinishing());

        // Without the extra the flip guide shows; it stays past one second and closes only on the
        // "com.guide.exit" broadcast.
        GuideActivity flipGuide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        writePng(flipGuide.getWindow().getDecorView(), "guide_flip");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(flipGuide.isFinishing());
        app.sendBroadcast(new Intent("com.guide.exit"));
        ShadowLooper.idleMainLooper();
        assertTrue(flipGuide.isFinishing());
    }

    @Test
    public void theRateRowOpensTheRateDialogWhoseButtonOpensTheStorePage() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Installs a package named com.android.vending.
        shadowOf(app.getPackageManager()).installPackage(store);
        FreeeSwipeMainActivity activity = Robolectric.buildActivity(FreeeSwipeMainActivity.class).setup().get();
        // Start-up may already have started activities (usage settings, the guide), so they are
        // drained before the click.
        drainStartedActivities(activity);

        activity.findViewById(R.id.settings_rate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Runs two seconds of main-looper work before the dialog is drawn.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        writePng(dialog.getWindow().getDecorView(), "rate_dialog");

        dialog.findViewById(R.id.btn_right).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), market.getData());
        assertFalse(dialog.isShowing());
        assertEquals(3, Prefs.getInt(app, "sp_key_show_rate", 0));
        assertFalse(Prefs.getBoolean(app, "sp_key_auto_show_rate", true));
    }

    @Test
    public void shareOpensTheSheetOfInstalledTextTargetsAndSendsTheMessageToThePickedOne() throws Exception {
        // Three activities accept ACTION_SEND with text/plain; the sheet is expected to list two
        // of them, with Gmail at position 0.
        installShareTarget("com.google.android.gm", "Gmail");
        installShareTarget("com.twitter.android", "Twitter");
        installShareTarget("com.example.notes", "Notes");
        FreeeSwipeMainActivity activity = Robolectric.buildActivity(FreeeSwipeMainActivity.class).setup().get();
        drainStartedActivities(activity);

        activity.findViewById(R.id.settings_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        ShareActivity sheet = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        writePng(sheet.getWindow().getDecorView(), "share_sheet");
        GridView grid = (GridView) sheet.findViewById(R.id.gridView);
        // Two items, even though three targets were registered.
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        // The share is started through the application, not the settings activity, so it is read
        // from the application's queue.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.google.android.gm", sent.getPackage());
        assertEquals(app.getString(R.string.share_message), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sheet.isFinishing());

        activity.findViewById(R.id.settings_feedback).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.settings_upgrade).performClick();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withFewerThanTwoTargetsShareGoesToTheSystemChooser() {
        // With one target, the sheet finishes at once and sends an ACTION_SEND with no package,
        // carrying the extra_sns_message text.
        installShareTarget("com.google.android.gm", "Gmail");
        Intent share = new Intent(app, ShareActivity.class).putExtra("extra_sns_message", "hello");
        ShareActivity sheet = Robolectric.buildActivity(ShareActivity.class, share).setup().get();

        assertTrue(sheet.isFinishing());
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNull(sent.getPackage());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void externalProviderAnswersTheFlagQueryAndTakesUpdatesFromTheAppOnly() {
        // The flag reads 1 before any update.
        assertEquals(1, readFlag());

        // An update on the put URI with value false stores it in the preference and sends command
        // 1 once.
        ContentValues values = new ContentValues();
        values.put("value", false);
        app.getContentResolver().update(Uri.parse("content://com.zenrelia.freeswipe.core.externalprovider/put/FloatWindowEnabled"), values, null, null);

        assertEquals(0, readFlag());
        assertFalse(Prefs.getBoolean(app, "sp_key_float_window_enabled", true));
        assertEquals(listOf(1), floatWindowCommands());
        // A query for any other name under get returns no cursor.
        assertNull(app.getContentResolver().query(Uri.parse("content://com.zenrelia.freeswipe.core.externalprovider/get/Other"), null, null, null, null));

        // another app's process is refused
        ShadowBinder.setCallingPid(4242);
        // With a calling pid of 4242, the update is ignored: the preference stays false and no
        // command is sent.
        values.put("value", true);
        app.getContentResolver().update(Uri.parse("content://com.zenrelia.freeswipe.core.externalprovider/put/FloatWindowEnabled"), values, null, null);
        assertFalse(Prefs.getBoolean(app, "sp_key_float_window_enabled", true));
        assertEquals(listOf(), floatWindowCommands());
    }

    /**
     * Assumes the query returns a cursor with at least one row; a null cursor here throws.
     */
    private int readFlag() {
        Cursor cursor = app.getContentResolver().query(FLAG_URI, null, null, null, null);
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    /**
     * Sets the get_usage_stats app op, by its string name, for this app's uid and package.
     */
    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode("android:get_usage_stats", app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private void installShareTarget(String packageName, String label) {
        // Each target gets one activity named package + ".Share", labelled with the given name.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Drains every started-service intent and keeps the cmd extra of each one aimed at
     * FloatWindowService, -1 when it has none; other intents are dropped.
     */
    private List<Integer> floatWindowCommands() {
        List<Integer> commands = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && FloatWindowService.class.getName().equals(intent.getComponent().getClassName())) {
                commands.add(intent.getIntExtra("cmd", -1));
            }
        }
        return commands;
    }

    private static void drainStartedActivities(FreeeSwipeMainActivity activity) {
        // The empty loop pops intents until none are left.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    private static List<Integer> listOf(Integer... values) {
        // Arrays.asList compares equal to the ArrayList from floatWindowCommands when the elements
        // match; listOf() gives the empty list.
        return java.util.Arrays.asList(values);
    }

    private static void writePng(View view, String name) throws Exception {
        // Math.max keeps each size at least 1, since Bitmap.createBitmap rejects a zero width or
        // height, as an unlaid-out view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the test's working directory; mkdirs's result is ignored, and an existing
        // PNG of the same name is overwritten.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
