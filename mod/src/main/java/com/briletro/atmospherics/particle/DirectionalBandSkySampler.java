/*
 * Picks spawn points in a band offset along X from the local player, scattered with Gaussian noise
 * and raised above the terrain in that column. X and Z are chosen first because the height lookup
 * needs the column. The final Y comes from PlayerAreaGaussianSampler.sampleY, and the block
 * position is built from the final coordinates.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.client.player.LocalPlayer;

public final class DirectionalBandSkySampler implements SpawnSampler {
    private final double forwardDistance;
    private final double forwardJitter;
    private final double lateralSigma;
    private final double heightOffset;
    private final double heightSigma;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;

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
        LocalPlayer player = context.player();
        // The band sits forwardDistance toward negative X from the player.
        double x = player.getX()
            + 0.5D
            - forwardDistance
            + (context.random().nextGaussian() * forwardJitter)
            + offsetX;
        // Only Z takes the lateral spread, and the player's facing is never read, so the band does
        // not turn with the view.
        double z = player.getZ()
            + 0.5D
            + (context.random().nextGaussian() * lateralSigma)
            + offsetZ;
        BlockPos samplePos = BlockPos.containing(x, player.getY(), z);
        BlockPos topPos = context.world().getHeightmapPos(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            samplePos
        );
        // The higher of the player and the surface top plus one wins, keeping the base above
        // hills. Example: player Y 64, top 70, heightOffset 10 gives max(74, 81) = 81.
        double baseY = Math.max(
            player.getY() + heightOffset,
            topPos.getY() + 1.0D + heightOffset
        );
        double y = PlayerAreaGaussianSampler.sampleY(baseY, context, heightSigma, offsetY);
        return new SpawnSample(x, y, z, BlockPos.containing(x, y, z));
    }
}
