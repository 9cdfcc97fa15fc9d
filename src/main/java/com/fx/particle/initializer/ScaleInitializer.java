/*
 * Gives each particle a random scale between half and full size, so the bubbles differ in size.
 */
package com.fx.particle.initializer;

import com.fx.particle.Particle;
import com.fx.particle.modifier.ParticleModifier;

import java.util.Random;

public final class ScaleInitializer implements ParticleModifier {
    @Override
    public void initParticle(Particle particle, Random random) {
        particle.scale = 0.5f + random.nextFloat() * 0.5f;
    }
}
