/*
 * Builds a grid of cell items from the fixed code table, turns each item into a view inside
 * cellLayout, and drives the flip and enter/exit animations. buildCells decodes each table code
 * into an item. Items can be toggles it creates and stores on SwitcherPanel, entries from
 * CellPresenter's items, placeholders or two-child groups. fillPages then places one view per item
 * at its column and row. createCellView picks the view class by item type and registers every
 * flipper with FlipEffectController, so the flip listener can later update them all from one list.
 * That listener keeps FlipEffectController's flipping, visibleLayer and wallpaper alpha in step
 * with FlipLayout's gestures, and animateVisibility resets these before playing the layout's
 * animator set.
 */
package com.zenrelia.freeswipe.ui.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import com.zenrelia.lib.util.CellArrayUtils;
import com.zenrelia.lib.exception.CellBuildException;
import com.zenrelia.startup.AppInitializer;
import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.model.item.AbstractItem;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.core.model.item.EmptyItem;
import com.zenrelia.freeswipe.core.model.item.GroupItem;
import com.zenrelia.freeswipe.core.model.item.ShortcutItem;
import com.zenrelia.freeswipe.core.model.item.SpecialItem;
import com.zenrelia.freeswipe.core.model.item.ToggleItem;
import com.zenrelia.freeswipe.ui.view.AbsCellView;
import com.zenrelia.freeswipe.ui.view.ActionCellView;
import com.zenrelia.freeswipe.ui.view.AdMobCellView;
import com.zenrelia.freeswipe.ui.view.CellLayout;
import com.zenrelia.freeswipe.ui.view.CellLayoutAnimator;
import com.zenrelia.freeswipe.ui.view.CellView;
import com.zenrelia.freeswipe.ui.view.CellViewFlipper;
import com.zenrelia.freeswipe.ui.view.CleanerCellView;
import com.zenrelia.freeswipe.ui.view.FlipLayout;
import com.zenrelia.freeswipe.ui.view.FlipperLayoutInfo;
import com.zenrelia.freeswipe.ui.view.FunctionCellViewFlipper;
import com.zenrelia.freeswipe.ui.view.SwitcherCellView;

import java.util.ArrayList;
import java.util.List;

/**
 * CellLayout,FlipLayout的操作管理器<br>
 * <li>持有CellLayout,FlipLayout的引用并管理这两者的相互操作
 * <li>FlipLayout相关的动画效果,由FlipEffectController实现
 * <li>填充CellLayout的内容
 * <li>为CellLayout子View设置点击事件监听,如:开关单元格的点击由SwitcherPanel处理
 * <li>CellLayout以及相关面板的进入和退出动画
 */
public final class CellPageController {
    /**
     * Collects the three PageVisibilityListener objects built in the constructor: the click
     * presenter, the switcher panel and the flip effect controller.
     */
    List<PageVisibilityListener> controllers = new ArrayList<>();

    /**
     * Grid that receives one child view per built item; fillPages adds them by flat index and
     * positions them by column and row.
     */
    public final CellLayout cellLayout;

    /**
     * Page-flipping container; its flip callbacks go to flipListener and its page count is set to
     * 2 after each fill.
     */
    public final FlipLayout flipLayout;

    /**
     * Passed to both layouts, both presenters and every cell view that createCellView returns.
     */
    private final FloatWindowManager floatWindowManager;

    /**
     * Its items list supplies the entries for cells whose code has minor 32 and position 0, and it
     * handles clicks on AppItem cells with folderIndex 1.
     */
    CellPresenter cellClickListener;

    /** 开关单元格的点击事件监听处理 */
    SwitcherPanel toolClickListener;

    /**
     * Created around wallpaperView and the flip layout's background_view; every CellViewFlipper
     * made by createCellView is registered here so the flip callbacks can reach it.
     */
    public final FlipEffectController flipEffects;

    /**
     * Shared with cellLayout; collects the FunctionCellViewFlipper made for hidden AppItems with
     * folderIndex 0.
     */
    public final FlipperPositioner internalFunctionController;

