/*
 * Spawns sandstorm particles near the player's feet on the client during rain or thunder in
 * desert, savanna and badlands biomes. tick gates on the enabled flag, the context conditions and
 * the biome, and clears any pending gust at each failed gate. It then drains a fraction of the
 * gust queue, maybe emits a background burst at once, and maybe adds a new gust to the queue.
 * spawnOne places each particle at a random spot around the player, lifts it to a low band above
 * the surface or the player's feet, and drops it unless that block is air under open sky. Its
 * velocity follows a wind direction that changes once every 200 game ticks.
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

final class DesertSandstormFeetEmitter implements ParticleEmitter {

    /**
     * Checked in order with early exit at the first failure.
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
     * Gust particles still owed; spread over later ticks so a gust builds and fades instead of
     * appearing in one frame. This is per-instance state, not shared with the tuning statics.
     */
    private int gustQueueRemaining = 0;
    /**
     * Thunder factor captured when the last gust was queued; a newer gust overwrites it for every
     * particle still in the queue.
     */
    private float gustQueueThunderMult = 1.0f;

    private static final int GUST_DURATION_TICKS = 5;

    @Override
    public void tick(EmitterContext context) {
        if (!DesertSandstormFeetTuning.enabled) {
            // Clearing here, and at the other early returns, stops a stale gust from resuming when
            // conditions come back.
            gustQueueRemaining = 0;
            return;
        }
        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                gustQueueRemaining = 0;
                return;
            }
        }
        // Clamps the shared tuning before any field is read, so the span and range maths below can
        // rely on min <= max.
        DesertSandstormFeetTuning.sanitize();

        LocalPlayer player = context.player();
        if (!DESERT_BIOME.test(context, player.blockPosition())) {
            gustQueueRemaining = 0;
            return;
        }

        DryBiomeProfile profile = DryBiomeProfile.resolve(context.world(), player.blockPosition());
        float weatherCountMult = SandstormWeatherTuning.countMult(context.world());
        RandomSource random = context.random();
        // Direction is constant for each 200-tick bucket. At game time 4000 the bucket is 20,
        // sin(7.4) is about 0.90, and dirAngle is about 0.54 rad. The angle stays within ±0.6 rad,
        // so the drift's x component is always positive, at least cos(0.6), about 0.83, of the
        // speed.
        long timeBucket = context.world().getGameTime() / 200L;
        double dirAngle = Math.sin(timeBucket * 0.37) * 0.6;
        double dirCos = Math.cos(dirAngle);
        double dirSin = Math.sin(dirAngle);
        boolean weatherActive = context.world().isRaining() || context.world().isThundering();
        float thunderMult = 1.0f;
        // While it rains or thunders, the scale is raised to at least 1.0, so a rain level still
        // fading in does not thin the chances.
        float rainScale = weatherActive ? Math.max(context.rain(), 1.0f) : context.rain();

        if (gustQueueRemaining > 0) {
            // Emits a fifth of what is left, at least one per tick. A 150-particle gust drains 30,
            // 24, 19, 15, 12… and ends with one per tick, so its tail outlasts
            // GUST_DURATION_TICKS.
            int perTick = Math.max(1, gustQueueRemaining / GUST_DURATION_TICKS);
            perTick = Math.min(perTick, gustQueueRemaining);
            for (int i = 0; i < perTick; i++) {
                spawnOne(context, dirCos, dirSin, true, gustQueueThunderMult, profile);
            }
            gustQueueRemaining -= perTick;
        }

        float bgChance = Math.min(1.0f,
                DesertSandstormFeetTuning.backgroundChance * rainScale * thunderMult);
        if (random.nextFloat() < bgChance) {
            // nextInt(span + 1) makes both ends inclusive: with the defaults this is 60 +
            // nextInt(41), giving 60..100.
            int span = Math.max(0, DesertSandstormFeetTuning.backgroundBurstMax
                    - DesertSandstormFeetTuning.backgroundBurstMin);
            int base = DesertSandstormFeetTuning.backgroundBurstMin
                    + (span > 0 ? random.nextInt(span + 1) : 0);
            // The floor of 1 keeps at least one attempt even if a multiplier rounds the count to
            // zero. spawnOne can still reject a spot, so n is an upper bound on particles shown.
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < n; i++) {
                spawnOne(context, dirCos, dirSin, false, thunderMult, profile);
            }
        }

        float gustChance = Math.min(1.0f, DesertSandstormFeetTuning.gustChance * rainScale * thunderMult);
        if (random.nextFloat() < gustChance) {
            int span = Math.max(0, DesertSandstormFeetTuning.gustBurstMax - DesertSandstormFeetTuning.gustBurstMin);
            int base = DesertSandstormFeetTuning.gustBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            // Adds to rather than replaces the backlog, so overlapping gusts stack.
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

        // The base radius is scaled by the biome profile and the weather profile; the weather
        // profile is looked up again on every particle.
        double radius = DesertSandstormFeetTuning.radius
                * profile.radiusMultiplier()
                * weatherProfile.distanceMult;
        double angle = random.nextDouble() * Math.PI * 2.0;
        double dist = biasedStormDistance(random, radius);
        // The polar offset is added to the player's exact position plus 0.5 on x and z.
        double x = player.getX() + 0.5 + Math.cos(angle) * dist;
        double z = player.getZ() + 0.5 + Math.sin(angle) * dist;

        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // Skips columns whose heightmap sits at the world floor, where there is no surface to rest
        // on.
        if (top.getY() < world.getMinY() + 1) {
            return;
        }

        // Biome offsets contribute 0.35 of their value here. With the default 0..0.15 band and
        // unit multipliers, particles sit 0 to 0.15 blocks above the base.
        float hMin = Math.max(0f,
                (DesertSandstormFeetTuning.heightMin + profile.minHeightOffset() * 0.35f)
                        * weatherProfile.heightMult);
        float hMax = Math.max(hMin + 0.001f,
                hMin + (DesertSandstormFeetTuning.heightMax * profile.maxHeightMultiplier()
                        * weatherProfile.heightMult - hMin) * weatherProfile.heightSpreadMult);
        double surfaceBaseY = top.getY() + 1.0;
        double playerBaseY = player.getY() - 0.8;
        // The higher of the two bases wins. A player at y 80 above a column whose heightmap is at
        // 70 gets base 79.2, not 71, so dust stays near foot level instead of dropping into the
        // valley.
        double baseY = Math.max(surfaceBaseY, playerBaseY);
        double y = baseY + hMin + random.nextFloat() * Math.max(0.001f, hMax - hMin);

        BlockPos spawnPos = BlockPos.containing(x, y, z);
        // A rejected spot is not retried, so crowded or covered terrain simply yields fewer
        // particles.
        if (!world.isEmptyBlock(spawnPos)) {
            return;
        }

        if (!world.canSeeSky(spawnPos)) {
            return;
        }

        // With unit multipliers, gust particles move at 0.30 × 3.0 = 0.9 against 0.30 for
        // background; motion is horizontal only, with zero vy.
        double speed = DesertSandstormFeetTuning.speed
                * profile.speedMultiplier()
                * (gust ? DesertSandstormFeetTuning.gustSpeedMult : 1.0)
                * thunderMult
                * SandstormWeatherTuning.speedMult(world);
        double vx = dirCos * speed;
        double vz = dirSin * speed;

        world.addParticle(AtmosphericsParticles.DESERT_SANDSTORM_FEET, x, y, z, vx, 0.0, vz);
    }

    // Mixes samples close to the player with samples spread toward the outer part of the radius.
    private static double biasedStormDistance(RandomSource random, double radius) {
        // With probability 0.35 the distance is drawn uniformly by area within half the radius;
        // otherwise it lies between 0.18 and 1.0 of the radius. At radius 24 that gives up to 12
        // blocks, or 4.32 to 24 blocks.
        if (random.nextFloat() < 0.35f) {
            return Math.sqrt(random.nextDouble()) * radius * 0.50;
        }
        return radius * (0.18 + 0.82 * Math.sqrt(random.nextDouble()));
    }
}
