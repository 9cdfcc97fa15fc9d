/*
 * Builds one row of the locker card in code: a 56 dp icon column, a text area with a left title
 * and a right-aligned time, and a 1 px divider under the text. After its first layout, the root
 * RelativeLayout drops layout requests unless the shared measuring flag is true. setTitle() clears
 * the flag while changing text, so that update triggers no new layout pass, and then sets it back
 * to true; setRemainingTime() keeps its layout request, as the wrap-content time label must fit its
 * new text. The package-private rootView lets LockerCardView add the row to its container.
 */
package com.lanvavik.battery.viewholder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavik.battery.R;
import com.lanvavik.util.AppUtils;

public final class AvailableItemView {
    RelativeLayout rootView;

    private Context context;

    private RelativeLayout.LayoutParams params;
    private ImageView iconView;
    private TextView titleView;
    private TextView timeView;
    private String hourUnit;
    private String minuteUnit;

    /**
     * Starts false, but before the first layout every request passes anyway; after the first
     * setter call it stays true until the next setter runs.
     */
    boolean measuring = false;

    public AvailableItemView(Context context) {
        this.context = context;
        // 拦截重新布局
        rootView = new RelativeLayout(this.context) {
            // Set by the first onLayout and never reset for the life of this row.
            boolean laidOut = false;

            @Override
            public void requestLayout() {
                // Before the first layout all requests pass, so the initial measure happens;
                // afterwards only requests made while measuring is true go through.
                if (!laidOut || measuring) {
                    super.requestLayout();
                }
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                laidOut = true;
            }
        };

        // The 16 dp padding is on the right only; the icon column sits flush at the left edge.
        final int padding = com.lanvavik.fw.util.DensityUtils.dpToPx(context, 16);
        final int itemHeight = context.getResources().getDimensionPixelSize(R.dimen
                .system_app_item_height);
        rootView.setPadding(0, 0, padding, 0);
        // AbsListView params with the item height dimension; a parent that adds rootView with its
        // own params replaces these.
        rootView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));

        RelativeLayout iconLayout = new RelativeLayout(this.context);
        iconLayout.setId(R.id.preload_icon);
        params = new RelativeLayout.LayoutParams(com.lanvavik.fw.util.DensityUtils.dpToPx(this.context, 56),
                com.lanvavik.fw.util.DensityUtils.dpToPx(this.context, 56));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rootView.addView(iconLayout, params);

        iconView = new ImageView(this.context);
        // SRC_IN tints every drawable given to setIcon() with the same grey, keeping only its
        // shape.
        iconView.setColorFilter(context.getResources().getColor(R.color
                .charge_screen_lock_icon_grey), PorterDuff.Mode.SRC_IN);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Placeholder image until setIcon() supplies the real drawable.
        iconView.setImageResource(R.drawable.ad_choice);
        params = new RelativeLayout.LayoutParams(com.lanvavik.fw.util.DensityUtils.dpToPx(this.context, 24),
                com.lanvavik.fw.util.DensityUtils.dpToPx(this.context, 24));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconLayout.addView(iconView, params);

        View horizontal = new View(this.context);
        horizontal.setId(R.id.charge_screen_lock_avaliabletime_horizontal);
        horizontal.setBackgroundColor(0x19000000);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The divider starts right of the icon column, so it never runs under the icon.
        params.addRule(RelativeLayout.RIGHT_OF, iconLayout.getId());
        rootView.addView(horizontal, params);

        RelativeLayout others = new RelativeLayout(this.context);
        others.setId(R.id.charge_screen_lock_textlayout);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                .MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, iconLayout.getId());
        // The text area fills the space right of the icon and above the divider; both rules rely
        // on the ids assigned above.
        params.addRule(RelativeLayout.ABOVE, horizontal.getId());
        rootView.addView(others, params);

        titleView = new TextView(this.context);
        titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleView.setTextColor(context.getResources().getColor(R.color.preload_app_item_title));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen
                .system_app_item_main_title));
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        others.addView(titleView, params);

        timeView = new TextView(this.context);
        timeView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        timeView.setTextColor(0xFF2778FF);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen
                .system_app_item_main_title));
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        others.addView(timeView, params);
        hourUnit = context.getResources().getString(R.string.battery_time_countdown_h);
        minuteUnit = context.getResources().getString(R.string.battery_time_countdown_m);
    }

    public final void setIcon(Drawable d) {
        if (iconView != null) {
            iconView.setImageDrawable(d);
        }
    }

    public final void setTitle(CharSequence title) {
        if (titleView != null) {
            // Lowering the flag makes the root ignore the layout request setText() raises once the
            // row has been laid out.
            measuring = false;
            titleView.setText(title);
            measuring = true;
        }
    }

    public final void setRemainingTime(long time) {
        if (timeView != null) {
            measuring = true;
            // Index 0 is printed with hourUnit and index 1 with minuteUnit: {2, 5} gives
            // "2"+hourUnit+" 5"+minuteUnit, {0, 45} drops the hours and gives "45"+minuteUnit, and
            // {0, 0} prints "0" with the minute unit.
            int[] times = AppUtils.toHoursMinutes(time);
            StringBuilder sb = new StringBuilder();

            if (times[0] > 0) {
                sb.append(times[0]).append(hourUnit).append(" ").append(times[1]).append(minuteUnit);
            } else {
                sb.append(times[1]).append(minuteUnit);
            }
            timeView.setText(sb.toString());
        }
    }
}
