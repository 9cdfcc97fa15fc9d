/*
 * Lays out cell views at absolute pixel positions taken from each child's LayoutParams positionX
 * and positionY. Each child is measured to exactly its params' width and height, and children are
 * drawn in reverse order. Static cellWidth and cellHeight, derived from the screen's short side,
 * are shared with other views. The layout also holds the app's animator sets and two reusable
 * listeners that notify the float window controller. startAttention picks either the cleaner cell
 * or a random flipper cell and builds a cycling attention animator on it. startAttention does not
 * start that animator; it is stored in attentionAnimator and cleared again by
 * cancelAttentionAnimator.
 */
package com.zenrelia.freeswipe.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;

import com.zenrelia.freeswipe.core.model.item.AbstractItem;
import com.zenrelia.freeswipe.core.model.item.GroupItem;
import com.zenrelia.freeswipe.core.model.item.ToggleItem;
import com.zenrelia.freeswipe.ui.core.FloatWindowManager;
import com.zenrelia.freeswipe.ui.core.FlipperPositioner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressLint("NewApi")
public class CellLayout extends ViewGroup {

	/**
	 * Shared by every instance and written only by updateCellSize; GuideView and AdMobCellView
	 * read them directly.
	 */
	public static int cellWidth;
	public static int cellHeight;

	private static float cellDivisor;
	private static float roundedDivisor;

	static {
		cellDivisor = 4.5f;
		// Math.round(4.51) is 5, so roundedDivisor holds 5.0.
		roundedDivisor = (float) Math.round(cellDivisor + 0.01f);
	}

	public List<CellPlacement> cells;

	/**
	 * cancelAnimations stops these only when they are running; null is allowed.
	 */
	public AnimatorSet primaryAnimatorSet;
	public AnimatorSet secondaryAnimatorSet;

	public Animator attentionAnimator;
	private AbsCellView attentionTarget;

	public FloatWindowManager floatWindowManager;
	public FlipperPositioner internalFunctionController;
	private CleanerCellView cleanerCellView;
	public ImageView wallpaperView;

	private int attentionStep = -1;

	public boolean visibleFlag;

	public boolean attentionMode;

	public int launchMode = -1;

	public CellLayout(Context context) {
		this(context, null);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		cells = new ArrayList<CellPlacement>();

		setAlwaysDrawnWithCacheEnabled(false);
		setChildrenDrawingOrderEnabled(true);
	}

	public void setWallpaperView(View wallpaperView) {
		this.wallpaperView = (ImageView) wallpaperView;
	}

	public void setInternalFunctionController(
			FlipperPositioner internalFunctionController) {
		this.internalFunctionController = internalFunctionController;
	}

	public FlipperPositioner getInternalFunctionController() {
		return internalFunctionController;
	}

