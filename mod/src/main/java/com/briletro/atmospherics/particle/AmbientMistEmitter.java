/*
 * Spawns ambient fog particles around the player while haze is enabled for the current biome. tick
 * applies a chain of gates first: the player is not submerged, haze is on in both config and biome
 * settings, no shader pack is active, and the player is not far above the ground. trySpawn then
 * rolls a biome-scaled chance, picks a random point on a ring around the player, and places one
 * particle just above that column's surface if the spot is open air.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

final class AmbientMistEmitter implements ParticleEmitter {
    private static final double MAX_PLAYER_HEIGHT_ABOVE_SURFACE = 10.0;
    private static final double MAX_SPAWN_HEIGHT_ABOVE_PLAYER = 6.0;

    @Override
    public void tick(EmitterContext context) {
        if (!NotSubmergedCondition.INSTANCE.test(context)) {
            return;
        }
        if (!AtmosphericsClient.getConfig().airHazeEnabled) {
            return;
        }
        if (!AirHazeBiomeSettings.current().enabled) {
            return;
        }
        if (AtmosphericsClient.isShaderPackActive()) {
            return;
        }
        if (isPlayerTooHighAboveSurface(context)) {
            return;
        }
        // The base chance of 0.25 is scaled by the biome spawn rate, so a rate of 2 gives 0.5, and
        // any product of 1 or more passes the roll on every tick.
        trySpawn(context, AtmosphericsParticles.FOG, AmbientMistProfile.GENERIC,
                0.25F * AirHazeBiomeSettings.current().spawnRate, false);
    }

    private static void trySpawn(
            EmitterContext context,
            SimpleParticleType particle,
            AmbientMistProfile profile,
            float chance,
            boolean surface
    ) {
        RandomSource random = context.random();
        if (random.nextFloat() >= chance) {
            return;
        }
        LocalPlayer player = context.player();
        ClientLevel world = context.world();
        double angle = random.nextDouble() * Math.PI * 2.0;
        // The distance falls in [4, 4 + max(6, maxDistance - 6)). For example, a maxDistance of 20
        // gives 4 to 18 blocks, and any maxDistance of 12 or less gives 4 to 10.
        double radius = 4.0 + random.nextDouble() * Math.max(6.0, profile.maxDistance - 6.0);
        double x = player.getX() + Math.cos(angle) * radius;
        double z = player.getZ() + Math.sin(angle) * radius;
        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // Rejects columns whose surface is more than 10 blocks below the player or more than 6
        // above, which keeps the mist near the player's own level.
        if (player.getY() - top.getY() > MAX_PLAYER_HEIGHT_ABOVE_SURFACE) {
            return;
        }
        if (top.getY() - player.getY() > MAX_SPAWN_HEIGHT_ABOVE_PLAYER) {
            return;
        }
        // The particle starts 0.35 to 3.35 blocks above the heightmap position, and the block
        // there must be empty.
        double y = top.getY() + 0.35 + random.nextDouble() * 3.0;
        BlockPos spawnPos = BlockPos.containing(x, y, z);
        if (!world.isEmptyBlock(spawnPos)) {
            return;
        }
        // Each horizontal velocity component is a small random drift within ±1/150.
        double dx = (random.nextDouble() - 0.5) / 75.0;
        double dz = (random.nextDouble() - 0.5) / 75.0;
        world.addParticle(particle, x, y, z, dx, profile.verticalSpeed, dz);
    }

    /**
     * Samples the heightmap at the player's own column. For example, a player at y 80 over a
     * surface at 68 is 12 blocks above it, which exceeds the 10-block limit.
     */
    private static boolean isPlayerTooHighAboveSurface(EmitterContext context) {
        LocalPlayer player = context.player();
        ClientLevel world = context.world();
        BlockPos playerColumn = BlockPos.containing(player.getX(), player.getY(), player.getZ());
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, playerColumn);
        return player.getY() - top.getY() > MAX_PLAYER_HEIGHT_ABOVE_SURFACE;
    }
}
