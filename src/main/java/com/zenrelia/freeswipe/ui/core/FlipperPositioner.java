/*
 * Picks the function flipper nearest to a touch y coordinate and gives it function 1. The other
 * flippers take their function ids from flipOrder, in list order. prepareAnimations uses the
 * returned cellY as the cell from which open-animation delays are measured.
 */
package com.zenrelia.freeswipe.ui.core;

import android.view.View;
import android.view.ViewParent;

import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.ui.view.CellLayout;
import com.zenrelia.freeswipe.ui.view.CellViewFlipper;
import com.zenrelia.freeswipe.ui.view.FunctionCellViewFlipper;

import java.util.ArrayList;
import java.util.List;

public final class FlipperPositioner {

	/**
	 * Indexed once per non-target flipper, so at most eight flippers besides the target can be
	 * assigned.
	 */
	private static final int[] flipOrder = {2, 0, 0, 0, 0, 0, 0, 0};

	public final List<FunctionCellViewFlipper> flippers;

	public FlipperPositioner() {
		flippers = new ArrayList<FunctionCellViewFlipper>();
	}

	// 找出离触发点最近的FunctionCellViewFlipper, 并重新分配各flipper的功能项
	/**
	 *
	 * @param y 上次屏幕触发点的y坐标
	 */
	public final int findClosestIndex(final int y) {
		CellLayout.LayoutParams layoutParams = null;
		int flipTarget = -1;
		int distance = Integer.MAX_VALUE;
		FunctionCellViewFlipper target = null;
		ViewParent parent;
		int flipperCount = flippers.size();

		for (int i = 0; i < flipperCount; ++i) {
			FunctionCellViewFlipper flipper = flippers.get(i);
			parent = flipper.getParent();
			// When a flipper is wrapped in a CellViewFlipper, the wrapper is what sits in
			// CellLayout, so its params give the position.
			if (parent instanceof CellViewFlipper) {
				layoutParams = (CellLayout.LayoutParams) ((View) parent)
						.getLayoutParams();
			} else {
				layoutParams = (CellLayout.LayoutParams) flipper
						.getLayoutParams();
			}
			if (layoutParams != null) {
				// A negative y skips distance checks: the first flipper with params wins.
				if (y < 0) {
					flipTarget = layoutParams.cellY;
					target = flipper;
					break;
				} else {
					// Example: positionY 300, height 200 and y 350 give a distance of |400 − 350| =
					// 50; ties keep the earlier flipper because of the strict comparison.
					int d = Math.abs(layoutParams.positionY
							+ layoutParams.height / 2 - y);
					if (d < distance) {
						distance = d;
						flipTarget = layoutParams.cellY;
						target = flipper;
					}
				}
			}
		}

		// If no flipper had params, target stays null, every flipper takes ids from flipOrder, and
		// -1 is returned.
		if (target != null) {
			target.setItemInfo(createFunctionItem(1));
		}

		int orderIndex = 0;
		for (int i = 0; i < flipperCount; i++) {
			FunctionCellViewFlipper flipper = flippers.get(i);
			if (flipper != target) {
				flipper.setItemInfo(createFunctionItem(flipOrder[orderIndex]));
				orderIndex++;
			}
		}
		return flipTarget;
	}

	// 创建功能项
	public final static AppItem createFunctionItem(final int functionId) {
		AppItem item = new AppItem();
		item.setTitle("FUNC" + functionId);
		// launchCount holds the function id; title "FUNC" plus the id and hidden=true mark it as a
		// function item.
		item.launchCount = functionId;
		item.hidden = true;
		return item;
	}
}
