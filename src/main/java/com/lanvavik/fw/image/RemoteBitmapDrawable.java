/*
 * Shows one bitmap through a BitmapShader on a Paint and draws it into contentRect as a plain or
 * rounded rectangle, fading it in over an optional placeholder. A bitmap can come from the
 * constructor, from the BitmapProvider when loading is triggered by a bounds or visibility change,
 * or through BitmapLoadCallback. Every path goes through onBitmapLoaded, which rebuilds the shader
 * and its scale matrix in updateShader. loadState gates loading, which starts only from
 * STATE_NONE. Hiding an unpinned drawable drops the bitmap and shader and returns to STATE_NONE,
 * so the next visible session loads again. requestId grows with each new request and each
 * cancellation, so results that arrive late are ignored.
 */
package com.lanvavik.fw.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvavik.fw.async.callback.Callback;
import com.lanvavik.fw.async.callback.SimpleCallback;
import com.lanvavik.fw.graphics.drawable.BaseDrawable;
import com.lanvavik.fw.util.BitUtils;

import java.lang.ref.WeakReference;

/**
 * A drawable that displays a bitmap taken from a {@link BitmapProvider} or delivered by a load
 * callback, fading it in over a placeholder.
 */
public final class RemoteBitmapDrawable extends BaseDrawable {
    /**
     * 加载状态
     */
    private static final int STATE_NONE = 0;
    /**
     * These codes serve both as loadState values and as the flags argument of onBitmapLoaded,
     * where STATE_NONE means a normal delivery and STATE_LOADING a synchronous provider hit that
     * skips the fade.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_COMPLETED = 2;
    private static final int STATE_FAILED = 3;
    /**
     * 显示bitmap
     */
    private WeakReference<BitmapProvider> providerRef;
    private WeakReference<Object> ownerRef;
    private WeakReference<com.lanvavik.fw.async.callback.Callback<Bitmap>> listenerRef;
    private String url;
    private Bitmap bitmap;
    private boolean eagerLoad;
    private Paint paint;
    private Matrix matrix;
    private Object lock;
    private int loadState = STATE_NONE;
    /**
     * 0 means no fade is running; otherwise the wall-clock millisecond at which the fade-in began.
     */
    private long fadeStartTime;
    /**
     * Length of the fade-in in milliseconds; draw divides the time since fadeStartTime by this.
     */
    private long fadeDuration = 280L;
    private Shader shader;
    private boolean fadeEnabled = true;
    private ColorFilter colorFilter;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    /**
     * Counter compared by BitmapLoadCallback against the id it was created with; any increment
     * makes older callbacks stale.
     */
    private int requestId;
    /**
     * When true, setVisible(false) keeps the bitmap, and setVisible may start a load even while
     * hidden.
     */
    private boolean pinned;

    /*显示图片占位*/
    private Drawable placeholder = null;

    /**
     * onBitmapLoaded sets STATE_COMPLETED, but loadState is then put back to STATE_NONE, so the
     * loading guards in setVisible and onBoundsChange still treat this drawable as not loaded.
     * Pinned, as no provider could load the given bitmap again once hiding dropped it.
     */
    public RemoteBitmapDrawable(final Bitmap bitmap) {
        this();
        pinned = true;
        onBitmapLoaded(STATE_NONE, bitmap);
        loadState = STATE_NONE;
    }

    /**
     * Holds the drawable weakly so a pending load does not keep it alive. A result is applied only
     * while the drawable's requestId still equals the captured one: a callback for request 3 that
     * arrives after setVisible(false) raised the counter to 4 is dropped.
     */
    private static final class BitmapLoadCallback extends SimpleCallback {
        private final int requestId;
        private final WeakReference<RemoteBitmapDrawable> ownerRef;

        public BitmapLoadCallback(final RemoteBitmapDrawable owner, final int requestId) {
            super();
            this.requestId = requestId;
            this.ownerRef = new WeakReference<RemoteBitmapDrawable>(owner);
        }

        @Override
        public final void onResult(final Object out) {
            // The raw SimpleCallback type makes onResult receive Object, so the result is cast to
            // Bitmap here.
            final Bitmap bitmap = (Bitmap) out;
            final RemoteBitmapDrawable owner = ownerRef.get();
            if (owner != null && owner.requestId == requestId) {
                owner.onBitmapLoaded(STATE_NONE, bitmap);
            }
        }
    }

