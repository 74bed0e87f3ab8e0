package com.briletro.atmospherics.particle;

import net.minecraft.core.BlockPos;

/** Condition that operates on the sampled position rather than player-only context. */
public interface SpawnPositionCondition {
    /**
     * @param context current tick context
     * @param pos sampled world position
     * @return true if the sampled position is acceptable
     */
    boolean test(EmitterContext context, BlockPos pos);
}
