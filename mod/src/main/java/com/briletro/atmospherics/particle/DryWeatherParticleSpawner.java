/*
 * Spawns client-side dust and sandstorm particles around the local player while they stand in one
 * of a fixed set of dry biomes. Each tick, tick() checks the base conditions and the biome, then
 * runs the clear-weather pass, the rain-driven storm pass, or both. Background bursts spawn at
 * once and are capped by a SpawnBudget built fresh for that tick. Storm gusts are instead added to
 * per-layer queues that later ticks drain. Every batch method picks random points in a disc around
 * the player, keeps only points in empty blocks, and pushes each particle horizontally along
 * DryWindField's wind direction.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.config.SandstormWeatherProfile;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

final class DryWeatherParticleSpawner implements ParticleEmitter {
    /**
     * Biome set checked against the player's block position; outside it all storm queues are
     * cleared and nothing spawns.
     */
    private static final BiomeIsCondition DRY_BIOME = new BiomeIsCondition(
            Biomes.DESERT,
            Biomes.SAVANNA,
            Biomes.SAVANNA_PLATEAU,
            Biomes.WINDSWEPT_SAVANNA,
            Biomes.BADLANDS,
            Biomes.ERODED_BADLANDS,
            Biomes.WOODED_BADLANDS
    );

    /**
     * Checks every tick must pass before any biome or weather logic runs; a failure also clears
     * the storm queues.
     */
    private static final List<SpawnContextCondition> BASE_CONDITIONS = List.of(
            NotSubmergedCondition.INSTANCE
    );

    /**
     * Divisor that sets how fast a gust queue drains: each tick releases about a fifth of what
     * remains, and at least one particle.
     */
    private static final int GUST_DURATION_TICKS = 5;
    /**
     * Per-tick caps, before weather scaling, on background particles for each layer; queued gust
     * particles are drawn down outside these caps.
     */
    private static final int CLEAR_TOP_BUDGET = 14;
    private static final int CLEAR_GROUND_BUDGET = 28;
    private static final int STORM_TOP_BUDGET = 16;
    private static final int STORM_GROUND_BUDGET = 28;
    private static final int STORM_FEET_BUDGET = 4;
    private static final int STORM_HAZE_BUDGET = 2;
    private static final int STORM_SURFACE_BUDGET = 3;

    /**
     * Gust particles still waiting to spawn for each storm layer, kept between ticks until drained
     * or reset.
     */
    private int topGustQueueRemaining = 0;
    private int groundGustQueueRemaining = 0;
    private int feetGustQueueRemaining = 0;
    private int hazeGustQueueRemaining = 0;
    private int surfaceGustQueueRemaining = 0;
    /**
     * Thunder multiplier used when draining each queue; the latest gust roll for that layer
     * overwrites it, so particles left over from an earlier gust take the newer value.
     */
    private float topGustQueueThunderMult = 1.0F;
    private float groundGustQueueThunderMult = 1.0F;
    private float feetGustQueueThunderMult = 1.0F;
    private float hazeGustQueueThunderMult = 1.0F;
    private float surfaceGustQueueThunderMult = 1.0F;

    @Override
    public void tick(EmitterContext context) {
        for (SpawnContextCondition condition : BASE_CONDITIONS) {
            if (!condition.test(context)) {
                resetStormQueues();
                return;
            }
        }

        LocalPlayer player = context.player();
        if (!DRY_BIOME.test(context, player.blockPosition())) {
            resetStormQueues();
            return;
        }

        ClientLevel world = context.world();
        DryBiomeProfile profile = DryBiomeProfile.resolve(world, player.blockPosition());
        // The clear and rain checks are separate ifs, so when both conditions pass in the same
        // tick both passes run.
        if (ClearWeatherCondition.INSTANCE.test(context)) {
            tickClear(context, profile);
        }
        if (RainCondition.INSTANCE.test(context)) {
            tickStorm(context, profile);
        } else {
            // Leaving rain empties every storm queue, so a gust started in a storm never spills
            // into clear weather; tickClear itself never touches the queues.
            resetStormQueues();
        }
    }

    /**
     * Runs the clear-weather top and ground dust layers, each with its own background and gust
     * roll, all four drawing on one clear budget.
     */
    private void tickClear(EmitterContext context, DryBiomeProfile profile) {
        // Both dust tuning classes are sanitized before any of their fields are read below.
        DesertDustTuning.sanitize();
        DesertDustGroundTuning.sanitize();
        RandomSource random = context.random();
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(context.world());
        float weatherCountMult = weatherProfile.countMult;
        SpawnBudget budget = SpawnBudget.clearBudget(weatherCountMult);
        double clearTopMin = DesertDustTuning.heightMin * weatherProfile.heightMult;
        // Height band: the minimum is scaled by heightMult, and the maximum lies between that
        // minimum and the scaled tuning maximum by heightSpreadMult; e.g. heightMin 2, heightMax
        // 10, heightMult 1.5, spread 0.5 gives min 3, scaled max 15, band 3 to 3 + 12 * 0.5 = 9.
        double clearTopMax = clearTopMin + (DesertDustTuning.heightMax * weatherProfile.heightMult - clearTopMin) * weatherProfile.heightSpreadMult;
        double clearGroundMin = DesertDustGroundTuning.heightMin * weatherProfile.heightMult;
        double clearGroundMax = clearGroundMin + (DesertDustGroundTuning.heightMax * weatherProfile.heightMult - clearGroundMin) * weatherProfile.heightSpreadMult;

        // Background dust: a passed roll yields at least one requested particle, cut down to what
        // remains of the clear top budget.
        if (DesertDustTuning.enabled && random.nextFloat() < DesertDustTuning.backgroundChance) {
            int n = scaledBurst(random, DesertDustTuning.backgroundBurstMin, DesertDustTuning.backgroundBurstMax, profile, weatherCountMult);
            n = budget.takeClearTop(n);
            spawnTopBatch(context, profile, n, false, DesertDustTuning.radius, clearTopMin, clearTopMax,
                    DesertDustTuning.speed, DesertDustTuning.gustSpeedMult, AtmosphericsParticles.DESERT_DUST);
        }

        // Clear-weather gusts are not queued; they spawn at once in a single batch at the gust
        // speed multiplier, sharing the top budget with the background burst above.
        if (DesertDustTuning.enabled && random.nextFloat() < DesertDustTuning.gustChance) {
            int n = scaledBurst(random, DesertDustTuning.gustBurstMin, DesertDustTuning.gustBurstMax, profile, weatherCountMult);
            n = budget.takeClearTop(n);
            spawnTopBatch(context, profile, n, true, DesertDustTuning.radius, clearTopMin, clearTopMax,
                    DesertDustTuning.speed, DesertDustTuning.gustSpeedMult, AtmosphericsParticles.DESERT_DUST);
        }

        if (DesertDustGroundTuning.enabled && random.nextFloat() < DesertDustGroundTuning.backgroundChance) {
            int n = scaledBurst(random, DesertDustGroundTuning.backgroundBurstMin, DesertDustGroundTuning.backgroundBurstMax, profile, weatherCountMult);
            n = budget.takeClearGround(n);
            // Ground dust passes a player Y offset of 0, so its band is measured from the player's
            // feet.
            spawnSurfaceBatch(context, profile, n, false, DesertDustGroundTuning.radius, clearGroundMin, clearGroundMax,
                    DesertDustGroundTuning.speed, DesertDustGroundTuning.gustSpeedMult, AtmosphericsParticles.DESERT_DUST_GROUND, 0.5D, 0.0D);
        }

        if (DesertDustGroundTuning.enabled && random.nextFloat() < DesertDustGroundTuning.gustChance) {
            int n = scaledBurst(random, DesertDustGroundTuning.gustBurstMin, DesertDustGroundTuning.gustBurstMax, profile, weatherCountMult);
            n = budget.takeClearGround(n);
            spawnSurfaceBatch(context, profile, n, true, DesertDustGroundTuning.radius, clearGroundMin, clearGroundMax,
                    DesertDustGroundTuning.speed, DesertDustGroundTuning.gustSpeedMult, AtmosphericsParticles.DESERT_DUST_GROUND, 0.5D, 0.0D);
        }
    }

    /**
     * Runs up to five storm layers, each gated by its own enabled flag and, for some layers, by
     * rain strength or thunder. For each layer it drains that layer's gust queue, rolls a budgeted
     * background burst, then rolls whether to add a new gust to the queue.
     */
    private void tickStorm(EmitterContext context, DryBiomeProfile profile) {
        DesertSandstormTuning.sanitize();
        DesertSandstormGroundTuning.sanitize();
        DesertSandstormFeetTuning.sanitize();
        DesertSandstormHazeTuning.sanitize();
        DesertSandstormSurfaceTuning.sanitize();
        RandomSource random = context.random();
        ClientLevel world = context.world();
        // Only the weather count multiplier is read here; each spawnStorm*Batch method looks up
        // the full weather profile for itself.
        float weatherCountMult = SandstormWeatherTuning.countMult(world);

        // Rain strength scales every spawn chance, so the storm thickens as rain ramps up.
        float rainScale = context.rain();
        // Each layer has its own thunder multiplier, 1 when not thundering; it scales spawn
        // chance, burst size and, through the batch methods, radius, height and speed.
        float topThunderMult = world.isThundering() ? DesertSandstormTuning.thunderMult : 1.0F;
        float groundThunderMult = world.isThundering() ? DesertSandstormGroundTuning.thunderMult : 1.0F;
        float feetThunderMult = world.isThundering() ? DesertSandstormFeetTuning.thunderMult : 1.0F;
        // The storm budget rises by 1.15 while thundering, on top of the weather count multiplier.
        SpawnBudget budget = SpawnBudget.stormBudget(weatherCountMult, world.isThundering());

        if (DesertSandstormTuning.enabled) {
            // Draining the queue before the new gust roll means a gust queued this tick starts
            // spawning on the next tick.
            topGustQueueRemaining = tickQueuedStormTop(context, profile, topGustQueueRemaining,
                    topGustQueueThunderMult, weatherCountMult);
            // The chance is capped at 1 so a strong thunder multiplier cannot push it past
            // certainty; e.g. 0.4 * rain 1.0 * thunder 3 gives 1.2, capped to 1.0.
            float bgChance = Math.min(1.0F, DesertSandstormTuning.backgroundChance * rainScale * topThunderMult);
            if (random.nextFloat() < bgChance) {
                int n = scaledBurst(random, DesertSandstormTuning.backgroundBurstMin, DesertSandstormTuning.backgroundBurstMax, profile,
                        weatherCountMult * topThunderMult);
                n = budget.takeStormTop(n);
                spawnStormTopBatch(context, profile, n, false, topThunderMult);
            }
            float gustChance = Math.min(1.0F, DesertSandstormTuning.gustChance * rainScale * topThunderMult);
            if (random.nextFloat() < gustChance) {
                // New gust counts add to whatever is still queued, so overlapping gusts pile up
                // instead of restarting the queue.
                topGustQueueRemaining += scaledBurst(random, DesertSandstormTuning.gustBurstMin, DesertSandstormTuning.gustBurstMax,
                        profile, weatherCountMult * topThunderMult);
                topGustQueueThunderMult = topThunderMult;
            }
        }

        if (DesertSandstormGroundTuning.enabled) {
            groundGustQueueRemaining = tickQueuedStormGround(context, profile, groundGustQueueRemaining,
                    groundGustQueueThunderMult, weatherCountMult);
            float bgChance = Math.min(1.0F, DesertSandstormGroundTuning.backgroundChance * rainScale * groundThunderMult);
            if (random.nextFloat() < bgChance) {
                int n = scaledBurst(random, DesertSandstormGroundTuning.backgroundBurstMin, DesertSandstormGroundTuning.backgroundBurstMax, profile,
                        weatherCountMult * groundThunderMult);
                n = budget.takeStormGround(n);
                spawnStormGroundBatch(context, profile, n, false, groundThunderMult);
            }
            float gustChance = Math.min(1.0F, DesertSandstormGroundTuning.gustChance * rainScale * groundThunderMult);
            if (random.nextFloat() < gustChance) {
                groundGustQueueRemaining += scaledBurst(random, DesertSandstormGroundTuning.gustBurstMin, DesertSandstormGroundTuning.gustBurstMax,
                        profile, weatherCountMult * groundThunderMult);
                groundGustQueueThunderMult = groundThunderMult;
            }
        }

        // Feet-level sand runs only in strong rain, above 0.85; when this gate fails the queue is
        // neither drained nor cleared and resumes once the gate passes again.
        if (DesertSandstormFeetTuning.enabled && rainScale > 0.85F) {
            feetGustQueueRemaining = tickQueuedStormFeet(context, profile, feetGustQueueRemaining,
                    feetGustQueueThunderMult, weatherCountMult);
            float bgChance = Math.min(1.0F, DesertSandstormFeetTuning.backgroundChance * rainScale * feetThunderMult);
            if (random.nextFloat() < bgChance) {
                int n = scaledBurst(random, DesertSandstormFeetTuning.backgroundBurstMin, DesertSandstormFeetTuning.backgroundBurstMax, profile,
                        weatherCountMult * feetThunderMult);
                n = budget.takeStormFeet(n);
                spawnStormFeetBatch(context, profile, n, false, feetThunderMult);
            }
            float gustChance = Math.min(1.0F, DesertSandstormFeetTuning.gustChance * rainScale * feetThunderMult);
            if (random.nextFloat() < gustChance) {
                feetGustQueueRemaining += scaledBurst(random, DesertSandstormFeetTuning.gustBurstMin, DesertSandstormFeetTuning.gustBurstMax,
                        profile, weatherCountMult * feetThunderMult);
                feetGustQueueThunderMult = feetThunderMult;
            }
        }

        // Haze runs only while thundering, so topThunderMult here is always
        // DesertSandstormTuning.thunderMult; haze reuses the top layer's multiplier rather than a
        // value of its own.
        if (DesertSandstormHazeTuning.enabled && world.isThundering()) {
            hazeGustQueueRemaining = tickQueuedStormHaze(context, profile, hazeGustQueueRemaining, hazeGustQueueThunderMult);
            float bgChance = Math.min(1.0F, DesertSandstormHazeTuning.backgroundChance * rainScale * topThunderMult);
            if (random.nextFloat() < bgChance) {
                int n = scaledBurst(random, DesertSandstormHazeTuning.backgroundBurstMin, DesertSandstormHazeTuning.backgroundBurstMax, profile,
                        weatherCountMult * topThunderMult);
                n = budget.takeStormHaze(n);
                spawnStormHazeBatch(context, profile, n, false, topThunderMult);
            }
            float gustChance = Math.min(1.0F, DesertSandstormHazeTuning.gustChance * rainScale * topThunderMult);
            if (random.nextFloat() < gustChance) {
                hazeGustQueueRemaining += scaledBurst(random, DesertSandstormHazeTuning.gustBurstMin, DesertSandstormHazeTuning.gustBurstMax,
                        profile, weatherCountMult * topThunderMult);
                hazeGustQueueThunderMult = topThunderMult;
            }
        }

        // Surface contact particles need rain above 0.90 and reuse the ground layer's thunder
        // multiplier.
        if (DesertSandstormSurfaceTuning.enabled && rainScale > 0.90F) {
            surfaceGustQueueRemaining = tickQueuedStormSurface(context, profile, surfaceGustQueueRemaining,
                    surfaceGustQueueThunderMult);
            float bgChance = Math.min(1.0F, DesertSandstormSurfaceTuning.backgroundChance * rainScale * groundThunderMult);
            if (random.nextFloat() < bgChance) {
                int n = scaledBurst(random, DesertSandstormSurfaceTuning.backgroundBurstMin, DesertSandstormSurfaceTuning.backgroundBurstMax,
                        profile, weatherCountMult * groundThunderMult);
                n = budget.takeStormSurface(n);
                spawnStormSurfaceBatch(context, profile, n, false, groundThunderMult);
            }
            float gustChance = Math.min(1.0F, DesertSandstormSurfaceTuning.gustChance * rainScale * groundThunderMult);
            if (random.nextFloat() < gustChance) {
                surfaceGustQueueRemaining += scaledBurst(random, DesertSandstormSurfaceTuning.gustBurstMin, DesertSandstormSurfaceTuning.gustBurstMax,
                        profile, weatherCountMult * groundThunderMult);
                surfaceGustQueueThunderMult = groundThunderMult;
            }
        }
    }

    /**
     * Releases max(1, queue / 5), never more than the queue, and returns what is left; e.g. 23
     * releases 4, then 19 releases 3, then 16 releases 3, then 13 releases 2, so large gusts spawn
     * heavily at first and trail off one per tick.
     */
    private int tickQueuedStormTop(EmitterContext context, DryBiomeProfile profile, int queue, float thunderMult, float weatherCountMult) {
        if (queue <= 0) return 0;
        int perTick = Math.max(1, queue / GUST_DURATION_TICKS);
        perTick = Math.min(perTick, queue);
        // Queued particles are spawned as gusts (gust speed multiplier applied) and do not pass
        // through the SpawnBudget.
        spawnStormTopBatch(context, profile, perTick, true, thunderMult);
        return queue - perTick;
    }

    /**
     * Same drain step as the top layer, feeding the ground batch.
     */
    private int tickQueuedStormGround(EmitterContext context, DryBiomeProfile profile, int queue, float thunderMult, float weatherCountMult) {
        if (queue <= 0) return 0;
        int perTick = Math.max(1, queue / GUST_DURATION_TICKS);
        perTick = Math.min(perTick, queue);
        spawnStormGroundBatch(context, profile, perTick, true, thunderMult);
        return queue - perTick;
    }

    /**
     * Same drain step, feeding the feet batch.
     */
    private int tickQueuedStormFeet(EmitterContext context, DryBiomeProfile profile, int queue, float thunderMult, float weatherCountMult) {
        if (queue <= 0) return 0;
        int perTick = Math.max(1, queue / GUST_DURATION_TICKS);
        perTick = Math.min(perTick, queue);
        spawnStormFeetBatch(context, profile, perTick, true, thunderMult);
        return queue - perTick;
    }

    /**
     * Same drain step for haze; it takes no weather count multiplier.
     */
    private int tickQueuedStormHaze(EmitterContext context, DryBiomeProfile profile, int queue, float thunderMult) {
        if (queue <= 0) return 0;
        int perTick = Math.max(1, queue / GUST_DURATION_TICKS);
        perTick = Math.min(perTick, queue);
        spawnStormHazeBatch(context, profile, perTick, true, thunderMult);
        return queue - perTick;
    }

    /**
     * Same drain step, feeding the surface contact batch.
     */
    private int tickQueuedStormSurface(EmitterContext context, DryBiomeProfile profile, int queue, float thunderMult) {
        if (queue <= 0) return 0;
        int perTick = Math.max(1, queue / GUST_DURATION_TICKS);
        perTick = Math.min(perTick, queue);
        spawnStormSurfaceBatch(context, profile, perTick, true, thunderMult);
        return queue - perTick;
    }

    /**
     * Builds top-layer sandstorm arguments: radius grows with thunder via 0.85 + 0.15 *
     * thunderMult (thunderMult 1 gives 1.0, 2 gives 1.15). The band minimum adds the biome
     * profile's minHeightOffset before heightMult. The band maximum applies maxHeightMultiplier
     * and 0.90 + 0.10 * thunderMult to the tuning maximum, then uses the same spread interpolation
     * as the clear pass. Speed is multiplied by thunderMult and the weather speed multiplier.
     */
    private void spawnStormTopBatch(EmitterContext context, DryBiomeProfile profile, int count, boolean gust, float thunderMult) {
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(context.world());
        spawnTopBatch(context, profile, count, gust,
                DesertSandstormTuning.radius * weatherProfile.distanceMult * (0.85F + 0.15F * thunderMult),
                (DesertSandstormTuning.heightMin + profile.minHeightOffset()) * weatherProfile.heightMult,
                ((DesertSandstormTuning.heightMax * profile.maxHeightMultiplier()) * weatherProfile.heightMult * (0.90F + 0.10F * thunderMult)
                        - ((DesertSandstormTuning.heightMin + profile.minHeightOffset()) * weatherProfile.heightMult))
                        * weatherProfile.heightSpreadMult
                        + ((DesertSandstormTuning.heightMin + profile.minHeightOffset()) * weatherProfile.heightMult),
                DesertSandstormTuning.speed * thunderMult * SandstormWeatherTuning.speedMult(context.world()),
                DesertSandstormTuning.gustSpeedMult,
                AtmosphericsParticles.DESERT_SANDSTORM);
    }

    /**
     * Ground layer uses half of the profile's height offset and a player Y offset of -1.6, so its
     * band begins below the player's feet; unlike the top layer, its height maximum is not
     * thunder-scaled.
     */
    private void spawnStormGroundBatch(EmitterContext context, DryBiomeProfile profile, int count, boolean gust, float thunderMult) {
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(context.world());
        spawnSurfaceBatch(context, profile, count, gust,
                DesertSandstormGroundTuning.radius * weatherProfile.distanceMult * (0.85F + 0.15F * thunderMult),
                (DesertSandstormGroundTuning.heightMin + profile.minHeightOffset() * 0.5F) * weatherProfile.heightMult,
                ((DesertSandstormGroundTuning.heightMax * profile.maxHeightMultiplier()) * weatherProfile.heightMult
                        - ((DesertSandstormGroundTuning.heightMin + profile.minHeightOffset() * 0.5F) * weatherProfile.heightMult))
                        * weatherProfile.heightSpreadMult
                        + ((DesertSandstormGroundTuning.heightMin + profile.minHeightOffset() * 0.5F) * weatherProfile.heightMult),
                DesertSandstormGroundTuning.speed * thunderMult * SandstormWeatherTuning.speedMult(context.world()),
                DesertSandstormGroundTuning.gustSpeedMult,
                AtmosphericsParticles.DESERT_SANDSTORM_GROUND, 0.5D, -1.6D);
    }

    /**
     * Feet layer applies 35% of the profile's height offset and shifts down by 0.8; its radius
     * ignores thunder, while its speed still scales with it.
     */
    private void spawnStormFeetBatch(EmitterContext context, DryBiomeProfile profile, int count, boolean gust, float thunderMult) {
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(context.world());
        spawnSurfaceBatch(context, profile, count, gust,
                DesertSandstormFeetTuning.radius * weatherProfile.distanceMult,
                (DesertSandstormFeetTuning.heightMin + profile.minHeightOffset() * 0.35F) * weatherProfile.heightMult,
                ((DesertSandstormFeetTuning.heightMax * profile.maxHeightMultiplier()) * weatherProfile.heightMult
                        - ((DesertSandstormFeetTuning.heightMin + profile.minHeightOffset() * 0.35F) * weatherProfile.heightMult))
                        * weatherProfile.heightSpreadMult
                        + ((DesertSandstormFeetTuning.heightMin + profile.minHeightOffset() * 0.35F) * weatherProfile.heightMult),
                DesertSandstormFeetTuning.speed * thunderMult * SandstormWeatherTuning.speedMult(context.world()),
                DesertSandstormFeetTuning.gustSpeedMult,
                AtmosphericsParticles.DESERT_SANDSTORM_FEET, 0.35F, -0.8D);
    }

    /**
     * Haze ignores the biome profile's height offset and multiplier, and its speed ignores
     * thunderMult; only its radius, via 0.90 + 0.10 * thunderMult, responds to thunder.
     */
    private void spawnStormHazeBatch(EmitterContext context, DryBiomeProfile profile, int count, boolean gust, float thunderMult) {
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(context.world());
        spawnTopBatch(context, profile, count, gust,
                DesertSandstormHazeTuning.radius * weatherProfile.distanceMult * (0.90F + 0.10F * thunderMult),
                DesertSandstormHazeTuning.heightMin * weatherProfile.heightMult,
                (DesertSandstormHazeTuning.heightMax * weatherProfile.heightMult - DesertSandstormHazeTuning.heightMin * weatherProfile.heightMult)
                        * weatherProfile.heightSpreadMult
                        + DesertSandstormHazeTuning.heightMin * weatherProfile.heightMult,
                DesertSandstormHazeTuning.speed * SandstormWeatherTuning.speedMult(context.world()),
                DesertSandstormHazeTuning.gustSpeedMult,
                AtmosphericsParticles.DESERT_SANDSTORM_HAZE);
    }

    /**
     * Surface particles use the raw tuning heights, unscaled by the weather profile, and spawn
     * through spawnContactBatch.
     */
    private void spawnStormSurfaceBatch(EmitterContext context, DryBiomeProfile profile, int count, boolean gust, float thunderMult) {
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(context.world());
        spawnContactBatch(context, profile, count, gust,
                DesertSandstormSurfaceTuning.radius * weatherProfile.distanceMult,
                DesertSandstormSurfaceTuning.heightMin,
                DesertSandstormSurfaceTuning.heightMax,
                DesertSandstormSurfaceTuning.speed * thunderMult * SandstormWeatherTuning.speedMult(context.world()),
                DesertSandstormSurfaceTuning.gustSpeedMult,
                AtmosphericsParticles.DESERT_SANDSTORM_SURFACE);
    }

    /**
     * Spawns up to count particles; a point whose block is not empty is dropped without a retry,
     * so count is an upper bound.
     */
    private void spawnTopBatch(EmitterContext context, DryBiomeProfile profile, int count, boolean gust, double radius, double heightMin, double heightMax,
                               double speed, double gustSpeedMult, SimpleParticleType particleType) {
        RandomSource random = context.random();
        ClientLevel world = context.world();
        LocalPlayer player = context.player();
        // The biome profile scales the radius and speed on top of whatever the caller has already
        // applied.
        double actualRadius = radius * profile.radiusMultiplier();
        double actualMin = Math.max(0.0D, heightMin);
        // A negative minimum is clamped to 0 and the maximum is kept at least 0.001 above it, so
        // the height span below is always positive.
        double actualMax = Math.max(actualMin + 0.001D, heightMax);
        double actualSpeed = speed * profile.speedMultiplier() * (gust ? gustSpeedMult : 1.0D);

        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Taking the square root of the uniform draw spreads points evenly over the disc's
            // area instead of bunching them near the player.
            double distance = Math.sqrt(random.nextDouble()) * actualRadius;
            double x = player.getX() + 0.5D + Math.cos(angle) * distance;
            double z = player.getZ() + 0.5D + Math.sin(angle) * distance;
            // Height is drawn uniformly between the band limits, measured from the player's Y
            // position.
            double y = player.getY() + actualMin + random.nextFloat() * Math.max(0.001D, actualMax - actualMin);

            BlockPos spawnPos = BlockPos.containing(x, y, z);
            if (world.isEmptyBlock(spawnPos)) {
                // The wind vector is normalized, so only its direction matters; the velocity is
                // horizontal, with 0 vertical speed, at actualSpeed.
                Vec3 wind = DryWindField.wind(world, x, y, z).normalize();
                world.addParticle(particleType, x, y, z, wind.x * actualSpeed, 0.0D, wind.z * actualSpeed);
            }
        }
    }

    /**
     * Same placement and velocity as spawnTopBatch, except the caller's playerYOffset shifts the
     * height band.
     */
    private void spawnSurfaceBatch(EmitterContext context, DryBiomeProfile profile, int count, boolean gust, double radius, double heightMin, double heightMax,
                                   double speed, double gustSpeedMult, SimpleParticleType particleType, double profileOffsetScale, double playerYOffset) {
        RandomSource random = context.random();
        ClientLevel world = context.world();
        LocalPlayer player = context.player();
        double actualRadius = radius * profile.radiusMultiplier();
        double actualMin = Math.max(0.0D, heightMin);
        double actualMax = Math.max(actualMin + 0.001D, heightMax);
        double actualSpeed = speed * profile.speedMultiplier() * (gust ? gustSpeedMult : 1.0D);

        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = Math.sqrt(random.nextDouble()) * actualRadius;
            double x = player.getX() + 0.5D + Math.cos(angle) * distance;
            double z = player.getZ() + 0.5D + Math.sin(angle) * distance;
            // The offset is added before the band, so with -1.6 and a band of 0 to 2 particles
            // land between 1.6 below and 0.4 above the player's Y.
            double y = player.getY() + playerYOffset + actualMin + random.nextFloat() * Math.max(0.001D, actualMax - actualMin);

            BlockPos spawnPos = BlockPos.containing(x, y, z);
            if (world.isEmptyBlock(spawnPos)) {
                Vec3 wind = DryWindField.wind(world, x, y, z).normalize();
                world.addParticle(particleType, x, y, z, wind.x * actualSpeed, 0.0D, wind.z * actualSpeed);
            }
        }
    }

    /**
     * Places particles the same way as spawnTopBatch, with no Y offset, from the player's Y plus
     * the clamped band.
     */
    private void spawnContactBatch(EmitterContext context, DryBiomeProfile profile, int count, boolean gust, double radius, double heightMin, double heightMax,
                                   double speed, double gustSpeedMult, SimpleParticleType particleType) {
        RandomSource random = context.random();
        ClientLevel world = context.world();
        LocalPlayer player = context.player();
        double actualRadius = radius * profile.radiusMultiplier();
        double actualMin = Math.max(0.0D, heightMin);
        double actualMax = Math.max(actualMin + 0.001D, heightMax);
        double actualSpeed = speed * profile.speedMultiplier() * (gust ? gustSpeedMult : 1.0D);

        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = Math.sqrt(random.nextDouble()) * actualRadius;
            double x = player.getX() + 0.5D + Math.cos(angle) * distance;
            double z = player.getZ() + 0.5D + Math.sin(angle) * distance;
            double y = player.getY() + actualMin + random.nextFloat() * Math.max(0.001D, actualMax - actualMin);

            BlockPos spawnPos = BlockPos.containing(x, y, z);
            if (world.isEmptyBlock(spawnPos)) {
                Vec3 wind = DryWindField.wind(world, x, y, z).normalize();
                world.addParticle(particleType, x, y, z, wind.x * actualSpeed, 0.0D, wind.z * actualSpeed);
            }
        }
    }

    /**
     * Draws a burst size from min to max inclusive, scales it by the biome burst multiplier and
     * the weather count multiplier, and rounds the result. It returns at least 1, so a passed roll
     * always requests a particle even when the multipliers round the size to 0.
     */
    private static int scaledBurst(RandomSource random, int min, int max, DryBiomeProfile profile, float weatherCountMult) {
        int span = Math.max(0, max - min);
        // nextInt(span + 1) includes max; when max is not above min the span is 0 and the base is
        // just min; e.g. min 2, max 6, multipliers 1.2 and 0.8, base 5 gives round(4.8) = 5.
        int base = min + (span > 0 ? random.nextInt(span + 1) : 0);
        return Math.max(1, Math.round(base * profile.burstMultiplier() * weatherCountMult));
    }

    /**
     * Clears every queue and restores each queued thunder multiplier to 1, so the next storm
     * starts from nothing.
     */
    private void resetStormQueues() {
        topGustQueueRemaining = 0;
        groundGustQueueRemaining = 0;
        feetGustQueueRemaining = 0;
        hazeGustQueueRemaining = 0;
        surfaceGustQueueRemaining = 0;
        topGustQueueThunderMult = 1.0F;
        groundGustQueueThunderMult = 1.0F;
        feetGustQueueThunderMult = 1.0F;
        hazeGustQueueThunderMult = 1.0F;
        surfaceGustQueueThunderMult = 1.0F;
    }

    /**
     * Per-tick allowance for background bursts, one counter for each layer. A tick builds either a
     * clear or a storm budget, and the other set of counters stays 0.
     */
    private static final class SpawnBudget {
        private int clearTop;
        private int clearGround;
        private int stormTop;
        private int stormGround;
        private int stormFeet;
        private int stormHaze;
        private int stormSurface;

        static SpawnBudget clearBudget(float weatherCountMult) {
            SpawnBudget budget = new SpawnBudget();
            budget.clearTop = scaled(CLEAR_TOP_BUDGET, weatherCountMult);
            budget.clearGround = scaled(CLEAR_GROUND_BUDGET, weatherCountMult);
            return budget;
        }

        /**
         * E.g. while thundering with weather multiplier 1, the top layer gets round(16 * 1.15) =
         * 18 and the haze layer round(2 * 1.15) = 2.
         */
        static SpawnBudget stormBudget(float weatherCountMult, boolean thundering) {
            float thunderScale = thundering ? 1.15F : 1.0F;
            SpawnBudget budget = new SpawnBudget();
            budget.stormTop = scaled(STORM_TOP_BUDGET, weatherCountMult * thunderScale);
            budget.stormGround = scaled(STORM_GROUND_BUDGET, weatherCountMult * thunderScale);
            budget.stormFeet = scaled(STORM_FEET_BUDGET, weatherCountMult * thunderScale);
            budget.stormHaze = scaled(STORM_HAZE_BUDGET, weatherCountMult * thunderScale);
            budget.stormSurface = scaled(STORM_SURFACE_BUDGET, weatherCountMult * thunderScale);
            return budget;
        }

        int takeClearTop(int requested) {
            return take(requested, true, 0);
        }

        int takeClearGround(int requested) {
            return take(requested, true, 1);
        }

        int takeStormTop(int requested) {
            return take(requested, false, 0);
        }

        int takeStormGround(int requested) {
            return take(requested, false, 1);
        }

        int takeStormFeet(int requested) {
            return take(requested, false, 2);
        }

        int takeStormHaze(int requested) {
            return take(requested, false, 3);
        }

        int takeStormSurface(int requested) {
            return take(requested, false, 4);
        }

        /**
         * Returns min(requested, remaining) and deducts it, so later requests in the same tick get
         * less; e.g. remaining 14: requesting 10 returns 10, then requesting 6 returns 4, then any
         * request returns 0. The clear flag selects between clear and storm counters only for
         * slots 0 and 1; slots 2 to 4 always use storm counters.
         */
        private int take(int requested, boolean clear, int slot) {
            if (requested <= 0) return 0;
            int current;
            switch (slot) {
                case 0 -> current = clear ? clearTop : stormTop;
                case 1 -> current = clear ? clearGround : stormGround;
                case 2 -> current = stormFeet;
                case 3 -> current = stormHaze;
                default -> current = stormSurface;
            }
            // An empty or negative counter yields 0 and is left unchanged.
            if (current <= 0) return 0;
            int accepted = Math.min(requested, current);
            switch (slot) {
                case 0 -> {
                    if (clear) clearTop -= accepted;
                    else stormTop -= accepted;
                }
                case 1 -> {
                    if (clear) clearGround -= accepted;
                    else stormGround -= accepted;
                }
                case 2 -> stormFeet -= accepted;
                case 3 -> stormHaze -= accepted;
                default -> stormSurface -= accepted;
            }
            return accepted;
        }

        /**
         * Rounds the scaled budget and floors it at 0, so a zero or negative multiplier turns that
         * layer's background spawning off.
         */
        private static int scaled(int base, float multiplier) {
            return Math.max(0, Math.round(base * multiplier));
        }
    }
}
