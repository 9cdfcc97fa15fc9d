package com.zenrelia.freeswipe.core.model.item;

/**
 * Base class for items that carry counters and a position in a layout.
 */
public abstract class AbstractItem extends ItemInfo {

  public final ItemCounters counters = new ItemCounters();

  public volatile int position = -1;

  public int index = -1;
  public int rank = -1;
  public int columnSpan = 1;
  public int rowSpan = 1;

  public AbstractItem(int itemType) {
    super(itemType);
  }

  @Override public String toString() {
    return super.toString();
  }
}
