/*
 * Darkening amounts for fog, sky, clouds and haze, clamped to 0..1, plus fog start and end values
 * clamped to 0..1000, applied in place by sanitize.
 */
package com.briletro.atmospherics.config;

public final class WeatherDarkeningProfile {
    public float fog = 0.15f;
    public float sky = 0.15f;
    public float clouds = 0.18f;
    public float haze = 0.15f;
    public float fogStart = 1.0f;
    public float fogEnd = 1.0f;

    public void sanitize() {
        fog = clamp01(fog);
        sky = clamp01(sky);
        clouds = clamp01(clouds);
        haze = clamp01(haze);
        fogStart = clampDistance(fogStart);
        fogEnd = clampDistance(fogEnd);
    }

    private static float clamp01(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1.0f);
    }

    /**
     * For example, 2500 becomes 1000 and -3 becomes 0.
     */
    private static float clampDistance(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1_000.0f);
    }
}
