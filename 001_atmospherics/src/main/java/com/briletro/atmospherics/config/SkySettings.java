/*
 * Holds the sky and fog-blend settings as mutable public fields. sanitize() pulls each float back
 * into its allowed range and leaves the boolean toggles as set.
 */
package com.briletro.atmospherics.config;

public final class SkySettings {
    public boolean enabled = false;       // disabled by default
    public boolean renderNightSky = true;
    public float tintStrength = 0.45f;    // 0..1
    public float nightDarkening = 0.70f;  // 0..1 Darken factor at night
    public float fogBlendStrength = 180.0f;     // 0..1000
    public float fogBlendHorizon = 1.0f;        // 0..4
    public float fogBlendHorizonRadius = 1.0f;  // 0.25..4
    public float fogBlendHorizonGradient = 1.0f;// 0..2
    public float fogBlendHorizonShift = 0.0f;   // -50..50

    /**
     * Clamps each float on its own, e.g. tintStrength 1.3 becomes 1.0 and fogBlendHorizonShift -80
     * becomes -50; NaN values pass through unchanged because every comparison with NaN is false.
     */
    public void sanitize() {
        if (tintStrength < 0.0f) tintStrength = 0.0f;
        if (tintStrength > 1.0f) tintStrength = 1.0f;
        if (nightDarkening < 0.0f) nightDarkening = 0.0f;
        if (nightDarkening > 1.0f) nightDarkening = 1.0f;
        if (fogBlendStrength < 0.0f) fogBlendStrength = 0.0f;
        if (fogBlendStrength > 1000.0f) fogBlendStrength = 1000.0f;
        if (fogBlendHorizon < 0.0f) fogBlendHorizon = 0.0f;
        if (fogBlendHorizon > 4.0f) fogBlendHorizon = 4.0f;
        // The radius floor is 0.25, not 0, so a value of 0.1 is raised to 0.25.
        if (fogBlendHorizonRadius < 0.25f) fogBlendHorizonRadius = 0.25f;
        if (fogBlendHorizonRadius > 4.0f) fogBlendHorizonRadius = 4.0f;
        if (fogBlendHorizonGradient < 0.0f) fogBlendHorizonGradient = 0.0f;
        if (fogBlendHorizonGradient > 2.0f) fogBlendHorizonGradient = 2.0f;
        if (fogBlendHorizonShift < -50.0f) fogBlendHorizonShift = -50.0f;
        if (fogBlendHorizonShift > 50.0f) fogBlendHorizonShift = 50.0f;
    }
}
