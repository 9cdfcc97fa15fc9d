/*
 * Type-3 item for a toggle identified by toggleId, whose checked state stays null until first set.
 */
package com.zenrelia.freeswipe.core.model.item;

import android.graphics.drawable.Drawable;

/**
 * Toggle item with an on/off state.
 *
 */
public final class ToggleItem extends AbstractItem {
  public int toggleId;
  public Boolean checked = null;
  public boolean adjustable;

  public ToggleItem(int toggleId) {
    super(3);
    this.toggleId = toggleId;
  }

  public final void setChecked(boolean checked) {
    // Listeners hear only the first set or a real change; setting true twice notifies once.
    if (this.checked == null || this.checked.booleanValue() != checked) {
      this.checked = checked;
      notifyChanged();
    }
  }
  
  public final void setAdjustable(boolean adjustable) {
    this.adjustable = adjustable;
  }

  @Override
  public final void setIcon(Drawable icon) {
    super.setIcon(icon);
  }
}
