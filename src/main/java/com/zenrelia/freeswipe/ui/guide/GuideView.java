/*
 * Builds the dimmed overlay that GuideActivity shows: it inflates the guide layout, hides the open
 * guide by default and creates two endlessly repeating animators that the activity starts and
 * cancels. The hand animator slides the hand image right, and the fade animator pulses the next
 * button's alpha. At construction it computes the cell size shared through CellLayout's static
 * fields and takes centerY from CellLayoutAnimator.computeBounds. onLayout then places the hand
 * and arrow by hand around that line, overriding the frame layout's own placement of those two
 * children.
 */
package com.zenrelia.freeswipe.ui.guide;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.ui.view.CellLayout;
import com.zenrelia.freeswipe.ui.view.CellLayoutAnimator;

import java.util.List;

public final class GuideView extends FrameLayout {
	/**
	 * 25 dp converted to pixels with the system display density; it sets how far above centerY the
	 * arrow's top sits.
	 */
	private static final int arrowOffset = (int) (25 * Resources.getSystem()
			.getDisplayMetrics().density);
	/**
	 * The full sideways travel of the hand in pixels, reached when progress hits 1.
	 */
	private static final int swipeDistance = (int) (100 * Resources
			.getSystem().getDisplayMetrics().density);

	private int centerY;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	View openGuide;
	/**
	 * Shown unless the activity switches to the open guide.
	 */
	View flipGuide = null;
	private ImageView handImage = null;
	private ImageView arrowImage = null;

	ValueAnimator handAnimator = null;
	ValueAnimator fadeAnimator = null;
	private View nextButton = null;

	private final Interpolator interpolator;

	public GuideView(Context context) {
		super(context);

		setBackgroundColor(0xdd000000);

		setFitsSystemWindows(true);
		LayoutInflater.from(getContext()).inflate(R.layout.guide_view, this);

		openGuide = findViewById(R.id.guide_to_open_swither);
		flipGuide = findViewById(R.id.guide_to_flip);
		openGuide.setVisibility(View.GONE);

		nextButton = findViewById(R.id.guide_next);
		handImage = findViewById(R.id.hand);
		arrowImage = findViewById(R.id.arrow);
		arrowImage.setImageResource(R.drawable.guide_arrow_right);

		paint.setColor(0xFFFFFFFF);
		interpolator = new AccelerateInterpolator();

		handAnimator = new ValueAnimator();
		handAnimator.setFloatValues(0, 1);
		handAnimator.setDuration(1000);
		handAnimator.setRepeatCount(ValueAnimator.INFINITE);
		// On a repeating ValueAnimator the start delay applies only before the first cycle, so the
		// 500 ms pause happens once.
		handAnimator.setStartDelay(500);
		handAnimator.setInterpolator(new AccelerateInterpolator());
		handAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						Float value = (Float) valueAnimator.getAnimatedValue();
						// The value is eased twice: the animator's own AccelerateInterpolator maps
						// fraction t to t², then this one squares it again. At t = 0.5 the value
						// is 0.25 and progress is 0.0625, so the hand has moved only 6.25 of its
						// 100 dp.
						float progress = interpolator.getInterpolation(value);

						handImage
								.setTranslationX(progress * swipeDistance);
					}
				});

		fadeAnimator = new ValueAnimator();
		fadeAnimator.setFloatValues(1, 0.3f);
		fadeAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						Float value = (Float) valueAnimator.getAnimatedValue();
						// CycleInterpolator(0.5) gives sin(πt), so the value runs 1 → 0.3 → 1 over
						// each 3000 ms pass. At t = 0.5 it is 1 + (0.3 − 1)·1 = 0.3, and it stays
						// within [0.3, 1].
						nextButton.setAlpha(Math.abs(value));
					}
				});
		fadeAnimator.setInterpolator(new CycleInterpolator(0.5f));
		fadeAnimator.setDuration(3000);
		fadeAnimator.setRepeatCount(ValueAnimator.INFINITE);
		fadeAnimator.setRepeatMode(ValueAnimator.REVERSE);

		// Must run before cellWidth and cellHeight are read below, because those are static fields
		// that this call fills in.
		CellLayout.updateCellSize(getResources());

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Taking the short side as width and the long side as height keeps the result the same in
		// either orientation.
		final int width = Math.min(metrics.widthPixels, metrics.heightPixels);
		final int height = Math.max(metrics.widthPixels, metrics.heightPixels);
		final int cellWidth = CellLayout.cellWidth;
		final int cellHeight = CellLayout.cellHeight;

		List<Integer> bounds = CellLayoutAnimator.computeBounds(
				cellHeight, height);
		// Only the second entry of the bounds is kept; it fixes the vertical line that the hand
		// and arrow are centred on.
		centerY = bounds.get(1);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The hand starts with a third of its width past the left edge and is centred vertically
		// on centerY; its translationX then slides it right from there.
		int left = -handImage.getMeasuredWidth() / 3;
		int right = left + handImage.getMeasuredWidth();
		int top = centerY - handImage.getMeasuredHeight() / 2;
		int bottom = top + handImage.getMeasuredHeight();
		handImage.layout(left, top, right, bottom);

		// The arrow's right edge sits at 1.8 arrow widths, so its left edge is at 0.8 widths. A 50
		// px arrow spans x 40 to 90, with its top 25 dp above centerY.
		right = (int) (arrowImage.getMeasuredWidth() * 1.8f);
		left = right - arrowImage.getMeasuredWidth();
		top = centerY - arrowOffset;
		bottom = top + arrowImage.getMeasuredHeight();
		arrowImage.layout(left, top, right, bottom);
	}
}
