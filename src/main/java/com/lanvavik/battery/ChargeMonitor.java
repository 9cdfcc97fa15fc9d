/*
 * Reacts to charger, screen and battery broadcasts by deciding when to open the charging screen,
 * request an ad or post battery events. The PowerListener callbacks and handleScreenState update
 * shared fields (screenOn, pendingCharge, the stats estimate, timestamps) and post coded messages
 * to MessageHandler. MessageHandler then calls back into adManager or scheduler on the main
 * thread. updateActiveCount keeps activeCount, and the ad is released once that count falls to
 * zero.
 */
package com.lanvavik.battery;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;

import com.lanvavik.report.ReportClient;
import com.lanvavik.battery.model.BatteryLevelEstimate;
import com.lanvavik.battery.power.PowerListener;
import com.lanvavik.fw.event.ApusEvent;

public final class ChargeMonitor implements PowerListener {
    public BatteryLevelEstimate stats;
    /**
     * 控制充电广告的产生和展示
     */
    protected ChargingAdManager adManager;
    protected MessageHandler handler;
    /**
     * 制定充电广告的展示策略并定时
     */
    protected ChargeScheduler scheduler;
    private Context context;
    private boolean screenOn = false;
    private BatteryStub panel = null;
    // 为 true 时，下一次电量广播必定发出更新事件
    private boolean pendingCharge = false;
    private long plugInTime = 0;
    private long unplugTime = 0;
    // 统计用的时间点
    private long lastEventTime = 0;
    private long lastUnlockTime = 0;
    private long lastTapTime = 0;
    private long tapToggle = 0;
    // 使用中的计数
    private int activeCount = 0;

    /**
     * All helpers are built here because the callbacks use handler, adManager and scheduler
     * without null checks.
     */
    ChargeMonitor(Context context) {
        this.context = context;
        stats = new BatteryLevelEstimate();
        adManager = new ChargingAdManager(this.context, this);
        handler = new MessageHandler(this);
        scheduler = new ChargeScheduler(this.context, this);
    }

    protected final boolean isActive() {
        return activeCount > 0;
    }

    /**
     * 更新 activeCount.
     *
     * @param add true，加入 activeCount；false，从 activeCount 去除
     */
    protected final void updateActiveCount(boolean add) {
        // Adding cancels a queued 258, so an ad about to be released survives. Removing never
        // cancels it. At zero or below, any earlier 258 is replaced, so the delay restarts from
        // the latest call. For example, add then remove leaves 0 and releases five seconds after
        // the remove.
        if (add) {
            activeCount++;
            pendingCharge = true;
            // 取消延迟释放广告
            handler.removeMessages(258);
        } else {
            activeCount--;
        }
        // 计数归零后，5 秒后释放广告
        if (activeCount <= 0) {
            handler.removeMessages(258);
            handler.sendEmptyMessageDelayed(258, 5000);
        }
    }

    private void showChargingScreen() {
        // 立即打开充电屏
        handler.removeMessages(259);
        // A zero delay still queues the launch, so it runs after the current callback returns. The
        // removal just before it keeps at most one launch pending.
        handler.sendEmptyMessageDelayed(259, 0);
    }

    private static void postEvent(int eventId, BatteryLevelEstimate data) {
        ChargingManager.getInstance(null).bus.post(new ApusEvent(eventId, data));
    }

    @Override
    public final void onPowerConnected() {
        // plugInTime stores the plug-in time, which onPowerDisconnected subtracts from the
        // unplug time.
        plugInTime = System.currentTimeMillis();
        // 记录插拔时间，用于随后电量广播的统计
        lastEventTime = plugInTime;
        // 2 equals BatteryManager.BATTERY_STATUS_CHARGING, so the stats read as charging before
        // the next broadcast arrives.
        stats.status = BatteryManager.BATTERY_STATUS_CHARGING;

        LockerSettings settings = LockerSettings.getInstance(this.context);
        if (!settings.enabled) {
            // 充电屏功能已经被禁用的情况，展示充电导引
            if (settings.shouldShowGuide(this.context)) {
                ChargeFastGuideActivity.start(this.context, 1);
            }
            return;
        }

        if (screenOn) {
            pendingCharge = true;
            // 屏幕开启的状态，直接展示充电屏
            showChargingScreen();
            return;
        }

        // 屏幕处在关闭状态
        KeyguardManager keyguardManager =
                (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean keyguard;
        // isKeyguardLocked exists only from API 16, so older devices rely on
        // inKeyguardRestrictedInputMode alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            keyguard = keyguardManager.inKeyguardRestrictedInputMode();
        } else {
            keyguard = keyguardManager.inKeyguardRestrictedInputMode()
                    || keyguardManager.isKeyguardLocked();
        }
        if (keyguard) {
            pendingCharge = true;
            // 处在 keyguard 界面时充电直接弹出充电锁
            showChargingScreen();

            // 3 秒后请求广告
            handler.removeMessages(256);
            // arg1 carries 2 through MessageHandler into requestAd; handleScreenState passes 1
            // when the screen turns off.
            Message message = handler.obtainMessage(256, 2, 0);
            handler.sendMessageDelayed(message, 3000);
            // 设备在锁屏状态插入充电器
            ReportClient.log(2416);
            return;
        }

        // 否则发出插电事件
        postEvent(3000001, stats);
    }

