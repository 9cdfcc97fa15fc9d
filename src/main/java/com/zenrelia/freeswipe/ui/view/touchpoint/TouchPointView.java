/*
 * Floats a draggable touch point in its own window through WindowManager, positioned by
 * layoutParams.x and y. It rests mostly hidden past the left or right edge and slides half out
 * when pressed. A tap or a horizontal flick then fires one of two listener callbacks. A Handler
 * message loop drives a Scroller and moves the window each frame. When a scroll ends, the current
 * dragStatus decides what comes next: snapping to an edge and a preset height, hiding, calling the
 * listener or saving the position. Positions are stored in Prefs separately for portrait and
 * landscape, and window moves only happen while attached is true.
 */
package com.zenrelia.freeswipe.ui.view.touchpoint;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.zenrelia.startup.AppInitializer;
import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.base.NavigationBarInfo;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.ui.core.NoOpAccessibilityDelegate;
import com.zenrelia.freeswipe.ui.view.CellLayout;
import com.zenrelia.freeswipe.ui.view.CellLayoutAnimator;
import com.zenrelia.freeswipe.util.Prefs;
import com.zenrelia.freeswipe.util.ViewUtils;

import java.util.List;

public final class TouchPointView extends FrameLayout {

	/**
	 * Thresholds are dp values turned into pixels with the system density. At density 2 they are
	 * 400 px/s, 40 px and 30 px.
	 */
	private static final int flingVelocityThreshold = (int) (200 * Resources.getSystem().getDisplayMetrics().density);
	private static final int flingDistanceThreshold = (int) (20 * Resources.getSystem().getDisplayMetrics().density);
	private static final int tapSlop = (int) (15 * Resources.getSystem().getDisplayMetrics().density);

	/**
	 * moveTo changes nothing while this is false, isShown reports it, and hideView clears it after
	 * removing the window.
	 */
	public boolean attached = false;

	public TouchPointBarView barView = null;

	public WindowManager windowManager;

	private VelocityTracker velocityTracker;
	private int downRawX;
	private int downRawY;
	private int downX;
	private int downY;

	private int viewHeight = 0;
	public int viewWidth;
	// 恢复出现需要移动的距离
	private int hiddenOffset = 0;

	// the dimensions of the drag area
	private Rect landscapeBounds = new Rect();
	/**
	 * Allowed ranges for the window's top-left corner in each orientation; both start at 0,0, so
	 * width() and height() equal right and bottom.
	 */
	private Rect portraitBounds = new Rect();

	public WindowManager.LayoutParams layoutParams = null;

	public int orientation;

	/**
	 * Holds one of the DRAG_STATUS constants; the handler and onTouchEvent branch on it.
	 */
	private int dragStatus = DRAG_STATUS_NONE;

	private TouchPointListener listener = null;

	/**
	 * Candidate vertical centres for portrait snapping. loadPosition reads index 1, so the list
	 * needs at least two entries.
	 */
	private List<Integer> snapPositions = null;

	private boolean glInfoPending = true;
	protected Scroller scroller;
	public boolean pressed = false;

	/**
	 * Last saved coordinates per orientation, which saveTouchPoint compares against to skip writes
	 * when nothing has moved.
	 */
	private int portraitX;
	private int portraitY;

	private int landscapeX;
	private int landscapeY = 0;

	public ObjectAnimator hintAnimator = null;

	private AnimatorSet iconAnimator;

	private NavigationBarInfo deviceInfo = null;

	// borders area
	private final int padding;

	/**
	 * Records which function dispatchAction chose, so the handler can call the matching listener
	 * method once the trigger animation ends.
	 */
	private int actionType;

