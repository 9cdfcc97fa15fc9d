/*
 * A pool-based emitter. The public constructor fills the pool with batchSize (10) particles that
 * share one bitmap, so at most 10 are alive at once. update(time) first moves particles from pool
 * to active while the emission window is open and emittedCount lags emitRate·time. Each new
 * particle is set up by the initializers and placed at a random point in [min, max) with a 3000 ms
 * lifetime. Next, active particles are advanced and expired ones are returned to the pool, and
 * then view is asked to redraw.
 */
package com.fx.particle;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;

import com.fx.particle.modifier.ParticleModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class ParticleSystem {

    public ParticleView view;

    public ViewGroup container;

    public ArrayList<Particle> pool;

    public final ArrayList<Particle> activeParticles;

    private List<Object> updaters;

    public List<ParticleModifier> initializers;

    public ValueAnimator animator;

    private long lifetime;

    public int minX;

    public int maxX;

    public int minY;

    public int maxY;

    public int[] windowLocation;

    public int emittedCount;

    public float emitRate;

    public float density;

    public long startTime;

    public long elapsed;

    public long endTime;

    private int batchSize;

    private Random random;

    public ParticleSystem(final Activity activity, final Bitmap bitmap,
                          final ViewGroup container) {
        this(activity, container);
        for (int i = 0; i < this.batchSize; i++) {
            final Particle particle = new Particle(bitmap);
            this.pool.add(particle);
        }
    }

    private ParticleSystem(final Activity activity, final ViewGroup container) {
        this.random = new Random();
        this.activeParticles = new ArrayList<Particle>();
        this.elapsed = 0L;
        this.container = container;
        this.updaters = new ArrayList<Object>();
        this.initializers = new ArrayList<ParticleModifier>();
        this.batchSize = 10;
        this.pool = new ArrayList<Particle>();
        this.lifetime = 3000L;
        this.windowLocation = new int[2];
        // Measured once here, so later moves of the container are not reflected in windowLocation.
        this.container.getLocationInWindow(this.windowLocation);
        // Horizontal dots per inch divided by 160, the baseline density.
        this.density = activity.getResources().getDisplayMetrics().xdpi / 160.0f;
    }

    public static boolean hasGravity(final int gravity) {
        // True when gravity has no bits outside 0x30: 0x10 and 0 pass, 0x31 fails.
        return (gravity & Gravity.TOP) == gravity;
    }

    private int randomBetween(final int min, final int max) {
        // The upper bound is exclusive: (10, 20) yields 10 to 19. The equal case avoids
        // nextInt(0); max must not be below min.
        return (min == max) ? min : (min + random.nextInt(max - min));
    }

    public final void update(final long time) {
        // emitRate = particles per millisecond of elapsed time
        while (((endTime > 0 && time < endTime) || endTime == -1) && !pool.isEmpty() && emittedCount < emitRate * time) {
            Particle particle = pool.remove(0);
            // Recycled particles still carry the scale and alpha of their previous life, so both
            // are reset before the initializers run.
            particle.scale = 1.0F;
            particle.alpha = 255;
            for (int i = 0; i < initializers.size(); i++) {
                ParticleModifier modifier = initializers.get(i);
                modifier.initParticle(particle, random);
            }
            int x = randomBetween(minX, maxX);
            int y = randomBetween(minY, maxY);
            particle.init(lifetime, x, y);
            particle.configure(time, updaters);

            activeParticles.add(particle);
            emittedCount++;
        }

        synchronized (activeParticles) {
            for (int i = 0; i < activeParticles.size(); i++) {
                Particle particle = activeParticles.get(i);
                if (!particle.update(time)) {
                    particle = activeParticles.remove(i);
                    // Stepping back keeps the element that shifted into slot i from being skipped.
                    i--;
                    pool.add(particle);
                }
            }
        }
        // view must be assigned before the first update.
        view.postInvalidate();
    }
}
