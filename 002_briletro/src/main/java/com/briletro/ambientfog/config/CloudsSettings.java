package com.briletro.ambientfog.config;

/** Vanilla cloud rendering options and the store-mode cloud controls. */
public final class CloudsSettings
{
  /** Master toggle for cloud tinting and recoloring. */
  public boolean enabled = false;

  /** Render the vanilla cloud layer at night. */
  public boolean renderNightClouds = true;

  /** Re-shade vanilla clouds instead of leaving them untouched. */
  public boolean vanillaShading = true;

  /** Enables the store-mode cloud options below. */
  public boolean storeModeCloud = false;

  /**
   * Store-mode values are bounded only in sanitize: height 0.5 to 8, layer height -64 to 64,
   * opacity 0 to 1, speed 0 to 10, width and length 0.5 to 3.
   */
  public float storeModeCloudHeight = 3.5F;
  public float storeModeCloudLayerHeight = 0.0F;
  public float storeModeCloudOpacity = 1.0F;
  public float storeModeCloudSpeed = 1.0F;
  public float storeModeCloudWidth = 1.0F;
  public float storeModeCloudLength = 1.0F;
  /**
   * Both fades stop at 0.95, so a sanitized fade never reaches 1.
   */
  public float storeModeCloudFade = 0.0F;
  public float storeModeCloudTopFade = 0.0F;

  /** Fraction of the render distance used for clouds, 0 to 1. */
  public float renderDistanceScale = 1.0F;

  /** 0 = pure vanilla cloud colour, 1 = full biome tint. */
  public float tintStrength = 1.0F;

  /** 0 = keep vanilla cloud colour, 1 = mix cloud rendering with fog/haze colour. */
  public float fogColorMixStrength = 0.0F;

  /** 0 = no night darkening, 1 = maximum night darkening. */
  public float nightDarkening = 0.95F;

  /** Horizon fog blending distance, 0 to 1000. */
  public float horizonFogBlend = 420.0F;

  /** Automatically adjust the horizon fog blend. */
  public boolean autoHorizonFogBlend = false;

  /**
   * Clamps each numeric field in place, snapping an out-of-range value to the nearest bound, so a
   * tint strength of 1.4 becomes 1.0. Boolean toggles are left as they are. A NaN fails every
   * comparison here and stays NaN.
   */
  public void sanitize()
  {
    if (this.tintStrength < 0.0F) this.tintStrength = 0.0F;
    if (this.tintStrength > 1.0F) this.tintStrength = 1.0F;
    if (this.fogColorMixStrength < 0.0F) this.fogColorMixStrength = 0.0F;
    if (this.fogColorMixStrength > 1.0F) this.fogColorMixStrength = 1.0F;
    if (this.nightDarkening < 0.0F) this.nightDarkening = 0.0F;
    if (this.nightDarkening > 1.0F) this.nightDarkening = 1.0F;
    if (this.renderDistanceScale < 0.0F) this.renderDistanceScale = 0.0F;
    if (this.renderDistanceScale > 1.0F) this.renderDistanceScale = 1.0F;
    if (this.storeModeCloudHeight < 0.5F) this.storeModeCloudHeight = 0.5F;
    if (this.storeModeCloudHeight > 8.0F) this.storeModeCloudHeight = 8.0F;
    // Layer height is the only store-mode value allowed below zero.
    if (this.storeModeCloudLayerHeight < -64.0F) this.storeModeCloudLayerHeight = -64.0F;
    if (this.storeModeCloudLayerHeight > 64.0F) this.storeModeCloudLayerHeight = 64.0F;
    if (this.storeModeCloudOpacity < 0.0F) this.storeModeCloudOpacity = 0.0F;
    if (this.storeModeCloudOpacity > 1.0F) this.storeModeCloudOpacity = 1.0F;
    if (this.storeModeCloudSpeed < 0.0F) this.storeModeCloudSpeed = 0.0F;
    if (this.storeModeCloudSpeed > 10.0F) this.storeModeCloudSpeed = 10.0F;
    if (this.storeModeCloudWidth < 0.5F) this.storeModeCloudWidth = 0.5F;
    if (this.storeModeCloudWidth > 3.0F) this.storeModeCloudWidth = 3.0F;
    if (this.storeModeCloudLength < 0.5F) this.storeModeCloudLength = 0.5F;
    if (this.storeModeCloudLength > 3.0F) this.storeModeCloudLength = 3.0F;
    if (this.storeModeCloudFade < 0.0F) this.storeModeCloudFade = 0.0F;
    if (this.storeModeCloudFade > 0.95F) this.storeModeCloudFade = 0.95F;
    if (this.storeModeCloudTopFade < 0.0F) this.storeModeCloudTopFade = 0.0F;
    if (this.storeModeCloudTopFade > 0.95F) this.storeModeCloudTopFade = 0.95F;
    if (this.horizonFogBlend < 0.0F) this.horizonFogBlend = 0.0F;
    if (this.horizonFogBlend > 1000.0F) this.horizonFogBlend = 1000.0F;
  }
}
