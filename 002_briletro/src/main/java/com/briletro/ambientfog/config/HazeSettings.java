/*
 * Stores day and night haze settings side by side, each with a strength, three heights and a
 * radius, plus a day colour and a night colour. sanitize clamps every number into a fixed range,
 * strips colours to 24-bit RGB, and then forces each height stack to rise by at least 2 from
 * bottom to middle to top. copy returns a field-by-field duplicate.
 */
package com.briletro.ambientfog.config;

/** Global haze band controls plus the night-time companion haze. */
public final class HazeSettings
{
  public boolean enabled = true;
  public int color = 0xEAF4FF;
  public int nightColor = 0x3B00B5;
  public float strength = 2.0F;
  public float bottomY = -64.0F;
  public float middleY = -5.0F;
  public float topY = 9.0F;
  public float radius = 30.0F;

  /** Independent night-only haze controls. */
  public float nightStrength = 2.0F;
  public float nightBottomY = -64.0F;
  public float nightMiddleY = -5.0F;
  public float nightTopY = 9.0F;
  public float nightRadius = 30.0F;

  public void sanitize()
  {
    if (this.strength < 0.0F) this.strength = 0.0F;
    if (this.strength > 3.0F) this.strength = 3.0F;
    if (this.bottomY < -64.0F) this.bottomY = -64.0F;
    if (this.bottomY > 32.0F) this.bottomY = 32.0F;
    if (this.middleY < -48.0F) this.middleY = -48.0F;
    if (this.middleY > 48.0F) this.middleY = 48.0F;
    if (this.topY < -32.0F) this.topY = -32.0F;
    if (this.topY > 96.0F) this.topY = 96.0F;
    if (this.radius < 30.0F) this.radius = 30.0F;
    if (this.radius > 512.0F) this.radius = 512.0F;

    if (this.nightStrength < 0.0F) this.nightStrength = 0.0F;
    if (this.nightStrength > 3.0F) this.nightStrength = 3.0F;
    if (this.nightBottomY < -64.0F) this.nightBottomY = -64.0F;
    if (this.nightBottomY > 32.0F) this.nightBottomY = 32.0F;
    if (this.nightMiddleY < -48.0F) this.nightMiddleY = -48.0F;
    if (this.nightMiddleY > 48.0F) this.nightMiddleY = 48.0F;
    if (this.nightTopY < -32.0F) this.nightTopY = -32.0F;
    if (this.nightTopY > 96.0F) this.nightTopY = 96.0F;
    if (this.nightRadius < 30.0F) this.nightRadius = 30.0F;
    if (this.nightRadius > 512.0F) this.nightRadius = 512.0F;

    this.color &= 0xFFFFFF;
    // A negative value, meaning the top bit of the int is set, is replaced by the default night
    // colour instead of being masked; the day colour is always masked.
    if (this.nightColor < 0) this.nightColor = 0x3B00B5;
    else this.nightColor &= 0xFFFFFF;

    // Runs after the clamps and stays inside their caps: bottomY 32 with middleY -48 gives middleY
    // 34, then topY rises to at least 36, well under 96.
    if (this.middleY < this.bottomY + 2.0F) this.middleY = this.bottomY + 2.0F;
    if (this.topY < this.middleY + 2.0F) this.topY = this.middleY + 2.0F;
    if (this.nightMiddleY < this.nightBottomY + 2.0F) this.nightMiddleY = this.nightBottomY + 2.0F;
    if (this.nightTopY < this.nightMiddleY + 2.0F) this.nightTopY = this.nightMiddleY + 2.0F;
  }

  /**
   * Copies every field, so edits to the copy leave this instance unchanged.
   */
  public HazeSettings copy()
  {
    HazeSettings copy = new HazeSettings();
    copy.enabled = this.enabled;
    copy.color = this.color;
    copy.nightColor = this.nightColor;
    copy.strength = this.strength;
    copy.bottomY = this.bottomY;
    copy.middleY = this.middleY;
    copy.topY = this.topY;
    copy.radius = this.radius;
    copy.nightStrength = this.nightStrength;
    copy.nightBottomY = this.nightBottomY;
    copy.nightMiddleY = this.nightMiddleY;
    copy.nightTopY = this.nightTopY;
    copy.nightRadius = this.nightRadius;
    return copy;
  }
}
