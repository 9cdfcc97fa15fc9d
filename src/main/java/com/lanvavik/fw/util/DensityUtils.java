/*
 * Converts density-independent pixels to pixels for the display of a given context.
 */
package com.lanvavik.fw.util;

import android.content.Context;

public final class DensityUtils {
    private DensityUtils() {
    }

    /**
     * Rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
