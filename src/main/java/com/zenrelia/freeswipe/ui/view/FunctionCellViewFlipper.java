/*
 * Two-layer flipper for one AppItem. Both layers are FunctionCellViews, created on the first
 * refresh and reused on later ones. Layer 1 shows a substitute item from FlipperPositioner when
 * the item's launchCount is 2; otherwise both layers show the same item. When launchCount is 1,
 * the show/hide animator and start values come from the layer views instead of the flipper as a
 * whole. create builds an instance through the private constructor and sets its item.
 */
package com.zenrelia.freeswipe.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrelia.freeswipe.core.model.item.AbstractItem;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.core.model.item.ItemInfo;
import com.zenrelia.freeswipe.ui.core.FlipperPositioner;
import com.zenrelia.freeswipe.ui.core.FloatWindowManager;

import java.util.ArrayList;
import java.util.List;

public class FunctionCellViewFlipper extends CellViewFlipper {
    private FunctionCellViewFlipper(Context context) {
        super(context);
    }

    public FunctionCellViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FunctionCellViewFlipper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onItemChanged(ItemInfo item, int msg) {
        refresh();
    }

    @Override
    protected final void refresh() {
        // The cast assumes the item is an AppItem; any other ItemInfo throws ClassCastException.
        AppItem item = (AppItem) getItemInfo();

        int childCount = getChildCount();
        // Existing children get their item set again; the cast assumes every child is a
        // FunctionCellView.
        for (int i = 0; i < childCount; i++) {
            FunctionCellView v = (FunctionCellView) getChildAt(i);
            if (null == v) {
                continue;
            }
            v.setItemInfo(resolveItemInfo(i, item));
        }

        boolean createLayers = false;
        // An empty cellViews list means the layers were never built or were cleared by reset, so
        // this pass creates them.
        if (cellViews.size() <= 0) {
            createLayers = true;
        }

        FunctionCellView cellView;
        // This local list shadows the field and collects only the newly made layers.
        List<AbsCellView> cellViews = new ArrayList<AbsCellView>();
        for (int i = 0; i < 2; i++) {
            Context context = getContext();
            if (createLayers) {
                cellView = new FunctionCellView(context);
            } else {
                cellView = (FunctionCellView) getCellView(i);
            }

            // Only layer 0 keeps background updates; both layers hide the extra-button selector.
            if (i == 1) {
                cellView.setExtraButtonSelectorVisible(false);
                cellView.setUpdateBackgroundEnabled(false);
            } else {
                cellView.setExtraButtonSelectorVisible(false);
                cellView.setUpdateBackgroundEnabled(true);
            }

            cellView.setItemInfo(resolveItemInfo(i, item));
            if (createLayers) {
                // The page index matches the layer's position in the list, which setCellViews also
                // uses as cellIndex.
                cellView.setPageIndex(i);
                cellViews.add(cellView);
            }
        }

        if (createLayers) {
            // Installing the layers adds them as children and takes over their click listeners.
            setCellViews(cellViews);
        }
    }

    private AppItem resolveItemInfo(int childIndex, AppItem item) {
        // Only layer 1 of an item with launchCount 2 is swapped; the result of
        // createFunctionItem(0) replaces the item for that layer only.
        if (1 == childIndex && item.launchCount == 2) {
            item = (FlipperPositioner.createFunctionItem(0));
        }
        return item;
    }

    @Override
    public void setFloatWindowManager(FloatWindowManager manager) {
        super.setFloatWindowManager(manager);
        // Passes the manager on to every existing layer; layers built after this call are not
        // updated here.
        for (int i = 0, size = cellViews.size(); i < size; i++) {
            AbsCellView v = cellViews.get(i);
            v.setFloatWindowManager(manager);
        }
    }

    public static FunctionCellViewFlipper create(Context context,
                                                 AbstractItem itemInfo) {
        FunctionCellViewFlipper flipper = new FunctionCellViewFlipper(
                context);
        flipper.setItemInfo(itemInfo);
        return flipper;
    }

    @Override
    public final Animator getVisibilityAnimator(boolean show, int flags) {
        Animator animator = null;

        AppItem appItem = (AppItem) getItemInfo();
        // With launchCount 1, each layer supplies its own animator and they run together as one
        // set; if no layer supplies one, the result is null.
        if (appItem.launchCount == 1) {
            AnimatorSet animatorSet = new AnimatorSet();
            List<Animator> animatorList = new ArrayList<Animator>(
                    12);
            for (int i = 0, size = cellViews.size(); i < size; i++) {
                FunctionCellView view = (FunctionCellView) getCellView(i);
                Animator a = view.getVisibilityAnimator(show, flags);
                if (a != null) {
                    animatorList.add(a);
                }
            }

            if (animatorList.size() > 0) {
                animatorSet.playTogether(animatorList);
                animator = animatorSet;
            }
        } else {
            animator = super.getVisibilityAnimator(show, flags);
        }

        return animator;
    }

    @Override
    public void setupStartValues(int showOrHide) {
        AppItem appItem = (AppItem) getItemInfo();
        // Resets the flipper's own scale and rotation to neutral, then lets only the visible layer
        // set its start values.
        if (appItem.launchCount == 1) {
            setScaleX(1.0f);
            setScaleY(1.0f);
            setRotation(0);

            // set up start values for the visible layer
            FunctionCellView v = (FunctionCellView) getCellView(getVisibleLayer());
            v.setupStartValues(showOrHide);
        } else {
            super.setupStartValues(showOrHide);
        }
    }
}
