/*
 * Holds the flippers of one column with their window of the flip progress; the column index is fixed at
 * construction.
 */
package com.zenrelia.freeswipe.ui.view;

import java.util.ArrayList;

public final class FlipperLayoutInfo {
    public ArrayList<CellViewFlipper> flippers = new ArrayList<CellViewFlipper>(32);
    private final int columnIndex;
    private final boolean visible;
    public float mappedProgress;
    public float windowStart;
    public float windowLength;

    public FlipperLayoutInfo(int column) {
        columnIndex = column;
        visible = true;
    }
}
