/*
 * Spawns wind-driven sand particles around the player each tick while its gates hold, in two
 * streams: background bursts spawned at once, and gusts that are queued and released over several
 * ticks. tick checks the tuning switch, the context conditions and the biome set, then works out a
 * slowly drifting wind direction and rolls the two burst chances. Each particle goes through
 * spawnOne with that direction. spawnOne places the particle around the player, weighted by the
 * wind, fits its height above the local surface, drops blocked spots, and gives it a horizontal
 * velocity along the wind. The gust queue is the only state kept between ticks.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.config.SandstormWeatherProfile;
import com.briletro.atmospherics.util.VoxyCompat;

final class DesertSandstormEmitter implements ParticleEmitter {
    private static final java.util.List<SpawnContextCondition> CONTEXT_CONDITIONS = java.util.List.of(
            NotSubmergedCondition.INSTANCE,
            RainCondition.INSTANCE
    );
    private static final BiomeIsCondition DESERT_BIOME =
            new BiomeIsCondition(
                    net.minecraft.class_1972.field_9424,
                    net.minecraft.class_1972.field_9449,
                    net.minecraft.class_1972.field_9430,
                    net.minecraft.class_1972.field_35114,
                    net.minecraft.class_1972.field_9415,
                    net.minecraft.class_1972.field_9443,
                    net.minecraft.class_1972.field_35110
            );

    private static final int GUST_DURATION_TICKS = 5;
    /**
     * Gust particles still owed. Any failed gate in tick clears it, so a queued gust never spills
     * out once the player leaves the listed biomes or a condition stops holding.
     */
    private int gustQueueRemaining;
    /**
     * Multiplier captured when the last gust was queued, and reused for every particle while that
     * queue drains.
     */
    private float gustQueueThunderMult = 1f;

    @Override
    public void tick(EmitterContext context) {
        if (!DesertSandstormTuning.enabled) {
            gustQueueRemaining = 0;
            return;
        }
        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                gustQueueRemaining = 0;
                return;
            }
        }
        // Runs after the cheaper gates, so the tuning fields are only sanitized on ticks that go
        // on to read them.
        DesertSandstormTuning.sanitize();
        net.minecraft.class_746 player = context.player();
        
        if (!DESERT_BIOME.test(context, player.method_24515())) {
            gustQueueRemaining = 0;
            return;
        }

        DryBiomeProfile profile = DryBiomeProfile.resolve(context.world(), player.method_24515());
        float weatherCountMult = SandstormWeatherTuning.countMult(context.world());
        net.minecraft.class_5819 random = context.random();

        // Wind direction drifts slowly, changing every 200 ticks
        long timeBucket = context.world().method_75260() / 200L;
        // The angle swings within ±0.6 radians of the +x axis, following a sine of the 200-tick
        // bucket, so it stays fixed inside one bucket.
        double dirAngle = Math.sin(timeBucket * 0.37) * 0.6;
        double dirCos = Math.cos(dirAngle);
        double dirSin = Math.sin(dirAngle);

        float thunderMult = 1.0f;
        boolean weatherActive = context.world().method_8419() || context.world().method_8546();
        // When either world weather flag is set, rainScale is raised to at least 1, so a partial
        // rain value cannot shrink the chances. Otherwise the context rain value scales them, and
        // 0 stops all spawns.
        float rainScale = weatherActive ? Math.max(context.rain(), 1.0f) : context.rain();

        // Releases about a fifth of the queue per tick, at least one and never more than remain. A
        // queue of 12 sends 2, then 10 sends 2, and from 8 down it sends one per tick.
        if (gustQueueRemaining > 0) {
            int perTick = Math.max(1, gustQueueRemaining / GUST_DURATION_TICKS);
            perTick = Math.min(perTick, gustQueueRemaining);
            for (int i = 0; i < perTick; i++) {
                spawnOne(context, dirCos, dirSin, true, gustQueueThunderMult, profile);
            }
            gustQueueRemaining -= perTick;
        }

        // Capped at 1 so that large tuning values or rain scale still yield a valid probability.
        float bgChance = Math.min(1.0f, DesertSandstormTuning.backgroundChance * rainScale * thunderMult);
        if (random.method_43057() < bgChance) {
            // Span clamps to 0 when min exceeds max, which leaves base at min alone. With min 3
            // and max 6, base falls between 3 and 6.
            int span = Math.max(0, DesertSandstormTuning.backgroundBurstMax - DesertSandstormTuning.backgroundBurstMin);
            int base = DesertSandstormTuning.backgroundBurstMin + (span > 0 ? random.method_43048(span + 1) : 0);
            // The count is at least 1 even when the multipliers round it down to 0.
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < n; i++) {
                spawnOne(context, dirCos, dirSin, false, thunderMult, profile);
            }
        }

        float gustChance = Math.min(1.0f, DesertSandstormTuning.gustChance * rainScale * thunderMult);
        if (random.method_43057() < gustChance) {
            int span = Math.max(0, DesertSandstormTuning.gustBurstMax - DesertSandstormTuning.gustBurstMin);
            int base = DesertSandstormTuning.gustBurstMin + (span > 0 ? random.method_43048(span + 1) : 0);
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            // Gusts are queued rather than spawned, so overlapping gusts stack and drain through
            // the block above over the following ticks.
            gustQueueRemaining += n;
            gustQueueThunderMult = thunderMult;
        }
    }

    private void spawnOne(EmitterContext context, double dirCos, double dirSin, boolean gust,
                          float thunderMult, DryBiomeProfile profile) {
        net.minecraft.class_5819 random = context.random();
        net.minecraft.class_746 player = context.player();
        net.minecraft.class_638 world = context.world();
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(world);
        double radius = DesertSandstormTuning.radius
                * profile.radiusMultiplier()
                * weatherProfile.distanceMult
                * (0.85f + 0.15f * thunderMult);
        double angle = random.method_43058() * Math.PI * 2.0;
        double dot = Math.cos(angle) * dirCos + Math.sin(angle) * dirSin;
        // dot is 1 in the direction the wind blows toward and -1 opposite it. The distance
        // therefore runs from 0.04–0.106 of the radius downwind to 0.26–0.326 upwind, so particles
        // start farther out on the side they blow in from.
        double dist = radius * (0.04 + 0.22 * (0.5 - dot * 0.5 + random.method_43058() * 0.3));
        double x = player.method_23317() + 0.5 + Math.cos(angle) * dist;
        double z = player.method_23321() + 0.5 + Math.sin(angle) * dist;

        net.minecraft.class_2338 columnPos = net.minecraft.class_2338.method_49637(x, player.method_23318(), z);
        net.minecraft.class_2338 top = world.method_8598(net.minecraft.class_2902.class_2903.field_13203, columnPos);
        // Skips columns whose heightmap top lies below the world's lowest Y plus one.
        if (top.method_10264() < world.method_31607() + 1) {
            return;
        }
        
        float hMin = Math.max(0f, (DesertSandstormTuning.heightMin + profile.minHeightOffset()) * weatherProfile.heightMult);
        // hMax is kept at least 0.001 above hMin so the random height span stays positive.
        // heightSpreadMult scales only the part of the span above hMin.
        float hMax = Math.max(hMin + 0.001f,
                hMin + (DesertSandstormTuning.heightMax * profile.maxHeightMultiplier() * weatherProfile.heightMult
                        * (0.9f + 0.1f * thunderMult) - hMin) * weatherProfile.heightSpreadMult);
        double surfaceBaseY = top.method_10264() + 1.0;
        double playerBaseY = player.method_23318() - 2.5;
        // Taking the higher base keeps particles near a player standing well above the surface,
        // never lower than 2.5 below the player's Y.
        double baseY = Math.max(surfaceBaseY, playerBaseY);
        double y = baseY + hMin + random.method_43057() * Math.max(0.001f, hMax - hMin);

        net.minecraft.class_2338 spawnPos = net.minecraft.class_2338.method_49637(x, y, z);
        // Spots failing method_22347 or the sky check are dropped without retry, so fewer than n
        // particles may appear.
        if (!world.method_22347(spawnPos)) {
            return;
        }

        if (!VoxyCompat.isSkyVisible(world, spawnPos)) {
            return;
        }

        double speed = DesertSandstormTuning.speed * profile.speedMultiplier()
                * (gust ? DesertSandstormTuning.gustSpeedMult : 1.0)
                * thunderMult
                * SandstormWeatherTuning.speedMult(world);
        // Heading jitters by up to ±0.35 radians around the wind, and the vertical velocity is
        // zero.
        double velAngle = Math.atan2(dirSin, dirCos) + (random.method_43058() - 0.5) * 0.7;
        double vx = Math.cos(velAngle) * speed;
        double vz = Math.sin(velAngle) * speed;

        world.method_8406(AtmosphericsParticles.DESERT_SANDSTORM, x, y, z, vx, 0.0, vz);
    }
}
