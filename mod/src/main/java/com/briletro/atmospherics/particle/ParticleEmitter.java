package com.briletro.atmospherics.particle;

/** One source of particles, ticked by ParticleEmitterRuntime with the tick's context. */
public interface ParticleEmitter {
    void tick(EmitterContext context);
}
