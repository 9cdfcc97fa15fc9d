/*
 * Holds the state every item shares, title, icon, component, flags, screen index and type, and
 * tells registered listeners when parts of it change. Title and icon changes always notify; flag
 * changes notify only while bit 0x10 is set in the result; component, id and screen index change
 * silently. Subclasses call notifyChanged for their own state, as ToggleItem does.
 */
package com.zenrelia.freeswipe.core.model.item;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all items: holds title, icon, component and flags and notifies listeners
 * about changes.
 */
public abstract class ItemInfo {

  /**
   * -1 means no stored id; AppInfo.toContentValues then leaves out _id.
   */
  protected long itemId = -1;
  protected String title;
  protected Drawable icon;
  protected ComponentName component;
  // bit flags of the item, e.g. whether it is a system application
  protected int flags;

  protected int screenIndex;
  protected int itemType;

  public ItemInfo(int itemType) {
    this.itemType = itemType;
  }
  
  public final void setItemId(long id) {
    this.itemId = id;
  }

  public final String getTitle() {
    return title;
  }

  public final void setTitle(String title) {
    this.title = title;
    // Walking from the end lets a listener remove itself during its callback without another
    // listener being skipped.
    for (int i = listeners.size() - 1; i >= 0; --i) {
      listeners.get(i).onTitleChanged(this, 0);
    }
    notifyChanged();
  }

  public Drawable getIcon() {
    return icon;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
    notifyChanged();
  }

  public final ComponentName getComponent() {
    return component;
  }

  public final void setComponent(ComponentName component) {
    this.component = component;
  }

  public final int getFlags() {
    return flags;
  }

  /**
   * Replaces all bits, e.g. setFlags(0x11) notifies while setFlags(0x01) does not.
   */
  public final void setFlags(int flags) {
    this.flags = flags;
    // only flag 0x10 makes a flag change notify the listeners
    if ((this.flags & 0x10) != 0) {
      notifyChanged();
    }
  }

  public final void addFlags(int flags) {
    this.flags |= flags;
    // Tests the combined flags, so with 0x10 already set, addFlags(1) still notifies.
    if ((this.flags & 0x10) != 0) {
      notifyChanged();
    }
  }

  public final int getItemType() {
    return itemType;
  }

  public final String getComponentString() {
    return component != null ? component.flattenToString() : "";
  }

  /**
   * True when bit 4 is set, e.g. flags 0x05 gives true.
   */
  public final boolean isHidden() {
    return (flags & 4) != 0;
  }
  
  @Override
  public String toString() {
    return super.toString();
  }

  /** Get screen index */
  public final int getScreenIndex() {
    return screenIndex;
  }

  /** Set page for Item **/
  public final void setScreenIndex(int screenIndex) {
    this.screenIndex = screenIndex;
  }

  public interface ItemListener {
    void onItemChanged(ItemInfo info, int what);

    void onTitleChanged(ItemInfo info, int what);
  }

  protected final void notifyChanged() {
    for (int i = listeners.size() - 1; i >= 0; --i) {
      listeners.get(i).onItemChanged(this, 0);
    }
  }

  public final void removeListener(ItemListener listener) {
    listeners.remove(listener);
  }

  public final List<ItemListener> listeners = new ArrayList<ItemListener>(4);
}
