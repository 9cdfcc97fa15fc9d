/*
 * Image helpers for setting a wallpaper from a file: the rotation its EXIF data asks for, and the
 * largest centred crop of an image that has the aspect ratio of a target box.
 */
package com.zenrelia.freeswipe.util;

import android.graphics.Point;
import android.media.ExifInterface;

import java.io.File;

public final class ImageUtils {

    /**
     * Degrees (0, 90, 180 or 270) the image must turn to show upright, from its EXIF orientation;
     * 0 when the file has none or cannot be read.
     */
    public static int getRotation(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Size of the largest crop of a width x height image with the aspect ratio of maxWidth x
     * maxHeight: the side that is relatively too long is cut, the other is kept whole.
     */
    public static Point getCropSize(int width, int height, int maxWidth, int maxHeight) {
        float hRatio = width / (float) maxWidth;
        float vRatio = height / (float) maxHeight;
        if (hRatio > vRatio) {
            return new Point(maxWidth * height / maxHeight, height);
        } else if (hRatio < vRatio) {
            return new Point(width, maxHeight * width / maxWidth);
        }
        return new Point(width, height);
    }
}