	/**
	 * CellLayout.cellWidth and cellHeight must already be positive, or this throws.
	 */
	public TouchPointView(Context context, TouchPointListener listener) {
		super(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setAccessibilityDelegate(new NoOpAccessibilityDelegate());
		}

		this.deviceInfo = new NavigationBarInfo(context);
		this.padding = ViewUtils.dpToPx(context, 12.0F);
		setPadding(padding, 0, padding, 0);
		this.windowManager = ((WindowManager) context.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE));
		this.listener = listener;
		// For example, cellWidth 100 and padding 24 give a view width of 148.
		this.viewWidth = (CellLayout.cellWidth + padding * 2);
		this.viewHeight = CellLayout.cellHeight;
		if (this.viewWidth <= 0 || this.viewHeight <= 0) {
			throw new RuntimeException("width & height must be > 0");
		}

		// With cellWidth 100 and padding 24 this is 80 + 24 = 104, so at x = -104 only 148 - 104 =
		// 44 pixels of the view stay on screen.
		this.hiddenOffset = ((CellLayout.cellWidth * 4 / 5) + padding);
		this.barView = new TouchPointBarView(context);
		this.barView.setHideWidth(this.hiddenOffset);
		addView(this.barView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Taking the short and long screen sides makes both orientations' bounds correct whichever
		// orientation is current.
		int minWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		int maxWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		this.portraitBounds.left = 0;
		this.portraitBounds.top = 0;
		this.portraitBounds.bottom = maxWidth - this.viewHeight;

		this.portraitBounds.right = (minWidth - this.viewWidth);
		this.landscapeBounds.left = 0;
		this.landscapeBounds.top = 0;
		this.landscapeBounds.bottom = (minWidth - this.viewHeight);

		// On screens of at least 600dp smallest width, the landscape right bound also leaves room
		// for the navigation bar.
		boolean isNotTablet = deviceInfo.smallestWidthDp < 600;

		if (isNotTablet) {
			this.landscapeBounds.right = (maxWidth - this.viewWidth);
		} else {
			this.landscapeBounds.right = (maxWidth - this.viewWidth - deviceInfo.navigationBarHeight);
		}

		this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		this.layoutParams.format = PixelFormat.TRANSLUCENT;
		this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Starts fully hidden on the left; loadPosition at the end of the constructor replaces
		// this.
		this.layoutParams.x = (-this.hiddenOffset);
		this.layoutParams.y = 0;
		this.layoutParams.flags = (0x1010300 | this.layoutParams.flags);
		this.layoutParams.width = this.viewWidth;
		this.layoutParams.height = this.viewHeight;

		this.scroller = new Scroller(context, new DecelerateInterpolator());

		// initial current orientation
		this.orientation = getResources().getConfiguration().orientation;
		// Snap positions are spread along the long side, matching the portrait height range.
		this.snapPositions = CellLayoutAnimator.computeSnapPositions(this.viewHeight, maxWidth);
		// Blinks the bar between opaque and transparent: 500 ms per pass, reversing, repeated 5
		// times after a 5 s delay. It is not started here, and ACTION_DOWN cancels it.
		this.hintAnimator = ObjectAnimator.ofFloat(this.barView, "alpha",
				new float[] { 1.0F, 0.0F });
		this.hintAnimator.setDuration(500L);
		this.hintAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		this.hintAnimator.setRepeatCount(5);
		this.hintAnimator.setStartDelay(5000L);

		// Must run last because it writes layoutParams and reads snapPositions.
		loadPosition(this.orientation, false);
	}