    /** 每行单元格的类型编码 **/
    public static final int[][] layoutTable = new int[][]{
            new int[]{458752, 458791, 458789, 458790, 458752},

            new int[]{65537, 458772, 458768, 458768, 458768},

            new int[]{458768, 458768, 458768, 458768, 458752},

            new int[]{65538, 458768, 458768, 458768, 458800},

            new int[]{458784, 458784, 458784, 458784, 458752},

            new int[]{65536, 458784, 458784, 458784, 458784},

            new int[]{458784, 458784, 458784, 458784, 458752},

            new int[]{65536, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752},

            new int[]{458752, 458752, 458752, 458752, 458752}
    };

    /**
     * All wiring must finish before buildCells, which reads cellClickListener.items, fills
     * toolClickListener and registers flippers into flipEffects and internalFunctionController.
     */
    public CellPageController(CellLayout cellLayout, FlipLayout flipLayout, View wallpaperView,
            FloatWindowManager floatWindowManager) {
        this.cellLayout = cellLayout;
        this.flipLayout = flipLayout;
        this.floatWindowManager = floatWindowManager;
        this.cellLayout.setFloatWindowManager(floatWindowManager);
        this.flipLayout.setFloatWindowManager(floatWindowManager);

        // background_view is looked up inside the flip layout, so that layout must already hold a
        // view with that id.
        FlipEffectController flipEffectController = new FlipEffectController(wallpaperView,
                flipLayout.findViewById(com.zenrelia.freeswipe.R.id.background_view));
        this.flipEffects = flipEffectController;
        this.flipLayout.setFlipController(flipEffectController);

        this.internalFunctionController = new FlipperPositioner();

        cellLayout.setWallpaperView(wallpaperView);
        cellLayout.setInternalFunctionController(internalFunctionController);

        // flipListener is a field initializer, so it already exists when the constructor body
        // runs.
        flipLayout.setOnFlipListener(flipListener);

        cellClickListener = new CellPresenter(floatWindowManager);
        toolClickListener = new SwitcherPanel(floatWindowManager);

        controllers.add(cellClickListener);
        controllers.add(toolClickListener);
        controllers.add(flipEffectController);
    }

