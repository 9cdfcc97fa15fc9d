/*
 * Plain holder of public time, size, id and type fields; no logic.
 */
package com.zenrelia.freeswipe.core.model.item;

public final class ItemCounters {
  public long startTime;
  public long endTime;
  public long size;
  public long lastModified;
  public int id;
  public int type;
}
