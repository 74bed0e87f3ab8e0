/*
 * Holds the mutable static tuning for a haze sand layer, with the same per-layer fields as the
 * ground tuning. Its defaults reach farther and higher (radius 44, height 0.6–4.0) and are fainter
 * (alpha 0.14). The layer starts disabled. sanitize clamps each field into range with each min
 * clamped before its max, and its caps are wider than the ground tuning's: radius up to 192,
 * height up to 48, lifetime up to 300 and size up to 6.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

public final class DesertSandstormHazeTuning {
  public static final float DEFAULT_BACKGROUND_CHANCE = 1.0F;
  public static final int DEFAULT_BACKGROUND_BURST_MIN = 6;
  public static final int DEFAULT_BACKGROUND_BURST_MAX = 12;
  public static final float DEFAULT_GUST_CHANCE = 0.03F;
  public static final int DEFAULT_GUST_BURST_MIN = 8;
  public static final int DEFAULT_GUST_BURST_MAX = 16;
  public static final float DEFAULT_RADIUS = 44.0F;
  public static final float DEFAULT_HEIGHT_MIN = 0.6F;
  public static final float DEFAULT_HEIGHT_MAX = 4.0F;
  public static final float DEFAULT_SPEED = 0.42F;
  public static final float DEFAULT_GUST_SPEED_MULT = 1.75F;
  public static final int DEFAULT_LIFETIME_MIN = 60;
  public static final int DEFAULT_LIFETIME_MAX = 100;
  public static final float DEFAULT_SIZE_MIN = 0.4F;
  public static final float DEFAULT_SIZE_MAX = 0.8F;
  public static final float DEFAULT_ALPHA = 0.14F;
  /**
   * Unlike the ground tuning, this layer starts off until something sets enabled to true.
   */
  public static final boolean DEFAULT_ENABLED = false;

  public static final int COLOR_RGB = 0xB79F7A;

  /**
   * Public mutable state. Values persist until they are reassigned, and sanitize only narrows them
   * into range.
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

  private DesertSandstormHazeTuning() {}

  /**
   * Gust bursts are capped at 128 here, half the ground tuning's cap of 256. Background bursts
   * share the same cap of 128.
   */
  public static void sanitize() {
    backgroundChance = Mth.clamp(backgroundChance, 0.0F, 1.0F);
    backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 128);
    backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 128);
    gustChance = Mth.clamp(gustChance, 0.0F, 1.0F);
    gustBurstMin = Mth.clamp(gustBurstMin, 0, 128);
    gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 128);
    radius = Mth.clamp(radius, 1.0F, 192.0F);
    heightMin = Mth.clamp(heightMin, 0.0F, 48.0F);
    heightMax = Mth.clamp(heightMax, heightMin, 48.0F);
    speed = Mth.clamp(speed, 0.01F, 2.5F);
    gustSpeedMult = Mth.clamp(gustSpeedMult, 1.0F, 4.0F);
    // Lifetime bounds allow up to 300, compared with 200 in the ground tuning. As elsewhere, the
    // max is raised to at least the clamped min.
    lifetimeMin = Mth.clamp(lifetimeMin, 4, 300);
    lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 300);
    sizeMin = Mth.clamp(sizeMin, 0.05F, 6.0F);
    sizeMax = Mth.clamp(sizeMax, sizeMin, 6.0F);
    alpha = Mth.clamp(alpha, 0.01F, 1.0F);
  }
}
