/*
 * Runs the floating touch-point window as a foreground service. onCreate checks the external
 * provider, builds a FloatWindowController with its FloatWindowManager, TelephonyManager and
 * TouchPointView, attaches the window and posts the ongoing notification. Commands arrive as
 * startService intents that carry an int "cmd" extra or the ACTION_1 action, and onStartCommand
 * routes them to the controller, the torch or an AppOps watcher. A screen receiver shares the
 * controller field with the service: it starts and stops the core monitor, plays the daily hint,
 * rotates the wallpaper and schedules a torch shutoff on screen off. onDestroy tears the window
 * and its content down and nulls controller, which every other path checks first.
 */
package com.zenrelia.freeswipe.ui.core;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.app.FreeSwipeApplication;
import com.zenrelia.freeswipe.base.GlobalConfig;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.model.CoreModel;
import com.zenrelia.freeswipe.core.model.wallpaper.OnlineWallpaperManager;
import com.zenrelia.freeswipe.core.settings.TorchController;
import com.zenrelia.freeswipe.ui.FreeeSwipeMainActivity;
import com.zenrelia.freeswipe.ui.floating.FloatWindowController;
import com.zenrelia.freeswipe.ui.view.AbsCellView;
import com.zenrelia.freeswipe.ui.view.CellLayout;
import com.zenrelia.freeswipe.ui.view.FlipLayout;
import com.zenrelia.freeswipe.ui.view.touchpoint.TouchPointView;
import com.zenrelia.freeswipe.util.Prefs;
import com.zenrelia.freeswipe.util.UsageStatsHelper;
import org.obvabex.common.sysinfo.AppInstanceHolder;
import org.obvabex.common.sysinfo.SystemServices;

public class FloatWindowService extends Service
{
    /**
     * Set in onCreate only after the enabled check passes, so it stays null when the service stops
     * itself early; showForegroundNotification and the receiver both use it and need it set first.
     */
    Context appContext = null;
    private FloatWindowController controller;
    /**
     * Non-null only between tools operation 2 (on API 21 and up, with the flip guide still
     * pending) and operation 3, which stops watching and clears it.
     */
    private AppOpsManager.OnOpChangedListener opChangedListener;

    /**
     * Registered in onCreate after appContext is set; it can fire while controller is still null
     * or already torn down, so every controller access below is null-checked.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (intent == null)
                return;
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action))
            {
                CoreModel.getInstance().operator.startMonitor();
                TorchController.getInstance(context);

                if (controller != null && controller.touchPointView.isShown())
                {
                    // the hint animation plays at most once a day
                    if (System.currentTimeMillis() - controller.openTime > 86400000L)
                    {
                        controller.touchPointView.hintAnimator.start();
                        // Persisting the new open time keeps the once-a-day limit across service
                        // restarts, because onCreate reloads openTime from the same key.
                        controller.openTime = System.currentTimeMillis();
                        Prefs.putLong(controller.context, "sp_key_float_window_open_time", controller.openTime);
                    }
                }
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action))
            {
                CoreModel.getInstance().operator.stopMonitor();

                final OnlineWallpaperManager wallpaperManager = OnlineWallpaperManager.getInstance(appContext);

                boolean changeable;
                // Load states 1, 2 and 4 block an online wallpaper change; any other state lets
                // the time check below run.
                switch (wallpaperManager.getState())
                {
                    case 1:
                    case 2:
                    case 4:
                        changeable = false;
                        break;
                    default:
                        changeable = true;
                        break;
                }

                if (changeable) {
                    long lastChangeTime = Prefs.getLong(wallpaperManager.context,
                            "sp_key_wp_online_chg_time",
                            0L);
                    // 43200000 ms is 12 hours: with the stored time still 0 (never changed) any
                    // current time passes, while a change made 6 hours ago does not.
                    if (43200000L <= System.currentTimeMillis() - lastChangeTime) {
                        boolean alreadyChanging = false;
                        // The state is checked under wallpaperManager.lock so two screen-off events cannot
                        // both start the task: state 4 means a change is running and is skipped,
                        // state 3 is moved to 4 before the task is queued, and any other state
                        // queues the task unchanged.
                        synchronized (wallpaperManager.lock) {
                            if (4 == wallpaperManager.state)
                                alreadyChanging = true;
                            else if (3 == wallpaperManager.state)
                                wallpaperManager.state = 4;
                        }
                        if (!alreadyChanging)
                            wallpaperManager.executor.execute(wallpaperManager.loader);
                    }
                }

                TorchController torchController = TorchController.getInstance(context);
                // alarmSet stops repeated screen-off events from re-arming the alarm; the
                // PendingIntent is built once and reused, and FLAG_CANCEL_CURRENT replaces any
                // older one with request code 1.
                if (torchController.isActive() && !torchController.alarmSet) {
                    torchController.alarmSet = true;
                    if (torchController.alarmIntent == null) {
                        torchController.alarmIntent = PendingIntent.getService(torchController.context, 1,
                                new Intent("com.zenrelia.freeswipe.ACTION_1")
                                        .setPackage(FreeSwipeApplication.appContext.getPackageName())
                                        .putExtra("extra_tools_notify_operation", 1),
                                PendingIntent.FLAG_CANCEL_CURRENT);
                    }
                    // sends tools operation 1 to this service five minutes later
                    ((AlarmManager) SystemServices.getSystemService(torchController.context, "alarm"))
                            .set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    SystemClock.elapsedRealtime() + 300000L,
                                    torchController.alarmIntent);
                }

                // The window is collapsed and the hint animation cancelled on screen off, so
                // neither stays expanded or running while the screen is off.
                if (controller != null)
                    controller.collapse();

                if (controller != null)
                    controller.touchPointView.hintAnimator.cancel();
            }
            else if (Intent.ACTION_LOCALE_CHANGED.equals(action))
            {
                // The notification text comes from string resources, so it is taken down and
                // posted again to pick up the new locale.
                FloatWindowService.this.stopForeground(true);
                FloatWindowService.this.showForegroundNotification();
            }
        }
    };

    /**
     * Starts this service with the given cmd; if it is not running yet, onCreate runs first and
     * may stop it again when the window is disabled.
     */
    public static void sendCommand(Context context, int cmd)
    {
        context.startService(createCommandIntent(context, cmd));
    }

