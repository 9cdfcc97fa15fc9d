/*
 * Base class for every cell shown in a CellLayout. A subclass builds its content in setupView,
 * binds to an AbstractItem through setItemInfo and reacts to that item's listener callbacks. For
 * animation group indexes of 5 and above, getVisibilityAnimator builds a scale-and-rotate show or
 * hide animator from the item's counters and caches it, and setupStartValues sets the matching
 * zero-scale start. A tap reports a stat and sends the float window controller back. reset cancels
 * and drops the cached animators and unhooks the view from its item and controller so the view can
 * be reused.
 */
package com.zenrelia.freeswipe.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.model.item.AbstractItem;
import com.zenrelia.freeswipe.core.model.item.ItemCounters;
import com.zenrelia.freeswipe.core.model.item.ItemInfo;
import com.zenrelia.freeswipe.ui.core.FloatWindowManager;
import com.zenrelia.freeswipe.util.Interpolators;

public abstract class AbsCellView extends FrameLayout implements View.OnClickListener, ItemInfo.ItemListener {
	int cellIndex;
	protected FloatWindowManager floatWindowManager;
	protected AbstractItem itemInfo;
	private OnClickListener clickListener;
	private int animationGroupIndex;
	private Animator enterAnimator;
	private Animator exitAnimator;
	private String debugTag;

	public AbsCellView(Context context) {
		this(context, null);
	}

	public AbsCellView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbsCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// setupView runs inside this super constructor, before any subclass field initializers, so
		// values a subclass assigns there are overwritten if its own fields have initializers.
		setDuplicateParentStateEnabled(false);
		setupView(context);
		// Goes through the overridden setOnClickListener, so clickListener records this view as
		// its own default listener.
		setOnClickListener(this);
	}

	protected abstract void setupView(Context context);

	/**
	 * A null item is ignored and the previous binding stays. Otherwise the view leaves the old
	 * item's listeners, joins the new one's at most once, and refresh lets a subclass redraw.
	 */
	public final void setItemInfo(AbstractItem info) {
		if (info == null) {
			return;
		}

		if (this.itemInfo != null) {
			this.itemInfo.removeListener(this);
		}

		this.itemInfo = info;

		if (!this.itemInfo.listeners.contains(this)) {
			this.itemInfo.listeners.add(this);
		}

		refresh();
	}

	public AbstractItem getItemInfo() {
		return itemInfo;
	}

	protected void refresh() {
	}

	@Override
	public void onItemChanged(ItemInfo changed, int changesFlag) {
	}

	@Override
	public void onTitleChanged(ItemInfo changed, int changesFlag) {
	}

	/**
	 * Acts only when a controller has been set; with none, a tap does nothing here.
	 */
	public void onClick(View v) {
		if (floatWindowManager != null) {
			StatsReporter.logEvent(1041);
			floatWindowManager.onBackPressed();
		}
	}

	/**
	 * Returns null for group indexes below 5, so callers must handle null. For show, the start
	 * delay comes from counters.startTime and the duration from endTime; for hide, they come from
	 * size and lastModified. A cached animator is reused with only its delay updated, so its
	 * duration and curves stay as first built until reset clears the cache.
	 */
	public Animator getVisibilityAnimator(boolean forShow, int groupIndex) {
		Animator result = null;

		if (groupIndex < 5) {
			return null;
		}

		final ItemCounters counters = getItemInfo().counters;

		final long delay = forShow ? counters.startTime : counters.size;

		if (forShow && enterAnimator != null) {
			enterAnimator.setStartDelay(delay);
			result = enterAnimator;
		} else if (!forShow && exitAnimator != null) {
			exitAnimator.setStartDelay(delay);
			result = exitAnimator;
		} else {
			final float start = forShow ? 0.0f : 1.0f;
			final float end = forShow ? 1.0f : 0.0f;
			final long duration = forShow ? counters.endTime
					: counters.lastModified;

			final ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX",
					start, end);
			final ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY",
					start, end);
			// Show turns the cell from −60° to 0°, and hide turns it from 0° to 30°, while scaling
			// it between 0 and 1.
			final ObjectAnimator rotation = ObjectAnimator.ofFloat(this,
					"rotation", forShow ? -60.0f : 0.0f, forShow ? 0.0f : 30.0f);

			scaleX.setDuration(duration);
			scaleY.setDuration(duration);
			// Only the show direction gets the overshoot curve on scale, so the cell grows
			// slightly past full size and settles back.
			if (groupIndex >= 5 && forShow) {
				scaleX.setInterpolator(Interpolators.overshoot);
				scaleY.setInterpolator(Interpolators.overshoot);
			}
			rotation.setDuration(duration);

			AnimatorSet animator = new AnimatorSet();
			animator.playTogether(scaleX, scaleY, rotation);
			animator.setStartDelay(delay);
			result = animator;

			if (forShow) {
				enterAnimator = animator;
			} else {
				exitAnimator = animator;
			}
		}

		return result;
	}

	public void setupStartValues(int groupIndex) {
		// Uses the same threshold as getVisibilityAnimator, so only cells that will get a show
		// animator start collapsed to scale 0.
		if (groupIndex >= 5) {
			setScaleX(0);
			setScaleY(0);
		}
	}

	/**
	 * Keeps a copy of the listener because View offers no public getter for it.
	 */
	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
		super.setOnClickListener(listener);
	}

	public OnClickListener getOnClickListener() {
		return clickListener;
	}

	public void setFloatWindowManager(FloatWindowManager floatWindowManager) {
		this.floatWindowManager = floatWindowManager;
	}

	public String getDebugTag() {
		return debugTag;
	}

	public void setDebugTag(String debugTag) {
		this.debugTag = debugTag;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	public int getAnimationGroupIndex() {
		return animationGroupIndex;
	}

	public void setAnimationGroupIndex(int animationGroupIndex) {
		this.animationGroupIndex = animationGroupIndex;
	}

	public void setBackgroundBitmap(Bitmap bitmap) {
		setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	}

	/**
	 * Dropping the cached animators forces the next getVisibilityAnimator call to rebuild them
	 * from fresh counters. itemInfo itself stays set, but the view is no longer in its listeners.
	 */
	public void reset() {
		if (enterAnimator != null && enterAnimator.isRunning()) {
			enterAnimator.cancel();
		}
		enterAnimator = null;

		if (exitAnimator != null && exitAnimator.isRunning()) {
			exitAnimator.cancel();
		}
		exitAnimator = null;

		if (itemInfo != null) {
			itemInfo.removeListener(this);
		}

		// Routing null through the override clears both the framework listener and clickListener.
		setOnClickListener(null);
		clickListener = null;
		setBackgroundDrawable(null);
		floatWindowManager = null;
	}
}
