package com.briletro.atmospherics.particle;

import net.minecraft.core.BlockPos;

/** A spawn sample containing both the world position and the block position it maps to. */
public record SpawnSample(double x, double y, double z, BlockPos pos) {
}
