/*
 * Builds a type-2 layout item for an installed app, with its label, component, package,
 * application flags, icon and folder index, and can start the app. Icons come from IconCache's map
 * of weak references keyed by the flattened component name, so a drawable is shared while
 * something still holds it and is reloaded once it has been collected.
 */
package com.zenrelia.freeswipe.core.model.item;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.zenrelia.freeswipe.core.model.CoreModel;
import com.zenrelia.freeswipe.core.model.IconCache;
import com.zenrelia.freeswipe.util.DeviceUtils;
import org.obvabex.common.sysinfo.ResolveInfoHelper;

import java.lang.ref.WeakReference;

/**
 * app info
 */
public final class AppItem extends AbstractItem {
  protected String packageName;
  public int launchCount;
  public boolean hidden;
  public int folderIndex = 0;

  public AppItem() {
    super(2);
  }

  public AppItem(PackageManager pm, ResolveInfo resolveInfo, IconCache iconCache, int folderIndex) {
    super(2);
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

    // With no cache the icon stays unset. A key whose reference was cleared is removed first, then
    // the icon is reloaded and stored again; a null load is not cached, so it is tried again next
    // time.
    if (iconCache != null) {
      String key = ResolveInfoHelper.getComponentName(resolveInfo).flattenToString();
      Drawable iconDrawable = null;
      if (iconCache.iconMap.containsKey(key)) {
        WeakReference<Drawable> iconReference = iconCache.iconMap.get(key);
        iconDrawable = iconReference != null ? iconReference.get() : null;
        if (iconDrawable == null) {
          iconCache.iconMap.remove(key);
        }
      }
      if (iconDrawable == null) {
        iconDrawable = iconCache.loadIcon(resolveInfo);
        if (iconDrawable != null) {
          iconCache.iconMap.put(key, new WeakReference<>(iconDrawable));
        }
      }
      icon = iconDrawable;
    }
    this.folderIndex = folderIndex;
  }

  public final String getPackageName() {
    return packageName;
  }

  public final void setPackageName(String packageName) {
    this.packageName = packageName;
  }


  /**
   * Does nothing without a component; otherwise calls CoreModel.init() before starting the
   * activity through CoreModel.context.
   */
  public final void launch() {
    if (component != null) {
      CoreModel.init();
      DeviceUtils.startActivitySafely(CoreModel.context, component);
    }
  }
}
