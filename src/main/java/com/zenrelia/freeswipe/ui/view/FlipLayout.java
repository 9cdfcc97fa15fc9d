/*
 * Frame layout that turns a swipe over a cell into a page flip among pageCount pages. Touches are
 * handled only while floatWindowManager.state is 2. A down on a cell whose item is not type 0
 * arms the gesture, and a move past touch slop enters STATE_FLIPPING and maps swipe length to
 * progress in -1..1. On release, a target of -1, 0 or 1 is picked from progress and fling
 * velocity. A ValueAnimator then drives progress there under FLIPPER_STATE_FLIP and, on a normal
 * end, returns to STATE_DRAG and commits targetPage. The OnFlipListener receives progress, state
 * and page changes.
 */
package com.zenrelia.freeswipe.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrelia.lib.exception.CellBuildException;
import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.model.item.ItemInfo;
import com.zenrelia.freeswipe.ui.core.FlipEffectController;
import com.zenrelia.freeswipe.ui.core.FloatWindowManager;
import com.zenrelia.freeswipe.util.ViewUtils;

public class FlipLayout extends FrameLayout {
    /**
     * Four states in all: STATE_DRAG is idle, STATE_FLIPPING is a finger drag, FLIPPER_STATE_FLIP
     * (2) is the animation to a target, and during STATE_POINTER (3) new downs are refused.
     */
    private static final int STATE_DRAG = 0;
    private static final int STATE_FLIPPING = 1;

    public ValueAnimator flipAnimator = new ValueAnimator();
    private final Handler handler = new Handler();
    /**
     * Screen width over height, used to weigh vertical swipe movement; in portrait it is below 1,
     * for example 1080/1920 gives 0.5625, so vertical motion counts for less.
     */
    private final float aspectRatio;
    private int state = STATE_DRAG;

    private int pageCount;
    private int currentPage;
    private float flipProgress;
    private OnFlipListener flipListener;
    private FlipEffectController flipController;
    private FloatWindowManager floatWindowManager;
    private boolean isDragging;
    private float touchSlop;
    private float flipDistance;
    private float flipOffset;
    public FlipLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        aspectRatio = 1.0f * dm.widthPixels / dm.heightPixels;

        // 400 dp serves both as the minimum fling speed and as the swipe length for a full flip.
        float velocityInDp = 400;
        minFlingVelocity = ViewUtils.dpToPx(context, velocityInDp);
        maxFlingVelocity = ViewUtils.dpToPx(context, 4000);
        // On release, velocities are capped at 65% of the 4000 dp maximum.
        velocityUnit = maxFlingVelocity * 0.65f;

        flipDistance = ViewUtils.dpToPx(context, velocityInDp);
        flipOffset = ViewUtils.dpToPx(getContext(), flipOffset);

        this.touchSlop = ViewConfiguration
                .get(getContext())
                .getScaledTouchSlop();

