/*
 * Wraps the charging screen so it can be dragged away sideways: a horizontal drag away from the
 * drag edge (rightwards for LEFT) moves the content with the finger, and a release past a third
 * of the width finishes the activity; a shorter one puts the content back. A drag that starts on
 * a card (the listener's isPointOnCard, in window coordinates) is left to the card.
 */
package com.lanvavik.battery.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    public enum DragEdge {
        LEFT, RIGHT
    }

    public interface SwipeBackListener {
        boolean isPointOnCard(int x, int y);
    }

    private DragEdge dragEdge = DragEdge.LEFT;
    private SwipeBackListener listener;
    private final int touchSlop;
    private final int[] location = new int[2];
    private float downX;
    private float downY;
    private boolean onCard;
    private boolean dragging;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                getLocationInWindow(location);
                onCard = listener != null
                        && listener.isPointOnCard((int) downX + location[0], (int) downY + location[1]);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = distance(ev);
                if (!onCard && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return !onCard;
            case MotionEvent.ACTION_MOVE:
                if (content != null) {
                    float dx = Math.max(0, distance(ev));
                    content.setTranslationX(dragEdge == DragEdge.LEFT ? dx : -dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (distance(ev) > getWidth() / 3f && getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                } else if (content != null) {
                    content.setTranslationX(0);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (content != null) {
                    content.setTranslationX(0);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * How far the finger has moved away from the drag edge since the press.
     */
    private float distance(MotionEvent ev) {
        float dx = ev.getX() - downX;
        return dragEdge == DragEdge.LEFT ? dx : -dx;
    }
}
