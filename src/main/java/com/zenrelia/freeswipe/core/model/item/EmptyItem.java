package com.zenrelia.freeswipe.core.model.item;

/**
 * info for empty item.
 *
 */
public final class EmptyItem extends AbstractItem {
  public EmptyItem() {
    super(0);
  }
}
