/*
 * Holds the adjustable settings for sandstorm haze particles as public static fields, each seeded
 * from a matching DEFAULT_ constant, plus a fixed colour. Any code can overwrite the fields
 * directly, and sanitize then pulls every numeric setting back into its allowed range and makes
 * each max at least its min. The enabled flag and the colour are never checked.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

/**
 * Tuning values for sandstorm haze particles.
 */
public final class DesertSandstormHazeTuning {

    public static final float DEFAULT_BACKGROUND_CHANCE = 1f;
    public static final int DEFAULT_BACKGROUND_BURST_MIN = 18;
    public static final int DEFAULT_BACKGROUND_BURST_MAX = 30;

    public static final float DEFAULT_GUST_CHANCE = 0.08f;
    public static final int DEFAULT_GUST_BURST_MIN = 18;
    public static final int DEFAULT_GUST_BURST_MAX = 34;

    public static final float DEFAULT_RADIUS = 112f;
    public static final float DEFAULT_HEIGHT_MIN = 1.2f;
    public static final float DEFAULT_HEIGHT_MAX = 9f;
    public static final float DEFAULT_SPEED = 0.42f;
    public static final float DEFAULT_GUST_SPEED_MULT = 1.75f;
    public static final int DEFAULT_LIFETIME_MIN = 90;
    public static final int DEFAULT_LIFETIME_MAX = 150;
    public static final float DEFAULT_SIZE_MIN = 0.45f;
    public static final float DEFAULT_SIZE_MAX = 1.2f;
    public static final float DEFAULT_ALPHA = 0.18f;
    public static final boolean DEFAULT_ENABLED = true;

    public static final int COLOR_RGB = 0xB79F7A;

    /**
     * These live values start equal to the defaults, and only sanitize bounds them, so an
     * out-of-range value persists until it runs.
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

    private DesertSandstormHazeTuning() {
    }

    /**
     * Clamps in place and returns nothing; a second call changes nothing, since every value is
     * already inside its bounds.
     */
    public static void sanitize() {
        backgroundChance = Mth.clamp(backgroundChance, 0f, 1f);
        backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 128);
        // The lower bound is the already-clamped min, so the min must be fixed first; with min 40
        // and max 20 the max becomes 40, giving one fixed burst size instead of an empty range.
        backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 128);

        gustChance = Mth.clamp(gustChance, 0f, 1f);
        gustBurstMin = Mth.clamp(gustBurstMin, 0, 128);
        gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 128);

        radius = Mth.clamp(radius, 1f, 192f);
        heightMin = Mth.clamp(heightMin, 0f, 48f);
        heightMax = Mth.clamp(heightMax, heightMin, 48f);
        // The floors keep speed above zero and the gust multiplier at 1 or more, so speed times
        // the multiplier is never below speed.
        speed = Mth.clamp(speed, 0.01f, 2.5f);
        gustSpeedMult = Mth.clamp(gustSpeedMult, 1f, 4f);
        lifetimeMin = Mth.clamp(lifetimeMin, 4, 300);
        lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 300);
        sizeMin = Mth.clamp(sizeMin, 0.05f, 6f);
        sizeMax = Mth.clamp(sizeMax, sizeMin, 6f);
        alpha = Mth.clamp(alpha, 0.01f, 1f);
    }
}
