package com.zenrelia.lib.util;

import com.zenrelia.freeswipe.core.model.item.AbstractItem;

public final class CellArrayUtils {

    /** The number of slots over all rows, in row-major order; a null row counts as zero. */
    public static int countItems(AbstractItem[][] array) {
        int count = 0;
        for (AbstractItem[] row : array) {
            if (row != null) {
                count += row.length;
            }
        }
        return count;
    }
}
