/*
 * Keeps installed apps in a list plus a map keyed by flattened component name, updating the two
 * together so each key appears once.
 */
package com.zenrelia.freeswipe.core.model.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppRegistry {
  private static final String TAG =
      AppRegistry.class.getSimpleName();
  public HashMap<String, AppInfo> itemsByKey = new HashMap<String, AppInfo>(200);
  public List<AppInfo> items = new ArrayList<AppInfo>(200);
  public ArrayList<AppInfo> visibleItems = new ArrayList<AppInfo>(200);
  public ArrayList<AppInfo> pendingItems = new ArrayList<AppInfo>();
  public ArrayList<AppInfo> recentItems = new ArrayList<AppInfo>();

  /**
   * A duplicate key is ignored and the first item stays; items without a component all share the
   * key "", so only one of them is kept.
   */
  public final void addItem(AppInfo item) {
    final String key = item.getComponentString();
    if (!itemsByKey.containsKey(key)) {
      itemsByKey.put(key, item);
      items.add(item);
    }
  }

  /** Drops every item of the package. */
  public final void removePackage(String packageName) {
    // Walks backwards so removing index i does not shift entries not yet visited.
    for (int i = items.size() - 1; i >= 0; i--) {
      AppInfo item = items.get(i);
      if (item.getComponent() != null && packageName.equals(item.getComponent().getPackageName())) {
        items.remove(i);
        itemsByKey.remove(item.getComponentString());
      }
    }
  }
}
