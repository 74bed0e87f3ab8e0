/*
 * Spawns low, wind-driven sand particles around the local player when both context conditions pass
 * and the player's block is in one of the listed dry biomes. Each qualifying tick does three
 * things in order: it drains part of any queued gust, rolls a background burst that spawns at
 * once, and rolls a new gust that only adds to the queue. The burst sizes are scaled by a
 * DryBiomeProfile and by the weather multipliers. spawnOne places each particle at a random point
 * around the player, just above the terrain, and drifts it along a wind heading that changes every
 * 200 game ticks. All tuning is read from the static DesertSandstormGroundTuning fields, which are
 * sanitized on every tick that reaches the biome check.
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

final class DesertSandstormGroundEmitter implements ParticleEmitter {
  /**
   * These are tested in list order before anything else. The first one that fails ends the tick
   * and discards any queued gust.
   */
  private static final List<SpawnContextCondition> CONTEXT_CONDITIONS = List.of(
    NotSubmergedCondition.INSTANCE,
    RainCondition.INSTANCE);
  /**
   * This is tested at the player's block position. DryBiomeProfile.resolve splits these same keys
   * into the badlands, savanna and desert profiles.
   */
  private static final BiomeIsCondition DESERT_BIOME = new BiomeIsCondition(
    Biomes.DESERT, Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU,
    Biomes.WINDSWEPT_SAVANNA, Biomes.BADLANDS, Biomes.ERODED_BADLANDS, Biomes.WOODED_BADLANDS);
  /**
   * This divides the queue each tick, so the drain tapers rather than lasting a fixed five ticks.
   * For example, 30 queued spawns 6 (leaving 24), then 4, 4, 3, 2, 2, and then 1 per tick until
   * empty.
   */
  private static final int GUST_DURATION_TICKS = 5;

  /**
   * Counts gust particles still to spawn. New gusts add to it, and every failed gate resets it to
   * zero so a stale gust never resumes.
   */
  private int gustQueueRemaining;
  /**
   * Holds the multiplier captured when the latest gust was queued. Every queued particle reuses
   * it, including particles left over from earlier gusts.
   */
  private float gustQueueThunderMult = 1.0F;

  @Override
  public void tick(EmitterContext context) {
    if (!DesertSandstormGroundTuning.enabled) {
      this.gustQueueRemaining = 0;
      return;
    }
    for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
      if (!condition.test(context)) {
        this.gustQueueRemaining = 0;
        return;
      }
    }

    // Clamps the shared tuning before any of it is read this tick. This keeps each burst max at or
    // above its min before the span math below.
    DesertSandstormGroundTuning.sanitize();
    LocalPlayer player = context.player();
    if (!DESERT_BIOME.test(context, player.blockPosition())) {
      this.gustQueueRemaining = 0;
      return;
    }
    DryBiomeProfile profile = DryBiomeProfile.resolve(context.world(), player.blockPosition());
    float weatherCountMult = SandstormWeatherTuning.countMult(context.world());

    RandomSource random = context.random();
    // Integer division makes a bucket that changes every 200 ticks. The angle stays within ±0.6
    // rad of +X; for example, bucket 1 gives sin(0.37)*0.6 ≈ 0.217 rad, shared by all particles
    // until the next bucket.
    long timeBucket = context.world().getGameTime() / 200L;
    double dirAngle = Math.sin(timeBucket * 0.37) * 0.6;
    double dirCos = Math.cos(dirAngle);
    double dirSin = Math.sin(dirAngle);

    boolean weatherActive = context.world().isRaining() || context.world().isThundering();
    float thunderMult = 1.0F;
    // While it is raining or thundering, the scale is at least 1 (a rain value of 0.3 becomes
    // 1.0). Otherwise the raw value scales both chances.
    float rainScale = weatherActive ? Math.max(context.rain(), 1.0F) : context.rain();

    // Queued gust particles are spread over several ticks
    if (this.gustQueueRemaining > 0) {
      // Spawns a fifth of the queue, at least one, and never more than remain.
      int perTick = Math.max(1, this.gustQueueRemaining / GUST_DURATION_TICKS);
      perTick = Math.min(perTick, this.gustQueueRemaining);
      for (int i = 0; i < perTick; i++) {
        spawnOne(context, dirCos, dirSin, true, this.gustQueueThunderMult, profile);
      }
      this.gustQueueRemaining -= perTick;
    }

    // The default chance is 1.0, so with rainScale ≥ 1 a background burst fires every tick. The
    // min keeps the chance at or below certainty.
    float bgChance = Math.min(
      1.0F,
      DesertSandstormGroundTuning.backgroundChance * rainScale * thunderMult);
    if (random.nextFloat() < bgChance) {
      int span = Math.max(0, DesertSandstormGroundTuning.backgroundBurstMax
        - DesertSandstormGroundTuning.backgroundBurstMin);
      int base = DesertSandstormGroundTuning.backgroundBurstMin
        + (span > 0 ? random.nextInt(span + 1) : 0);
      // The base count is uniform over [min, max] inclusive, then scaled and rounded. For example,
      // base 18 with the badlands 1.15 and a weather multiplier of 1.0 gives round(20.7) = 21. The
      // max(1, …) forces at least one particle.
      int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier()
        * weatherCountMult));
      for (int i = 0; i < n; i++) {
        spawnOne(context, dirCos, dirSin, false, thunderMult, profile);
      }
    }

    float gustChance = Math.min(
      1.0F,
      DesertSandstormGroundTuning.gustChance * rainScale * thunderMult);
    if (random.nextFloat() < gustChance) {
      int span = Math.max(0, DesertSandstormGroundTuning.gustBurstMax
        - DesertSandstormGroundTuning.gustBurstMin);
      int base = DesertSandstormGroundTuning.gustBurstMin
        + (span > 0 ? random.nextInt(span + 1) : 0);
      int n = Math.max(1, Math.round(base * thunderMult * profile.burstMultiplier()
        * weatherCountMult));
      // A gust spawns nothing this tick. Its particles start with the drain at the top of the next
      // qualifying tick.
      this.gustQueueRemaining += n;
      this.gustQueueThunderMult = thunderMult;
    }
  }

  /**
   * Places one particle at a random point around the player, at most radius away. If the chosen
   * block is not empty or fails the sky check, the attempt is dropped, so fewer than n particles
   * may actually appear.
   */
  private void spawnOne(EmitterContext context, double dirCos, double dirSin,
      boolean gust, float thunderMult, DryBiomeProfile profile) {
    RandomSource random = context.random();
    LocalPlayer player = context.player();
    ClientLevel world = context.world();
    SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(world);
    // For example, base 28 × savanna 1.18 × (0.85 + 0.15 × 1.0) = 33.04, which is then scaled by
    // the weather distanceMult.
    double radius = DesertSandstormGroundTuning.radius * profile.radiusMultiplier()
      * weatherProfile.distanceMult * (0.85F + 0.15F * thunderMult);
    double angle = random.nextDouble() * Math.PI * 2.0;
    double dist = biasedStormDistance(random, radius);
    double x = player.getX() + 0.5 + Math.cos(angle) * dist;
    double z = player.getZ() + 0.5 + Math.sin(angle) * dist;

    var columnPos = BlockPos.containing(x, player.getY(), z);
    var top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
    // Skips columns with no surface above the minimum build height.
    if (top.getY() < world.getMinBuildHeight() + 1) return;

    // The band sits above baseY. For savanna at the defaults: hMin = max(0, (0 − 0.075) ×
    // heightMult) = 0, and hMax = 0.25 × 0.72 = 0.18 when the weather multipliers are 1. The
    // +0.001 keeps the band non-empty.
    float hMin = Math.max(0F, (DesertSandstormGroundTuning.heightMin + profile.minHeightOffset() * 0.5F)
      * weatherProfile.heightMult);
    float hMax = Math.max(hMin + 0.001F, hMin + (DesertSandstormGroundTuning.heightMax * profile.maxHeightMultiplier()
      * weatherProfile.heightMult - hMin) * weatherProfile.heightSpreadMult);
    double surfaceBaseY = top.getY() + 1.0;
    double playerBaseY = player.getY() - 1.6;
    // When the column's surface is far below the player, particles are lifted to 1.6 below the
    // player's feet so they stay in view.
    double baseY = Math.max(surfaceBaseY, playerBaseY);
    double y = baseY + hMin + random.nextFloat() * Math.max(0.001F, hMax - hMin);
    var spawnPos = BlockPos.containing(x, y, z);
    if (!world.isEmptyBlock(spawnPos) || !VoxyCompat.isSkyVisible(world, spawnPos))
      return;

    double speed = DesertSandstormGroundTuning.speed * profile.speedMultiplier()
      * (gust ? DesertSandstormGroundTuning.gustSpeedMult : 1.0) * thunderMult
      * SandstormWeatherTuning.speedMult(world);
    double vx = dirCos * speed;
    double vz = dirSin * speed;

    // Vertical velocity is zero, so particles drift only horizontally along the shared wind
    // heading.
    world.addParticle(AtmosphericsParticles.DESERT_SANDSTORM_GROUND.get(), x, y, z, vx, 0.0, vz);
  }

  /**
   * About 28% of samples land in an inner disk of up to 0.42·radius, where sqrt(u) spreads them
   * evenly by area. The rest land from 0.24·radius out to radius, biased outward. With radius 28
   * that is 0–11.76 for the inner disk and 6.72–28 for the outer band.
   */
  private static double biasedStormDistance(RandomSource random, double radius) {
    return random.nextFloat() < 0.28F
      ? Math.sqrt(random.nextDouble()) * radius * 0.42
      : radius * (0.24 + 0.76 * Math.sqrt(random.nextDouble()));
  }
}