	/**
	 * Message 1 is one animation frame. While the scroller is still running, the frame moves the
	 * window, queues the next frame and updates the side bars. When it has finished, the frame
	 * decides the follow-up step.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				boolean scrollerDone = false;
				try {
					// An ArrayIndexOutOfBoundsException from the scroller is treated the same as a
					// finished scroll.
					scrollerDone = scroller.computeScrollOffset();
				} catch (ArrayIndexOutOfBoundsException e) {
				}

				if (scrollerDone) {
					moveTo(scroller.getCurrX(), scroller.getCurrY(), true);
					sendMessage(handler.obtainMessage(1));

					if (dragStatus == DRAG_STATUS_GONE || dragStatus == DRAG_STATUS_DOWN || dragStatus == DRAG_STATUS_TRIGGERED || dragStatus == DRAG_STATUS_MOVE) {
						int curX = getCurX();
						Rect bounds = getDragRect();

						float progress = 0.0F;
						// Progress is 0 unless the view is more than half hidden. It then runs
						// from 0 at half-hidden to ±1 at fully hidden. With width 148 and
						// hiddenOffset 104 the left case is (x + 74) / 30, so x = -104 gives -1.
						if (curX < bounds.width() / 2) {
							if (curX <= -viewWidth / 2) {
								progress = ((float) curX + viewWidth / 2)
										/ (hiddenOffset - viewWidth / 2);
							}
						} else if (curX >= bounds.width() + viewWidth / 2) {
							progress = (float) (curX - bounds.width() - viewWidth / 2)
									/ (hiddenOffset - viewWidth / 2);
						}

						barView.setSideProgress(progress);
					}
				} else if (dragStatus != DRAG_STATUS_NONE) {
					boolean shouldAninate = true;

					// Only settles after DOWN, LEFT or MOVE animations with the finger lifted.
					// Clearing shouldAninate keeps the status set by the new animation. For
					// example, after animateToSnap ends at the left bound, isNearEdge is true, so
					// the view then hides, and the GONE branch saves the position.
					if (dragStatus != DRAG_STATUS_DRAG
							&& dragStatus != DRAG_STATUS_GONE
							&& dragStatus != DRAG_STATUS_TRIGGERED
							&& !pressed) {
						if (isMisaligned()) {
							shouldAninate = false;

							animateToSnap();
						} else if (isNearEdge()) {
							shouldAninate = false;

							animateHideToEdge();
						}
					}

					// The listener gets the side and a y: the saved portrait y in landscape, the
					// raw press y otherwise. The status stays TRIGGERED, so onTouchEvent rejects
					// touches until setDragStatus or hideView resets it; with no listener it also
					// stays TRIGGERED.
					if (dragStatus == DRAG_STATUS_TRIGGERED) {
						if (listener == null) {
							return;
						}

						Rect rect = getDragRect();
						boolean isLeft = getCurX() < rect.width() / 2;
						if (listener != null) {
							int y = orientation == Configuration.ORIENTATION_LANDSCAPE ? getPortY()
									: downRawY;

							if (actionType == TOUCH_POINT_LEFT_FUNCTION) {
								listener.onDirectionOneTriggered(isLeft, y);
							} else {
								listener.onDirectionTwoTriggered(isLeft, y);
							}
						}

						animateFunctionIcons(false);
					} else if (dragStatus == DRAG_STATUS_GONE && shouldAninate) {
						saveTouchPoint();
					}

					if (shouldAninate && dragStatus != DRAG_STATUS_TRIGGERED) {
						setDragStatus(DRAG_STATUS_NONE);
					}
				}

			default:
				break;
			}
		}
	};

	/**
	 * Cancels a running rotation first, so repeated calls never overlap. Opening turns both icons
	 * from -180 to 0 degrees, and closing turns them from 0 to 180, over 300 ms.
	 */
	public final void animateFunctionIcons(boolean open) {
		if ((iconAnimator != null) && (iconAnimator.isRunning())) {
			iconAnimator.cancel();
		}
		ObjectAnimator left = ObjectAnimator.ofFloat(findViewById(R.id.function_icon_left),
				"rotation", new float[] { open ? -180 : 0, open ? 0 : 180 });
		ObjectAnimator right = ObjectAnimator.ofFloat(findViewById(R.id.function_icon_right),
				"rotation", new float[] { open ? -180 : 0, open ? 0 : 180 });
		left.setDuration(300);
		right.setDuration(300);
		iconAnimator = new AnimatorSet();
		iconAnimator.playTogether(new Animator[] { left, right });
		iconAnimator.setStartDelay(0);
		iconAnimator.start();
	}

