/*
 * Sizes the cards once the list has been measured and only then attaches the adapter. As a
 * one-shot listener it unregisters itself on its first useful run, and it does nothing while
 * cardList is null or the activity is finishing.
 */
package com.lanvavik.battery;

import android.view.ViewTreeObserver;

final class ChargingActivity$2 implements ViewTreeObserver.OnGlobalLayoutListener {
    final ChargingActivity $this;

    ChargingActivity$2(ChargingActivity activity) {
        $this = activity;
    }

    @Override
    public void onGlobalLayout() {
        if (null != $this.cardList && !$this.isFinishing()) {
            $this.cardList.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            final int layoutHeight = $this.cardList.getMeasuredHeight();
            int cardHeight = $this.getResources().getDimensionPixelOffset(R.dimen.battery_card_height);
            // Card height is capped at the list height; e.g. a 300px dimension in a 250px list
            // gives 250.
            $this.cardSizing = new ChargeCardLayout($this.cardList.getContext(), $this.cardList.getMeasuredWidth(), Math.min(cardHeight, layoutHeight));
            $this.cardAdapter.layout = $this.cardSizing;
            $this.cardList.setAdapter($this.cardAdapter);
        }
    }
}
