/*
 * The battery card of the charging screen: three charging tiers side by side (fast up to 80%,
 * continuous from 80% to 100%, trickle once full), each a label over a bar. firstBar spans 0-80,
 * secondBar 80-100 and thirdBar the trickle stage. BatteryProgressViewHolder fills the bars and
 * highlights the tier that is charging; lastLevel keeps the last level it drew.
 */
package com.lanvavik.battery.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvavik.battery.R;
import com.lanvavik.fw.util.DensityUtils;

public final class BatteryStatusView extends LinearLayout {
    public final TextView lowTierView;
    public final TextView highTierView;
    public final TextView fullTierView;
    public final ProgressBar firstBar;
    public final ProgressBar secondBar;
    public final ProgressBar thirdBar;
    public final int highlightColor;
    /**
     * The charging level drawn last; a lower one makes the holder reset the view first.
     */
    public int lastLevel;

    public BatteryStatusView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.battery_status_layout_min_height)));
        int padding = DensityUtils.dpToPx(context, 16);
        setPadding(padding, padding, padding, padding);
        highlightColor = context.getResources().getColor(R.color.battery_status_tier_highlight);
        lowTierView = addTier(R.string.battery_status_tier_fast);
        firstBar = addBar(80);
        highTierView = addTier(R.string.battery_status_tier_continuous);
        secondBar = addBar(20);
        fullTierView = addTier(R.string.battery_status_tier_trickle);
        thirdBar = addBar(20);
    }

    private TextView addTier(int labelId) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        TextView label = new TextView(getContext());
        label.setText(labelId);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        int padding = DensityUtils.dpToPx(getContext(), 6);
        label.setPadding(0, padding, 0, padding);
        column.addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        params.gravity = Gravity.CENTER_VERTICAL;
        int margin = DensityUtils.dpToPx(getContext(), 4);
        params.setMargins(margin, 0, margin, 0);
        addView(column, params);
        return label;
    }

    private ProgressBar addBar(int max) {
        ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(max);
        LinearLayout column = (LinearLayout) getChildAt(getChildCount() - 1);
        column.addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getContext(), 6)));
        return bar;
    }

    /**
     * Empties the bars and clears every highlight.
     */
    public void reset() {
        firstBar.setProgress(0);
        secondBar.setProgress(0);
        lowTierView.setBackgroundColor(Color.TRANSPARENT);
        highTierView.setBackgroundColor(Color.TRANSPARENT);
        setFull(false);
        lastLevel = 0;
    }

    /**
     * Full fills the trickle bar and highlights its tier; not full empties and clears it.
     */
    public void setFull(boolean full) {
        thirdBar.setProgress(full ? thirdBar.getMax() : 0);
        fullTierView.setBackgroundColor(full ? highlightColor : Color.TRANSPARENT);
    }

    /**
     * Called when the adapter drops this view: stops any animation still running on it.
     */
    public void release() {
        animate().cancel();
        clearAnimation();
    }
}
