/*
 * A bitmap sprite moved by a closed-form formula instead of step integration. With t in
 * milliseconds since startTime, the position is start + v·t + a·t², and the rotation advances
 * rotationSpeed degrees per second. init centres the bitmap on a point and sets the lifetime, and
 * configure sets the start time. update returns false once the lifetime has passed, which tells
 * the owner to recycle the particle. draw rotates and scales around the bitmap centre before
 * translating to the position.
 */
package com.fx.particle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.List;

public final class Particle {
    public float x;

    public float y;
    private float startX;
    private float startY;
    public float velocityX;

    public float velocityY;
    public float accelX;
    public float accelY;
    private List<Object> modifiers;
    public float scale;

    private Matrix matrix;
    private Paint paint;
    public int alpha;
    private float rotation;
    public float baseRotation;
    public float rotationSpeed;
    protected Bitmap bitmap;
    private long lifetime;
    protected long startTime;
    private int pivotX;
    private int pivotY;

    protected Particle() {
        this.scale = 1.0f;
        this.alpha = 255;
        this.baseRotation = 0.0f;
        this.rotationSpeed = 0.0f;
        this.velocityX = 0.0f;
        this.velocityY = 0.0f;
        this.matrix = new Matrix();
        this.paint = new Paint();
    }

    public Particle(final Bitmap bitmap) {
        this();
        this.bitmap = bitmap;
    }

    /**
     * Needs a non-null bitmap. Subtracting half its size makes (x, y) the centre: a 40x20 bitmap
     * at (100, 50) starts at (80, 40).
     */
    public final void init(final long lifetime, final float x, final float y) {
        this.pivotX = bitmap.getWidth() / 2;
        this.pivotY = bitmap.getHeight() / 2;
        this.startX = x - this.pivotX;
        this.startY = y - this.pivotY;
        this.x = startX;
        this.y = startY;
        this.lifetime = lifetime;
    }

    public final Particle configure(final long startTime, final List<Object> modifiers) {
        this.startTime = startTime;
        this.modifiers = modifiers;
        return this;
    }

    public final boolean update(final long currentTime) {
        final long date = currentTime - startTime;
        // A particle stays alive through date == lifetime and expires after that.
        boolean ok = date <= lifetime;
        if (ok) {
            final long squaredDate = date * date;
            // The acceleration term is accel·t² with no one-half factor. For example, startX 10,
            // velocityX 0.1, accelX 0.0001 and date 100 give 10 + 10 + 1 = 21.
            x = startX + velocityX * date + accelX * squaredDate;
            y = startY + velocityY * date + accelY * squaredDate;
            // Dividing by 1000 turns rotationSpeed into degrees per second: speed 90 at date 500
            // adds 45 degrees.
            rotation = baseRotation + (rotationSpeed * date) / 1000.0f;
            for (int i = 0, l = modifiers.size(); i < l; i++) {
                modifiers.get(i);
            }
        }
        return ok;
    }

    public final void draw(final Canvas c) {
        // Order matters: rotation and scale use pivots in bitmap-local coordinates, so the
        // translation to (x, y) must come last.
        this.matrix.reset();
        matrix.postRotate(rotation, pivotX, pivotY);
        matrix.postScale(scale, scale, pivotX, pivotY);
        matrix.postTranslate(x, y);
        paint.setAlpha(alpha);
        c.drawBitmap(bitmap, matrix, paint);
    }
}
