/*
 * Picks a particle spawn point around the local player. X and Z are drawn from Gaussians centred
 * near the player's position. Y is then drawn from a Gaussian centred above the player or above
 * the highest motion-blocking, non-leaf block in that column, whichever is higher. Calls draw X,
 * then Z, then Y from the shared random source.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.client.player.LocalPlayer;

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
        LocalPlayer player = context.player();
        double x = PlayerAreaGaussianSampler.sampleX(player, context, horizontalSigma, offsetX);
        double z = PlayerAreaGaussianSampler.sampleZ(player, context, horizontalSigma, offsetZ);

        BlockPos samplePos = BlockPos.containing(x, player.getY(), z);
        // The lookup depends only on the sampled column, so passing the player's Y here does not
        // change the surface height returned.
        BlockPos topPos = context.world().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, samplePos);

        // Example: with the player at Y 64, the column top at 70 and heightOffset 10, baseY =
        // max(74, 81) = 81. This keeps the centre above roofs and terrain in that column.
        double baseY = Math.max(player.getY() + heightOffset, topPos.getY() + 1.0 + heightOffset);
        double y = PlayerAreaGaussianSampler.sampleY(baseY, context, heightSigma, offsetY);
        return new SpawnSample(x, y, z, BlockPos.containing(x, y, z));
    }
}
