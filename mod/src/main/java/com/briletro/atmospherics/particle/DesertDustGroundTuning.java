/*
 * Holds the ground dust settings as global mutable statics, each paired with a constant default.
 * Any code can write the public fields. The emitter calls sanitize on each tick that passes its
 * gates, before it reads the spawn values, and resetDefaults restores every field from its
 * constant. Lifetime, size and alpha are clamped here alongside the spawn settings.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

public final class DesertDustGroundTuning {
    public static final float DEFAULT_BACKGROUND_CHANCE = 1.0F;
    public static final int DEFAULT_BACKGROUND_BURST_MIN = 14;
    public static final int DEFAULT_BACKGROUND_BURST_MAX = 22;
    /**
     * Chances are per-tick probabilities compared against nextFloat, so 1.0 makes the background
     * burst fire on every tick that reaches it.
     */
    public static final float DEFAULT_GUST_CHANCE = 0.10F;
    public static final int DEFAULT_GUST_BURST_MIN = 24;
    public static final int DEFAULT_GUST_BURST_MAX = 40;
    public static final float DEFAULT_RADIUS = 28.0F;
    public static final float DEFAULT_HEIGHT_MIN = 0.0F;
    public static final float DEFAULT_HEIGHT_MAX = 0.25F;
    public static final float DEFAULT_SPEED = 0.28F;
    public static final float DEFAULT_GUST_SPEED_MULT = 2.0F;
    public static final int DEFAULT_LIFETIME_MIN = 52;
    public static final int DEFAULT_LIFETIME_MAX = 90;
    public static final float DEFAULT_SIZE_MIN = 0.15F;
    public static final float DEFAULT_SIZE_MAX = 0.45F;
    public static final float DEFAULT_ALPHA = 0.34F;
    public static final boolean DEFAULT_ENABLED = true;
    public static final int COLOR_RGB = 0xA78E70;

    // Mutable tuning fields initialized with defaults.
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

    private DesertDustGroundTuning() {}

    /**
     * Also restores enabled, so a disabled effect turns back on; every default already lies within
     * its sanitize range.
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
    }

    /**
     * Each min is clamped first and its max is then clamped between that min and the cap, so max
     * never ends below min; enabled is left untouched.
     */
    public static void sanitize() {
        backgroundChance = Mth.clamp(backgroundChance, 0.0F, 1.0F);
        backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 64);
        // For example, a min of 70 and a max of 10 both become 64.
        backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 64);

        gustChance = Mth.clamp(gustChance, 0.0F, 1.0F);
        gustBurstMin = Mth.clamp(gustBurstMin, 0, 128);
        gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 128);

        // The floor of 1 keeps the spawn disc from collapsing; the emitter further multiplies the
        // radius by the profile factor.
        radius = Mth.clamp(radius, 1.0F, 64.0F);
        heightMin = Mth.clamp(heightMin, 0.0F, 32.0F);
        heightMax = Mth.clamp(heightMax, heightMin, 32.0F);
        // The floor of 0.01 keeps base speed above zero, and gustSpeedMult is kept at 1 or more,
        // so gusts are never slower before the profile and weather factors.
        speed = Mth.clamp(speed, 0.01F, 1.5F);
        gustSpeedMult = Mth.clamp(gustSpeedMult, 1.0F, 4.0F);

        // The same min-then-max order applies here: a lifetime min of 300 and max of 250 both
        // become 200.
        lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
        lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);
        sizeMin = Mth.clamp(sizeMin, 0.05F, 4.0F);
        sizeMax = Mth.clamp(sizeMax, sizeMin, 4.0F);
        alpha = Mth.clamp(alpha, 0.01F, 1.0F);
    }
}
