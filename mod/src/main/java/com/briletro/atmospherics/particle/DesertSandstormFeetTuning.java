/*
 * Holds the low sandstorm emitter's settings as public static fields, each paired with a DEFAULT
 * constant. Code reads and writes the fields directly. resetDefaults copies every default back,
 * and sanitize clamps each numeric field into a fixed range, bounding each max below by its min.
 * DesertSandstormFeetEmitter calls sanitize on every tick that passes its context conditions, so
 * out-of-range values are corrected before they are used for spawning.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

public final class DesertSandstormFeetTuning {
    public static final float DEFAULT_BACKGROUND_CHANCE = 0.72F;
    public static final int DEFAULT_BACKGROUND_BURST_MIN = 1;
    public static final int DEFAULT_BACKGROUND_BURST_MAX = 3;
    public static final float DEFAULT_GUST_CHANCE = 0.06F;
    public static final int DEFAULT_GUST_BURST_MIN = 3;
    public static final int DEFAULT_GUST_BURST_MAX = 6;
    public static final float DEFAULT_RADIUS = 42.0F;
    public static final float DEFAULT_HEIGHT_MIN = 0.2F;
    public static final float DEFAULT_HEIGHT_MAX = 3.0F;
    public static final float DEFAULT_SPEED = 0.28F;
    public static final float DEFAULT_GUST_SPEED_MULT = 2.0F;
    public static final int DEFAULT_LIFETIME_MIN = 70;
    public static final int DEFAULT_LIFETIME_MAX = 120;
    public static final float DEFAULT_SIZE_MIN = 0.20F;
    public static final float DEFAULT_SIZE_MAX = 0.55F;
    public static final float DEFAULT_ALPHA = 0.40F;
    /**
     * Off by default, so the feet emitter returns at once until this flag is set.
     */
    public static final boolean DEFAULT_ENABLED = false;
    /**
     * A packed 0xRRGGBB colour with no mutable counterpart, so neither resetDefaults nor sanitize
     * touches it.
     */
    public static final int COLOR_RGB = 0xAE9773;
    public static final float DEFAULT_THUNDER_MULT = 1.5F;

    /**
     * The live values start at the defaults, and a value written out of range is corrected by the
     * next sanitize call.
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
    public static boolean enabled = DEFAULT_ENABLED;
    public static float thunderMult = DEFAULT_THUNDER_MULT;

    private DesertSandstormFeetTuning() {}

    /**
     * Does not call sanitize; each default already lies inside the range sanitize enforces, for
     * example radius 42 within 1–96 and lifetimes 70 and 120 within 4–200.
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
     * Each max is clamped after its min, using the clamped min as its lower bound, so every pair
     * ends up ordered: a burst min of 5 with a max of 2 becomes 5 and 5.
     */
    public static void sanitize() {
        backgroundChance = Mth.clamp(backgroundChance, 0.0F, 1.0F);
        backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 256);
        backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 256);
        gustChance = Mth.clamp(gustChance, 0.0F, 1.0F);
        gustBurstMin = Mth.clamp(gustBurstMin, 0, 512);
        gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 512);
        // Radius stays at least 1 so the spawn area cannot collapse, and speed at least 0.01 so
        // particles always move.
        radius = Mth.clamp(radius, 1.0F, 96.0F);
        // Heights are offsets above the spawn base, capped at 32 blocks.
        heightMin = Mth.clamp(heightMin, 0.0F, 32.0F);
        heightMax = Mth.clamp(heightMax, heightMin, 32.0F);
        speed = Mth.clamp(speed, 0.01F, 2.5F);
        gustSpeedMult = Mth.clamp(gustSpeedMult, 1.0F, 4.0F);
        lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
        lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);
        sizeMin = Mth.clamp(sizeMin, 0.05F, 4.0F);
        sizeMax = Mth.clamp(sizeMax, sizeMin, 4.0F);
        alpha = Mth.clamp(alpha, 0.01F, 1.0F);
        // The thunder multiplier is floored at 1, so it can only strengthen effects; enabled is a
        // boolean and is not clamped.
        thunderMult = Mth.clamp(thunderMult, 1.0F, 4.0F);
    }
}