	public void setFloatWindowManager(
			FloatWindowManager floatWindowManager) {
		this.floatWindowManager = floatWindowManager;
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.cancelLongPress();
			child.refreshDrawableState();
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
	}

	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, focused);
		if (child != null) {
			Rect r = new Rect();
			child.getDrawingRect(r);
			// Asks the parents to bring the focused child's drawing rectangle on screen.
			requestRectangleOnScreen(r);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		// Both dimensions must come with a bound; an UNSPECIFIED spec makes measuring fail
		// immediately.
		if (widthSpecMode == MeasureSpec.UNSPECIFIED
				|| heightSpecMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException(
					"CellLayout cannot have UNSPECIFIED dimensions");
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Each child's lp.width and lp.height must already hold pixel sizes, because they are
			// used as EXACTLY specs without checks.
			int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width,
					MeasureSpec.EXACTLY);
			int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height,
					MeasureSpec.EXACTLY);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
	}

	public static void updateCellSize(Resources res) {
		DisplayMetrics metrics = res.getDisplayMetrics();
		final int width = Math.min(metrics.widthPixels, metrics.heightPixels);

		// For a short side of 1080 px, cellWidth is 1080 / 4.5 = 240, and cellHeight is 240 / 74 ×
		// 84 = 272.4, truncated to 272, giving cells a 74:84 ratio.
		cellWidth = (int) (width / cellDivisor);
		cellHeight = (int) (cellWidth / 74f * 84f);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new CellLayout.LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof CellLayout.LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		return new CellLayout.LayoutParams(p);
	}

	/**
	 * onLayout reads only width, height, positionX and positionY; the cell, span, weight and
	 * column fields are stored for other code.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		@ViewDebug.ExportedProperty
		public int cellX;
		@ViewDebug.ExportedProperty
		public int cellY;

		@ViewDebug.ExportedProperty
		public int spanX;
		@ViewDebug.ExportedProperty
		public int spanY;

		@ViewDebug.ExportedProperty
		public int positionX;
		@ViewDebug.ExportedProperty
		public int positionY;

		@ViewDebug.ExportedProperty
		public int weightX = 1;
		@ViewDebug.ExportedProperty
		public int weightY = 1;

		@ViewDebug.ExportedProperty
		public int columnIndex;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		/**
		 * The arguments pass through the byte overload as the cell's column and row, with a span of
		 * one cell each way. LayoutParams(2, 3) gives cellX 2, cellY 3, spanX 1 and spanY 1.
		 */
		public LayoutParams(int cellX, int cellY) {
			this(cellX, cellY, (byte) 0);
		}

		private LayoutParams(int cellX, int cellY, byte flag) {
			this(cellX, cellY, 1, 1);
		}

		private LayoutParams(int cellX, int cellY, int spanX, int spanY) {
			// Width and height start as MATCH_PARENT and need pixel values before measuring.
			super(MATCH_PARENT, MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.columnIndex = 0;
			this.spanX = spanX;
			this.spanY = spanY;
			this.weightX = 1;
			this.weightY = 1;
		}

		public String toString() {
			return super.toString();
		}
	}

	public final void cancelAnimations() {
		if (primaryAnimatorSet != null && primaryAnimatorSet.isRunning()) {
			primaryAnimatorSet.cancel();
		}
		if (secondaryAnimatorSet != null && secondaryAnimatorSet.isRunning()) {
			secondaryAnimatorSet.cancel();
		}
	}

	public int getCellWidth() {
		return cellWidth;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	public void setCleanerCellView(CleanerCellView cleanerCellView) {
		this.cleanerCellView = cleanerCellView;
	}

	public CleanerCellView getCleanerCellView() {
		return cleanerCellView;
	}

	/**
	 * The counterpart of AbsCellView.setupStartValues: below 5 the whole parent is made
	 * transparent, where from 5 up each cell is scaled to 0. The parent must be a View.
	 */
	public final void setupStartValues(int step) {
		if (step < 5) {
			View parent = (View) getParent();
			parent.setAlpha(0f);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// Positions are absolute pixels inside this layout; the l, t, r and b bounds are
				// not used, and GONE children are skipped.
				final int left = lp.positionX;
				final int top = lp.positionY;
				child.layout(left, top, left + lp.width, top + lp.height);
			}
		}
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// When child drawing order is enabled, child 0 is drawn last, so earlier-added children
		// appear on top.
		return childCount - 1 - i;
	}

	public final void cancelAttentionAnimator() {
		Animator animator = attentionAnimator;

		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}

		// Clearing attentionTarget is needed by startAttention, whose search loop runs until the
		// target is non-null or every child was visited.
		attentionAnimator = null;
		attentionTarget = null;
	}

	public final void startAttention() {
		// The step starts at −1, so the 1st, 4th, 7th and later calls give steps 0, 3, 6 and pick
		// the cleaner. Without a cleaner view, a flipper is used.
		attentionStep++;

		boolean useCleaner = attentionStep % 3 == 0;

		cancelAttentionAnimator();

		if (useCleaner && cleanerCellView != null) {
			useCleaner = true;
		} else {
			useCleaner = false;
		}

		if (!useCleaner) {
			AbsCellView child;
			CellViewFlipper flipper;
			AbstractItem item;
			List<? extends AbstractItem> children;
			// Random.nextInt throws when there are no children, and the cast requires every child
			// to be an AbsCellView. The loop starts at a random child, visits each child once and
			// accepts only a flipper whose GroupItem's first child is a ToggleItem.
			final int childrenCount = getChildCount();
			Random random = new Random();
			final int start = random.nextInt(childrenCount);
			int visited = 0;

			do {
				child = (AbsCellView) getChildAt((start + visited++) % childrenCount);
				if (child != null && child instanceof CellViewFlipper) {
					flipper = (CellViewFlipper) child;

					item = flipper.getItemInfo();
					if (item instanceof GroupItem) {
						children = ((GroupItem) item).children;
						if (children != null && children.size() > 0
								&& children.get(0) instanceof ToggleItem) {
							attentionTarget = flipper;
							break;
						}
					}
				}
			// Without such a flipper the target stays null and no animator is built.
			} while (attentionTarget == null && visited < childrenCount);

		} else {
			attentionTarget = cleanerCellView;
		}

		if (attentionTarget != null) {
			// ObjectAnimator sets these properties by name, so the target needs
			// setAttentionProgress or setFlipProgress. For the flipper, sin(πt) over 1200 ms goes
			// 0 → 0.74 → 0. For the cleaner, sin(3πt) over 3900 ms also dips to −0.74 at the
			// midpoint.
			final String property = useCleaner ? "attentionProgress"
					: "flipProgress";
			final float cycles = useCleaner ? 1.5f : 0.5f;
			final long duration = useCleaner ? 3900 : 1200;
			attentionAnimator = ObjectAnimator.ofFloat(attentionTarget,
					property, 0f, 0.74f);
			attentionAnimator.setDuration(duration);
			attentionAnimator.setInterpolator(new CycleInterpolator(cycles));

			final boolean isCleaner = useCleaner;
			attentionAnimator.addListener(new Animator.AnimatorListener() {
				private boolean cancelled;
				private int savedLayer;
				private final CellViewFlipper flipper;
				private final CleanerCellView cleanerView;

				{
					// The target is captured when the listener is created, so a later clear of
					// attentionTarget does not affect the callbacks.
					cancelled = false;
					flipper = isCleaner ? null : (CellViewFlipper) attentionTarget;
					cleanerView = isCleaner ? cleanerCellView : null;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// This runs on a normal end and also after a cancel. Either way the cleaner
					// progress returns to 0, or the flipper gets back the layer saved at start
					// with its pending layer reset.
					if (isCleaner) {
						cleanerView.setAttentionProgress(0f);
					} else {
						flipper.setVisibleLayer(savedLayer);
						flipper.setFlipProgress(0f);
						flipper.resetPendingLayer();
					}
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
					if (!isCleaner) {
						// Saves the layer that was visible before flipping so onAnimationEnd can
						// restore it.
						savedLayer = flipper.getVisibleLayer();
						flipper.markPendingLayer();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					cancelled = true;
				}
			});
		}
	}

	/**
	 * A shared listener for other animators: it sets the controller state to 2 only when a run
	 * ends without being cancelled, and resets the flag at each start so it can be reused.
	 */
	public final Animator.AnimatorListener attentionListener = new Animator.AnimatorListener() {
		private boolean cancelled = false;

		@Override
		public final void onAnimationEnd(Animator animation) {
			if (floatWindowManager != null) {
				if (!cancelled) {
					floatWindowManager.setState(2);
				}
			}
		}

		@Override
		public final void onAnimationRepeat(Animator animation) {
		}

		@Override
		public final void onAnimationStart(Animator animation) {
			cancelled = false;
		}

		@Override
		public final void onAnimationCancel(Animator animation) {
			cancelled = true;
		}
	};

	/**
	 * A shared listener that asks the controller to update its layout with false whenever an
	 * animator ends, whether or not it was cancelled.
	 */
	public final Animator.AnimatorListener flipListener = new Animator.AnimatorListener() {
		private boolean cancelled = false;

		@Override
		public final void onAnimationEnd(Animator animation) {
			if (floatWindowManager != null) {
				floatWindowManager.updateLayout(false);
			}
		}

		@Override
		public final void onAnimationRepeat(Animator animation) {
		}

		@Override
		public final void onAnimationStart(Animator animation) {
			cancelled = false;
		}

		@Override
		public final void onAnimationCancel(Animator animation) {
			cancelled = true;
		}
	};
}
