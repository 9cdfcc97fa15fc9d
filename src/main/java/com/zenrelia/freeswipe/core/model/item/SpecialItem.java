package com.zenrelia.freeswipe.core.model.item;

/**
 * info for special items.
 */
public final class SpecialItem extends AbstractItem {
  public SpecialItem() {
    super(7);
  }
}
