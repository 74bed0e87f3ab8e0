package com.briletro.atmospherics.particle;

import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_746;

/**
 * Positions follow a Gaussian around the player. A sigma of 0 places every sample exactly at the
 * offset.
 */
public final class GaussianSkySampler implements SpawnSampler {
    private final double horizontalSigma;
    private final double heightOffset;
    private final double heightSigma;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;

    public GaussianSkySampler(double horizontalSigma, double heightOffset, double heightSigma, float offsetX, float offsetY, float offsetZ) {
        this.horizontalSigma = horizontalSigma;
        this.heightOffset = heightOffset;
        this.heightSigma = heightSigma;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    @Override
    public SpawnSample sample(EmitterContext context) {
        class_746 player = context.player();
        double x = PlayerAreaGaussianSampler.sampleX(player, context, horizontalSigma, offsetX);
        double z = PlayerAreaGaussianSampler.sampleZ(player, context, horizontalSigma, offsetZ);

        class_2338 samplePos = class_2338.method_49637(x, player.method_23318(), z);
        class_2338 topPos = context.world().method_8598(class_2902.class_2903.field_13203, samplePos);

        // The base is never below the column top + 1 plus heightOffset, but the Gaussian draw can
        // still put y under it.
        double baseY = Math.max(player.method_23318() + heightOffset, topPos.method_10264() + 1.0 + heightOffset);
        double y = PlayerAreaGaussianSampler.sampleY(baseY, context, heightSigma, offsetY);
        return new SpawnSample(x, y, z, class_2338.method_49637(x, y, z));
    }
}
