/*
 * Spawns sand-dust particles close to the ground around the local player when the feet tuning's
 * enabled flag is set, both context conditions pass and the player stands in one of the listed dry
 * biomes. Each tick first releases part of any queued gust. It then may spawn a background burst
 * at once, and may add a new gust to the queue for later ticks. spawnOne scatters each particle at
 * a random distance around the player and lifts it above the ground column. It drops the particle
 * if that block is solid or has no sky, and otherwise gives it a horizontal velocity along a wind
 * direction shared by the whole tick.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.config.SandstormWeatherProfile;
import com.briletro.atmospherics.util.VoxyCompat;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;

final class DesertSandstormFeetEmitter implements ParticleEmitter {
    private static final List<SpawnContextCondition> CONTEXT_CONDITIONS = List.of(
        NotSubmergedCondition.INSTANCE,
        RainCondition.INSTANCE
    );
    private static final BiomeIsCondition DESERT_BIOME = new BiomeIsCondition(
        Biomes.DESERT,
        Biomes.SAVANNA,
        Biomes.SAVANNA_PLATEAU,
        Biomes.WINDSWEPT_SAVANNA,
        Biomes.BADLANDS,
        Biomes.ERODED_BADLANDS,
        Biomes.WOODED_BADLANDS
    );
    /**
     * Gust particles are spread over about this many ticks, because each tick releases a fifth of
     * what is left, with a minimum of one.
     */
    private static final int GUST_DURATION_TICKS = 5;
    /**
     * Particles still owed from earlier gusts; every early return below clears it, so a pending
     * gust is dropped rather than resumed later.
     */
    private int gustQueueRemaining;
    private float gustQueueThunderMult = 1.0F;

    @Override
    public void tick(EmitterContext context) {
        if (!DesertSandstormFeetTuning.enabled) {
            gustQueueRemaining = 0;
            return;
        }

        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                gustQueueRemaining = 0;
                return;
            }
        }
        // Runs only after the context conditions pass and before any tuning value is read, so the
        // burst and height pairs used below are ordered min ≤ max.
        DesertSandstormFeetTuning.sanitize();

        LocalPlayer player = context.player();
        if (!DESERT_BIOME.test(context, player.blockPosition())) {
            gustQueueRemaining = 0;
            return;
        }

        DryBiomeProfile profile = DryBiomeProfile.resolve(context.world(), player.blockPosition());
        float weatherCountMult = SandstormWeatherTuning.countMult(context.world());
        RandomSource random = context.random();
        // The wind direction is constant within each 200-tick bucket. Its angle stays within ±0.6
        // rad, so the cosine is at least about 0.83 and the drift keeps a positive X component
        // while speed is positive.
        long timeBucket = context.world().getGameTime() / 200L;
        double dirAngle = Math.sin(timeBucket * 0.37D) * 0.6D;
        double dirCos = Math.cos(dirAngle);
        double dirSin = Math.sin(dirAngle);
        boolean weatherActive = context.world().isRaining() || context.world().isThundering();
        // Fixed at 1.0 here, so every chance, count and speed it multiplies keeps its base value;
        // gusts rolled now store this value for their queued particles.
        float thunderMult = 1.0F;
        // While it rains or thunders the scale is floored at 1, so a rain value below 1 does not
        // lower the chances below.
        float rainScale = weatherActive ? Math.max(context.rain(), 1.0F) : context.rain();

        if (gustQueueRemaining > 0) {
            // A queue of 20 releases 4, 3, 2, 2, 1, … particles per tick, so the gust is
            // front-loaded; queues below 5 release one per tick.
            int perTick = Math.max(1, gustQueueRemaining / GUST_DURATION_TICKS);
            perTick = Math.min(perTick, gustQueueRemaining);
            for (int i = 0; i < perTick; i++) {
                spawnOne(context, dirCos, dirSin, true, gustQueueThunderMult, profile);
            }
            gustQueueRemaining -= perTick;
        }

        // With the defaults during weather, 0.72 × 1 × 1 gives a 72% chance of a burst each tick.
        float bgChance = Math.min(1.0F, DesertSandstormFeetTuning.backgroundChance * rainScale * thunderMult);
        if (random.nextFloat() < bgChance) {
            int span = Math.max(0, DesertSandstormFeetTuning.backgroundBurstMax - DesertSandstormFeetTuning.backgroundBurstMin);
            // The base count is uniform over [min, max]; when min equals max the draw is skipped
            // and the base is the minimum.
            int base = DesertSandstormFeetTuning.backgroundBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            // The count is rounded and floored at 1, so a passing roll always spawns something.
            // For example, base 2 with burst multiplier 1.5 and count multiplier 1 gives 3.
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < n; i++) {
                spawnOne(context, dirCos, dirSin, false, thunderMult, profile);
            }
        }

        float gustChance = Math.min(1.0F, DesertSandstormFeetTuning.gustChance * rainScale * thunderMult);
        if (random.nextFloat() < gustChance) {
            int span = Math.max(0, DesertSandstormFeetTuning.gustBurstMax - DesertSandstormFeetTuning.gustBurstMin);
            int base = DesertSandstormFeetTuning.gustBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            // A new gust adds to any remainder instead of replacing it, and it starts draining
            // next tick because this tick's drain already ran.
            gustQueueRemaining += n;
            gustQueueThunderMult = thunderMult;
        }
    }

    private void spawnOne(EmitterContext context, double dirCos, double dirSin, boolean gust, float thunderMult,
                          DryBiomeProfile profile) {
        RandomSource random = context.random();
        LocalPlayer player = context.player();
        ClientLevel world = context.world();
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(world);
        double radius = DesertSandstormFeetTuning.radius * profile.radiusMultiplier() * weatherProfile.distanceMult;
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double dist = biasedStormDistance(random, radius);
        double x = player.getX() + 0.5D + Math.cos(angle) * dist;
        double z = player.getZ() + 0.5D + Math.sin(angle) * dist;

        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // Columns whose heightmap top lies at the very bottom of the build range get no particle.
        if (top.getY() < world.getMinBuildHeight() + 1) return;

        // Only part of the biome's minimum height offset applies to the low variant.
        float hMin = Math.max(0.0F, (DesertSandstormFeetTuning.heightMin + profile.minHeightOffset() * 0.35F) * weatherProfile.heightMult);
        // hMax stays at least 0.001 above hMin, and heightSpreadMult scales the band above hMin.
        // With heightMin 0.2, heightMax 3, zero offset and all multipliers 1, particles rise 0.2
        // to 3.0 blocks above the base.
        float hMax = Math.max(
            hMin + 0.001F,
            hMin
                + (DesertSandstormFeetTuning.heightMax * profile.maxHeightMultiplier() * weatherProfile.heightMult - hMin)
                * weatherProfile.heightSpreadMult
        );
        double surfaceBaseY = top.getY() + 1.0D;
        // Spawn no lower than slightly below the player's feet.
        double playerBaseY = player.getY() - 0.8D;
        // Taking the higher of the two bases keeps particles out of the ground, and keeps them
        // near the player's feet when the player stands above the column's top.
        double baseY = Math.max(surfaceBaseY, playerBaseY);
        double y = baseY + hMin + random.nextFloat() * Math.max(0.001F, hMax - hMin);
        BlockPos spawnPos = BlockPos.containing(x, y, z);
        // A blocked spot is skipped rather than retried, so a burst can show fewer particles than
        // its count.
        if (!world.isEmptyBlock(spawnPos) || !VoxyCompat.isSkyVisible(world, spawnPos)) return;

        // With default speed 0.28 and gust multiplier 2.0, and the other factors at 1, gust
        // particles move at 0.56 against 0.28 for background ones.
        double speed = DesertSandstormFeetTuning.speed
            * profile.speedMultiplier()
            * (gust ? DesertSandstormFeetTuning.gustSpeedMult : 1.0D)
            * thunderMult
            * SandstormWeatherTuning.speedMult(world);
        double vx = dirCos * speed;
        double vz = dirSin * speed;
        world.addParticle(AtmosphericsParticles.DESERT_SANDSTORM_FEET.get(), x, y, z, vx, 0.0D, vz);
    }

    /**
     * 35% of draws land in a disk of half the radius and the rest between 0.18 and 1.0 of it. The
     * square root pushes draws outward instead of crowding the centre. For radius 42 the two bands
     * are 0–21 and 7.56–42 blocks.
     */
    private static double biasedStormDistance(RandomSource random, double radius) {
        return random.nextFloat() < 0.35F
            ? Math.sqrt(random.nextDouble()) * radius * 0.50D
            : radius * (0.18D + 0.82D * Math.sqrt(random.nextDouble()));
    }
}
