/*
 * Root view of the floating panel. It inflates the float_window layout and builds a
 * CellPageController over the cell grid, flip layout and wallpaper view. It then relays
 * FloatWindowManager's show, hide and state calls to that controller. Drawing can be switched off
 * while the window is parked off screen, and a flip-in requested then waits for the next frame
 * that really draws. Clicks on the background or flip layout, and loss of window focus, all go to
 * the manager's onBackPressed.
 */
package com.zenrelia.freeswipe.ui.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.ui.view.CellLayout;
import com.zenrelia.freeswipe.ui.view.FlipLayout;

import java.util.List;

/**
 * 功能：悬浮窗内容面板
 * <p/>
 */
public final class FloatWindowView extends FrameLayout implements
		FloatWindowManager.StateListener {

	/**
	 * Package-private so FloatWindowManager.setState can start or cancel its attention animator.
	 */
	final CellLayout cellLayout;
	private final FloatWindowManager controller;
	public CellPageController pageController;
	/**
	 * True while the window is parked off screen; dispatchDraw then skips drawing children
	 * entirely.
	 */
	private boolean ignoreDrawing;
	private final FlipLayout flipLayout;
	/**
	 * Set by setFlipped(true, ...) and consumed by the next frame that actually draws, so the open
	 * animation starts only once content is visible.
	 */
	private boolean pendingFlip;

	public FloatWindowView(final Context context,
			final FloatWindowManager controller) {
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setAccessibilityDelegate(new NoOpAccessibilityDelegate());
		}

		this.controller = controller;

		LayoutInflater.from(context).inflate(R.layout.float_window, this);
		setFocusableInTouchMode(true);
		setFocusable(true);
		setFitsSystemWindows(true);
		setClipChildren(false);
		setClipToPadding(false);

		ImageView backgroundView = findViewById(R.id.background_view);
		Drawable drawable = getResources().getDrawable(R.drawable.background)
				.mutate();
		// mutate() keeps this alpha change from reaching other users of the same drawable; 242 of
		// 255 leaves the background about 95% opaque.
		drawable.setAlpha(242);
		backgroundView.setImageDrawable(drawable);

		setOnClickListener(clickListener);
		flipLayout = findViewById(R.id.flip_layout);
		flipLayout.setOnClickListener(clickListener);

		cellLayout = findViewById(R.id.cell_layout);
		View wallpaperView = findViewById(R.id.wallpaper_view);
		pageController = new CellPageController(cellLayout, flipLayout,
				wallpaperView, controller);
		// Cells are built once here, before the manager's first expand runs prepareAnimations on
		// them.
		pageController.buildCells();

	}

	@Override
	protected final void dispatchDraw(Canvas canvas) {
		if (!ignoreDrawing) {
			super.dispatchDraw(canvas);
			// Reached only after restore has cleared ignoreDrawing, so a flip requested while
			// parked is not lost.
			if (pendingFlip) {
				pendingFlip = false;
				pageController.animateVisibility(true, false);
			}
		}
	}

	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only a change to landscape (2) pushes the window off screen through updateLayout(true),
		// which also cancels cell animations.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			controller.updateLayout(true);
		}
	}

	@Override
	protected final boolean fitSystemWindows(Rect insets) {
		return true;
	}

	public final void setIgnoreDrawing(boolean ignoreDrawing) {
		// invalidate() forces a new frame, so turning drawing back on also fires any pending flip.
		this.ignoreDrawing = ignoreDrawing;
		invalidate();
	}

	public final void setFlipped(boolean flipped, boolean animate) {
		// Opening only resets the flip progress to 0 and defers the animation to dispatchDraw;
		// closing starts at once.
		if (flipped) {
			if (pageController.flipLayout != null) {
				pageController.flipLayout.setFlipProgress(0.0F);
			}
			pendingFlip = true;
		} else {
			pageController.animateVisibility(flipped, animate);
		}
	}

	public final void setCurrentPage(int page) {
		flipLayout.setCurrentPage(page);
	}

	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Losing focus counts as a back press; the manager ignores it unless the panel is fully
		// open.
		if (!hasWindowFocus) {
			controller.onBackPressed();
		}
	}

	public final void notifyPageVisibility(int visibility) {
		List<PageVisibilityListener> controllers = pageController.controllers;
		int size = controllers.size();

		// Only VISIBLE and GONE notify listeners; restore sends VISIBLE and updateLayout sends
		// GONE, and other values do nothing.
		switch (visibility) {
		case VISIBLE:
			for (int i = 0; i < size; i++) {
				controllers.get(i).onShow();
			}
			break;
		case GONE:
			for (int i = 0; i < size; i++) {
				controllers.get(i).onHide();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onStateChanged(FloatWindowManager controller, int state) {
		// Called by the manager after its own stateListener, on every real state change.
		if (pageController.cellClickListener != null) {
			pageController.cellClickListener.onStateChanged(controller, state);
		}
	}

	public final void reset() {
		// Used by updateLayout(true) so cell animations do not keep running while parked.
		pageController.cellLayout.cancelAnimations();
	}

	/**
	 * Shared by this view and the flip layout; onBackPressed closes the panel only from state 2.
	 */
	private final OnClickListener clickListener = new OnClickListener() {

		@Override
		public final void onClick(View v) {
			controller.onBackPressed();
		}
	};
}
