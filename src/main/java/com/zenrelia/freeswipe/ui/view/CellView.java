/*
 * Shows one grid cell for an ItemInfo. A normal item shows its title text with its icon above it.
 * A placeholder item shows no title and only a background, chosen from its flags and screen index.
 * setupView inflates the layout and finds titleView, so it must have run before refresh. Every
 * item change simply re-runs refresh, so all display state is rebuilt from the current itemInfo
 * each time.
 */
package com.zenrelia.freeswipe.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.core.model.item.ItemInfo;
import com.zenrelia.freeswipe.util.BitUtils;

public class CellView extends AbsCellView {
    /**
     * Found in setupView and null until then, which is why refresh depends on setupView having
     * run.
     */
    private TextView titleView;

    public CellView(Context context) {
        super(context);
    }

    public CellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void setupView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cell_view, this);
        setBackgroundResource(R.drawable.selector_cell_bg);
        titleView = findViewById(R.id.title_view);
    }

    @Override
    public final void onItemChanged(ItemInfo item, int msg) {
        // Ignores which item or message changed and rebuilds everything from the current itemInfo.
        refresh();
    }

    @Override
    protected final void refresh() {
        super.refresh();

        ItemInfo item = itemInfo;
        int itemType = item.getItemType();
        // Type 0, or a flag reported by BitUtils.hasBit4, turns the cell into a title-less
        // placeholder; every other item shows its title and icon.
        if (itemType == 0
                || BitUtils.hasBit4(item.getFlags())) {
            titleView.setVisibility(View.GONE);
            // flag 8: the cell draws no background
            if ((item.getFlags() & 8) != 0) {
                setBackgroundDrawable(null);
            } else {
                // Placeholders without flag 8 pick a background by exact screen index: 256, 512
                // and 768 map to the three special drawables, and any other value, including 0,
                // falls to dummy_cell_bg_1.
                switch (item.getScreenIndex()) {
                    case 1 << 0x08:
                        setBackgroundResource(R.drawable.dummy_cell_bg_delighted_top);
                        break;
                    case 2 << 0x08:
                        setBackgroundResource(R.drawable.dummy_cell_bg_delighted_top_2);
                        break;
                    case 3 << 0x08:
                        setBackgroundResource(R.drawable.dummy_cell_bg_delighted_bottom);
                        break;
                    default:
                        setBackgroundResource(R.drawable.dummy_cell_bg_1);
                        break;
                }
            }
        } else {
            titleView.setVisibility(View.VISIBLE);
            // The pressed-state selector is set again here because an earlier placeholder refresh
            // of the same cell may have replaced or cleared the background.
            setBackgroundResource(R.drawable.selector_cell_bg);

            titleView.setText(item.getTitle());
            Drawable iconDrawable = item.getIcon();
            // The icon goes in the top slot, at its own size.
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
        }
    }
}
