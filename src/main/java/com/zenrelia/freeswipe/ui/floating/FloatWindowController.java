/*
 * Connects a FloatWindowManager to a TouchPointView. State changes from the manager hide, reattach
 * or expand the touch point, and the view's two direction gestures are forwarded to the manager's
 * restore call. The public touchPointView and floatWindowManager fields are assigned from outside.
 * touchPointView is dereferenced without a null check, so it must be set before show or
 * onStateChanged runs. lastState remembers the previous state so that state 0 can behave
 * differently when it follows state 3.
 */
package com.zenrelia.freeswipe.ui.floating;

import android.content.Context;
import android.graphics.Rect;
import android.telephony.TelephonyManager;

import com.zenrelia.freeswipe.ui.core.FloatWindowManager;
import com.zenrelia.freeswipe.ui.view.touchpoint.TouchPointView;
import com.zenrelia.freeswipe.util.Prefs;

public final class FloatWindowController implements FloatWindowManager.StateListener, TouchPointView.TouchPointListener {
    public Context context;
    public TouchPointView touchPointView = null;
    public FloatWindowManager floatWindowManager;
    /**
     * Starts at 0 and is written at the end of every onStateChanged call.
     */
    private int lastState;
    public TelephonyManager telephonyManager = null;
    public boolean shown;
    public long openTime = 0L;

    public FloatWindowController(Context context) {
        this.context = context;
    }

    /**
     * Does nothing if the view is already attached. With expand set, it moves the view half its
     * width past the nearer side. For example, with a drag width of 1000 and curX 700 it goes to
     * dragRect.right plus half the view width. Exceptions are swallowed, so if addView fails,
     * attached stays false and a later call tries again.
     */
    public final void show(boolean expand) {
        TouchPointView touchPointView = this.touchPointView;
        if (!touchPointView.attached) {
            try {
                touchPointView.windowManager.addView(touchPointView, touchPointView.layoutParams);
                touchPointView.attached = true;
                if (expand) {
                    Rect dragRect = touchPointView.getDragRect();
                    touchPointView.moveTo(touchPointView.getCurX() > dragRect.width() / 2 ? dragRect.right + touchPointView.viewWidth / 2 : -touchPointView.viewWidth / 2, touchPointView.getNearestPositionY(), true);
                    touchPointView.setDragStatus(TouchPointView.DRAG_STATUS_MOVE);
                    touchPointView.animateFunctionIcons(true);
                    touchPointView.barView.setSideProgress(0.0f);
                    return;
                }
                touchPointView.snapToEdge();
            } catch (Exception ignored) {

            }
        }
    }

    public final void collapse() {
        // Only acts while the manager is showing. Otherwise the call is a no-op.
        if (floatWindowManager != null && floatWindowManager.isShowing()) {
            floatWindowManager.updateLayout(true);
        }
    }
    @Override
    public final void onStateChanged(FloatWindowManager manager, int state) {
        switch (state) {
            case 2:
                this.touchPointView.hideView();
                this.openTime = System.currentTimeMillis();
                // The open time is stored in memory and in preferences, so it survives the
                // process.
                Prefs.putLong(this.context, "sp_key_float_window_open_time", this.openTime);
                break;
            case 0:
                // After state 3 the view was already attached and expanded by show(true), so the
                // reattach and edge snap that show(false) does are skipped.
                if(this.lastState != 3) {
                    show(false);
                }
                this.touchPointView.animateHideToEdge();
                break;
            case 3:
                show(true);
                break;
            default:
                break;
        }

        // Updated after the switch, so the case 0 check sees the state from before this call.
        this.lastState = state;
    }

    @Override
    public final boolean onDirectionOneTriggered(boolean onLeft, int touchY) {
        if (this.floatWindowManager != null) {
            int launchMode;
            if(onLeft) {
                launchMode = 60161;
            } else {
                launchMode = 60162;
            }
            return this.floatWindowManager.restore(launchMode, touchY);
        }
        return false;
    }

    @Override
    public final boolean onDirectionTwoTriggered(boolean onLeft, int touchY) {
        if (this.floatWindowManager != null) {
            int launchMode;
            if(onLeft) {
                launchMode = 60161;
            } else {
                launchMode = 60162;
            }
            return this.floatWindowManager.restore(launchMode, touchY);
        }
        return false;
    }

}
