/*
 * Gives each particle a vertical acceleration picked uniformly from [min, max], in pixels per
 * squared millisecond; a negative value makes it rise faster over its life.
 */
package com.fx.particle.initializer;

import com.fx.particle.Particle;
import com.fx.particle.modifier.ParticleModifier;

import java.util.Random;

public final class AccelerationInitializer implements ParticleModifier {
    private final float min;
    private final float max;

    public AccelerationInitializer(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void initParticle(Particle particle, Random random) {
        particle.accelY = min + random.nextFloat() * (max - min);
    }
}
