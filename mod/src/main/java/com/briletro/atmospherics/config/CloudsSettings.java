/*
 * Holds the cloud rendering options as public fields, including two separately tunable store-mode
 * cloud layers whose settings follow the same pattern, the second layer starting 24 higher by
 * default. sanitize clamps each float into its allowed range in place; the boolean switches are
 * not checked.
 */
package com.briletro.atmospherics.config;

public final class CloudsSettings {

    /**
     * Clouds are off by default.
     */
    public boolean enabled = false;
    public boolean renderNightClouds = true;
    public boolean vanillaShading = true;
    public boolean storeModeCloud = false;
    public float storeModeCloudHeight = 3.5f;
    public float storeModeCloudLayerHeight = 0.0f;
    public float storeModeCloudOpacity = 1.0f;
    public float storeModeCloudSpeed = 1.0f;
    public float storeModeCloudWidth = 1.0f;
    public float storeModeCloudLength = 1.0f;
    public float storeModeCloudFade = 0.0f;
    public float storeModeCloudTopFade = 0.0f;
    /**
     * Uses the same ranges in sanitize as the first layer's fields.
     */
    public boolean secondStoreModeCloud = false;
    public float secondStoreModeCloudHeight = 3.5f;
    public float secondStoreModeCloudLayerHeight = 24.0f;
    public float secondStoreModeCloudOpacity = 1.0f;
    public float secondStoreModeCloudSpeed = 1.0f;
    public float secondStoreModeCloudWidth = 1.0f;
    public float secondStoreModeCloudLength = 1.0f;
    public float secondStoreModeCloudFade = 0.0f;
    public float secondStoreModeCloudTopFade = 0.0f;
    /**
     * Kept within 0 to 1 by sanitize.
     */
    public float renderDistanceScale = 1.0f;
    public float tintStrength = 1.0f;
    public float celestialGlowStrength = 0.5f;
    public float fogColorMixStrength = 0.0f;
    public float nightDarkening = 0.95f;
    /**
     * Clamped to 0 to 1000, with 420 as the default.
     */
    public float horizonFogBlend = 420.0f;
    public boolean autoHorizonFogBlend = false;

    /**
     * Each bound is checked on its own, so a value below the minimum is raised and one above the
     * maximum is lowered. A NaN fails both comparisons and passes through unchanged.
     */
    public void sanitize() {
        if (tintStrength < 0.0f) tintStrength = 0.0f;
        if (tintStrength > 1.0f) tintStrength = 1.0f;
        // Uses the clamp helper and allows up to 2, unlike the 0 to 1 strengths around it, e.g.
        // 3.1 becomes 2.0.
        celestialGlowStrength = clamp(celestialGlowStrength, 0.0f, 2.0f);
        if (fogColorMixStrength < 0.0f) fogColorMixStrength = 0.0f;
        if (fogColorMixStrength > 1.0f) fogColorMixStrength = 1.0f;
        if (nightDarkening < 0.0f) nightDarkening = 0.0f;
        if (nightDarkening > 1.0f) nightDarkening = 1.0f;
        if (renderDistanceScale < 0.0f) renderDistanceScale = 0.0f;
        if (renderDistanceScale > 1.0f) renderDistanceScale = 1.0f;
        // Height is limited to 0.5 to 8, and the layer height below is limited to -64 to 512.
        if (storeModeCloudHeight < 0.5f) {
            storeModeCloudHeight = 0.5f;
        }
        if (storeModeCloudHeight > 8.0f) {
            storeModeCloudHeight = 8.0f;
        }
        if (storeModeCloudLayerHeight < -64.0f) {
            storeModeCloudLayerHeight = -64.0f;
        }
        if (storeModeCloudLayerHeight > 512.0f) {
            storeModeCloudLayerHeight = 512.0f;
        }
        if (storeModeCloudOpacity < 0.0f) storeModeCloudOpacity = 0.0f;
        if (storeModeCloudOpacity > 1.0f) storeModeCloudOpacity = 1.0f;
        // Speed may be 0 but not above 10; width and length stay within 0.5 to 3.
        if (storeModeCloudSpeed < 0.0f) storeModeCloudSpeed = 0.0f;
        if (storeModeCloudSpeed > 10.0f) storeModeCloudSpeed = 10.0f;
        if (storeModeCloudWidth < 0.5f) storeModeCloudWidth = 0.5f;
        if (storeModeCloudWidth > 3.0f) storeModeCloudWidth = 3.0f;
        if (storeModeCloudLength < 0.5f) storeModeCloudLength = 0.5f;
        if (storeModeCloudLength > 3.0f) storeModeCloudLength = 3.0f;
        // Fades are capped at 0.95, so they never reach a full fade of 1.
        if (storeModeCloudFade < 0.0f) storeModeCloudFade = 0.0f;
        if (storeModeCloudFade > 0.95f) storeModeCloudFade = 0.95f;
        if (storeModeCloudTopFade < 0.0f) storeModeCloudTopFade = 0.0f;
        if (storeModeCloudTopFade < 0.0f) storeModeCloudTopFade = 0.0f;
        if (storeModeCloudTopFade > 0.95f) storeModeCloudTopFade = 0.95f;
        // The second layer repeats the first layer's ranges field for field.
        if (secondStoreModeCloudHeight < 0.5f) secondStoreModeCloudHeight = 0.5f;
        if (secondStoreModeCloudHeight > 8.0f) secondStoreModeCloudHeight = 8.0f;
        if (secondStoreModeCloudLayerHeight < -64.0f) secondStoreModeCloudLayerHeight = -64.0f;
        if (secondStoreModeCloudLayerHeight > 512.0f) secondStoreModeCloudLayerHeight = 512.0f;
        if (secondStoreModeCloudOpacity < 0.0f) secondStoreModeCloudOpacity = 0.0f;
        if (secondStoreModeCloudOpacity > 1.0f) secondStoreModeCloudOpacity = 1.0f;
        if (secondStoreModeCloudSpeed < 0.0f) secondStoreModeCloudSpeed = 0.0f;
        if (secondStoreModeCloudSpeed > 10.0f) secondStoreModeCloudSpeed = 10.0f;
        if (secondStoreModeCloudWidth < 0.5f) secondStoreModeCloudWidth = 0.5f;
        if (secondStoreModeCloudWidth > 3.0f) secondStoreModeCloudWidth = 3.0f;
        if (secondStoreModeCloudLength < 0.5f) secondStoreModeCloudLength = 0.5f;
        if (secondStoreModeCloudLength > 3.0f) secondStoreModeCloudLength = 3.0f;
        if (secondStoreModeCloudFade < 0.0f) secondStoreModeCloudFade = 0.0f;
        if (secondStoreModeCloudFade > 0.95f) secondStoreModeCloudFade = 0.95f;
        if (secondStoreModeCloudTopFade < 0.0f) secondStoreModeCloudTopFade = 0.0f;
        if (secondStoreModeCloudTopFade > 0.95f) secondStoreModeCloudTopFade = 0.95f;
        if (horizonFogBlend < 0.0f) {
            horizonFogBlend = 0.0f;
        }
        if (horizonFogBlend > 1000.0f) {
            horizonFogBlend = 1000.0f;
        }
    }

    /**
     * Min first and then max: 3.1 in 0..2 becomes min(2, 3.1) = 2, then max(0, 2) = 2.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
