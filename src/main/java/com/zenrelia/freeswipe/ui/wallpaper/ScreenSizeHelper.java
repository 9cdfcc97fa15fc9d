/*
 * Computes wallpaper target dimensions from the default display. It returns a Point whose x is the
 * computed wallpaper width and whose y is the longest screen side. The large-screen flag is fixed
 * once, at construction, from the configuration's screen-size bucket, and it chooses between the
 * two width formulas.
 */
package com.zenrelia.freeswipe.ui.wallpaper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class ScreenSizeHelper {
    Context context;
    /**
     * Stays false if resources or configuration is null, which sends the size calculation down the
     * doubled-short-side branch.
     */
    private boolean isLargeScreen;

    public ScreenSizeHelper(Context context) {
        this.context = context;
        Resources resources = this.context.getResources();
        if(resources != null) {
            Configuration configuration = resources.getConfiguration();
            if(configuration != null) {
                int sizeCat = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                this.isLargeScreen = sizeCat == Configuration.SCREENLAYOUT_SIZE_LARGE || sizeCat == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            }
        }
    }

    @TargetApi(17)
    public final Point getTargetSize(WindowManager windowManager) {
        // Each source overwrites the one before: display metrics, then the current size range on
        // API 16 and up, then the real size on API 17 and up.
        int targetWidth = 0, maxWidth = 0, minWidth = 0;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            maxWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
            minWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Point smallestSize = new Point();
                Point largestSize = new Point();
                windowManager.getDefaultDisplay().getCurrentSizeRange(smallestSize, largestSize);
                maxWidth = Math.max(largestSize.x, largestSize.y);
                minWidth = Math.max(smallestSize.x, smallestSize.y);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point point = new Point();
                windowManager.getDefaultDisplay().getRealSize(point);
                maxWidth = Math.max(point.x, point.y);
                minWidth = Math.min(point.x, point.y);
            }

            if (this.isLargeScreen) {
                // The width grows with the aspect ratio. For example, on a 2560x1600 screen the
                // ratio is 1.6, the factor is about 1.5, and the result truncates to 3839.
                targetWidth = (int) (maxWidth * (1.0076923f + 0.30769226f * (((float) maxWidth) / minWidth)));
            } else {
                minWidth *= 2;
                // Two screens of the short side, but never less than the long side. For example,
                // 1080x1920 gives max(2160, 1920) = 2160.
                targetWidth = Math.max(minWidth, maxWidth);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the height is forced to 0, and the width is usually still 0, so callers
            // get a zero size.
            maxWidth = 0;
        }


        return new Point(targetWidth, maxWidth);
    }
}
