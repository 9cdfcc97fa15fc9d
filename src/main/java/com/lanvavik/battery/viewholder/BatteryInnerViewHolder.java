/*
 * Holds a static row whose inner battery_holder_inner view is sized once at construction; bind()
 * only applies the base reset.
 */
package com.lanvavik.battery.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.lanvavik.battery.ChargeCardLayout;
import com.lanvavik.battery.R;
import com.lanvavik.battery.model.BaseEstimate;

public final class BatteryInnerViewHolder extends BaseViewHolder {
    public BatteryInnerViewHolder(View itemView, ChargeCardLayout layoutConfig) {
        super(itemView);
        // The view must exist and already have layout params; its height becomes
        // layoutConfig.topOffset.
        final View view = itemView.findViewById(R.id.battery_holder_inner);
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = layoutConfig.topOffset;
        view.setLayoutParams(params);
    }

    @Override
    public final void bind(BaseEstimate est) {
        super.bind(est);

    }
}
