package com.briletro.atmospherics.particle;

/** Condition that operates on the tick context alone, before any position is sampled. */
public interface SpawnContextCondition {
    /**
     * @param context current tick context
     * @return true if spawning may go on this tick
     */
    boolean test(EmitterContext context);
}
