/*
 * Passes a LevelRangeEstimate to an external LockerCardView and asks it to redraw. The binder
 * field starts null and must be assigned by the creator; until then bind() only performs the base
 * reset.
 */
package com.lanvavik.battery.viewholder;

import android.view.View;

import com.lanvavik.battery.model.BaseEstimate;
import com.lanvavik.battery.model.LevelRangeEstimate;

public final class ChargeScreenViewHolder extends BaseViewHolder {
    public LockerCardView binder;

    public ChargeScreenViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public final void bind(BaseEstimate est) {
        super.bind(est);
        // Other estimate types are ignored, and the card keeps its last values.
        if (est instanceof LevelRangeEstimate && binder != null) {
            binder.charge = (LevelRangeEstimate) est;
            binder.refresh();
        }
    }
}
