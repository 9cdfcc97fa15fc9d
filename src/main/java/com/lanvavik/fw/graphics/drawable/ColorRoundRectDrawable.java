/*
 * Fills its bounds with one color as a rectangle with rounded corners of the given radius in
 * pixels. padding, when set, is reported as the drawable's padding, so a view using it as
 * background keeps its content inside.
 */
package com.lanvavik.fw.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

public class ColorRoundRectDrawable extends BaseDrawable {
    public Rect padding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorRoundRectDrawable(Resources res, int color, int radius) {
        paint.setColor(color);
        cornerRadius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public boolean getPadding(Rect out) {
        if (padding == null) {
            return super.getPadding(out);
        }
        out.set(padding);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
