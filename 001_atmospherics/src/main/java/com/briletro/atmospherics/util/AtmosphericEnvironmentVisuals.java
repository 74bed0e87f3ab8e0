/*
 * Computes client-side fog colour and distances, sky colour and sunrise/sunset colour from
 * per-biome blended config, day-cycle windows, weather and cave exposure, then smooths them over
 * real time. Each public getter resolves a raw target with resolveFogTarget or resolveSkyTarget. A
 * smoother, getSmoothedFog or getSmoothedSky, then eases static state toward that target by an
 * exponential step sized from System.nanoTime deltas. All smoothing state is static and shared, so
 * every getter call advances its smoother, and a change of ClientLevel or a null world, position
 * or target resets it. Whenever nothing can be resolved, the getters hand back the caller's
 * original value.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.Atmospherics;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.SkySettings;
import com.briletro.atmospherics.config.WeatherSettings;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public final class AtmosphericEnvironmentVisuals {
    /**
     * Fog smoothing state: the level it belongs to, whether it has been seeded, the current colour
     * as 0..1 channels, the start and end distances, and the nanoTime of the last step.
     */
    private static ClientLevel fogWorld;
    private static boolean hasFogSmooth;
    private static float fogR;
    private static float fogG;
    private static float fogB;
    private static float fogStart;
    private static float fogEnd;
    private static long fogLastNanos;

    /**
     * Sky colour smoothing state, kept apart from the fog state so each resets and times its own
     * steps.
     */
    private static ClientLevel skyWorld;
    private static boolean hasSkySmooth;
    private static float skyR;
    private static float skyG;
    private static float skyB;
    private static long skyLastNanos;
    /**
     * Surface-exposure smoothing used by the sky target; it has no level of its own and is cleared
     * only by resetSky.
     */
    private static boolean hasSurfaceSmooth;
    private static float surfaceSmooth;
    private static long surfaceLastNanos;
    /**
     * Night-blend smoothing, reset when the level changes; both the fog and sky targets step it,
     * so it advances on each resolution of either.
     */
    private static ClientLevel nightBlendWorld;
    private static boolean hasNightBlendSmooth;
    private static float nightBlendSmooth;
    private static long nightBlendLastNanos;

    private AtmosphericEnvironmentVisuals() {
    }

    /**
     * Packs the smoothed fog RGB into 0xRRGGBB with a zero top byte; each call steps the fog
     * smoother, as do getFogStart and getFogEnd.
     */
    public static int getFogColor(ClientLevel world, Vec3 pos, int original) {
        float[] smooth = getSmoothedFog(world, pos);
        return smooth == null ? original : packRgb(smooth[0], smooth[1], smooth[2]);
    }

    /**
     * Returns index 3 of the smoothed fog array; on a null result the caller's value passes
     * through untouched.
     */
    public static float getFogStart(ClientLevel world, Vec3 pos, float original) {
        float[] smooth = getSmoothedFog(world, pos);
        return smooth == null ? original : smooth[3];
    }

    public static float getFogEnd(ClientLevel world, Vec3 pos, float original) {
        float[] smooth = getSmoothedFog(world, pos);
        return smooth == null ? original : smooth[4];
    }

    /**
     * The original colour is also the base the sky target tints from, so it shapes the result as
     * well as serving as the fallback.
     */
    public static int getSkyColor(ClientLevel world, Vec3 pos, int original) {
        float[] smooth = getSmoothedSky(world, pos, original);
        return smooth == null ? original : packRgb(smooth[0], smooth[1], smooth[2]);
    }

    public static int getSunriseSunsetColor(ClientLevel world, Vec3 pos, int original) {
        // Biomes without twilight fog use the fog colour; weather fades the twilight colour out.
        String biomeId = getBiomeId(world, pos);
        // The fog colour replaces only the RGB bits and the alpha byte of the original stays;
        // calling getFogColor here also steps the fog smoother.
        int twilightColor = !isNoTwilightFogBiome(biomeId) ? original : replacePackedColorRgb(original, getFogColor(world, pos, original));
        if (world == null) {
            return twilightColor;
        }

        float weatherBlend = getWeatherBlend(world);

        if (weatherBlend <= 0.0F) {
            return twilightColor;
        }

        // Scales every byte including alpha: with weather at 0.6 and alpha 255, alpha becomes
        // round(255 * 0.4) = 102, fading the twilight band out.
        return scalePackedColor(twilightColor, 1.0F - weatherBlend);
    }

    /**
     * Picks the biome's weather override if present, else the global weather block, else a fresh
     * default. sanitize runs on the config object itself on every call, and the object returned is
     * that live config instance, so callers should not change it.
     */
    public static WeatherSettings resolveWeatherSettings(ClientLevel world, Vec3 pos) {
        FogConfig cfg = Atmospherics.getConfig();
        if (cfg == null) {
            return new WeatherSettings();
        }

        // Without a world or position no biome can be looked up, so only the global settings
        // apply.
        if (world != null && pos != null && cfg.biomes != null) {
            BiomeFogSettings biome = cfg.biomes.get(getBiomeId(world, pos));
            if (biome != null && biome.weatherOverride != null) {
                biome.weatherOverride.sanitize();
                return biome.weatherOverride;
            }
        }

        if (cfg.weather == null) {
            return new WeatherSettings();
        }
        cfg.weather.sanitize();
        return cfg.weather;
    }

    /**
     * Returns {r, g, b, start, end} or null; a null result also clears the fog state, so the next
     * valid call seeds fresh rather than easing from a stale value.
     */
    private static float[] getSmoothedFog(ClientLevel world, Vec3 pos) {
        if (world == null || pos == null) {
            resetFog();
            return null;
        }

        // A new level drops the old values so fog does not ease over from the previous world.
        if (fogWorld != world) {
            resetFog();
            fogWorld = world;
        }

        String biomeId = getBiomeId(world, pos);
        if (biomeId == null) {
            resetFog();
            return null;
        }

        float[] target = resolveFogTarget(world, pos);
        if (target == null) {
            resetFog();
            return null;
        }
        long now = System.nanoTime();

        // The first call after a reset snaps straight to the target.
        if (!hasFogSmooth) {
            fogR = target[0];
            fogG = target[1];
            fogB = target[2];
            fogStart = target[3];
            fogEnd = target[4];
            fogLastNanos = now;
            hasFogSmooth = true;
        } else {
            // Instant-apply for the current biome or the "weather" key skips easing but still
            // refreshes the timestamp, so the next eased step measures from now.
            if (Atmospherics.shouldInstantApplyFor(biomeId) || Atmospherics.shouldInstantApplyFor("weather")) {
                fogR = target[0];
                fogG = target[1];
                fogB = target[2];
                fogStart = target[3];
                fogEnd = target[4];
                fogLastNanos = now;
                return new float[] {fogR, fogG, fogB, fogStart, fogEnd};
            }
            // Elapsed time is capped at half a second so a pause or hitch cannot jump the fog;
            // with tau 2 the largest step is 1 - e^-0.25, about 0.22 of the remaining gap.
            float dt = Math.max(0.0F, Math.min(0.5F, (now - fogLastNanos) / 1_000_000_000.0F));
            fogLastNanos = now;
            FogConfig cfg = Atmospherics.getConfig();
            float blendBoost = Atmospherics.getPresetBlendTauMultiplier();
            // Config tau is held to 0.05..2 s before the preset multiplier, and the product to
            // 0.05..12 s; for example 1.5 s times a multiplier of 4 gives 6 s.
            float colorTau = ((cfg == null) ? 2.0F : Mth.clamp(cfg.transitionColorTau, 0.05F, 2.0F)) * blendBoost;
            float distTau = ((cfg == null) ? 2.0F : Mth.clamp(cfg.transitionDistanceTau, 0.05F, 2.0F)) * blendBoost;
            colorTau = Mth.clamp(colorTau, 0.05F, 12.0F);
            distTau = Mth.clamp(distTau, 0.05F, 12.0F);

            // Colour and distance ease with separate time constants; at 60 fps (dt 0.0167) and tau
            // 2, each frame closes about 0.83% of the gap.
            float colorAlpha = expAlpha(dt, colorTau);
            float distAlpha = expAlpha(dt, distTau);
            fogR = Mth.lerp(colorAlpha, fogR, target[0]);
            fogG = Mth.lerp(colorAlpha, fogG, target[1]);
            fogB = Mth.lerp(colorAlpha, fogB, target[2]);
            fogStart = Mth.lerp(distAlpha, fogStart, target[3]);
            fogEnd = Mth.lerp(distAlpha, fogEnd, target[4]);
        }

        return new float[] {fogR, fogG, fogB, fogStart, fogEnd};
    }

    /**
     * Builds the unsmoothed fog target in stages that overwrite one array: biome-blended day fog,
     * the fog time window, night fog, weather distances and colours, darkening, the evening violet
     * tint, and a final end-after-start guard. Returns null when the mod is off, config or biomes
     * are missing, or no biome samples exist.
     */
    private static float[] resolveFogTarget(ClientLevel world, Vec3 pos) {
        FogConfig cfg = Atmospherics.getConfig();
        if (world == null || pos == null || cfg == null || cfg.biomes == null || !cfg.masterEnabled) {
            return null;
        }
        String biomeId = getBiomeId(world, pos);
        boolean noTwilightFog = isNoTwilightFogBiome(biomeId);

        // Samples are weighted biome entries around the position; each field below is blended
        // across them with the given fallback.
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            return null;
        }

        int fogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x96C8FA);
        float intensity = BiomeBlendUtil.blendFloat(samples, s -> s.intensity, 1.0F);
        float startDistance = BiomeBlendUtil.blendFloat(samples, s -> s.startDistance, 2.0F);
        float endDistance = BiomeBlendUtil.blendFloat(samples, s -> s.endDistance, 150.0F);
        float fogDensity = BiomeBlendUtil.blendFloat(samples, s -> s.fogDensity, 1.0F);

        float[] dayTarget = fromFogValues(fogColor, intensity, startDistance, endDistance, fogDensity);
        float dayFogFactor = DayCycleWindowUtil.factor(world.getDayTime(), cfg.fogTime);
        // A factor of 0.25 with a start of 1 gives lerp(0.25, 768, 1) = 576.25, so fog recedes
        // smoothly as the window closes.
        if (dayFogFactor < 1.0F) {
            // Outside the fog time window the fog is pushed far away.
            float noFogStart = 768.0F;
            float noFogEnd = 1024.0F;
            dayTarget[3] = Mth.lerp(dayFogFactor, noFogStart, dayTarget[3]);
            dayTarget[4] = Mth.lerp(dayFogFactor, noFogEnd, dayTarget[4]);
        }

        float[] target = dayTarget.clone();
        // In the two listed cave biomes night fog switches hard at a window factor of 0.5;
        // elsewhere it follows the smoothed night blend, which also steps the shared night
        // smoother.
        float nightBlend = noTwilightFog
            ? (DayCycleWindowUtil.factor(world.getDayTime(), cfg.nightFogTime) > 0.5F ? 1.0F : 0.0F)
            : getSmoothedNightBlend(world);
        int nightFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightFogColor, 0x3A4D66);
        // Night distances are divided by the clamped density like the day ones: density 2 turns a
        // blended end of 120 into 60, and the end is kept at least one block past the start.
        float nightDensity = Mth.clamp(BiomeBlendUtil.blendFloat(samples, s -> s.nightFogDensity, 1.0F), 0.2F, 5.0F);
        float nightStart = BiomeBlendUtil.blendFloat(samples, s -> s.nightStartDistance, 2.0F) / nightDensity;
        float nightEnd = Math.max(
            nightStart + 1.0F,
            BiomeBlendUtil.blendFloat(samples, s -> s.nightEndDistance, 120.0F) / nightDensity
        );

        // The night colour blends over the day colour channel by channel by the night factor.
        target[0] = Mth.lerp(nightBlend, target[0], ((nightFogColor >> 16) & 0xFF) / 255.0F);
        target[1] = Mth.lerp(nightBlend, target[1], ((nightFogColor >> 8) & 0xFF) / 255.0F);
        target[2] = Mth.lerp(nightBlend, target[2], (nightFogColor & 0xFF) / 255.0F);
        target[3] = Mth.lerp(nightBlend, target[3], nightStart);
        target[4] = Mth.lerp(nightBlend, target[4], nightEnd);

        float rain = Mth.clamp(world.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(world.getThunderLevel(1.0F), 0.0F, 1.0F);
        WeatherSettings weatherSettings = resolveWeatherSettings(world, pos);

        // Rain and then thunder pull the distances toward their own configured values, each
        // divided by the day fog density; rain 0.5 with a start of 10 and a rain start of 4 gives
        // 7. Thunder runs after rain, so it wins where both are at full strength.
        boolean weatherActive = rain > 0.0F || thunder > 0.0F;
        if (weatherActive) {
            float weatherStart = target[3];
            float weatherEnd = target[4];
            float weatherDensity = Mth.clamp(fogDensity, 0.2F, 5.0F);

            if (rain > 0.0F) {
                float rainStart = weatherSettings.rain.fogStart / weatherDensity;
                float rainEnd = weatherSettings.rain.fogEnd / weatherDensity;
                weatherStart = Mth.lerp(rain, weatherStart, rainStart);
                weatherEnd = Mth.lerp(rain, weatherEnd, rainEnd);
            }

            if (thunder > 0.0F) {
                float thunderStart = weatherSettings.thunder.fogStart / weatherDensity;
                float thunderEnd = weatherSettings.thunder.fogEnd / weatherDensity;
                weatherStart = Mth.lerp(thunder, weatherStart, thunderStart);
                weatherEnd = Mth.lerp(thunder, weatherEnd, thunderEnd);
            }

            target[3] = weatherStart;
            target[4] = Math.max(weatherStart + 1.0F, weatherEnd);
        }

        // Rain and then thunder recolour the fog at their own strengths, in the same order as the
        // distances.
        float weatherDark = getFogWeatherDarken(world);
        if (rain > 0.0F) {
            int rainFogColor = weatherSettings.rainFogColor & 0xFFFFFF;
            target[0] = Mth.lerp(rain, target[0], ((rainFogColor >> 16) & 0xFF) / 255.0F);
            target[1] = Mth.lerp(rain, target[1], ((rainFogColor >> 8) & 0xFF) / 255.0F);
            target[2] = Mth.lerp(rain, target[2], (rainFogColor & 0xFF) / 255.0F);
        }

        if (thunder > 0.0F) {
            int thunderFogColor = weatherSettings.thunderFogColor & 0xFFFFFF;
            target[0] = Mth.lerp(thunder, target[0], ((thunderFogColor >> 16) & 0xFF) / 255.0F);
            target[1] = Mth.lerp(thunder, target[1], ((thunderFogColor >> 8) & 0xFF) / 255.0F);
            target[2] = Mth.lerp(thunder, target[2], (thunderFogColor & 0xFF) / 255.0F);
        }

        // During weather, night further darkens the fog by nightBlend times the configured
        // darkening; night 0.8 and darkening 0.5 keep 60% of each channel.
        if (rain > 0.0F || thunder > 0.0F) {
            float weatherNightDark = nightBlend * weatherSettings.fogNightColorDarkening;
            if (weatherNightDark > 0.0F) {
                float keep = 1.0F - weatherNightDark;
                target[0] *= keep;
                target[1] *= keep;
                target[2] *= keep;
            }
        }

        if (weatherDark > 0.0F) {
            float keep = 1.0F - weatherDark;
            target[0] *= keep;
            target[1] *= keep;
            target[2] *= keep;
        }

        // The violet tint needs open sky and clear weather: it is scaled down by the larger of
        // rain and thunder and by unsmoothed surface exposure, so it is zero underground or in
        // full rain.
        float caveSurfaceFactor = getSurfaceFactor(world, BlockPos.containing(pos));
        float violetFogBlend = getEveningVioletFogBlend(world) * (1.0F - getWeatherBlend(world)) * caveSurfaceFactor;

        if (violetFogBlend > 0.0F) {
            int violetFogColor = cfg.violetFogColor & 0xFFFFFF;
            float violetFogR = ((violetFogColor >> 16) & 0xFF) / 255.0F;
            float violetFogG = ((violetFogColor >> 8) & 0xFF) / 255.0F;
            float violetFogB = (violetFogColor & 0xFF) / 255.0F;

            target[0] = Mth.lerp(violetFogBlend, target[0], violetFogR);
            target[1] = Mth.lerp(violetFogBlend, target[1], violetFogG);
            target[2] = Mth.lerp(violetFogBlend, target[2], violetFogB);
        }

        // Earlier stages can bring the end within one block of the start, so the end is pushed to
        // at least one block past it.
        if (target[4] < target[3] + 1.0F) {
            target[4] = target[3] + 1.0F;
        }

        return target;
    }

    /**
     * Mirrors getSmoothedFog for three colour channels with the "sky" instant-apply key; its
     * resets also clear the surface smoother, so that reseeds along with the sky.
     */
    private static float[] getSmoothedSky(ClientLevel world, Vec3 pos, int original) {
        if (world == null || pos == null) {
            resetSky();
            return null;
        }

        if (skyWorld != world) {
            resetSky();
            skyWorld = world;
        }

        String biomeId = getBiomeId(world, pos);
        if (biomeId == null) {
            resetSky();
            return null;
        }

        float[] target = resolveSkyTarget(world, pos, original);
        if (target == null) {
            resetSky();
            return null;
        }
        long now = System.nanoTime();

        if (!hasSkySmooth) {
            skyR = target[0];
            skyG = target[1];
            skyB = target[2];
            skyLastNanos = now;
            hasSkySmooth = true;
        } else {
            if (Atmospherics.shouldInstantApplyFor(biomeId) || Atmospherics.shouldInstantApplyFor("sky")) {
                skyR = target[0];
                skyG = target[1];
                skyB = target[2];
                skyLastNanos = now;
                return new float[] {skyR, skyG, skyB};
            }
            // Uses the same half-second cap and tau clamping as the fog path, with only the colour
            // tau.
            float dt = Math.max(0.0F, Math.min(0.5F, (now - skyLastNanos) / 1_000_000_000.0F));
            skyLastNanos = now;
            FogConfig cfg = Atmospherics.getConfig();
            float blendBoost = Atmospherics.getPresetBlendTauMultiplier();
            float colorTau = ((cfg == null) ? 2.0F : Mth.clamp(cfg.transitionColorTau, 0.05F, 2.0F)) * blendBoost;
            colorTau = Mth.clamp(colorTau, 0.05F, 12.0F);
            float alpha = expAlpha(dt, colorTau);
            skyR = Mth.lerp(alpha, skyR, target[0]);
            skyG = Mth.lerp(alpha, skyG, target[1]);
            skyB = Mth.lerp(alpha, skyB, target[2]);
        }

        return new float[] {skyR, skyG, skyB};
    }

    /**
     * Builds the sky target from the caller's colour: biome tint, fog haze, a small brightness
     * lift, a pull toward fog luma, evening violet, weather colour, night colour, and finally the
     * sky time window. The first four stages scale with the smoothed surface factor, so at factor
     * 0 underground they fall away.
     */
    private static float[] resolveSkyTarget(ClientLevel world, Vec3 pos, int original) {
        FogConfig cfg = Atmospherics.getConfig();
        if (cfg == null || cfg.sky == null) {
            return null;
        }
        SkySettings sky = cfg.sky;
        // sanitize mutates the shared sky settings on each call before they are read.
        sky.sanitize();
        if (!sky.enabled) {
            return null;
        }

        // Channels of the caller's colour, used as the tint base and as the far end of the
        // time-window blend.
        float originalR = ((original >> 16) & 0xFF) / 255.0F;
        float originalG = ((original >> 8) & 0xFF) / 255.0F;
        float originalB = (original & 0xFF) / 255.0F;

        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            return null;
        }

        int skyColor = BiomeBlendUtil.blendRgb(samples, s -> s.skyColor, 0x96C8FA);
        int fogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x96C8FA);
        float targetR = ((skyColor >> 16) & 0xFF) / 255.0F;
        float targetG = ((skyColor >> 8) & 0xFF) / 255.0F;
        float targetB = (skyColor & 0xFF) / 255.0F;

        // The fog colour is brightened by intensity up to 3x and clamped per channel before it
        // serves as the haze colour.
        float fogIntensity = Mth.clamp(BiomeBlendUtil.blendFloat(samples, s -> s.intensity, 1.0F), 0.0F, 3.0F);
        float fogR = Mth.clamp((((fogColor >> 16) & 0xFF) / 255.0F) * fogIntensity, 0.0F, 1.0F);
        float fogG = Mth.clamp((((fogColor >> 8) & 0xFF) / 255.0F) * fogIntensity, 0.0F, 1.0F);
        float fogB = Mth.clamp(((fogColor & 0xFF) / 255.0F) * fogIntensity, 0.0F, 1.0F);

        float surfaceFactor = getSmoothedSurfaceFactor(world, BlockPos.containing(pos));
        float tint = Mth.clamp(sky.tintStrength * surfaceFactor, 0.0F, 1.0F);
        float r = Mth.lerp(tint, originalR, targetR);
        float g = Mth.lerp(tint, originalG, targetG);
        float b = Mth.lerp(tint, originalB, targetB);

        // fogBlendStrength is on a 0..1000 scale: 500 gives 0.5 and a haze of lerp(0.5, 0, 0.68) =
        // 0.34 at full surface exposure, which is then multiplied by the horizon scale (0..3) and
        // clamped to 1.
        float skyFogBlend = Mth.clamp(sky.fogBlendStrength / 1000.0F, 0.0F, 1.0F);
        float horizonScale = Mth.clamp(sky.fogBlendHorizon, 0.0F, 3.0F);
        float hazeStrength = Mth.lerp(skyFogBlend, 0.0F, 0.68F) * surfaceFactor;
        hazeStrength = Mth.clamp(hazeStrength * horizonScale, 0.0F, 1.0F);

        r = Mth.lerp(hazeStrength, r, fogR);
        g = Mth.lerp(hazeStrength, g, fogG);
        b = Mth.lerp(hazeStrength, b, fogB);

        // With a fog blend of 0.5 and open sky the lift is 0.08 * (1 - 0.25) = 0.06, toward a
        // slightly brightened biome sky colour.
        float brightnessLift = 0.08F * surfaceFactor * (1.0F - (skyFogBlend * 0.5F));
        r = Mth.lerp(brightnessLift, r, Math.min(1.0F, targetR + 0.10F));
        g = Mth.lerp(brightnessLift, g, Math.min(1.0F, targetG + 0.08F));
        b = Mth.lerp(brightnessLift, b, Math.min(1.0F, targetB + 0.12F));

        // Luma uses the Rec. 601 weights; the pull target keeps 20% of the fog colour's
        // saturation, and the pull strength is 2.5% plus up to 5% more with fog blend.
        float fogLuma = fogR * 0.299F + fogG * 0.587F + fogB * 0.114F;
        float desaturate = (0.025F + (skyFogBlend * 0.05F)) * surfaceFactor;
        r = Mth.lerp(desaturate, r, Mth.lerp(0.2F, fogLuma, fogR));
        g = Mth.lerp(desaturate, g, Mth.lerp(0.2F, fogLuma, fogG));
        b = Mth.lerp(desaturate, b, Mth.lerp(0.2F, fogLuma, fogB));

        float eveningViolet = getEveningVioletBlend(world);
        // Custom sunset colours move the sky toward the configured violet; otherwise the sky is
        // only darkened, by at most 60% of the configured darkening at full twilight.
        if (eveningViolet > 0.0F) {
            if (cfg.customSunsetColors) {
                int violetColor = cfg.violetSkyColor & 0xFFFFFF;
                float violetR = ((violetColor >> 16) & 0xFF) / 255.0F;
                float violetG = ((violetColor >> 8) & 0xFF) / 255.0F;
                float violetB = (violetColor & 0xFF) / 255.0F;

                r = Mth.lerp(eveningViolet, r, violetR);
                g = Mth.lerp(eveningViolet, g, violetG);
                b = Mth.lerp(eveningViolet, b, violetB);
            } else {
                float dark = eveningViolet * cfg.twilightSkyDarkening * 0.60F;
                r *= (1.0F - dark);
                g *= (1.0F - dark);
                b *= (1.0F - dark);
            }
        }

        float nightStrength = Mth.clamp(sky.nightDarkening, 0.0F, 1.0F);
        float nightBlend = getSmoothedNightBlend(world);
        float weatherDark = getSkyWeatherDarken(world);
        WeatherSettings weatherSettings = resolveWeatherSettings(world, pos);

        float rain = Mth.clamp(world.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(world.getThunderLevel(1.0F), 0.0F, 1.0F);

        // Weather recolours the sky, rain first and then thunder, before night is applied, so
        // night darkens the weather sky too.
        if (rain > 0.0F) {
            int rainSkyColor = weatherSettings.rainSkyColor & 0xFFFFFF;
            r = Mth.lerp(rain, r, ((rainSkyColor >> 16) & 0xFF) / 255.0F);
            g = Mth.lerp(rain, g, ((rainSkyColor >> 8) & 0xFF) / 255.0F);
            b = Mth.lerp(rain, b, (rainSkyColor & 0xFF) / 255.0F);
        }

        if (thunder > 0.0F) {
            int thunderSkyColor = weatherSettings.thunderSkyColor & 0xFFFFFF;
            r = Mth.lerp(thunder, r, ((thunderSkyColor >> 16) & 0xFF) / 255.0F);
            g = Mth.lerp(thunder, g, ((thunderSkyColor >> 8) & 0xFF) / 255.0F);
            b = Mth.lerp(thunder, b, (thunderSkyColor & 0xFF) / 255.0F);
        }

        // Per-biome night sky colour, with the global config colour as the blend fallback.
        int nightSkyColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightSkyColor, cfg.nightSkyColor);
        float nightTargetR = ((nightSkyColor >> 16) & 0xFF) / 255.0F;
        float nightTargetG = ((nightSkyColor >> 8) & 0xFF) / 255.0F;
        float nightTargetB = (nightSkyColor & 0xFF) / 255.0F;
        // Without night sky rendering, the night colour and the sky time window are both skipped
        // and the coloured result is returned directly.
        if (!sky.renderNightSky) {
            if (weatherDark > 0.0F) {
                float weatherKeep = 1.0F - weatherDark;
                r *= weatherKeep;
                g *= weatherKeep;
                b *= weatherKeep;
            }

            return new float[] {
                Mth.clamp(r, 0.0F, 1.0F),
                Mth.clamp(g, 0.0F, 1.0F),
                Mth.clamp(b, 0.0F, 1.0F)
            };
        }

        // Twilight resists night: at full evening violet only 38% of the night blend applies, so
        // night 1 and strength 1 give 0.38.
        float twilightNightResistance = Mth.lerp(eveningViolet, 1.0F, 0.38F);
        float night = nightBlend * nightStrength * twilightNightResistance;
        r = Mth.lerp(night, r, nightTargetR);
        g = Mth.lerp(night, g, nightTargetG);
        b = Mth.lerp(night, b, nightTargetB);

        if (weatherDark > 0.0F) {
            float weatherKeep = 1.0F - weatherDark;
            r *= weatherKeep;
            g *= weatherKeep;
            b *= weatherKeep;
        }

        // A window factor of 0 returns the original colour, and 1 keeps the full result.
        float skyFactor = DayCycleWindowUtil.factor(world.getDayTime(), cfg.skyTime);
        r = Mth.lerp(skyFactor, originalR, r);
        g = Mth.lerp(skyFactor, originalG, g);
        b = Mth.lerp(skyFactor, originalB, b);

        return new float[] {
            Mth.clamp(r, 0.0F, 1.0F),
            Mth.clamp(g, 0.0F, 1.0F),
            Mth.clamp(b, 0.0F, 1.0F)
        };
    }

    /**
     * Turns blended biome values into {r, g, b, start, end}: each channel is multiplied by
     * intensity (0..3) and clamped to 1, and both distances are divided by density clamped to
     * 0.2..5. With 0x808080, intensity 1.5, start 2, end 150 and density 2, the channels come out
     * about 0.75, the start 1 and the end 75. A density of 0.1 clamps to 0.2, which makes the
     * start 10.
     */
    private static float[] fromFogValues(int fogColor, float intensity, float startDistance, float endDistance, float fogDensity) {
        float i = Mth.clamp(intensity, 0.0F, 3.0F);
        float r = Mth.clamp((((fogColor >> 16) & 0xFF) / 255.0F) * i, 0.0F, 1.0F);
        float g = Mth.clamp((((fogColor >> 8) & 0xFF) / 255.0F) * i, 0.0F, 1.0F);
        float b = Mth.clamp(((fogColor & 0xFF) / 255.0F) * i, 0.0F, 1.0F);

        float density = Mth.clamp(fogDensity, 0.2F, 5.0F);
        float start = startDistance / density;
        float end = Math.max(start + 1.0F, endDistance / density);
        return new float[] {r, g, b, start, end};
    }

    /**
     * Null only for a null world or position; a biome with no registry key reports as
     * minecraft:plains.
     */
    private static String getBiomeId(ClientLevel world, Vec3 pos) {
        return world == null || pos == null
            ? null
            : world.getBiome(BlockPos.containing(pos))
                .unwrapKey()
                .map(key -> key.location().toString())
                .orElse("minecraft:plains");
    }

    /**
     * Raw night fog window factor, 0 when no config is loaded; callers must pass a non-null world.
     */
    private static float getNightBlend(ClientLevel world) {
        FogConfig cfg = Atmospherics.getConfig();
        return cfg == null ? 0.0F : DayCycleWindowUtil.factor(world.getDayTime(), cfg.nightFogTime);
    }

    private static float getNightBlendNoTwilight(ClientLevel world) {
        FogConfig cfg = Atmospherics.getConfig();
        if (cfg == null) {
            return 0.0F;
        }
        return DayCycleWindowUtil.factor(world.getDayTime(), cfg.nightFogTime) > 0.5F ? 1.0F : 0.0F;
    }

    /**
     * Strength of the violet sky tint: the larger of the sunset and sunrise window factors, so
     * overlapping windows do not add up.
     */
    private static float getEveningVioletBlend(ClientLevel world) {
        FogConfig cfg = Atmospherics.getConfig();
        if (cfg == null) {
            return 0.0F;
        }
        float sunset = DayCycleWindowUtil.factor(world.getDayTime(), cfg.violetSunsetTime);
        float dawn = DayCycleWindowUtil.factor(world.getDayTime(), cfg.violetSunriseTime);
        return Math.max(sunset, dawn);
    }

    /**
     * Fog counterpart of getEveningVioletBlend, using the separate violet fog windows.
     */
    private static float getEveningVioletFogBlend(ClientLevel world) {
        FogConfig cfg = Atmospherics.getConfig();
        if (cfg == null) {
            return 0.0F;
        }
        float sunset = DayCycleWindowUtil.factor(world.getDayTime(), cfg.violetFogSunsetTime);
        float dawn = DayCycleWindowUtil.factor(world.getDayTime(), cfg.violetFogSunriseTime);
        return Math.max(sunset, dawn);
    }

    /**
     * Eases toward the night window factor with a fixed 0.85 s time constant and the same
     * half-second cap; the first call after a level change returns the raw factor.
     */
    private static float getSmoothedNightBlend(ClientLevel world) {
        if (nightBlendWorld != world) {
            hasNightBlendSmooth = false;
            nightBlendWorld = world;
        }

        float target = getNightBlend(world);
        long now = System.nanoTime();
        if (!hasNightBlendSmooth) {
            nightBlendSmooth = target;
            nightBlendLastNanos = now;
            hasNightBlendSmooth = true;
            return target;
        }

        float dt = Math.max(0.0F, Math.min(0.5F, (now - nightBlendLastNanos) / 1_000_000_000.0F));
        nightBlendLastNanos = now;
        float alpha = expAlpha(dt, 0.85F);
        nightBlendSmooth = Mth.lerp(alpha, nightBlendSmooth, target);
        return nightBlendSmooth;
    }

    private static float getFogWeatherDarken(ClientLevel world) {
        return 0.0F;
    }

    private static float getSkyWeatherDarken(ClientLevel world) {
        return 0.0F;
    }

    /**
     * The larger of the rain and thunder levels, 0..1, with 0 for a null world.
     */
    private static float getWeatherBlend(ClientLevel world) {
        if (world == null) {
            return 0.0F;
        }

        float rain = Mth.clamp(world.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(world.getThunderLevel(1.0F), 0.0F, 1.0F);
        return Mth.clamp(Math.max(rain, thunder), 0.0F, 1.0F);
    }

    /**
     * Full exposure wherever sky is visible; otherwise smoothstep maps sky light between 2 and 12,
     * so light 7 gives 0.5, 2 or less gives 0, and 12 or more gives 1.
     */
    private static float getSurfaceFactor(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return 0.0F;
        }

        if (world.canSeeSky(pos)) {
            return 1.0F;
        }

        int sky = world.getBrightness(LightLayer.SKY, pos);
        return smoothstep(2.0F, 12.0F, sky);
    }

    /**
     * Eases surface exposure with a 0.45 s time constant so that walking into a cave fades the sky
     * tint rather than cutting it off.
     */
    private static float getSmoothedSurfaceFactor(ClientLevel world, BlockPos pos) {
        float target = getSurfaceFactor(world, pos);
        long now = System.nanoTime();
        if (!hasSurfaceSmooth) {
            surfaceSmooth = target;
            surfaceLastNanos = now;
            hasSurfaceSmooth = true;
            return target;
        }

        float dt = Math.max(0.0F, Math.min(0.5F, (now - surfaceLastNanos) / 1_000_000_000.0F));
        surfaceLastNanos = now;
        float alpha = expAlpha(dt, 0.45F);
        surfaceSmooth = Mth.lerp(alpha, surfaceSmooth, target);
        return surfaceSmooth;
    }

    /**
     * Hermite smoothstep 3t² - 2t³; when the edges are equal or reversed, it becomes a hard step
     * at edge0.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0.0F : 1.0F;
        }

        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - (2.0F * t));
    }

    // Frame-rate independent smoothing factor for an exponential approach with time constant tau.
    private static float expAlpha(float dtSeconds, float tauSeconds) {
        // A zero or negative tau snaps at once; dt 0.0167 with tau 0.45 gives about 0.036.
        return tauSeconds <= 0.0F ? 1.0F : (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Only these two cave biomes count, and a null id is not one of them.
     */
    private static boolean isNoTwilightFogBiome(String biomeId) {
        return biomeId == null
            ? false
            : biomeId.equals("minecraft:deep_dark") || biomeId.equals("minecraft:lush_caves");
    }

    /**
     * Rounds each 0..1 channel to a byte and clamps values outside that range; the alpha byte is
     * left zero.
     */
    private static int packRgb(float r, float g, float b) {
        int ir = Mth.clamp(Math.round(r * 255.0F), 0, 255);
        int ig = Mth.clamp(Math.round(g * 255.0F), 0, 255);
        int ib = Mth.clamp(Math.round(b * 255.0F), 0, 255);
        return (ir << 16) | (ig << 8) | ib;
    }

    /**
     * Multiplies alpha and all colour bytes by the factor clamped to 0..1; the unsigned shifts
     * keep a set top bit from spreading its sign into the extracted bytes.
     */
    private static int scalePackedColor(int color, float factor) {
        factor = Mth.clamp(factor, 0.0F, 1.0F);
        int a = (color >>> 24) & 0xFF;
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;

        a = Mth.clamp(Math.round(a * factor), 0, 255);
        r = Mth.clamp(Math.round(r * factor), 0, 255);
        g = Mth.clamp(Math.round(g * factor), 0, 255);
        b = Mth.clamp(Math.round(b * factor), 0, 255);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Keeps the top byte of the packed colour and takes the low 24 bits from rgb.
     */
    private static int replacePackedColorRgb(int packedColor, int rgb) {
        int a = packedColor & 0xFF000000;
        return a | (rgb & 0x00FFFFFF);
    }

    /**
     * Only the seeded flag and the level are cleared; the stale values are overwritten on the next
     * seed.
     */
    private static void resetFog() {
        hasFogSmooth = false;
        fogWorld = null;
    }

    /**
     * Also clears surface smoothing, which has no level check of its own.
     */
    private static void resetSky() {
        hasSkySmooth = false;
        hasSurfaceSmooth = false;
        skyWorld = null;
    }
}
