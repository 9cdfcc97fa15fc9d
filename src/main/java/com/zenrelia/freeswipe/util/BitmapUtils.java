/*
 * Judges a bitmap bright when the mean HSV value of a sampled grid of pixels exceeds 0.618.
 */
package com.zenrelia.freeswipe.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapUtils {

    public static boolean isBright(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float brightnessSum = 0.0F;
        int totalPixels = 0;
        float[] hsv = new float[3];
        int encodedPixel;
        // Steps are an eighth of each side, so an 800 by 400 bitmap samples x 0..700 by 100 and y
        // 0..350 by 50, 64 points in all; a side not divisible by 8 adds a ninth row or column.
        int stepX = Math.max(1, width / 8);
        int stepY = Math.max(1, height / 8);

        for (int x = 0; x < width; x += stepX) {
            for (int y = 0; y < height; y += stepY) {
                totalPixels++;
                encodedPixel = bitmap.getPixel(x, y);
                Color.colorToHSV(encodedPixel, hsv);
                brightnessSum += hsv[2];
            }
        }
        return brightnessSum / totalPixels > 0.618f;
    }
}
