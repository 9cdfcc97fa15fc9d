/*
 * Shows a bar-shaped overlay built from an inflated layout with left and right side bars, left and
 * right function icons and a foreground view, and cross-fades between them. The foreground and
 * icons start invisible, and setSideProgress later trades their opacity against the side bars'.
 * Measure, layout and draw are left to FrameLayout.
 */
package com.zenrelia.freeswipe.ui.view.touchpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrelia.startup.AppInitializer;
import com.zenrelia.freeswipe.R;

public final class TouchPointBarView extends FrameLayout {
    private int hideWidth = 0;
    private View foregroundView = null;
    private View barRight = null;
    private View iconRight = null;

    /**
     * Inflates into this view itself, so the looked-up children are direct parts of it. The
     * foreground and both icons start at alpha 0, which leaves the side bars and background as the
     * first visible state.
     */
    public TouchPointBarView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.touch_poing_view, this);
        barLeft = findViewById(R.id.touch_point_bar_view_left);
        barRight = findViewById(R.id.touch_point_bar_view_right);
        iconLeft = findViewById(R.id.function_icon_left);
        iconRight = findViewById(R.id.function_icon_right);
        foregroundView = findViewById(R.id.touch_point_fg_view);

        setBackgroundResource(R.drawable.touch_point_bg);
        this.foregroundView.setAlpha(0.0F);
        this.iconLeft.setAlpha(0.0F);
        this.iconRight.setAlpha(0.0F);
    }

    public final void setHideWidth(int hideWidth) {
        this.hideWidth = hideWidth;
    }

	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private View barLeft;
    private View iconLeft;

    protected final void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Only the magnitude counts, so -1 and 1 give the same look. At 0 the foreground and icons are
     * opaque and the bars invisible, and at 1 it is the reverse. For example, -0.25 gives the
     * foreground and icons 0.75 and the bars 0.25.
     */
    public final void setSideProgress(float progress) {
        float amount = Math.abs(progress);
        this.foregroundView.setAlpha(1.0F - amount);
        this.iconLeft.setAlpha(1.0F - amount);
        this.iconRight.setAlpha(1.0F - amount);
        this.barLeft.setAlpha(amount);
        this.barRight.setAlpha(amount);

        // some devices need an explicit redraw after the alpha change
        if (AppInitializer.needsInvalidate) {
            invalidate();
        }
    }

    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
