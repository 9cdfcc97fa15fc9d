/*
 * The views of one ad card, found through an AdTargeting, that an adapter binds its ad to.
 */
package com.pribetix.stark.nativeads;

import android.view.View;
import android.view.ViewGroup;

public final class NativeViewHolder {
    public View rootView;
    public View headlineView;
    public View bodyView;
    public View callToActionView;
    public View iconView;
    public View imageView;
    public ViewGroup containerView;

    static NativeViewHolder fromTargeting(View view, AdTargeting targeting) {
        NativeViewHolder holder = new NativeViewHolder();
        holder.rootView = view;
        holder.headlineView = view.findViewById(targeting.titleId);
        holder.bodyView = view.findViewById(targeting.textId);
        holder.callToActionView = view.findViewById(targeting.callToActionId);
        holder.iconView = view.findViewById(targeting.iconImageId);
        holder.imageView = view.findViewById(targeting.mainImageId);
        holder.containerView = view.findViewById(targeting.adChoiceId);
        return holder;
    }
}
