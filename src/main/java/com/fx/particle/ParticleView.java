/*
 * A View that drives its ParticleSystem from its own draw pass. Each onDraw advances the emitter
 * with the elapsed time measured on the previous frame, then re-measures elapsed, then draws every
 * particle while holding the list's lock. setParticles must be called before the first draw.
 * update posts an invalidate, which keeps frames coming.
 */
package com.fx.particle;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;

public final class ParticleView extends View {

    public ArrayList<Particle> particles;

    private final ParticleSystem emitter;

    public ParticleView(final Context context, final ParticleSystem emitter) {
        super(context);
        this.emitter = emitter;
    }

    public final void setParticles(final ArrayList<Particle> particles) {
        this.particles = particles;
    }

    @Override
    protected final void onDraw(final Canvas c) {
        super.onDraw(c);
        emitter.update(emitter.elapsed);
        emitter.elapsed = System.currentTimeMillis() - emitter.startTime;
        // Locks the particle list object, the same monitor ParticleSystem.update holds on
        // activeParticles while removing expired particles.
        synchronized (particles) {
            for (int i = 0; i < particles.size(); i++) {
                Particle p = particles.get(i);
                p.draw(c);
            }
        }
    }
}
