/*
 * Static helpers that draw one coordinate each, as a base plus a standard-normal draw scaled by
 * sigma plus a fixed offset. Each call takes one draw from the context's random source.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.player.LocalPlayer;

public final class PlayerAreaGaussianSampler {
    private PlayerAreaGaussianSampler() {
    }

    public static double sampleX(LocalPlayer player, EmitterContext context, double sigma, float offsetX) {
        return player.getX() + 0.5 + context.random().nextGaussian() * sigma + offsetX;
    }

    public static double sampleZ(LocalPlayer player, EmitterContext context, double sigma, float offsetZ) {
        return player.getZ() + 0.5 + context.random().nextGaussian() * sigma + offsetZ;
    }

    /**
     * Unlike X and Z, Y adds no 0.5 shift, so baseY is used unchanged as the centre.
     */
    public static double sampleY(double baseY, EmitterContext context, double sigma, float offsetY) {
        return baseY + context.random().nextGaussian() * sigma + offsetY;
    }
}
