package com.briletro.atmospherics.particle;

import net.minecraft.class_746;

/**
 * Both horizontal axes add 0.5 before the random draw, matching the storm ring's centring.
 */
public final class PlayerAreaGaussianSampler {
    private PlayerAreaGaussianSampler() {
    }

    public static double sampleX(class_746 player, EmitterContext context, double sigma, float offsetX) {
        // Sigma scales only the random draw. The offset is added unscaled afterwards.
        return player.method_23317() + 0.5 + context.random().method_43059() * sigma + offsetX;
    }

    public static double sampleZ(class_746 player, EmitterContext context, double sigma, float offsetZ) {
        return player.method_23321() + 0.5 + context.random().method_43059() * sigma + offsetZ;
    }

    public static double sampleY(double baseY, EmitterContext context, double sigma, float offsetY) {
        return baseY + context.random().method_43059() * sigma + offsetY;
    }
}
