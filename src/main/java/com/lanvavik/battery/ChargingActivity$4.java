/*
 * Answers SwipeBackLayout's isPointOnCard by mapping the point into the card list and asking the
 * swipe callbacks from ChargingActivity$3 about the child under it.
 */
package com.lanvavik.battery;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvavik.battery.view.SwipeBackLayout;
import com.swipe.recycler.touch.SwipeableTouchListener;

final class ChargingActivity$4 implements SwipeBackLayout.SwipeBackListener {
    final ChargingActivity $this;
    /**
     * Buffer reused for getLocationInWindow, so no array is allocated per query.
     */
    private int[] mLocationInScreen;

    ChargingActivity$4(ChargingActivity activity) {
        $this = activity;
        mLocationInScreen = new int[2];
    }

    @Override
    public boolean isPointOnCard(int x, int y) {
        if ($this.swipeBackLayout == null || $this.cardList == null) {
            return false;
        }

        // x and y are treated as window coordinates, and subtracting the list's window origin
        // gives list-local ones; e.g. (200, 900) with the list at (0, 300) becomes (200, 600).
        $this.cardList.getLocationInWindow(mLocationInScreen);
        int localX = (int) (x - mLocationInScreen[0]);
        int localY = (int) (y - mLocationInScreen[1]);

        if (null != $this.touchTracker) {
            SwipeableTouchListener listener = $this.touchTracker;
            View child = listener.recyclerView.findChildViewUnder(localX, localY);
            if (child != null) {
                int position = RecyclerView.c(child);
                if (listener.callbacks != null
                        && listener.callbacks.getSwipeFlags(position) != SwipeableTouchListener.Gesture.NONE) {
                    return true;
                }
            }
        }

        return false;
    }
}
