/*
 * Keeps the settings for ground-hugging sandstorm particles as public static fields seeded from
 * DEFAULT_ constants, with a fixed colour, and adds a thunder multiplier to the same set of values
 * the haze settings have. Code may write the fields freely, and sanitize clamps them back into
 * range, raising each max to its min where needed. enabled and the colour are left as set.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

/**
 * Tuning values for ground-hugging sandstorm particles.
 */
public final class DesertSandstormSurfaceTuning {

    public static final float DEFAULT_BACKGROUND_CHANCE = 1f;
    public static final int DEFAULT_BACKGROUND_BURST_MIN = 28;
    public static final int DEFAULT_BACKGROUND_BURST_MAX = 46;

    public static final float DEFAULT_GUST_CHANCE = 0.14f;
    public static final int DEFAULT_GUST_BURST_MIN = 48;
    public static final int DEFAULT_GUST_BURST_MAX = 84;

    public static final float DEFAULT_RADIUS = 34f;
    public static final float DEFAULT_HEIGHT_MIN = 0f;
    public static final float DEFAULT_HEIGHT_MAX = 0.12f;
    public static final float DEFAULT_SPEED = 0.52f;
    public static final float DEFAULT_GUST_SPEED_MULT = 2.4f;
    public static final int DEFAULT_LIFETIME_MIN = 45;
    public static final int DEFAULT_LIFETIME_MAX = 80;
    public static final float DEFAULT_SIZE_MIN = 0.16f;
    public static final float DEFAULT_SIZE_MAX = 0.42f;
    public static final float DEFAULT_ALPHA = 0.28f;
    public static final boolean DEFAULT_ENABLED = true;

    /** Sand colour (RGB). */
    public static final int COLOR_RGB = 0xB28F63;

    /**
     * Default for thunderMult; sanitize keeps the live value between 1 and 4, so it is never below
     * 1.
     */
    public static final float DEFAULT_THUNDER_MULT = 1.5f;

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

    private DesertSandstormSurfaceTuning() {
    }

    public static void sanitize() {
        backgroundChance = Mth.clamp(backgroundChance, 0f, 1f);
        backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 128);
        backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 128);

        gustChance = Mth.clamp(gustChance, 0f, 1f);
        // Gust bursts may reach 256, twice the background cap, so the default gust max of 84 has
        // headroom while a background max above 128 is cut to 128.
        gustBurstMin = Mth.clamp(gustBurstMin, 0, 256);
        gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 256);

        // Caps here are tighter than for haze: radius up to 128, height up to 16, lifetime up to
        // 200 and size up to 4; the default height range of 0 to 0.12 sits well inside.
        radius = Mth.clamp(radius, 1f, 128f);
        heightMin = Mth.clamp(heightMin, 0f, 16f);
        heightMax = Mth.clamp(heightMax, heightMin, 16f);
        speed = Mth.clamp(speed, 0.01f, 2.5f);
        gustSpeedMult = Mth.clamp(gustSpeedMult, 1f, 4f);
        // As with the other pairs, a max under the min is raised to it, so min 60 and max 50 both
        // end at 60.
        lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
        lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);
        sizeMin = Mth.clamp(sizeMin, 0.05f, 4f);
        sizeMax = Mth.clamp(sizeMax, sizeMin, 4f);
        alpha = Mth.clamp(alpha, 0.01f, 1f);
        // This is the only value with no min/max pair; it is clamped on its own, so its place in
        // the method does not matter.
        thunderMult = Mth.clamp(thunderMult, 1f, 4f);
    }
}
