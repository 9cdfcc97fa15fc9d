/*
 * The card for kind 2 in ChargeCardAdapter: a plain row with the booster hint. No model of that
 * kind is made yet, so the adapter builds it only when such a card is listed.
 */
package com.lanvavik.battery.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.lanvavik.battery.R;
import com.lanvavik.fw.util.DensityUtils;

public final class BatteryBoosterView extends TextView {
    public BatteryBoosterView(Context context) {
        super(context);
        setText(R.string.battery_booster_hint);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = DensityUtils.dpToPx(context, 16);
        setPadding(padding, padding, padding, padding);
    }
}
