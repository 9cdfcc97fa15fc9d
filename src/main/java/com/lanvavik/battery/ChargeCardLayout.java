/*
 * Holds a card's size and the offset that vertically centres the status layout's minimum height;
 * height 1000 with a minimum of 400 gives 300.
 */
package com.lanvavik.battery;

import android.content.Context;
import android.content.res.Resources;

public final class ChargeCardLayout {
    public final int width;
    public final int height;
    public final int topOffset;

    public ChargeCardLayout(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        Resources resources = context.getResources();
        this.topOffset = (this.height - resources.getDimensionPixelSize(
                R.dimen.battery_status_layout_min_height)) / 2;
    }
}
