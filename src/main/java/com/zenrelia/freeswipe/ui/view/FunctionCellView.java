/*
 * Draws a function cell in the floating grid. The AppItem's launchCount selects the function;
 * refresh() caches it in functionType to choose icons and backgrounds, and onClick uses it to
 * decide what a tap does. Function 0 defers to the AbsCellView click. Function 1 only hides the
 * window, 2 opens the main screen, and any other value clears the item's icon and hides the
 * window. setUpdateBackgroundEnabled decides whether the cell's own background changes with the
 * function. setBackgroundBitmap tints the icons of function 1 to contrast with the bitmap.
 */
package com.zenrelia.freeswipe.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.model.CoreModel;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.core.model.item.ItemInfo;
import com.zenrelia.freeswipe.ui.FreeeSwipeMainActivity;
import com.zenrelia.freeswipe.util.BitmapUtils;

public class FunctionCellView extends AbsCellView {

    /**
     * Written only by refresh(). setIconResource and setBackgroundBitmap read it, so refresh()
     * must run first.
     */
    private int functionType;
    private int pageIndex;
    private boolean updateBackground;

    private ImageView leftIcon;
    private ImageView rightIcon;
    private View bgView;

    public FunctionCellView(Context context) {
        super(context);
    }

    @Override protected void setupView(Context context) {

        LayoutInflater.from(context).inflate(R.layout.cell_view_function, this);

        leftIcon = findViewById(R.id.function_icon_left);
        bgView = findViewById(R.id.function_bg);
        rightIcon = findViewById(R.id.function_icon_right);
    }

    /**
     * Cases 1, 2 and the default use floatWindowManager without checking it, so it must be set
     * before a tap.
     */
    @Override public void onClick(View v) {
        AppItem info = (AppItem) getItemInfo();
        if(info != null) {

            int function = info.launchCount;
            switch (function) {

                case 0: {
                    super.onClick(v);
                } break;

                case 1: {
                    floatWindowManager.hideIfShowing();
                    StatsReporter.logEvent(1040);
                    StatsReporter.logEvent(1009);
                } break;

                case 2: {
                    StatsReporter.logEvent(1009);
                    // CoreModel.init() has to run before CoreModel.context is read. The activity
                    // is started from that context rather than the view's, so
                    // FLAG_ACTIVITY_NEW_TASK is added. A launch failure is ignored and the window
                    // is hidden regardless.
                    CoreModel.init();
                    Context context = CoreModel.context;
                    Intent intent = new Intent(context, FreeeSwipeMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // main activity could not be started
                    }
                    floatWindowManager.hideIfShowing();
                } break;

                default: {
                    info.launch();
                    floatWindowManager.hideIfShowing();
                } break;
            }
        }
    }

    /**
     * Ignores its arguments; refresh() re-reads the item through getItemInfo().
     */
    @Override public final void onItemChanged(ItemInfo itemInfo, int pageIndex) {
        refresh();
    }

    /**
     * The parent refresh runs first. The cast result is used without a null check, so an item must
     * be present.
     */
    @Override protected void refresh() {
        super.refresh();

        AppItem info = (AppItem) getItemInfo();
        functionType = info.launchCount;
        switch (functionType) {

            case 1:
                // setIconResource puts icon_left on both sides, then the left view is overwritten.
                // The left view ends up with icon_right and the right view with icon_left.
                setIconResource(R.drawable.icon_left);
                leftIcon.setImageResource(R.drawable.icon_right);
                break;

            case 2:
                setIconResource(R.drawable.icon_settings);
                break;

            default:
                setIconResource(0);
                break;
        }

        // Resets the full opacity that a hide animation from getVisibilityAnimator leaves at 0.
        setAlpha(1f);
    }

    /**
     * A resId of 0 or less means the cell has no icon: both icons and bgView's background are
     * cleared. Otherwise both icons take resId at full alpha. In both branches the cell's own
     * background changes only when updateBackground is set.
     */
    private void setIconResource(int resId) {
        if(resId <= 0) {
            leftIcon.setImageDrawable(null);
            rightIcon.setImageDrawable(null);
            if(updateBackground) {
                setBackgroundResource(R.drawable.dummy_cell_bg_1);
            }
            bgView.setBackgroundDrawable(null);
        } else {
            leftIcon.setImageResource(resId);
            rightIcon.setImageResource(resId);
            leftIcon.setAlpha(1f);
            rightIcon.setAlpha(1f);
            if(updateBackground) {
                if(functionType == 1) {
                    setBackgroundResource(R.drawable.selector_function_cell_bg);
                } else {
                    setBackgroundResource(R.drawable.selector_cell_bg);
                }
            }
            bgView.setBackgroundResource(R.drawable.selector_function_cell_bg);
        }
    }

    /**
     * Shows or hides bgView, which carries the function selector background.
     */
    public void setExtraButtonSelectorVisible(boolean visible) {
        bgView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setUpdateBackgroundEnabled(boolean enable) {
        updateBackground = enable;
    }

    public void setPageIndex(int index) {
        pageIndex = index;
    }

    /**
     * type is ignored. The animation sets alpha from 0 to the target over 1 ms. Example:
     * visible=false waits 51 ms and then leaves alpha at 0; visible=true goes from 0 to 1 with no
     * delay.
     */
    @Override public final Animator getVisibilityAnimator(boolean visible, int type) {
        ObjectAnimator animator =
                ObjectAnimator.ofFloat(this, "alpha", 0.0F, visible ? 1.0F : 0.0F);
        animator.setDuration(1L);
        if(!visible) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {

                }
            });
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        set.setStartDelay(visible ? 0L : 51L);
        return set;
    }

    /**
     * Ignores index and makes the cell fully opaque before any animation starts.
     */
    @Override public void setupStartValues(int index) {
        setAlpha(1f);
    }

    /**
     * The parent handles the bitmap first. Only function 1 reacts: when isBright flips, both icons
     * get a multiply filter of dark grey on a bright bitmap and white otherwise.
     */
    @Override public void setBackgroundBitmap(Bitmap bitmap) {
        super.setBackgroundBitmap(bitmap);

        if(functionType == 1) {
            boolean wasDark = dark;
            dark = BitmapUtils.isBright(bitmap);
            if(wasDark != dark) {
                int color = dark ? Color.DKGRAY : Color.WHITE;
                PorterDuffColorFilter filter =
                        new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
                if(leftIcon != null) {
                    leftIcon.setColorFilter(filter);
                }
                if(rightIcon != null) {
                    rightIcon.setColorFilter(filter);
                }
            }
        }
    }

    private boolean dark;
}
