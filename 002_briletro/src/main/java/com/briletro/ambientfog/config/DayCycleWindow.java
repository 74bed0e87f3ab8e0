/*
 * Holds a start and end tick, each clamped into 0 to 24000; the two bounds are never reordered, so
 * start may exceed end.
 */
package com.briletro.ambientfog.config;

/** A simple day-cycle time range in Minecraft ticks. */
public final class DayCycleWindow
{
  public int start = 0;
  public int end = 24000;

  public DayCycleWindow() {}

  public DayCycleWindow(int start, int end)
  {
    this.start = start;
    this.end = end;
    sanitize();
  }

  public void sanitize()
  {
    this.start = clamp(this.start);
    this.end = clamp(this.end);
  }

  public DayCycleWindow copy()
  {
    return new DayCycleWindow(this.start, this.end);
  }

  /**
   * Negative values become 0, and values above 24000 become 24000.
   */
  private static int clamp(int value)
  {
    if (value < 0) return 0;
    return Math.min(value, 24000);
  }
}
