/*
 * Supplies the air haze settings for the player's position, smoothed over time. target() samples
 * nearby biomes from the config and blends each haze field into the shared TARGET, or returns
 * FALLBACK when there is no client, level, player, config or sample. smooth() then eases the
 * shared SMOOTHED copy toward that target, at most once per world tick. All state is static, and
 * resetSmoothing() makes the next current() call snap straight to the target.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.AirHazeSettings;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.util.BiomeBlendUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Provides blend-safe runtime settings for biome-driven air haze.
 * The settings are blended across nearby biome samples, then smoothed over
 * time so intensity and color cannot pop at biome borders.
 */
public final class AirHazeBiomeSettings {

    /**
     * These three instances are reused and overwritten on every call, so callers receive the same
     * object each time.
     */
    private static final AirHazeSettings FALLBACK = new AirHazeSettings();
    private static final AirHazeSettings TARGET = new AirHazeSettings();
    private static final AirHazeSettings SMOOTHED = new AirHazeSettings();

    /**
     * While false, the next smooth() call copies the target directly instead of easing toward it.
     */
    private static boolean hasSmoothed;
    private static long lastNanos;
    private static int lastSmoothTick = -1;

    private AirHazeBiomeSettings() {
    }

    public static AirHazeSettings current() {
        AirHazeSettings target = target();
        return smooth(target);
    }

    public static void resetSmoothing() {
        hasSmoothed = false;
        lastNanos = 0L;
        lastSmoothTick = -1;
    }

