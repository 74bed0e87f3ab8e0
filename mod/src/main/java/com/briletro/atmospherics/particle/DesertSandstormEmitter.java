/*
 * Spawns a wider sandstorm particle cloud around the local player when DesertSandstormTuning is
 * enabled, both context conditions pass and the player is in one of the listed dry biomes. Each
 * tick releases part of a queued gust through gustQueueRemaining, may spawn a background burst at
 * once, and may queue a further gust. spawnOne places each particle at a distance biased away from
 * the player and raises it above the column top or a floor set below the player. It discards the
 * particle if that block is occupied or lacks sky, and otherwise moves it horizontally along the
 * tick's shared wind direction.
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

final class DesertSandstormEmitter implements ParticleEmitter {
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
     * Each tick releases a fifth of the queued gust particles, with a minimum of one, so a gust
     * lasts about this many ticks.
     */
    private static final int GUST_DURATION_TICKS = 5;
    /**
     * Gust particles still owed; every early return clears it, so a gust never resumes after the
     * gates fail.
     */
    private int gustQueueRemaining;
    private float gustQueueThunderMult = 1.0F;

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
        // Runs on each tick that passes the context conditions, before any tuning value below is
        // read.
        DesertSandstormTuning.sanitize();

        LocalPlayer player = context.player();
        if (!DESERT_BIOME.test(context, player.blockPosition())) {
            gustQueueRemaining = 0;
            return;
        }

        DryBiomeProfile profile = DryBiomeProfile.resolve(context.world(), player.blockPosition());
        float weatherCountMult = SandstormWeatherTuning.countMult(context.world());
        RandomSource random = context.random();
        // The direction holds for each 200-tick bucket and swings within ±0.6 rad of +X, because
        // the sine is bounded by 1.
        long timeBucket = context.world().getGameTime() / 200L;
        double dirAngle = Math.sin(timeBucket * 0.37D) * 0.6D;
        double dirCos = Math.cos(dirAngle);
        double dirSin = Math.sin(dirAngle);
        boolean weatherActive = context.world().isRaining() || context.world().isThundering();
        // Held at 1.0, so the chance, count, radius, height and speed terms that take it reduce to
        // their base values.
        float thunderMult = 1.0F;
        // During rain or thunder the scale is floored at 1, so a weak rain value does not lower
        // the spawn chances.
        float rainScale = weatherActive ? Math.max(context.rain(), 1.0F) : context.rain();

        if (gustQueueRemaining > 0) {
            // A queue of 12 releases 2, then 2, then 1 per tick until it is empty.
            int perTick = Math.max(1, gustQueueRemaining / GUST_DURATION_TICKS);
            perTick = Math.min(perTick, gustQueueRemaining);
            for (int i = 0; i < perTick; i++) {
                spawnOne(context, dirCos, dirSin, true, gustQueueThunderMult, profile);
            }
            gustQueueRemaining -= perTick;
        }

        float bgChance = Math.min(1.0F, DesertSandstormTuning.backgroundChance * rainScale * thunderMult);
        if (random.nextFloat() < bgChance) {
            int span = Math.max(0, DesertSandstormTuning.backgroundBurstMax - DesertSandstormTuning.backgroundBurstMin);
            int base = DesertSandstormTuning.backgroundBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            // Floored at 1 so a passing roll always spawns, and scaled by the dry-biome burst
            // factor and the weather count factor.
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < n; i++) {
                spawnOne(context, dirCos, dirSin, false, thunderMult, profile);
            }
        }

        float gustChance = Math.min(1.0F, DesertSandstormTuning.gustChance * rainScale * thunderMult);
        if (random.nextFloat() < gustChance) {
            int span = Math.max(0, DesertSandstormTuning.gustBurstMax - DesertSandstormTuning.gustBurstMin);
            int base = DesertSandstormTuning.gustBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier() * weatherCountMult));
            // Added to any leftover, and it starts draining on the next tick.
            gustQueueRemaining += n;
            // Stored so queued particles keep the multiplier from the tick the gust was rolled,
            // not the tick they spawn.
            gustQueueThunderMult = thunderMult;
        }
    }

    private void spawnOne(EmitterContext context, double dirCos, double dirSin, boolean gust, float thunderMult,
                          DryBiomeProfile profile) {
        RandomSource random = context.random();
        LocalPlayer player = context.player();
        ClientLevel world = context.world();
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(world);
        // The thunder term gives 0.85 + 0.15 × 1 = 1.0 at the fixed multiplier, leaving the tuned
        // radius times the biome and weather distance factors.
        double radius = DesertSandstormTuning.radius * profile.radiusMultiplier() * weatherProfile.distanceMult * (0.85F + 0.15F * thunderMult);
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double dist = biasedStormDistance(random, radius);
        double x = player.getX() + 0.5D + Math.cos(angle) * dist;
        double z = player.getZ() + 0.5D + Math.sin(angle) * dist;

        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // Columns whose heightmap top is at the very bottom of the build range are skipped.
        if (top.getY() < world.getMinBuildHeight() + 1) return;

        // Unlike the low variant, the whole biome minimum height offset is added here.
        float hMin = Math.max(0.0F, (DesertSandstormTuning.heightMin + profile.minHeightOffset()) * weatherProfile.heightMult);
        // The thunder factor 0.90 + 0.10 × 1 is 1.0 here. The band above hMin is scaled by
        // heightSpreadMult and kept at least 0.001 wide.
        float hMax = Math.max(
            hMin + 0.001F,
            hMin
                + (DesertSandstormTuning.heightMax
                    * profile.maxHeightMultiplier()
                    * weatherProfile.heightMult
                    * (0.90F + 0.10F * thunderMult)
                    - hMin)
                    * weatherProfile.heightSpreadMult
        );
        double surfaceBaseY = top.getY() + 1.0D;
        // Spawn no lower than a little below the player's feet.
        double playerBaseY = player.getY() - 2.5D;
        // The floor sits 2.5 blocks under the player, so when the player stands on a ridge over
        // low ground the cloud can spawn well below them.
        double baseY = Math.max(surfaceBaseY, playerBaseY);
        double y = baseY + hMin + random.nextFloat() * Math.max(0.001F, hMax - hMin);
        BlockPos spawnPos = BlockPos.containing(x, y, z);
        // Occupied or covered spots are skipped rather than retried, so a burst may produce fewer
        // particles than its count.
        if (!world.isEmptyBlock(spawnPos) || !VoxyCompat.isSkyVisible(world, spawnPos)) return;

        double speed = DesertSandstormTuning.speed
            * profile.speedMultiplier()
            * (gust ? DesertSandstormTuning.gustSpeedMult : 1.0D)
            * thunderMult
            * SandstormWeatherTuning.speedMult(world);
        // Velocity is horizontal only, and all particles spawned in one tick share its direction.
        double vx = dirCos * speed;
        double vz = dirSin * speed;
        world.addParticle(AtmosphericsParticles.DESERT_SANDSTORM, x, y, z, vx, 0.0D, vz);
    }

    /**
     * 22% of draws fall within 0.34 of the radius and the rest between 0.30 and 1.0 of it, which
     * keeps most of the cloud away from the player. For a radius of 40 the bands are 0–13.6 and
     * 12–40 blocks.
     */
    private static double biasedStormDistance(RandomSource random, double radius) {
        return random.nextFloat() < 0.22F
            ? Math.sqrt(random.nextDouble()) * radius * 0.34D
            : radius * (0.30D + 0.70D * Math.sqrt(random.nextDouble()));
    }
}
