/*
 * Picks candidate particle spawn points around the local player and pairs each one with the top of
 * its terrain column, read from the MOTION_BLOCKING_NO_LEAVES heightmap. sampleSky places points
 * on a shell of radius horizontalSpread that reaches from just below the player's level to
 * straight overhead. The other two samplers scatter points horizontally and set them on the
 * ground. Every sampler returns null when the column top is below the minimum build height plus
 * one, so callers must handle null; sampleSky also drops points that are not above the terrain.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Shared spawn position sampling and ground probing around the player. */
final class DrySpawnField {
    private DrySpawnField() {}

    static SpawnSample sampleSky(ClientLevel world, LocalPlayer player, RandomSource random, double horizontalSpread) {
        double theta = random.nextDouble() * Math.PI * 2.0D;
        // The absolute difference of two products of uniforms lies in [0, 1] and is densest near
        // 0, so u spans [0.4, 1.0] with most samples near 0.4.
        double uUnclamped = Math.abs(random.nextDouble() * random.nextDouble() - random.nextDouble() * random.nextDouble());
        double u = 0.4D + uUnclamped * 0.6D;
        // cos(phi) equals 2u - 1, so the height offset runs from -0.2 * spread at u = 0.4 to
        // +spread at u = 1; with spread 20, y ranges from player Y - 4 to player Y + 20.
        double phi = Math.acos(2.0D * u - 1.0D);
        double sinPhi = Math.sin(phi);
        double x = player.getX() + Math.sin(theta) * sinPhi * horizontalSpread;
        double y = player.getY() + Math.cos(phi) * horizontalSpread;
        double z = player.getZ() + Math.cos(theta) * sinPhi * horizontalSpread;
        BlockPos columnPos = BlockPos.containing(x, y, z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // The point must lie strictly above its column's terrain top, so samples inside or under
        // the ground are rejected.
        if (top.getY() < world.getMinBuildHeight() + 1 || top.getY() >= y) {
            return null;
        }
        return new SpawnSample(x, y, z, top);
    }

    static SpawnSample sampleSurface(ClientLevel world, LocalPlayer player, RandomSource random, double horizontalSpread) {
        // Subtracting two uniforms gives a triangular offset in (-spread, spread) that favours the
        // centre; the added 0.5 moves that centre half a block in X and Z.
        double x = player.getX() + 0.5D + (random.nextDouble() - random.nextDouble()) * horizontalSpread;
        double z = player.getZ() + 0.5D + (random.nextDouble() - random.nextDouble()) * horizontalSpread;
        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        if (top.getY() < world.getMinBuildHeight() + 1) {
            return null;
        }
        // Keeps the sampled X and Z but puts Y one block above the heightmap Y.
        return new SpawnSample(x, top.getY() + 1.0D, z, top);
    }

    static SpawnSample sampleBlockSurface(ClientLevel world, LocalPlayer player, RandomSource random, double horizontalSpread) {
        double x = player.getX() + 0.5D + (random.nextDouble() - random.nextDouble()) * horizontalSpread;
        double z = player.getZ() + 0.5D + (random.nextDouble() - random.nextDouble()) * horizontalSpread;
        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        if (top.getY() < world.getMinBuildHeight() + 1) {
            return null;
        }
        // Snaps to the centre of the top block and adds up to 0.35 blocks of jitter per axis, so
        // the point stays inside that block's column; Y sits 0.02 above the heightmap Y.
        double jitterX = (random.nextDouble() - 0.5D) * 0.7D;
        double jitterZ = (random.nextDouble() - 0.5D) * 0.7D;
        return new SpawnSample(top.getX() + 0.5D + jitterX, top.getY() + 0.02D, top.getZ() + 0.5D + jitterZ, top);
    }

    record SpawnSample(double x, double y, double z, BlockPos top) {
        Vec3 pos() {
            return new Vec3(x, y, z);
        }
    }
}
