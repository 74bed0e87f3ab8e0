/*
 * Holds two parallel sets of haze parameters, one for day and one for night, each with a strength,
 * three heights and a radius. sanitize pulls every value into a fixed range, normalises both
 * colours, and then forces the three heights of each set into ascending order. copy makes a
 * field-by-field duplicate, and since every field is a primitive the copy shares no state with the
 * original.
 */
package com.briletro.atmospherics.config;

public final class HazeSettings {
   public boolean enabled = true;
   public int color = 15398143;
   public int nightColor = 2957956;
   public float strength = 100.0F;
   public float bottomY = -128.0F;
   public float middleY = -5.0F;
   public float topY = 9.0F;
   public float radius = 30.0F;
   public float nightStrength = 100.0F;
   public float nightBottomY = -128.0F;
   public float nightMiddleY = -40.0F;
   public float nightTopY = 30.0F;
   public float nightRadius = 40.0F;

   /**
    * Clamping runs before the ordering pass, and the ordering pass only raises values. Because the
    * clamped bottom cannot exceed 32 and the middle cannot exceed 48, bumping each height 2 above
    * the one below cannot push it past its own maximum. Comparisons with NaN are false, so a NaN
    * field passes through unchanged.
    */
   public void sanitize() {
      if (this.strength < 0.0F) {
         this.strength = 0.0F;
      }

      if (this.strength > 100.0F) {
         this.strength = 100.0F;
      }

      if (this.bottomY < -128.0F) {
         this.bottomY = -128.0F;
      }

      if (this.bottomY > 32.0F) {
         this.bottomY = 32.0F;
      }

      if (this.middleY < -48.0F) {
         this.middleY = -48.0F;
      }

      if (this.middleY > 48.0F) {
         this.middleY = 48.0F;
      }

      if (this.topY < -32.0F) {
         this.topY = -32.0F;
      }

      if (this.topY > 96.0F) {
         this.topY = 96.0F;
      }

      if (this.radius < 30.0F) {
         this.radius = 30.0F;
      }

      if (this.radius > 512.0F) {
         this.radius = 512.0F;
      }

      if (this.nightStrength < 0.0F) {
         this.nightStrength = 0.0F;
      }

      if (this.nightStrength > 100.0F) {
         this.nightStrength = 100.0F;
      }

      if (this.nightBottomY < -128.0F) {
         this.nightBottomY = -128.0F;
      }

      if (this.nightBottomY > 32.0F) {
         this.nightBottomY = 32.0F;
      }

      if (this.nightMiddleY < -48.0F) {
         this.nightMiddleY = -48.0F;
      }

      if (this.nightMiddleY > 48.0F) {
         this.nightMiddleY = 48.0F;
      }

      if (this.nightTopY < -32.0F) {
         this.nightTopY = -32.0F;
      }

      if (this.nightTopY > 96.0F) {
         this.nightTopY = 96.0F;
      }

      if (this.nightRadius < 30.0F) {
         this.nightRadius = 30.0F;
      }

      if (this.nightRadius > 512.0F) {
         this.nightRadius = 512.0F;
      }

      // Masking clears the top 8 bits and keeps the low 24. For example, -1 becomes 16777215.
      this.color &= 16777215;
      // A negative night colour is reset to its default instead of being masked, while the day
      // colour is always masked.
      if (this.nightColor < 0) {
         this.nightColor = 2957956;
      } else {
         this.nightColor &= 16777215;
      }

      // Keeps bottom, middle and top at least 2 apart in ascending order. For example, bottom 20,
      // middle -10 and top -20 become middle 22 and top 24.
      if (this.middleY < this.bottomY + 2.0F) {
         this.middleY = this.bottomY + 2.0F;
      }

      if (this.topY < this.middleY + 2.0F) {
         this.topY = this.middleY + 2.0F;
      }

      if (this.nightMiddleY < this.nightBottomY + 2.0F) {
         this.nightMiddleY = this.nightBottomY + 2.0F;
      }

      if (this.nightTopY < this.nightMiddleY + 2.0F) {
         this.nightTopY = this.nightMiddleY + 2.0F;
      }

   }

   public HazeSettings copy() {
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
