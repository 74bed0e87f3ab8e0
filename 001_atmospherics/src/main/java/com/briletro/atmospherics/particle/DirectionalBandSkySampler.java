package com.briletro.atmospherics.particle;

import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_746;

/**
 * Places spawn points in a band at a fixed world direction, toward -X from the player, regardless
 * of where the player looks.
 */
public final class DirectionalBandSkySampler implements SpawnSampler {
    private final double forwardDistance;
    private final double forwardJitter;
    private final double lateralSigma;
    private final double heightOffset;
    private final double heightSigma;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;

    /**
     * No argument is validated. The offsets are added after the jitter and spread terms.
     */
    public DirectionalBandSkySampler(
        double forwardDistance,
        double forwardJitter,
        double lateralSigma,
        double heightOffset,
        double heightSigma,
        float offsetX,
        float offsetY,
        float offsetZ
    ) {
        this.forwardDistance = forwardDistance;
        this.forwardJitter = forwardJitter;
        this.lateralSigma = lateralSigma;
        this.heightOffset = heightOffset;
        this.heightSigma = heightSigma;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    @Override
    public SpawnSample sample(EmitterContext context) {
        class_746 player = context.player();
        // The band sits forwardDistance toward negative X from the player.
        double x = player.method_23317()
            + 0.5D
            - forwardDistance
            + (context.random().method_43059() * forwardJitter)
            + offsetX;
        double z = player.method_23321()
            + 0.5D
            + (context.random().method_43059() * lateralSigma)
            + offsetZ;
        class_2338 samplePos = class_2338.method_49637(x, player.method_23318(), z);
        class_2338 topPos = context.world().method_8598(
            class_2902.class_2903.field_13203,
            samplePos
        );
        // The base is the higher of the player's Y and the column top plus 1, both raised by
        // heightOffset. This keeps the band above the terrain, and never below the player's level
        // plus the offset.
        double baseY = Math.max(
            player.method_23318() + heightOffset,
            topPos.method_10264() + 1.0D + heightOffset
        );
        double y = PlayerAreaGaussianSampler.sampleY(baseY, context, heightSigma, offsetY);
        // The block position comes from the unrounded coordinates.
        return new SpawnSample(x, y, z, class_2338.method_49637(x, y, z));
    }
}
