/*
 * Builds the charge-screen card in code: a title line and three AvailableItemView rows stacked in
 * a vertical LinearLayout, wrapped in an inflated CardView, then in an inflated item container.
 * ChargeScreenViewHolder writes the charge field and calls refresh(). refresh() resets icons and
 * titles and, when charge is set, fills the three rows and the title from it. The CardView gets
 * android.R.id.custom so BaseViewHolder.bind() resets its translation and alpha.
 */
package com.lanvavik.battery.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavik.battery.R;
import com.lanvavik.battery.model.LevelRangeEstimate;
import com.lanvavik.util.AppUtils;

public final class LockerCardView {
    public ViewGroup rootView;

    private Context context;

    private AvailableItemView cellphoneItem;
    private AvailableItemView wifiItem;
    private AvailableItemView videoItem;
    private TextView titleView;

    private LinearLayout container;
    private LinearLayout.LayoutParams itemParams;

    /**
     * Package-private; stays null until ChargeScreenViewHolder assigns it, so the refresh() in the
     * constructor only sets icons and titles.
     */
    LevelRangeEstimate charge;

    private Toast toast = null;

    public LockerCardView(Context context) {
        this.context = context;

        container = new LinearLayout(this.context);
        container.setOrientation(LinearLayout.VERTICAL);
        final int padding = com.lanvavik.fw.util.DensityUtils.dpToPx(this.context, 8);
        container.setPadding(padding, 0, padding, 0);

        // 设置标题
        TextView tv = new TextView(this.context);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, com.lanvavik.fw.util.DensityUtils.dpToPx(this.context, 14));
        tv.setTextColor(0x88444444);
        tv.setPadding(com.lanvavik.fw.util.DensityUtils.dpToPx(this.context, 16), 0, 0, 0);
        titleView = tv;
        // The title line is 48 dp high; the three rows added after it are 56 dp each.
        itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, com.lanvavik.fw.util.DensityUtils
                .dpToPx(this.context, 48));
        container.addView(titleView, itemParams);

        cellphoneItem = new AvailableItemView(this.context);
        wifiItem = new AvailableItemView(this.context);
        videoItem = new AvailableItemView(this.context);
        final int height = com.lanvavik.fw.util.DensityUtils.dpToPx(this.context, 56);
        itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        // One params object is reused for all three rows, giving each the same width and height.
        container.addView(cellphoneItem.rootView, itemParams);
        container.addView(wifiItem.rootView, itemParams);
        container.addView(videoItem.rootView, itemParams);

        CardView cardView = (CardView) View.inflate(this.context, R.layout
                .charge_screen_lock_available_root, null);
        cardView.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Gives the card the id BaseViewHolder.bind() looks up.
        cardView.setId(android.R.id.custom);

        rootView = (ViewGroup) View.inflate(this.context, R.layout.battery_locker_item_container, null);
        rootView.addView(cardView);
        refresh();
    }

    final void refresh() {
        final Resources resources = context.getResources();
        cellphoneItem.setIcon(resources.getDrawable(R.drawable.cellphone));
        wifiItem.setIcon(resources.getDrawable(R.drawable.wifi));
        videoItem.setIcon(resources.getDrawable(R.drawable.video));

        cellphoneItem.setTitle(resources.getString(R.string.charge_screen_lock_available_cellphone));
        wifiItem.setTitle(resources.getString(R.string.charge_screen_lock_available_wifi));
        videoItem.setTitle(resources.getString(R.string.charge_screen_lock_available_movie));

        if (charge != null) {
            // Each row passes its raw value to setRemainingTime(), which formats it as hours and
            // minutes: the cellphone row uses startLevel, the wifi row endLevel and the video row
            // minMs.
            cellphoneItem.setRemainingTime(charge.startLevel);
            wifiItem.setRemainingTime(charge.endLevel);
            videoItem.setRemainingTime(charge.minMs);
            int[] times = AppUtils.toHoursMinutes(charge.maxMs);
            final String hourUnit = context.getResources().getString(R.string.battery_time_countdown_h);
            final String minuteUnit = context.getResources().getString(R.string.battery_time_countdown_m);
            final StringBuilder sb = new StringBuilder();
            // Minutes are raised to at least 1, even when hours are present: {0, 0} becomes
            // "1"+minuteUnit and {2, 0} becomes "2"+hourUnit+" 1"+minuteUnit.
            if (times[1] <= 0) {
                times[1] = 1;
            }
            if (times[0] > 0) {
                sb.append(times[0]).append(hourUnit).append(" ").append(times[1]).append(minuteUnit);
            } else {
                sb.append(times[1]).append(minuteUnit);
            }
            // The formatted duration fills the argument of the charge_screen_lock_available_time
            // string.
            final String remaining = context.getResources().getString(R.string
                    .charge_screen_lock_available_time, sb.toString());
            titleView.setText(remaining);
        }
    }
}