        flipAnimator.addListener(new Animator.AnimatorListener() {
            // Set on cancel so that onAnimationEnd, which the animator still calls after a cancel,
            // does not commit the page.
            boolean cancelled = false;

            @Override
            public final void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // Applies the final animated value once more, then returns to drag and commits
                    // targetPage; setCurrentPage then zeroes flipProgress.
                    updateFlipAnimation();
                    setState(FlipLayout.STATE_DRAG);
                    setCurrentPage(targetPage);
                }
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });
        flipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                updateFlipAnimation();
            }
        });

    }

    public FlipLayout(Context context) {
        this(context, null);
    }

    public FlipLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setFloatWindowManager(FloatWindowManager floatWindowManager) {
        this.floatWindowManager = floatWindowManager;
    }

    public void setFlipController(FlipEffectController flipController) {
        this.flipController = flipController;
    }

    protected final void updateFlipAnimation() {
        // The animated value is a Float because the animator is only ever given float values, in
        // onTouchEvent.
        if (flipAnimator != null) {
            setFlipProgress(((Float) flipAnimator
                    .getAnimatedValue()).floatValue());
        }
    }

    private VelocityTracker velocityTracker;

    private int targetPage;

    private float downX;
    private float downY;
    private float minFlingVelocity;
    private float maxFlingVelocity;
    private float velocityUnit;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean res = true;
        // In any other controller state every touch is intercepted and the parent is told not to
        // intercept, so the children get no touches and onTouchEvent ignores them.
        if (floatWindowManager.state != 2) {
            ViewGroup vp = (ViewGroup) getParent();
            if (vp != null) {
                vp.requestDisallowInterceptTouchEvent(true);
            }
            return res;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A down while an animation is past 30% of a flip is refused so that the flip
                // finishes. At 30% or less, the down continues below, where it cancels the
                // animation and takes the flip over as a drag.
                if (state == FLIPPER_STATE_FLIP && Math.abs(flipProgress) > 0.3f) {
                    requestDisallowInterceptTouchEvent(true);
                    return false;
                }

                if (state == STATE_POINTER) {
                    requestDisallowInterceptTouchEvent(true);
                    return false;
                }

                downX = event.getX();
                downY = event.getY();

                final int x = (int) downX;
                final int y = (int) downY;
                // Only a down on a cell view can start a flip.
                View view = ViewUtils.findChildAt(this, x, y, AbsCellView.class);
                ItemInfo itemInfo = null;

                if (view != null && (view instanceof AbsCellView)) {
                    itemInfo = ((AbsCellView) view).getItemInfo();
                }

                // No item, or a type-0 item, disarms the gesture by setting downX to -1.
                // Intercepted events then fall through to super.onTouchEvent, and moves are
                // ignored.
                if (itemInfo == null || itemInfo.getItemType() == 0) {
                    downX = -1f;
                    downY = -1f;
                    return true;
                }

                CellLayout currentCellLayout = findViewById(R.id.cell_layout);
                CellLayoutAnimator.animateCellLayout(currentCellLayout, x, y, flipController.flipStates);

                moveX = downX;
                moveY = downY;

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // Each gesture gets a fresh tracker; any tracker left from an earlier gesture is
                // recycled first.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);

                if (state == FLIPPER_STATE_FLIP) {
                    cancelAnimation();
                    setState(STATE_FLIPPING);
                    isDragging = true;
                    requestDisallowInterceptTouchEvent(true);
                }

                // The down is intercepted only if dragging has already begun, as when a running
                // flip was just taken over; otherwise the children receive it until a move passes
                // touch slop.
                res = isDragging;

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                res = isDragging;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                if (downX < 0) {
                    res = isDragging;
                    break;
                }

                moveX = event.getX();
                moveY = event.getY();

                // Once the swipe passes touch slop, the gesture is taken from the children and the
                // first progress is applied at once.
                float distance = Math.abs(getSwipeDistance());
                if (!isDragging && distance > this.touchSlop) {
                    setState(STATE_FLIPPING);
                    res = true;
                    requestDisallowInterceptTouchEvent(true);
                    isDragging = true;

                    updateFlipFromMove();
                }

                res = isDragging;

                break;
            }
            default:
                res = isDragging;
                break;
        }

        return res;
    }

    // Signed swipe length; the vertical part is scaled by the screen's aspect ratio.
    private float getSwipeDistance() {
        // The sign comes only from the horizontal part. Example: downX 100, moveX 70 and a
        // vertical move of 400 at aspect 0.5625 give sqrt(900 + 50625) ≈ 227, returned as -227. A
        // purely vertical swipe counts as negative.
        float offsetX = moveX - downX;
        float offsetY = (moveY - downY) * aspectRatio;
        float distance = FloatMath.sqrt(offsetX * offsetX + offsetY * offsetY);
        if (offsetX > 0) {
            return distance;
        } else {
            return (-distance);
        }
    }

    private float moveX;
    private float moveY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float distance;
        boolean res = true;
        // Same gate as in onInterceptTouchEvent: outside controller state 2, every event is
        // consumed and ignored.
        if (floatWindowManager.state != 2) {
            return res;
        }

        final int action = event.getActionMasked();
        // The gesture was disarmed on down, so plain FrameLayout handling applies.
        if (downX < 0) {
            return super.onTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (state == FLIPPER_STATE_FLIP && Math.abs(flipProgress) > 0.3f) {
                    res = false;
                    break;
                }

                if (state == STATE_POINTER) {
                    res = false;
                    break;
                }

                // A down that arrives here directly, not through interception, starts dragging at
                // once.
                if (state == STATE_DRAG && !isDragging) {
                    requestDisallowInterceptTouchEvent(true);
                    isDragging = true;
                    setState(STATE_FLIPPING);
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (isDragging && state == STATE_FLIPPING) {
                    moveX = event.getX();
                    moveY = event.getY();

                    velocityTracker.addMovement(event);
                    // Velocity is in pixels per second, capped at velocityUnit.
                    velocityTracker.computeCurrentVelocity(1000, velocityUnit);
                    float velocityX = velocityTracker.getXVelocity();
                    float velocityY = velocityTracker.getYVelocity();
                    // Speed combines both axes, but its sign comes from the horizontal velocity
                    // only; zero counts as negative.
                    float velocity = FloatMath.sqrt(velocityX * velocityX + velocityY * velocityY);
                    if (!(velocityX > 0)) {
                        velocity = -velocity;
                    }
                    //0,1,-1
                    float flipTarget = 0;
                    // Past half-way, the flip completes unless the fling points back. Under
                    // half-way, it completes only with a fling faster than minFlingVelocity in the
                    // same direction. Example: progress 0.7 with velocity -10 gives target 0,
                    // while progress 0.3 needs a speed above minFlingVelocity to reach 1.
                    if (flipProgress > 0.5f) {
                        if (velocity >= 0) {
                            flipTarget = 1.0f;
                        } else {
                            flipTarget = 0.0f;
                        }
                    } else if (flipProgress < -0.5f) {
                        if (velocity <= 0) {
                            flipTarget = -1.0f;
                        } else {
                            flipTarget = 0.0f;
                        }
                    } else if (flipProgress >= 0) {
                        if (velocity > minFlingVelocity) {
                            flipTarget = 1.0f;
                        } else {
                            flipTarget = 0.0f;
                        }
                    } else {
                        if (velocity < -minFlingVelocity) {
                            flipTarget = -1.0f;
                        } else {
                            flipTarget = 0.0f;
                        }
                    }

                    // A whole flip takes 800 ms, scaled by the distance left: progress 0.3 to
                    // target 1 takes 560 ms, and 0.3 back to 0 takes 240 ms.
                    long duration = (long) (Math.abs(Math.abs(flipTarget) - Math.abs(flipProgress)) * 800f);

                    // A positive target moves to the next page and a negative one to the previous
                    // page, wrapping: with 3 pages, page 0 flipped to -1 gives page 2.
                    // setPageCount must have been called first, or the modulo divides by zero.
                    if (flipTarget == 0) { // target page
                        targetPage = currentPage;
                    } else if (flipTarget > 0) {
                        targetPage = (currentPage + 1) % pageCount;
                    } else {
                        targetPage = (currentPage - 1 + pageCount) % pageCount;
                    }

                    if (duration < 0) {
                        duration = 1;
                    }

                    if (flipAnimator.isRunning()) {
                        flipAnimator.cancel();
                    }

                    // The state is set before start, so the listener sees FLIPPER_STATE_FLIP while
                    // animation updates arrive.
                    setState(FLIPPER_STATE_FLIP);

                    animatedProgress = flipTarget;
                    flipAnimator.setFloatValues(flipProgress, flipTarget);
                    flipAnimator.setDuration(duration);
                    flipAnimator.start();

                    isDragging = false;
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled drag returns to STATE_DRAG without animating and leaves flipProgress
                // where it was.
                if (isDragging && state == STATE_FLIPPING) {
                    isDragging = false;
                    setState(STATE_DRAG);
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                moveX = event.getX();
                moveY = event.getY();
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }

                // Moves before touch slop only test the distance; progress updates begin with the
                // next move after it.
                if (!isDragging) {
                    distance = Math.abs(getSwipeDistance());
                    if (distance > touchSlop) {
                        setState(STATE_FLIPPING);
                        requestDisallowInterceptTouchEvent(true);
                        isDragging = true;
                    }
                    break;
                }
                updateFlipFromMove();
            }
            break;
        }

        return res;
    }

    private void updateFlipFromMove() {
        float distance = getSwipeDistance();
        // Progress grows linearly up to flipDistance and then stays there: with flipDistance 800
        // px, a 200 px swipe gives 0.25, and anything past 800 px gives ±1.
        float progress = Math.min(flipDistance, Math.abs(distance)) / flipDistance;
        if (distance < 0) {
            progress = -progress;
        }

        setFlipProgress(progress);
    }

    public void setFlipProgress(float value) {
        // Stores progress for the release decision and passes it on; the listener does the visual
        // flip.
        flipProgress = value;
        if (flipListener != null) {
            flipListener.onFlipProgress(value);
        }
    }

    /**
     * Entering STATE_DRAG drops the tracker and any running animation, and entering STATE_FLIPPING
     * ensures a tracker exists. The listener is told only about real changes.
     */
    protected void setState(int state) {
        if (this.state != state) {
            int oldState = this.state;
            this.state = state;

            switch (state) {
                case STATE_DRAG:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    cancelAnimation();
                    break;
                case STATE_FLIPPING:
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    break;
                case FLIPPER_STATE_FLIP:
                    break;
                default:
                    break;
            }

            if (flipListener != null) {
                flipListener.onStateChanged(state, oldState);
            }
        }
    }

    private void cancelAnimation() {
        if (flipAnimator.isRunning()) {
            flipAnimator.cancel();
        }
    }

    public void setCurrentPage(int page) {
        // Resets all progress so the next gesture on the new page starts from zero, then reports a
        // stats event for pages 0 to 2.
        animatedProgress = 0;
        targetPage = page;
        flipProgress = 0;
        currentPage = page;
        switch (page) {
            case 0:
                StatsReporter.logEvent(1011);
                break;
            case 1:
                StatsReporter.logEvent(1010);
                break;
            case 2:
                StatsReporter.logEvent(1012);
                break;
        }

        if (flipListener != null) {
            flipListener.onPageChanged(page);
        }
    }

    private static final int FLIPPER_STATE_FLIP = 2;

    private float animatedProgress;
    private static final int STATE_POINTER = 3;


    public static interface OnFlipListener {
        void onFlipProgress(float progress);

        void onPageChanged(int page);

        void onStateChanged(int state, int oldState);
    }


    public void setOnFlipListener(OnFlipListener listener) {
        flipListener = listener;
    }

    public void setPageCount(int pageCount) {
        // Zero or negative counts are rejected because targetPage is computed modulo pageCount.
        if (pageCount <= 0) {
            throw new CellBuildException("Buggy!");
        }
        this.pageCount = pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
