package com.briletro.atmospherics.particle;

import net.minecraft.class_2338;

/** A spawn sample containing both the world position and the block position it maps to. */
public record SpawnSample(double x, double y, double z, class_2338 pos) {
}
