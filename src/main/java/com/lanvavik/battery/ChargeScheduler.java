/*
 * Uses remote config and the clock to decide whether to inspect the foreground app three seconds
 * later, through message 260 on the monitor's handler. When that app is neither this app, a system
 * app nor a match in a configured name list, and the monitor is active, the charging screen is
 * reopened.
 */
package com.lanvavik.battery;

import android.content.Context;
import android.text.TextUtils;

import com.lanvavik.common.config.ControlConfig;
import com.lanvavik.report.ReportClient;

import org.obvabex.common.sysinfo.SysInfo;

import java.util.Calendar;
import java.util.Locale;

public final class ChargeScheduler {
    /**
     * 控制器
     */
    private ChargeMonitor controller;

    /**
     * @param context   应用环境对象
     * @param controller 控制器
     */
    protected ChargeScheduler(Context context, ChargeMonitor controller) {
        this.context = context;
        this.controller = controller;
    }

    /**
     * 当前应用上下文对象
     */
    private Context context;

    /**
     * 检查前台应用，若不是本应用、系统应用或白名单中的应用，且充电屏使用中，则打开充电屏
     */
    final void checkTopApp() {
        String packageName = SysInfo.getTopPackage(this.context);
        boolean isFromChargingLocker = true;
        // An unknown top package or this app's own package leaves isFromChargingLocker true, so
        // nothing is launched.
        if (TextUtils.isEmpty(packageName) || this.context.getPackageName().equals(packageName)) {
            ReportClient.log(2434);
        } else {
            ReportClient.log(2435);
            // 判断是否为系统应用
            boolean isSystemApp = SysInfo.isSystemApp(this.context, packageName);
            // 判断是否为白名单中的应用
            boolean inWhiteList = false;
            // 配置中的白名单
            String pkLock = ControlConfig.getInstance(this.context).getStringOrDefault("cg.wl", "phone,clock");
            if (!TextUtils.isEmpty(pkLock)) {
                // Entries in "cg.wl" (default "phone,clock") match by substring:
                // "com.android.deskclock" contains "clock". Entries are lowercased but not
                // trimmed, and the package name is compared as it is.
                String[] pkList = pkLock.trim().split(",");
                for (String pkName : pkList) {
                    if (packageName.contains(pkName.toLowerCase(Locale.US))) {
                        ReportClient.log(2438);
                        inWhiteList = true;
                        break;
                    }
                }
            }
            // Both flags are already computed, so the non-short-circuit OR only combines them.
            isFromChargingLocker = isSystemApp | inWhiteList;
        }
        if (!isFromChargingLocker) {
            if (this.controller.isActive()) {
                ChargingActivity.start(this.context, 2);
                ReportClient.log(2437);
            }
        }
    }

    /**
     * 检查当前时间是否属于展示时间
     */
    final void checkSchedule() {
        // The schedule applies only when "cg.s" is positive; with the default 0, no check is
        // posted.
        boolean mustUseSchedule = ControlConfig.getInstance(this.context).getInt("cg.s", 0) > 0;
        if (mustUseSchedule) {
            boolean mustInSchedule;
            Calendar calendar = Calendar.getInstance();
            // Time is in minutes since midnight, so 13:45 gives 825. The window includes both
            // ends, and the defaults 0 to 1440 cover the whole day.
            int curTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

            int startTime = ControlConfig.getInstance(this.context).getInt("cg.st", 0);
            int endTime = ControlConfig.getInstance(this.context).getInt("cg.et", 1440);
            if (curTime < startTime || curTime > endTime) {
                mustInSchedule = false;
            } else {
                mustInSchedule = true;
            }
            if (mustInSchedule) {
                // 3 秒后检查前台应用
                controller.handler.sendEmptyMessageDelayed(260, 3000);
            }
        }
    }
}