    public RemoteBitmapDrawable() {
        matrix = new Matrix();
        lock = new Object();
        loadState = STATE_NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final BaseDrawable setSize(final int width, final int height) {
        // Forces a shader rebuild with flag 1, which recomputes the matrix for the new size and
        // restarts the fade if a bitmap is present, fading is enabled and the drawable is visible.
        super.setSize(width, height);
        //update size
        updateShader(1);
        return this;
    }

    /**
     * Does nothing unless the provider is still reachable, url is non-empty and nothing has been
     * loaded yet. A bitmap the provider returns at once is applied as STATE_LOADING, which shows
     * it without a fade.
     */
    private void loadBitmap() {
        final BitmapProvider provider = providerRef == null ? null : providerRef.get();
        if (provider != null && url != null && !TextUtils.isEmpty(url) && loadState == STATE_NONE) {
            final Rect bounds = getBounds();
            final Object owner = ownerRef == null ? null : ownerRef.get();
            final int baseWidth = bounds.width();
            final int baseHeight = bounds.height();
            Bitmap bitmap = provider.getBitmap();
            if (bitmap != null) {
                onBitmapLoaded(STATE_LOADING, bitmap);
            } else {
                // Raising requestId here makes any callback from an earlier request fail its id
                // check.
                loadState = STATE_LOADING;
                final int requestId = ++this.requestId;
                final com.lanvavik.fw.async.callback.Callback cb = new BitmapLoadCallback(this, requestId);
            }
        }
    }

    /**
     * Ends any running fade and restores full opacity, so the bitmap is drawn at alpha 255 on the
     * next frame.
     */
    private void resetFade() {
        fadeStartTime = 0L;
        if (paint != null && paint.getAlpha() != 255) {
            paint.setAlpha(255);
        }
        invalidateSelf();
    }

    @Override
    public final void draw(final Canvas canvas) {
        if (paint != null && shader != null) {
            if (fadeStartTime > 0L) {
                // Fade progress as a fraction of fadeDuration; for example 140 ms into a 280 ms
                // fade gives 0.5 and alpha (int)(255 * 0.5) = 127. A negative value, as when the
                // clock moves back, is treated as finished.
                float normalized = ((float) (System.currentTimeMillis() - fadeStartTime)) / ((float) fadeDuration);
                if (normalized < 0.0f || normalized > 1.0f) {
                    /*Make this condition fail safe and make sure the alpha is always within bounds*/
                    normalized = 1.0f;
                }
                paint.setAlpha((int) (255.0f * normalized));
                if (normalized >= 1.0f) {
                    /*Time to stop.*/
                    fadeStartTime = 0;
                } else {
                    /*Draw placeholder*/
                    if (placeholder != null) {
                        // While the bitmap is still partly transparent, the placeholder is drawn
                        // beneath it so the image appears to fade in over it.
                        placeholder.draw(canvas);
                    }
                    /*Set it to invalidate again, so we can update the state until the fade is
                    completed, while the bitmap is being drawn now*/
                    invalidateSelf();
                }
            }
            // Only a negative cornerRadius selects a plain rectangle; zero still goes through
            // drawRoundRect.
            if (this.cornerRadius < 0) {
                canvas.drawRect(contentRect, paint);
            } else {
                canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, paint);
            }
        } else {
            /*No shader/paint*/
            if (placeholder != null) {
                // Without a shader only the placeholder is shown, and any pending fade is cleared
                // so it does not start late.
                placeholder.draw(canvas);
                fadeStartTime = 0L;
            }
        }
    }

    @Override
    public final int getIntrinsicHeight() {
        // The size comes from the placeholder, because the remote bitmap may not exist yet; -1
        // means no intrinsic size.
        return placeholder != null ? placeholder.getIntrinsicHeight() : -1;
    }

    @Override
    public final int getIntrinsicWidth() {
        return placeholder != null ? placeholder.getIntrinsicWidth() : -1;
    }

