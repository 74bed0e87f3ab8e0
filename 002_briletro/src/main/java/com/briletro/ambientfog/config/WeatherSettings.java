/*
 * Groups rain and thunder colours, night darkening amounts and one darkening profile per weather
 * type. The constructor raises thunder's four darkening defaults above rain's. sanitize masks
 * colours to 24-bit RGB, clamps the night amounts to 0 to 1, rebuilds a null profile and then
 * sanitizes both profiles.
 */
package com.briletro.ambientfog.config;

/** Rain and thunder colors and darkening profiles. */
public final class WeatherSettings
{
  public int rainFogColor = 0xFFFFFF;
  public int rainSkyColor = 0xFFFFFF;
  public int rainCloudColor = 0xFFFFFF;
  public int rainHazeColor = 0xFFFFFF;
  public int thunderFogColor = 0xFFFFFF;
  public int thunderSkyColor = 0xFFFFFF;
  public int thunderCloudColor = 0xFFFFFF;
  public int thunderHazeColor = 0xFFFFFF;

  /** Separate night-only darkening multipliers. */
  public float fogNightColorDarkening = 0.0F;
  public float hazeNightColorDarkening = 0.0F;
  public float cloudNightColorDarkening = 0.0F;

  public WeatherDarkeningProfile rain = new WeatherDarkeningProfile();
  public WeatherDarkeningProfile thunder = new WeatherDarkeningProfile();

  public WeatherSettings()
  {
    this.thunder.fog = 0.18F;
    this.thunder.sky = 0.18F;
    this.thunder.clouds = 0.20F;
    this.thunder.haze = 0.18F;
  }

  public void sanitize()
  {
    // Masking drops the top byte, so 0xFF102030 becomes 0x102030.
    this.rainFogColor &= 0xFFFFFF;
    this.rainSkyColor &= 0xFFFFFF;
    this.rainCloudColor &= 0xFFFFFF;
    this.rainHazeColor &= 0xFFFFFF;
    this.thunderFogColor &= 0xFFFFFF;
    this.thunderSkyColor &= 0xFFFFFF;
    this.thunderCloudColor &= 0xFFFFFF;
    this.thunderHazeColor &= 0xFFFFFF;
    this.fogNightColorDarkening = clamp01(this.fogNightColorDarkening);
    this.hazeNightColorDarkening = clamp01(this.hazeNightColorDarkening);
    this.cloudNightColorDarkening = clamp01(this.cloudNightColorDarkening);

    // A null rain profile takes the class defaults.
    if (this.rain == null) this.rain = new WeatherDarkeningProfile();
    this.rain.sanitize();

    // A null thunder profile gets the same raised values the constructor sets, so a config missing
    // it matches a fresh one.
    if (this.thunder == null)
    {
      this.thunder = new WeatherDarkeningProfile();
      this.thunder.fog = 0.18F;
      this.thunder.sky = 0.18F;
      this.thunder.clouds = 0.20F;
      this.thunder.haze = 0.18F;
    }

    this.thunder.sanitize();
  }

  private static float clamp01(float value)
  {
    if (value < 0.0F) return 0.0F;
    return Math.min(value, 1.0F);
  }
}
