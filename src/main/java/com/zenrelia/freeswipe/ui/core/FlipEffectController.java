/*
 * Holds the state shared by CellPageController's flip listener and animateVisibility: the
 * registered CellViewFlipper list, per-group flip windows, the settled layer, and the wallpaper
 * and background views whose alpha follows flips. animateAlpha runs one wallpaper fade at a time
 * and records its target in targetAlpha, which the listener resets to -1 when the fade ends.
 * updateAlpha sets starting alphas before an enter or exit animation, and onShow and onHide turn
 * the flippers' child layers on or off when animations are enabled.
 */
package com.zenrelia.freeswipe.ui.core;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.SparseArray;
import android.view.View;

import com.zenrelia.startup.AppInitializer;
import com.zenrelia.freeswipe.ui.view.CellViewFlipper;
import com.zenrelia.freeswipe.ui.view.FlipperLayoutInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * CellLayout对应的CellViewFlipper的翻转效果管理类
 * <li>持有Wallpaper和背景的View,用以实现其透明度在翻页过程中渐变的功能
 * <li>持有CellLayout对应的CellViewFlipper集合,用以控制CellLayout对应的CellViewFlipper的翻转效果
 */
public final class FlipEffectController implements PageVisibilityListener {
  final View wallpaperView;
  /**
   * Filled by addFlipper without duplicates; walked on every flip state change and page change.
   */
  public List<CellViewFlipper> flippers = new ArrayList<>();
  public boolean flipping;
  public Animator alphaAnimator;
  /**
   * Read by onFlipProgress; each entry holds a window (windowStart, windowLength), its last mapped
   * progress in mappedProgress and its flippers.
   */
  public final SparseArray<FlipperLayoutInfo> flipStates = new SparseArray<>(48);
  /**
   * 1 makes the wallpaper the faded backdrop and switches onFlipProgress to its other pair of
   * thresholds.
   */
  int visibleLayer;
  final View backgroundView;
  /**
   * -1 means no fade running or pending; otherwise it is the target of the last animateAlpha call.
   */
  float targetAlpha = -1f;
  private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
    boolean cancelled;

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      FlipEffectController.this.targetAlpha = -1f;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
      this.cancelled = true;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
  };

  public FlipEffectController(View wallpaperView, View backgroundView) {
    this.wallpaperView = wallpaperView;
    this.backgroundView = backgroundView;
  }

  public void addFlipper(CellViewFlipper cellViewFlipper) {
    if (!this.flippers.contains(cellViewFlipper)) {
      this.flippers.add(cellViewFlipper);
    }
  }

  /**
   * Cancels a running fade first so only one animator drives wallpaperView's alpha; the target is
   * stored before starting so onFlipProgress sees it at once.
   */
  void animateAlpha(float currentAlpha, float targetAlpha) {
    if (this.alphaAnimator != null) {
      if (this.alphaAnimator.isRunning()) {   //如果动画正在运行,则取消动画
        this.alphaAnimator.cancel();
      }
    }
    this.targetAlpha = targetAlpha;
    this.alphaAnimator = ObjectAnimator
        .ofFloat(wallpaperView, "alpha", currentAlpha, targetAlpha)
        .setDuration(400L);
    this.alphaAnimator.addListener(this.animatorListener);
    this.alphaAnimator.start();
  }

  /**
   * Below level 10 the final alphas are set without animation, and on entering the wallpaper shows
   * only on layer 1. From level 10, entering hides both views so the fades start from 0, and
   * leaving on layer 1 hides only the background because the wallpaper fade is animated.
   */
  public void updateAlpha(boolean animateIn, int animMode) {
    boolean outside = this.visibleLayer == 1;
    if (animMode < 10) {
      if (animateIn) {
        this.wallpaperView.setAlpha(outside ? 1f : 0f);
        this.backgroundView.setAlpha(1f);
      } else if (outside) {
        this.backgroundView.setAlpha(0f);
        this.wallpaperView.setAlpha(0f);
      }
    } else {
      if (animateIn) {  //进入动画,隐藏壁纸层和背景层
        this.wallpaperView.setAlpha(0f);
        this.backgroundView.setAlpha(0f);
      } else {
        if (outside) {//如果当前为Wallpaper
          this.backgroundView.setAlpha(0f);
        }
      }
    }
  }

  public void setFlippersLayerEnabled(boolean layerEnabled) {
    int length = flippers.size();
    for (int i = 0; i < length; i++) {
      flippers.get(i).setChildrenLayerEnabled(layerEnabled);
    }
  }

  @Override
  public void onShow() {
    if (AppInitializer.animationsEnabled) {
      setFlippersLayerEnabled(true);
    }
  }

  @Override
  public void onHide() {
    if (AppInitializer.animationsEnabled) {
      setFlippersLayerEnabled(false);
    }
  }
}
