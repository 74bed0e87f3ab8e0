package com.briletro.atmospherics.particle;

/** Picks one spawn position for the current tick. */
public interface SpawnSampler {
    SpawnSample sample(EmitterContext context);
}
