/*
 * Type-6 item with no state beyond the fields of AbstractItem.
 */
package com.zenrelia.freeswipe.core.model.item;

/**
 * shortcut item info
 *
 */
public final class ShortcutItem extends AbstractItem {
  public ShortcutItem() {
    super(6);
  }
}
