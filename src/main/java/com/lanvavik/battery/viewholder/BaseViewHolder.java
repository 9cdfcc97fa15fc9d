/*
 * Common base for the battery list's view holders. bind() undoes translation and alpha left on the
 * item view and its android.R.id.custom child, so subclasses call super.bind() before filling
 * content.
 */
package com.lanvavik.battery.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvavik.battery.model.BaseEstimate;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(BaseEstimate est) {
        itemView.setTranslationX(0);
        itemView.setAlpha(1F);
        // Optional child; holders whose layout lacks this id only get the itemView reset.
        final View target = itemView.findViewById(android.R.id.custom);
        if (target != null) {
            target.setTranslationX(0);
            target.setAlpha(1F);
        }
    }

    /**
     * Empty hook; subclasses that hold resources override it.
     */
    public void onRecycled() {

    }
}
