/*
 * Computes the fog, underwater fog, sky and twilight colours the client renders. It blends
 * per-biome configuration, time-of-day windows, weather and cave exposure into target values, then
 * eases the rendered values toward those targets over real time. Public getters take the world,
 * the camera position and the caller's original value, and they return that original whenever the
 * config, world, position or biome samples are missing. Each fog or sky getter resolves a fresh
 * target and moves static smoothed state toward it with an exponential step timed by
 * System.nanoTime; it snaps on the first sample, on a world change or on an instant-apply request.
 * The smoothed night blend is shared by the fog and sky paths, getSkyDomeColors and getSkyFogColor
 * read the last state without advancing it, and resetSmoothing clears every history so the next
 * call snaps.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.SkySettings;
import com.briletro.atmospherics.config.WeatherSettings;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * All state is static, so there is one smoothing history for the whole client, and every caller
 * reads and advances the same values.
 */
public final class AtmosphericEnvironmentVisuals {
    /**
     * The level the fog history belongs to. It is compared by identity, and a different level
     * drops the history so values from the old world never bleed into the new one.
     */
    private static ClientLevel fogWorld;
    /**
     * False until the first fog target is taken. While false, the next target is copied directly
     * instead of being eased toward.
     */
    private static boolean hasFogSmooth;
    private static float fogR;
    private static float fogG;
    private static float fogB;
    private static float fogStart;
    private static float fogEnd;
    /**
     * Timestamp of the last fog step, used to turn real elapsed time into a blend weight.
     */
    private static long fogLastNanos;

    /**
     * Underwater fog keeps its own level key, flag and timestamp so its history resets
     * independently of the surface fog.
     */
    private static ClientLevel underwaterFogWorld;
    private static boolean hasUnderwaterFogSmooth;
    private static float underwaterFogStart;
    private static float underwaterFogEnd;
    private static long underwaterFogLastNanos;

    /**
     * The sky history stores horizon colour in skyR/skyG/skyB and zenith colour in the skyZ
     * fields, matching the six-slot layout built by resolveSkyTarget.
     */
    private static ClientLevel skyWorld;
    private static boolean hasSkySmooth;
    private static float skyR;
    private static float skyG;
    private static float skyB;
    private static float skyZR;
    private static float skyZG;
    private static float skyZB;
    private static long skyLastNanos;

    /**
     * The surface factor history has no level key; it is cleared only through resetSky.
     */
    private static boolean hasSurfaceSmooth;
    private static float surfaceSmooth;
    private static long surfaceLastNanos;

    /**
     * The night blend history is keyed by level and read by both the fog and the sky targets.
     */
    private static ClientLevel nightBlendWorld;
    private static boolean hasNightBlendSmooth;
    private static float nightBlendSmooth;
    private static long nightBlendLastNanos;

    private AtmosphericEnvironmentVisuals() {
    }

    /**
     * Only the night blend is cleared explicitly here; the surface factor history is cleared
     * inside resetSky.
     */
    public static void resetSmoothing() {
        resetFog();
        resetUnderwaterFog();
        resetSky();
        hasNightBlendSmooth = false;
        nightBlendWorld = null;
    }

    /**
     * Each call runs a full smoothing step, so calling the colour, start and end getters in one
     * frame advances the state up to three times with a near-zero elapsed time.
     */
    public static Vector3fc getFogColor(ClientLevel world, Vec3 pos, Vector3fc original) {
        float[] smooth = getSmoothedFog(world, pos);
        if (smooth == null) {
            return original;
        }

        // A new vector is returned because the smoothed array is a fresh copy and the caller's
        // original must not be altered.
        return new Vector3f(smooth[0], smooth[1], smooth[2]);
    }

    /**
     * The packed result carries no alpha byte, because packRgb writes only the three colour
     * channels.
     */
    public static int getFogColor(ClientLevel world, Vec3 pos, int original) {
        float[] smooth = getSmoothedFog(world, pos);
        return smooth == null ? original : packRgb(smooth[0], smooth[1], smooth[2]);
    }

    public static float getFogStart(ClientLevel world, Vec3 pos, float original) {
        float[] smooth = getSmoothedFog(world, pos);
        return smooth == null ? original : smooth[3];
    }

    public static float getFogEnd(ClientLevel world, Vec3 pos, float original) {
        float[] smooth = getSmoothedFog(world, pos);
        return smooth == null ? original : smooth[4];
    }

    /**
     * Underwater distances come from getSmoothedUnderwaterFog, whose array holds start at index 0
     * and end at index 1.
     */
    public static float getUnderwaterFogStart(ClientLevel world, Vec3 pos, float original) {
        float[] smooth = getSmoothedUnderwaterFog(world, pos);
        return smooth == null ? original : smooth[0];
    }

    public static float getUnderwaterFogEnd(ClientLevel world, Vec3 pos, float original) {
        float[] smooth = getSmoothedUnderwaterFog(world, pos);
        return smooth == null ? original : smooth[1];
    }

    /**
     * The caller's colour is packed to an int so resolveSkyTarget can blend from it. Packing
     * rounds each channel to 0..255, so the original loses precision inside the target.
     */
    public static Vector3fc getSkyColor(ClientLevel world, Vec3 pos, Vector3fc original) {
        float[] smooth = getSmoothedSky(world, pos, packRgb(original.x(), original.y(), original.z()));
        if (smooth == null) {
            return original;
        }

        return new Vector3f(smooth[0], smooth[1], smooth[2]);
    }

