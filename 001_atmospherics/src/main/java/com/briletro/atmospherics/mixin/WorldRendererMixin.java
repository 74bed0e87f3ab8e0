/*
 * Extends class_761.method_62215 at three points: at its start it moves the sky color in the
 * class_12076 state toward a smoothed, biome-blended night color; right after its
 * class_9975.method_62306 call it draws a two-band ring of horizon haze; and at its end it draws
 * seeded comets in two passes. Each hook reads AtmosphericsClient's FogConfig on every call and
 * sanitizes the section it uses. Haze and night-sky smoothing keep their state in static fields
 * tied to one world and reset when the world changes or the effect turns off. Comets keep no
 * per-comet objects: slot, event index and a sub-tick clock fully determine each one, so both
 * passes rebuild identical geometry.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.CometSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.HazeSettings;
import com.briletro.atmospherics.config.WeatherSettings;
import com.briletro.atmospherics.mixin.accessor.SkyRenderStateAccessor;
import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;
import com.briletro.atmospherics.util.BiomeBlendUtil;
import com.briletro.atmospherics.util.DayCycleWindowUtil;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.class_12076;
import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_9801;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class WorldRendererMixin {
    /**
     * Each haze band is split into this many quads around the ring; two bands give 128 quads per
     * call.
     */
    private static final int AMBIENTFOG_HAZE_SEGMENTS = 64;
    /**
     * Upper bound for comets.maxConcurrent, which renderCometLayer clamps to 1..24 before looping
     * over slots.
     */
    private static final int AMBIENTFOG_MAX_COMET_SLOTS = 24;
    /**
     * Comet heads start at a unit direction scaled by this distance, so every start point lies 96
     * units from the origin of the drawing space.
     */
    private static final float AMBIENTFOG_COMET_RADIUS = 96.0f;

    /**
     * Smoothed haze state, valid only while hasHazeSmooth is true and hazeWorld matches the
     * current world. Colors are 0..1 floats; hazeBottomY holds the bottom height minus the
     * player's Y, while the middle and top hold configured heights plus hazeYOffset.
     */
    private static class_638 ambientfog$hazeWorld;
    private static boolean ambientfog$hasHazeSmooth;
    private static float ambientfog$hazeR;
    private static float ambientfog$hazeG;
    private static float ambientfog$hazeB;
    private static float ambientfog$hazeStrength;
    private static float ambientfog$hazeBottomY;
    private static float ambientfog$hazeMiddleY;
    private static float ambientfog$hazeTopY;
    private static float ambientfog$hazeRadius;
    /**
     * System.nanoTime of the last haze update, used to compute the elapsed seconds for exponential
     * smoothing.
     */
    private static long ambientfog$hazeLastNanos;
    /**
     * Smoothed night-sky state, stored as 0..255 float channels and cleared by resetNightSky
     * whenever inputs are missing or the world changes.
     */
    private static class_638 ambientfog$nightSkyWorld;
    private static String ambientfog$nightSkyBiomeId;
    private static boolean ambientfog$hasNightSkySmooth;
    private static float ambientfog$nightSkyR;
    private static float ambientfog$nightSkyG;
    private static float ambientfog$nightSkyB;
    private static long ambientfog$nightSkyLastNanos;
    /**
     * Set while weather was seen on the previous comet call, so the first clear call can start a
     * fresh three-second hold-off.
     */
    private static boolean ambientfog$cometWeatherWasActive;
    private static long ambientfog$cometWeatherSuppressUntilNanos;
    /**
     * Long.MIN_VALUE marks the tick clock as unstarted; subTickProgress initializes it on first
     * use.
     */
    private static long ambientfog$lastCometWorldTick = Long.MIN_VALUE;
    private static long ambientfog$lastCometTickNano;
    /**
     * Starts at 50,000,000 ns, that is 50 ms per tick or 20 ticks per second, and is refined from
     * observed tick spacing.
     */
    private static double ambientfog$estimatedCometTickNanos = 50_000_000.0D;

    /**
     * Runs at the head of method_62215, before anything is drawn, so changing the color through
     * SkyRenderStateAccessor affects the sky drawn afterwards. Only the RGB bytes change; the top
     * alpha byte of the original color is kept. Nothing changes outside the night window, because
     * getNightFactor is zero before day time 14000.
     */
    @Inject(method = "method_62215(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/class_12076;Lnet/minecraft/class_9975;)V", at = @At("HEAD"))
    private static void ambientfog$applyNightSkyColor(GpuBufferSlice fogBuffer, class_12076 skyState, class_9975 skyRendering, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        class_310 client = class_310.method_1551();
        if (cfg == null || cfg.sky == null || client == null || client.field_1687 == null || skyState == null) return;
        // Sanitizing first means enabled and renderNightSky are read from already normalized
        // settings.
        cfg.sky.sanitize();
        if (!cfg.sky.enabled || !cfg.sky.renderNightSky) return;

        // Java's remainder keeps the sign of the dividend, so a negative time such as -1000 gives
        // -1000 and is shifted to 23000.
        long dayTime = client.field_1687.method_8532() % 24000L;
        if (dayTime < 0) {
            dayTime += 24000L;
        }
        float nightFactor = ambientfog$getNightFactor(dayTime);
        // Returning here leaves daytime and dusk sky colors untouched and skips the biome sampling
        // below.
        if (nightFactor <= 0.0f) return;

        SkyRenderStateAccessor accessor = (SkyRenderStateAccessor) skyState;
        int originalColor = accessor.ambientfog$getSkyColor();
        // Masking off the top byte keeps channel extraction independent of the alpha value.
        int originalRgb = originalColor & 0x00FFFFFF;
        if (client.field_1724 == null) return;
        int nightRgb = ambientfog$getSmoothedNightSkyColor(cfg, client.field_1687, new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321()));

        // Each channel is blended from the original value toward the night value by nightFactor,
        // rounded and clamped to 0..255; at day time 15000 the factor is 0.5, so each channel
        // lands about halfway between the two colors.
        int r = class_3532.method_15340(Math.round(class_3532.method_48781(nightFactor, (originalRgb >> 16) & 0xFF, (nightRgb >> 16) & 0xFF)), 0, 255);
        int g = class_3532.method_15340(Math.round(class_3532.method_48781(nightFactor, (originalRgb >> 8) & 0xFF, (nightRgb >> 8) & 0xFF)), 0, 255);
        int b = class_3532.method_15340(Math.round(class_3532.method_48781(nightFactor, originalRgb & 0xFF, nightRgb & 0xFF)), 0, 255);
        // Reassembles the packed color with the original alpha byte and the new channels.
        accessor.ambientfog$setSkyColor((originalColor & 0xFF000000) | (r << 16) | (g << 8) | b);
    }

    /**
     * Runs right after method_62306 is called inside method_62215, so the haze ring follows
     * whatever that call draws. Every early exit calls resetHaze, so the next call that does draw
     * snaps straight to its target instead of fading from stale values. Color is layered in a
     * fixed order: day/night blend, rain, thunder, night darkening in weather, violet tint, then
     * twilight overlay; later steps act on the result of earlier ones.
     */
    @Inject(method = "method_62215(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/class_12076;Lnet/minecraft/class_9975;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_9975;method_62306(Lnet/minecraft/class_4587;FI)V",
                    shift = At.Shift.AFTER))
    private static void ambientfog$renderHorizonHazeLayer(GpuBufferSlice fogBuffer, class_12076 skyState, class_9975 skyRendering, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        class_310 client = class_310.method_1551();
        if (cfg == null || cfg.sky == null || client == null || client.field_1687 == null || client.field_1724 == null) {
            ambientfog$resetHaze();
            return;
        }
        cfg.sky.sanitize();
        // fogBlendHorizon both switches haze off at zero and scales its strength below, divided by
        // 4.
        if (cfg.sky.fogBlendHorizon <= 0.0f) {
            ambientfog$resetHaze();
            return;
        }
        // The global haze section acts only as an on/off switch here; the parameters used below
        // come from the biome's own haze settings.
        if (cfg.haze == null) cfg.haze = new HazeSettings();
        cfg.haze.sanitize();
        if (!cfg.haze.enabled) {
            ambientfog$resetHaze();
            return;
        }

        // Smoothed values from another world are discarded so a new world does not fade in from
        // old colors.
        if (ambientfog$hazeWorld != client.field_1687) {
            ambientfog$resetHaze();
            ambientfog$hazeWorld = client.field_1687;
        }
        float rain = class_3532.method_15363(client.field_1687.method_8430(1.0f), 0.0f, 1.0f);
        float thunder = class_3532.method_15363(client.field_1687.method_8478(1.0f), 0.0f, 1.0f);
        // Weather settings supply the rain and thunder haze colors and the night darkening amount
        // for the player's position.
        WeatherSettings weatherSettings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                client.field_1687,
                new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321())
        );

        long dayTime = client.field_1687.method_8532() % 24000L;
        if (dayTime < 0) dayTime += 24000L;
        // The biome id falls back to "minecraft:plains" when the biome has no key; it is used only
        // to ask whether smoothing should snap for that biome.
        String biomeId = client.field_1687.method_23753(class_2338.method_49637(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321()))
                .method_40230()
                .map(key -> key.method_29177().toString())
                .orElse("minecraft:plains");
        BiomeFogSettings biome = ambientfog$getCurrentBiomeSettings(cfg, client.field_1687, class_2338.method_49637(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321()));

        // A missing biome entry or haze section disables the ring and clears smoothing.
        if (biome == null || biome.haze == null) {
            ambientfog$resetHaze();
            return;
        }

        biome.sanitize();
        HazeSettings haze = biome.haze;
        if (!haze.enabled) {
            ambientfog$resetHaze();
            return;
        }

        int hazeColor = haze.color;
        int hazeNightColor = haze.nightColor;
        // hazeDayFactor scales the day strength, and hazeNightBlend picks how far every parameter
        // moves toward its night value.
        float hazeDayFactor = DayCycleWindowUtil.factor(dayTime, cfg.hazeTime);
        float hazeNightBlend = DayCycleWindowUtil.factor(dayTime, cfg.nightHazeTime);
        float twilightTimeFactor = ambientfog$getTwilightTimeFactor(cfg, dayTime);
        // Twilight holds back the night blend: with a night blend of 1 and a twilight factor of
        // 0.4 the effective blend is 0.6.
        float effectiveNightHazeBlend = hazeNightBlend * (1.0f - twilightTimeFactor);
        // Day strength is scaled by the day window before blending toward nightStrength; with
        // effective blend 0.6, strength 0.5, day factor 1 and night strength 0.2 the result is 0.5
        // + 0.6 × (0.2 − 0.5) = 0.32.
        float blendedStrength = class_3532.method_16439(effectiveNightHazeBlend, haze.strength * hazeDayFactor, haze.nightStrength);
        float blendedBottomY = class_3532.method_16439(effectiveNightHazeBlend, haze.bottomY, haze.nightBottomY);
        float blendedMiddleY = class_3532.method_16439(effectiveNightHazeBlend, haze.middleY, haze.nightMiddleY);
        float blendedTopY = class_3532.method_16439(effectiveNightHazeBlend, haze.topY, haze.nightTopY);
        float blendedRadius = class_3532.method_16439(effectiveNightHazeBlend, haze.radius, haze.nightRadius);
        // Final strength is clamped to 0..1; for example fogBlendHorizon 2 and blended strength
        // 0.8 give 0.5 × 0.8 = 0.4.
        float targetStrength = class_3532.method_15363((cfg.sky.fogBlendHorizon / 4.0f) * blendedStrength, 0.0f, 1.0f);

        // Channels are unpacked from 0xRRGGBB into 0..1 floats so all blending happens in one
        // range.
        float dayR = (float) ((hazeColor >> 16) & 0xFF) / 255.0f;
        float dayG = (float) ((hazeColor >> 8) & 0xFF) / 255.0f;
        float dayB = (float) (hazeColor & 0xFF) / 255.0f;
        float nightR = (float) ((hazeNightColor >> 16) & 0xFF) / 255.0f;
        float nightG = (float) ((hazeNightColor >> 8) & 0xFF) / 255.0f;
        float nightB = (float) (hazeNightColor & 0xFF) / 255.0f;
        float targetR = class_3532.method_16439(effectiveNightHazeBlend, dayR, nightR);
        float targetG = class_3532.method_16439(effectiveNightHazeBlend, dayG, nightG);
        float targetB = class_3532.method_16439(effectiveNightHazeBlend, dayB, nightB);
        // Rain pulls the color toward the rain haze color by the rain level; thunder runs
        // afterwards, so at full thunder its color replaces the rain result.
        if (rain > 0.0f) {
            int rainHazeColor = weatherSettings.rainHazeColor & 0x00FFFFFF;
            float rainR = ((rainHazeColor >> 16) & 0xFF) / 255.0f;
            float rainG = ((rainHazeColor >> 8) & 0xFF) / 255.0f;
            float rainB = (rainHazeColor & 0xFF) / 255.0f;
            targetR = class_3532.method_16439(rain, targetR, rainR);
            targetG = class_3532.method_16439(rain, targetG, rainG);
            targetB = class_3532.method_16439(rain, targetB, rainB);
        }
        if (thunder > 0.0f) {
            int thunderHazeColor = weatherSettings.thunderHazeColor & 0x00FFFFFF;
            float thunderR = ((thunderHazeColor >> 16) & 0xFF) / 255.0f;
            float thunderG = ((thunderHazeColor >> 8) & 0xFF) / 255.0f;
            float thunderB = (thunderHazeColor & 0xFF) / 255.0f;
            targetR = class_3532.method_16439(thunder, targetR, thunderR);
            targetG = class_3532.method_16439(thunder, targetG, thunderG);
            targetB = class_3532.method_16439(thunder, targetB, thunderB);
        }
        // In weather at night every channel is scaled down: effective night blend 0.5 and
        // darkening 0.6 give 0.3, so channels keep 70% of their value.
        if (rain > 0.0f || thunder > 0.0f) {
            float weatherNightDark = effectiveNightHazeBlend * weatherSettings.hazeNightColorDarkening;
            if (weatherNightDark > 0.0f) {
                float keep = 1.0f - weatherNightDark;
                targetR *= keep;
                targetG *= keep;
                targetB *= keep;
            }
        }
        // The stronger of rain and thunder decides how much the violet and twilight tints are
        // suppressed; at full weather both vanish.
        float weatherBlend = class_3532.method_15363(Math.max(rain, thunder), 0.0f, 1.0f);
        float violetHazeTint = ambientfog$getVioletHazeTimeFactor(cfg, dayTime) * (1.0f - weatherBlend);
        if (violetHazeTint > 0.0f) {
            int violetHazeColor = ambientfog$getVioletHazeColor();
            float violetR = ((violetHazeColor >> 16) & 0xFF) / 255.0f;
            float violetG = ((violetHazeColor >> 8) & 0xFF) / 255.0f;
            float violetB = (violetHazeColor & 0xFF) / 255.0f;
            targetR = class_3532.method_16439(violetHazeTint, targetR, violetR);
            targetG = class_3532.method_16439(violetHazeTint, targetG, violetG);
            targetB = class_3532.method_16439(violetHazeTint, targetB, violetB);
        }
        // The twilight tint depends on look direction, so it changes as the player turns toward or
        // away from the sun's side of the sky.
        float twilightTint = ambientfog$getTwilightLookTint(client, cfg, dayTime) * (1.0f - weatherBlend);
        if (twilightTint > 0.0f) {
            // The tint is amplified by 1.85, added onto the color, and then the hue is pulled
            // toward the twilight color by up to 0.85; a tint of 0.4 gives overlay 0.74 and a hue
            // pull of about 0.63.
            float overlay = class_3532.method_15363(twilightTint * 1.85f, 0.0f, 1.0f);
            int twilightColor = ambientfog$getTwilightHazeColor();
            float twilightR = ((twilightColor >> 16) & 0xFF) / 255.0f;
            float twilightG = ((twilightColor >> 8) & 0xFF) / 255.0f;
            float twilightB = (twilightColor & 0xFF) / 255.0f;
            targetR = ambientfog$overlayAdd(targetR, twilightR, overlay);
            targetG = ambientfog$overlayAdd(targetG, twilightG, overlay);
            targetB = ambientfog$overlayAdd(targetB, twilightB, overlay);
            float huePull = class_3532.method_15363(overlay * 0.85f, 0.0f, 0.85f);
            targetR = class_3532.method_16439(huePull, targetR, twilightR);
            targetG = class_3532.method_16439(huePull, targetG, twilightG);
            targetB = class_3532.method_16439(huePull, targetB, twilightB);
        }
        // hazeYOffset moves all three heights, and only the bottom is also made relative to the
        // player's Y before smoothing.
        float yOffset = cfg.hazeYOffset;
        float targetBottomRelativeY = blendedBottomY + yOffset - (float) client.field_1724.method_23318();
        blendedMiddleY += yOffset;
        blendedTopY += yOffset;
        // Passing twilightTint > 0.01 lets color smoothing use a shorter time constant while
        // twilight is visible, so the tint follows head turns quickly.
        float[] smooth = ambientfog$getSmoothedHaze(cfg, biomeId, targetR, targetG, targetB, targetStrength, targetBottomRelativeY, blendedMiddleY, blendedTopY, blendedRadius, twilightTint > 0.01f);

        // The returned array is indexed as r, g, b, strength, bottom, middle, top, radius, in the
        // order getSmoothedHaze builds it.
        int hazeRed = class_3532.method_15340(Math.round(smooth[0] * 255.0f), 0, 255);
        int hazeGreen = class_3532.method_15340(Math.round(smooth[1] * 255.0f), 0, 255);
        int hazeBlue = class_3532.method_15340(Math.round(smooth[2] * 255.0f), 0, 255);
        // The lower edge is capped at 180, but the smoothed strength stays within 0..1, so it
        // peaks at 135; strength 0.4 gives 54 at the bottom and 102 at the middle.
        int lowAlpha = class_3532.method_15340((int) (135.0f * smooth[3]), 0, 180);
        int midAlpha = class_3532.method_15340((int) (255.0f * smooth[3]), 0, 255);
        // The upper band fades to fully transparent at its top edge, so the haze has no hard upper
        // border.
        int topAlpha = 0;

        class_289 tessellator = class_289.method_1348();
        // Each appended vertex gets a position followed by an RGBA color, four vertices per quad.
        class_287 buffer = tessellator.method_60827(VertexFormat.class_5596.field_27382, class_290.field_1576);
        // Two bands share the middle height and middle alpha so they meet without a seam: bottom
        // to middle, then middle to top.
        ambientfog$appendRingBand(buffer, smooth[4], lowAlpha, smooth[5], midAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        ambientfog$appendRingBand(buffer, smooth[5], midAlpha, smooth[6], topAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);

        class_9801 builtBuffer = null;
        // The built buffer is closed in the finally block even if drawing throws; a null result
        // skips drawing.
        try {
            builtBuffer = buffer.method_60794();
            if (builtBuffer != null) {
                class_12249.method_76023().method_60895(builtBuffer);
            }
        } finally {
            if (builtBuffer != null) {
                builtBuffer.close();
            }
        }
    }

    /**
     * Runs at the tail of method_62215, after the sky is drawn. The first pass collects tails and
     * cores into one buffer and counts visible comets; the glow pass runs only when that count is
     * above zero and recomputes the same comets, because each comet depends only on time, slot and
     * settings.
     */
    @Inject(method = "method_62215(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/class_12076;Lnet/minecraft/class_9975;)V", at = @At("TAIL"))
    private static void ambientfog$renderCometLayer(GpuBufferSlice fogBuffer, class_12076 skyState, class_9975 skyRendering, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null) return;

        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return;
        }
        // A missing comet section is replaced with defaults and kept in the config, so later calls
        // reuse it.
        if (cfg.comets == null) {
            cfg.comets = new CometSettings();
        }
        cfg.comets.sanitize();
        CometSettings comets = cfg.comets;
        if (!comets.enabled) return;

        long dayTime = client.field_1687.method_8532() % 24000L;
        if (dayTime < 0L) dayTime += 24000L;
        float night = ambientfog$getNightFactor(dayTime);
        // Comets are only considered during the night window, from day time 14000 up to 24000.
        if (night <= 0.001f) return;
        float rain = class_3532.method_15363(client.field_1687.method_8430(1.0f), 0.0f, 1.0f);
        float thunder = class_3532.method_15363(client.field_1687.method_8478(1.0f), 0.0f, 1.0f);
        long nowNanos = System.nanoTime();
        boolean weatherActive = client.field_1687.method_8419() || client.field_1687.method_8546() || rain > 0.0f || thunder > 0.0f;
        // Comets stay hidden during weather and for a few seconds after it clears.
        if (weatherActive) {
            ambientfog$cometWeatherWasActive = true;
            // Every call during weather pushes the hold-off to at least three seconds from now;
            // Math.max keeps a later deadline already set.
            ambientfog$cometWeatherSuppressUntilNanos = Math.max(ambientfog$cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
            return;
        }
        // On the first clear call after weather the deadline is pushed three seconds past that
        // moment, so the hold-off counts from when the weather ended.
        if (ambientfog$cometWeatherWasActive) {
            ambientfog$cometWeatherWasActive = false;
            ambientfog$cometWeatherSuppressUntilNanos = Math.max(ambientfog$cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
        }
        if (nowNanos < ambientfog$cometWeatherSuppressUntilNanos) {
            return;
        }

        float visibility = class_3532.method_15363(night, 0.0f, 1.0f);
        if (visibility <= 0.01f) return;
        // Adding the sub-tick fraction gives a continuous time, so heads move between ticks
        // instead of stepping once per tick.
        long cometWorldTick = client.field_1687.method_75260();
        double worldTime = (double) cometWorldTick + ambientfog$subTickProgress(cometWorldTick);
        class_287 buffer = class_289.method_1348().method_60827(VertexFormat.class_5596.field_27382, class_290.field_1576);
        // A maxConcurrent of 0 still gives one slot, and 50 gives 24.
        int slotCount = class_3532.method_15340(comets.maxConcurrent, 1, AMBIENTFOG_MAX_COMET_SLOTS);
        int drawn = 0;
        for (int i = 0; i < slotCount; i++) {
            // With glowBuffer null this pass appends only tails and cores and returns 1 per
            // visible comet.
            drawn += ambientfog$appendComet(buffer, null, worldTime, i, visibility, comets);
        }
        class_9801 builtBuffer = null;
        class_9801 glowBuiltBuffer = null;
        try {
            builtBuffer = buffer.method_60794();
            if (builtBuffer != null) {
                class_12249.method_76023().method_60895(builtBuffer);
            }

            // The glow pass ignores return values because the count was already taken in the first
            // pass.
            if (drawn > 0) {
                class_287 glowBuffer = class_289.method_1348().method_60827(VertexFormat.class_5596.field_27382, class_290.field_1576);
                for (int i = 0; i < slotCount; i++) {
                    ambientfog$appendComet(null, glowBuffer, worldTime, i, visibility, comets);
                }
                glowBuiltBuffer = glowBuffer.method_60794();
                if (glowBuiltBuffer != null) {
                    class_12249.method_76023().method_60895(glowBuiltBuffer);
                }
            }
        } finally {
            if (builtBuffer != null) {
                builtBuffer.close();
            }
            if (glowBuiltBuffer != null) {
                glowBuiltBuffer.close();
            }
        }
    }

    /**
     * Looks up settings by exact biome id, then the "minecraft:plains" entry; if neither exists it
     * inserts a default BiomeFogSettings under the biome id, changing cfg.biomes. Returns null
     * only when an argument or the biome map is null.
     */
    private static BiomeFogSettings ambientfog$getCurrentBiomeSettings(FogConfig cfg, class_638 world, class_2338 pos) {
        if (cfg == null || cfg.biomes == null || world == null || pos == null) return null;
        String biomeId = world.method_23753(pos)
                .method_40230()
                .map(key -> key.method_29177().toString())
                .orElse("minecraft:plains");
        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (settings != null) return settings;

        settings = cfg.biomes.get("minecraft:plains");
        if (settings != null) return settings;
        return cfg.biomes.computeIfAbsent(biomeId, key -> new BiomeFogSettings());
    }

    /**
     * Returns the current smoothed haze as r, g, b, strength, bottom, middle, top, radius. The
     * first call after a reset, or any call where instant apply is requested for the biome or for
     * "sky", copies the targets unchanged; otherwise each value approaches its target
     * exponentially, colors with one time constant and strength, heights and radius with another.
     */
    private static float[] ambientfog$getSmoothedHaze(FogConfig cfg, String biomeId, float targetR, float targetG, float targetB, float targetStrength, float targetBottomY, float targetMiddleY, float targetTopY, float targetRadius, boolean fastTwilightColor) {
        long now = System.nanoTime();
        if (!ambientfog$hasHazeSmooth) {
            ambientfog$hazeR = targetR;
            ambientfog$hazeG = targetG;
            ambientfog$hazeB = targetB;
            ambientfog$hazeStrength = targetStrength;
            ambientfog$hazeBottomY = targetBottomY;
            ambientfog$hazeMiddleY = targetMiddleY;
            ambientfog$hazeTopY = targetTopY;
            ambientfog$hazeRadius = targetRadius;
            ambientfog$hazeLastNanos = now;
            ambientfog$hasHazeSmooth = true;
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            ambientfog$hazeR = targetR;
            ambientfog$hazeG = targetG;
            ambientfog$hazeB = targetB;
            ambientfog$hazeStrength = targetStrength;
            ambientfog$hazeBottomY = targetBottomY;
            ambientfog$hazeMiddleY = targetMiddleY;
            ambientfog$hazeTopY = targetTopY;
            ambientfog$hazeRadius = targetRadius;
            ambientfog$hazeLastNanos = now;
        } else {
            // Elapsed time is capped at 0.5 s, so after a stall one call moves at most 1 −
            // e^(−0.5/tau) of the way.
            float dt = Math.max(0.0f, Math.min(0.5f, (now - ambientfog$hazeLastNanos) / 1_000_000_000.0f));
            ambientfog$hazeLastNanos = now;
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            // Configured time constants are clamped to 0.05..2 s, multiplied by the preset blend
            // multiplier, then clamped again to 0.05..12 s.
            float colorTau = cfg == null ? 2.0f : class_3532.method_15363(cfg.transitionColorTau, 0.05f, 2.0f);
            colorTau *= blendBoost;
            float distTau = cfg == null ? 2.0f : class_3532.method_15363(cfg.transitionDistanceTau, 0.05f, 2.0f);
            distTau *= blendBoost;
            distTau = class_3532.method_15363(distTau, 0.05f, 12.0f);
            colorTau = class_3532.method_15363(colorTau, 0.05f, 12.0f);

            // With tau 1 s and a 16 ms step, alpha is about 0.016 per call.
            float colorAlpha = ambientfog$expAlpha(dt, colorTau);
            // The twilight path uses 28% of the color time constant, at least 0.12 s; with tau 1 s
            // that is 0.28 s and alpha about 0.056 per 16 ms, and the larger alpha wins.
            if (fastTwilightColor) {
                float twilightAlpha = ambientfog$expAlpha(dt, Math.max(0.12f, colorTau * 0.28f));
                colorAlpha = Math.max(colorAlpha, twilightAlpha);
            }
            float distAlpha = ambientfog$expAlpha(dt, distTau);

            ambientfog$hazeR = class_3532.method_16439(colorAlpha, ambientfog$hazeR, targetR);
            ambientfog$hazeG = class_3532.method_16439(colorAlpha, ambientfog$hazeG, targetG);
            ambientfog$hazeB = class_3532.method_16439(colorAlpha, ambientfog$hazeB, targetB);
            ambientfog$hazeStrength = class_3532.method_16439(distAlpha, ambientfog$hazeStrength, targetStrength);
            ambientfog$hazeBottomY = class_3532.method_16439(distAlpha, ambientfog$hazeBottomY, targetBottomY);
            ambientfog$hazeMiddleY = class_3532.method_16439(distAlpha, ambientfog$hazeMiddleY, targetMiddleY);
            ambientfog$hazeTopY = class_3532.method_16439(distAlpha, ambientfog$hazeTopY, targetTopY);
            ambientfog$hazeRadius = class_3532.method_16439(distAlpha, ambientfog$hazeRadius, targetRadius);
        }

        return new float[]{ambientfog$hazeR, ambientfog$hazeG, ambientfog$hazeB, ambientfog$hazeStrength, ambientfog$hazeBottomY, ambientfog$hazeMiddleY, ambientfog$hazeTopY, ambientfog$hazeRadius};
    }

    /**
     * Returns how strongly the twilight tint should show, from 0 to 0.85: the twilight time window
     * times how much the player looks along the sun direction and toward the horizon.
     */
    private static float ambientfog$getTwilightLookTint(class_310 client, FogConfig cfg, long dayTime) {
        if (client == null || client.field_1687 == null || client.field_1724 == null) return 0.0f;

        float twilightTime = ambientfog$getTwilightTimeFactor(cfg, dayTime);
        if (twilightTime <= 0.0f) return 0.0f;

        class_243 look = client.field_1724.method_5828(1.0f).method_1029();
        // Sun direction rotates once per 24000 ticks in one vertical plane: at time 0 the vector
        // is (1, 0, 0), at 6000 it is (0, 1, 0), and at 12000 it is (−1, 0, 0).
        float yaw = (dayTime / 24000.0f) * ((float) Math.PI * 2.0f) - ((float) Math.PI / 2.0f);
        class_243 sunDir = new class_243(-class_3532.method_15374(yaw), class_3532.method_15362(yaw), 0.0D).method_1029();

        // Looking away from the sun gives a negative alignment, which is floored at 0.
        float towardSun = (float) Math.max(0.0D, look.method_1026(sunDir));
        // The horizon weight is 1 for a level view and 0 for looking straight up or down.
        float horizon = class_3532.method_15363(1.0f - Math.abs((float) look.field_1351), 0.0f, 1.0f);
        float directional = towardSun * horizon;

        // Looking level straight at the sun during full twilight gives 1 × 1 × 0.85 = 0.85.
        return class_3532.method_15363(twilightTime * directional * 0.85f, 0.0f, 1.0f);
    }

    /**
     * Takes the stronger of the sunset and sunrise windows, so one value covers both ends of the
     * day.
     */
    private static float ambientfog$getTwilightTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) return 0.0f;
        float sunset = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * Same max-of-two-windows rule as twilight, using the violet haze windows.
     */
    private static float ambientfog$getVioletHazeTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) return 0.0f;
        float sunset = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunriseTime);
        return Math.max(sunset, sunrise);
    }

    private static boolean ambientfog$isNight(long dayTime) {
        return dayTime >= 13000L && dayTime < 23000L;
    }

    /**
     * Ramps up smoothly over 14000..16000, is full through 22000, and ramps down smoothly over
     * 22000..24000. At 15000 it is 0.5.
     */
    private static float ambientfog$getNightFactor(long dayTime) {
        if (dayTime < 14000L) return 0.0f;
        if (dayTime < 16000L) return ambientfog$smoothstep(14000.0f, 16000.0f, dayTime);
        if (dayTime <= 22000L) return 1.0f;
        // Callers pass day times already reduced to 0..23999, so this branch covers 22001..23999;
        // at 23000 the factor is 0.5.
        return 1.0f - ambientfog$smoothstep(22000.0f, 24000.0f, dayTime);
    }

    /**
     * Clamps the position between the edges to 0..1 and applies 3t² − 2t³; t = 0.25 gives 0.15625.
     * Each shown caller passes edge1 greater than edge0, so the division has a nonzero divisor.
     */
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        float t = class_3532.method_15363((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Builds one slot's comet for the current time and returns 1 if it is visible, otherwise 0.
     * Time is cut into cycles; each cycle's seed decides whether a comet appears and fixes its
     * start, size, tail and color. A null buffer skips tail and core, and a null glowBuffer skips
     * the glow, which lets one routine serve both passes.
     */
    private static int ambientfog$appendComet(
            class_287 buffer,
            class_287 glowBuffer,
            double worldTime,
            int slot,
            float visibility,
            CometSettings comets
    ) {
        float spawnRate = class_3532.method_15363(comets.spawnRate, 0.3f, 3.0f);
        float speedScale = class_3532.method_15363(comets.speed, 0.25f, 3.0f);
        float sizeScale = class_3532.method_15363(comets.size, 0.35f, 2.2f);
        float tailScale = class_3532.method_15363(comets.tailLength, 0.5f, 3.0f);
        float brightnessScale = class_3532.method_15363(comets.brightness, 0.2f, 1.0f);
        // Slots are offset by 47 ticks so their cycles start at different moments.
        double timeline = worldTime + slot * 47.0D;
        // Cycle length in ticks is 300 divided by the spawn rate, at least 72; rate 1 gives 300,
        // rate 3 gives 100, rate 0.3 gives 1000.
        int cycle = Math.max(72, Math.round(300.0f / spawnRate));
        long eventIndex = (long) Math.floor(timeline / (double) cycle);
        // Mixing event index and slot gives each cycle of each slot its own seed, so results
        // repeat for the same time and differ between cycles.
        long cycleSeed = ambientfog$mix64((eventIndex * 0x9E3779B97F4A7C15L) + (slot * 0xD1B54A32D192ED03L));
        // Active length ranges 54..80 ticks from the seed.
        int activeTicks = Math.max(24, Math.round(54.0f + ambientfog$rand01(cycleSeed ^ 0x1F123BB5CAFE77L) * 26.0f));
        int fadeOutTicks = 10;
        // Visible length is active plus 10 fade ticks, at least 28 and leaving a gap at the end of
        // the cycle; a 300-tick cycle allows at most 300 − 36 = 264.
        int maxVisible = cycle - Math.max(8, Math.round(cycle * 0.12f));
        int visibleTicks = class_3532.method_15340(activeTicks + fadeOutTicks, 28, maxVisible);
        double phase = timeline - ((double) eventIndex * (double) cycle);
        // Floating-point rounding can leave the phase just outside 0..cycle; this folds it back
        // into range.
        if (phase < 0.0 || phase >= cycle) {
            phase = ((phase % cycle) + cycle) % cycle;
        }
        if (phase >= visibleTicks) return 0;
        // Spawn chance is 0.35 + 0.2 × rate, kept within 0.35..0.95; rate 1 gives 0.55, so about
        // half the cycles stay empty.
        float spawnChance = class_3532.method_15363(0.35f + spawnRate * 0.2f, 0.35f, 0.95f);
        if (ambientfog$rand01(cycleSeed ^ 0x6A09E667F3BCC909L) > spawnChance) return 0;

        // Life runs 0..1 over the visible ticks; at phase 40 of 81 visible ticks it is 0.5.
        float life = (float) (phase / Math.max(1.0D, visibleTicks - 1.0D));
        life = class_3532.method_15363(life, 0.0f, 1.0f);
        float movementLife = life;
        // lifeStep sets the spacing of the two samples used to measure direction; 80 visible ticks
        // give 1/128.
        float lifeStep = 1.0f / Math.max(20.0f, visibleTicks * 1.6f);

        // Start point comes from a seeded azimuth of −170..170° and elevation of 24..78°, placed
        // on the 96-unit sphere.
        float azimuthDeg = ambientfog$randRange(cycleSeed ^ 0xBADC0FFEE0DDF00DL, -170.0f, 170.0f);
        float elevationDeg = ambientfog$randRange(cycleSeed ^ 0xC001D00D55AA77L, 24.0f, 78.0f);
        float baseTravelDistance = ambientfog$randRange(cycleSeed ^ 0xF00DFACE44332211L, 120.0f, 180.0f);
        float flightAngleDeg = class_3532.method_15363(comets.flightAngle, -180.0f, 180.0f);
        class_243 startDir = ambientfog$dirFromSpherical(azimuthDeg, elevationDeg);
        class_243 startHead = startDir.method_1021(AMBIENTFOG_COMET_RADIUS);
        class_243 motion = ambientfog$cometFlightMotion(flightAngleDeg);
        // Travel distance is how far the head moves over the whole life, scaled by speed; a higher
        // speed covers more distance in the same number of ticks.
        float travelDistance = ambientfog$cometTravelDistanceToHorizon(startHead, motion, baseTravelDistance) * speedScale;

        // Heads move in a straight line from the start point along motion.
        class_243 head = startHead.method_1019(motion.method_1021(travelDistance * movementLife));
        class_243 headDir = head.method_1029();
        float lifeA = Math.max(0.0f, movementLife - lifeStep);
        float lifeB = Math.min(1.0f, movementLife + lifeStep);
        class_243 dirA = startHead.method_1019(motion.method_1021(travelDistance * lifeA));
        class_243 dirB = startHead.method_1019(motion.method_1021(travelDistance * lifeB));
        // Direction is taken from positions just before and after the current life; if they
        // coincide, the analytic motion is kept.
        class_243 sampledMotion = dirB.method_1020(dirA).method_1029();
        if (sampledMotion.method_1027() >= 1.0E-5D) {
            motion = sampledMotion;
        }

        // side is perpendicular to both motion and the head direction and sets tail and core
        // width; when those two are parallel it falls back to a horizontal perpendicular of the
        // head direction, then to a fixed axis.
        class_243 side = motion.method_1036(headDir).method_1029();
        if (side.method_1027() < 1.0E-5D) {
            side = new class_243(headDir.field_1350, 0.0D, -headDir.field_1352).method_1029();
            if (side.method_1027() < 1.0E-5D) {
                side = new class_243(1.0D, 0.0D, 0.0D);
            }
        }

        // Color mode 3 is resolved once per cycle from the seed, so one comet keeps one palette
        // for its whole life.
        int cometColorMode = ambientfog$resolveCometColorMode(comets.colorPreset, cycleSeed);
        int[] headColor = ambientfog$getCometColorAt(cometColorMode, 0.0f);
        int headR = headColor[0];
        int headG = headColor[1];
        int headB = headColor[2];

        // Brightness fades in over the first 16% of life and out over the last 6%.
        float appear = ambientfog$smoothstep(0.0f, 0.16f, life);
        float disappear = 1.0f - ambientfog$smoothstep(0.94f, 1.0f, life);
        float lifeEnvelope = class_3532.method_15363(appear * disappear, 0.0f, 1.0f);
        // With visibility 1, full envelope and brightness 0.8, alpha is 0.96; the 1.2 boost lets
        // lower brightness settings still reach full opacity.
        float alpha = class_3532.method_15363(visibility * lifeEnvelope * 1.2f * brightnessScale, 0.0f, 1.0f);
        // The head shrinks from full size to 35% over the last 12% of life.
        float sizeEnvelope = class_3532.method_16439(ambientfog$smoothstep(0.88f, 1.0f, life), 1.0f, 0.35f);
        float tailLength = ambientfog$randRange(cycleSeed ^ 0x9988776655443322L, 8.0f, 16.0f) * tailScale;
        float headWidth = ambientfog$randRange(cycleSeed ^ 0x1234432112344321L, 0.18f, 0.34f) * sizeScale * sizeEnvelope;
        float glowWidth = headWidth * 2.1f;
        // The tail grows over life 0.02..0.30 and shrinks to nothing over 0.88..1, and its tip is
        // erased progressively as tailFadeToCoreProgress rises with life.
        float tailAppearProgress = ambientfog$smoothstep(0.02f, 0.30f, life);
        float tailEndShrink = 1.0f - ambientfog$smoothstep(0.88f, 1.0f, life);
        float tailFadeToCoreProgress = ambientfog$smoothstep(0.0f, 1.0f, life);
        float effectiveTailLength = tailLength * tailAppearProgress * tailEndShrink;

        // Tails shorter than 0.06 units are skipped. The first tail is the narrow core streak, up
        // to 255 alpha at the head and at most 40 at the end; the second is 2.1 times wider, up to
        // 170 alpha, fading to 0.
        if (buffer != null && effectiveTailLength > 0.06f) {
            ambientfog$appendCometTail(buffer, head, motion, side, effectiveTailLength, headWidth, headWidth * 0.18f, cometColorMode, class_3532.method_15340((int) (alpha * 255.0f), 0, 255), class_3532.method_15340((int) (alpha * 22.0f), 0, 40), tailFadeToCoreProgress);
            ambientfog$appendCometTail(buffer, head, motion, side, effectiveTailLength, glowWidth, glowWidth * 0.24f, cometColorMode, class_3532.method_15340((int) (alpha * 136.0f), 0, 170), 0, tailFadeToCoreProgress);
        }

        // coreUp is perpendicular to the head direction and side, and is passed to appendCometCore
        // as its forward axis.
        class_243 coreUp = headDir.method_1036(side).method_1029();
        if (coreUp.method_1027() < 1.0E-5D) {
            coreUp = new class_243(0.0D, 1.0D, 0.0D);
        }
        if (glowBuffer != null) {
            // Glow phase advances with time and is offset per slot and per cycle, so neighbouring
            // comets do not pulse in step.
            float glowPhase = (float) (worldTime * 0.62D + slot * 1.91D + ambientfog$rand01(cycleSeed ^ 0x51F15EEDBEEFL) * ((float) Math.PI * 2.0f));
            ambientfog$appendCoreGlow(glowBuffer, head, motion, side, headWidth, headR, headG, headB, alpha, glowPhase);
        }
        if (buffer != null) {
            ambientfog$appendCometCore(buffer, head, side, coreUp, headWidth, headR, headG, headB, alpha);
        }
        return 1;
    }

    /**
     * Draws the tail as seven quads running backwards from the head against motion. Width and
     * alpha move from the head values to the tail values along the tail, colors follow the palette
     * position, and each end is further scaled by the tip fade; segments whose two ends both round
     * to alpha 0 are skipped.
     */
    private static void ambientfog$appendCometTail(class_287 buffer, class_243 head, class_243 motion, class_243 side, float tailLength, float widthHead, float widthTail, int colorPreset, int alphaHead, int alphaTail, float fadeToCoreProgress) {
        int segments = 7;
        for (int i = 0; i < segments; i++) {
            // Segment i spans tail positions i/7 to (i+1)/7; segment 3 covers about 0.43..0.57.
            float from = (float) i / (float) segments;
            float to = (float) (i + 1) / (float) segments;
            class_243 segHead = head.method_1020(motion.method_1021(tailLength * from));
            class_243 segTail = head.method_1020(motion.method_1021(tailLength * to));
            float segWidthHead = class_3532.method_16439(from, widthHead, widthTail);
            float segWidthTail = class_3532.method_16439(to, widthHead, widthTail);
            float baseAlphaHead = class_3532.method_48781(from, alphaHead, alphaTail);
            float baseAlphaTail = class_3532.method_48781(to, alphaHead, alphaTail);
            float tipFadeHead = ambientfog$getCometTipFade(from, fadeToCoreProgress);
            float tipFadeTail = ambientfog$getCometTipFade(to, fadeToCoreProgress);
            int segAlphaHead = class_3532.method_15340((int) (baseAlphaHead * tipFadeHead), 0, 255);
            int segAlphaTail = class_3532.method_15340((int) (baseAlphaTail * tipFadeTail), 0, 255);

            if (segAlphaHead <= 0 && segAlphaTail <= 0) continue;
            int[] segHeadColor = ambientfog$getCometColorAt(colorPreset, from);
            int[] segTailColor = ambientfog$getCometColorAt(colorPreset, to);
            int segHeadR = segHeadColor[0];
            int segHeadG = segHeadColor[1];
            int segHeadB = segHeadColor[2];
            int segTailR = segTailColor[0];
            int segTailG = segTailColor[1];
            int segTailB = segTailColor[2];

            ambientfog$appendTrailQuadGradient(buffer, segHead, segTail, side, segWidthHead, segWidthTail, segHeadR, segHeadG, segHeadB, segTailR, segTailG, segTailB, segAlphaHead, segAlphaTail);
        }
    }

    private static float ambientfog$burnAlphaPulse(float phase, int segment, float positionOnTail) {
        float tailBias = positionOnTail * positionOnTail;
        float wave = 0.5f + 0.5f * class_3532.method_15374(phase * 1.35f + segment * 2.17f);
        return class_3532.method_16439(tailBias * 0.28f, 1.0f, 0.78f + wave * 0.35f);
    }

    /**
     * Returns 1 while progress is 0; otherwise positions up to 1 − progress stay opaque and
     * positions more than 0.25 beyond it fade out. Progress 0.5 at position 0.625 gives 1 −
     * smoothstep(0.5, 0.75, 0.625) = 0.5.
     */
    private static float ambientfog$getCometTipFade(float positionOnTail, float fadeToCoreProgress) {
        float progress = class_3532.method_15363(fadeToCoreProgress, 0.0f, 1.0f);
        if (progress <= 0.0f) {
            return 1.0f;
        }

        float cutoff = 1.0f - progress;
        float fadeBand = 0.25f;
        return 1.0f - ambientfog$smoothstep(cutoff, Math.min(1.0f, cutoff + fadeBand), positionOnTail);
    }

    private static void ambientfog$appendTrailQuad(class_287 buffer, class_243 head, class_243 tail, class_243 side, float widthHead, float widthTail, int r, int g, int b, int alphaHead, int alphaTail) {
        class_243 h1 = head.method_1019(side.method_1021(widthHead));
        class_243 h2 = head.method_1020(side.method_1021(widthHead));
        class_243 t1 = tail.method_1020(side.method_1021(widthTail));
        class_243 t2 = tail.method_1019(side.method_1021(widthTail));

        buffer.method_22912((float) h1.field_1352, (float) h1.field_1351, (float) h1.field_1350).method_1336(r, g, b, alphaHead);
        buffer.method_22912((float) h2.field_1352, (float) h2.field_1351, (float) h2.field_1350).method_1336(r, g, b, alphaHead);
        buffer.method_22912((float) t1.field_1352, (float) t1.field_1351, (float) t1.field_1350).method_1336(r, g, b, alphaTail);
        buffer.method_22912((float) t2.field_1352, (float) t2.field_1351, (float) t2.field_1350).method_1336(r, g, b, alphaTail);
    }

    /**
     * Emits one quad from head to tail, widened along side; vertex order goes head +side, head
     * −side, tail −side, tail +side so the four corners run around the quad, with head color and
     * alpha on the first pair and tail values on the second.
     */
    private static void ambientfog$appendTrailQuadGradient(class_287 buffer, class_243 head, class_243 tail, class_243 side, float widthHead, float widthTail, int rHead, int gHead, int bHead, int rTail, int gTail, int bTail, int alphaHead, int alphaTail) {
        class_243 h1 = head.method_1019(side.method_1021(widthHead));
        class_243 h2 = head.method_1020(side.method_1021(widthHead));
        class_243 t1 = tail.method_1020(side.method_1021(widthTail));
        class_243 t2 = tail.method_1019(side.method_1021(widthTail));

        buffer.method_22912((float) h1.field_1352, (float) h1.field_1351, (float) h1.field_1350).method_1336(rHead, gHead, bHead, alphaHead);
        buffer.method_22912((float) h2.field_1352, (float) h2.field_1351, (float) h2.field_1350).method_1336(rHead, gHead, bHead, alphaHead);
        buffer.method_22912((float) t1.field_1352, (float) t1.field_1351, (float) t1.field_1350).method_1336(rTail, gTail, bTail, alphaTail);
        buffer.method_22912((float) t2.field_1352, (float) t2.field_1351, (float) t2.field_1350).method_1336(rTail, gTail, bTail, alphaTail);
    }

    private static void ambientfog$appendCoreSquare(class_287 buffer, class_243 center, class_243 axisX, class_243 axisY, float halfSize, int r, int g, int b, int alpha) {
        class_243 x = axisX.method_1021(halfSize);
        class_243 y = axisY.method_1021(halfSize);

        class_243 v0 = center.method_1019(x).method_1019(y);
        class_243 v1 = center.method_1020(x).method_1019(y);
        class_243 v2 = center.method_1020(x).method_1020(y);
        class_243 v3 = center.method_1019(x).method_1020(y);

        buffer.method_22912((float) v0.field_1352, (float) v0.field_1351, (float) v0.field_1350).method_1336(r, g, b, alpha);
        buffer.method_22912((float) v1.field_1352, (float) v1.field_1351, (float) v1.field_1350).method_1336(r, g, b, alpha);
        buffer.method_22912((float) v2.field_1352, (float) v2.field_1351, (float) v2.field_1350).method_1336(r, g, b, alpha);
        buffer.method_22912((float) v3.field_1352, (float) v3.field_1351, (float) v3.field_1350).method_1336(r, g, b, alpha);
    }

    /**
     * Stacks three diamonds: an outer one in the comet color, a smaller brighter one shifted
     * slightly forward, and a small highlight shifted further forward and toward −side. Hot green
     * and blue move 72% of the way toward 255 from the comet color, and red is fixed at 255.
     */
    private static void ambientfog$appendCometCore(class_287 buffer, class_243 center, class_243 side, class_243 forward, float headWidth, int r, int g, int b, float alpha) {
        int hotR = 255;
        int hotG = class_3532.method_15340(class_3532.method_48781(0.72f, g, 255), 0, 255);
        int hotB = class_3532.method_15340(class_3532.method_48781(0.72f, b, 255), 0, 255);
        // Alphas scale with the comet alpha; the outer edge is capped at 230 so it stays dimmer
        // than the core at full alpha.
        int coreAlpha = class_3532.method_15340((int) (alpha * 255.0f), 0, 255);
        int edgeAlpha = class_3532.method_15340((int) (alpha * 185.0f), 0, 230);
        int highlightAlpha = class_3532.method_15340((int) (alpha * 235.0f), 0, 255);

        ambientfog$appendCoreDiamond(buffer, center, side, forward, headWidth * 1.25f, headWidth * 1.55f, r, g, b, edgeAlpha);
        ambientfog$appendCoreDiamond(buffer, center.method_1019(forward.method_1021(headWidth * 0.05f)), side, forward, headWidth * 0.72f, headWidth * 0.95f, hotR, hotG, hotB, coreAlpha);
        ambientfog$appendCoreDiamond(buffer,
                center.method_1019(forward.method_1021(headWidth * 0.22f)).method_1020(side.method_1021(headWidth * 0.10f)),
                side,
                forward,
                headWidth * 0.22f,
                headWidth * 0.34f,
                255,
                255,
                255,
                highlightAlpha
        );
    }

    /**
     * Emits one quad as a diamond: nose and tail lie along forward at ±halfLength, left and right
     * along side at ±halfWidth.
     */
    private static void ambientfog$appendCoreDiamond(class_287 buffer, class_243 center, class_243 side, class_243 forward, float halfWidth, float halfLength, int r, int g, int b, int alpha) {
        class_243 nose = center.method_1019(forward.method_1021(halfLength));
        class_243 left = center.method_1019(side.method_1021(halfWidth));
        class_243 tail = center.method_1020(forward.method_1021(halfLength));
        class_243 right = center.method_1020(side.method_1021(halfWidth));

        buffer.method_22912((float) nose.field_1352, (float) nose.field_1351, (float) nose.field_1350).method_1336(r, g, b, alpha);
        buffer.method_22912((float) left.field_1352, (float) left.field_1351, (float) left.field_1350).method_1336(r, g, b, alpha);
        buffer.method_22912((float) tail.field_1352, (float) tail.field_1351, (float) tail.field_1350).method_1336(r, g, b, alpha);
        buffer.method_22912((float) right.field_1352, (float) right.field_1351, (float) right.field_1350).method_1336(r, g, b, alpha);
    }

    /**
     * Draws five concentric elliptical rings, stretched 2.65 times along axisX and 0.68 along
     * axisY, whose alpha falls from the center out to zero at 14.5 head widths. Brightness and
     * size pulse with two sine waves; after clamping, brightness stays within 0.82..1.08 and size
     * within 0.96..1.11.
     */
    private static void ambientfog$appendCoreGlow(class_287 buffer, class_243 center, class_243 axisX, class_243 axisY, float headWidth, int r, int g, int b, float alpha, float phase) {
        float slowPulse = 0.5f + 0.5f * class_3532.method_15374(phase);
        float fastFlicker = 0.5f + 0.5f * class_3532.method_15374(phase * 2.73f + 1.4f);
        float brightnessPulse = class_3532.method_15363(0.82f + slowPulse * 0.20f + fastFlicker * 0.08f, 0.74f, 1.08f);
        float sizePulse = class_3532.method_15363(0.96f + slowPulse * 0.11f + fastFlicker * 0.04f, 0.92f, 1.11f);
        class_243 longAxis = axisX.method_1021(2.65f * sizePulse);
        class_243 wideAxis = axisY.method_1021(0.68f * sizePulse);

        int hotR = 255;
        // Hot colors move 58% toward 255 and the outer glow colors 22%, so the center is whiter
        // than the halo.
        int hotG = class_3532.method_15340(class_3532.method_48781(0.58f, g, 255), 0, 255);
        int hotB = class_3532.method_15340(class_3532.method_48781(0.58f, b, 255), 0, 255);
        int glowR = class_3532.method_15340(class_3532.method_48781(0.22f, r, 255), 0, 255);
        int glowG = class_3532.method_15340(class_3532.method_48781(0.22f, g, 255), 0, 255);
        int glowB = class_3532.method_15340(class_3532.method_48781(0.22f, b, 255), 0, 255);
        // At alpha 1 and pulse 1 the ring alphas are 220, 145, 92, 52 and 24, each capped so a
        // bright pulse cannot exceed its limit.
        int centerAlpha = class_3532.method_15340((int) (alpha * 220.0f * brightnessPulse), 0, 235);
        int innerAlpha = class_3532.method_15340((int) (alpha * 145.0f * brightnessPulse), 0, 190);
        int midAlpha = class_3532.method_15340((int) (alpha * 92.0f * brightnessPulse), 0, 132);
        int softAlpha = class_3532.method_15340((int) (alpha * 52.0f * brightnessPulse), 0, 82);
        int outerAlpha = class_3532.method_15340((int) (alpha * 24.0f * brightnessPulse), 0, 42);

        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, 0.0f, headWidth * 1.60f, hotR, hotG, hotB, centerAlpha, innerAlpha);
        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 1.60f, headWidth * 3.40f, glowR, glowG, glowB, innerAlpha, midAlpha);
        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 3.40f, headWidth * 6.20f, glowR, glowG, glowB, midAlpha, softAlpha);
        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 6.20f, headWidth * 9.80f, glowR, glowG, glowB, softAlpha, outerAlpha);
        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 9.80f, headWidth * 14.5f, glowR, glowG, glowB, outerAlpha, 0);
    }

    /**
     * Emits 56 quads between two ellipses built on axisX and axisY, with innerAlpha on the inner
     * edge and outerAlpha on the outer. An inner radius of 0 collapses the inner vertices onto the
     * center, turning the ring into a filled disc.
     */
    private static void ambientfog$appendCoreGlowRing(class_287 buffer, class_243 center, class_243 axisX, class_243 axisY, float innerRadius, float outerRadius, int r, int g, int b, int innerAlpha, int outerAlpha) {
        int segments = 56;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (i * Math.PI * 2.0D / segments);
            float a1 = (float) ((i + 1) * Math.PI * 2.0D / segments);

            class_243 inner0 = center
                    .method_1019(axisX.method_1021(class_3532.method_15362(a0) * innerRadius))
                    .method_1019(axisY.method_1021(class_3532.method_15374(a0) * innerRadius));
            class_243 inner1 = center
                    .method_1019(axisX.method_1021(class_3532.method_15362(a1) * innerRadius))
                    .method_1019(axisY.method_1021(class_3532.method_15374(a1) * innerRadius));
            class_243 outer1 = center
                    .method_1019(axisX.method_1021(class_3532.method_15362(a1) * outerRadius))
                    .method_1019(axisY.method_1021(class_3532.method_15374(a1) * outerRadius));
            class_243 outer0 = center
                    .method_1019(axisX.method_1021(class_3532.method_15362(a0) * outerRadius))
                    .method_1019(axisY.method_1021(class_3532.method_15374(a0) * outerRadius));

            buffer.method_22912((float) inner0.field_1352, (float) inner0.field_1351, (float) inner0.field_1350).method_1336(r, g, b, innerAlpha);
            buffer.method_22912((float) inner1.field_1352, (float) inner1.field_1351, (float) inner1.field_1350).method_1336(r, g, b, innerAlpha);
            buffer.method_22912((float) outer1.field_1352, (float) outer1.field_1351, (float) outer1.field_1350).method_1336(r, g, b, outerAlpha);
            buffer.method_22912((float) outer0.field_1352, (float) outer0.field_1351, (float) outer0.field_1350).method_1336(r, g, b, outerAlpha);
        }
    }

    /**
     * Returns the RGB for a palette at tail position t, clamped to 0..1. Mode 1 and the default
     * blend between two fixed colors, mode 2 is constant white, and every other mode uses the
     * default palette.
     */
    private static int[] ambientfog$getCometColorAt(int preset, float t) {
        t = class_3532.method_15363(t, 0.0f, 1.0f);
        return switch (preset) {
            case 1 -> ambientfog$lerpColor(120, 190, 255, 80, 240, 255, t);
            case 2 -> new int[]{255, 255, 255};
            default -> ambientfog$lerpColor(255, 190, 95, 255, 70, 40, t);
        };
    }

    /**
     * Presets other than 3 pass through unchanged; preset 3 picks mode 0, 1 or 2 from the seed
     * with equal chance.
     */
    private static int ambientfog$resolveCometColorMode(int preset, long cycleSeed) {
        if (preset != 3) return preset;
        float pick = ambientfog$rand01(cycleSeed ^ 0xC6BC279692B5CC83L);
        if (pick < 1.0f / 3.0f) return 0;
        if (pick < 2.0f / 3.0f) return 1;
        return 2;
    }

    /**
     * Blends each channel by t, then rounds and clamps to 0..255.
     */
    private static int[] ambientfog$lerpColor(int r0, int g0, int b0, int r1, int g1, int b1, float t) {
        int r = class_3532.method_15340(Math.round(class_3532.method_48781(t, r0, r1)), 0, 255);
        int g = class_3532.method_15340(Math.round(class_3532.method_48781(t, g0, g1)), 0, 255);
        int b = class_3532.method_15340(Math.round(class_3532.method_48781(t, b0, b1)), 0, 255);
        return new int[]{r, g, b};
    }

    /**
     * Converts degrees to a unit direction: azimuth 0 and elevation 0 give (0, 0, 1), elevation 90
     * gives (0, 1, 0), azimuth 90 with elevation 0 gives (1, 0, 0).
     */
    private static class_243 ambientfog$dirFromSpherical(float azimuthDeg, float elevationDeg) {
        float az = azimuthDeg * ((float) Math.PI / 180.0f);
        float el = elevationDeg * ((float) Math.PI / 180.0f);
        float cosEl = class_3532.method_15362(el);
        double x = class_3532.method_15374(az) * cosEl;
        double y = class_3532.method_15374(el);
        double z = class_3532.method_15362(az) * cosEl;
        return new class_243(x, y, z).method_1029();
    }

    /**
     * Flight direction lies in the plane with zero third component: angle 0 gives (1, 0, 0), 90
     * gives (0, −1, 0), −90 gives (0, 1, 0). The length check falls back to (1, 0, 0) if
     * normalization yields a near-zero vector.
     */
    private static class_243 ambientfog$cometFlightMotion(float flightAngleDeg) {
        float angle = flightAngleDeg * ((float) Math.PI / 180.0f);
        class_243 motion = new class_243(class_3532.method_15362(angle), -class_3532.method_15374(angle), 0.0D).method_1029();
        return motion.method_1027() < 1.0E-5D ? new class_243(1.0D, 0.0D, 0.0D) : motion;
    }

    /**
     * Chooses how far a comet travels. A descending comet travels until its elevation component
     * reaches −50, kept within fallback..520; a nearly level one travels at least 420; a rising
     * one uses the fallback. A head at elevation 67.9 moving with elevation component −0.5 travels
     * (67.9 + 50) / 0.5 ≈ 236.
     */
    private static float ambientfog$cometTravelDistanceToHorizon(class_243 startHead, class_243 motion, float fallbackDistance) {
        if (motion.field_1351 < -0.08D) {
            float distanceToHiddenHorizon = (float) ((startHead.field_1351 + 50.0D) / (-motion.field_1351));
            return class_3532.method_15363(Math.max(fallbackDistance, distanceToHiddenHorizon), fallbackDistance, 520.0f);
        }

        if (Math.abs(motion.field_1351) < 0.08D) {
            return Math.max(fallbackDistance, 420.0f);
        }

        return fallbackDistance;
    }

    // Estimates the fraction of the current world tick that has elapsed, for smooth comet motion between ticks.
    private static double ambientfog$subTickProgress(long worldTick) {
        // Returns 0 on the first call and whenever the tick changes, so a new tick always starts
        // at fraction 0.
        long now = System.nanoTime();
        if (ambientfog$lastCometWorldTick == Long.MIN_VALUE) {
            ambientfog$lastCometWorldTick = worldTick;
            ambientfog$lastCometTickNano = now;
            ambientfog$estimatedCometTickNanos = 50_000_000.0D;
            return 0.0D;
        }

        long deltaTicks = worldTick - ambientfog$lastCometWorldTick;
        // A tick going backwards or jumping more than 40 ticks restarts the clock and the 50 ms
        // estimate instead of learning from an outlier.
        if (deltaTicks < 0L || deltaTicks > 40L) {
            ambientfog$lastCometWorldTick = worldTick;
            ambientfog$lastCometTickNano = now;
            ambientfog$estimatedCometTickNanos = 50_000_000.0D;
            return 0.0D;
        }

        if (deltaTicks > 0L) {
            long deltaNanos = Math.max(1L, now - ambientfog$lastCometTickNano);
            // Observed time per tick is clamped to 5 ms..1 s and moved 35% of the way into the
            // running estimate.
            double observedPerTick = (double) deltaNanos / (double) deltaTicks;
            observedPerTick = class_3532.method_15350(observedPerTick, 5_000_000.0D, 1_000_000_000.0D);
            ambientfog$estimatedCometTickNanos = class_3532.method_16436(0.35D, ambientfog$estimatedCometTickNanos, observedPerTick);
            ambientfog$lastCometWorldTick = worldTick;
            ambientfog$lastCometTickNano = now;
            return 0.0D;
        }

        double dt = (double) (now - ambientfog$lastCometTickNano);
        if (ambientfog$estimatedCometTickNanos <= 1.0D) {
            return 0.0D;
        }
        // Within a tick the fraction is elapsed time over the estimate, capped at 0.999 so it
        // never reaches the next tick's value; 20 ms into a 50 ms tick gives 0.4.
        return class_3532.method_15350(dt / ambientfog$estimatedCometTickNanos, 0.0D, 0.999D);
    }

    // SplitMix64 finalizer.
    private static long ambientfog$mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Uses the top 24 bits of the mixed value divided by 2^24, giving [0, 1) in steps of
     * 1/16777216; 24 bits fit exactly in a float's significand.
     */
    private static float ambientfog$rand01(long seed) {
        long mixed = ambientfog$mix64(seed);
        return (float) ((mixed >>> 40) & 0xFFFFFFL) / (float) 0x1000000;
    }

    /**
     * Maps the seeded value into min..max; the same seed always gives the same result.
     */
    private static float ambientfog$randRange(long seed, float min, float max) {
        return class_3532.method_16439(ambientfog$rand01(seed), min, max);
    }

    /**
     * Returns the fraction to move toward a target after dt seconds with time constant tau: 1 −
     * e^(−dt/tau). dt 0.5 with tau 0.5 gives about 0.632; a tau of 0 or less jumps straight to the
     * target.
     */
    private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0f) return 1.0f;
        return (float) (1.0D - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Returns the smoothed night-sky color as 0xRRGGBB with no alpha. Missing inputs or an empty
     * biome sample list reset smoothing and return the configured night color, or 0 without a
     * config. The target is the biome-weighted blend of nightSkyColor, or the global color when
     * globalNightColors is set, and it is approached with the same snap-or-exponential rules as
     * the haze color.
     */
    private static int ambientfog$getSmoothedNightSkyColor(FogConfig cfg, class_638 world, class_243 pos) {
        if (cfg == null || world == null || pos == null) {
            ambientfog$resetNightSky();
            return cfg == null ? 0 : (cfg.nightSkyColor & 0x00FFFFFF);
        }
        String biomeId = world.method_23753(class_2338.method_49638(pos))
                .method_40230()
                .map(key -> key.method_29177().toString())
                .orElse("minecraft:plains");
        if (biomeId == null) {
            ambientfog$resetNightSky();
            return cfg.nightSkyColor & 0x00FFFFFF;
        }
        // BiomeBlendUtil.collect supplies weighted biome samples around pos; blendRgb uses
        // cfg.nightSkyColor as its fallback color.
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            ambientfog$resetNightSky();
            return cfg.nightSkyColor & 0x00FFFFFF;
        }
        int targetRgb = cfg.globalNightColors
                ? (cfg.nightSkyColor & 0x00FFFFFF)
                : BiomeBlendUtil.blendRgb(samples, s -> s.nightSkyColor, cfg.nightSkyColor);
        long now = System.nanoTime();

        // The world check comes after the early returns, so a world change is only recorded on a
        // call that reaches the smoothing step.
        if (ambientfog$nightSkyWorld != world) {
            ambientfog$resetNightSky();
            ambientfog$nightSkyWorld = world;
        }

        if (!ambientfog$hasNightSkySmooth) {
            ambientfog$nightSkyR = (targetRgb >> 16) & 0xFF;
            ambientfog$nightSkyG = (targetRgb >> 8) & 0xFF;
            ambientfog$nightSkyB = targetRgb & 0xFF;
            ambientfog$nightSkyLastNanos = now;
            ambientfog$hasNightSkySmooth = true;
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            ambientfog$nightSkyR = (targetRgb >> 16) & 0xFF;
            ambientfog$nightSkyG = (targetRgb >> 8) & 0xFF;
            ambientfog$nightSkyB = targetRgb & 0xFF;
            ambientfog$nightSkyLastNanos = now;
        } else {
            // Elapsed time is clamped to 0..0.5 s, and the time constant follows the same clamp,
            // multiply, clamp sequence as the haze color.
            float dt = class_3532.method_15363((now - ambientfog$nightSkyLastNanos) / 1_000_000_000.0f, 0.0f, 0.5f);
            ambientfog$nightSkyLastNanos = now;
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            float tau = class_3532.method_15363(cfg.transitionColorTau, 0.05f, 2.0f) * blendBoost;
            tau = class_3532.method_15363(tau, 0.05f, 12.0f);
            float alpha = ambientfog$expAlpha(dt, tau);
            ambientfog$nightSkyR = class_3532.method_16439(alpha, ambientfog$nightSkyR, (targetRgb >> 16) & 0xFF);
            ambientfog$nightSkyG = class_3532.method_16439(alpha, ambientfog$nightSkyG, (targetRgb >> 8) & 0xFF);
            ambientfog$nightSkyB = class_3532.method_16439(alpha, ambientfog$nightSkyB, targetRgb & 0xFF);
        }

        ambientfog$nightSkyBiomeId = biomeId;
        // Channels are rounded and clamped before packing, so float drift cannot spill into
        // neighbouring bytes.
        return (class_3532.method_15340(Math.round(ambientfog$nightSkyR), 0, 255) << 16)
                | (class_3532.method_15340(Math.round(ambientfog$nightSkyG), 0, 255) << 8)
                | class_3532.method_15340(Math.round(ambientfog$nightSkyB), 0, 255);
    }

    /**
     * Adds overlay × alpha onto base and clamps to 1; 0.6 + 0.8 × 0.74 gives 1.19, clamped to 1.
     */
    private static float ambientfog$overlayAdd(float base, float overlay, float alpha) {
        return class_3532.method_15363(base + overlay * alpha, 0.0f, 1.0f);
    }

    /**
     * Uses a built-in color when no config is loaded; otherwise the configured twilight color with
     * the alpha byte removed.
     */
    private static int ambientfog$getTwilightHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 0xFF9B00;
        return cfg.twilightColor & 0x00FFFFFF;
    }

    /**
     * Same rule as the twilight color, for the violet tint.
     */
    private static int ambientfog$getVioletHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 0x692C8F;
        return cfg.violetHazeColor & 0x00FFFFFF;
    }

    /**
     * Clearing the world as well makes the next drawing call rebind to the current world and start
     * from its targets.
     */
    private static void ambientfog$resetHaze() {
        ambientfog$hasHazeSmooth = false;
        ambientfog$hazeWorld = null;
    }

    private static void ambientfog$resetNightSky() {
        ambientfog$hasNightSkySmooth = false;
        ambientfog$nightSkyWorld = null;
        ambientfog$nightSkyBiomeId = null;
    }

    /**
     * Emits one band of 64 quads around the y axis at the given radius, from height y0 with alpha0
     * up to y1 with alpha1. Each step covers 2π/64, about 5.6°, and consecutive quads share edges,
     * so the ring closes at angle 2π.
     */
    private static void ambientfog$appendRingBand(class_287 buffer, float y0, int alpha0, float y1, int alpha1, float radius, int red, int green, int blue) {
        for (int i = 0; i < AMBIENTFOG_HAZE_SEGMENTS; i++) {
            float angle0 = (float) (Math.PI * 2.0D * i / AMBIENTFOG_HAZE_SEGMENTS);
            float angle1 = (float) (Math.PI * 2.0D * (i + 1) / AMBIENTFOG_HAZE_SEGMENTS);
            float x0 = class_3532.method_15362(angle0) * radius;
            float z0 = class_3532.method_15374(angle0) * radius;
            float x1 = class_3532.method_15362(angle1) * radius;
            float z1 = class_3532.method_15374(angle1) * radius;

            buffer.method_22912(x0, y0, z0).method_1336(red, green, blue, alpha0);
            buffer.method_22912(x1, y0, z1).method_1336(red, green, blue, alpha0);
            buffer.method_22912(x1, y1, z1).method_1336(red, green, blue, alpha1);
            buffer.method_22912(x0, y1, z0).method_1336(red, green, blue, alpha1);
        }
    }
}
