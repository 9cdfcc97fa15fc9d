/*
 * Sets up a particle as ParticleSystem takes it from the pool, before it is placed and started.
 */
package com.fx.particle.modifier;

import com.fx.particle.Particle;

import java.util.Random;

public interface ParticleModifier {
    void initParticle(Particle particle, Random random);
}