    /**
     * Returns FALLBACK, after sanitizing it, when there is no client, level, player or biome
     * config, or when no biome samples are found near the player.
     */
    private static AirHazeSettings target() {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91073_ == null || client.f_91074_ == null) {
            FALLBACK.sanitize();
            return FALLBACK;
        }

        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.biomes == null) {
            FALLBACK.sanitize();
            return FALLBACK;
        }

        Vec3 pos = client.f_91074_.m_20182_();
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, client.f_91073_, pos);
        if (samples.isEmpty()) {
            FALLBACK.sanitize();
            return FALLBACK;
        }

        // A biome with haze disabled contributes zero intensity and spawn rate, so haze thins
        // toward the border of such a biome instead of stopping at it.
        TARGET.intensity = BiomeBlendUtil.blendFloat(samples, settings -> {
            AirHazeSettings airHaze = resolveAirHaze(settings);
            return airHaze.enabled ? airHaze.intensity : 0.0D;
        }, 1.0F);
        TARGET.spawnRate = BiomeBlendUtil.blendFloat(samples, settings -> {
            AirHazeSettings airHaze = resolveAirHaze(settings);
            return airHaze.enabled ? airHaze.spawnRate : 0.0D;
        }, 1.0F);
        TARGET.size = BiomeBlendUtil.blendFloat(samples, settings -> resolveAirHaze(settings).size, 1.0F);
        TARGET.startDistance = BiomeBlendUtil.blendFloat(samples, settings -> resolveAirHaze(settings).startDistance, 1.0F);
        TARGET.endDistance = BiomeBlendUtil.blendFloat(samples, settings -> resolveAirHaze(settings).endDistance, 1.0F);
        TARGET.color = BiomeBlendUtil.blendRgb(samples, settings -> resolveAirHaze(settings).color, 0xFFFFFF);
        // The blended result counts as enabled only when its intensity is above 0.01.
        TARGET.enabled = TARGET.intensity > 0.01F;
        TARGET.sanitize();
        return TARGET;
    }

    /**
     * Creates a missing airHaze block and sanitizes it in place, so this call changes the loaded
     * config as well as reading it.
     */
    private static AirHazeSettings resolveAirHaze(BiomeFogSettings settings) {
        if (settings.airHaze == null) {
            settings.airHaze = new AirHazeSettings();
        }
        settings.airHaze.sanitize();
        return settings.airHaze;
    }

    private static AirHazeSettings smooth(AirHazeSettings target) {
        target.sanitize();
        long now = System.nanoTime();

        Minecraft client = Minecraft.m_91087_();
        // With no level, tick is 0, so repeated calls without a level only update once.
        int tick = client != null && client.f_91073_ != null ? (int) client.f_91073_.m_46467_() : 0;

        if (!hasSmoothed) {
            copyInto(target, SMOOTHED);
            lastNanos = now;
            lastSmoothTick = tick;
            hasSmoothed = true;
            return SMOOTHED;
        }

        // Update the smoothed values at most once per world tick.
        if (tick == lastSmoothTick) {
            return SMOOTHED;
        }
        lastSmoothTick = tick;

        // With no level or player, the biome id defaults to "minecraft:plains" for the
        // instant-apply check.
        String biomeId = (client == null || client.f_91073_ == null || client.f_91074_ == null)
                ? "minecraft:plains"
                : BiomeBlendUtil.getBiomeId(client.f_91073_, client.f_91074_.m_20183_());
        // For these biomes the target is copied straight over, with no easing.
        if (AtmosphericsClient.shouldInstantApplyFor(biomeId)) {
            copyInto(target, SMOOTHED);
            lastNanos = now;
            return SMOOTHED;
        }

        // Elapsed seconds are limited to 0 to 0.5, so a 3-second stall eases like a 0.5-second
        // step rather than jumping to the target.
        float dt = Math.max(0.0F, Math.min(0.5F, (now - lastNanos) / 1_000_000_000.0F));
        lastNanos = now;

        FogConfig cfg = AtmosphericsClient.getConfig();
        // Without a config, both time constants default to 2.0 seconds.
        float colorTau = cfg == null ? 2.0F : Mth.m_14036_(cfg.transitionColorTau, 0.05F, 2.0F);
        float valueTau = cfg == null ? 2.0F : Mth.m_14036_(cfg.transitionDistanceTau, 0.05F, 2.0F);
        float colorAlpha = expAlpha(dt, colorTau);
        float valueAlpha = expAlpha(dt, valueTau);

        // A disabled target pulls intensity and spawn rate toward zero, so haze fades out rather
        // than vanishing.
        float targetIntensity = target.enabled ? target.intensity : 0.0F;
        SMOOTHED.intensity = Mth.m_14179_(valueAlpha, SMOOTHED.intensity, targetIntensity);
        SMOOTHED.spawnRate = Mth.m_14179_(valueAlpha, SMOOTHED.spawnRate, target.enabled ? target.spawnRate : 0.0F);
        SMOOTHED.size = Mth.m_14179_(valueAlpha, SMOOTHED.size, target.size);
        SMOOTHED.startDistance = Mth.m_14179_(valueAlpha, SMOOTHED.startDistance, target.startDistance);
        SMOOTHED.endDistance = Mth.m_14179_(valueAlpha, SMOOTHED.endDistance, target.endDistance);
        SMOOTHED.color = blendColor(SMOOTHED.color, target.color, colorAlpha);
        // Haze stays enabled while it fades, until smoothed intensity drops to 0.01 or below.
        SMOOTHED.enabled = target.enabled || SMOOTHED.intensity > 0.01F;
        SMOOTHED.sanitize();
        return SMOOTHED;
    }

    private static void copyInto(AirHazeSettings source, AirHazeSettings target) {
        target.enabled = source.enabled;
        target.intensity = source.intensity;
        target.spawnRate = source.spawnRate;
        target.size = source.size;
        target.startDistance = source.startDistance;
        target.endDistance = source.endDistance;
        target.color = source.color;
        target.sanitize();
    }

    /**
     * Only the low 24 bits are blended, so the returned color always has a zero top byte.
     */
    private static int blendColor(int from, int to, float alpha) {
        int r = lerpChannel(alpha, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = lerpChannel(alpha, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = lerpChannel(alpha, from & 0xFF, to & 0xFF);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Rounds alpha times the gap but moves at least one unit. For example, going from 100 to 101
     * with alpha 0.3 rounds to 0, so the step is forced to 1; without this, gaps smaller than
     * 1/alpha would never close.
     */
    private static int lerpChannel(float alpha, int from, int to) {
        int step = Math.round(alpha * (to - from));
        if (step == 0 && from != to && alpha > 0.0F) {
            step = Integer.signum(to - from);
        }
        return from + step;
    }

    /**
     * Returns the fraction of the gap to close after dt seconds. With dt 0.05 and tau 2, this is
     * about 0.025, and when dt equals tau it is about 0.63. The 0.001 floor keeps tau from being
     * zero.
     */
    private static float expAlpha(float dt, float tau) {
        return 1.0F - (float) Math.exp(-dt / Math.max(0.001F, tau));
    }
}