    @Override
    public final void onPowerDisconnected() {
        // 上报充电时长记录
        unplugTime = System.currentTimeMillis();
        lastEventTime = unplugTime;
        // Both stamps must be set, so an unplug without a recorded plug-in reports nothing.
        // Clearing them afterwards makes a repeated unplug report nothing too.
        if (plugInTime > 0 && unplugTime > 0) {
            long charging = (unplugTime - plugInTime) / 60;
            charging /= 1000;
            if (charging > 0) {
                ReportClient.logValue(2370, (int) charging);
                ReportClient.log(2375);
            }
        }
        unplugTime = 0;
        plugInTime = 0;
        // 满足条件时展示充电导引
        LockerSettings settings = LockerSettings.getInstance(this.context);
        if (settings.shouldShowGuide(this.context)) {
            ChargeFastGuideActivity.start(this.context, 2);
        }

        stats.status = BatteryManager.BATTERY_STATUS_NOT_CHARGING;
        // The unplug event needs an active count, while onPowerConnected posts its plug event
        // without that check.
        if (isActive()) {
            postEvent(3000002, stats);
        }
    }

    @Override
    public final void onBatteryChanged(Intent intent, int level, int status) {
        // Previous values are captured before being overwritten, for the change test below.
        // stats.plugged holds the EXTRA_PLUGGED value; with a null intent the old value is
        // kept, so plugged equals prePlugged.
        int preLevel = stats.level;
        int preStatus = stats.status;
        int prePlugged = stats.plugged;
        int plugged = prePlugged;
        if (intent != null) {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            stats.plugged = plugged;
        }

        // Only the first broadcast within 5 s of a plug or unplug is reported. For example, an
        // unplug at t and a broadcast at t+1200 ms that is not charging logs the level under 2369.
        // Later broadcasts see lastEventTime 0, so the difference far exceeds 5000.
        long statisticsTime = System.currentTimeMillis() - lastEventTime;
        if (statisticsTime > 0 && statisticsTime < 5000) {
            if (status == BatteryManager.BATTERY_STATUS_CHARGING || plugged > 0) {
                ReportClient.logValue(2368, level);
                if (BatteryManager.BATTERY_PLUGGED_AC == plugged) {
                    ReportClient.log(2367);
                } else if (BatteryManager.BATTERY_PLUGGED_USB == plugged) {
                    ReportClient.log(2366);
                }
            } else if (plugged <= 0 || status != BatteryManager.BATTERY_STATUS_CHARGING) {
                ReportClient.logValue(2369, level);
            }
            lastEventTime = 0;
        }
        // 将插拔事件变化后，将  lastEventTime 的值改为初始的0，便于下一次广播的判断
        lastEventTime = 0;

        stats.level = level;
        stats.status = status;
        // 状态、电量发生变化，通知电量变化
        if (pendingCharge || preLevel != level || preStatus != status || plugged != prePlugged) {
            pendingCharge = false;
            postEvent(3000003, stats);
        }
    }

    /**
     * When the screen turns on, a queued delayed ad request is dropped, and while charging with
     * the feature enabled the charging screen reopens. When it turns off, an ad is requested at
     * once or after a delay.
     */
    final void handleScreenState(boolean on) {
        screenOn = on;
        if (screenOn) {
            handler.removeMessages(256);
            if (stats.isCharging() && LockerSettings.getInstance(this.context).enabled) {
                pendingCharge = true;
                if (isActive()) {
                    // 已在使用中时，发出事件更新界面
                    ChargingManager.getInstance(null).bus.post(new ApusEvent(3000014, stats));
                }
                showChargingScreen();
            }
        } else {
            lastUnlockTime = SystemClock.uptimeMillis();
            // tapToggle alternates between 0 and 1 on each screen-off; lastTapTime is stamped on
            // one and cleared on the next.
            if (tapToggle == 1) {
                lastTapTime = 0;
                tapToggle = 0;
            } else {
                tapToggle = 1;
                lastTapTime = SystemClock.uptimeMillis();
            }

            // 屏幕关闭后 3 秒触发广告
            if (isActive()) {
                // 使用中时立即请求
                adManager.requestAd(1);
            } else {
                // The delayed request replaces any earlier one, and the screen turning on within 3
                // s cancels it.
                handler.removeMessages(256);
                Message message = handler.obtainMessage(256, 1, 0);
                handler.sendMessageDelayed(message, 3000);
            }
        }
    }

    final void release() {
        // Dropping every queued message also discards a pending ad release or screen launch, so
        // none of them runs afterwards.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
