/*
 * Holds the tumbleweed tuning values as mutable public static fields, with their defaults kept as
 * constants. Spawning and other tumbleweed code read the fields directly, so any change is seen by
 * the next reader. resetDefaults restores every field, and sanitize clamps the numeric fields into
 * fixed ranges.
 */
package com.briletro.atmospherics.tumbleweed;

import net.minecraft.util.Mth;

/**
 * Runtime tumbleweed tuning.
 */
public final class TumbleweedTuning {
    /**
     * The spawn rates are compared against Random.nextFloat in TumbleweedSpawner, so they act as
     * per-roll probabilities and values of 1 or more always pass. Every default already lies
     * inside the range that sanitize enforces.
     */
    public static final float DEFAULT_SPAWN_PER_TICK_CLEAR = 0.01f;
    public static final float DEFAULT_SPAWN_PER_TICK_RAIN = 0.05f;
    public static final float DEFAULT_SPAWN_PER_TICK_THUNDER = 0.075f;
    public static final int DEFAULT_MAX_ALIVE = 18;
    public static final int DEFAULT_SCAN_HORIZONTAL_RADIUS = 96;
    public static final float DEFAULT_DESPAWN_RADIUS = 256f;
    public static final int DEFAULT_MAX_AGE_TICKS = 630;
    public static final float DEFAULT_AIRBORNE_CHANCE = 0.15f;
    public static final float DEFAULT_GROUND_VERTICAL_DRIFT = -0.04f;
    public static final float DEFAULT_BASE_DRIVE = 0.2f;
    public static final float DEFAULT_RAIN_DRIVE = 0.5f;
    public static final float DEFAULT_ALPHA_VIEW_DISTANCE = 25f;
    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Live values, changed at runtime and restored by resetDefaults.
     */
    public static float spawnPerTickClear = DEFAULT_SPAWN_PER_TICK_CLEAR;
    public static float spawnPerTickRain = DEFAULT_SPAWN_PER_TICK_RAIN;
    public static float spawnPerTickThunder = DEFAULT_SPAWN_PER_TICK_THUNDER;

    public static int maxAlive = DEFAULT_MAX_ALIVE;
    public static int scanHorizontalRadius = DEFAULT_SCAN_HORIZONTAL_RADIUS;
    public static float despawnRadius = DEFAULT_DESPAWN_RADIUS;
    public static int maxAgeTicks = DEFAULT_MAX_AGE_TICKS;

    public static float airborneChance = DEFAULT_AIRBORNE_CHANCE;
    public static float groundVerticalDrift = DEFAULT_GROUND_VERTICAL_DRIFT;

    public static float baseDrive = DEFAULT_BASE_DRIVE;
    public static float rainDrive = DEFAULT_RAIN_DRIVE;
    public static float alphaViewDistance = DEFAULT_ALPHA_VIEW_DISTANCE;
    public static boolean enabled = DEFAULT_ENABLED;

    private TumbleweedTuning() {}

    /**
     * Restores every field, including enabled, without calling sanitize; the defaults need no
     * clamping.
     */
    public static void resetDefaults() {
        spawnPerTickClear = DEFAULT_SPAWN_PER_TICK_CLEAR;
        spawnPerTickRain = DEFAULT_SPAWN_PER_TICK_RAIN;
        spawnPerTickThunder = DEFAULT_SPAWN_PER_TICK_THUNDER;
        maxAlive = DEFAULT_MAX_ALIVE;
        scanHorizontalRadius = DEFAULT_SCAN_HORIZONTAL_RADIUS;
        despawnRadius = DEFAULT_DESPAWN_RADIUS;
        maxAgeTicks = DEFAULT_MAX_AGE_TICKS;
        airborneChance = DEFAULT_AIRBORNE_CHANCE;
        groundVerticalDrift = DEFAULT_GROUND_VERTICAL_DRIFT;
        baseDrive = DEFAULT_BASE_DRIVE;
        rainDrive = DEFAULT_RAIN_DRIVE;
        alphaViewDistance = DEFAULT_ALPHA_VIEW_DISTANCE;
        enabled = DEFAULT_ENABLED;
    }

    /**
     * enabled is not touched. The order matters: scanHorizontalRadius is clamped before
     * despawnRadius, whose lower bound is the clamped radius. Example: radius 200 becomes 96, so a
     * despawn radius of 50 is raised to 96. Clamped values are written back into the fields.
     */
    public static void sanitize() {
        spawnPerTickClear = Mth.clamp(spawnPerTickClear, 0f, 2f);
        spawnPerTickRain = Mth.clamp(spawnPerTickRain, 0f, 5f);
        spawnPerTickThunder = Mth.clamp(spawnPerTickThunder, 0f, 5f);
        maxAlive = Mth.clamp(maxAlive, 1, 256);
        scanHorizontalRadius = Mth.clamp(scanHorizontalRadius, 4, 96);
        despawnRadius = Mth.clamp(despawnRadius, scanHorizontalRadius * 1.0f, 256f);
        maxAgeTicks = Mth.clamp(maxAgeTicks, 40, 24000);
        airborneChance = Mth.clamp(airborneChance, 0f, 1f);
        // Ground vertical drift is kept at zero or below, down to -0.3.
        groundVerticalDrift = Mth.clamp(groundVerticalDrift, -0.3f, 0f);
        baseDrive = Mth.clamp(baseDrive, 0f, 2f);
        rainDrive = Mth.clamp(rainDrive, 0f, 4f);
        alphaViewDistance = Mth.clamp(alphaViewDistance, 4f, 256f);
    }
}
