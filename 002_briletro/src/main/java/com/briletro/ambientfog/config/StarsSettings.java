/*
 * Holds two parallel sets of star settings, one for night and one for day, each with an amount,
 * brightness, twinkle and size. sanitize clamps both sets to identical ranges; the enabled and
 * dayStars flags are left as they are.
 */
package com.briletro.ambientfog.config;

/** Star-rendering controls for the night-sky star field plus separate day-time controls. */
public final class StarsSettings
{
  public boolean enabled = false;
  public float amount = 100.0F;
  public float brightness = 1.0F;
  public float twinkle = 0.35F;
  public float size = 1.0F;

  /** Day-time star controls, kept separate from the night ones. */
  public boolean dayStars = false;
  public float dayAmount = 100.0F;
  public float dayBrightness = 1.0F;
  public float dayTwinkle = 0.35F;
  public float daySize = 1.0F;

  public void sanitize()
  {
    if (this.amount < 0.0F) this.amount = 0.0F;
    if (this.amount > 1500.0F) this.amount = 1500.0F;
    if (this.brightness < 0.0F) this.brightness = 0.0F;
    if (this.brightness > 2.0F) this.brightness = 2.0F;
    if (this.twinkle < 0.0F) this.twinkle = 0.0F;
    if (this.twinkle > 1.0F) this.twinkle = 1.0F;
    // Size has a floor of 0.5 rather than 0, so a saved 0 becomes 0.5.
    if (this.size < 0.5F) this.size = 0.5F;
    if (this.size > 3.0F) this.size = 3.0F;

    // Day values use the same bounds as the night values above.
    if (this.dayAmount < 0.0F) this.dayAmount = 0.0F;
    if (this.dayAmount > 1500.0F) this.dayAmount = 1500.0F;
    if (this.dayBrightness < 0.0F) this.dayBrightness = 0.0F;
    if (this.dayBrightness > 2.0F) this.dayBrightness = 2.0F;
    if (this.dayTwinkle < 0.0F) this.dayTwinkle = 0.0F;
    if (this.dayTwinkle > 1.0F) this.dayTwinkle = 1.0F;
    if (this.daySize < 0.5F) this.daySize = 0.5F;
    if (this.daySize > 3.0F) this.daySize = 3.0F;
  }
}
