/*
 * Stacks several AbsCellView layers in one cell and draws only the layer whose cellIndex equals
 * visibleLayer. A signed swipe progress becomes a Y-axis rotation, and the visible layer is
 * swapped at the half-way point. setCellViews installs the layers: it keeps each layer's own click
 * listener and routes every click through the flipper, which forwards it to the listener of
 * whichever layer is visible. pendingLayer holds the layer the flip started from, so
 * markPendingLayer is meant to be called before progress updates begin.
 */
package com.zenrelia.freeswipe.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.zenrelia.util.LayerUtils;

import java.util.ArrayList;
import java.util.List;

public class CellViewFlipper extends AbsCellView {
    /**
     * A layer's position in this list equals its cellIndex; visibleLayer, pendingLayer and
     * clickListeners all index into it.
     */
    public List<AbsCellView> cellViews = new ArrayList<AbsCellView>();
    int visibleLayer;
    int pendingLayer;
    /**
     * Each layer's listener from before setCellViews replaced it with this flipper, kept in the
     * same order as cellViews.
     */
    private List<OnClickListener> clickListeners = new ArrayList<OnClickListener>();

    public CellViewFlipper(Context context) {
        super(context);
    }

    public CellViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellViewFlipper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void setupView(Context context) {
        setOnClickListener(this);
    }

    public void setVisibleLayer(int index) {
        // Redraws only on a real change; drawChild reads visibleLayer, so invalidate is what makes
        // the new layer appear.
        if (visibleLayer != index) {
            visibleLayer = index;
            invalidate();
        }
    }

    public int getVisibleLayer() {
        return visibleLayer;
    }

    public final AbsCellView getCellView(int idx) {
        return cellViews.get(idx);
    }

    public void setCellViews(List<? extends AbsCellView> views) {
        View child;

        cellViews.clear();
        cellViews.addAll(views);
        clickListeners.clear();
        int idx = 0;
        for (AbsCellView v : views) {
            child = v;
            // MATCH_PARENT in both directions, so every layer fills the flipper and the
            // layers overlap exactly.
            addView(child, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            v.cellIndex = idx;
            // The layer's original listener must be read before the next line overwrites it;
            // onClick later calls it with the visible layer.
            clickListeners.add(v.getOnClickListener());
            v.setOnClickListener(this);
            idx++;
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Hidden layers are skipped entirely, so only one layer is ever drawn.
        int idx = ((AbsCellView) child).cellIndex;
        if (idx != visibleLayer) {
            return false;
        } else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }

    @Override
    public void onClick(View v) {
        // Whichever layer was tapped, the click goes to the visible layer's saved listener, with
        // that layer passed as the view.
        clickListeners.get(visibleLayer).onClick(cellViews.get(visibleLayer));
    }

    public final void markPendingLayer() {
        pendingLayer = visibleLayer;
    }

    public final void resetPendingLayer() {
        pendingLayer = visibleLayer;
    }

    /**
     * value runs from -1 to 1. Past the half-way point the visible layer moves one step from
     * pendingLayer, wrapping by modulo: with 3 layers and pendingLayer 0, value -0.6 shows layer 1
     * and value 0.6 shows layer 2. The rotation reaches ±90 at half-way and returns to 0, so the
     * swap happens edge-on: 0.3 gives 54, 0.6 gives -72, -0.6 gives 72. At least one layer is
     * needed, or the modulo divides by zero.
     */
    public void setFlipProgress(float value) {
        int size = cellViews.size();

        // Stays 0 when value is exactly 0, and that case also leaves visibleLayer unchanged.
        float flipValue = 0;
        int idx = visibleLayer;

        if (value < 0) {
            if (value < -0.5f) {
                visibleLayer = (pendingLayer + 1) % size;
            } else {
                visibleLayer = pendingLayer;
            }

            if (value > -0.5f) {
                flipValue = 180f * value;
            } else {
                flipValue = 180f * (1f + value);
            }
        } else if (value > 0) {
            if (value > 0.5f) {
                visibleLayer = (pendingLayer - 1 + size) % size;
            } else {
                visibleLayer = pendingLayer;
            }
            if (value < 0.5f) {
                flipValue = 180f * value;
            } else {
                flipValue = -180f * (1f - value);
            }
        }

        // A layer change needs a redraw so that drawChild picks up the new child.
        if (visibleLayer != idx) {
            invalidate();
        }

        setRotationY(flipValue);
        // Without hardware acceleration the rotation change is redrawn explicitly.
        if (!isHardwareAccelerated()) {
            invalidate();
        }
    }

    @Override
    public final void reset() {
        // Each layer is reset before the flipper's own reset; then the layer and listener lists
        // are emptied.
        for (int i = 0; i < cellViews.size(); i++) {
            AbsCellView v = cellViews.get(i);
            v.reset();
        }
        super.reset();
        clickListeners.clear();
        cellViews.clear();
    }

    public void setChildrenLayerEnabled(boolean enable) {
        LayerUtils.setChildrenLayerEnabled(this, enable);
    }
}
