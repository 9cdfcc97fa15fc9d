/*
 * Paints a full-screen charging background: a solid theme colour, then a two-layer sine wave whose
 * fill height follows the battery level, plus a particle bubble effect while charging.
 * onSizeChanged bakes the wave into a bitmap shader sized to the view, and onDraw only moves that
 * shader with a matrix, using waterLevelRatio for height, waveShiftRatio for horizontal scroll and
 * amplitudeRatio for vertical stretch. updateBatteryStatus picks the theme and level and, when
 * charging, requests a layout so onLayout can place and start the bubble emitter over the anchor
 * view. stopCharging and detaching tear the emitter down. A press outside a visible view in
 * dismissViews hides it.
 */
package com.lanvavik.battery.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.lanvavik.battery.R;
import com.lanvavik.battery.ChargingManager;
import com.lanvavik.battery.model.BatteryLevelEstimate;
import com.lanvavik.util.AppUtils;
import com.lanvavik.fw.util.DensityUtils;
import com.fx.particle.ParticleSystem;
import com.fx.particle.ParticleView;
import com.fx.particle.initializer.AccelerationInitializer;
import com.fx.particle.initializer.ScaleInitializer;
import com.fx.particle.initializer.SpeedInitializer;

import java.util.ArrayList;
import java.util.List;

public class BatteryChargingBackgroundView extends FrameLayout {
    private static int defaultSize = 200;

    /**
     * Colours chosen by updateBatteryStatus: LOW when levelBucket() returns 1, NORMAL otherwise.
     * waveColor tints the wave shader and backgroundColor fills the canvas first on every draw.
     */
    enum Theme {
        LOW(0xfff83e3e, 0xfffc6d6b, 0xfffd9d9c),
        NORMAL(0xff2172d7, 0xff2796f7, 0xff56aefc);
        final int waveColor;
        final int waterColor;
        final int backgroundColor;

        Theme(int waveColor, int waterColor, int backgroundColor) {
            this.waveColor = waveColor;
            this.waterColor = waterColor;
            this.backgroundColor = backgroundColor;
        }
    }

    /**
     * Vertical wave stretch relative to the amplitude baked into the bitmap: onDraw scales by
     * amplitudeRatio / 0.005, so the default 0.005 gives a scale of 1 and 0.01 doubles the wave
     * height.
     */
    private float amplitudeRatio = 0.005f;
    private int minSize;
    private Theme theme = Theme.NORMAL;

    private BitmapShader waveShader;
    private Matrix waveMatrix;
    private Paint wavePaint;

    /**
     * Fraction of the height covered by water, 0 to 1; the constructor sets it to 0.2 via
     * setProgress(20) before any battery status arrives.
     */
    private float waterLevelRatio = 0.8f;
    /**
     * Horizontal scroll of the wave as a fraction of the view width; the animator sweeps it from 0
     * to 1.
     */
    private float waveShiftRatio = 0f;
    private float centerY;
    private AnimatorSet waveAnimator;

    private ParticleSystem bubbleHelper;
    private Bitmap bubbleBitmap;
    private BatteryLevelEstimate batteryStatus;
    private View anchorView;
    /**
     * Set by updateBatteryStatus and consumed by the next onLayout, which clears it after one
     * pass.
     */
    private boolean chargingActive;

    /**
     * Views hidden by onInterceptTouchEvent when a press lands outside them; callers add to this
     * list directly and null entries are skipped.
     */
    public List<View> dismissViews;

    public BatteryChargingBackgroundView(Context context) {
        this(context, null);
    }

