/*
 * Holds the mutable, client-wide settings for clear-weather desert dust as public static fields,
 * each seeded from a matching DEFAULT_ constant. resetDefaults() restores those defaults, and
 * sanitize() clamps every field into a usable range. DesertDustParticle calls sanitize() before
 * reading lifetime, size and alpha for its default layer, and its render distance reads radius. An
 * edit here affects every particle built from this tuning afterwards.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.util.Mth;

public final class DesertDustTuning {
    public static final boolean DEFAULT_ENABLED = true;
    public static final float DEFAULT_BACKGROUND_CHANCE = 0.72f;
    public static final int DEFAULT_BACKGROUND_BURST_MIN = 1;
    public static final int DEFAULT_BACKGROUND_BURST_MAX = 3;
    public static final float DEFAULT_GUST_CHANCE = 0.06f;
    public static final int DEFAULT_GUST_BURST_MIN = 3;
    public static final int DEFAULT_GUST_BURST_MAX = 6;
    public static final float DEFAULT_RADIUS = 42.0f;
    public static final float DEFAULT_HEIGHT_MIN = 0.2f;
    public static final float DEFAULT_HEIGHT_MAX = 3.0f;
    public static final float DEFAULT_SPEED = 0.28f;
    public static final float DEFAULT_GUST_SPEED_MULT = 2.0f;
    public static final int DEFAULT_LIFETIME_MIN = 70;
    public static final int DEFAULT_LIFETIME_MAX = 120;
    public static final float DEFAULT_SIZE_MIN = 0.20f;
    public static final float DEFAULT_SIZE_MAX = 0.55f;
    public static final float DEFAULT_ALPHA = 0.40f;
    public static final int COLOR_RGB = 0xAE9773;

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
     * enabled is not clamped by sanitize() and only changes through direct writes or
     * resetDefaults(); COLOR_RGB is a constant outside both.
     */
    public static boolean enabled = DEFAULT_ENABLED;

    private DesertDustTuning() {
    }

    /**
     * Restores every mutable field, including enabled, without clamping; each default already lies
     * within the ranges sanitize() enforces.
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
     * Each min is clamped first and its max is then clamped to [min, cap], so max ≥ min afterward;
     * lifetimeMin 250 with lifetimeMax 100 becomes 200 and 200, and sizeMin 0.5 with sizeMax 0.3
     * leaves both at 0.5.
     */
    public static void sanitize() {
        backgroundChance = Mth.clamp(backgroundChance, 0.0f, 1.0f);
        backgroundBurstMin = Mth.clamp(backgroundBurstMin, 0, 16);
        backgroundBurstMax = Mth.clamp(backgroundBurstMax, backgroundBurstMin, 16);
        // Gust chance is capped at 0.5, half the cap on background chance.
        gustChance = Mth.clamp(gustChance, 0.0f, 0.5f);
        gustBurstMin = Mth.clamp(gustBurstMin, 0, 32);
        gustBurstMax = Mth.clamp(gustBurstMax, gustBurstMin, 32);
        // Capped at 64, so the particle's clear-top render distance tops out at 76.8 (64 × 1.2).
        radius = Mth.clamp(radius, 1.0f, 64.0f);
        heightMin = Mth.clamp(heightMin, 0.0f, 32.0f);
        heightMax = Mth.clamp(heightMax, heightMin, 32.0f);
        speed = Mth.clamp(speed, 0.01f, 1.5f);
        gustSpeedMult = Mth.clamp(gustSpeedMult, 1.0f, 4.0f);
        // A floor of 4 matches the particle's own minimum active lifetime.
        lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
        lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);
        sizeMin = Mth.clamp(sizeMin, 0.05f, 4.0f);
        sizeMax = Mth.clamp(sizeMax, sizeMin, 4.0f);
        alpha = Mth.clamp(alpha, 0.01f, 1.0f);
    }
}