	public final void setDragStatus(int status) {
		this.dragStatus = status;
	}

	public interface TouchPointListener {
		boolean onDirectionOneTriggered(boolean onLeft, int touchY);

		boolean onDirectionTwoTriggered(boolean onLeft, int touchY);
	}

	/**
	 * Landscape keeps the current y if it lies within the bounds' height, otherwise it uses the
	 * bounds' centre. Portrait compares the view's centre with each snap position and converts the
	 * closest back to a top edge. For example, with viewHeight 100 and y 230 the centre is 280;
	 * positions 200 and 400 would pick 200, giving 150.
	 */
	public final int getNearestPositionY() {
		int resultY = 0;
		if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int curY = getCurY();
			Rect rect = getDragRect();
			if (curY < 0 || curY > rect.height()) {
				resultY = rect.centerY();
			} else {
				resultY = getCurY();
			}
		} else {
			// calculate nearest y
			int closest = Integer.MAX_VALUE;
			int position = 0;
			int y = getCurY() + this.viewHeight / 2;

			for (int i = 0, size = snapPositions.size(); i < size; ++i) {
				position = snapPositions.get(i);
				int distance = Math.abs(position - y);
				if (distance < closest) {
					closest = distance;
					resultY = position;
				}
			}

			resultY -= this.viewHeight / 2;
		}

