/*
 * Type-5 item holding the list of child items it was given, kept as the same reference.
 */
package com.zenrelia.freeswipe.core.model.item;

import java.util.List;

/**
 * group of item infos.
 *
 */
public final class GroupItem extends AbstractItem {
  public final List<? extends AbstractItem> children;

  public GroupItem(List<? extends AbstractItem> children) {
    super(5);
    this.children = children;
  }
}
