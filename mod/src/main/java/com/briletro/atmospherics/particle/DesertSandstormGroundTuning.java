/*
 * Holds the live tuning for the ground sand emitter as public static fields, each starting from
 * its DEFAULT_ constant, which the emitter reads directly every tick. resetDefaults restores all
 * of the fields. sanitize clamps the numeric ones into fixed ranges and raises each max to at
 * least its min, so random spans are never negative.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

public final class DesertSandstormGroundTuning {
  public static final float DEFAULT_BACKGROUND_CHANCE = 1.0F;
  public static final int DEFAULT_BACKGROUND_BURST_MIN = 14;
  public static final int DEFAULT_BACKGROUND_BURST_MAX = 22;
  public static final float DEFAULT_GUST_CHANCE = 0.10F;
  public static final int DEFAULT_GUST_BURST_MIN = 24;
  public static final int DEFAULT_GUST_BURST_MAX = 40;
  public static final float DEFAULT_RADIUS = 28.0F;
  public static final float DEFAULT_HEIGHT_MIN = 0.0F;
  public static final float DEFAULT_HEIGHT_MAX = 0.25F;
  public static final float DEFAULT_SPEED = 0.28F;
  public static final float DEFAULT_GUST_SPEED_MULT = 2.0F;
  public static final int DEFAULT_LIFETIME_MIN = 52;
  public static final int DEFAULT_LIFETIME_MAX = 90;
  public static final float DEFAULT_SIZE_MIN = 0.15F;
  public static final float DEFAULT_SIZE_MAX = 0.45F;
  public static final float DEFAULT_ALPHA = 0.34F;
  public static final boolean DEFAULT_ENABLED = true;

  /**
   * Particle tint packed as 0xRRGGBB. It is final, so reset and sanitize never touch it.
   */
  public static final int COLOR_RGB = 0xA78E70;

  /**
   * Mutable shared state: any code can assign these fields, and the values last until reset or
   * until sanitize clamps them.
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
  /**
   * sanitize leaves this field and enabled unchanged, so they keep whatever value was last
   * assigned.
   */
  public static final float DEFAULT_THUNDER_MULT = 1.5F;
  public static float thunderMult = DEFAULT_THUNDER_MULT;

  private DesertSandstormGroundTuning() {}

  /**
   * Restores every mutable field, thunderMult included. Nothing is clamped here, because the
   * defaults already lie inside the sanitize ranges.
   */
  public static void resetDefaults() {
    backgroundChance = DEFAULT_BACKGROUND_CHANCE;
    backgroundBurstMin = DEFAULT_BACKGROUND_BURST_MIN;
    backgroundBurstMax = DEFAULT_BACKGROUND_BURST_MAX;
    gustChance = DEFAULT_GUST_CHANCE;
    gustBurstMin = DEFAULT_GUST_BURST_MIN;
    gustBurstMax = DEFAULT_GUST_BURST_MAX;
    radius = DEFAULT_RADIUS;
    heightMin = DEFAULT_HEIGHT_MIN;
    heightMax = DEFAULT_HEIGHT_MAX;
    speed = DEFAULT_SPEED;
    gustSpeedMult = DEFAULT_GUST_SPEED_MULT;
    lifetimeMin = DEFAULT_LIFETIME_MIN;
    lifetimeMax = DEFAULT_LIFETIME_MAX;
    sizeMin = DEFAULT_SIZE_MIN;
    sizeMax = DEFAULT_SIZE_MAX;
    alpha = DEFAULT_ALPHA;
    enabled = DEFAULT_ENABLED;
    thunderMult = DEFAULT_THUNDER_MULT;
  }

  /**
   * Each min is clamped before its max so the max's lower bound uses the final min. For example,
   * backgroundBurstMin 30 with backgroundBurstMax 20 becomes 30 and 30.
   */
  public static void sanitize() {
    backgroundChance = Mth.clamp(backgroundChance, 0.0F, 1.0F);
    backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 128);
    backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 128);
    gustChance = Mth.clamp(gustChance, 0.0F, 1.0F);
    gustBurstMin = Mth.clamp(gustBurstMin, 0, 256);
    gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 256);
    // This keeps the spawn radius at least one block, so the distance math in the emitter never
    // collapses to zero.
    radius = Mth.clamp(radius, 1.0F, 128.0F);
    heightMin = Mth.clamp(heightMin, 0.0F, 32.0F);
    heightMax = Mth.clamp(heightMax, heightMin, 32.0F);
    speed = Mth.clamp(speed, 0.01F, 2.5F);
    gustSpeedMult = Mth.clamp(gustSpeedMult, 1.0F, 4.0F);
    lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
    lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);
    sizeMin = Mth.clamp(sizeMin, 0.05F, 4.0F);
    sizeMax = Mth.clamp(sizeMax, sizeMin, 4.0F);
    alpha = Mth.clamp(alpha, 0.01F, 1.0F);
  }
}
