/*
 * Answers whether a package is installed and which version code it has, through the package
 * manager. A package that is not installed gives false and -1.
 */
package org.obvabex.common.sysinfo;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class PackageHelper {

  public static boolean isInstalled(Context ctx, String packageName) {
    return getPackageInfo(ctx, packageName) != null;
  }

  public static int getVersionCode(Context ctx, String packageName) {
    PackageInfo pi = getPackageInfo(ctx, packageName);
    return pi == null ? -1 : pi.versionCode;
  }

  private static PackageInfo getPackageInfo(Context ctx, String packageName) {
    try {
      return ctx.getPackageManager().getPackageInfo(packageName, 0);
    } catch (Exception e) {
      // not installed, or an empty name
      return null;
    }
  }

}
