/*
 * Geometry and timing of the panel's cell grid. Cells are 74:84 pointy-top tiles, so rows overlap:
 * they follow each other every three quarters of a cell height and the grid is centred on the
 * screen's long side. Odd rows are set half a cell out towards the handle's edge, so their first
 * cell (the function cell) sits half off screen exactly where the handle slides out to. The
 * handle's side comes from the layout's launchMode: 60161 is the left edge, 60162 the right
 * one, which mirrors the grid. The open animation runs as a wave from that edge; a flip runs as a
 * wave out from the touched cell.
 */
package com.zenrelia.freeswipe.ui.view;

import android.util.SparseArray;
import android.view.View;

import com.zenrelia.freeswipe.core.model.item.ItemCounters;
import com.zenrelia.freeswipe.ui.core.CellPageController;

import java.util.ArrayList;
import java.util.List;

public final class CellLayoutAnimator {

    /** Open delay per half-cell step away from the handle's edge, and the length of each cell's open animation. */
    private static final long OPEN_STEP_DELAY = 40L;
    private static final long OPEN_DURATION = 320L;

    /** Share of a flip's progress over which one ring of cells turns; the rings start one after another in the rest. */
    private static final float FLIP_WINDOW = 0.5f;

    private CellLayoutAnimator() {
    }

    private static int rowPitch(int cellHeight) {
        return cellHeight * 3 / 4;
    }

    /**
     * Rows that fit on the long side: the first takes a whole cell height, each further one a row
     * pitch. A 1280 px side with 181 px cells (pitch 135) holds 9.
     */
    public static int calculateCount(int cellHeight, int longSide) {
        if (longSide < cellHeight) {
            return 0;
        }
        return (longSide - cellHeight) / rowPitch(cellHeight) + 1;
    }

    private static int gridTop(int cellHeight, int longSide) {
        int rows = calculateCount(cellHeight, longSide);
        int gridHeight = rows > 0 ? (rows - 1) * rowPitch(cellHeight) + cellHeight : 0;
        return (longSide - gridHeight) / 2;
    }

    /**
     * The centre y of every row that fits, top to bottom.
     */
    public static List<Integer> computeBounds(int cellHeight, int longSide) {
        int rows = calculateCount(cellHeight, longSide);
        int top = gridTop(cellHeight, longSide) + cellHeight / 2;
        List<Integer> centres = new ArrayList<Integer>(rows);
        for (int row = 0; row < rows; row++) {
            centres.add(top + row * rowPitch(cellHeight));
        }
        return centres;
    }

    /**
     * The centre y of the rows that hold a function cell at the edge (the table rows whose first
     * code has major 65536), which is where the handle rests.
     */
    public static List<Integer> computeSnapPositions(int viewHeight, int longSide) {
        List<Integer> centres = computeBounds(viewHeight, longSide);
        int[][] table = CellPageController.layoutTable;
        List<Integer> positions = new ArrayList<Integer>();
        for (int row = 0; row < centres.size() && row < table.length; row++) {
            if ((table[row][0] & ~0xffff) == 65536) {
                positions.add(centres.get(row));
            }
        }
        return positions;
    }

    /**
     * Half-cell steps between the handle's edge and a cell: odd rows start half a cell further
     * out, so their first cell is step 0 and an even row's first cell is step 1.
     */
    private static int edgeSteps(CellLayout.LayoutParams lp) {
        return lp.cellX * 2 + (lp.cellY % 2 == 0 ? 1 : 0);
    }

    /**
     * Places every child by its column and row and sets its item's open timing: cache.id is the
     * order (edge steps), startTime the delay and endTime the length of its open animation.
     */
    public static void layoutCells(CellLayout cellLayout, int cellWidth, int cellHeight,
            int shortSide, int longSide) {
        boolean fromRight = cellLayout.launchMode == 60162;
        int top = gridTop(cellHeight, longSide);
        int pitch = rowPitch(cellHeight);

        for (int i = 0, count = cellLayout.getChildCount(); i < count; i++) {
            View child = cellLayout.getChildAt(i);
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            int steps = edgeSteps(lp);
            int x = steps * cellWidth / 2 - cellWidth / 2;
            if (fromRight) {
                x = shortSide - x - cellWidth;
            }
            lp.positionX = x;
            lp.positionY = top + lp.cellY * pitch;
            lp.width = cellWidth;
            lp.height = cellHeight;

            ItemCounters counters = ((AbsCellView) child).getItemInfo().counters;
            counters.id = steps;
            counters.startTime = steps * OPEN_STEP_DELAY;
            counters.endTime = OPEN_DURATION;
        }
        cellLayout.requestLayout();
    }

    /**
     * The last open order in the given row. The close animation delays each cell by this minus its
     * own order, so that row closes from its far end back to the handle.
     */
    public static int getFlipTimeOffset(CellLayout cellLayout, int row) {
        int offset = 0;
        for (int i = 0, count = cellLayout.getChildCount(); i < count; i++) {
            View child = cellLayout.getChildAt(i);
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            if (lp.cellY == row) {
                offset = Math.max(offset, ((AbsCellView) child).getItemInfo().counters.id);
            }
        }
        return offset;
    }

    /**
     * Groups the layout's flippers into rings around the touch point (x, y in the layout's parent)
     * and gives each ring its window of the flip progress: the touched ring turns first, the
     * farthest one last, each over FLIP_WINDOW of the progress.
     */
    public static void animateCellLayout(CellLayout cellLayout, int x, int y,
            SparseArray<FlipperLayoutInfo> states) {
        states.clear();
        float cellWidth = CellLayout.cellWidth;
        float pitch = rowPitch(CellLayout.cellHeight);
        int touchX = x - cellLayout.getLeft();
        int touchY = y - cellLayout.getTop();
        int farthest = 0;

        for (int i = 0, count = cellLayout.getChildCount(); i < count; i++) {
            View child = cellLayout.getChildAt(i);
            if (!(child instanceof CellViewFlipper)) {
                continue;
            }
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            float dx = (lp.positionX + lp.width / 2 - touchX) / cellWidth;
            float dy = (lp.positionY + lp.height / 2 - touchY) / pitch;
            int ring = Math.round((float) Math.sqrt(dx * dx + dy * dy));

            FlipperLayoutInfo info = states.get(ring);
            if (info == null) {
                info = new FlipperLayoutInfo(ring);
                states.put(ring, info);
            }
            info.flippers.add((CellViewFlipper) child);
            farthest = Math.max(farthest, ring);
        }

        for (int i = 0, size = states.size(); i < size; i++) {
            FlipperLayoutInfo info = states.valueAt(i);
            info.windowLength = FLIP_WINDOW;
            info.windowStart = farthest == 0 ? 0f : (1f - FLIP_WINDOW) * states.keyAt(i) / farthest;
        }
    }
}
