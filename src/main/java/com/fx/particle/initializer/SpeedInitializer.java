/*
 * Gives each particle a velocity whose x and y components are picked uniformly from their
 * ranges, in pixels per millisecond (negative y moves up).
 */
package com.fx.particle.initializer;

import com.fx.particle.Particle;
import com.fx.particle.modifier.ParticleModifier;

import java.util.Random;

public final class SpeedInitializer implements ParticleModifier {
    private final float minX;
    private final float maxX;
    private final float minY;
    private final float maxY;

    public SpeedInitializer(float minX, float maxX, float minY, float maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public void initParticle(Particle particle, Random random) {
        particle.velocityX = minX + random.nextFloat() * (maxX - minX);
        particle.velocityY = minY + random.nextFloat() * (maxY - minY);
    }
}
