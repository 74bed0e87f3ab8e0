/*
 * Draws two sky overlays every frame from the mod's config: a translucent haze band ringed around
 * the viewer near the horizon, and short-lived comets that cross the night sky. renderHaze blends
 * day, night, weather, violet and twilight settings for the current biome and time into a target
 * color, strength and band heights. It eases the live values toward that target through static
 * smoothing state in getSmoothedHaze, then emits two stacked ring bands of quads. renderComets
 * derives every comet from world game time and a hashed per-slot seed, so each frame recomputes
 * the same comets without storing them, and subTickProgress adds a fractional tick for smooth
 * motion. Comets are drawn in two passes, glow halos first and then tails and cores, each buffer
 * built and drawn through drawBuffer, and all state sits in unsynchronized static fields shared by
 * every call.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.CometSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.HazeSettings;
import com.briletro.atmospherics.config.WeatherSettings;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Holds only static methods and static state; the private constructor keeps it from being
 * instantiated.
 */
public final class HorizonHazeCometRenderer {
    /**
     * Angular slices per haze ring band; each slice becomes one quad, so one band costs 64 quads
     * and the full haze 128.
     */
    private static final int HAZE_SEGMENTS = 64;
    /**
     * Upper bound applied to comets.maxConcurrent; both comet passes loop over every slot up to
     * this count.
     */
    private static final int MAX_COMET_SLOTS = 24;

    /**
     * Level the smoothing state belongs to; when the player's level changes, smoothing is reset so
     * the haze snaps to the new target instead of fading in from the old level's values.
     */
    private static ClientLevel hazeWorld;
    /**
     * When false, the next getSmoothedHaze call copies its targets directly instead of easing
     * toward them; resetHaze clears it.
     */
    private static boolean hasHazeSmooth;
    /**
     * hazeR through hazeRadius hold the current smoothed haze values and are updated in place each
     * frame; hazeBottomY is stored as an offset from the player's Y, while the middle and top
     * heights are kept as passed in.
     */
    private static float hazeR;
    private static float hazeG;
    private static float hazeB;
    private static float hazeStrength;
    private static float hazeBottomY;
    private static float hazeMiddleY;
    private static float hazeTopY;
    private static float hazeRadius;
    /**
     * System.nanoTime of the last smoothing step, used to measure the frame interval for
     * exponential easing.
     */
    private static long hazeLastNanos;
    /**
     * Remembers that weather was active on an earlier frame, so the frame on which it clears can
     * push the suppression deadline once more from that moment.
     */
    private static boolean cometWeatherWasActive;
    /**
     * System.nanoTime value before which comets stay hidden after weather.
     */
    private static long cometWeatherSuppressUntilNanos;
    /**
     * Long.MIN_VALUE is a sentinel meaning no world tick has been seen yet, which makes
     * subTickProgress start its estimate from scratch.
     */
    private static long lastCometWorldTick = Long.MIN_VALUE;
    private static long lastCometTickNano;
    /**
     * Smoothed real duration of one world tick in nanoseconds; 50,000,000 ns is 50 ms, the
     * standard 20 ticks per second, used as the starting guess.
     */
    private static double estimatedCometTickNanos = 50_000_000.0;

    private HorizonHazeCometRenderer() {
    }

    /**
     * Works out a target haze appearance and draws it. Any missing or disabled prerequisite calls
     * resetHaze and returns without drawing, so the first enabled frame afterwards starts from the
     * target instead of easing from stale values.
     */
    public static void renderHaze(PoseStack matrices, Matrix4f projectionMatrix, float tickDelta) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft client = Minecraft.getInstance();
        if (cfg == null || cfg.sky == null || client.level == null || client.player == null) {
            resetHaze();
            return;
        }
        // The sky config is sanitized before fogBlendHorizon is read; zero or less turns the haze
        // off entirely.
        cfg.sky.sanitize();
        if (cfg.sky.fogBlendHorizon <= 0.0f) {
            resetHaze();
            return;
        }
        // The global haze settings are created if absent and act only as an on/off switch here;
        // all visual values come from the biome's own haze settings further down.
        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();
        if (!cfg.haze.enabled) {
            resetHaze();
            return;
        }
        // A change of level restarts smoothing and records the new level.
        if (hazeWorld != client.level) {
            resetHaze();
            hazeWorld = client.level;
        }

