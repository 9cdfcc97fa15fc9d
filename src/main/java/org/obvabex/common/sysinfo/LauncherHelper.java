/*
 * Finds the package of the default home screen. When no launcher is chosen as default, the
 * system's chooser answers the HOME intent, and its package "android" is returned.
 */
package org.obvabex.common.sysinfo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class LauncherHelper {

  public static String getDefaultLauncherPackage(Context ctx) {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    ResolveInfo ri = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (ri == null || ri.activityInfo == null) {
      return "android";
    }
    return ri.activityInfo.packageName;
  }

}
