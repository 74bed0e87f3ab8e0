package com.briletro.atmospherics.particle;

import net.minecraft.class_310;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Built once per tick by ParticleEmitterRuntime, which clamps rain to 0..1.
 */
public record EmitterContext(
        class_310 client,
        class_638 world,
        class_746 player,
        class_5819 random,
        float rain
) {
}
