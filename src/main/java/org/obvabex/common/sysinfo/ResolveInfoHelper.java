/*
 * Gives the component a resolved activity names: its package and class.
 */
package org.obvabex.common.sysinfo;

import android.content.ComponentName;
import android.content.pm.ResolveInfo;

public final class ResolveInfoHelper {

  public static ComponentName getComponentName(ResolveInfo info) {
    return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
  }

}