    /**
     * 构建页面数据
     */
    public void buildCells() {
        // All titles and drawables come from this context; the toggles keep the application
        // context instead.
        Context context = cellLayout.getContext();

        // Copies the presenter's items so the remove(0) calls below consume the copy, not the
        // presenter's own list; the order of that list is the order in which cells get filled.
        List<AbstractItem> presenterItems = new ArrayList<AbstractItem>(48);
        List<AbstractItem> switchItems = new ArrayList<AbstractItem>(48);

        presenterItems.addAll(cellClickListener.items);

        // 创建开关单元格项
        SwitcherPanel switcherPanel = toolClickListener;
        switcherPanel.appContext = context.getApplicationContext();
        List<AbstractItem> switchList = new ArrayList<AbstractItem>();
        // Each toggle gets an id from 2 to 12 and a title and icon from resources; the instances
        // are stored on switcherPanel, which later receives clicks on the cells built from them.
        switcherPanel.dataItem = new ToggleItem(2);
        switcherPanel.dataItem.setTitle(context.getString(R.string.switcher_data_notify));
        switcherPanel.wifiItem = new ToggleItem(3);
        switcherPanel.wifiItem.setTitle(context.getString(R.string.switcher_wifi));
        switcherPanel.ringItem = new ToggleItem(4);
        switcherPanel.ringItem.setTitle(context.getString(R.string.switcher_ring_mode));
        switcherPanel.vibrateItem = new ToggleItem(5);
        switcherPanel.vibrateItem.setTitle(context.getString(R.string.switcher_vibrate_mode));
        switcherPanel.wifiApItem = new ToggleItem(6);
        switcherPanel.wifiApItem.setTitle(context.getString(R.string.switcher_wifiap));
        switcherPanel.bluetoothItem = new ToggleItem(7);
        switcherPanel.bluetoothItem.setTitle(context.getString(R.string.switcher_bluetooth));
        switcherPanel.brightnessItem = new ToggleItem(8);
        switcherPanel.brightnessItem.setTitle(context.getString(R.string.switcher_brightness));
        // Only the brightness toggle is marked adjustable.
        switcherPanel.brightnessItem.setAdjustable(true);
        switcherPanel.flashLightItem = new ToggleItem(9);
        switcherPanel.flashLightItem.setTitle(context.getString(R.string.switcher_flash_light));
        switcherPanel.airModeItem = new ToggleItem(10);
        switcherPanel.airModeItem.setTitle(context.getString(R.string.switcher_airmode));
        switcherPanel.rotateItem = new ToggleItem(11);
        switcherPanel.rotateItem.setTitle(context.getString(R.string.switcher_screen_rotate));
        switcherPanel.gpsItem = new ToggleItem(12);
        switcherPanel.gpsItem.setTitle(context.getString(R.string.switcher_gps_mode));
        switcherPanel.dataItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_cellular_on));
        switcherPanel.rotateItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_rotate_on));
        switcherPanel.wifiItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_wifi_on));
        switcherPanel.ringItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_ringtone_on));
        switcherPanel.vibrateItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_vibrate_on));
        switcherPanel.bluetoothItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_bluetooth_on));
        switcherPanel.flashLightItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_torch_on));
        switcherPanel.wifiApItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_wifiap_on));
        switcherPanel.brightnessItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_brightness_on));
        switcherPanel.gpsItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_gps));
        switcherPanel.airModeItem.setIcon(switcherPanel.appContext.getResources().getDrawable(R.drawable.tool_airmode_on));
        // This is the fill order: cells with minor 16 take toggles from the front, so the table's
        // rows 1 to 3 (4, 4 and 3 such cells) place all 11 toggles, gps first and wifi last.
        switchList.add(switcherPanel.gpsItem);
        switchList.add(switcherPanel.airModeItem);
        switchList.add(switcherPanel.brightnessItem);
        switchList.add(switcherPanel.flashLightItem);
        switchList.add(switcherPanel.rotateItem);
        switchList.add(switcherPanel.wifiApItem);
        switchList.add(switcherPanel.vibrateItem);
        switchList.add(switcherPanel.ringItem);
        switchList.add(switcherPanel.bluetoothItem);
        switchList.add(switcherPanel.dataItem);
        switchList.add(switcherPanel.wifiItem);
        switchItems.addAll(switchList);

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Taking the longer side as the height gives the same row count in either orientation.
        int w = Math.min(dm.widthPixels, dm.heightPixels);
        int h = Math.max(dm.widthPixels, dm.heightPixels);
        int itemWidth = CellLayout.cellWidth;
        // Row count fitted to that height, capped at the table's 20 rows; a shorter screen just
        // drops the trailing rows.
        int maxRows = CellLayoutAnimator.calculateCount(CellLayout.cellHeight, h);
        int rowCount = Math.min(CellPageController.layoutTable.length, maxRows);

        // Jagged array with one row per table row and one item per code in that row.
        AbstractItem[][] array = new AbstractItem[rowCount][];

        for (int i = 0; i < rowCount; i++) {
            int columns = CellPageController.layoutTable[i].length;
            array[i] = new AbstractItem[columns];

            for (int j = 0; j < columns; j++) {
                int editedType = CellPageController.layoutTable[i][j];

                // Bits 0x300, 0x100 and 0x200 tag the first, last and second-to-last row and end
                // up in screenIndex below. The first test wins, so with rowCount 2 row 0 gets
                // 0x300 and row 1 gets 0x100.
                if (i == 0) {
                    editedType |= 0x300;
                } else if (i == rowCount - 1) {
                    editedType |= 0x100;
                } else if (i == rowCount - 2) {
                    editedType |= 0x200;
                }

                // A code splits into major (bits above 15), minor (bits 4 to 7), screen index
                // (bits 8 to 11) and position (bits 0 to 3). Example: 458791 in row 0 becomes
                // 458791 | 0x300, giving major 458752, minor 32, screen index 0x300 and position
                // 7.
                int majorType = ~0xffff & editedType;
                int minorType = editedType & 0xf0;
                int screenIndex = editedType & 0xf00;
                int position = editedType & 0xf;

                AbstractItem item = null;
                switch (majorType) {
                    // Codes 65536, 65537 and 65538 in the table's first column land here; only the
                    // major part is passed on, so their position bits do not change which item is
                    // made.
                    case 65536:
                        item = FlipperPositioner
                                .createFunctionItem(majorType);
                        break;
                    // No table entry has this major; it yields an empty item with flag 8 added.
                    case 262144:
                        item = new EmptyItem();
                        item.addFlags(8);
                        break;
                    // Every code with major 458752 becomes a GroupItem of exactly two children:
                    // the item chosen by the minor code, then either a wallpaper action (position
                    // 4) or an empty item.
                    case 458752: {
                        List<AbstractItem> children = new ArrayList<AbstractItem>(3);
                        switch (minorType) {
                            case 16:
                                // Takes the next toggle; once all 11 are used, further minor-16
                                // cells fall through to an empty item.
                                item = switchItems.size() > 0 ? switchItems.remove(0) : null;
                                break;
                            case 32:
                                switch (position) {
                                    case 0:
                                    {
                                        // Presenter entries fill the minor-32, position-0 cells in
                                        // list order, 12 such cells in rows 4 to 6 counting from
                                        // 0; with fewer entries the rest become empty items.
                                        item = presenterItems.size() > 0 ? presenterItems.remove(0) : null;
                                        break;
                                    }
                                    default:
                                    {
                                        // Other positions make a placeholder AppItem whose
                                        // launchCount holds the position; positions 5, 6 and 7 get
                                        // a fixed icon, any other position gets none.
                                        AppItem appItem = new AppItem();

                                        appItem.launchCount = position;
                                        appItem.setTitle("");

                                        switch (position) {
                                            case 5: {
                                                appItem.setIcon(res.getDrawable(
                                                        com.zenrelia.freeswipe.R.drawable.icon_home));
                                                break;
                                            }
                                            case 6: {
                                                appItem.setIcon(res.getDrawable(
                                                        com.zenrelia.freeswipe.R.drawable.icon_camera));
                                                break;
                                            }
                                            case 7: {
                                                appItem.setIcon(res.getDrawable(
                                                        com.zenrelia.freeswipe.R.drawable.icon_apus_search));
                                                break;
                                            }
                                        }
                                        appItem.setScreenIndex(screenIndex);
                                        item = appItem;
                                        break;
                                    }
                                }
                                break;
                            // Minor 48 (code 458800, last cell of row 3) is a shortcut item titled
                            // from the boost string.
                            case 48:
                                item = new ShortcutItem();
                                item.setTitle(context.getString(com.zenrelia.freeswipe.R.string.boost));
                                item.setIcon(context.getResources().getDrawable(com.zenrelia.freeswipe.R.drawable.icon_boost));
                                break;
                            // Minor 80 has no table entry; it builds a SpecialItem with a fixed
                            // title and a placeholder background.
                            case 80:
                                SpecialItem si = new SpecialItem();
                                si.setTitle("AD");
                                item = si;
                                item.setIcon(context.getResources().getDrawable(com.zenrelia.freeswipe.R.drawable.dummy_cell_bg_1));
                                break;
                        }

                        // Minor 0 (code 458752) and exhausted sources leave item null here, so the
                        // group's first child becomes an empty item.
                        if (item == null) {
                            item = new EmptyItem();
                        }
                        item.setScreenIndex(screenIndex);

                        children.add(item);
                        // Only position 4 (code 458772, second cell of row 1) adds the wallpaper
                        // action as the second child, with launchCount set to that position.
                        if (position == 4) {
                            AppItem ai = new AppItem();
                            ai.setTitle(context.getString(com.zenrelia.freeswipe.R.string.set_as_wall_paper_v3));
                            ai.launchCount = 4;
                            ai.setIcon(res.getDrawable(com.zenrelia.freeswipe.R.drawable.icon_set_wallpaper));
                            ai.setScreenIndex(screenIndex);
                            children.add(ai);
                        } else {
                            EmptyItem ei = new EmptyItem();
                            ei.setScreenIndex(screenIndex);
                            children.add(ei);
                        }

                        // The group replaces the chosen item, so the array holds the group rather
                        // than its children.
                        item = new GroupItem(children);
                        break;
                    }
                    case 131072:
                        item = new EmptyItem();
                        break;
                    default:
                        // Any major not handled above aborts the whole build.
                        throw new CellBuildException("Buggy!");
                }
                // Sets the screen index on the outer item too, so groups, function items and empty
                // items all carry the row tag.
                item.setScreenIndex(screenIndex);

                array[i][j] = item;
            }
        }

        // array is complete here; fillPages turns it into views.
        fillPages(array);
    }

    /**
     * Makes one view per item in row-major order and adds each to cellLayout at its flat index, in
     * place of any old child there, with column and row in its layout params. Flat index 7 with
     * rows of 5 passes row 0 (offset 0 to 5) and stops in row 1, giving column 2, row 1. Indexes
     * that exist only among the old children are removed. An empty array clears all children,
     * and the flip layout always ends with two pages.
     */
    private void fillPages(AbstractItem[][] array) {
        Context context = cellLayout.getContext();
        // The old children's flippers leave with them; createCellView registers the new ones.
        flipEffects.flippers.clear();
        internalFunctionController.flippers.clear();

        int size = CellArrayUtils.countItems(array);
        if (size > 0) {
            int childCount = cellLayout.getChildCount();
            int newChildCount = size;
            // Loops far enough to cover both the new items and any surplus old children.
            int max = Math.max(childCount, newChildCount);

            for (int i = 0; i < max; i++) {
                if (i < size) {
                    AbstractItem item = null;

                    int offset = 0;
                    int itemsInRow;
                    // offset counts the items in earlier rows; the update runs after itemsInRow is
                    // set in the body, and a null row counts as zero.
                    for (int j = 0, count = array.length; j < count; j++, offset += itemsInRow) {
                        AbstractItem[] row = array[j];
                        if (row != null) {
                            itemsInRow = row.length;
                            if (offset + itemsInRow > i) {
                                int x = i - offset;
                                int y = j;
                                CellLayout.LayoutParams lp = new CellLayout.LayoutParams(x, y);
                                item = row[x];

                                AbsCellView abstractCellView = createCellView(context, item);
                                // Replaces the old child at index i, if any, so the children
                                // follow the same flat order as the array.
                                if (i < childCount) {
                                    cellLayout.removeViewAt(i);
                                }
                                cellLayout.addView(abstractCellView, i, lp);
                                break;
                            }
                        } else {
                            itemsInRow = 0;
                        }
                    }

                    // item stays null only when no row covers index i, which leads to the
                    // exception below.
                    if (item != null) {
                        continue;
                    }

                    throw new IndexOutOfBoundsException("size = "
                            + CellArrayUtils.countItems(array) + ", index = " + i);
                } else {
                    if (i < childCount) {
                        // Each removal moves the next surplus child down to index size.
                        View targetView = cellLayout.getChildAt(size);
                        cellLayout.removeView(targetView);
                    }
                }
            }

            cellLayout.requestLayout();
        } else {
            cellLayout.removeAllViews();
        }

        // Two pages regardless of content.
        flipLayout.setPageCount(2);
    }

    /**
     * Chooses the view class from getItemType and binds the item; type 2 further splits on
     * folderIndex. Type 5 builds a CellViewFlipper whose child views come from recursion over the
     * group's children, two for groups from buildCells. Flippers are registered with flipEffects,
     * and hidden function items also with internalFunctionController, so flip callbacks reach
     * them. A type without a case, or type 2 with folderIndex other than 0 or 1, gives null; any
     * non-null view receives the float window controller.
     */
    private AbsCellView createCellView(Context context, AbstractItem item) {
        AbsCellView abstractCellView = null;

        switch (item.getItemType()) {
            case 0:
                abstractCellView = new CellView(context);
                abstractCellView.setItemInfo(item);
                break;
            case 2:
                // The cast relies on type 2 items being AppItem.
                switch (((AppItem) item).folderIndex) {
                    case 0:
                        if (((AppItem) item).hidden) {
                            FunctionCellViewFlipper functionCellViewFlipper = FunctionCellViewFlipper
                                    .create(context, item);
                            abstractCellView = functionCellViewFlipper;
                            abstractCellView.setItemInfo(item);
                            FlipperPositioner functionController = this.internalFunctionController;
                            // Checked before adding so the same flipper instance is not registered
                            // twice.
                            if (!functionController.flippers
                                    .contains(functionCellViewFlipper)) {
                                functionController.flippers.add(functionCellViewFlipper);
                            }
                            this.flipEffects.addFlipper(functionCellViewFlipper);
                        } else {
                            abstractCellView = new ActionCellView(context);
                            abstractCellView.setItemInfo(item);
                        }
                        break;
                    case 1:
                        abstractCellView = new CellView(context);
                        abstractCellView.setItemInfo(item);
                        // Clicks on these cells go to cellClickListener.
                        abstractCellView.setOnClickListener(this.cellClickListener);
                        break;
                    default:
                        break;
                }	break;
            case 3: {
                abstractCellView = new SwitcherCellView(context);
                abstractCellView.setItemInfo(item);
                // Toggle cells send their clicks to toolClickListener.
                abstractCellView.setOnClickListener(this.toolClickListener);
                break;
            }
            case 4:
                // Type 4 is rejected outright.
                throw new CellBuildException("Buggy! Obsoleted!");
            case 5: {
                CellViewFlipper cellViewFlipper = new CellViewFlipper(context);
                cellViewFlipper.setItemInfo(item);
                GroupItem group = (GroupItem)item;

                List<AbsCellView> cellViews = new ArrayList<>(8);
                for (AbstractItem child : group.children) {
                    cellViews.add(createCellView(context, child));
                }
                cellViewFlipper.setCellViews(cellViews);
                abstractCellView = cellViewFlipper;
                // addFlipper ignores a flipper already in its list.
                this.flipEffects.addFlipper(cellViewFlipper);
                break;
            }
            case 6: {
                CleanerCellView cleanerCellView = new CleanerCellView(context);
                abstractCellView = cleanerCellView;
                // The layout keeps a reference to its cleaner cell view.
                cellLayout.setCleanerCellView(cleanerCellView);
                cleanerCellView.setItemInfo(item);
                break;
            }
            case 7:
                // Type 7 gets its own view class, with no click listener set here.
                abstractCellView = new AdMobCellView(context);
                abstractCellView.setItemInfo(item);
                break;
            default:
                break;
        }
        if (abstractCellView != null) {
            abstractCellView.setFloatWindowManager(this.floatWindowManager);
        }
        return abstractCellView;
    }

    /**
     * Translates FlipLayout callbacks into flipEffects state: flipping and pending layers on state
     * changes, per-group progress and wallpaper fade during a flip, and visibleLayer when a page
     * settles.
     */
    private final FlipLayout.OnFlipListener flipListener = new FlipLayout.OnFlipListener() {
        @Override
        public void onStateChanged(int newState, int oldState) {
            // Leaving state 0 sets flipping, stops the attention animation, forces the background
            // fully opaque and calls markPendingLayer on each flipper before the report call.
            if (oldState == 0) {
                cellLayout.cancelAttentionAnimator();

                flipEffects.flipping = true;

                View view = flipEffects.backgroundView;
                if (view != null) {
                    float alpha = view.getAlpha();
                    if (alpha < 1f) {
                        view.setAlpha(1f);
                    }
                }

                List<CellViewFlipper> flippers = flipEffects.flippers;
                int len = flippers.size();
                for (int i = 0; i < len; i++) {
                    flippers.get(i).markPendingLayer();
                }
                StatsReporter.logEvent(1039);
            } else if (newState == 0) {
                flipEffects.flipping = false;
                List<CellViewFlipper> flippers = flipEffects.flippers;
                int len = flippers.size();
                for (int i = 0; i < len; i++) {
                    CellViewFlipper cellViewFlipper = flippers.get(i);
                    cellViewFlipper.resetPendingLayer();
                }
            }
        }

        @Override
        public void onFlipProgress(float progress) {
            // Each FlipperLayoutInfo group maps the absolute progress onto its own window that
            // starts at windowStart and is windowLength long, clamped to 0..1 and signed like progress.
            // Example: windowStart 0.2, windowLength 0.5 and progress -0.45 give (0.45 - 0.2) / 0.5 = 0.5,
            // then -0.5.
            FlipEffectController flipEffectController = flipEffects;
            SparseArray<FlipperLayoutInfo> states = flipEffectController.flipStates;

            int size = states.size();
            float ap = Math.abs(progress);
            for (int i = 0; i < size; i++) {
                FlipperLayoutInfo state = states.valueAt(i);
                float a = Math.abs(progress);
                float f;
                if (a < state.windowStart) {
                    f = 0;
                } else if (a > state.windowStart + state.windowLength || a > 1) {
                    f = 1;
                } else {
                    f = (a - state.windowStart) / state.windowLength;
                }
                if (progress < 0) {
                    f = -f;
                }
                // mappedProgress is overwritten with the mapped value before it is pushed to the group's
                // flippers.
                state.mappedProgress = f;

                int len = state.flippers.size();
                for (int j = 0; j < len; j++) {
                    CellViewFlipper cellViewFlipper = state.flippers.get(j);
                    cellViewFlipper.setFlipProgress(state.mappedProgress);
                }
            }

            // The fade uses paired thresholds so it does not retrigger: off layer 1 the wallpaper
            // fades in past 0.55 and out below 0.5, on layer 1 it fades in below 0.2 and out above
            // 0.25; targetAlpha -1 means no fade pending. Example: layer 0, targetAlpha -1, alpha
            // 0 and progress 0.6 start a fade to 1 and set targetAlpha 1; at 0.7 neither branch
            // matches, so no new animator starts.
            View wallpaper = flipEffectController.wallpaperView;
            float currentAlpha = wallpaper.getAlpha();
            if (flipEffectController.visibleLayer != 1) {
                if (ap > 0.55f && (flipEffectController.targetAlpha > -0.01f && flipEffectController.targetAlpha < 0.5f
                        || flipEffectController.targetAlpha < 0f && currentAlpha < 1f)) {
                    flipEffectController.animateAlpha(currentAlpha, 1f);
                } else if (ap < 0.5f && (flipEffectController.targetAlpha > 0.5f || flipEffectController.targetAlpha < 0f && currentAlpha > 0f)) {
                    flipEffectController.animateAlpha(currentAlpha, 0f);
                }
            } else if (ap < 0.2f && (flipEffectController.targetAlpha > -0.01f && flipEffectController.targetAlpha < 0.5f || flipEffectController.targetAlpha < 0f && currentAlpha < 1f)) {
                flipEffectController.animateAlpha(currentAlpha, 1f);
            } else if (ap > 0.25f && (flipEffectController.targetAlpha > 0.5f || flipEffectController.targetAlpha < 0f && currentAlpha > 0f)) {
                flipEffectController.animateAlpha(currentAlpha, 0f);
            }
        }

        @Override
        public void onPageChanged(int layer) {
            if (layer == 1) {
                StatsReporter.logEvent(1031);
            }

            // The settled layer is stored for the alpha rules in onFlipProgress and
            // animateVisibility, and every flipper is moved to it with its progress reset to 0.
            FlipEffectController flipEffectController = flipEffects;
            flipEffectController.visibleLayer = layer;

            List<CellViewFlipper> flippers = flipEffectController.flippers;
            int len = flippers.size();
            for (int i = 0; i < len; i++) {
                CellViewFlipper cellViewFlipper = flippers.get(i);
                cellViewFlipper.setVisibleLayer(layer);
                cellViewFlipper.setFlipProgress(0f);
            }
        }

    };

    /**
     * 播放CellLayout以及相关面板的进入或退出动画
     */
    public void animateVisibility(boolean animateIn, boolean attentionMode) {
        // Any running wallpaper fade is cancelled and dropped first so it does not keep animating
        // the same alpha as the enter/exit fade.
        int animMode = AppInitializer.getAnimMode();

        Animator cellBackgroundAnimator = null;
        FlipEffectController flipEffectController = flipEffects;
        if (flipEffectController.alphaAnimator != null) {
            if (flipEffectController.alphaAnimator.isRunning()) {
                flipEffectController.alphaAnimator.cancel();
            }
        }
        flipEffectController.alphaAnimator = null;
        // From anim mode 10 the visible layer's backdrop is animated: the wallpaper on layer 1,
        // otherwise the background view. Entering fades 0 to 1 over 400 ms; leaving fades from the
        // current alpha to 0, and an already hidden backdrop gets no animator.
        if (animMode >= 10) {
            boolean onWallpaperLayer = flipEffectController.visibleLayer == 1;
            View bg = onWallpaperLayer ? flipEffectController.wallpaperView : flipEffectController.backgroundView;
            float from = bg.getAlpha();
            if (animateIn) {
                cellBackgroundAnimator = ObjectAnimator
                        .ofFloat(bg, "alpha", 0f, 1f)
                        .setDuration(400);
            } else if (!animateIn && from > 0f) {
                cellBackgroundAnimator = ObjectAnimator
                        .ofFloat(bg, "alpha", from, 0f)
                        .setDuration(400);
            } else {
                cellBackgroundAnimator = null;
            }
            if (cellBackgroundAnimator != null) {
                // On layer 1 the wallpaper fade-in starts 300 ms late.
                if (animateIn && onWallpaperLayer) {
                    cellBackgroundAnimator.setStartDelay(300);
                }
            }
        }
        // Runs after the exit animator has read bg's current alpha. On entering it zeroes both
        // views so the 0 to 1 fade begins hidden; below level 10 it sets the final alphas
        // directly, since no animator exists there.
        flipEffectController.updateAlpha(animateIn, animMode);

        CellLayout cellLayout = this.cellLayout;
        // The layout's own sets, primary for entering and secondary for leaving; the backdrop fade
        // is added to the chosen set so both play together.
        AnimatorSet animatorSet = animateIn ? cellLayout.primaryAnimatorSet : cellLayout.secondaryAnimatorSet;
        if (cellBackgroundAnimator != null) {
            animatorSet.playTogether(new Animator[]{cellBackgroundAnimator});
        }

        // cancel the animation and initialize the values of each view.
        cellLayout.cancelAnimations();
        // Clears running animations, then sets start values on the layout, and on entering on
        // every child, so the set starts from a known state; the cast holds because createCellView
        // only returns AbsCellView instances.
        cellLayout.setupStartValues(animMode);

        // cellViewList initialization
        if (animateIn) {
            int childCount = cellLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = cellLayout.getChildAt(i);
                if (childView != null) {
                    AbsCellView itemView = (AbsCellView) childView;
                    itemView.setupStartValues(animMode);
                }
            }
        }

        // Stored on the layout before the set starts.
        cellLayout.attentionMode = attentionMode;

        animatorSet.start();
    }
}
