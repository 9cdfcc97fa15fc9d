/*
 * Draws a toggle cell that shows the item's icon and title and dims both when a ToggleItem is off.
 * The layout is inflated in the constructor, while setupView only sets the background.
 * onItemChanged refreshes the icon and label, then applies the checked state through setLight.
 */
package com.zenrelia.freeswipe.ui.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.core.model.item.ItemInfo;
import com.zenrelia.freeswipe.core.model.item.ToggleItem;

public final class SwitcherCellView extends AbsCellView {

    /**
     * Starts true to match the undimmed initial state, so a first setLight(true) does nothing.
     */
    private boolean light = true;
    private ImageView icon;
    private TextView label;

    public SwitcherCellView(Context context) {
        super(context);
        inflate(context, R.layout.switcher_view, this);
        icon = findViewById(R.id.switcher_icon);
        label = findViewById(R.id.switcher_label);
    }

    @Override protected void setupView(Context context) {
        setBackgroundResource(R.drawable.selector_cell_bg);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override public void onItemChanged(ItemInfo itemInfo, int pageIndex) {
        super.onItemChanged(itemInfo, pageIndex);
        icon.setImageDrawable(itemInfo.getIcon());
        label.setText(itemInfo.getTitle());

        if(itemInfo instanceof ToggleItem) {
            ToggleItem toggleItem = (ToggleItem) itemInfo;
            // A null checked value counts as off.
            final boolean checked = toggleItem.checked == null ? false : toggleItem.checked.booleanValue();
            setLight(checked);
        }
    }

    /**
     * Acts only on a change. When on, the icon alpha is 255 and the label is opaque white. When
     * off, both drop to about 40 percent opacity: 102 of 255 for the icon, and alpha 0x66 for the
     * label. The alpha is the image view's, so a new icon drawable shows with it too.
     */
    public void setLight(boolean light) {
        if(this.light != light) {
            this.light = light;
            if(this.light) {
                icon.setImageAlpha(255);
                label.setTextColor(0xFFFFFFFF);
            } else {
                icon.setImageAlpha(102);
                label.setTextColor(0x66FFFFFF);
            }
        }
    }

    @Override public final void onTitleChanged(ItemInfo itemInfo, int pageIndex) {
        super.onTitleChanged(itemInfo, pageIndex);
        label.setText(itemInfo.getTitle());
    }
}
