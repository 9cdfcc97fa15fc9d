/*
 * Describes an installed launchable app as a type-1 item and turns it into database column values.
 * The PackageManager constructor fills title, component and package from a ResolveInfo and copies
 * three application flags into item flags; toContentValues then writes those fields out.
 */
package com.zenrelia.freeswipe.core.model.item;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenrelia.freeswipe.util.DeviceUtils;
import org.obvabex.common.sysinfo.ResolveInfoHelper;

/**
 * app info
 */
public final class AppInfo extends ItemInfo {
  public int sortOrder = 0;
  protected String packageName;

  public AppInfo() {
    super(1);
  }

  public AppInfo(PackageManager pm, ResolveInfo resolveInfo) {
    super(1);
    title = DeviceUtils.getAppLabel(pm, resolveInfo);
    component = ResolveInfoHelper.getComponentName(resolveInfo);
    this.packageName = component.getPackageName();
    // system, updated-system and external-storage apps map to item flags 1, 2 and 4
    if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
      flags |= 1;
    }

    if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
      flags |= 2;
    }

    if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)
        != 0) {
      flags |= 4;
    }
  }

  public final void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  /**
   * Writes label, package, flag and intent columns; _id is added only once setItemId has set a
   * value other than -1. A null title or component becomes an empty string, e.g. no component
   * gives intent "".
   */
  public final ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    if (itemId != -1) {
      values.put("_id", itemId);
    }
    values.put("label", title == null ? "" : title.toString());
    values.put("package", packageName);
    values.put("flag", flags);
    values.put("intent", component == null ? "" : component.flattenToString());
    return values.size() > 0 ? values : null;
  }

  @Override
  public final String toString() {
    return super.toString();
  }
}