    /**
     * Returns the last smoothed horizon and zenith colours without computing a new target. It
     * returns null until getSkyColor has produced at least one sample since the last reset.
     */
    public static float[] getSkyDomeColors() {
        if (!hasSkySmooth) {
            return null;
        }
        return new float[]{skyR, skyG, skyB, skyZR, skyZG, skyZB};
    }

    /**
     * Exposes the smoothed fog colour for sky drawing. It returns null when no fog sample exists,
     * and it does not advance the fog timer.
     */
    public static float[] getSkyFogColor() {
        if (!hasFogSmooth) {
            return null;
        }
        return new float[]{fogR, fogG, fogB};
    }

    /**
     * In the two no-twilight biomes the twilight colour is replaced by the smoothed fog colour.
     * toVector4 gives that replacement an alpha of 1, so the caller's original w is dropped in
     * those biomes.
     */
    public static Vector4fc getSunriseSunsetColor(ClientLevel world, Vec3 pos, Vector4fc original) {
        String biomeId = getBiomeId(world, pos);
        Vector4fc twilightColor = !isNoTwilightFogBiome(biomeId)
            ? original
            : toVector4(getFogColor(
                world,
                pos,
                new Vector3f(original.x(), original.y(), original.z())
            ));

        // Dimensions without a day cycle keep the twilight colour untouched by weather. A null
        // world is also returned here before any weather lookup.
        if (world == null || !hasDayCycle(world)) {
            return twilightColor;
        }

        float rain = Mth.clamp(world.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(world.getThunderLevel(1.0F), 0.0F, 1.0F);
        if (rain <= 0.0F && thunder <= 0.0F) {
            return twilightColor;
        }

        WeatherSettings weatherSettings = resolveWeatherSettings(world, pos);
        // The settings object is sanitized in place; it is the config instance or biome override
        // itself, not a copy.
        weatherSettings.sanitize();

        float tr = twilightColor.x();
        float tg = twilightColor.y();
        float tb = twilightColor.z();

        // Rain is blended first and thunder second, so thunder pulls from the already rain-tinted
        // colour. With rain 1 and thunder 0.5, each channel ends halfway between the rain colour
        // and the thunder colour.
        if (rain > 0.0F) {
            int rainSkyColor = weatherSettings.rainSkyColor & 0xFFFFFF;
            tr = Mth.lerp(rain, tr, ((rainSkyColor >> 16) & 0xFF) / 255.0F);
            tg = Mth.lerp(rain, tg, ((rainSkyColor >> 8) & 0xFF) / 255.0F);
            tb = Mth.lerp(rain, tb, (rainSkyColor & 0xFF) / 255.0F);
        }
        if (thunder > 0.0F) {
            int thunderSkyColor = weatherSettings.thunderSkyColor & 0xFFFFFF;
            tr = Mth.lerp(thunder, tr, ((thunderSkyColor >> 16) & 0xFF) / 255.0F);
            tg = Mth.lerp(thunder, tg, ((thunderSkyColor >> 8) & 0xFF) / 255.0F);
            tb = Mth.lerp(thunder, tb, (thunderSkyColor & 0xFF) / 255.0F);
        }

        // Alpha passes through unchanged while only RGB is tinted toward the weather sky colours.
        return new Vector4f(tr, tg, tb, twilightColor.w());
    }

    public static int getSunriseSunsetColor(ClientLevel world, Vec3 pos, int original) {
        // Biomes without twilight fog use the fog colour; weather fades the twilight colour out.
        String biomeId = getBiomeId(world, pos);
        // The packed overload of getFogColor drops alpha, so replacePackedColorRgb puts back the
        // original alpha byte around the fog RGB.
        int twilightColor = !isNoTwilightFogBiome(biomeId) ? original : replacePackedColorRgb(original, getFogColor(world, pos, original));
        if (world == null) {
            return twilightColor;
        }

        // The strongest of rain and thunder decides the fade. For example, rain 0.3 with thunder
        // 0.6 gives 0.6, so the colour is scaled by 0.4.
        float weatherBlend = getWeatherBlend(world);

        if (weatherBlend <= 0.0F) {
            return twilightColor;
        }

        // Unlike the vector overload, this fades toward black instead of toward weather colours,
        // and the alpha byte is scaled together with RGB.
        return scalePackedColor(twilightColor, 1.0F - weatherBlend);
    }

    /**
     * Returns {r, g, b, start, end}, or null to tell the caller to keep its original values. Every
     * null path resets the history so the next valid sample snaps instead of easing from a stale
     * value.
     */
    private static float[] getSmoothedFog(ClientLevel world, Vec3 pos) {
        if (world == null || pos == null) {
            resetFog();
            return null;
        }

        // A new level keeps fogWorld set after the reset, so following calls in the same level
        // ease normally.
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

        // The first sample copies the target directly and returns it, so no easing happens from
        // uninitialised zeros.
        long now = System.nanoTime();
        if (!hasFogSmooth) {
            fogR = target[0];
            fogG = target[1];
            fogB = target[2];
            fogStart = target[3];
            fogEnd = target[4];
            fogLastNanos = now;
            hasFogSmooth = true;
            return new float[]{fogR, fogG, fogB, fogStart, fogEnd};
        }

        // An instant-apply request for the current biome or for "weather" snaps to the target but
        // keeps the history, so easing resumes on the next call.
        if (AtmosphericsClient.shouldInstantApplyFor(biomeId)
            || AtmosphericsClient.shouldInstantApplyFor("weather")) {
            fogR = target[0];
            fogG = target[1];
            fogB = target[2];
            fogStart = target[3];
            fogEnd = target[4];
            fogLastNanos = now;
            return new float[]{fogR, fogG, fogB, fogStart, fogEnd};
        }

        // Elapsed seconds are capped at 0.5 so a pause or a long frame cannot jump most of the way
        // at once; a clock running backwards is floored to 0.
        float dt = Math.max(0.0F, Math.min(0.5F, (now - fogLastNanos) / 1_000_000_000.0F));
        fogLastNanos = now;

        FogConfig cfg = AtmosphericsClient.getConfig();
        // Colour and distance ease at separate rates. Each tau is clamped to 0.05..2 seconds, and
        // 2 seconds is used when no config is loaded.
        float colorTau = cfg == null ? 2.0F : Mth.clamp(cfg.transitionColorTau, 0.05F, 2.0F);
        float distTau = cfg == null ? 2.0F : Mth.clamp(cfg.transitionDistanceTau, 0.05F, 2.0F);

        // Example: dt 0.1 s with tau 2 s gives alpha 1 − e^−0.05 ≈ 0.049, so each channel moves
        // about 5% of the remaining gap in that step.
        float colorAlpha = expAlpha(dt, colorTau);
        float distAlpha = expAlpha(dt, distTau);

        fogR = Mth.lerp(colorAlpha, fogR, target[0]);
        fogG = Mth.lerp(colorAlpha, fogG, target[1]);
        fogB = Mth.lerp(colorAlpha, fogB, target[2]);
        fogStart = Mth.lerp(distAlpha, fogStart, target[3]);
        fogEnd = Mth.lerp(distAlpha, fogEnd, target[4]);

        return new float[]{fogR, fogG, fogB, fogStart, fogEnd};
    }

    /**
     * Returns {start, end} for underwater fog, or null to keep the caller's values. This path has
     * no instant-apply check, so it always eases after the first sample.
     */
    private static float[] getSmoothedUnderwaterFog(ClientLevel world, Vec3 pos) {
        if (world == null || pos == null) {
            resetUnderwaterFog();
            return null;
        }

        if (underwaterFogWorld != world) {
            resetUnderwaterFog();
            underwaterFogWorld = world;
        }

        FogConfig cfg = AtmosphericsClient.getConfig();
        // A missing or disabled config resets the history here, because this method resolves its
        // target inline instead of through a separate resolver.
        if (cfg == null || !cfg.masterEnabled || cfg.biomes == null) {
            resetUnderwaterFog();
            return null;
        }

        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            resetUnderwaterFog();
            return null;
        }

        // Density is clamped to 0.1..5, and both distances are divided by it. Example: a blended
        // density of 2 turns a start of -8 into -4 and an end of 96 into 48.
        float density = Mth.clamp(BiomeBlendUtil.blendFloat(samples, s -> s.underwaterFogDensity, 1.0F), 0.1F, 5.0F);
        float targetStart = BiomeBlendUtil.blendFloat(samples, s -> s.underwaterFogStartDistance, -8.0F) / density;
        // The end is kept at least one block past the start, so a high density or a bad config
        // cannot give a zero or inverted fog range.
        float targetEnd = Math.max(
            targetStart + 1.0F,
            BiomeBlendUtil.blendFloat(samples, s -> s.underwaterFogEndDistance, 96.0F) / density
        );

        long now = System.nanoTime();
        if (!hasUnderwaterFogSmooth) {
            underwaterFogStart = targetStart;
            underwaterFogEnd = targetEnd;
            underwaterFogLastNanos = now;
            hasUnderwaterFogSmooth = true;
        } else {
            float dt = Math.max(0.0F, Math.min(0.5F, (now - underwaterFogLastNanos) / 1_000_000_000.0F));
            underwaterFogLastNanos = now;
            // Underwater fog eases with the distance tau only, clamped to 0.05..2 seconds.
            float tau = Mth.clamp(cfg.transitionDistanceTau, 0.05F, 2.0F);
            float alpha = expAlpha(dt, tau);
            underwaterFogStart = Mth.lerp(alpha, underwaterFogStart, targetStart);
            underwaterFogEnd = Mth.lerp(alpha, underwaterFogEnd, targetEnd);
        }

        return new float[]{underwaterFogStart, underwaterFogEnd};
    }

