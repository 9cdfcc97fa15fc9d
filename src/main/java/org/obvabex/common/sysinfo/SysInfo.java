/*
 * Reads what runs on the device: the package of the app in the foreground, and whether a package
 * is a system app. From API 22 the foreground app is the last one moved to the foreground in the
 * past minute of usage events, which needs usage access; before that it is the top task's package.
 * Null when it can't be told.
 */
package org.obvabex.common.sysinfo;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.util.List;

public final class SysInfo {

  public static String getTopPackage(Context ctx) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        UsageStatsManager usm = (UsageStatsManager) SystemServices.getSystemService(ctx, Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - 60 * 1000L, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String top = null;
        while (events.hasNextEvent()) {
          events.getNextEvent(event);
          if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
            top = event.getPackageName();
          }
        }
        return top;
      }
      ActivityManager am = (ActivityManager) SystemServices.getSystemService(ctx, Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
      if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
        return tasks.get(0).topActivity.getPackageName();
      }
    } catch (Exception e) {
      // no service, no permission
    }
    return null;
  }

  /**
   * True for a package on the system image, updated or not. A package that is not installed gives
   * false.
   */
  public static boolean isSystemApp(Context ctx, String packageName) {
    try {
      ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(packageName, 0);
      return (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    } catch (Exception e) {
      return false;
    }
  }

}
