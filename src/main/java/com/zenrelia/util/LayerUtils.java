package com.zenrelia.util;

import android.view.View;
import android.view.ViewGroup;

public final class LayerUtils {

    /** Puts each direct child on a hardware layer, or takes it off again. */
    public static void setChildrenLayerEnabled(ViewGroup group, boolean enabled) {
        int layerType = enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            group.getChildAt(i).setLayerType(layerType, null);
        }
    }
}
