/*
 * Holds comet options for the night sky; sanitize clamps each number into a fixed range and leaves
 * the enabled flag untouched.
 */
package com.briletro.atmospherics.config;

/** Simple shooting-star / comet controls for the night sky. */
public final class CometSettings
{
  public boolean enabled = true;
  public int maxConcurrent = 7;
  public float spawnRate = 1.0F;
  public float speed = 1.0F;
  public float size = 0.45F;
  public float tailLength = 1.0F;
  public float brightness = 1.0F;
  public float flightAngle = 0.0F;
  public int colorPreset = 0;

  public void sanitize()
  {
    // At least one concurrent comet is kept, so a saved 0 becomes 1 and 30 becomes 24.
    if (this.maxConcurrent < 1) this.maxConcurrent = 1;
    if (this.maxConcurrent > 24) this.maxConcurrent = 24;
    if (this.spawnRate < 0.3F) this.spawnRate = 0.3F;
    if (this.spawnRate > 3.0F) this.spawnRate = 3.0F;
    if (this.speed < 0.25F) this.speed = 0.25F;
    if (this.speed > 3.0F) this.speed = 3.0F;
    if (this.size < 0.35F) this.size = 0.35F;
    if (this.size > 2.2F) this.size = 2.2F;
    if (this.tailLength < 0.5F) this.tailLength = 0.5F;
    if (this.tailLength > 3.0F) this.tailLength = 3.0F;
    if (this.brightness < 0.2F) this.brightness = 0.2F;
    if (this.brightness > 1.0F) this.brightness = 1.0F;
    if (this.flightAngle < -180.0F) this.flightAngle = -180.0F;
    if (this.flightAngle > 180.0F) this.flightAngle = 180.0F;
    // An out-of-range preset is reset to 0 rather than clamped, so 5 gives 0, not 3; valid presets
    // are 0 to 3.
    if (this.colorPreset < 0 || this.colorPreset > 3) this.colorPreset = 0;
  }
}
