/*
 * Holds the mutable static tuning for a near-surface sand layer that hugs the ground. Its defaults
 * are a tight radius of 18, a height band of only 0–0.12, a fast gust multiplier of 2.4 and short
 * lifetimes of 28–44, and the layer starts disabled. sanitize clamps every numeric field,
 * thunderMult included, with each min clamped before its max.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

public final class DesertSandstormSurfaceTuning {
  /**
   * This is a quarter of the 1.0 used by the ground and haze tunings, so background bursts come
   * far less often wherever this value scales a per-tick roll.
   */
  public static final float DEFAULT_BACKGROUND_CHANCE = 0.25F;
  public static final int DEFAULT_BACKGROUND_BURST_MIN = 10;
  public static final int DEFAULT_BACKGROUND_BURST_MAX = 18;
  public static final float DEFAULT_GUST_CHANCE = 0.04F;
  public static final int DEFAULT_GUST_BURST_MIN = 16;
  public static final int DEFAULT_GUST_BURST_MAX = 24;
  public static final float DEFAULT_RADIUS = 18.0F;
  public static final float DEFAULT_HEIGHT_MIN = 0.0F;
  public static final float DEFAULT_HEIGHT_MAX = 0.12F;
  public static final float DEFAULT_SPEED = 0.34F;
  public static final float DEFAULT_GUST_SPEED_MULT = 2.4F;
  public static final int DEFAULT_LIFETIME_MIN = 28;
  public static final int DEFAULT_LIFETIME_MAX = 44;
  public static final float DEFAULT_SIZE_MIN = 0.12F;
  public static final float DEFAULT_SIZE_MAX = 0.24F;
  public static final float DEFAULT_ALPHA = 0.42F;
  public static final boolean DEFAULT_ENABLED = false;

  public static final int COLOR_RGB = 0xB28F63;
  /**
   * Sits beside the per-layer defaults. sanitize keeps the live thunderMult within [1, 4].
   */
  public static final float DEFAULT_THUNDER_MULT = 1.5F;

  /**
   * Public mutable state that persists until reassigned, with sanitize only narrowing it into
   * range.
   */
  public static float backgroundChance = DEFAULT_BACKGROUND_CHANCE;
  public static int backgroundBurstMin = DEFAULT_BACKGROUND_BURST_MIN;
  public static int backgroundBurstMax = DEFAULT_BACKGROUND_BURST_MAX;
  public static float gustChance = DEFAULT_GUST_CHANCE;
  public static int gustBurstMin = DEFAULT_GUST_BURST_MIN;
  public static int gustBurstMax = DEFAULT_GUST_BURST_MAX;
  public static float radius = DEFAULT_RADIUS;
  public static float heightMin = DEFAULT_HEIGHT_MIN;
  public static float heightMax = DEFAULT_HEIGHT_MAX;
  public static float speed = DEFAULT_SPEED;
  public static float gustSpeedMult = DEFAULT_GUST_SPEED_MULT;
  public static int lifetimeMin = DEFAULT_LIFETIME_MIN;
  public static int lifetimeMax = DEFAULT_LIFETIME_MAX;
  public static float sizeMin = DEFAULT_SIZE_MIN;
  public static float sizeMax = DEFAULT_SIZE_MAX;
  public static float alpha = DEFAULT_ALPHA;
  public static boolean enabled = DEFAULT_ENABLED;
  public static float thunderMult = DEFAULT_THUNDER_MULT;

  private DesertSandstormSurfaceTuning() {}

  /**
   * The height cap is 16, tighter than the 32 and 48 caps elsewhere. Gust bursts may reach 256.
   */
  public static void sanitize() {
    backgroundChance = Mth.clamp(backgroundChance, 0.0F, 1.0F);
    backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 128);
    backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 128);
    gustChance = Mth.clamp(gustChance, 0.0F, 1.0F);
    gustBurstMin = Mth.clamp(gustBurstMin, 0, 256);
    gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 256);
    radius = Mth.clamp(radius, 1.0F, 128.0F);
    heightMin = Mth.clamp(heightMin, 0.0F, 16.0F);
    heightMax = Mth.clamp(heightMax, heightMin, 16.0F);
    speed = Mth.clamp(speed, 0.01F, 2.5F);
    gustSpeedMult = Mth.clamp(gustSpeedMult, 1.0F, 4.0F);
    lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
    lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);
    sizeMin = Mth.clamp(sizeMin, 0.05F, 4.0F);
    sizeMax = Mth.clamp(sizeMax, sizeMin, 4.0F);
    alpha = Mth.clamp(alpha, 0.01F, 1.0F);
    // thunderMult is clamped only here among these tunings, to [1, 4], so a value of 0.5 becomes
    // 1.0 and never weakens particles.
    thunderMult = Mth.clamp(thunderMult, 1.0F, 4.0F);
  }
}
