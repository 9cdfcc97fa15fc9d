/*
 * Records where a cell sits: pixel bounds and grid coordinates copied from
 * CellLayout.LayoutParams, plus the item shown there.
 */
package com.zenrelia.freeswipe.ui.view;

import android.graphics.Rect;

import com.zenrelia.freeswipe.core.model.item.ItemInfo;

final class CellPlacement {
    public Rect bounds;
    public ItemInfo itemInfo;
    public int cellX;
    public int cellY;
    public CellLayout.LayoutParams layoutParams;

    CellPlacement(CellLayout.LayoutParams lp, ItemInfo item) {
        // For example, position 10,20 with size 100x50 gives Rect(10,20,110,70).
        bounds = new Rect(lp.positionX, lp.positionY, lp.positionX + lp.width, lp.positionY + lp.height);
        layoutParams = lp;
        cellX = lp.cellX;
        cellY = lp.cellY;
        itemInfo = item;
    }
}
