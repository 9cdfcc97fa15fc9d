/*
 * Tests how the app model keeps its in-memory registry of launchable apps (operator.appItems) and
 * its "apps" database table in step with the package manager. Each test starts CoreModel through
 * getInstance and idles its loopers until the start-up work has finished. tearDown nulls the
 * singleton so the next start behaves like a new process; one test calls it mid-test to restart.
 * apps() renders both sides as one sorted string so they can be compared in a single assertion.
 * The last two tests check the recent-apps reply sent through a handler message and
 * UsageStatsHelper's merging of daily usage buckets.
 */
package com.zenrelia.freeswipe.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.util.Prefs;
import com.zenrelia.freeswipe.util.UsageStatsHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppModelTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before CoreModel.getInstance, which builds the model on first call.
        CoreModel.appContext = app;
    }

    @After
    public void tearDown() throws Exception {
        // CoreModel keeps one instance per process; each test is a fresh process start.
        Field instance = CoreModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Registers a package with one activity that has a MAIN/LAUNCHER filter, so it appears as a
     * launchable app; com.android.systemui is installed the same way and is expected to be left
     * out.
     */
    private void install(String pkg, String activity) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName cn = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, filter);
    }

    /**
     * The data is a package: URI such as package:com.ex.c, and EXTRA_REPLACING marks the broadcast
     * as part of an update.
     */
    private void broadcast(String action, String pkg, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    /**
     * The first getInstance creates the model; idling then finishes its start-up load.
     */
    private ThumbSwipeOperator start() {
        ThumbSwipeOperator operator = CoreModel.getInstance().operator;
        idle(operator);
        return operator;
    }

    /**
     * One pass each: the main looper first, then the operator's; anything the operator then posts
     * back to the main looper waits for another idle.
     */
    private static void idle(ThumbSwipeOperator operator) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(operator.handler.getLooper()).idle();
    }

    /** "registry | table": the components in each. */
    private static String apps(ThumbSwipeOperator operator) {
        // TreeSets sort and drop duplicates, so the comparison ignores row and map order.
        TreeSet<String> table = new TreeSet<>();
        // The database is opened for this one query and closed afterwards.
        operator.store.database.open();
        try (Cursor c = operator.store.database.getDatabase().rawQuery("SELECT intent FROM apps", null)) {
            while (c.moveToNext()) {
                table.add(c.getString(0));
            }
        }
        operator.store.database.close();
        // E.g. "[com.ex.a/Main] | [com.ex.a/Main]": registry keys on the left, table intents on
        // the right.
        return new TreeSet<>(operator.appItems.itemsByKey.keySet()) + " | " + table;
    }

    @Test
    public void firstLoadFillsRegistryAndTableAndLaterStartSyncs() throws Exception {
        install("com.ex.a", "Main");
        install("com.ex.b", "Main");
        install("com.android.systemui", "Main");

        ThumbSwipeOperator operator = start();
        assertEquals("[com.ex.a/Main, com.ex.b/Main] | [com.ex.a/Main, com.ex.b/Main]", apps(operator));
        // The first-load flag is cleared after the first start.
        assertFalse(Prefs.getBoolean(app, "swipe.first.load", true));

        // Restart with com.ex.b removed while the model was gone; the second start must drop it
        // from both registry and table.
        tearDown();
        shadowOf(app.getPackageManager()).removePackage("com.ex.b");
        assertEquals("[com.ex.a/Main] | [com.ex.a/Main]", apps(start()));
    }

    @Test
    public void packageBroadcastsUpdateRegistryAndTable() {
        install("com.ex.a", "Main");
        ThumbSwipeOperator operator = start();

        install("com.ex.c", "Main");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.ex.c", false);
        idle(operator);
        assertEquals("[com.ex.a/Main, com.ex.c/Main] | [com.ex.a/Main, com.ex.c/Main]", apps(operator));

        // an update that renames the launcher activity: removed and added again, both replacing
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.ex.c", "Main"));
        // The update is a replacing removal plus a replacing add, which must swap Main for Start
        // rather than keep both.
        install("com.ex.c", "Start");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.ex.c", true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.ex.c", true);
        idle(operator);
        assertEquals("[com.ex.a/Main, com.ex.c/Start] | [com.ex.a/Main, com.ex.c/Start]", apps(operator));

        shadowOf(app.getPackageManager()).removePackage("com.ex.c");
        // A non-replacing removal drops the package from both sides.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.ex.c", false);
        idle(operator);
        assertEquals("[com.ex.a/Main] | [com.ex.a/Main]", apps(operator));
    }

    @Test
    public void recentAppsAnswerHoldsAtMostTheAskedCount() {
        long now = System.currentTimeMillis();
        String[] pkgs = { "com.ex.a", "com.ex.b", "com.ex.c" };
        for (int i = 0; i < pkgs.length; i++) {
            install(pkgs[i], "Main");
            // a is the most recent, c the most launched
            UsageStats stats = UsageStatsBuilder.newBuilder().setPackageName(pkgs[i])
                    .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).setLastTimeUsed(now - i * 1000).build();
            // Last use is now minus i seconds and launches are 0, 10, 20, so com.ex.a is the most
            // recent and com.ex.c the most launched.
            stats.mLaunchCount = i * 10;
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                    .addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
        }
        ThumbSwipeOperator operator = start();

        final List<String> answer = new ArrayList<>();
        Handler cells = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                for (AppItem item : (List<AppItem>) msg.obj) {
                    answer.add(item.getPackageName());
                }
            }
        };
        // Message what=1 with arg1=2 asks for two recent apps; obj is a weak reference to the
        // handler that gets the reply list.
        operator.handler.sendMessage(operator.handler.obtainMessage(1, 2, 0, new WeakReference<>(cells)));
        idle(operator);
        // The reply is posted to the cells handler on the main looper, so it needs one more idle
        // after the operator's.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[com.ex.a, com.ex.b]", answer.toString());
    }

    @Test
    public void aPackageUsedOnTwoDaysCountsOnceAndItsLaunchesAddUp() {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        String[] pkgs = { "com.ex.a", "com.ex.a", "com.ex.b", "com.ex.c" };
        int[] launches = { 6, 6, 1, 10 };
        for (int i = 0; i < pkgs.length; i++) {
            // one daily bucket each, a used today and yesterday
            UsageStats stats = UsageStatsBuilder.newBuilder().setPackageName(pkgs[i])
                    .setFirstTimeStamp(now - (i + 1) * 3600000).setLastTimeStamp(now - i * 3600000)
                    .setLastTimeUsed(now - i * 3600000).build();
            // com.ex.a has two buckets with 6 launches each; b has 1 and c has 10, with last use
            // 0, 1, 2 and 3 hours ago.
            stats.mLaunchCount = launches[i];
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
        }

        // Merged, a counts once (used most recently, at now), b was last used 2 hours ago and c 3
        // hours ago, so the recent two are a and b.
        assertEquals("[com.ex.a, com.ex.b]", UsageStatsHelper.getRecentlyUsedPackages(app, 2).toString());
        // a's launches add up to 6 + 6 = 12, ahead of c's 10 and b's 1, giving a and c.
        assertEquals("[com.ex.a, com.ex.c]", UsageStatsHelper.getMostLaunchedPackages(app, 2).toString());
    }
}
