/*
 * Holds the shared, mutable tuning for the ground-level sandstorm particles, with the same shape
 * as the feet tuning but larger defaults and different caps. Each public static field starts at
 * its DEFAULT_ constant, resetDefaults restores them all, and sanitize clamps every numeric field
 * and keeps each max at or above its min. DesertSandstormGroundEmitter reads the fields directly
 * and calls sanitize on each tick that passes its enabled and context checks, so a bad value
 * written elsewhere is clamped before use.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

public final class DesertSandstormGroundTuning {

    public static final float DEFAULT_BACKGROUND_CHANCE = 1.0f;
    public static final int DEFAULT_BACKGROUND_BURST_MIN = 72;
    public static final int DEFAULT_BACKGROUND_BURST_MAX = 116;

    public static final float DEFAULT_GUST_CHANCE = 0.24f;
    public static final int DEFAULT_GUST_BURST_MIN = 144;
    public static final int DEFAULT_GUST_BURST_MAX = 240;

    public static final float DEFAULT_RADIUS = 52.0f;
    public static final float DEFAULT_HEIGHT_MIN = 0.0f;
    public static final float DEFAULT_HEIGHT_MAX = 0.50f;

    public static final float DEFAULT_SPEED = 0.65f;
    public static final float DEFAULT_GUST_SPEED_MULT = 4.00f;

    public static final int DEFAULT_LIFETIME_MIN = 40;
    public static final int DEFAULT_LIFETIME_MAX = 75;

    public static final float DEFAULT_SIZE_MIN = 0.18f;
    public static final float DEFAULT_SIZE_MAX = 0.55f;
    public static final float DEFAULT_ALPHA = 0.55f;

    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Packed 0xRRGGBB colour, final and therefore untouched by resetDefaults and sanitize.
     */
    public static final int COLOR_RGB = 0xA78E70;

    public static final float DEFAULT_THUNDER_MULT = 1.5f;

    /**
     * Read directly by the emitter each tick with no copy or locking, so a write takes effect on
     * the next tick.
     */
    public static float backgroundChance = DEFAULT_BACKGROUND_CHANCE;
    public static int backgroundBurstMin = DEFAULT_BACKGROUND_BURST_MIN;
    public static int backgroundBurstMax = DEFAULT_BACKGROUND_BURST_MAX;

    public static float gustChance = DEFAULT_GUST_CHANCE;
    public static int gustBurstMin = DEFAULT_GUST_BURST_MIN;
    public static int gustBurstMax = DEFAULT_GUST_BURST_MAX;

    public static float radius = DEFAULT_RADIUS;
    public static float heightMin = DEFAULT_HEIGHT_MIN;
    public static float heightMax = DEFAULT_HEIGHT_MAX;

    public static float speed = DEFAULT_SPEED;
    public static float gustSpeedMult = DEFAULT_GUST_SPEED_MULT;

    public static int lifetimeMin = DEFAULT_LIFETIME_MIN;
    public static int lifetimeMax = DEFAULT_LIFETIME_MAX;

    public static float sizeMin = DEFAULT_SIZE_MIN;
    public static float sizeMax = DEFAULT_SIZE_MAX;
    public static float alpha = DEFAULT_ALPHA;

    /**
     * The emitter tests this before anything else; false also drops any pending gust particles.
     */
    public static boolean enabled = DEFAULT_ENABLED;

    public static float thunderMult = DEFAULT_THUNDER_MULT;

    private DesertSandstormGroundTuning() {}

    /**
     * Copies all eighteen defaults back, enabled included, without clamping. Every default is
     * already in range; gustSpeedMult's default of 4.0 sits exactly on sanitize's upper bound.
     */
    public static void resetDefaults() {
        backgroundChance = DEFAULT_BACKGROUND_CHANCE;
        backgroundBurstMin = DEFAULT_BACKGROUND_BURST_MIN;
        backgroundBurstMax = DEFAULT_BACKGROUND_BURST_MAX;
        gustChance = DEFAULT_GUST_CHANCE;
        gustBurstMin = DEFAULT_GUST_BURST_MIN;
        gustBurstMax = DEFAULT_GUST_BURST_MAX;
        radius = DEFAULT_RADIUS;
        heightMin = DEFAULT_HEIGHT_MIN;
        heightMax = DEFAULT_HEIGHT_MAX;
        speed = DEFAULT_SPEED;
        gustSpeedMult = DEFAULT_GUST_SPEED_MULT;
        lifetimeMin = DEFAULT_LIFETIME_MIN;
        lifetimeMax = DEFAULT_LIFETIME_MAX;
        sizeMin = DEFAULT_SIZE_MIN;
        sizeMax = DEFAULT_SIZE_MAX;
        alpha = DEFAULT_ALPHA;
        enabled = DEFAULT_ENABLED;
        thunderMult = DEFAULT_THUNDER_MULT;
    }

    /**
     * Min first, then max clamped between that min and the cap, so after the call max >= min for
     * every pair. For example gustBurstMin 400 with gustBurstMax 100 becomes 256 and 256. The
     * background burst cap here is 128, so the default range 72..116 can be widened only slightly.
     */
    public static void sanitize() {
        backgroundChance = Mth.clamp(backgroundChance, 0.0f, 1.0f);
        backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 128);
        backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 128);

        gustChance = Mth.clamp(gustChance, 0.0f, 1.0f);
        gustBurstMin = Mth.clamp(gustBurstMin, 0, 256);
        gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 256);

        // Bounds only the base radius, to 1..128; the emitter's biome, weather and thunder factors
        // are applied afterwards and can push the effective radius past this.
        radius = Mth.clamp(radius, 1.0f, 128.0f);
        heightMin = Mth.clamp(heightMin, 0.0f, 32.0f);
        heightMax = Mth.clamp(heightMax, heightMin, 32.0f);

        // Same floors as the feet tuning: speed never reaches zero, and gusts are never slower
        // than background drift under equal multipliers.
        speed = Mth.clamp(speed, 0.01f, 2.5f);
        gustSpeedMult = Mth.clamp(gustSpeedMult, 1.0f, 4.0f);

        lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
        lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);

        sizeMin = Mth.clamp(sizeMin, 0.05f, 4.0f);
        sizeMax = Mth.clamp(sizeMax, sizeMin, 4.0f);
        alpha = Mth.clamp(alpha, 0.01f, 1.0f);
        thunderMult = Mth.clamp(thunderMult, 1.0f, 4.0f);
    }
}
