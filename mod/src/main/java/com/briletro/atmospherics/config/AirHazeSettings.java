/*
 * Holds one set of mist values that callers edit directly. copy builds a new instance with all
 * seven fields, and sanitize clamps them in place, so running it twice changes nothing.
 */
package com.briletro.atmospherics.config;

/**
 * Per-biome settings of the drifting mist particles. The limits in sanitize are the ranges of the
 * air haze screen's sliders.
 */
public final class AirHazeSettings {
    public boolean enabled = true;
    public float intensity = 1.0f;
    public float spawnRate = 1.0f;
    public float size = 1.0f;
    public float startDistance = 1.0f;
    public float endDistance = 1.0f;
    public int color = 0xFFFFFF;

    public AirHazeSettings copy() {
        AirHazeSettings c = new AirHazeSettings();
        c.enabled = enabled;
        c.intensity = intensity;
        c.spawnRate = spawnRate;
        c.size = size;
        c.startDistance = startDistance;
        c.endDistance = endDistance;
        c.color = color;
        return c;
    }

    public void sanitize() {
        if (intensity < 0.0f) intensity = 0.0f;
        if (intensity > 3.0f) intensity = 3.0f;
        if (spawnRate < 0.0f) spawnRate = 0.0f;
        if (spawnRate > 3.0f) spawnRate = 3.0f;
        if (size < 0.25f) size = 0.25f;
        if (size > 3.0f) size = 3.0f;
        // The end is not kept above the start. Start 30 with end 0.25 passes unchanged.
        if (startDistance < 0.0f) startDistance = 0.0f;
        if (startDistance > 30.0f) startDistance = 30.0f;
        if (endDistance < 0.25f) endDistance = 0.25f;
        if (endDistance > 50.0f) endDistance = 50.0f;
        // Keeps only the low 24 bits, so 0xFF123456 becomes 0x123456 and a negative int turns
        // non-negative.
        color &= 0xFFFFFF;
    }
}