        double px = client.player.getX();
        double py = client.player.getY();
        double pz = client.player.getZ();
        // Rain and thunder levels are read at partial tick 1.0 and clamped to 0..1 so they can be
        // used directly as lerp weights.
        float rain = Mth.clamp(client.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0f), 0.0f, 1.0f);
        WeatherSettings weatherSettings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(client.level, new Vec3(px, py, pz));
        // Java's % keeps the sign of the dividend, so a negative day time yields a negative
        // remainder; adding 24000 maps it into 0..23999. Example: -1000 % 24000 = -1000, which
        // becomes 23000.
        long dayTime = client.level.getDayTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        BlockPos pos = BlockPos.containing(px, py, pz);
        // This id is only used for the instant-apply check during smoothing; biomes without a
        // registry key fall back to "minecraft:plains".
        String biomeId = client.level.getBiome(pos).unwrapKey()
            .map(key -> key.location().toString())
            .orElse("minecraft:plains");
        // May create and store an empty settings entry for this biome; a null result or a missing
        // haze block disables haze for the frame.
        BiomeFogSettings biome = getCurrentBiomeSettings(cfg, client.level, pos);
        if (biome == null || biome.haze == null) {
            resetHaze();
            return;
        }
        biome.sanitize();
        HazeSettings haze = biome.haze;
        if (!haze.enabled) {
            resetHaze();
            return;
        }

        int hazeColor = haze.color;
        int hazeNightColor = haze.nightColor;
        // The day factor scales only the day strength. The night blend is damped by the twilight
        // factor before it drives strength and geometry. Example: night blend 0.8 with twilight
        // 0.5 gives an effective blend of 0.4.
        float hazeDayFactor = DayCycleWindowUtil.factor(dayTime, cfg.hazeTime);
        float hazeNightBlend = DayCycleWindowUtil.factor(dayTime, cfg.nightHazeTime);
        float twilightTimeFactor = getTwilightTimeFactor(cfg, dayTime);
        float effectiveNightHazeBlend = hazeNightBlend * (1.0f - twilightTimeFactor);

        // Strength moves from the day strength times the day factor toward the night strength as
        // the effective night blend goes from 0 to 1.
        float blendedStrength = Mth.lerp(effectiveNightHazeBlend, haze.strength * hazeDayFactor, haze.nightStrength);
        float blendedBottomY = Mth.lerp(effectiveNightHazeBlend, haze.bottomY, haze.nightBottomY);
        float blendedMiddleY = Mth.lerp(effectiveNightHazeBlend, haze.middleY, haze.nightMiddleY);
        float blendedTopY = Mth.lerp(effectiveNightHazeBlend, haze.topY, haze.nightTopY);
        float blendedRadius = Mth.lerp(effectiveNightHazeBlend, haze.radius, haze.nightRadius);

        // fogBlendHorizon is divided by 4 before scaling the strength. Example: fogBlendHorizon 2
        // and blended strength 0.6 give 0.3; the result is clamped to 0..1.
        float targetStrength = Mth.clamp((cfg.sky.fogBlendHorizon / 4.0f) * blendedStrength, 0.0f, 1.0f);
        // Colors are packed as 0xRRGGBB; each byte is extracted and scaled to 0..1, and anything
        // above bit 23 is ignored.
        float dayR = ((hazeColor >> 16) & 0xFF) / 255.0f;
        float dayG = ((hazeColor >> 8) & 0xFF) / 255.0f;
        float dayB = (hazeColor & 0xFF) / 255.0f;
        float nightR = ((hazeNightColor >> 16) & 0xFF) / 255.0f;
        float nightG = ((hazeNightColor >> 8) & 0xFF) / 255.0f;
        float nightB = (hazeNightColor & 0xFF) / 255.0f;
        // The color blends with the raw night blend, not the twilight-damped one, so the night
        // color can show during twilight while strength and heights still follow the damped blend.
        float targetR = Mth.lerp(hazeNightBlend, dayR, nightR);
        float targetG = Mth.lerp(hazeNightBlend, dayG, nightG);
        float targetB = Mth.lerp(hazeNightBlend, dayB, nightB);
        // Rain and then thunder each pull the color toward their own haze color by their level.
        // Because thunder is applied second, it wins when both are full. Example: rain 1 and
        // thunder 0.5 end halfway between the rain and thunder colors.
        if (rain > 0.0f) {
            int rainHazeColor = weatherSettings.rainHazeColor & 0xFFFFFF;
            targetR = Mth.lerp(rain, targetR, ((rainHazeColor >> 16) & 0xFF) / 255.0f);
            targetG = Mth.lerp(rain, targetG, ((rainHazeColor >> 8) & 0xFF) / 255.0f);
            targetB = Mth.lerp(rain, targetB, (rainHazeColor & 0xFF) / 255.0f);
        }
        if (thunder > 0.0f) {
            int thunderHazeColor = weatherSettings.thunderHazeColor & 0xFFFFFF;
            targetR = Mth.lerp(thunder, targetR, ((thunderHazeColor >> 16) & 0xFF) / 255.0f);
            targetG = Mth.lerp(thunder, targetG, ((thunderHazeColor >> 8) & 0xFF) / 255.0f);
            targetB = Mth.lerp(thunder, targetB, (thunderHazeColor & 0xFF) / 255.0f);
        }
        // During any weather the color is darkened at night by keep = 1 - nightBlend * darkening.
        // Example: night blend 1 and darkening 0.4 scale every channel by 0.6.
        if (rain > 0.0f || thunder > 0.0f) {
            float weatherNightDark = hazeNightBlend * weatherSettings.hazeNightColorDarkening;
            if (weatherNightDark > 0.0f) {
                float keep = 1.0f - weatherNightDark;
                targetR *= keep;
                targetG *= keep;
                targetB *= keep;
            }
        }
        // The stronger of rain and thunder fades out the violet and twilight tints below; under
        // full rain or thunder both become zero.
        float weatherBlend = Mth.clamp(Math.max(rain, thunder), 0.0f, 1.0f);
        float violetHazeTint = getVioletHazeTimeFactor(cfg, dayTime) * (1.0f - weatherBlend);
        if (violetHazeTint > 0.0f) {
            int violetHazeColor = getVioletHazeColor();
            targetR = Mth.lerp(violetHazeTint, targetR, ((violetHazeColor >> 16) & 0xFF) / 255.0f);
            targetG = Mth.lerp(violetHazeTint, targetG, ((violetHazeColor >> 8) & 0xFF) / 255.0f);
            targetB = Mth.lerp(violetHazeTint, targetB, (violetHazeColor & 0xFF) / 255.0f);
        }
        // The twilight tint depends on where the player is looking, so it changes with camera
        // direction as well as time.
        float twilightTint = getTwilightLookTint(client, cfg, dayTime) * (1.0f - weatherBlend);
        if (twilightTint > 0.0f) {
            // The tint is boosted by 1.85 and clamped. The twilight color is first added on top,
            // brightening each channel with a clamp at 1, and then the hue is pulled toward it by
            // up to 0.85. Example: tint 0.4 gives overlay 0.74 and a hue pull of about 0.63.
            float overlay = Mth.clamp(twilightTint * 1.85f, 0.0f, 1.0f);
            int twilightColor = getTwilightHazeColor();
            float twilightR = ((twilightColor >> 16) & 0xFF) / 255.0f;
            float twilightG = ((twilightColor >> 8) & 0xFF) / 255.0f;
            float twilightB = (twilightColor & 0xFF) / 255.0f;
            targetR = overlayAdd(targetR, twilightR, overlay);
            targetG = overlayAdd(targetG, twilightG, overlay);
            targetB = overlayAdd(targetB, twilightB, overlay);
            float huePull = Mth.clamp(overlay * 0.85f, 0.0f, 0.85f);
            targetR = Mth.lerp(huePull, targetR, twilightR);
            targetG = Mth.lerp(huePull, targetG, twilightG);
            targetB = Mth.lerp(huePull, targetB, twilightB);
        }

        // Only the bottom height is turned into an offset from the player's Y; the middle and top
        // heights and the radius are passed through unchanged.
        float targetBottomRelativeY = blendedBottomY - (float)py;
        // A visible twilight tint switches color smoothing to a faster time constant so the glow
        // follows head turns. The returned array is indexed as r, g, b, strength, bottom, middle,
        // top, radius.
        float[] smooth = getSmoothedHaze(cfg, biomeId, targetR, targetG, targetB, targetStrength, targetBottomRelativeY, blendedMiddleY, blendedTopY, blendedRadius, twilightTint > 0.01f);
        // Smoothed 0..1 channels are rounded and clamped to bytes for the vertex colors.
        int hazeRed = Mth.clamp(Math.round(smooth[0] * 255.0f), 0, 255);
        int hazeGreen = Mth.clamp(Math.round(smooth[1] * 255.0f), 0, 255);
        int hazeBlue = Mth.clamp(Math.round(smooth[2] * 255.0f), 0, 255);
        // Alpha is densest at the middle height, thinner at the bottom and zero at the top.
        // Example: strength 0.5 gives a low alpha of 67 and a mid alpha of 127, and the low alpha
        // never exceeds 180.
        int lowAlpha = Mth.clamp((int)(135.0f * smooth[3]), 0, 180);
        int midAlpha = Mth.clamp((int)(255.0f * smooth[3]), 0, 255);
        int topAlpha = 0;

        // Two bands share one buffer and the smoothed radius: bottom to middle, fading from the
        // low to the mid alpha, then middle to top, fading from the mid alpha to fully
        // transparent.
        Matrix4f m = matrices.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        appendRingBand(m, buffer, smooth[4], lowAlpha, smooth[5], midAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        appendRingBand(m, buffer, smooth[5], midAlpha, smooth[6], topAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        drawBuffer(buffer);
    }

    /**
     * Comets appear only at night and in clear weather. Each slot is an independent deterministic
     * timeline, so nothing about a comet is stored between frames except the weather suppression
     * and tick timing state.
     */
    public static void renderComets(PoseStack matrices, Matrix4f projectionMatrix, float tickDelta) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return;
        }
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return;
        }
        if (cfg.comets == null) {
            cfg.comets = new com.briletro.atmospherics.config.CometSettings();
        }
        cfg.comets.sanitize();
        CometSettings comets = cfg.comets;
        if (!comets.enabled) {
            return;
        }

        long dayTime = client.level.getDayTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        // The night factor gates everything: below 0.001 nothing is drawn, and otherwise it
        // becomes the comet visibility.
        float night = getNightFactor(dayTime);
        if (night <= 0.001f) {
            return;
        }

        float rain = Mth.clamp(client.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0f), 0.0f, 1.0f);
        long nowNanos = System.nanoTime();
        // Weather counts as active if either flag is set or either level is above zero. While it
        // lasts, the deadline is kept 3 seconds ahead. When it clears, the deadline is pushed 3
        // seconds past that moment, so comets return only after 3 seconds of clear sky.
        boolean weatherActive = client.level.isRaining() || client.level.isThundering() || rain > 0.0f || thunder > 0.0f;
        if (weatherActive) {
            cometWeatherWasActive = true;
            cometWeatherSuppressUntilNanos = Math.max(cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
            return;
        } else {
            if (cometWeatherWasActive) {
                cometWeatherWasActive = false;
                cometWeatherSuppressUntilNanos = Math.max(cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
            }
            if (nowNanos < cometWeatherSuppressUntilNanos) {
                return;
            }
        }
        // Rejects faint nights between 0.001 and 0.01 that passed the first check.
        float visibility = Mth.clamp(night, 0.0f, 1.0f);
        if (visibility <= 0.01f) {
            return;
        }

        // Total game time, not day time, drives the comet schedule; the fractional part from
        // subTickProgress keeps motion smooth between ticks.
        long cometWorldTick = client.level.getGameTime();
        double worldTime = cometWorldTick + subTickProgress(cometWorldTick);
        Matrix4f m = matrices.last().pose();
        // At least one slot is always processed, and at most MAX_COMET_SLOTS.
        int slotCount = Mth.clamp(comets.maxConcurrent, 1, MAX_COMET_SLOTS);
        // First pass: with the main buffer null, appendComet writes only glow halos. Its return
        // value counts visible slots. When none are visible the buffer is still built, which ends
        // it before the second begin call, but nothing is drawn.
        BufferBuilder glowBuffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int drawn = 0;
        for (int i = 0; i < slotCount; i++) {
            drawn += appendComet(m, null, glowBuffer, worldTime, i, visibility, comets);
        }
        if (drawn > 0) {
            drawBuffer(glowBuffer);
        } else {
            glowBuffer.build();
        }

        // Second pass: with the glow buffer null, the same seed-driven math produces identical
        // positions and writes only tails and cores, so they draw over the glow.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < slotCount; i++) {
            appendComet(m, buffer, null, worldTime, i, visibility, comets);
        }
        drawBuffer(buffer);
    }

    /**
     * Builds the buffer and, when it yields a mesh, draws it with the position-color shader, a
     * white shader color so vertex colors pass through unchanged, and the default alpha blend. A
     * null mesh changes no render state.
     */
    private static void drawBuffer(BufferBuilder buffer) {
        MeshData built = buffer.build();
        if (built != null) {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            BufferUploader.drawWithShader(built);
        }
    }

    /**
     * Lookup order is the exact biome id, then the "minecraft:plains" entry, and finally a new
     * empty BiomeFogSettings stored under the biome id. The last step mutates cfg.biomes, so an
     * unknown biome with no plains entry gains its own map entry.
     */
    private static BiomeFogSettings getCurrentBiomeSettings(FogConfig cfg, ClientLevel world, BlockPos pos) {
        if (cfg == null || cfg.biomes == null || world == null || pos == null) {
            return null;
        }
        String biomeId = world.getBiome(pos).unwrapKey()
            .map(key -> key.location().toString())
            .orElse("minecraft:plains");
        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (settings != null) {
            return settings;
        }
        settings = cfg.biomes.get("minecraft:plains");
        return settings != null ? settings : cfg.biomes.computeIfAbsent(biomeId, key -> new BiomeFogSettings());
    }

    /**
     * Eases the static haze state toward the targets with frame-rate-independent exponential
     * smoothing. Color uses one time constant and strength and geometry use another, and the
     * result array holds the eight values in the same order as the fields.
     */
    private static float[] getSmoothedHaze(FogConfig cfg, String biomeId, float targetR, float targetG, float targetB, float targetStrength,
    float targetBottomY, float targetMiddleY, float targetTopY, float targetRadius, boolean fastTwilightColor) {
        long now = System.nanoTime();
        // The first call after a reset snaps to the targets and starts the timer.
        if (!hasHazeSmooth) {
            hazeR = targetR;
            hazeG = targetG;
            hazeB = targetB;
            hazeStrength = targetStrength;
            hazeBottomY = targetBottomY;
            hazeMiddleY = targetMiddleY;
            hazeTopY = targetTopY;
            hazeRadius = targetRadius;
            hazeLastNanos = now;
            hasHazeSmooth = true;
            return new float[] {hazeR, hazeG, hazeB, hazeStrength, hazeBottomY, hazeMiddleY, hazeTopY, hazeRadius};
        }

        // An instant-apply request for this biome or for "sky" snaps to the targets but keeps
        // smoothing enabled for later frames.
        if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            hazeR = targetR;
            hazeG = targetG;
            hazeB = targetB;
            hazeStrength = targetStrength;
            hazeBottomY = targetBottomY;
            hazeMiddleY = targetMiddleY;
            hazeTopY = targetTopY;
            hazeRadius = targetRadius;
            hazeLastNanos = now;
            return new float[] {hazeR, hazeG, hazeB, hazeStrength, hazeBottomY, hazeMiddleY, hazeTopY, hazeRadius};
        }

        // The frame interval is in seconds, clamped to 0..0.5, so a long stall moves the haze at
        // most half a second's worth in one step.
        float dt = Math.max(0.0f, Math.min(0.5f, (now - hazeLastNanos) / 1_000_000_000.0f));
        hazeLastNanos = now;
        // Each configured tau is clamped to 0.05..2 seconds, multiplied by the preset blend
        // multiplier, then clamped again to 0.05..12. A null config uses 2 seconds.
        float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
        float colorTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f)) * blendBoost;
        float distTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f)) * blendBoost;
        colorTau = Mth.clamp(colorTau, 0.05f, 12.0f);
        distTau = Mth.clamp(distTau, 0.05f, 12.0f);
        // Example: a 16 ms frame with tau 2 gives 1 - exp(-0.008), about 0.008 of the remaining
        // gap per frame.
        float colorAlpha = expAlpha(dt, colorTau);
        // The twilight tau is 28% of the color tau with a floor of 0.12 s, and the larger of the
        // two alphas is used, so twilight never eases slower. Example: tau 2 gives a twilight tau
        // of 0.56.
        if (fastTwilightColor) {
            float twilightAlpha = expAlpha(dt, Math.max(0.12f, colorTau * 0.28f));
            colorAlpha = Math.max(colorAlpha, twilightAlpha);
        }
        // This alpha drives strength, heights and radius.
        float distAlpha = expAlpha(dt, distTau);

        hazeR = Mth.lerp(colorAlpha, hazeR, targetR);
        hazeG = Mth.lerp(colorAlpha, hazeG, targetG);
        hazeB = Mth.lerp(colorAlpha, hazeB, targetB);
        hazeStrength = Mth.lerp(distAlpha, hazeStrength, targetStrength);
        hazeBottomY = Mth.lerp(distAlpha, hazeBottomY, targetBottomY);
        hazeMiddleY = Mth.lerp(distAlpha, hazeMiddleY, targetMiddleY);
        hazeTopY = Mth.lerp(distAlpha, hazeTopY, targetTopY);
        hazeRadius = Mth.lerp(distAlpha, hazeRadius, targetRadius);
        return new float[] {hazeR, hazeG, hazeB, hazeStrength, hazeBottomY, hazeMiddleY, hazeTopY, hazeRadius};
    }

    /**
     * Returns 0..0.85 for how strongly the twilight glow applies. It peaks when the player looks
     * level and straight at the modeled sun, and is zero when looking away from it or straight up
     * or down.
     */
    private static float getTwilightLookTint(Minecraft client, FogConfig cfg, long dayTime) {
        if (client.level == null || client.player == null) {
            return 0.0f;
        }
        float twilightTime = getTwilightTimeFactor(cfg, dayTime);
        if (twilightTime <= 0.0f) {
            return 0.0f;
        }

        Vec3 look = client.player.getViewVector(1.0f).normalize();
        // The sun angle is mapped from day time. At 0 the direction is +X, at 6000 straight up, at
        // 12000 -X, so the sun moves through the XY plane.
        float yaw = ((float)dayTime / 24000.0f) * (float)(Math.PI * 2.0) - (float)(Math.PI / 2.0);
        Vec3 sunDir = new Vec3(-Mth.sin(yaw), Mth.cos(yaw), 0.0).normalize();
        float towardSun = (float)Math.max(0.0, look.dot(sunDir));
        // Horizon weight is 1 for a level view and 0 for straight up or down.
        float horizon = Mth.clamp(1.0f - Math.abs((float)look.y), 0.0f, 1.0f);
        float directional = towardSun * horizon;
        return Mth.clamp(twilightTime * directional * 0.85f, 0.0f, 1.0f);
    }

    /**
     * The stronger of the sunset and sunrise window factors.
     */
    private static float getTwilightTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) {
            return 0.0f;
        }
        float sunset = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * Same shape as the twilight factor, but read from the violet haze windows.
     */
    private static float getVioletHazeTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) {
            return 0.0f;
        }
        float sunset = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * 0 before 14000, smoothstep to 1 by 16000, 1 through 22000, then smoothstep back to 0 by
     * 24000. Example: 15000 gives 0.5.
     */
    private static float getNightFactor(long dayTime) {
        if (dayTime < 14000L) return 0.0f;
        if (dayTime < 16000L) return smoothstep(14000.0f, 16000.0f, dayTime);
        if (dayTime <= 22000L) return 1.0f;
        return 1.0f - smoothstep(22000.0f, 24000.0f, dayTime);
    }

    /**
     * Cubic Hermite ease from 0 to 1 between the edges. Example: x a quarter of the way gives
     * 0.15625, and halfway gives 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Computes one slot's comet for this frame and appends it. Glow goes only to glowBuffer, and
     * tail and core only to buffer; either may be null. Returns 1 when the slot's comet is visible
     * this frame, whichever buffers were given, and 0 otherwise.
     */
    private static int appendComet(Matrix4f matrix, BufferBuilder buffer, BufferBuilder glowBuffer, double worldTime, int slot, float visibility, CometSettings comets) {
        // User settings are clamped to fixed ranges before use.
        float spawnRate = Mth.clamp(comets.spawnRate, 0.3f, 3.0f);
        float speedScale = Mth.clamp(comets.speed, 0.25f, 3.0f);
        float sizeScale = Mth.clamp(comets.size, 0.35f, 2.2f);
        float tailScale = Mth.clamp(comets.tailLength, 0.5f, 3.0f);
        float brightnessScale = Mth.clamp(comets.brightness, 0.2f, 1.0f);

        // Each slot's timeline is shifted by 47 ticks so slots do not start their cycles together.
        double timeline = worldTime + slot * 47.0;
        // Cycle length in ticks with a floor of 72. Example: spawn rate 1 gives 300, 3 gives 100
        // and 0.3 gives 1000.
        int cycle = Math.max(72, Math.round(300.0f / spawnRate));
        // The cycle index and the slot are hashed into one seed, so every value derived from it
        // stays fixed for the whole cycle and is the same on every frame.
        long eventIndex = (long)Math.floor(timeline / cycle);
        long cycleSeed = mix64(eventIndex * 0x9e3779b97f4a7c15L + slot * 0xd1b54a32d192ed03L);

        // Active time is 54 to 80 ticks, chosen per cycle.
        int activeTicks = Math.max(24, Math.round(54.0f + rand01(cycleSeed ^ 0x1F123BB5CAFE77L) * 26.0f));
        int fadeOutTicks = 10;
        // A gap of at least 8 ticks, or 12% of the cycle, is kept at the cycle's end. Example:
        // cycle 300 gives a gap of 36, so at most 264 visible ticks. Active ticks of 60 give 70
        // visible ticks.
        int maxVisible = cycle - Math.max(8, Math.round(cycle * 0.12f));
        int visibleTicks = Mth.clamp(activeTicks + fadeOutTicks, 28, maxVisible);

        // Position inside the current cycle; the modulo step folds back any value that
        // floating-point rounding pushes outside 0..cycle.
        double phase = timeline - (double)eventIndex * cycle;
        if (phase < 0.0 || phase >= cycle) {
            phase = ((phase % cycle) + cycle) % cycle;
        }
        if (phase >= visibleTicks) {
            return 0;
        }

        // Each cycle is rolled once against 0.35 + 0.2 * spawnRate, capped at 0.95. Example: rate
        // 1 gives 0.55. Because the roll comes from the seed, a skipped cycle stays skipped on
        // every frame.
        float spawnChance = Mth.clamp(0.35f + spawnRate * 0.20f, 0.35f, 0.95f);
        if (rand01(cycleSeed ^ 0x6A09E667F3BCC909L) > spawnChance) {
            return 0;
        }

        // Normalized life from 0 to 1 over the visible window. Example: 70 visible ticks and phase
        // 34.5 give 0.5.
        float life = (float)(phase / Math.max(1.0, visibleTicks - 1.0));
        life = Mth.clamp(life, 0.0f, 1.0f);
        // A small life offset used to sample the path direction. Example: 70 visible ticks give
        // 1/112.
        float lifeStep = 1.0f / Math.max(20.0f, visibleTicks * 1.6f);

        // The start point is 96 units out, at an azimuth of -170..170 degrees and an elevation of
        // 24..78 degrees, with a per-cycle base travel distance of 120..180.
        float azimuthDeg = randRange(cycleSeed ^ 0xBADC0FFEE0DDF00DL, -170.0f, 170.0f);
        float elevationDeg = randRange(cycleSeed ^ 0xC001D00D55AA77L, 24.0f, 78.0f);
        float baseTravelDistance = randRange(cycleSeed ^ 0xF00DFACE44332211L, 120.0f, 180.0f);
        float flightAngleDeg = Mth.clamp(comets.flightAngle, -180.0f, 180.0f);

        Vec3 startDir = dirFromSpherical(azimuthDeg, elevationDeg);
        Vec3 startHead = startDir.scale(96.0);
        Vec3 motion = cometFlightMotion(flightAngleDeg);
        // The head moves in a straight line from the start point along motion, covering the
        // speed-scaled travel distance over its life.
        float travelDistance = cometTravelDistanceToHorizon(startHead, motion, baseTravelDistance) * speedScale;
        Vec3 head = startHead.add(motion.scale(travelDistance * life));
        Vec3 headDir = head.normalize();
        float lifeA = Math.max(0.0f, life - lifeStep);
        float lifeB = Math.min(1.0f, life + lifeStep);
        // The direction is re-derived from two nearby points on the path and kept only when their
        // difference is not near zero.
        Vec3 dirA = startHead.add(motion.scale(travelDistance * lifeA));
        Vec3 dirB = startHead.add(motion.scale(travelDistance * lifeB));
        Vec3 sampledMotion = dirB.subtract(dirA).normalize();
        if (sampledMotion.lengthSqr() >= 1.0e-5) {
            motion = sampledMotion;
        }

        // The tail's width axis is perpendicular to both the motion and the line from the origin
        // to the head, so tail quads face the origin. When those are parallel it falls back to a
        // horizontal perpendicular of headDir, then to +X.
        Vec3 side = motion.cross(headDir).normalize();
        if (side.lengthSqr() < 1.0e-5) {
            side = new Vec3(headDir.z, 0.0, -headDir.x).normalize();
            if (side.lengthSqr() < 1.0e-5) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
        }

        // A preset of 3 picks a color mode per cycle; the head uses the gradient's start color.
        int cometColorMode = resolveCometColorMode(comets.colorPreset, cycleSeed);
        int[] headColor = getCometColorAt(cometColorMode, 0.0f);
        int headR = headColor[0];
        int headG = headColor[1];
        int headB = headColor[2];

        // Fades in over the first 16% of life and out over the last 12%. Example: mid-life at full
        // night with brightness 1 gives 1.2, clamped to 1.
        float appear = smoothstep(0.0f, 0.16f, life);
        float disappear = 1.0f - smoothstep(0.88f, 1.0f, life);
        float lifeEnvelope = Mth.clamp(appear * disappear, 0.0f, 1.0f);
        float alpha = Mth.clamp(visibility * lifeEnvelope * 1.2f * brightnessScale, 0.0f, 1.0f);

        // The head shrinks from full size to 28% over the last 28% of life.
        float sizeEnvelope = Mth.lerp(smoothstep(0.72f, 1.0f, life), 1.0f, 0.28f);
        // Tail length is 8..16 units and head width 0.18..0.34 before scaling, both chosen per
        // cycle; the glow tail is 2.1 times as wide.
        float tailLength = randRange(cycleSeed ^ 0x9988776655443322L, 8.0f, 16.0f) * tailScale;
        float headWidth = randRange(cycleSeed ^ 0x1234432112344321L, 0.18f, 0.34f) * sizeScale * sizeEnvelope;
        float glowWidth = headWidth * 2.1f;
        // The tail grows in between 2% and 30% of life.
        float tailAppearProgress = smoothstep(0.02f, 0.30f, life);
        // Grow the tail early in the comet's life and retract it toward the end.
        float tailEndShrink = 1.0f - smoothstep(0.88f, 1.0f, life);
        // Spans the whole life; getCometTipFade uses it to eat the tail back from its far end as
        // the comet ages.
        float tailFadeToCoreProgress = smoothstep(0.0f, 1.0f, life);
        float effectiveTailLength = tailLength * tailAppearProgress * tailEndShrink;

        // Two tail layers: a narrow bright one that goes from full alpha down to at most 40, and a
        // wider soft one that goes from at most 170 down to zero. Very short tails are skipped.
        if (buffer != null && effectiveTailLength > 0.06f) {
            appendCometTail(matrix, buffer, head, motion, side, effectiveTailLength, headWidth, headWidth * 0.18f,
                    cometColorMode, Mth.clamp((int)(alpha * 255.0f), 0, 255), Mth.clamp((int)(alpha * 22.0f), 0, 40),
                    tailFadeToCoreProgress);
            appendCometTail(matrix, buffer, head, motion, side, effectiveTailLength, glowWidth, glowWidth * 0.24f,
                    cometColorMode, Mth.clamp((int)(alpha * 136.0f), 0, 170), 0,
                    tailFadeToCoreProgress);
        }
        // An axis perpendicular to the view line and the side axis, so roughly along the motion as
        // seen from the origin; the core diamonds use it as their length axis.
        Vec3 coreUp = headDir.cross(side).normalize();
        if (coreUp.lengthSqr() < 1.0e-5) {
            coreUp = new Vec3(0.0, 1.0, 0.0);
        }
        if (glowBuffer != null) {
            // The pulse advances 0.62 radians per tick, with a per-slot and per-cycle offset so
            // comets do not pulse in step.
            float glowPhase = (float)(worldTime * 0.62 + slot * 1.91 + rand01(cycleSeed ^ 0x51F15EEDBEEFL) * (float)(Math.PI * 2.0));
            // Motion and side become the glow ellipse's long and short axes.
            appendCoreGlow(matrix, glowBuffer, head, motion, side, headWidth, headR, headG, headB, alpha, glowPhase);
        }
        if (buffer != null) {
            appendCometCore(matrix, buffer, head, side, coreUp, headWidth, headR, headG, headB, alpha);
        }
        return 1;
    }

    /**
     * Builds the tail from 7 segments stepping back from the head against the motion. Width, alpha
     * and color are interpolated from the head end to the far end, and segments whose two ends are
     * both fully transparent are skipped.
     */
    private static void appendCometTail(Matrix4f matrix, BufferBuilder buffer, Vec3 head, Vec3 motion, Vec3 side, float tailLength,
            float widthHead, float widthTail, int colorPreset, int alphaHead, int alphaTail, float fadeToCoreProgress) {
        int segments = 7;
        for (int i = 0; i < segments; i++) {
            float from = i / (float)segments;
            float to = (i + 1) / (float)segments;

            Vec3 segHead = head.subtract(motion.scale(tailLength * from));
            Vec3 segTail = head.subtract(motion.scale(tailLength * to));

            float segWidthHead = Mth.lerp(from, widthHead, widthTail);
            float segWidthTail = Mth.lerp(to, widthHead, widthTail);
            float baseAlphaHead = Mth.lerpInt(from, alphaHead, alphaTail);
            float baseAlphaTail = Mth.lerpInt(to, alphaHead, alphaTail);
            // The tip fade multiplies the base alpha at each segment end, so the tail shortens
            // visually while its geometry stays full length.
            float tipFadeHead = getCometTipFade(from, fadeToCoreProgress);
            float tipFadeTail = getCometTipFade(to, fadeToCoreProgress);
            int segAlphaHead = Mth.clamp((int)(baseAlphaHead * tipFadeHead), 0, 255);
            int segAlphaTail = Mth.clamp((int)(baseAlphaTail * tipFadeTail), 0, 255);
            if (segAlphaHead <= 0 && segAlphaTail <= 0) {
                continue;
            }
            int[] segHeadColor = getCometColorAt(colorPreset, from);
            int[] segTailColor = getCometColorAt(colorPreset, to);

            appendTrailQuadGradient(matrix, buffer, segHead, segTail, side, segWidthHead, segWidthTail,
                    segHeadColor[0], segHeadColor[1], segHeadColor[2],
                    segTailColor[0], segTailColor[1], segTailColor[2],
                    segAlphaHead, segAlphaTail);
        }
    }

    /**
     * Returns 1 up to a cutoff at 1 - progress along the tail and eases to 0 over the next 0.25.
     * The early return avoids a zero-width smoothstep at cutoff 1. Example: progress 0.5 keeps
     * position 0.5 at full strength, halves 0.625, and zeroes 0.75 and beyond.
     */
    private static float getCometTipFade(float positionOnTail, float fadeToCoreProgress) {
        float progress = Mth.clamp(fadeToCoreProgress, 0.0f, 1.0f);
        if (progress <= 0.0f) {
            return 1.0f;
        }
        float cutoff = 1.0f - progress;
        float fadeBand = 0.25f;
        return 1.0f - smoothstep(cutoff, Math.min(1.0f, cutoff + fadeBand), positionOnTail);
    }

    /**
     * Emits the same quad twice with opposite vertex order, so the strip shows from either side.
     * h1 and t2 lie on +side and h2 and t1 on -side, so both orders trace an outline that does not
     * cross itself.
     */
    private static void appendTrailQuadGradient(Matrix4f matrix, BufferBuilder buffer, Vec3 head, Vec3 tail, Vec3 side,
            float widthHead, float widthTail,
            int rHead, int gHead, int bHead, int rTail, int gTail, int bTail,
            int alphaHead, int alphaTail) {
        Vec3 h1 = head.add(side.scale(widthHead));
        Vec3 h2 = head.subtract(side.scale(widthHead));
        Vec3 t1 = tail.subtract(side.scale(widthTail));
        Vec3 t2 = tail.add(side.scale(widthTail));

        buffer.addVertex(matrix, (float)h1.x, (float)h1.y, (float)h1.z).setColor(rHead, gHead, bHead, alphaHead);
        buffer.addVertex(matrix, (float)h2.x, (float)h2.y, (float)h2.z).setColor(rHead, gHead, bHead, alphaHead);
        buffer.addVertex(matrix, (float)t1.x, (float)t1.y, (float)t1.z).setColor(rTail, gTail, bTail, alphaTail);
        buffer.addVertex(matrix, (float)t2.x, (float)t2.y, (float)t2.z).setColor(rTail, gTail, bTail, alphaTail);

        buffer.addVertex(matrix, (float)h1.x, (float)h1.y, (float)h1.z).setColor(rHead, gHead, bHead, alphaHead);
        buffer.addVertex(matrix, (float)t2.x, (float)t2.y, (float)t2.z).setColor(rTail, gTail, bTail, alphaTail);
        buffer.addVertex(matrix, (float)t1.x, (float)t1.y, (float)t1.z).setColor(rTail, gTail, bTail, alphaTail);
        buffer.addVertex(matrix, (float)h2.x, (float)h2.y, (float)h2.z).setColor(rHead, gHead, bHead, alphaHead);
    }

    /**
     * Stacks three diamonds, later ones drawn over earlier ones: a wide edge in the base color, a
     * smaller hot one nudged forward, and a small white highlight pushed forward and to one side.
     */
    private static void appendCometCore(Matrix4f matrix, BufferBuilder buffer, Vec3 center, Vec3 side, Vec3 forward,
            float headWidth, int r, int g, int b, float alpha) {
        int hotR = 255;
        // The hot color keeps red at 255 and pulls green and blue 72% toward 255. Example: the
        // default head (255, 190, 95) becomes about (255, 236, 210).
        int hotG = Mth.clamp(Mth.lerpInt(0.72f, g, 255), 0, 255);
        int hotB = Mth.clamp(Mth.lerpInt(0.72f, b, 255), 0, 255);
        int coreAlpha = Mth.clamp((int)(alpha * 255.0f), 0, 255);
        int edgeAlpha = Mth.clamp((int)(alpha * 185.0f), 0, 230);
        int highlightAlpha = Mth.clamp((int)(alpha * 235.0f), 0, 255);

        appendCoreDiamond(matrix, buffer, center, side, forward, headWidth * 1.25f, headWidth * 1.55f,
            r, g, b, edgeAlpha);
        appendCoreDiamond(matrix, buffer, center.add(forward.scale(headWidth * 0.05f)), side, forward,
            headWidth * 0.72f, headWidth * 0.95f, hotR, hotG, hotB, coreAlpha);
        appendCoreDiamond(matrix, buffer, center.add(forward.scale(headWidth * 0.22f)).subtract(side.scale(headWidth * 0.10f)),
            side, forward, headWidth * 0.22f, headWidth * 0.34f, 255, 255, 255, highlightAlpha);
    }

    /**
     * One quad with its corners in nose, left, tail, right order, sized by separate half-width and
     * half-length.
     */
    private static void appendCoreDiamond(Matrix4f matrix, BufferBuilder buffer, Vec3 center, Vec3 side, Vec3 forward,
            float halfWidth, float halfLength,
            int r, int g, int b, int alpha) {
        Vec3 nose = center.add(forward.scale(halfLength));
        Vec3 left = center.add(side.scale(halfWidth));
        Vec3 tail = center.subtract(forward.scale(halfLength));
        Vec3 right = center.subtract(side.scale(halfWidth));

        buffer.addVertex(matrix, (float)nose.x, (float)nose.y, (float)nose.z).setColor(r, g, b, alpha);
        buffer.addVertex(matrix, (float)left.x, (float)left.y, (float)left.z).setColor(r, g, b, alpha);
        buffer.addVertex(matrix, (float)tail.x, (float)tail.y, (float)tail.z).setColor(r, g, b, alpha);
        buffer.addVertex(matrix, (float)right.x, (float)right.y, (float)right.z).setColor(r, g, b, alpha);
    }

    /**
     * Draws five concentric elliptical rings whose alpha steps down from the center to zero at the
     * edge. Radii run 0, 1.6, 3.4, 6.2, 9.8 and 14.5 head widths, stretched 2.65 times along the
     * first axis and 0.68 times along the second. Example: head width 0.26 gives an outer extent
     * of about 10 along the motion and 2.6 across.
     */
    private static void appendCoreGlow(Matrix4f matrix, BufferBuilder buffer, Vec3 center, Vec3 axisX, Vec3 axisY,
            float headWidth, int r, int g, int b, float alpha, float phase) {
        float slowPulse = 0.5f + 0.5f * Mth.sin(phase);
        float fastFlicker = 0.5f + 0.5f * Mth.sin(phase * 2.73f + 1.4f);
        // Two sines of different rates vary brightness within 0.74..1.08 and size within
        // 0.92..1.11.
        float brightnessPulse = Mth.clamp(0.82f + slowPulse * 0.20f + fastFlicker * 0.08f, 0.74f, 1.08f);
        float sizePulse = Mth.clamp(0.96f + slowPulse * 0.11f + fastFlicker * 0.04f, 0.92f, 1.11f);
        Vec3 longAxis = axisX.scale(2.65f * sizePulse);
        Vec3 wideAxis = axisY.scale(0.68f * sizePulse);
        // Glow rings use the color 22% toward white, and the center ring 58% toward white with red
        // at 255.
        int glowR = Mth.clamp(Mth.lerpInt(0.22f, r, 255), 0, 255);
        int glowG = Mth.clamp(Mth.lerpInt(0.22f, g, 255), 0, 255);
        int glowB = Mth.clamp(Mth.lerpInt(0.22f, b, 255), 0, 255);
        int hotR = 255;
        int hotG = Mth.clamp(Mth.lerpInt(0.58f, g, 255), 0, 255);
        int hotB = Mth.clamp(Mth.lerpInt(0.58f, b, 255), 0, 255);
        int centerAlpha = Mth.clamp((int)(alpha * 220.0f * brightnessPulse), 0, 235);
        int innerAlpha = Mth.clamp((int)(alpha * 145.0f * brightnessPulse), 0, 190);
        int midAlpha = Mth.clamp((int)(alpha * 92.0f * brightnessPulse), 0, 132);
        int softAlpha = Mth.clamp((int)(alpha * 52.0f * brightnessPulse), 0, 82);
        int outerAlpha = Mth.clamp((int)(alpha * 24.0f * brightnessPulse), 0, 42);

        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, 0.0f, headWidth * 1.6f,
                hotR, hotG, hotB, centerAlpha, innerAlpha);
        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, headWidth * 1.6f, headWidth * 3.4f,
                glowR, glowG, glowB, innerAlpha, midAlpha);
        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, headWidth * 3.4f, headWidth * 6.2f,
                glowR, glowG, glowB, midAlpha, softAlpha);
        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, headWidth * 6.2f, headWidth * 9.8f,
                glowR, glowG, glowB, softAlpha, outerAlpha);
        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, headWidth * 9.8f, headWidth * 14.5f,
                glowR, glowG, glowB, outerAlpha, 0);
    }

    /**
     * A flat ring of 56 quads on the ellipse given by the two axes, with alpha running from the
     * inner to the outer edge. An inner radius of 0 collapses the inner edge to the center and
     * fills a disc.
     */
    private static void appendCoreGlowRing(Matrix4f matrix, BufferBuilder buffer, Vec3 center, Vec3 axisX, Vec3 axisY,
            float innerRadius, float outerRadius,
            int r, int g, int b, int innerAlpha, int outerAlpha) {
        int segments = 56;
        for (int i = 0; i < segments; i++) {
            float a0 = (float)((Math.PI * 2.0 * i) / segments);
            float a1 = (float)((Math.PI * 2.0 * (i + 1)) / segments);

            Vec3 inner0 = center.add(axisX.scale(Mth.cos(a0) * innerRadius)).add(axisY.scale(Mth.sin(a0) * innerRadius));
            Vec3 inner1 = center.add(axisX.scale(Mth.cos(a1) * innerRadius)).add(axisY.scale(Mth.sin(a1) * innerRadius));
            Vec3 outer1 = center.add(axisX.scale(Mth.cos(a1) * outerRadius)).add(axisY.scale(Mth.sin(a1) * outerRadius));
            Vec3 outer0 = center.add(axisX.scale(Mth.cos(a0) * outerRadius)).add(axisY.scale(Mth.sin(a0) * outerRadius));

            buffer.addVertex(matrix, (float)inner0.x, (float)inner0.y, (float)inner0.z).setColor(r, g, b, innerAlpha);
            buffer.addVertex(matrix, (float)inner1.x, (float)inner1.y, (float)inner1.z).setColor(r, g, b, innerAlpha);
            buffer.addVertex(matrix, (float)outer1.x, (float)outer1.y, (float)outer1.z).setColor(r, g, b, outerAlpha);
            buffer.addVertex(matrix, (float)outer0.x, (float)outer0.y, (float)outer0.z).setColor(r, g, b, outerAlpha);
        }
    }

    /**
     * t is the position along the tail, 0 at the head and 1 at the far end. Preset 1 and the
     * default have gradients, preset 2 is plain white, and any unlisted preset uses the default
     * gradient.
     */
    private static int[] getCometColorAt(int preset, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        switch (preset) {
            case 1:
                return lerpColor(120, 190, 255, 80, 240, 255, t);
            case 2:
                return new int[] {255, 255, 255};
            case 0:
            default:
                return lerpColor(255, 190, 95, 255, 70, 40, t);
        }
    }

    /**
     * Preset 3 chooses one of modes 0, 1 and 2 in equal thirds from the cycle seed, so the color
     * stays fixed for that comet's life; any other preset is returned as is.
     */
    private static int resolveCometColorMode(int preset, long cycleSeed) {
        if (preset != 3) {
            return preset;
        }
        float pick = rand01(cycleSeed ^ 0xC6BC279692B5CC83L);
        if (pick < 0.33333334f) {
            return 0;
        }
        if (pick < 0.6666667f) {
            return 1;
        }
        return 2;
    }

    /**
     * Interpolates each channel separately and clamps it to 0..255.
     */
    private static int[] lerpColor(int r0, int g0, int b0, int r1, int g1, int b1, float t) {
        int r = Mth.clamp(Math.round(Mth.lerpInt(t, r0, r1)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerpInt(t, g0, g1)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerpInt(t, b0, b1)), 0, 255);
        return new int[] {r, g, b};
    }

    /**
     * Azimuth is measured from +Z toward +X and elevation up from horizontal. Example: azimuth 90
     * and elevation 0 give +X, and elevation 90 gives straight up.
     */
    private static Vec3 dirFromSpherical(float azimuthDeg, float elevationDeg) {
        float az = azimuthDeg * ((float)Math.PI / 180.0f);
        float el = elevationDeg * ((float)Math.PI / 180.0f);
        float cosEl = Mth.cos(el);
        double x = Mth.sin(az) * cosEl;
        double y = Mth.sin(el);
        double z = Mth.cos(az) * cosEl;
        return new Vec3(x, y, z).normalize();
    }

    /**
     * Motion lies in the XY plane: 0 degrees is +X and positive angles tilt downward. Example: 90
     * gives straight down and -90 straight up.
     */
    private static Vec3 cometFlightMotion(float flightAngleDeg) {
        float angle = flightAngleDeg * ((float)Math.PI / 180.0f);
        Vec3 motion = new Vec3(Mth.cos(angle), -Mth.sin(angle), 0.0).normalize();
        return motion.lengthSqr() < 1.0e-5 ? new Vec3(1.0, 0.0, 0.0) : motion;
    }

    /**
     * A descending path travels far enough to drop 50 units below the origin, at least the
     * fallback and at most 520. Example: start height 67.9 and motion.y -0.5 give about 236.
     * Near-level paths get at least 420, and rising paths use the fallback.
     */
    private static float cometTravelDistanceToHorizon(Vec3 startHead, Vec3 motion, float fallbackDistance) {
        if (motion.y < -0.08) {
            float distanceToHiddenHorizon = (float)((startHead.y + 50.0) / -motion.y);
            return Mth.clamp(Math.max(fallbackDistance, distanceToHiddenHorizon), fallbackDistance, 520.0f);
        }
        if (Math.abs(motion.y) < 0.08) {
            return Math.max(fallbackDistance, 420.0f);
        }
        return fallbackDistance;
    }

    /**
     * Estimates how far through the current world tick this frame is. It returns 0 on a tick
     * change and elapsed time over the smoothed tick length in between, capped below 1 so
     * fractional time never reaches the next tick. Example: 20 ms into a 50 ms tick gives 0.4.
     */
    private static double subTickProgress(long worldTick) {
        long now = System.nanoTime();
        if (lastCometWorldTick == Long.MIN_VALUE) {
            lastCometWorldTick = worldTick;
            lastCometTickNano = now;
            estimatedCometTickNanos = 50_000_000.0;
            return 0.0;
        }

        long deltaTicks = worldTick - lastCometWorldTick;
        // A first call, a backward jump or a jump of more than 40 ticks restarts the estimate at
        // 50 ms.
        if (deltaTicks < 0L || deltaTicks > 40L) {
            lastCometWorldTick = worldTick;
            lastCometTickNano = now;
            estimatedCometTickNanos = 50_000_000.0;
            return 0.0;
        }

        // When the tick advances, the observed time per tick is clamped to 5 ms..1 s and folded
        // into the estimate with weight 0.35.
        if (deltaTicks > 0L) {
            long deltaNanos = Math.max(1L, now - lastCometTickNano);
            double observedPerTick = (double)deltaNanos / (double)deltaTicks;
            observedPerTick = Mth.clamp(observedPerTick, 5_000_000.0, 1_000_000_000.0);
            estimatedCometTickNanos = Mth.lerp(0.35, estimatedCometTickNanos, observedPerTick);
            lastCometWorldTick = worldTick;
            lastCometTickNano = now;
            return 0.0;
        }

        double dt = (double)(now - lastCometTickNano);
        if (estimatedCometTickNanos <= 1.0) {
            return 0.0;
        }
        return Mth.clamp(dt / estimatedCometTickNanos, 0.0, 0.999);
    }

    /**
     * Xor-shift and multiply rounds that spread every input bit across all 64 output bits, so
     * neighboring cycle indexes and slots give unrelated seeds.
     */
    private static long mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /**
     * Takes the top 24 bits of the mixed seed and divides by 2^24, giving a float in [0, 1); 24
     * bits fit a float's mantissa exactly, so the result never rounds up to 1.
     */
    private static float rand01(long seed) {
        long mixed = mix64(seed);
        return (float)((mixed >>> 40) & 0xFFFFFFL) / 16_777_216.0f;
    }

    /**
     * Maps the seed to the range [min, max).
     */
    private static float randRange(long seed, float min, float max) {
        return Mth.lerp(rand01(seed), min, max);
    }

    /**
     * Fraction of the remaining gap to close after dtSeconds of exponential decay; a tau of zero
     * or less closes it at once.
     */
    private static float expAlpha(float dtSeconds, float tauSeconds) {
        return tauSeconds <= 0.0f ? 1.0f : (float)(1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Adds the overlay color scaled by alpha and clamps the result to 1, so it only brightens.
     */
    private static float overlayAdd(float base, float overlay, float alpha) {
        return Mth.clamp(base + overlay * alpha, 0.0f, 1.0f);
    }

    /**
     * If both the twilight fog and twilight haze colors still equal 0xFFCF59 while the general
     * twilight color differs, the general color is used; otherwise the twilight haze color is. A
     * null config returns a fixed color.
     */
    private static int getTwilightHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0xFF9B00;
        }
        return (cfg.twilightFogColor == 0xFFCF59 && cfg.twilightHazeColor == 0xFFCF59 && cfg.twilightColor != 0xFFCF59)
                ? (cfg.twilightColor & 0xFFFFFF)
                : (cfg.twilightHazeColor & 0xFFFFFF);
    }

    /**
     * Uses the configured violet haze color, or a fixed color when there is no config.
     */
    private static int getVioletHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        return cfg == null ? 0x692C8F : (cfg.violetHazeColor & 0xFFFFFF);
    }

    /**
     * Forces the next smoothing call to snap to its targets and detaches the state from any level.
     */
    private static void resetHaze() {
        hasHazeSmooth = false;
        hazeWorld = null;
    }

    /**
     * Emits a vertical cylinder wall of HAZE_SEGMENTS quads around the local origin at the given
     * radius, from y0 to y1. Alpha changes from bottom to top while the color stays uniform.
     */
    private static void appendRingBand(Matrix4f matrix, BufferBuilder buffer, float y0, int alpha0, float y1, int alpha1, float radius, int red, int green, int blue) {
        for (int i = 0; i < HAZE_SEGMENTS; i++) {
            float angle0 = (float)((Math.PI * 2.0 * i) / (double)HAZE_SEGMENTS);
            float angle1 = (float)((Math.PI * 2.0 * (i + 1)) / (double)HAZE_SEGMENTS);
            float x0 = Mth.cos(angle0) * radius;
            float z0 = Mth.sin(angle0) * radius;
            float x1 = Mth.cos(angle1) * radius;
            float z1 = Mth.sin(angle1) * radius;
            buffer.addVertex(matrix, x0, y0, z0).setColor(red, green, blue, alpha0);
            buffer.addVertex(matrix, x1, y0, z1).setColor(red, green, blue, alpha0);
            buffer.addVertex(matrix, x1, y1, z1).setColor(red, green, blue, alpha1);
            buffer.addVertex(matrix, x0, y1, z0).setColor(red, green, blue, alpha1);
        }
    }

}
