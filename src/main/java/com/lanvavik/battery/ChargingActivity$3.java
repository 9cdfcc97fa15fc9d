/*
 * Holds the swipe rules and release handling for the card list's SwipeableTouchListener.
 * getSwipeFlags allows a swipe only for an in-range position in the attached adapter whose item
 * type is not 0, 5 or -1, and never while touchTracker reports scrolling. ChargingActivity$4
 * reuses it to test touch points.
 */
package com.lanvavik.battery;

import android.view.View;

import com.lanvavik.report.ReportClient;
import com.swipe.recycler.touch.SwipeableTouchListener;

import java.util.List;

final class ChargingActivity$3 implements SwipeableTouchListener.SwipeCallbacks {
    final ChargingActivity $this;

    ChargingActivity$3(ChargingActivity activity) {
        $this = activity;
    }

    @Override
    public int getSwipeFlags(int position) {
        if (position >= 0
                && $this.cardList != null
                && $this.cardList.getAdapter() == $this.cardAdapter
                && $this.cardAdapter != null
                && position < $this.cardAdapter.itemCount()
                && $this.cardAdapter.itemType(position) != 0
                && $this.cardAdapter.itemType(position) != 5
                && $this.cardAdapter.itemType(position) != -1
                && !$this.touchTracker.isScrolling) {
            return SwipeableTouchListener.Gesture.SWIPE;
        }
        return SwipeableTouchListener.Gesture.NONE;
    }

    @Override
    public void onItemsReleased(List<SwipeableTouchListener.SwipedItem> ids) {
        for (SwipeableTouchListener.SwipedItem id : ids) {
            // Released positions outside 0 to itemCount-1 are skipped.
            if (id.position >= $this.cardAdapter.itemCount() || id.position < 0) {
                continue;
            }

            boolean adClicked = ($this.cardAdapter != null && $this.cardAdapter.itemType(id.position) == 1);
            if (adClicked) {
                // A click on a type-1 card is logged and forwarded to the child carrying that
                // fixed tag, or to the whole item view when no such child exists; other gestures
                // are only logged.
                if (SwipeableTouchListener.Gesture.CLICK == id.gesture) {
                    View itemView = id.view;
                    ReportClient.log(2361);

                    View buttonView = itemView.findViewWithTag("0987654321");
                    if (null != buttonView) {
                        itemView = buttonView;
                    }
                    itemView.callOnClick();
                } else {
                    ReportClient.log(2362);
                }
            }

            // Every released card is removed, whether it was clicked or swiped.
            if ($this.cardAdapter != null) {
                $this.cardAdapter.removeItem(id.position);
            }
        }
    }
}