    @Override
    protected final void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        if (placeholder != null) {
            placeholder.setBounds(bounds);
        }
        // Flag 0 keeps the existing shader and only recomputes its matrix for the new bounds, so a
        // resize does not restart the fade.
        updateShader(0);
        if ((eagerLoad || (isVisible() && getCallback() != null && loadOnVisible)) && loadState == STATE_NONE) {
            loadBitmap();
        }
    }

    @Override
    public final void setAlpha(final int alpha) {
    }

    @Override
    public final void setColorFilter(final ColorFilter cf) {
        // Stored as well as applied, because the Paint is created lazily in updateShader, which
        // re-applies this filter.
        colorFilter = cf;
        applyColorFilter();
    }

    private void applyColorFilter() {
        if (paint != null) {
            paint.setColorFilter(colorFilter);
        }
    }

    @Override
    public final void clearColorFilter() {
        super.clearColorFilter();
        colorFilter = null;
        applyColorFilter();
    }

    @Override
    public final int getOpacity() {
        // During a fade the bitmap is drawn with partial alpha, so it cannot report opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * For STATE_NONE and STATE_LOADING, stores the bitmap, marks it completed, and rebuilds the
     * shader. STATE_LOADING adds flag 2, giving updateShader(3), which is forced and immediate, so
     * no fade. The listener is notified only after the shader is ready. Other codes leave the
     * bitmap untouched.
     */
    final void onBitmapLoaded(final int flags, final Bitmap bitmap) {
        switch (flags) {
            case STATE_NONE:
            case STATE_LOADING: {
                this.bitmap = bitmap;
                loadState = STATE_COMPLETED;
                updateShader(1 | (flags == STATE_LOADING ? 2 : 0));
                final com.lanvavik.fw.async.callback.Callback<Bitmap> listener = listenerRef == null ? null : listenerRef.get();
                if (listener != null) {
                    listener.onResult(this.bitmap);
                }
            }
            break;
            default:
                if (flags != STATE_FAILED) {
                    loadState = STATE_FAILED;
                }
                break;
        }
    }

    /**
     * Updates the shader with new flag by parameter. Will also apply matrix to support ScaleType.
     */
    private void updateShader(final int flags) {
        final boolean forced = BitUtils.hasFlags(flags, 1);
        final boolean immediate = BitUtils.hasFlags(flags, 2);
        if (paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            applyColorFilter();
        } else {
            // The shader is detached first, so if the bitmap is gone the paint draws nothing from
            // the old image.
            paint.setShader(null);
        }

        if (bitmap == null) {
            //Seems like no bitmap, no shader and no fading.
            fadeStartTime = 0L;
            return;
        }
        //If the shader is null or a rebuild is forced then we create new one
        if (shader == null || forced) {
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // A fade starts only when a shader is newly built, fading is enabled, the drawable is
            // visible and the immediate flag is clear.
            fadeStartTime = fadeEnabled && isVisible() && !immediate ? System.currentTimeMillis() : 0L;
        }
        //If shader is not assigned yet we assign it to the paint.
        if (paint.getShader() != shader) {
            paint.setShader(shader);
        }
        //Lastly we take care of the transformation. After this point all the checks are about
        //transformation.
        final Rect bounds = getBounds();
        final int dw = bitmap.getWidth();
        final int dh = bitmap.getHeight();
        final int left = bounds.left;
        final int top = bounds.top;
        matrix.reset();
        final float wScale = bounds.width() / (float) dw;
        final float hScale = bounds.height() / (float) dh;
        final boolean nullDrawable = (contentRect.width() <= 0 || contentRect.height() <= 0);
        // With an empty contentRect the matrix stays identity.
        if (!nullDrawable) {
            if (scaleType == ImageView.ScaleType.FIT_START) {
                final float diffScale = Math.min(bounds.width() / (float) dw, bounds.height() / (float) dh);
                matrix.preScale(diffScale, diffScale);
                matrix.postTranslate(left, top);
            } else if (scaleType == ImageView.ScaleType.FIT_END) {
                final float diffScale = Math.min(bounds.width() / (float) dw, bounds.height() / (float) dh);
                matrix.preScale(diffScale, diffScale);
                matrix.postTranslate(left + bounds.width() - (dw * diffScale), top + bounds.height() - (dh * diffScale));
            } else if (scaleType == ImageView.ScaleType.FIT_CENTER || scaleType == ImageView.ScaleType.CENTER_CROP) { //fit inside (or cover) the bounds and center
                final float diffScale = scaleType == ImageView.ScaleType.FIT_CENTER
                        ? Math.min(bounds.width() / (float) dw, bounds.height() / (float) dh)
                        : Math.max(bounds.width() / (float) dw, bounds.height() / (float) dh);
                matrix.preScale(diffScale, diffScale);
                matrix.postTranslate(left + (bounds.width() - (dw * diffScale)) / 2, top + (bounds.height() - (dh * diffScale)) / 2);
            } else { // fit_xy
                matrix.preScale(wScale, hScale);
                matrix.postTranslate(left, top);
            }
        }
        shader.setLocalMatrix(matrix);
        invalidateSelf();
    }

    @Override
    public final boolean setVisible(final boolean visible, final boolean restart) {
        // Loads on the first show of a visible session, or while pinned, when eager loading is set
        // or a callback is attached with loadOnVisible.
        if ((pinned || visible) && loadState == STATE_NONE && (eagerLoad || (getCallback() != null && loadOnVisible))) {
            //This is the visibility case. Loading image for the first time in this visible session.
            loadBitmap();
        } else if (!visible && !pinned) {
            //This is the non-visible case. We free the memory of the bitmap.
            if (STATE_LOADING == loadState) {
                final BitmapProvider provider = providerRef == null ? null : providerRef.get();
                // Raising requestId cancels the pending request in effect, since its callback will
                // fail the id check.
                if (STATE_LOADING == loadState && provider != null) {
                    loadState = STATE_NONE;
                    requestId += 1;
                    resetFade();
                    invalidateSelf();
                }
            }
            // Dropping the bitmap and shader and returning to STATE_NONE releases the image while
            // hidden and lets the next show load it again.
            loadState = STATE_NONE;
            bitmap = null;
            if (null != paint) {
                paint.setShader(null);
            }
            shader = null;
            invalidateSelf();
        }
        //Setting 0 shouldn't really matter, but after doing this we are certain that fading won't
        //interfere in the invisible state.
        if (fadeStartTime != 0L) {
            resetFade();
        }
        return super.setVisible(visible, restart);
    }
}