    public BatteryChargingBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryChargingBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipToPadding(false); //让view的padding也能绘制出来
        setWillNotDraw(false);
        waveMatrix = new Matrix();
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        // Targets waveShiftRatio from 0 to 1 every 2600 ms with linear, endlessly repeating
        // timing, so each cycle covers one full width at constant speed.
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(this, "waveShiftRatio", 0f, 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(2600);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        waveAnimator = new AnimatorSet();
        waveAnimator.play(waveShiftAnim);
        setProgress(20);
        // Requires the context to be an Activity, since ensureBubbleResources casts it.
        ensureBubbleResources();
        dismissViews = new ArrayList<View>(2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(theme.backgroundColor);
        minSize = canvas.getWidth();
        if (canvas.getHeight() < minSize) {
            minSize = canvas.getHeight();
        }

        if (waveShader != null) {
            //任意一次绘制时都保证有effect
            if (wavePaint.getShader() == null) {
                wavePaint.setShader(waveShader);
            }

            //动态更新着色器的坐标系统
            waveMatrix.setScale(1f, amplitudeRatio / 0.005f, 0, centerY);
            waveMatrix.postTranslate(waveShiftRatio * getWidth(), (0.5f - waterLevelRatio) * getHeight());
            waveShader.setLocalMatrix(waveMatrix);

            // Vertical CLAMP extends the transparent top row above the bitmap and the white bottom
            // row below it, so the rect fills the whole view after the translation.
            canvas.drawRect(0, 0, getWidth(), getHeight(), wavePaint);
        } else {
            wavePaint.setShader(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        minSize = w;
        if (h < minSize) {
            minSize = h;
        }
        // One sine period per view width: the angle step is 2π / width, so for width 400 each
        // column advances about 0.0157 radians.
        double wavelengthToScreenWidth = Math.PI * 2 / getWidth();
        // Amplitude baked into the bitmap is 0.5% of the height, e.g. 5 px for a height of 1000,
        // matching the 0.005 divisor in onDraw.
        float deltaAmp = getHeight() * 0.005f;
        centerY = getHeight() * 0.5f;

        float waveShiftPx = getWidth();

        Bitmap bitmapShader = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasShader = new Canvas(bitmapShader);
        Paint waterPaint = new Paint();
        waterPaint.setStrokeWidth(2);
        waterPaint.setAntiAlias(true);
        // One extra column and row so the lines reach the last pixel; the waveY array and the
        // modulo below use this widened width.
        final int width = getWidth() + 1;
        final int height = getHeight() + 1;
        float[] waveY = new float[width];

        // Back wave colour: white at round(0.3 * 255) = 77 alpha, drawn first so the opaque front
        // wave covers it wherever they overlap.
        int shaderWaveColor = Color.argb(Math.round(0.3f * Color.alpha(Color.WHITE)),
                Color.red(Color.WHITE),
                Color.green(Color.WHITE),
                Color.blue(Color.WHITE));

        //get waves' y position first
        waterPaint.setColor(shaderWaveColor);
        // Each column gets a vertical line from the sine value down to the bottom, filling the
        // area under the curve; the y values are kept for the front wave.
        for (int i = 0; i < width; i++) {
            float y = (float) (centerY + deltaAmp * Math.sin(i * wavelengthToScreenWidth));
            canvasShader.drawLine(i, y, i, height, waterPaint);
            waveY[i] = y;
        }

        waterPaint.setColor(Color.WHITE);
        int dstIndex;
        // Front wave reuses the stored curve offset by a quarter of the width, a quarter period;
        // for width 400 (401 columns) column 0 takes waveY[100] and column 301 wraps to waveY[0].
        for (int x = 0; x < width; x++) {
            dstIndex = (x + (int) (waveShiftPx / 4)) % width;
            canvasShader.drawLine(x, waveY[dstIndex], x, height, waterPaint);
        }

        waveShader = new BitmapShader(bitmapShader, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        wavePaint.setShader(waveShader);
        updateColorFilter();
    }

    private void updateColorFilter() {
        // SRC_ATOP with an opaque colour repaints every baked pixel in theme.waveColor while
        // keeping that pixel's alpha, so the back wave stays translucent and the front wave
        // opaque.
        wavePaint.setColorFilter(new PorterDuffColorFilter(theme.waveColor, PorterDuff.Mode.SRC_ATOP));
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        if (this.amplitudeRatio != amplitudeRatio) {
            this.amplitudeRatio = amplitudeRatio;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Maps a 0 to 100 percentage to a ratio, e.g. 45 gives 0.45; values outside that range are
        // not clamped.
        setWaterLevelRatio(progress / 100f);
    }

    private void startWaveAnimation() {
        // The isStarted guard keeps repeated attach or visibility events from restarting the cycle
        // from 0.
        if (waveAnimator != null && !waveAnimator.isStarted()) {
            waveAnimator.start();
        }
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        if (this.waveShiftRatio != waveShiftRatio) {
            this.waveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    private void setWaterLevelRatio(float waterLevelRatio) {
        if (this.waterLevelRatio != waterLevelRatio) {
            this.waterLevelRatio = waterLevelRatio;
            invalidate();
        }
    }

    private void stopWaveAnimation() {
        if (waveAnimator != null) {
            waveAnimator.end();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        startWaveAnimation();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops the wave and tears down the bubble effect, so neither keeps running
        // after the view leaves the window.
        stopWaveAnimation();
        super.onDetachedFromWindow();
        stopCharging();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only GONE stops the wave; VISIBLE and INVISIBLE both restart it and pull the latest
        // estimate from ChargingManager, so the view catches up on changes made while it was
        // hidden.
        if (visibility == GONE) {
            stopWaveAnimation();
        } else {
            startWaveAnimation();
            updateBatteryStatus(ChargingManager.getInstance(getContext()).detector.stats);
        }
    }

    public final void updateBatteryStatus(BatteryLevelEstimate status) {
        batteryStatus = status;
        theme = status.levelBucket() == 1 ? Theme.LOW : Theme.NORMAL;
        setProgress(status.level);
        updateColorFilter();

        // Bubbles run only for status 2 with a level below 100; any other status tears them down
        // at once.
        if (status.status == BatteryManager.BATTERY_STATUS_CHARGING && status.level < 100) {
            chargingActive = true;
            requestLayout(); //因为要计算气泡的位置
        } else {
            chargingActive = false;
            stopCharging();
        }

        invalidate();
    }

    public final void stopCharging() {
        chargingActive = false;
        // Tear-down order: cancel the animator if it is running, remove the particle view from
        // the container, then drop bubbleHelper so the next ensureBubbleResources builds a fresh
        // helper.
        if (bubbleHelper != null) {
            ParticleSystem helper = bubbleHelper;
            if (helper.animator != null && helper.animator.isRunning()) {
                helper.animator.cancel();
            }
            helper.container.removeView(helper.view);
            helper.view = null;
            helper.container.postInvalidate();
            helper.pool.addAll(helper.activeParticles);
            bubbleHelper = null;
        }
    }

    private void ensureBubbleResources() {
        // Bubble sprite: an 8 dp circle of half-transparent white, created once and reused by
        // every later helper.
        if (bubbleBitmap == null) {
            int bubbleSize = DensityUtils.dpToPx(getContext(), 8);
            bubbleBitmap = Bitmap.createBitmap(bubbleSize, bubbleSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bubbleBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0x80ffffff);
            canvas.drawCircle(bubbleSize / 2f, bubbleSize / 2f, bubbleSize / 2f, paint);
        }
        if (bubbleHelper == null) {
            float density = DensityUtils.dpToPx(getContext(), 1);

            //创建例子特效辅助
            ParticleSystem helper = new ParticleSystem((Activity) getContext(), bubbleBitmap, this);
            // density is the pixel count of 1 dp, so these values scale with the screen; e.g. at 3
            // px per dp accelY is -3.3e-05.
            float accelY = -1.1e-05f * density;
            helper.initializers.add(new AccelerationInitializer(accelY, accelY));
            helper.initializers.add(new ScaleInitializer());
            helper.initializers.add(new SpeedInitializer(
                    -0.002f * density * helper.density,
                    0.002f * density * helper.density,
                    -0.005f * density * helper.density,
                    -0.009f * density * helper.density));
            bubbleHelper = helper;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        anchorView = findViewById(R.id.background_anchor_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only on the layout requested by updateBatteryStatus while charging, and needs
        // anchorView from onFinishInflate to be present.
        if (chargingActive && batteryStatus != null) {
            ensureBubbleResources();
            ParticleSystem helper = bubbleHelper;
            // endTime and elapsed are both 0 until the emitter first starts.
            if (helper.endTime == helper.elapsed) {
                // place the emitter over the anchor view and start emitting
                int[] location = new int[2];
                anchorView.getLocationInWindow(location);
                // A single matching gravity gives minX and maxX one x; otherwise they take the
                // anchor's left and right edges. Each x is a window position minus
                // windowLocation[0], e.g. anchor at x=120, width 80 and windowLocation[0]=20 give
                // 100 and 180.
                if (ParticleSystem.hasGravity(Gravity.LEFT)) {
                    helper.minX = location[0] - helper.windowLocation[0];
                    helper.maxX = helper.minX;
                } else if (ParticleSystem.hasGravity(Gravity.RIGHT)) {
                    helper.minX = location[0] + anchorView.getWidth() - helper.windowLocation[0];
                    helper.maxX = helper.minX;
                } else if (ParticleSystem.hasGravity(Gravity.CENTER_HORIZONTAL)) {
                    helper.minX = location[0] + anchorView.getWidth() / 2 - helper.windowLocation[0];
                    helper.maxX = helper.minX;
                } else {
                    helper.minX = location[0] - helper.windowLocation[0];
                    helper.maxX = location[0] + anchorView.getWidth() - helper.windowLocation[0];
                }
                // Same rule vertically for helper.minY and helper.maxY, using window y minus
                // helper.windowLocation[1].
                if (ParticleSystem.hasGravity(Gravity.TOP)) {
                    helper.minY = location[1] - helper.windowLocation[1];
                    helper.maxY = helper.minY;
                } else if (ParticleSystem.hasGravity(Gravity.BOTTOM)) {
                    helper.minY = anchorView.getHeight() + location[1] - helper.windowLocation[1];
                    helper.maxY = helper.minY;
                } else if (ParticleSystem.hasGravity(Gravity.CENTER_VERTICAL)) {
                    helper.minY = anchorView.getHeight() / 2 + location[1] - helper.windowLocation[1];
                    helper.maxY = helper.minY;
                } else {
                    helper.minY = location[1] - helper.windowLocation[1];
                    helper.maxY = anchorView.getHeight() + location[1] - helper.windowLocation[1];
                }
                helper.emittedCount = 0;
                helper.startTime = System.currentTimeMillis();
                helper.emitRate = 0.002f;
                helper.view = new ParticleView(helper.container.getContext(), helper);
                helper.container.addView(helper.view, 0);
                helper.endTime = -1L;
                helper.view.particles = helper.activeParticles;
                // pre-advance the particles so the effect starts already filled
                long frames = helper.elapsed / 1000L / 2L;
                if (frames != 0L) {
                    long frameTime = helper.elapsed / frames;
                    for (int i = 1; i <= frames; i++) {
                        helper.update(i * frameTime + 1L);
                    }
                }
                helper.view.postInvalidate();
            }
        }

        // Cleared after every layout, so later layouts skip the placement until
        // updateBatteryStatus sets it again.
        chargingActive = false;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Only the top and bottom insets become padding; with clipToPadding off, the background
        // and wave still paint under the system bars. Returning true consumes the insets, so
        // children do not apply them again.
        setPadding(0, insets.top, 0, insets.bottom);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean consumed = false;
        // On a press outside a visible dismiss view, every such view is hidden and the event is
        // intercepted, so the children beneath never see that gesture; other actions fall through
        // to the default behaviour.
        for (View v : dismissViews) {
            if (v != null && v.getVisibility() == View.VISIBLE && ev.getAction() == MotionEvent.ACTION_DOWN
                    && !AppUtils.isInsideView(ev, v)) {
                v.setVisibility(View.GONE);
                consumed = true;
            }
        }
        return consumed || super.onInterceptTouchEvent(ev);
    }
}
