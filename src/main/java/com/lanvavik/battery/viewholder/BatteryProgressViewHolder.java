/*
 * Draws battery charge state on a BatteryStatusView item. bind() reads a BatteryLevelEstimate's
 * status and level and shows, resets or fills the view's bars and tier highlights. It asks
 * BatteryWidgetUtils to refresh when a charging level is drawn. The view's lastLevel field carries
 * the previous charging level between binds, so a drop triggers a reset.
 */
package com.lanvavik.battery.viewholder;

import android.os.BatteryManager;
import android.view.View;

import com.lanvavik.battery.model.BaseEstimate;
import com.lanvavik.battery.model.BatteryLevelEstimate;
import com.lanvavik.battery.widget.BatteryStatusView;
import com.lanvavik.battery.widget.BatteryWidgetUtils;

public final class BatteryProgressViewHolder extends BaseViewHolder {

    public BatteryProgressViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public final void bind(BaseEstimate est) {
        super.bind(est);
        // Other item views get only the base reset.
        if (itemView instanceof BatteryStatusView) {
            BatteryStatusView target = (BatteryStatusView) itemView;
            // The cast is unchecked: another estimate type throws ClassCastException, while null
            // passes the cast and is skipped below.
            BatteryLevelEstimate e = (BatteryLevelEstimate) est;
            if (e != null) {
                switch (e.status) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        target.reset();
                        target.setVisibility(View.VISIBLE);
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        target.setVisibility(View.VISIBLE);
                        // A level lower than the last one drawn resets the view before the new
                        // level is drawn.
                        if (target.lastLevel > e.level) {
                            target.reset();
                        }
                        if (e.level >= 100) {
                            target.setFull(true);
                        } else if (e.level > 80) {
                            target.highTierView.setBackgroundColor(target.highlightColor);
                            target.firstBar.setProgress(target.firstBar.getMax());
                            target.secondBar.setProgress(20 - (100 - e.level));
                            target.thirdBar.setProgress(0);
                            BatteryWidgetUtils.refresh(target.getContext());
                        } else if (e.level > 0) {
                            target.lowTierView.setBackgroundColor(target.highlightColor);
                            target.firstBar.setProgress(e.level);
                            BatteryWidgetUtils.refresh(target.getContext());
                        }
                        // Only the charging case records lastLevel.
                        target.lastLevel = e.level;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        target.firstBar.setProgress(target.firstBar.getMax());
                        target.secondBar.setProgress(target.secondBar.getMax());
                        target.setVisibility(View.VISIBLE);
                        target.setFull(true);
                        break;
                    // Hidden whenever the device is not charging.
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        target.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
