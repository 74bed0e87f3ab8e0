/*
 * Spawns ground-hugging dust particles around the local player in the listed dry biomes. tick
 * checks the enabled flag, the context conditions and the player's biome, sanitizes the shared
 * tuning, then picks one wind direction and rolls independent background and gust bursts. spawnOne
 * creates each particle, placing it on a disc just above the ground and moving it horizontally
 * along that direction.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.util.VoxyCompat;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;

final class DesertDustGroundEmitter implements ParticleEmitter {
    private static final List<SpawnContextCondition> CONTEXT_CONDITIONS = List.of(
            NotSubmergedCondition.INSTANCE,
            ClearWeatherCondition.INSTANCE
    );

    /**
     * The biome is checked only at the player's position; spawn points on the disc are not
     * biome-checked.
     */
    private static final BiomeIsCondition DESERT_BIOME = new BiomeIsCondition(
            Biomes.DESERT,
            Biomes.SAVANNA,
            Biomes.SAVANNA_PLATEAU,
            Biomes.WINDSWEPT_SAVANNA,
            Biomes.BADLANDS,
            Biomes.ERODED_BADLANDS,
            Biomes.WOODED_BADLANDS
    );

    @Override
    public void tick(EmitterContext context) {
        if (!DesertDustGroundTuning.enabled) {
            return;
        }

        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                return;
            }
        }
        // Clamps the tuning before any of the spawn values below are read.
        DesertDustGroundTuning.sanitize();

        LocalPlayer player = context.player();
        if (!DESERT_BIOME.test(context, player.blockPosition())) {
            return;
        }
        DryBiomeProfile profile = DryBiomeProfile.resolve(context.world(), player.blockPosition());
        float weatherCountMult = SandstormWeatherTuning.countMult(context.world());
        RandomSource random = context.random();

        // Wind direction drifts slowly, changing once every 200 ticks.
        long timeBucket = context.world().getGameTime() / 200L;
        // The angle stays within ±0.6 radians of +X; bucket 4 gives sin(1.48) times 0.6, about
        // 0.598. Every particle spawned this tick shares this direction.
        double dirAngle = Math.sin(timeBucket * 0.37) * 0.6;
        double dirCos = Math.cos(dirAngle);
        double dirSin = Math.sin(dirAngle);

        if (random.nextFloat() < DesertDustGroundTuning.backgroundChance) {
            int span = Math.max(0, DesertDustGroundTuning.backgroundBurstMax - DesertDustGroundTuning.backgroundBurstMin);
            // The range is inclusive: the defaults 14 and 22 give a base from 14 to 22.
            int base = DesertDustGroundTuning.backgroundBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            // The count is floored at 1; a base of 20 with multipliers 0.5 and 1.0 gives 10.
            int n = Math.max(1, Math.round(base * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < n; i++) {
                spawnOne(context, dirCos, dirSin, false, profile);
            }
        }

        // This roll is independent of the background roll, so both bursts can fire in one tick.
        if (random.nextFloat() < DesertDustGroundTuning.gustChance) {
            int span = Math.max(0, DesertDustGroundTuning.gustBurstMax - DesertDustGroundTuning.gustBurstMin);
            int base = DesertDustGroundTuning.gustBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            int n = Math.max(1, Math.round(base * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < n; i++) {
                spawnOne(context, dirCos, dirSin, true, profile);
            }
        }
    }

    private void spawnOne(EmitterContext context, double dirCos, double dirSin, boolean gust, DryBiomeProfile profile) {
        RandomSource random = context.random();
        LocalPlayer player = context.player();
        ClientLevel world = context.world();

        double radius = DesertDustGroundTuning.radius * profile.radiusMultiplier();
        double angle = random.nextDouble() * Math.PI * 2;
        // The square root spreads points evenly over the disc's area rather than bunching them
        // near its center.
        double dist = Math.sqrt(random.nextDouble()) * radius;
        double x = player.getX() + 0.5 + Math.cos(angle) * dist;
        double z = player.getZ() + 0.5 + Math.sin(angle) * dist;

        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // Skips columns whose heightmap top sits at the minimum build height.
        if (top.getY() < world.getMinBuildHeight() + 1) {
            return;
        }

        float hMin = Math.max(0.0F, DesertDustGroundTuning.heightMin + profile.minHeightOffset() * 0.5F);
        // Keeps the height band at least 0.001 tall even when the profile shrinks heightMax.
        float hMax = Math.max(hMin + 0.001F, DesertDustGroundTuning.heightMax * profile.maxHeightMultiplier());
        double surfaceBaseY = top.getY() + 1.0;
        double playerBaseY = player.getY() - 1.2;
        // A column top of 64 and a player Y of 80 give a base of 78.8, so the dust stays near a
        // player standing above the ground.
        double baseY = Math.max(surfaceBaseY, playerBaseY);
        double y = baseY + hMin + random.nextFloat() * Math.max(0.001F, hMax - hMin);
        BlockPos spawnPos = BlockPos.containing(x, y, z);
        // A rejected point is dropped rather than retried, so fewer than n particles may spawn.
        if (!world.isEmptyBlock(spawnPos) || !VoxyCompat.isSkyVisible(world, spawnPos)) {
            return;
        }

        // The default gust doubles 0.28 to 0.56 before the profile and weather factors; velocity
        // is horizontal only.
        double speed = DesertDustGroundTuning.speed
                * profile.speedMultiplier()
                * (gust ? DesertDustGroundTuning.gustSpeedMult : 1.0)
                * SandstormWeatherTuning.speedMult(world);
        double vx = dirCos * speed;
        double vz = dirSin * speed;
        world.addParticle(AtmosphericsParticles.DESERT_DUST_GROUND, x, y, z, vx, 0.0, vz);
    }
}