    /**
     * Builds the unsmoothed fog target {r, g, b, start, end} in layers. Base biome fog is scaled
     * by the time window, then blended toward night fog, weather distances, a global override,
     * weather colours, darkening and the evening violet tint. Each later layer works on the result
     * of the earlier ones.
     */
    private static float[] resolveFogTarget(ClientLevel world, Vec3 pos) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (world == null || pos == null || cfg == null || cfg.biomes == null || !cfg.masterEnabled) {
            return null;
        }

        String biomeId = getBiomeId(world, pos);
        boolean noTwilightFog = isNoTwilightFogBiome(biomeId);

        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            return null;
        }

        // Every blended value has a fallback that BiomeBlendUtil receives for use when samples do
        // not supply it.
        int fogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x96C8FA);
        float intensity = BiomeBlendUtil.blendFloat(samples, s -> s.intensity, 1.0F);
        float startDistance = BiomeBlendUtil.blendFloat(samples, s -> s.startDistance, 2.0F);
        float endDistance = BiomeBlendUtil.blendFloat(samples, s -> s.endDistance, 150.0F);
        float fogDensity = BiomeBlendUtil.blendFloat(samples, s -> s.fogDensity, 1.0F);

        float[] dayTarget = fromFogValues(fogColor, intensity, startDistance, endDistance, fogDensity);
        // The fog-time window factor fades biome fog distances in from a near-clear pair. Example:
        // factor 0.25 with a start of 10 gives lerp(0.25, 768, 10) = 578.5.
        float dayFogFactor = DayCycleWindowUtil.factor(
            world,
            world.getOverworldClockTime(),
            cfg.fogTime
        );
        if (dayFogFactor < 1.0F) {
            float noFogStart = 192.0F * 4.0F;
            float noFogEnd = 256.0F * 4.0F;
            dayTarget[3] = Mth.lerp(dayFogFactor, noFogStart, dayTarget[3]);
            dayTarget[4] = Mth.lerp(dayFogFactor, noFogEnd, dayTarget[4]);
        }

        // The night blend is applied to a copy, so dayTarget keeps the pure daytime values.
        float[] target = dayTarget.clone();
        // In the two no-twilight biomes night is a hard switch at the window's midpoint (0 or 1).
        // Elsewhere it is the smoothed, twilight-damped blend.
        float nightBlend = noTwilightFog
            ? (DayCycleWindowUtil.factor(world, world.getOverworldClockTime(), cfg.nightFogTime) > 0.5F ? 1.0F : 0.0F)
            : getSmoothedNightBlend(world);
        int nightFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightFogColor, 0x3A4D66);
        // Night density is clamped to 0.2..5 before dividing the night distances, and the night
        // end is kept at least one block past the night start.
        float nightDensity = Mth.clamp(BiomeBlendUtil.blendFloat(samples, s -> s.nightFogDensity, 1.0F), 0.2F, 5.0F);
        float nightStart = BiomeBlendUtil.blendFloat(samples, s -> s.nightStartDistance, 2.0F) / nightDensity;
        float nightEnd = Math.max(
            nightStart + 1.0F,
            BiomeBlendUtil.blendFloat(samples, s -> s.nightEndDistance, 120.0F) / nightDensity
        );

        // Each channel moves from the daytime value toward the night fog channel by nightBlend; at
        // 1 the night colour replaces the day colour entirely.
        target[0] = Mth.lerp(nightBlend, target[0], ((nightFogColor >> 16) & 0xFF) / 255.0F);
        target[1] = Mth.lerp(nightBlend, target[1], ((nightFogColor >> 8) & 0xFF) / 255.0F);
        target[2] = Mth.lerp(nightBlend, target[2], (nightFogColor & 0xFF) / 255.0F);
        target[3] = Mth.lerp(nightBlend, target[3], nightStart);
        target[4] = Mth.lerp(nightBlend, target[4], nightEnd);

        float rain = Mth.clamp(world.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(world.getThunderLevel(1.0F), 0.0F, 1.0F);
        WeatherSettings weatherSettings = resolveWeatherSettings(world, pos);
        boolean weatherActive = rain > 0.0F || thunder > 0.0F;
        if (weatherActive) {
            float weatherStart = target[3];
            float weatherEnd = target[4];
            // Weather distances are divided by the biome's daytime fog density, clamped to 0.2..5,
            // not by the night density.
            float weatherDensity = Mth.clamp(fogDensity, 0.2F, 5.0F);

            // Thunder is blended after rain, so with both active the thunder distances win in
            // proportion to the thunder level.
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
            // The weather end is forced at least one block past the weather start.
            target[4] = Math.max(weatherStart + 1.0F, weatherEnd);
        }

        // A global fog override replaces every earlier distance, weather included. Colours are
        // still tinted by the weather blocks that follow.
        if (cfg.globalFogEnabled) {
            target[3] = cfg.globalFogStartDistance;
            target[4] = Math.max(target[3] + 1.0F, cfg.globalFogEndDistance);
        }

        // The weather colour tint runs after the distance override, so it applies even while
        // global fog is enabled.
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

        float weatherDark = getFogWeatherDarken(world);
        if (rain > 0.0F || thunder > 0.0F) {
            // During weather the colour is darkened in proportion to how far into night it is.
            // Example: nightBlend 0.5 with darkening 0.6 keeps 70% of each channel.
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

        // The surface factor here is read unsmoothed, unlike the sky path. It is 1 under open sky
        // and drops toward 0 underground.
        float caveSurfaceFactor = getSurfaceFactor(world, BlockPos.containing(pos));
        // Violet fog is suppressed by weather and by being underground. Example: window 0.5,
        // weather 0.2 and surface 1 give 0.4, which the 1.35 boost below raises to 0.54.
        float violetFogBlend = getEveningVioletFogBlend(world)
            * (1.0F - getWeatherBlend(world))
            * caveSurfaceFactor;

        if (violetFogBlend > 0.0F) {
            violetFogBlend = Mth.clamp(violetFogBlend * 1.35F, 0.0F, 1.0F);

            int violetFogColor = cfg.violetFogColor & 0xFFFFFF;
            float violetFogR = ((violetFogColor >> 16) & 0xFF) / 255.0F;
            float violetFogG = ((violetFogColor >> 8) & 0xFF) / 255.0F;
            float violetFogB = (violetFogColor & 0xFF) / 255.0F;

            target[0] = Mth.lerp(violetFogBlend, target[0], violetFogR);
            target[1] = Mth.lerp(violetFogBlend, target[1], violetFogG);
            target[2] = Mth.lerp(violetFogBlend, target[2], violetFogB);
        }
        // A final guard keeps the fog range at least one block wide after every layer has been
        // applied.
        if (target[4] < target[3] + 1.0F) {
            target[4] = target[3] + 1.0F;
        }

        return target;
    }

    /**
     * Returns {horizon r, g, b, zenith r, g, b}, or null to keep the caller's colour. It follows
     * the same reset, snap and ease pattern as getSmoothedFog, with "sky" as the instant-apply
     * key.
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
            skyZR = target[3];
            skyZG = target[4];
            skyZB = target[5];
            skyLastNanos = now;
            hasSkySmooth = true;
            return new float[]{skyR, skyG, skyB, skyZR, skyZG, skyZB};
        }

        if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            skyR = target[0];
            skyG = target[1];
            skyB = target[2];
            skyZR = target[3];
            skyZG = target[4];
            skyZB = target[5];
            skyLastNanos = now;
            return new float[]{skyR, skyG, skyB, skyZR, skyZG, skyZB};
        }

        float dt = Math.max(0.0F, Math.min(0.5F, (now - skyLastNanos) / 1_000_000_000.0F));
        skyLastNanos = now;

        FogConfig cfg = AtmosphericsClient.getConfig();
        // The preset multiplier can stretch the sky fade well beyond the fog fade. Example: tau 2
        // with a multiplier of 3 gives 6 seconds, and the result is clamped to 0.05..12.
        float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
        float colorTau = cfg == null ? 2.0F : Mth.clamp(cfg.transitionColorTau, 0.05F, 2.0F);
        colorTau *= blendBoost;
        colorTau = Mth.clamp(colorTau, 0.05F, 12.0F);
        float alpha = expAlpha(dt, colorTau);

        // All six channels share one alpha, so horizon and zenith reach their targets together.
        skyR = Mth.lerp(alpha, skyR, target[0]);
        skyG = Mth.lerp(alpha, skyG, target[1]);
        skyB = Mth.lerp(alpha, skyB, target[2]);
        skyZR = Mth.lerp(alpha, skyZR, target[3]);
        skyZG = Mth.lerp(alpha, skyZG, target[4]);
        skyZB = Mth.lerp(alpha, skyZB, target[5]);

        return new float[]{skyR, skyG, skyB, skyZR, skyZG, skyZB};
    }

    /**
     * Builds the unsmoothed sky target from the caller's colour and the blended biome sky, fog,
     * night and weather colours. It returns null when sky settings are absent or disabled, or when
     * no biome samples are found.
     */
    private static float[] resolveSkyTarget(ClientLevel world, Vec3 pos, int original) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.sky == null) {
            return null;
        }
        SkySettings sky = cfg.sky;
        // sanitize mutates the shared sky settings before any of their fields are read.
        sky.sanitize();
        if (!sky.enabled) {
            return null;
        }

        float originalR = ((original >> 16) & 0xFF) / 255.0F;
        float originalG = ((original >> 8) & 0xFF) / 255.0F;
        float originalB = (original & 0xFF) / 255.0F;

        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            return null;
        }

        int fogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x96C8FA);
        int horizonColor = BiomeBlendUtil.blendRgb(samples, s -> s.skyColor, 0x96C8FA);
        // A zenith colour of 0 is treated as unset, and the biome's horizon sky colour is used in
        // its place.
        int zenithColor = BiomeBlendUtil.blendRgb(samples, s -> s.skyZenithColor != 0 ? s.skyZenithColor : s.skyColor, 0x96C8FA);
        float fogIntensity = Mth.clamp(BiomeBlendUtil.blendFloat(samples, s -> s.intensity, 1.0F), 0.0F, 3.0F);

        // Fog channels are multiplied by intensity (clamped to 0..3) and then capped at 1.
        // Example: a channel of 200 with intensity 1.5 gives 1.18, which becomes 1.0.
        float fogR = Mth.clamp(((fogColor >> 16) & 0xFF) / 255.0F * fogIntensity, 0.0F, 1.0F);
        float fogG = Mth.clamp(((fogColor >> 8) & 0xFF) / 255.0F * fogIntensity, 0.0F, 1.0F);
        float fogB = Mth.clamp((fogColor & 0xFF) / 255.0F * fogIntensity, 0.0F, 1.0F);

        // The sky uses the smoothed surface factor, so entering or leaving caves fades the tint
        // over about half a second instead of switching at once.
        float surfaceFactor = getSmoothedSurfaceFactor(world, BlockPos.containing(pos));

        float tint = Mth.clamp(sky.tintStrength * surfaceFactor, 0.0F, 1.0F);
        // Fog blend strength is configured on a 0..1000 scale; 250 becomes 0.25 here.
        float skyFogBlend = Mth.clamp(sky.fogBlendStrength / 1000.0F, 0.0F, 1.0F);
        float horizonScale = Mth.clamp(sky.fogBlendHorizon, 0.0F, 3.0F);
        float skyZen = Mth.clamp(sky.skyZenith, 0.0F, 50.0F);

        float hzR = ((horizonColor >> 16) & 0xFF) / 255.0F;
        float hzG = ((horizonColor >> 8) & 0xFF) / 255.0F;
        float hzB = (horizonColor & 0xFF) / 255.0F;
        float znR = ((zenithColor >> 16) & 0xFF) / 255.0F;
        float znG = ((zenithColor >> 8) & 0xFF) / 255.0F;
        float znB = (zenithColor & 0xFF) / 255.0F;

        float eveningVioletRaw = getEveningVioletBlend(world);
        int violetColor = cfg.violetSkyColor & 0xFFFFFF;
        float violetR = ((violetColor >> 16) & 0xFF) / 255.0F;
        float violetG = ((violetColor >> 8) & 0xFF) / 255.0F;
        float violetB = (violetColor & 0xFF) / 255.0F;

        float nightStrength = Mth.clamp(sky.nightDarkening, 0.0F, 1.0F);
        float nightBlend = getSmoothedNightBlend(world);
        float weatherDark = getSkyWeatherDarken(world);
        WeatherSettings weatherSettings = resolveWeatherSettings(world, pos);
        float rain = Mth.clamp(world.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(world.getThunderLevel(1.0F), 0.0F, 1.0F);
        int nightSkyColor = BiomeBlendUtil.blendRgb(
            samples,
            s -> s.nightSkyColor,
            cfg.nightSkyColor
        );
        float nightTargetR = ((nightSkyColor >> 16) & 0xFF) / 255.0F;
        float nightTargetG = ((nightSkyColor >> 8) & 0xFF) / 255.0F;
        float nightTargetB = (nightSkyColor & 0xFF) / 255.0F;
        // The sky-time window factor is applied last in each pass, and decides how much of the
        // computed colour replaces the caller's colour.
        float skyFactor = DayCycleWindowUtil.factor(
            world,
            world.getOverworldClockTime(),
            cfg.skyTime
        );

        // Pass 0 computes the horizon colour, pass 1 the zenith colour.
        float[] out = new float[6];
        for (int pass = 0; pass < 2; pass++) {
            boolean zen = pass == 1;
            // The horizon pass uses 30% of the zenith weight, so it leans less toward the zenith
            // colour than the zenith pass does.
            float baseWeight = zen ? skyZen : skyZen * 0.3F;
            float targetR = Mth.lerp(baseWeight, hzR, znR);
            float targetG = Mth.lerp(baseWeight, hzG, znG);
            float targetB = Mth.lerp(baseWeight, hzB, znB);

            // The tint strength is scaled by the surface factor, so underground the caller's
            // colour dominates.
            float r = Mth.lerp(tint, originalR, targetR);
            float g = Mth.lerp(tint, originalG, targetG);
            float b = Mth.lerp(tint, originalB, targetB);

            float fogFalloff = zen ? (1.0F - 0.85F * skyZen) : 1.0F;
            float hazeStrength = Mth.lerp(skyFogBlend, 0.0F, 0.68F) * surfaceFactor;
            hazeStrength = Mth.clamp(hazeStrength * horizonScale * fogFalloff, 0.0F, 1.0F);
            float horizonFog = zen ? 0.0F : (Mth.clamp(sky.skyHorizon * 0.18F * surfaceFactor, 0.0F, 0.55F));
            // Haze and horizon fog combine as independent blends. Example: haze 0.4 with horizon
            // fog 0.5 gives 1 − 0.6 × 0.5 = 0.7.
            float fogBlendTotal = 1.0F - (1.0F - hazeStrength) * (1.0F - horizonFog);
            r = Mth.lerp(fogBlendTotal, r, fogR);
            g = Mth.lerp(fogBlendTotal, g, fogG);
            b = Mth.lerp(fogBlendTotal, b, fogB);

            // A small lift toward a slightly brightened, blue-leaning target. It is at most 0.08
            // at the horizon and 0.04 at the zenith, and shrinks as fog blend rises.
            float brightnessLift = (zen ? 0.5F : 1.0F)
                * 0.08F
                * surfaceFactor
                * (1.0F - skyFogBlend * 0.5F);
            r = Mth.lerp(brightnessLift, r, Math.min(1.0F, targetR + 0.10F));
            g = Mth.lerp(brightnessLift, g, Math.min(1.0F, targetG + 0.08F));
            b = Mth.lerp(brightnessLift, b, Math.min(1.0F, targetB + 0.12F));

            float fogLuma = fogR * 0.299F + fogG * 0.587F + fogB * 0.114F;
            float desaturate = (zen ? 0.4F : 1.0F) * (0.025F + skyFogBlend * 0.05F) * surfaceFactor;
            // Desaturation pulls toward a grey at the fog luma, with 20% of the fog colour mixed
            // back in. It is weaker at the zenith (×0.4).
            r = Mth.lerp(desaturate, r, Mth.lerp(0.2F, fogLuma, fogR));
            g = Mth.lerp(desaturate, g, Mth.lerp(0.2F, fogLuma, fogG));
            b = Mth.lerp(desaturate, b, Mth.lerp(0.2F, fogLuma, fogB));

            float eveningViolet = 0.0F;
            if (eveningVioletRaw > 0.0F) {
                // The violet weight is kept in eveningViolet because the night step below uses it
                // to resist darkening during twilight.
                eveningViolet = Mth.clamp(eveningVioletRaw * 1.35F, 0.0F, 1.0F);
                r = Mth.lerp(eveningViolet, r, violetR);
                g = Mth.lerp(eveningViolet, g, violetG);
                b = Mth.lerp(eveningViolet, b, violetB);
            }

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

            // Without a night sky the colour is scaled toward black. With a night sky it is
            // blended toward the biome night colour, and the twilight resistance below weakens
            // that blend.
            if (!sky.renderNightSky) {
                float keep = (1.0F - nightBlend) * (1.0F - weatherDark);
                r *= keep;
                g *= keep;
                b *= keep;
            } else {
                // Full violet lowers the night strength to 38%. Example: nightBlend 1,
                // nightDarkening 0.8 and violet 1 give a night blend of 0.304.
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
                // The night floor stops the sky from reaching pure black and keeps extra blue.
                // Example: skyFogBlend 0.5, surface 1 and full night give a base floor of 0.012, a
                // tint floor of 0.0066 and an added 0.0042 on blue.
                float nightFloorBlend = Mth.clamp(nightBlend * nightStrength, 0.0F, 1.0F);
                if (nightFloorBlend > 0.0F) {
                    float baseFloor = (0.006F + 0.012F * skyFogBlend) * surfaceFactor * nightFloorBlend;
                    float tintFloor = baseFloor * 0.55F;
                    r = Math.max(r, targetR * tintFloor);
                    g = Math.max(g, targetG * tintFloor);
                    b = Math.max(b, targetB * tintFloor + baseFloor * 0.35F);
                }
            }
            // A skyFactor of 0 returns the caller's colour unchanged; 1 uses the fully computed
            // colour.
            r = Mth.lerp(skyFactor, originalR, r);
            g = Mth.lerp(skyFactor, originalG, g);
            b = Mth.lerp(skyFactor, originalB, b);

            // Pass 0 writes indices 0..2 and pass 1 writes indices 3..5, each clamped to 0..1.
            int base = pass * 3;
            out[base] = Mth.clamp(r, 0.0F, 1.0F);
            out[base + 1] = Mth.clamp(g, 0.0F, 1.0F);
            out[base + 2] = Mth.clamp(b, 0.0F, 1.0F);
        }
        return out;
    }

    /**
     * Converts blended biome fog into {r, g, b, start, end}. Intensity is clamped to 0..3 and
     * density to 0.2..5. Example: start 2, end 150 and density 2 give start 1 and end 75.
     */
    private static float[] fromFogValues(int fogColor, float intensity, float startDistance, float endDistance, float fogDensity) {
        float i = Mth.clamp(intensity, 0.0F, 3.0F);
        float r = Mth.clamp(((fogColor >> 16) & 0xFF) / 255.0F * i, 0.0F, 1.0F);
        float g = Mth.clamp(((fogColor >> 8) & 0xFF) / 255.0F * i, 0.0F, 1.0F);
        float b = Mth.clamp((fogColor & 0xFF) / 255.0F * i, 0.0F, 1.0F);

        float density = Mth.clamp(fogDensity, 0.2F, 5.0F);
        float start = startDistance / density;
        float end = Math.max(start + 1.0F, endDistance / density);

        return new float[]{r, g, b, start, end};
    }

    private static String getBiomeId(ClientLevel world, Vec3 pos) {
        if (world == null || pos == null) {
            return null;
        }
        return BiomeBlendUtil.getBiomeId(world, pos);
    }

    /**
     * Night strength is the night window factor reduced by whichever twilight window is stronger.
     * Example: night 1 with twilight 0.4 gives 0.6. Dimensions without a day cycle return 0.
     */
    private static float getNightBlend(ClientLevel world) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || !hasDayCycle(world)) {
            return 0.0F;
        }
        // The clock time is converted to config ticks first, because this uses the overload of
        // factor that takes ticks and a window instead of the world.
        long dayTime = DayCycleUtil.toConfigTicks(world, world.getOverworldClockTime());
        float nightBlend = DayCycleWindowUtil.factor(dayTime, cfg.nightFogTime);
        float twilightTimeFactor = Math.max(
            DayCycleWindowUtil.factor(dayTime, cfg.twilightSunsetTime),
            DayCycleWindowUtil.factor(dayTime, cfg.twilightSunriseTime)
        );
        return nightBlend * (1.0F - twilightTimeFactor);
    }

    private static float getNightBlendNoTwilight(ClientLevel world) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0.0F;
        }
        return DayCycleWindowUtil.factor(world, world.getOverworldClockTime(), cfg.nightFogTime) > 0.5F ? 1.0F : 0.0F;
    }

    private static float getEveningVioletBlend(ClientLevel world) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || !hasDayCycle(world)) {
            return 0.0F;
        }
        float sunset = DayCycleWindowUtil.factor(
            world,
            world.getOverworldClockTime(),
            cfg.violetSunsetTime
        );
        float dawn = DayCycleWindowUtil.factor(
            world,
            world.getOverworldClockTime(),
            cfg.violetSunriseTime
        );
        // Sunset and sunrise windows are combined by maximum, so overlapping windows do not add
        // beyond either one.
        return Math.max(sunset, dawn);
    }

    private static float getEveningVioletFogBlend(ClientLevel world) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || !hasDayCycle(world)) {
            return 0.0F;
        }
        float sunset = DayCycleWindowUtil.factor(
            world,
            world.getOverworldClockTime(),
            cfg.violetFogSunsetTime
        );
        float dawn = DayCycleWindowUtil.factor(
            world,
            world.getOverworldClockTime(),
            cfg.violetFogSunriseTime
        );
        return Math.max(sunset, dawn);
    }

    /**
     * The night blend has a fixed 0.85-second time constant. Both resolveFogTarget and
     * resolveSkyTarget call this, so each of those calls advances the same timer.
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
     * Weather strength is the larger of rain and thunder, clamped to 0..1. A null world counts as
     * clear.
     */
    private static float getWeatherBlend(ClientLevel world) {
        if (world == null) {
            return 0.0F;
        }
        return Mth.clamp(Math.max(world.getRainLevel(1.0F), world.getThunderLevel(1.0F)), 0.0F, 1.0F);
    }

    /**
     * A biome's weather override takes precedence over the global weather settings. Both are
     * sanitized in place and returned as the config's own objects, so callers share them. A new
     * default instance is returned when neither exists.
     */
    public static WeatherSettings resolveWeatherSettings(ClientLevel world, Vec3 pos) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return new WeatherSettings();
        }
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
     * Returns 1 when VoxyCompat reports the sky visible. Otherwise it maps sky light from 2..12
     * onto 0..1 with smoothstep. Example: sky light 7 gives 0.5, and sky light 9 gives 0.784.
     */
    private static float getSurfaceFactor(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return 0.0F;
        }

        if (VoxyCompat.isSkyVisible(world, pos)) {
            return 1.0F;
        }

        int sky = world.getBrightness(LightLayer.SKY, pos);
        return smoothstep(2.0F, 12.0F, sky);
    }

    /**
     * The first call snaps to the target. After that it eases with a 0.45-second time constant,
     * capped by the same 0.5-second step limit as the other histories.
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

    private static float smoothstep(float edge0, float edge1, float x) {
        // Equal or reversed edges turn the curve into a hard step at edge0, instead of dividing by
        // zero.
        if (edge1 <= edge0) {
            return x < edge0 ? 0.0F : 1.0F;
        }
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The result is the fraction of the gap closed in dtSeconds by an exponential approach, and it
     * is independent of frame rate. Zero or a negative tau means an instant snap (1).
     */
    private static float expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0F) {
            return 1.0F;
        }
        return (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * A null world counts as having a day cycle; only the End and the Nether are excluded.
     */
    private static boolean hasDayCycle(ClientLevel world) {
        if (world == null) {
            return true;
        }
        return world.dimension() != Level.END && world.dimension() != Level.NETHER;
    }

    /**
     * Only these two cave biomes use hard night switching and fog-coloured twilight. A null id
     * matches neither.
     */
    private static boolean isNoTwilightFogBiome(String biomeId) {
        if (biomeId == null) {
            return false;
        }
        return biomeId.equals("minecraft:deep_dark") || biomeId.equals("minecraft:lush_caves");
    }

    /**
     * Channels are rounded and clamped, so 0.5 packs to 128 and 1.2 to 255. The top byte is always
     * 0.
     */
    private static int packRgb(float r, float g, float b) {
        int ir = Mth.clamp(Math.round(r * 255.0F), 0, 255);
        int ig = Mth.clamp(Math.round(g * 255.0F), 0, 255);
        int ib = Mth.clamp(Math.round(b * 255.0F), 0, 255);
        return (ir << 16) | (ig << 8) | ib;
    }

    /**
     * Alpha is scaled together with the colour channels. Example: factor 0.5 turns channels 255,
     * 128, 64, 200 into 128, 64, 32, 100.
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
     * Keeps only the top alpha byte of the first argument and takes the low 24 bits from the
     * second.
     */
    private static int replacePackedColorRgb(int packedColor, int rgb) {
        int a = packedColor & 0xFF000000;
        return a | (rgb & 0x00FFFFFF);
    }

    private static Vector4f toVector4(Vector3fc v) {
        return new Vector4f(v.x(), v.y(), v.z(), 1.0F);
    }

    private static void resetFog() {
        hasFogSmooth = false;
        fogWorld = null;
    }

    private static void resetUnderwaterFog() {
        hasUnderwaterFogSmooth = false;
        underwaterFogWorld = null;
    }

    /**
     * Zenith fields are zeroed because getSkyDomeColors exposes them. Clearing the surface flag
     * makes the next sky target snap to the current cave state.
     */
    private static void resetSky() {
        hasSkySmooth = false;
        hasSurfaceSmooth = false;
        skyWorld = null;
        skyZR = 0.0F;
        skyZG = 0.0F;
        skyZB = 0.0F;
    }

}
