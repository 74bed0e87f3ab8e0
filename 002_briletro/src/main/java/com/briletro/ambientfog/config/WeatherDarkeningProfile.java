/*
 * Holds one weather type's darkening strengths for fog, sky, clouds and haze, which sanitize keeps
 * in 0 to 1, plus fog start and end values kept in 0 to 1000.
 */
package com.briletro.ambientfog.config;

/** Darkening profile used for one weather type. */
public final class WeatherDarkeningProfile
{
  /** 0 = no darkening, 1 = full darkening. */
  public float fog = 0.15F;
  public float sky = 0.15F;
  public float clouds = 0.18F;
  public float haze = 0.15F;
  public float fogStart = 1.0F;
  public float fogEnd = 1.0F;

  public void sanitize()
  {
    this.fog = clamp01(this.fog);
    this.sky = clamp01(this.sky);
    this.clouds = clamp01(this.clouds);
    this.haze = clamp01(this.haze);
    this.fogStart = clampDistance(this.fogStart);
    this.fogEnd = clampDistance(this.fogEnd);
  }

  private static float clamp01(float value)
  {
    if (value < 0.0F) return 0.0F;
    return Math.min(value, 1.0F);
  }


  /**
   * A value of 1500 becomes 1000, and negatives become 0.
   */
  private static float clampDistance(float value)
  {
    if (value < 0.0F) return 0.0F;
    return Math.min(value, 1000.0F);
  }
}
