/*
 * Holds the sky rendering parameters with their defaults. sanitize clamps each float field
 * independently into its own fixed range and leaves the three boolean flags untouched. Unlike
 * HazeSettings, it enforces no ordering between fields.
 */
package com.briletro.atmospherics.config;

public final class SkySettings {
   public boolean enabled = true;
   public boolean renderNightSky = true;
   public boolean domeEnabled = true;
   public float tintStrength = 0.45F;
   public float nightDarkening = 1.0F;
   public float skyHorizon = 0.0F;
   public float skyZenith = 0.72F;
   public float fogBlendStrength = 180.0F;
   public float fogBlendHorizon = 1.0F;
   public float fogBlendHorizonRadius = 1.0F;
   public float fogBlendHorizonGradient = 1.0F;
   public float fogBlendHorizonShift = 0.0F;
   public float skyRadius = 5.0F;

   /**
    * Each bound is checked with a separate comparison, so a NaN value fails both checks and is
    * kept as is. The ranges differ widely: skyHorizon stays within 0 to 1 while skyZenith may
    * reach 50. fogBlendStrength allows up to 1000, and fogBlendHorizonShift is the only field
    * allowed to go negative, down to -50.
    */
   public void sanitize() {
      if (this.tintStrength < 0.0F) {
         this.tintStrength = 0.0F;
      }

      if (this.tintStrength > 1.0F) {
         this.tintStrength = 1.0F;
      }

      if (this.nightDarkening < 0.0F) {
         this.nightDarkening = 0.0F;
      }

      if (this.nightDarkening > 1.0F) {
         this.nightDarkening = 1.0F;
      }

      if (this.skyHorizon < 0.0F) {
         this.skyHorizon = 0.0F;
      }

      if (this.skyHorizon > 1.0F) {
         this.skyHorizon = 1.0F;
      }

      if (this.skyZenith < 0.0F) {
         this.skyZenith = 0.0F;
      }

      if (this.skyZenith > 50.0F) {
         this.skyZenith = 50.0F;
      }

      if (this.fogBlendStrength < 0.0F) {
         this.fogBlendStrength = 0.0F;
      }

      if (this.fogBlendStrength > 1000.0F) {
         this.fogBlendStrength = 1000.0F;
      }

      if (this.fogBlendHorizon < 0.0F) {
         this.fogBlendHorizon = 0.0F;
      }

      if (this.fogBlendHorizon > 4.0F) {
         this.fogBlendHorizon = 4.0F;
      }

      // The floor here is 0.25 rather than zero, so this radius can never be clamped to nothing.
      if (this.fogBlendHorizonRadius < 0.25F) {
         this.fogBlendHorizonRadius = 0.25F;
      }

      if (this.fogBlendHorizonRadius > 4.0F) {
         this.fogBlendHorizonRadius = 4.0F;
      }

      if (this.fogBlendHorizonGradient < 0.0F) {
         this.fogBlendHorizonGradient = 0.0F;
      }

      if (this.fogBlendHorizonGradient > 2.0F) {
         this.fogBlendHorizonGradient = 2.0F;
      }

      if (this.fogBlendHorizonShift < -50.0F) {
         this.fogBlendHorizonShift = -50.0F;
      }

      if (this.fogBlendHorizonShift > 50.0F) {
         this.fogBlendHorizonShift = 50.0F;
      }

      // The default of 5 sits at the upper bound, so sanitizing can only lower this value toward
      // 1.
      if (this.skyRadius < 1.0F) {
         this.skyRadius = 1.0F;
      }

      if (this.skyRadius > 5.0F) {
         this.skyRadius = 5.0F;
      }

   }
}
