/*
 * Spawns ground-level sandstorm particles on the client during rain or thunder in desert, savanna
 * and badlands biomes, using the same tick structure as the feet emitter with its own tuning and
 * instance state. tick checks enabled, the context conditions and the biome, and clears the gust
 * queue at each failed gate. It then drains part of any queued gust, may fire a background burst,
 * and may queue a new gust. spawnOne picks a random point around the player, over a wider radius
 * that also scales with the thunder factor, and sets a band up to half a block above the surface
 * or the player's feet. It keeps the particle only if that block is empty and open to the sky, and
 * drifts it along a wind direction that stays fixed for each 200-game-tick bucket.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.config.SandstormWeatherProfile;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;

final class DesertSandstormGroundEmitter implements ParticleEmitter {

    /**
     * Evaluated in order; the first failure ends the tick.
     */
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
     * Gust particles owed to later ticks, kept per instance so the ground and feet emitters drain
     * separately.
     */
    private int gustQueueRemaining = 0;
    /**
     * Thunder factor of the latest queued gust; it is applied to the whole remaining queue.
     */
    private float gustQueueThunderMult = 1.0f;

    private static final int GUST_DURATION_TICKS = 5;

    @Override
    public void tick(EmitterContext context) {
        if (!DesertSandstormGroundTuning.enabled) {
            // Dropping the queue at every early exit keeps a half-finished gust from replaying
            // after a pause.
            gustQueueRemaining = 0;
            return;
        }
        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                gustQueueRemaining = 0;
                return;
            }
        }
        // Clamps the shared tuning before it is read, so min <= max holds for the spans below.
        DesertSandstormGroundTuning.sanitize();

        LocalPlayer player = context.player();
        if (!DESERT_BIOME.test(context, player.blockPosition())) {
            gustQueueRemaining = 0;
            return;
        }

        DryBiomeProfile profile = DryBiomeProfile.resolve(context.world(), player.blockPosition());
        float weatherCountMult = SandstormWeatherTuning.countMult(context.world());
        RandomSource random = context.random();
        // Uses the same formula as the feet emitter, so both layers drift the same way within a
        // bucket. At game time 4000 the angle is about 0.54 rad; the range is ±0.6 rad, so x
        // velocity stays positive.
        long timeBucket = context.world().getGameTime() / 200L;
        double dirAngle = Math.sin(timeBucket * 0.37) * 0.6;
        double dirCos = Math.cos(dirAngle);
        double dirSin = Math.sin(dirAngle);
        boolean weatherActive = context.world().isRaining() || context.world().isThundering();
        float thunderMult = 1.0f;
        // Active rain or thunder lifts the scale to at least 1.0; otherwise the raw rain level
        // scales the chances.
        float rainScale = weatherActive ? Math.max(context.rain(), 1.0f) : context.rain();

        if (gustQueueRemaining > 0) {
            // Drains a fifth of the backlog each tick, with a minimum of one. A default
            // 240-particle gust releases 48, 38, 30, 24… and then trickles one per tick.
            int perTick = Math.max(1, gustQueueRemaining / GUST_DURATION_TICKS);
            perTick = Math.min(perTick, gustQueueRemaining);
            for (int i = 0; i < perTick; i++) {
                spawnOne(context, dirCos, dirSin, true, gustQueueThunderMult, profile);
            }
            gustQueueRemaining -= perTick;
        }

        float bgChance = Math.min(1.0f,
                DesertSandstormGroundTuning.backgroundChance * rainScale * thunderMult);
        if (random.nextFloat() < bgChance) {
            int span = Math.max(0, DesertSandstormGroundTuning.backgroundBurstMax
                    - DesertSandstormGroundTuning.backgroundBurstMin);
            // Both ends are inclusive: with the defaults this is 72 + nextInt(45), giving 72..116.
            int base = DesertSandstormGroundTuning.backgroundBurstMin
                    + (span > 0 ? random.nextInt(span + 1) : 0);
            // At least one attempt per burst even when multipliers round to zero; spots rejected
            // in spawnOne make the real count lower.
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < n; i++) {
                spawnOne(context, dirCos, dirSin, false, thunderMult, profile);
            }
        }

        float gustChance = Math.min(1.0f, DesertSandstormGroundTuning.gustChance * rainScale * thunderMult);
        if (random.nextFloat() < gustChance) {
            int span = Math.max(0, DesertSandstormGroundTuning.gustBurstMax - DesertSandstormGroundTuning.gustBurstMin);
            int base = DesertSandstormGroundTuning.gustBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            // Stacks onto any unfinished gust rather than resetting it.
            gustQueueRemaining += n;
            gustQueueThunderMult = thunderMult;
        }
    }

    private void spawnOne(EmitterContext context,
                          double dirCos,
                          double dirSin,
                          boolean gust,
                          float thunderMult,
                          DryBiomeProfile profile) {
        RandomSource random = context.random();
        LocalPlayer player = context.player();
        ClientLevel world = context.world();

        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(world);

        // The thunder factor blends in at 15%: 1.0 leaves the radius unchanged and 2.0 widens it
        // by 1.15×.
        double radius = DesertSandstormGroundTuning.radius
                * profile.radiusMultiplier()
                * weatherProfile.distanceMult
                * (0.85f + (0.15f * thunderMult));
        double angle = random.nextDouble() * Math.PI * 2.0;
        double dist = biasedStormDistance(random, radius);
        double x = player.getX() + 0.5 + Math.cos(angle) * dist;
        double z = player.getZ() + 0.5 + Math.sin(angle) * dist;

        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // Skips columns whose heightmap reports the world floor, where there is no surface.
        if (top.getY() < world.getMinY() + 1) {
            return;
        }

        // Biome offsets count at 0.5 here, against 0.35 for the feet layer. With defaults and unit
        // multipliers the band is 0 to 0.5 blocks.
        float hMin = Math.max(0f,
                (DesertSandstormGroundTuning.heightMin + profile.minHeightOffset() * 0.5f)
                        * weatherProfile.heightMult);
        float hMax = Math.max(hMin + 0.001f,
                hMin + (DesertSandstormGroundTuning.heightMax * profile.maxHeightMultiplier()
                        * weatherProfile.heightMult - hMin) * weatherProfile.heightSpreadMult);

        double surfaceBaseY = top.getY() + 1.0;
        double playerBaseY = player.getY() - 1.6;
        // Picks the higher base, so on a ridge at y 80 over a column whose heightmap is at 70 the
        // base is 78.4, not 71.
        double baseY = Math.max(surfaceBaseY, playerBaseY);
        double y = baseY + hMin + random.nextFloat() * Math.max(0.001f, hMax - hMin);

        BlockPos spawnPos = BlockPos.containing(x, y, z);
        // No retry on rejection, so enclosed or cluttered areas get fewer particles.
        if (!world.isEmptyBlock(spawnPos)) {
            return;
        }

        if (!world.canSeeSky(spawnPos)) {
            return;
        }

        // With unit multipliers, background particles move at 0.65 and gust particles at 0.65 ×
        // 4.0 = 2.6, all horizontal.
        double speed = DesertSandstormGroundTuning.speed
                * profile.speedMultiplier()
                * (gust ? DesertSandstormGroundTuning.gustSpeedMult : 1.0)
                * thunderMult
                * SandstormWeatherTuning.speedMult(world);
        double vx = dirCos * speed;
        double vz = dirSin * speed;

        world.addParticle(AtmosphericsParticles.DESERT_SANDSTORM_GROUND, x, y, z, vx, 0.0, vz);
    }

    // Mixes samples close to the player with samples spread toward the outer part of the radius.
    private static double biasedStormDistance(RandomSource random, double radius) {
        // 28% of samples fall uniformly by area within 0.42 of the radius, and the rest between
        // 0.24 and 1.0 of it. At radius 52 that is up to about 21.8 blocks, or 12.5 to 52 blocks.
        if (random.nextFloat() < 0.28f) {
            return Math.sqrt(random.nextDouble()) * radius * 0.42;
        }
        return radius * (0.24 + 0.76 * Math.sqrt(random.nextDouble()));
    }
}
