/*
 * Holds the sandstorm multipliers for one weather, all defaulting to 1.0 except heightSpreadMult
 * at 4.0. copy() gives an independent duplicate, and sanitize() clamps each multiplier to its
 * range.
 */
package com.briletro.atmospherics.config;

import net.minecraft.util.Mth;

public final class SandstormWeatherProfile {
    public float speedMult = 1.0f;
    public float tumbleweedSpeedMult = 1.0f;
    public float tumbleweedSpawnMult = 1.0f;
    public float countMult = 1.0f;
    public float sizeMult = 1.0f;
    public float heightMult = 1.0f;
    public float heightSpreadMult = 4.0f;
    public float distanceMult = 1.0f;
    public float alphaMult = 1.0f;
    public float lifetimeMult = 1.0f;

    /**
     * Copies every field into a new instance; since all fields are primitive floats, edits to the
     * copy never affect the original.
     */
    public SandstormWeatherProfile copy() {
        SandstormWeatherProfile copy = new SandstormWeatherProfile();
        copy.speedMult = speedMult;
        copy.tumbleweedSpeedMult = tumbleweedSpeedMult;
        copy.tumbleweedSpawnMult = tumbleweedSpawnMult;
        copy.countMult = countMult;
        copy.sizeMult = sizeMult;
        copy.heightMult = heightMult;
        copy.heightSpreadMult = heightSpreadMult;
        copy.distanceMult = distanceMult;
        copy.alphaMult = alphaMult;
        copy.lifetimeMult = lifetimeMult;
        return copy;
    }

    public void sanitize() {
        speedMult = Mth.clamp(speedMult, 0.10f, 2.50f);
        tumbleweedSpeedMult = Mth.clamp(tumbleweedSpeedMult, 0.10f, 2.50f);
        // Spawn may drop to 0, while the other clamped multipliers keep a 0.10 floor.
        tumbleweedSpawnMult = Mth.clamp(tumbleweedSpawnMult, 0.0f, 8.0f);
        countMult = Mth.clamp(countMult, 0.10f, 15.0f);
        sizeMult = Mth.clamp(sizeMult, 0.10f, 6.00f);
        heightMult = Mth.clamp(heightMult, 0.10f, 4.00f);
        // Not clamped but reset: any stored heightSpreadMult, e.g. 2.0, becomes 4.0 after
        // sanitize().
        heightSpreadMult = 4.0f;
        distanceMult = Mth.clamp(distanceMult, 0.10f, 8.00f);
        alphaMult = Mth.clamp(alphaMult, 0.10f, 2.00f);
        lifetimeMult = Mth.clamp(lifetimeMult, 0.10f, 6.00f);
    }
}
