/*
 * Spawns ambient fog particles around the client player, at most one candidate per tick. A tick is
 * skipped when the player is submerged, when the blended air haze is disabled, or when the player
 * stands more than 10 blocks above the ground below them. Each candidate gets a random angle and
 * radius, is dropped onto the heightmap surface of its column, and is kept only if that column is
 * close enough to the player's height and the chosen block is empty air. The smoothed biome
 * settings decide the spawn chance.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

final class AmbientMistEmitter implements ParticleEmitter {
	/**
	 * Blocks the player may be above the surface. It is checked once for the player's own column
	 * and again for each candidate column.
	 */
	private static final double MAX_PLAYER_HEIGHT_ABOVE_SURFACE = 10.0;
	/**
	 * How far a candidate column's surface may rise above the player before the candidate is
	 * rejected.
	 */
	private static final double MAX_SPAWN_HEIGHT_ABOVE_PLAYER = 6.0;

	@Override
	public void tick(EmitterContext context) {
		if (!NotSubmergedCondition.INSTANCE.test(context)) {
			return;
		}
		if (!AirHazeBiomeSettings.current().enabled) {
			return;
		}
		if (isPlayerTooHighAboveSurface(context)) {
			return;
		}

		// The chance scales with the smoothed spawn rate. At rate 2 it is 0.5, and from rate 4
		// upward every attempt passes the roll.
		trySpawn(context, AtmosphericsParticles.FOG.get(), AmbientMistProfile.GENERIC, 0.25f * AirHazeBiomeSettings.current().spawnRate, false, 1);
	}

	private static void trySpawn(EmitterContext context, SimpleParticleType particle, AmbientMistProfile profile, float chance, boolean surface, int attempts) {
		RandomSource random = context.random();
		for (int i = 0; i < attempts; i++) {
			// A failed roll costs this attempt only and leaves no retry.
			if (random.nextFloat() >= chance) {
				continue;
			}

			LocalPlayer player = context.player();
			ClientLevel world = context.world();
			double angle = random.nextDouble() * Math.PI * 2.0;
			// The radius starts 3 blocks out. With maxDistance 20 it spans 3 to 18; with any
			// maxDistance of 13 or less the span stays 3 to 11.
			double radius = 3.0 + random.nextDouble() * Math.max(8.0, profile.maxDistance - 5.0);
			double x = player.getX() + Math.cos(angle) * radius;
			double z = player.getZ() + Math.sin(angle) * radius;
			BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
			// The heightmap ignores leaves, so mist settles under tree canopies rather than on top
			// of them.
			BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
			// These two checks reject columns more than 10 blocks below the player or more than 6
			// above, such as cliff drops or walls.
			if ((player.getY() - top.getY()) > MAX_PLAYER_HEIGHT_ABOVE_SURFACE) {
				continue;
			}
			if ((top.getY() - player.getY()) > MAX_SPAWN_HEIGHT_ABOVE_PLAYER) {
				continue;
			}
			// The particle spawns between 0.35 and 3.35 blocks above the column's top.
			double y = top.getY() + 0.35 + random.nextDouble() * 3.0;

			BlockPos spawnPos = BlockPos.containing(x, y, z);
			// Only empty blocks host a particle, which keeps mist from spawning inside terrain.
			if (!world.isEmptyBlock(spawnPos)) {
				continue;
			}

			// Tiny random horizontal drift, plus the profile's vertical speed.
			double dx = (random.nextDouble() - 0.5) / 75.0;
			double dz = (random.nextDouble() - 0.5) / 75.0;
			world.addParticle(particle, x, y, z, dx, profile.verticalSpeed, dz);
		}
	}

	/**
	 * Applies the same 10-block surface rule as the per-candidate check, but to the player's own
	 * column, so one lookup can end the whole tick.
	 */
	private static boolean isPlayerTooHighAboveSurface(EmitterContext context) {
		LocalPlayer player = context.player();
		ClientLevel world = context.world();
		BlockPos playerColumn = BlockPos.containing(player.getX(), player.getY(), player.getZ());
		BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, playerColumn);
		return (player.getY() - top.getY()) > MAX_PLAYER_HEIGHT_ABOVE_SURFACE;
	}
}
