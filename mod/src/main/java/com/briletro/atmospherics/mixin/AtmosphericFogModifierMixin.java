/*
 * Replaces the fog color and environmental fog start and end computed by AtmosphericFogEnvironment
 * with values taken from configured biomes around the camera. Both injections call
 * ambientfog$getSmoothed. That method builds a target (blended biome samples, intensity and
 * density, a day/night blend, rain and thunder darkening) and eases static state toward it over
 * wall-clock time. The state is static, so every instance and both hooks share it. Each call
 * advances it by the time since the previous call, whichever hook made that call. When the config
 * is missing or masterEnabled is false, the hooks return early and the vanilla values stand.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.util.BiomeBlendUtil;

import java.util.List;

import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.util.Mth;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AtmosphericFogEnvironment.class)
public abstract class AtmosphericFogModifierMixin {
    /**
     * Fractions of fog brightness removed at full rain and at full thunder; together they reach
     * 0.33, under the 0.40 cap applied in ambientfog$getWeatherDarken.
     */
    private static final float AMBIENTFOG_RAIN_DARKEN = 0.15f;
    private static final float AMBIENTFOG_THUNDER_DARKEN = 0.18f;

    /**
     * False means the next successful call snaps to the target instead of easing toward it.
     */
    private static boolean ambientfog$hasSmooth;
    /**
     * Current smoothed color channels (0 to 1), start and end distances, and the nanoTime of their
     * last update.
     */
    private static float ambientfog$r;
    private static float ambientfog$g;
    private static float ambientfog$b;
    private static float ambientfog$start;
    private static float ambientfog$end;
    private static long ambientfog$lastNanos;

    /**
     * Separate smoothing state for the day/night factor, eased with a fixed 0.85 s time constant.
     */
    private static boolean ambientfog$hasNightBlendSmooth;
    private static float ambientfog$nightBlendSmooth;
    private static long ambientfog$nightBlendLastNanos;

    @Inject(method = "getBaseColor", at = @At("RETURN"), cancellable = true)
    private void ambientfog$overrideFogColor(ClientLevel world, Camera camera, int viewDistance, float tickDelta, CallbackInfoReturnable<Integer> cir) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || !cfg.masterEnabled) return;

        float[] smooth = ambientfog$getSmoothed(world, camera);
        if (smooth == null) return;

        // Channels are scaled to 0 to 255 and packed as 0xRRGGBB with no alpha; 0.5 becomes
        // round(127.5) = 128.
        int r = Mth.clamp((int) Math.round(smooth[0] * 255f), 0, 255);
        int g = Mth.clamp((int) Math.round(smooth[1] * 255f), 0, 255);
        int b = Mth.clamp((int) Math.round(smooth[2] * 255f), 0, 255);
        cir.setReturnValue((r << 16) | (g << 8) | b);
    }

    /**
     * Injected at TAIL, so it overwrites what setupFog computed for the two environmental fields
     * and leaves the rest of fogData alone.
     */
    @Inject(method = "setupFog", at = @At("TAIL"))
    private void ambientfog$overrideStartEnd(FogData fogData, Camera camera, ClientLevel world, float viewDistanceBlocks, DeltaTracker tickCounter, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || !cfg.masterEnabled) return;

        float[] smooth = ambientfog$getSmoothed(world, camera);
        if (smooth == null) return;

        fogData.environmentalStart = smooth[3];
        fogData.environmentalEnd = smooth[4];
    }

    /**
     * Returns a new {r, g, b, start, end} array, or null when no biome or target is available. A
     * null result clears hasSmooth, so the next valid frame starts from its target rather than
     * from stale values.
     */
    private static float[] ambientfog$getSmoothed(ClientLevel world, Camera camera) {
        String biomeId = ambientfog$getCameraBiomeId(world, camera);
        if (biomeId == null) {
            ambientfog$hasSmooth = false;
            return null;
        }

        float[] target = ambientfog$resolveTarget(world, camera, biomeId);
        if (target == null) {
            ambientfog$hasSmooth = false;
            return null;
        }

        long now = System.nanoTime();
        if (!ambientfog$hasSmooth) {
            ambientfog$r = target[0];
            ambientfog$g = target[1];
            ambientfog$b = target[2];
            ambientfog$start = target[3];
            ambientfog$end = target[4];
            ambientfog$lastNanos = now;
            ambientfog$hasSmooth = true;
        } else {
            // When instant apply is requested for this biome the state jumps straight to the
            // target and the timestamp is refreshed, so the next eased step measures from now.
            if (AtmosphericsClient.shouldInstantApplyFor(biomeId)) {
                ambientfog$r = target[0];
                ambientfog$g = target[1];
                ambientfog$b = target[2];
                ambientfog$start = target[3];
                ambientfog$end = target[4];
                ambientfog$lastNanos = now;
                return new float[]{ambientfog$r, ambientfog$g, ambientfog$b, ambientfog$start, ambientfog$end};
            }
            // Elapsed seconds are capped at 0.5, so a stall moves the state by at most one
            // half-second step. With colorTau 3.57 and dt 0.5, alpha = 1 - e^(-0.14) ≈ 0.13; at
            // about 60 fps, dt ≈ 0.0167 gives alpha ≈ 0.0047.
            float dt = Math.max(0f, Math.min(0.5f, (now - ambientfog$lastNanos) / 1_000_000_000f));
            ambientfog$lastNanos = now;
            FogConfig cfg = AtmosphericsClient.getConfig();
            // Time constants are clamped to 0.05 to 30 seconds; the literals apply only when the
            // config is null.
            float colorTau = cfg == null ? 3.57f : Mth.clamp(cfg.transitionColorTau, 0.05f, 30.0f);
            float distTau = cfg == null ? 4.645f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 30.0f);
            float colorAlpha = ambientfog$expAlpha(dt, colorTau);
            float distAlpha = ambientfog$expAlpha(dt, distTau);

            ambientfog$r = Mth.lerp(colorAlpha, ambientfog$r, target[0]);
            ambientfog$g = Mth.lerp(colorAlpha, ambientfog$g, target[1]);
            ambientfog$b = Mth.lerp(colorAlpha, ambientfog$b, target[2]);
            ambientfog$start = Mth.lerp(distAlpha, ambientfog$start, target[3]);
            ambientfog$end = Mth.lerp(distAlpha, ambientfog$end, target[4]);
        }

        return new float[]{ambientfog$r, ambientfog$g, ambientfog$b, ambientfog$start, ambientfog$end};
    }

    /**
     * 1 - exp(-dt/tau) makes the fraction of the gap closed depend only on total elapsed time, not
     * on how it is split into frames: after tau seconds about 63% is closed. A non-positive tau
     * snaps.
     */
    private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0f) {
            return 1f;
        }
        return (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Returns null only for a missing world or camera; a biome holder without a registry key falls
     * back to "minecraft:plains".
     */
    private static String ambientfog$getCameraBiomeId(ClientLevel world, Camera camera) {
        if (world == null || camera == null) return null;
        return world.getBiome(BlockPos.containing(camera.position()))
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
    }

    private static float[] ambientfog$resolveTarget(ClientLevel world, Camera camera, String biomeId) {
        if (world == null || camera == null || biomeId == null) return null;

        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.biomes == null) return null;

        if (!cfg.masterEnabled) return null;

        Vec3 cameraPos = camera.position();
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, cameraPos);
        if (samples.isEmpty()) return null;

        // The third arguments are the fallbacks handed to the blend helpers.
        int fogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x96C8FA);
        float intensity = BiomeBlendUtil.blendFloat(samples, s -> s.intensity, 1.0f);
        float startDistance = BiomeBlendUtil.blendFloat(samples, s -> s.startDistance, 2.0f);
        float endDistance = BiomeBlendUtil.blendFloat(samples, s -> s.endDistance, 150.0f);
        float fogDensity = BiomeBlendUtil.blendFloat(samples, s -> s.fogDensity, 1.0f);

        float[] target = ambientfog$fromValues(fogColor, intensity, startDistance, endDistance, fogDensity);

        float nightBlend = ambientfog$getSmoothedNightBlend(world);
        int nightFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightFogColor, 0x3A4D66);
        // Night density is clamped to the same 0.2 to 5 range and divides the night distances,
        // e.g. a night end of 120 at density 2 becomes 60. The end stays at least 1 past the
        // start.
        float nightDensity = Mth.clamp(
                BiomeBlendUtil.blendFloat(samples, s -> s.nightFogDensity, 1.0f),
                0.2f,
                5.0f);
        float nightStart = Math.max(0f, BiomeBlendUtil.blendFloat(samples, s -> s.nightStartDistance, 2.0f) / nightDensity);
        float nightEnd = Math.max(nightStart + 1.0f, BiomeBlendUtil.blendFloat(samples, s -> s.nightEndDistance, 120.0f) / nightDensity);

        // A night blend of 0 keeps the day values and 1 uses the night values; the night color is
        // not scaled by intensity.
        target[0] = Mth.lerp(nightBlend, target[0], ((nightFogColor >> 16) & 0xFF) / 255f);
        target[1] = Mth.lerp(nightBlend, target[1], ((nightFogColor >> 8) & 0xFF) / 255f);
        target[2] = Mth.lerp(nightBlend, target[2], (nightFogColor & 0xFF) / 255f);
        target[3] = Mth.lerp(nightBlend, target[3], nightStart);
        target[4] = Mth.lerp(nightBlend, target[4], nightEnd);

        // Darkening scales only the color channels, after the night blend; a darken value of 0.15
        // keeps 85% of each channel.
        float weatherDark = ambientfog$getWeatherDarken(world);
        if (weatherDark > 0f) {
            float keep = 1f - weatherDark;
            target[0] *= keep;
            target[1] *= keep;
            target[2] *= keep;
        }

        // Keeps the end at least one unit past the start.
        if (target[4] < target[3] + 1f) target[4] = target[3] + 1f;
        return target;
    }

    /**
     * Intensity is clamped to 0 to 4 and each scaled channel to 0 to 1. Density divides both
     * distances, so start 2 and end 150 at density 2 become 1 and 75. Density 0.1 is raised to
     * 0.2, which turns an end of 150 into 750.
     */
    private static float[] ambientfog$fromValues(int fogColor, float intensity, float startDistance, float endDistance, float fogDensity) {
        float i = Mth.clamp(intensity, 0f, 4f);
        float r = Mth.clamp(((fogColor >> 16) & 0xFF) / 255f * i, 0f, 1f);
        float g = Mth.clamp(((fogColor >> 8) & 0xFF) / 255f * i, 0f, 1f);
        float b = Mth.clamp((fogColor & 0xFF) / 255f * i, 0f, 1f);
        float density = Mth.clamp(fogDensity, 0.2f, 5.0f);
        float start = Math.max(0f, startDistance / density);
        float end = Math.max(start + 1f, endDistance / density);
        return new float[]{r, g, b, start, end};
    }

    /**
     * Maps clock time modulo 24000 to a night factor. It is 0 before 12000, eases up to 1 by
     * 14000, stays 1 through 22000, then eases back to 0 at 24000; 13000 gives 0.5. A negative
     * remainder is shifted into range first.
     */
    private static float ambientfog$getNightBlend(ClientLevel world) {
        long dayTime = world.getOverworldClockTime() % 24000L;
        if (dayTime < 0) {
            dayTime += 24000L;
        }
        if (dayTime < 12000L) {
            return 0f;
        }
        if (dayTime < 14000L) {
            return ambientfog$smoothstep(12000f, 14000f, dayTime);
        }
        if (dayTime <= 22000L) {
            return 1f;
        }
        if (dayTime <= 24000L) {
            return 1f - ambientfog$smoothstep(22000f, 24000f, dayTime);
        }
        return 0f;
    }

    /**
     * The first call snaps to the target. Later calls ease toward it with the same 0.5 s cap on
     * elapsed time. This runs once per target resolution, so both hooks advance it.
     */
    private static float ambientfog$getSmoothedNightBlend(ClientLevel world) {
        float target = ambientfog$getNightBlend(world);
        long now = System.nanoTime();
        if (!ambientfog$hasNightBlendSmooth) {
            ambientfog$nightBlendSmooth = target;
            ambientfog$nightBlendLastNanos = now;
            ambientfog$hasNightBlendSmooth = true;
            return target;
        }
        float dt = Math.max(0f, Math.min(0.5f, (now - ambientfog$nightBlendLastNanos) / 1_000_000_000f));
        ambientfog$nightBlendLastNanos = now;
        float alpha = ambientfog$expAlpha(dt, 0.85f);
        ambientfog$nightBlendSmooth = Mth.lerp(alpha, ambientfog$nightBlendSmooth, target);
        return ambientfog$nightBlendSmooth;
    }

    /**
     * Cubic 3t² - 2t³ on t clamped to 0 to 1; if edge1 is not above edge0 it degrades to a hard
     * step at edge0.
     */
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0f : 1f;
        }
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Reads the levels with partial tick 1.0 and caps the sum at 0.40; full rain plus full thunder
     * gives 0.15 + 0.18 = 0.33.
     */
    private static float ambientfog$getWeatherDarken(ClientLevel world) {
        if (world == null) {
            return 0f;
        }
        float rain = Mth.clamp(world.getRainLevel(1.0f), 0f, 1f);
        float thunder = Mth.clamp(world.getThunderLevel(1.0f), 0f, 1f);
        return Mth.clamp(rain * AMBIENTFOG_RAIN_DARKEN + thunder * AMBIENTFOG_THUNDER_DARKEN, 0f, 0.40f);
    }
}