		return resultY;
	}

	/**
	 * -1 in either stored value means no saved position, so the view falls back to x 0 and the
	 * second snap position. With isAnimate set it hides at the edge immediately, except during a
	 * trigger or move.
	 */
	public final void loadPosition(int orientation, boolean isAnimate) {
		int x, y;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			x = Prefs.getInt(getContext(), "sp_key_touch_point_land_x", -1);
			y = Prefs.getInt(getContext(), "sp_key_touch_point_land_y", -1);
			this.landscapeX = x;
			this.landscapeY = y;
		} else {
			x = Prefs.getInt(getContext(), "sp_key_touch_point_x", -1);
			y = Prefs.getInt(getContext(), "sp_key_touch_point_y", -1);
			this.portraitX = x;
			this.portraitY = y;
		}

		boolean hasSavedPosition = x != -1 && y != -1;
		if (hasSavedPosition) {
			this.layoutParams.x = x;
			this.layoutParams.y = y;
		} else {
			this.layoutParams.x = 0;
			this.layoutParams.y = (this.snapPositions.get(1));
		}

		if (isAnimate && dragStatus != DRAG_STATUS_TRIGGERED && dragStatus != DRAG_STATUS_MOVE) {
			snapToEdge();
		}
	}

	/**
	 * Reports the window-attached flag instead of the view's visibility.
	 */
	@Override
	public final boolean isShown() {
		return attached;
	}

	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.clear();
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * User drags are clamped to the bounds, with x allowed padding beyond each side. Animated
	 * moves skip the clamp so the view can slide out by hiddenOffset. When not attached,
	 * layoutParams stay unchanged too.
	 */
	public final void moveTo(int x, int y, boolean isAnimating) {
		if (attached) {
			if (!isAnimating) {
				Rect bounds = getDragRect();
				if (x < bounds.left - padding)
					x = bounds.left - padding;
				if (x > bounds.right + padding)
					x = bounds.right + padding;
				if (y < bounds.top) {
					y = bounds.top;
				}
				if (y > bounds.bottom) {
					y = bounds.bottom;
				}
			}
			this.layoutParams.x = x;
			this.layoutParams.y = y;
			this.windowManager.updateViewLayout(this, this.layoutParams);
		}
	}

	private static final int TOUCH_POINT_LEFT_FUNCTION = 0;
	/**
	 * dragStatus values; NONE means idle, and TRIGGERED and MOVE make onTouchEvent ignore input.
	 */
	private static final int DRAG_STATUS_NONE = 0;
	private static final int DRAG_STATUS_DRAG = 1;
	private static final int DRAG_STATUS_LEFT = 2;
	private static final int DRAG_STATUS_DOWN = 3;
	private static final int DRAG_STATUS_GONE = 4;

	private static final int DRAG_STATUS_TRIGGERED = 5;
	public static final int DRAG_STATUS_MOVE = 6;
	private static final int TOUCH_POINT_RIGHT_FUNCTION = 1;

	/**
	 * hide the touchPointView.
	 */
	public final void hideView() {
		if (this.attached) {
			try {
				this.windowManager.removeView(this);
				this.attached = false;
				setDragStatus(DRAG_STATUS_NONE);
				this.handler.removeMessages(1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The orientation comes from the live configuration. A stats event is reported only when an
	 * earlier saved pair exists, not on the first save.
	 */
	private void saveTouchPoint() {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (portraitX == getCurX() && portraitY == getCurY()) {
				return;
			}

			if (Prefs.getInt(getContext(), "sp_key_touch_point_x", -1) != -1
					&& Prefs.getInt(getContext(), "sp_key_touch_point_y", -1) != -1) {
				StatsReporter.logEvent(1037);
			}

			Prefs.putInt(getContext(), "sp_key_touch_point_x", this.layoutParams.x);
			Prefs.putInt(getContext(), "sp_key_touch_point_y", this.layoutParams.y);
			this.portraitX = this.layoutParams.x;
			this.portraitY = this.layoutParams.y;
		} else {
			if (landscapeX == getCurX() && landscapeY == getCurY()) {
				return;
			}

			if (Prefs.getInt(getContext(), "sp_key_touch_point_land_x", -1) != -1
					&& Prefs.getInt(getContext(), "sp_key_touch_point_land_y", -1) != -1) {
				StatsReporter.logEvent(1037);
			}

			Prefs.putInt(getContext(), "sp_key_touch_point_land_x", this.layoutParams.x);
			Prefs.putInt(getContext(), "sp_key_touch_point_land_y", this.layoutParams.y);
			landscapeX = this.layoutParams.x;
			landscapeY = this.layoutParams.y;
		}
	}

	/**
	 * Jumps straight to the fully hidden spot on the nearer side and to the nearest y, without a
	 * scroll. It saves that spot and shows the side bars fully.
	 */
	public final void snapToEdge() {
		if (!scroller.isFinished()) {
			this.scroller.abortAnimation();
		}

		Rect rect = getDragRect();
		boolean isLeft = getCurX() <= rect.width() / 2;
		int x = isLeft ? -this.hiddenOffset : rect.right + this.hiddenOffset;
		int y = getNearestPositionY();
		moveTo(x, y, true);
		saveTouchPoint();

		float progress = isLeft ? -1.0F : 1.0F;
		barView.setSideProgress(progress);
	}

	/**
	 * Reads the live configuration rather than the orientation field, so the bounds follow a
	 * rotation at once.
	 */
	public final Rect getDragRect() {
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeBounds
				: portraitBounds;
	}

	public final boolean isOnRightSide() {
		boolean isLeft = getCurX() <= getDragRect().width() / 2;
		return !isLeft;
	}

	public final int getCurX() {
		return this.layoutParams.x;
	}

	private int getCurY() {
		return this.layoutParams.y;
	}

	public final int getPortY() {
		return portraitY;
	}

	/**
	 * True when x lies between its side's bound and the fully hidden position. On the left that is
	 * -104 < x ≤ 0 in the running example, so a view that is already hidden is not hidden again.
	 */
	private boolean isNearEdge() {
		boolean isNear = false;
		int curX = getCurX();
		Rect rect = getDragRect();
		if (curX > rect.width() / 2) {
			isNear = rect.right <= curX && curX < rect.right + hiddenOffset;
		} else {
			isNear = -hiddenOffset < curX && curX <= 0;
		}
		return isNear;
	}

	/**
	 * A view counts as misaligned when x is strictly between the side bounds or y is off its
	 * nearest position.
	 */
	private boolean isMisaligned() {
		Rect rect = getDragRect();
		int curX = getCurX();
		int curY = getCurY();
		return ((rect.left < curX) && (curX < rect.right))
				|| (curY != getNearestPositionY());
	}

	/**
	 * Duration is 1.2 ms per pixel of straight-line distance, so a move of 300 by 400 takes 600
	 * ms. The LEFT status makes the handler chain into hiding afterwards.
	 */
	private void animateToSnap() {
		int curX = getCurX();
		int curY = getCurY();
		int destY = getNearestPositionY();

		Rect rect = getDragRect();

		boolean isRight = isOnRightSide();
		int destX = isRight ? rect.right : rect.left;
		int deltaX = destX - curX;
		int deltaY = destY - curY;
		int duration = (int) (1.2F * Math.sqrt(deltaX * deltaX + deltaY * deltaY));

		setDragStatus(DRAG_STATUS_LEFT);

		scroller.startScroll(curX, curY, deltaX, deltaY, duration);

		handler.sendMessage(handler.obtainMessage(1));
	}

	/**
	 * Horizontal only, over 500 ms. The GONE status makes the handler save the position when the
	 * scroll ends.
	 */
	public final void animateHideToEdge() {
		int curX = getCurX();
		int curY = getCurY();
		Rect rect = getDragRect();

		boolean isRight = isOnRightSide();
		int destX = isRight ? rect.right + this.hiddenOffset : -this.hiddenOffset;
		int deltaX = destX - curX;

		this.setDragStatus(DRAG_STATUS_GONE);
		this.scroller.startScroll(curX, curY, deltaX, 0, 500);
		handler.sendMessage(handler.obtainMessage(1));
	}

	/**
	 * Slides to half a view width past the nearer edge in 300 ms. Side progress is 0 there, so the
	 * foreground and icons show fully. The status passed in decides what the handler does once the
	 * slide ends.
	 */
	private void animateHalfHide(int dragStatus) {
		int curX = getCurX();
		int curY = getCurY();
		Rect rect = getDragRect();

		boolean isRight = isOnRightSide();
		int destX = isRight ? rect.right + (viewWidth / 2) : -(viewWidth / 2);
		int deltaX = destX - curX;
		int duration = 300;

		setDragStatus(dragStatus);

		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}

		this.scroller.startScroll(curX, curY, deltaX, 0, duration);
		handler.sendMessage(handler.obtainMessage(1));
	}

	/**
	 * When set, every event up to the next ACTION_DOWN is rejected and the velocity tracker
	 * released; ACTION_DOWN clears it.
	 */
	public boolean ignoreGesture = false;

	public final boolean onTouchEvent(MotionEvent event) {
		boolean stopDragEvent = false;
		int action = event.getAction();
		if (dragStatus == DRAG_STATUS_TRIGGERED || dragStatus == DRAG_STATUS_MOVE) {
			return false;
		}

		if (ignoreGesture && action != MotionEvent.ACTION_DOWN) {
			releaseVelocityTracker();
			return false;
		}

		int rawX = (int) event.getRawX();
		int rawY = (int) event.getRawY();
		int x = (int) event.getX();
		int y = (int) event.getY();

		// track velocity in screen coordinates
		event.setLocation(rawX, rawY);
		if (this.velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		}
		this.velocityTracker.addMovement(event);
		// reset
		event.setLocation(x, y);

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			ignoreGesture = false;
			this.downRawX = rawX;
			this.downRawY = rawY;
			this.downX = x;
			this.downY = y;
			if (!scroller.isFinished()) {
				this.scroller.abortAnimation();
			}
			if (this.hintAnimator.isStarted()) {
				this.hintAnimator.cancel();
			}

			// A press on a view outside the bounds, such as a hidden one, slides it half out with
			// status DOWN. A press on a visible view keeps its status.
			int curX = getCurX();
			int curY = getCurY();
			Rect rect = getDragRect();

			boolean xIsValid = curX >= rect.left && curX <= rect.right;
			boolean yIsValid = curY >= rect.top && curY <= rect.bottom;
			if (!xIsValid || !yIsValid) {
				animateHalfHide(DRAG_STATUS_DOWN);
			}

			this.pressed = true;
			this.barView.setPressed(true);
			stopDragEvent = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			int upRawX = (int) event.getRawX();
			int upRawY = (int) event.getRawY();
			int dx = Math.abs(upRawX - downRawX);
			int dy = Math.abs(upRawY - downRawY);

			// Only a release from DOWN counts as a gesture. Movement under tapSlop on both axes
			// fires the left function. Otherwise a fast horizontal velocity or a horizontal
			// distance over the threshold fires the right one; at density 2, dx 50 passes 40 even
			// when slow. Anything else fires nothing.
			if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && dragStatus == DRAG_STATUS_DOWN) {
				if (dx < tapSlop && dy < tapSlop) {
					// 判断为点击
					dispatchAction(TOUCH_POINT_LEFT_FUNCTION);
				} else {
					ViewConfiguration vc = ViewConfiguration.get(getContext());
					velocityTracker.computeCurrentVelocity(1000, vc.getScaledMaximumFlingVelocity());
					boolean flingResult = Math.abs(velocityTracker.getXVelocity()) > flingVelocityThreshold
							|| dx > flingDistanceThreshold;
					if (flingResult) {
						dispatchAction(TOUCH_POINT_RIGHT_FUNCTION);
					}
				}
			}
			pressed = false;
			// Every release settles the view unless a trigger is running: it snaps if misaligned,
			// otherwise hides if near an edge.
			if (dragStatus != DRAG_STATUS_TRIGGERED) {
				if (isMisaligned()) {
					animateToSnap();
				} else if (isNearEdge()) {
					animateHideToEdge();
				}
			}
			this.barView.setPressed(false);
			stopDragEvent = true;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_MOVE:
			// While DOWN, moves are left for the release to judge. Otherwise dragging starts: the
			// scroll stops and the window's corner follows the raw pointer minus the press offset
			// inside the view.
			if (dragStatus == DRAG_STATUS_DOWN) {
				stopDragEvent = true;
			} else {
				if (dragStatus != DRAG_STATUS_DRAG) {
					setDragStatus(DRAG_STATUS_DRAG);
					if (!scroller.isFinished()) {
						this.scroller.abortAnimation();
					}
				}
				moveTo(rawX - downX, rawY - downY, false);
				stopDragEvent = true;
			}
			break;
		default:
			stopDragEvent = true;
			break;
		}

		return stopDragEvent;
	}

	/**
	 * Reports a stats event and starts the half-hide slide with TRIGGERED. The listener is only
	 * called when that slide finishes.
	 */
	private void dispatchAction(int action) {
		actionType = action;
		switch (action) {
		case TOUCH_POINT_LEFT_FUNCTION:
			StatsReporter.logEvent(1029);
			break;
		case TOUCH_POINT_RIGHT_FUNCTION:
			StatsReporter.logEvent(1030);
			break;
		}

		this.animateHalfHide(DRAG_STATUS_TRIGGERED);
	}

	protected final void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// The flag makes the GL vendor, renderer and version strings get read and handed to
		// AppInitializer only on the first draw.
		if (glInfoPending) {
			glInfoPending = false;
			String vendor = GLES10.glGetString(GLES10.GL_VENDOR);
			String renderer = GLES10.glGetString(GLES10.GL_RENDERER);
			String version = GLES10.glGetString(GLES10.GL_VERSION);

			AppInitializer.setGlRenderer(getContext(), renderer);
			AppInitializer.setGlVendor(getContext(), vendor);
			AppInitializer.setGlVersion(getContext(), version);
			AppInitializer.commitGlInfo();
		}
	}
}