    /**
     * Reads column 0 of the first row from the external provider and returns true only for the
     * value 1. A missing provider, a null or empty cursor or any other exception gives false, so
     * callers never see an error.
     */
    public static boolean isFloatWindowEnabled(Context context)
    {

        boolean ret = false;
        try
        {
            ContentResolver resolver = context.getContentResolver();


            Uri uri = Uri.parse("content://com.zenrelia.freeswipe.core.externalprovider/get/FloatWindowEnabled");
            Cursor cursor = null;

            try
            {
                cursor = resolver.query(uri, null, null, null, null);
                cursor.moveToFirst();
                int open = cursor.getInt(0);
                ret = open == 1;
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
        catch (Exception e)
        {
            ret = false;
        }

        return ret;
    }

    private static Intent createCommandIntent(Context context, int cmd)
    {
        Intent intent = new Intent(context, FloatWindowService.class);

        // A negative cmd adds no extra, which getCommand reads back as -1 and onStartCommand
        // ignores.
        if (cmd >= 0)
            intent.putExtra("cmd", cmd);

        return intent;
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        StatsReporter.logEvent(1036);


        // The provider is checked before anything is registered, so a disabled window leaves no
        // receiver or window behind; the guarded unregister in onDestroy copes with this early
        // exit.
        boolean open = FloatWindowService.isFloatWindowEnabled(this);
        if (!open)
        {
            stopForeground(true);
            stopSelf();
            return;
        }


        appContext = getApplicationContext();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isScreenOn is sampled before setup and used at the end to put the core monitor in the
        // matching state, since no screen broadcast arrives for the state the screen is already
        // in.
        boolean isScreenOn = powerManager != null ? powerManager.isScreenOn() : false;

        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(screenReceiver, screenIntentFilter);


        // The window manager, its listener and the telephony manager are wired into the controller
        // before TouchPointView is created, so the view is built against a controller whose
        // collaborators are already in place.
        controller = new FloatWindowController(this);
        CellLayout.updateCellSize(controller.context.getResources());
        controller.floatWindowManager = new FloatWindowManager(controller.context);
        controller.floatWindowManager.stateListener = controller;
        controller.telephonyManager = (TelephonyManager) controller.context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        controller.touchPointView = new TouchPointView(controller.context, controller);
        if (isFloatWindowEnabled(controller.context))
            controller.show(false);
        // openTime is loaded from the same key that the screen receiver writes, which keeps the
        // daily hint limit across restarts.
        controller.openTime = Prefs.getLong(controller.context, "sp_key_float_window_open_time", 0L);
        int portY = controller.touchPointView.getPortY();
        // The window is attached with 60161 when the touch point sits on the left and with 60162
        // otherwise, at the Y returned by getPortY.
        controller.floatWindowManager.expand(!controller.touchPointView.isOnRightSide() ? 60161 : 60162, portY);

        showForegroundNotification();

        if (AppInstanceHolder.getReferrer(appContext) == null)
        {
            new org.stats.report.ReportTask(
                    appContext,
                    GlobalConfig.getInstance(appContext).getRtUrl(),
                    new org.stats.report.ReportConfig(appContext, 210))
                    .execute();
        }

        if (isScreenOn)
            CoreModel.getInstance().operator.startMonitor();
        else
            CoreModel.getInstance().operator.stopMonitor();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (controller != null)
        {
            // The new orientation is stored and its saved position loaded with true, which hides the
            // view at the edge there.
            TouchPointView floatView = controller.touchPointView;
            floatView.orientation = newConfig.orientation;
            floatView.loadPosition(floatView.orientation, true);
        }
    }

    /**
     * Posts the ongoing notification with id 10812 and makes the service foreground. On API 18 and
     * up it carries the app label, the notification text and a tap action that sends cmd 2 back to
     * this service to toggle the window; below 18 an empty Notification is used. Any exception is
     * swallowed, and the service then keeps running without a foreground notification.
     */
    private void showForegroundNotification()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                Notification notification = new Notification();
                notification.icon = R.drawable.ic_launcher;
                notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

                Intent intent = createCommandIntent(appContext, 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with no flags means each call reuses the matching PendingIntent,
                // whose cmd extra is always 2.
                PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intent, 0);
                notification.setLatestEventInfo(appContext,
                        getString(R.string.app_label),
                        getString(R.string.notification_text),
                        pendingIntent);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    notification.priority = Notification.PRIORITY_MAX;
                startForeground(10812, notification);
            }
            else
            {
                Notification notification = new Notification();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    notification.priority = Notification.PRIORITY_MAX;
                startForeground(10812, notification);

            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Does nothing unless onCreate has built the controller. The cmd extra is handled first, then
     * either the ACTION_1 tools operation or, for intents with no action, a second pass in which
     * cmd 1 also stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (controller != null)
        {
            // getCommand turns a null intent into 0, so a null intent re-shows the window.
            switch (getCommand(intent))
            {
                case 0:
                    controller.show(false);
                    break;
                case 1:
                    controller.collapse();
                    controller.touchPointView.hideView();
                    break;
                case 2:
                {
                    // With no float view, Y -1 and the left side are passed to toggle; the handle is
                    // hidden only when toggle opens the panel.
                    int portY = controller.touchPointView == null ? -1 : controller.touchPointView.getPortY();
                    boolean onLeft = controller.touchPointView == null ? true : !controller.touchPointView.isOnRightSide();
                    if (controller.floatWindowManager != null
                            && controller.floatWindowManager.toggle(onLeft ? 60161 : 60162, portY))
                        controller.touchPointView.hideView();
                    break;
                }
                default:
                    break;
            }

            final String action = intent != null ? intent.getAction() : null;

            if(!TextUtils.isEmpty(action)){
                switch(action){
                    // Operation 1 is what the five-minute alarm set on screen off delivers;
                    // operations 2 and 3 start and stop watching the usage-stats app-op.
                    case "com.zenrelia.freeswipe.ACTION_1":{
                        int operation = intent.getIntExtra("extra_tools_notify_operation", 0);
                        switch(operation){
                            case 1:
                                TorchController torchController = TorchController.getInstance(this);
                                torchController.setTorch(false);
                                torchController.release();
                                break;
                            case 2:
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    boolean needToGuide =
                                            Prefs.getBoolean(appContext, "sp_key_guide_flip", true);

                                    if(needToGuide){
                                        // A listener from an earlier operation 2 stops first, so
                                        // only one watches at a time.
                                        if(opChangedListener != null){
                                            ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(opChangedListener);
                                        }
                                        // The listener fires for any change to the watched op. It
                                        // opens the main activity only when the change is for this
                                        // package, usage access is now granted and the flip guide
                                        // is still pending.
                                        opChangedListener = new AppOpsManager.OnOpChangedListener() {
                                            @Override
                                            public void onOpChanged(final String op, final String packageName) {
                                                if(!TextUtils.isEmpty(packageName) &&
                                                        packageName.equals(getPackageName()) &&
                                                        UsageStatsHelper.hasUsageStatsPermission(appContext)){

                                                    // The preference is read again inside the callback
                                                    // because it may have changed between registration
                                                    // and the permission change.
                                                    boolean needToGuide =
                                                            Prefs.getBoolean(appContext, "sp_key_guide_flip", true);

                                                    if(needToGuide){
                                                        Intent intent = new Intent(appContext, FreeeSwipeMainActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }
                                        };
                                        final String GET_USAGE_STATS = "android:get_usage_stats";
                                        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                                        appOps.startWatchingMode(GET_USAGE_STATS, getPackageName(), opChangedListener);
                                    }
                                }
                                break;
                            case 3:
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    if(opChangedListener != null){
                                        AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
                                        appOps.stopWatchingMode(opChangedListener);
                                        opChangedListener = null;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                }
            }
            else{
                // Reached only for intents without an action, such as those from sendCommand. For
                // cmd 1 the first switch has already collapsed the window; here it also leaves the
                // foreground, stops the service and stops the core monitor.
                switch (getCommand(intent)){
                    case 1:{
                        try{
                            stopForeground(true);
                            stopSelf();
                            CoreModel.getInstance().operator.stopMonitor();
                        }
                        catch(Exception e){

                        }
                        break;
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the cmd extra, -1 when the extra is absent and 0 for a null intent.
     */
    private int getCommand(Intent intent)
    {
        return intent != null ? intent.getIntExtra("cmd", -1) : 0;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopForeground(true);
        // The usage-access watch that operation 3 did not stop ends with the service.
        if (opChangedListener != null)
            ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(opChangedListener);
        // Teardown runs only when the controller exists, since an early stop in onCreate never
        // creates it.
        if (controller != null)
        {
            // An expanded window is collapsed before its content view is removed.
            if (controller.floatWindowManager != null && controller.floatWindowManager.isShowing())
                controller.floatWindowManager.updateLayout(true);
            Prefs.putLong(controller.context, "sp_key_float_window_open_time", controller.openTime);

            FloatWindowManager windowManager = controller.floatWindowManager;
            // Removing the view, unregistering the home-key watcher, stopping phone-state updates
            // (listen with 0 asks for no events) and setState(0) share one try block, so a failure
            // in an earlier step skips the later ones.
            if (windowManager.floatWindow != null)
            {
                WindowManager systemWindowManager =
                        (WindowManager) windowManager.context.getSystemService(Context.WINDOW_SERVICE);
                try
                {
                    windowManager.floatWindow.reset();
                    systemWindowManager.removeView(windowManager.floatWindow);
                    windowManager.homeKeyWatcher.unregister();
                    try
                    {
                        ((TelephonyManager) windowManager.context.getSystemService(Context.TELEPHONY_SERVICE))
                                .listen(windowManager.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                    catch (Exception e)
                    {

                    }
                    windowManager.setState(0);
                }
                catch (Exception e)
                {

                }
            }
            // The rest of the teardown runs outside that try and reaches through floatWindow to
            // its page controller, cells, flip layout and flip effects, stopping their animators
            // and emptying every list they hold.
            windowManager.homeKeyWatcher.callback = null;

            CellPageController content = windowManager.floatWindow.pageController;
            CellLayout cellLayout = content.cellLayout;
            cellLayout.cancelAnimations();
            cellLayout.cancelAttentionAnimator();
            int childCount = cellLayout.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                View child = cellLayout.getChildAt(i);
                if (child instanceof AbsCellView)
                    ((AbsCellView) child).reset();
            }
            cellLayout.cells.clear();

            FlipLayout flipLayout = content.flipLayout;
            if (flipLayout.flipAnimator != null && flipLayout.flipAnimator.isRunning())
                flipLayout.flipAnimator.cancel();
            flipLayout.flipAnimator = null;

            FlipEffectController flipEffects = content.flipEffects;
            if (flipEffects.alphaAnimator != null && flipEffects.alphaAnimator.isRunning())
                flipEffects.alphaAnimator.cancel();
            flipEffects.alphaAnimator = null;
            flipEffects.flippers.clear();
            flipEffects.flipStates.clear();

            content.internalFunctionController.flippers.clear();
            // removeCallbacksAndMessages(null) drops every pending message and runnable on the
            // window manager's handler.
            windowManager.handler.removeCallbacksAndMessages(null);
            // floatWindowManager is nulled and the handle removed before controller is nulled
            // last, so the receiver and onStartCommand, which check controller first, do nothing
            // afterwards.
            controller.floatWindowManager = null;
            controller.touchPointView.hideView();
            controller = null;
        }

        if (screenReceiver != null)
        {
            // unregisterReceiver throws when the receiver was never registered, as after the early
            // stop in onCreate, so any Throwable is swallowed.
            try
            {
                unregisterReceiver(screenReceiver);
            }
            catch (Throwable e)
            {

            }
        }

    }
}
