/*
 * Base of the framework's drawables: keeps the area to draw in contentRect (the bounds), a corner
 * radius (negative means plain rectangle), a size reported as the intrinsic size, and whether a
 * subclass loads its content once it becomes visible.
 */
package com.lanvavik.fw.graphics.drawable;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public abstract class BaseDrawable extends Drawable {
    protected final RectF contentRect = new RectF();
    protected float cornerRadius = -1f;
    protected boolean loadOnVisible = true;
    private int width = -1;
    private int height = -1;

    /**
     * Sets the intrinsic size; -1 means none.
     */
    public BaseDrawable setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        contentRect.set(bounds);
    }
}
