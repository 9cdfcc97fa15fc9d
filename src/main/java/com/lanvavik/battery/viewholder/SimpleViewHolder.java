/*
 * View holder for static rows; bind() only applies the base translation and alpha reset.
 */
package com.lanvavik.battery.viewholder;

import android.view.View;

import com.lanvavik.battery.model.BaseEstimate;

public final class SimpleViewHolder extends BaseViewHolder {
    public SimpleViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public final void bind(BaseEstimate est) {
        super.bind(est);
    }
}
