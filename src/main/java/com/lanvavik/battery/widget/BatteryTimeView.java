/*
 * The remaining-time line of the charging screen: the battery level in large type and, beside it,
 * the time left to a full charge (or the charge left) in hours and minutes. update reads a
 * BatteryLevelEstimate, whose lastChangeMs carries the estimated time to full while charging.
 */
package com.lanvavik.battery.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavik.battery.R;
import com.lanvavik.battery.model.BatteryLevelEstimate;
import com.lanvavik.util.AppUtils;

public final class BatteryTimeView extends LinearLayout {
    public final TextView levelView;
    public final TextView timeView;

    public BatteryTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        levelView = new TextView(context);
        levelView.setTextColor(Color.WHITE);
        levelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        addView(levelView);
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        timeView.setPadding((int) (12 * getResources().getDisplayMetrics().density), 0, 0, 0);
        addView(timeView);
    }

    /**
     * Shows the level and, by status, "charged", the time to full or the plain level; null
     * changes nothing.
     */
    public void update(BatteryLevelEstimate estimate) {
        if (estimate == null) {
            return;
        }
        levelView.setText(getResources().getString(R.string.battery_time_level, estimate.level));
        if (estimate.status == BatteryManager.BATTERY_STATUS_FULL || estimate.level >= 100) {
            timeView.setText(R.string.battery_time_charged);
        } else if (estimate.isCharging()) {
            showEstimate(true, estimate.lastChangeMs);
        } else {
            timeView.setText(null);
        }
    }

    /**
     * Back to "estimating" until the next estimate arrives.
     */
    public void reset() {
        timeView.setText(R.string.battery_time_estimating);
    }

    /**
     * Shows timeMs as the time to full (charging) or the time left; a time not above 0 is not
     * known yet.
     */
    public void showEstimate(boolean charging, long timeMs) {
        if (timeMs <= 0) {
            reset();
            return;
        }
        int[] time = AppUtils.toHoursMinutes(timeMs);
        String minutes = time[1] + getResources().getString(R.string.battery_time_countdown_m);
        String text = time[0] > 0
                ? time[0] + getResources().getString(R.string.battery_time_countdown_h) + " " + minutes
                : minutes;
        timeView.setText(getResources().getString(
                charging ? R.string.battery_time_full_in : R.string.battery_time_left, text));
    }
}
