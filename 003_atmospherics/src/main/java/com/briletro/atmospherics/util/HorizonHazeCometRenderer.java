/*
 * Draws a ring of colored horizon haze around the player and a set of comets across the night sky,
 * both as translucent vertex-colored quads built into buffers and drawn with blending. renderHaze
 * reads world time, biome and weather, mixes day, night, rain, thunder, violet and twilight colors
 * into a target, then eases static smoothing state toward that target with time-based exponential
 * steps before emitting a back ring and a primary ring. renderComets derives every comet from
 * world time alone through a seeded hash per slot and cycle, so its two passes, glow first and
 * then tails and cores, agree on each comet's position. The haze smoothing history is kept in
 * static fields between frames and is cleared when the world changes or haze is switched off.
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
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated, and every haze or comet frame reads and writes the same fields.
 */
public final class HorizonHazeCometRenderer {

    /**
     * Number of angular slices in each haze ring; each slice becomes one quad in appendRingBand.
     */
    private static final int HAZE_SEGMENTS = 64;
    /**
     * Vertical slices per gradient in appendRingGradient when alpha does not rise from zero at the
     * bottom.
     */
    private static final int HAZE_VERTICAL_STEPS = 8;
    /**
     * Finer slicing for the bottom fade-in, where the steeper eased curve needs more steps to look
     * smooth.
     */
    private static final int HAZE_BOTTOM_VERTICAL_STEPS = 24;
    /**
     * Upper bound for the configured number of concurrent comet slots.
     */
    private static final int MAX_COMET_SLOTS = 24;
    /**
     * Time constant in seconds for easing the back haze toward its weather fade target.
     */
    private static final float BACK_HAZE_WEATHER_FADE_TAU = 1.5f;

    /**
     * World the smoothed haze values belong to; a different world forces a reset so values from
     * the old world are not eased into the new one.
     */
    private static ClientLevel hazeWorld;
    /**
     * False means the next getSmoothedHaze call copies its targets directly instead of easing from
     * stale values.
     */
    private static boolean hasHazeSmooth;
    private static float hazeR;
    private static float hazeG;
    private static float hazeB;
    private static float hazeStrength;
    private static float hazeBottomY;
    private static float hazeMiddleY;
    private static float hazeTopY;
    private static float hazeRadius;
    /**
     * Nano timestamp of the last primary haze smoothing step, used to get the elapsed seconds.
     */
    private static long hazeLastNanos;
    private static boolean hasBackHazeSmooth;
    private static float backHazeR;
    private static float backHazeG;
    private static float backHazeB;
    private static float backHazeAlpha;
    private static float backHazeBottomY;
    private static float backHazeMiddleY;
    private static float backHazeTopY;
    private static float backHazeRadius;
    private static long backHazeLastNanos;
    /**
     * Starts fully visible; the Long.MIN_VALUE sentinel below makes the first
     * getBackHazeWeatherFade call snap to its target.
     */
    private static float backHazeWeatherFade = 1.0f;
    private static long backHazeWeatherFadeLastNanos = Long.MIN_VALUE;
    /**
     * Remembers that weather was seen on an earlier frame, so the first clear frame can start the
     * suppression delay.
     */
    private static boolean cometWeatherWasActive;
    /**
     * Comets stay hidden until System.nanoTime passes this value.
     */
    private static long cometWeatherSuppressUntilNanos;

    /**
     * Long.MIN_VALUE marks that subTickProgress has not yet recorded a tick.
     */
    private static long lastCometWorldTick = Long.MIN_VALUE;
    private static long lastCometTickNano;
    /**
     * Running estimate of nanoseconds per world tick; 50,000,000 ns corresponds to 20 ticks per
     * second.
     */
    private static double estimatedCometTickNanos = 50_000_000.0;

    private HorizonHazeCometRenderer() {
    }

    /**
     * Each frame the haze targets are rebuilt from config, biome, time and weather, then smoothed
     * and drawn. Every early exit goes through resetHaze so the next visible frame snaps to its
     * targets rather than easing from an old state. The back ring is drawn before the primary
     * ring, and the primary ring is skipped, with only its own smoothing cleared, when the chosen
     * haze settings are disabled.
     */
    public static void renderHaze(PoseStack matrices, Matrix4f projectionMatrix, float tickDelta) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft client = Minecraft.m_91087_();
        // Without config, sky settings, world or player there is nothing to draw, so smoothing is
        // cleared.
        if (cfg == null || cfg.sky == null || client.f_91073_ == null || client.f_91074_ == null) {
            resetHaze();
            return;
        }
        // No horizon haze in the Nether or the End
        if (client.f_91073_.m_46472_() == Level.f_46429_
                || client.f_91073_.m_46472_() == Level.f_46430_) {
            resetHaze();
            return;
        }
        // sanitize runs every frame before fogBlendHorizon is read; a horizon blend of zero or
        // less turns all haze off.
        cfg.sky.sanitize();
        if (cfg.sky.fogBlendHorizon <= 0f) {
            resetHaze();
            return;
        }
        // A missing haze section is replaced with defaults inside the shared config, so later
        // frames and the globalHaze choice below always find an object.
        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();
        if (!cfg.haze.enabled) {
            resetHaze();
            return;
        }
        // On a world change the smoothing is cleared before the new world is recorded; the reset
        // itself sets hazeWorld to null, so swapping these two lines would lose the new world.
        if (hazeWorld != client.f_91073_) {
            resetHaze();
            hazeWorld = client.f_91073_;
        }

        double px = client.f_91074_.m_20185_();
        double py = client.f_91074_.m_20186_();
        double pz = client.f_91074_.m_20189_();

        // rain and thunder levels are bounded to 0..1; they drive color mixing here and the back
        // haze fade further down.
        float rain = Mth.m_14036_(client.f_91073_.m_46722_(1.0f), 0.0f, 1.0f);
        float thunder = Mth.m_14036_(client.f_91073_.m_46661_(1.0f), 0.0f, 1.0f);
        // Weather colors and the night darkening amount come from settings resolved for the
        // player's position.
        WeatherSettings weatherSettings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                client.f_91073_,
                new Vec3(px, py, pz)
        );
        weatherSettings.sanitize();
        // Time of day wraps to 0..23999; a negative value is shifted up, so -1000 becomes 23000.
        long dayTime = client.f_91073_.m_46468_() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }

        BlockPos pos = BlockPos.m_274561_(px, py, pz);
        String biomeId = BiomeBlendUtil.getBiomeId(client.f_91073_, pos);
        // A missing or empty biome id, or no biome list, yields null and disables haze for the
        // frame.
        BiomeFogSettings biome = getCurrentBiomeSettings(cfg, biomeId);
        if (biome == null) {
            resetHaze();
            return;
        }
        biome.sanitize();
        // With globalHaze the shared haze section applies to every biome, otherwise the biome's
        // own; back haze follows the same choice through globalBackHaze and may stay null.
        HazeSettings haze = cfg.globalHaze && cfg.haze != null ? cfg.haze : biome.haze;
        HazeSettings backHaze = biome.backHaze;
        if (cfg.globalBackHaze && cfg.backHaze != null) {
            cfg.backHaze.sanitize();
            backHaze = cfg.backHaze;
        }

        int hazeColor = haze.color;
        int hazeNightColor = haze.nightColor;
        // hazeDayFactor scales day strength by the configured haze time window, while
        // hazeNightBlend sets how far night values apply.
        float hazeDayFactor = DayCycleWindowUtil.factor(dayTime, cfg.hazeTime);
        float hazeNightBlend = DayCycleWindowUtil.factor(dayTime, cfg.nightHazeTime);
        float twilightTimeFactor = getTwilightTimeFactor(cfg, dayTime);
        // Twilight suppresses the night look: hazeNightBlend 0.8 with a twilight factor of 0.5
        // gives an effective night blend of 0.4, so day values still dominate around sunset and
        // sunrise.
        float effectiveNightHazeBlend = hazeNightBlend * (1.0f - twilightTimeFactor);
        float blendedStrength = Mth.m_14179_(effectiveNightHazeBlend, haze.strength * hazeDayFactor, haze.nightStrength);
        float blendedBottomY = Mth.m_14179_(effectiveNightHazeBlend, haze.bottomY, haze.nightBottomY);
        float blendedMiddleY = Mth.m_14179_(effectiveNightHazeBlend, haze.middleY, haze.nightMiddleY);
        float blendedTopY = Mth.m_14179_(effectiveNightHazeBlend, haze.topY, haze.nightTopY);
        float blendedRadius = Mth.m_14179_(effectiveNightHazeBlend, haze.radius, haze.nightRadius);

        // Target opacity comes from horizon blend times strength; resolveHazeAlpha softly caps it
        // above 0.75.
        float targetStrength = resolveHazeAlpha(cfg.sky.fogBlendHorizon, blendedStrength);
        // Colors are packed as 0xRRGGBB; for example 0x336699 unpacks to 0.2, 0.4 and 0.6.
        float dayR = ((hazeColor >> 16) & 0xFF) / 255.0f;
        float dayG = ((hazeColor >> 8) & 0xFF) / 255.0f;
        float dayB = (hazeColor & 0xFF) / 255.0f;
        float nightR = ((hazeNightColor >> 16) & 0xFF) / 255.0f;
        float nightG = ((hazeNightColor >> 8) & 0xFF) / 255.0f;
        float nightB = (hazeNightColor & 0xFF) / 255.0f;
        float targetR = Mth.m_14179_(effectiveNightHazeBlend, dayR, nightR);
        float targetG = Mth.m_14179_(effectiveNightHazeBlend, dayG, nightG);
        float targetB = Mth.m_14179_(effectiveNightHazeBlend, dayB, nightB);

        // Rain and then thunder each pull the color toward their configured haze color in
        // proportion to their level, so thunder is applied on top of the rain result.
        if (rain > 0f) {
            int rainHazeColor = weatherSettings.rainHazeColor & 0xFFFFFF;
            targetR = Mth.m_14179_(rain, targetR, ((rainHazeColor >> 16) & 0xFF) / 255.0f);
            targetG = Mth.m_14179_(rain, targetG, ((rainHazeColor >> 8) & 0xFF) / 255.0f);
            targetB = Mth.m_14179_(rain, targetB, (rainHazeColor & 0xFF) / 255.0f);
        }
        if (thunder > 0f) {
            int thunderHazeColor = weatherSettings.thunderHazeColor & 0xFFFFFF;
            targetR = Mth.m_14179_(thunder, targetR, ((thunderHazeColor >> 16) & 0xFF) / 255.0f);
            targetG = Mth.m_14179_(thunder, targetG, ((thunderHazeColor >> 8) & 0xFF) / 255.0f);
            targetB = Mth.m_14179_(thunder, targetB, (thunderHazeColor & 0xFF) / 255.0f);
        }
        // At night during weather the color is darkened: an effective night blend of 0.5 and
        // hazeNightColorDarkening of 0.4 leave every channel at 80 percent.
        if (rain > 0f || thunder > 0f) {
            float weatherNightDark = effectiveNightHazeBlend * weatherSettings.hazeNightColorDarkening;
            if (weatherNightDark > 0f) {
                float keep = 1.0f - weatherNightDark;
                targetR *= keep;
                targetG *= keep;
                targetB *= keep;
            }
        }

        // The violet and twilight tints below fade out as the stronger of rain or thunder rises,
        // reaching zero at full weather.
        float weatherBlend = Mth.m_14036_(Math.max(rain, thunder), 0.0f, 1.0f);
        float violetHazeTint = getVioletHazeTimeFactor(cfg, dayTime) * (1.0f - weatherBlend);
        if (violetHazeTint > 0f) {
            // The violet factor is boosted by 1.35 and capped at 1, so a time factor of 0.5 mixes
            // in 67.5 percent of the violet color.
            violetHazeTint = Mth.m_14036_(violetHazeTint * 1.35f, 0f, 1f);
            int violetHazeColor = getVioletHazeColor();
            targetR = Mth.m_14179_(violetHazeTint, targetR, ((violetHazeColor >> 16) & 0xFF) / 255.0f);
            targetG = Mth.m_14179_(violetHazeTint, targetG, ((violetHazeColor >> 8) & 0xFF) / 255.0f);
            targetB = Mth.m_14179_(violetHazeTint, targetB, (violetHazeColor & 0xFF) / 255.0f);
        }

        // The twilight tint depends on where the player looks as well as on time; see
        // getTwilightLookTint.
        float twilightTint = getTwilightLookTint(client, cfg, dayTime) * (1.0f - weatherBlend);
        if (twilightTint > 0f) {
            // The tint is first added as light, giving an overlay of 0.74 for a tint of 0.4, then
            // the hue is pulled toward the twilight color by 0.85 times the overlay, about 0.63
            // here, so the result is both brighter and shifted in hue.
            float overlay = Mth.m_14036_(twilightTint * 1.85f, 0f, 1f);
            int twilightColor = getTwilightHazeColor();
            float twilightR = ((twilightColor >> 16) & 0xFF) / 255.0f;
            float twilightG = ((twilightColor >> 8) & 0xFF) / 255.0f;
            float twilightB = (twilightColor & 0xFF) / 255.0f;
            targetR = overlayAdd(targetR, twilightR, overlay);
            targetG = overlayAdd(targetG, twilightG, overlay);
            targetB = overlayAdd(targetB, twilightB, overlay);
            float huePull = Mth.m_14036_(overlay * 0.85f, 0f, 0.85f);
            targetR = Mth.m_14179_(huePull, targetR, twilightR);
            targetG = Mth.m_14179_(huePull, targetG, twilightG);
            targetB = Mth.m_14179_(huePull, targetB, twilightB);
        }

        // All configured haze heights are shifted by cfg.hazeYOffset.
        float yOffset = cfg.hazeYOffset;
        Matrix4f m = matrices.m_85850_().m_252922_();
        // The bottom is expressed relative to the player's y, which the -64 alignment below
        // compares against.
        float bottom = blendedBottomY + yOffset - (float) py;
        // Back haze uses the same twilight-suppressed night blend as the primary haze.
        float backNightBlend = hazeNightBlend * (1.0f - twilightTimeFactor);
        // A null back haze gets an infinite bottom so it can never lower the shared bottom.
        float backBottom = backHaze == null
                ? Float.POSITIVE_INFINITY
                : Mth.m_14179_(backNightBlend, backHaze.bottomY, backHaze.nightBottomY) + yOffset - (float) py;
        // sharedBottom ends as the lowest bottom among enabled layers, or stays infinite when none
        // is enabled.
        float sharedBottom = Float.POSITIVE_INFINITY;
        if (haze.enabled) {
            sharedBottom = Math.min(sharedBottom, bottom);
        }
        if (backHaze != null && backHaze.enabled) {
            sharedBottom = Math.min(sharedBottom, backBottom);
        }
        // Bottoms above -64 relative to the player are pulled down to a common level
        boolean alignHazeBottoms = sharedBottom > -64f;
        // Example: enabled bottoms of -20 and 10 give a shared bottom of -20, which is above -64,
        // so both rings start at -64; if one bottom were -80, each ring would keep its own bottom.
        if (alignHazeBottoms) {
            sharedBottom = -64f;
        }

        if (backHaze != null) {
            // Back haze strength follows the day window and the night blend the same way as the
            // primary haze.
            float backStrength = Mth.m_14179_(backNightBlend, backHaze.strength * hazeDayFactor, backHaze.nightStrength);
            float backWeatherFade = getBackHazeWeatherFade(rain, thunder);
            // Back haze fades with hazeNightBlend itself, not the twilight-reduced value, so it is
            // gone at full night even during twilight windows.
            float backDaylightFade = 1.0f - hazeNightBlend;
            // A disabled back haze still runs the smoothing with a target alpha of zero, so it
            // fades out instead of vanishing.
            float backAlphaTarget = backHaze.enabled
                    ? resolveHazeAlpha(cfg.sky.fogBlendHorizon, backStrength) * backWeatherFade * backDaylightFade
                    : 0f;
            float backBottomY = alignHazeBottoms ? sharedBottom : backBottom;
            float backMiddleY = Mth.m_14179_(backNightBlend, backHaze.middleY, backHaze.nightMiddleY) + yOffset;
            float backTopY = Mth.m_14179_(backNightBlend, backHaze.topY, backHaze.nightTopY) + yOffset;
            float backRadius = Mth.m_14179_(backNightBlend, backHaze.radius, backHaze.nightRadius);

            int backDayColor = backHaze.color & 0xFFFFFF;
            int backNightColor = backHaze.nightColor & 0xFFFFFF;
            float backRed = Mth.m_14179_(backNightBlend, ((backDayColor >> 16) & 0xFF) / 255.0f, ((backNightColor >> 16) & 0xFF) / 255.0f);
            float backGreen = Mth.m_14179_(backNightBlend, ((backDayColor >> 8) & 0xFF) / 255.0f, ((backNightColor >> 8) & 0xFF) / 255.0f);
            float backBlue = Mth.m_14179_(backNightBlend, (backDayColor & 0xFF) / 255.0f, (backNightColor & 0xFF) / 255.0f);

            // The returned array holds R, G, B, alpha, bottom, middle, top and radius in that
            // order.
            float[] backSmooth = getSmoothedBackHaze(cfg, biomeId, backRed, backGreen, backBlue, backAlphaTarget,
                    backBottomY, backMiddleY, backTopY, backRadius);
            // Alpha is truncated while the color channels are rounded; all four are bounded to
            // 0..255.
            int backAlpha = Mth.m_14045_((int) (backSmooth[3] * 255.0f), 0, 255);
            int backRedByte = Mth.m_14045_(Math.round(backSmooth[0] * 255.0f), 0, 255);
            int backGreenByte = Mth.m_14045_(Math.round(backSmooth[1] * 255.0f), 0, 255);
            int backBlueByte = Mth.m_14045_(Math.round(backSmooth[2] * 255.0f), 0, 255);
            // Nothing is drawn when the smoothed alpha truncates to zero or the radius is not
            // positive. The ring fades in from the bottom to the middle and out again from the
            // middle to the top.
            if (backAlpha > 0 && backSmooth[7] > 0f) {
                BufferBuilder backBuffer = Render3DUtil.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                appendRingGradient(m, backBuffer, backSmooth[4], 0, backSmooth[5], backAlpha, backSmooth[7], backRedByte, backGreenByte, backBlueByte);
                appendRingGradient(m, backBuffer, backSmooth[5], backAlpha, backSmooth[6], 0, backSmooth[7], backRedByte, backGreenByte, backBlueByte);
                drawBuffer(backBuffer);
            }
        }

        // Only the primary smoothing is cleared here, because the back haze above has already been
        // drawn this frame.
        if (!haze.enabled) {
            resetPrimaryHaze();
            return;
        }

        float targetBottomY = alignHazeBottoms ? sharedBottom : bottom;
        blendedMiddleY += yOffset;
        blendedTopY += yOffset;

        // A twilight tint above 0.01 requests the faster color easing in getSmoothedHaze so the
        // tint follows the camera quickly.
        float[] smooth = getSmoothedHaze(cfg, biomeId, targetR, targetG, targetB, targetStrength,
            targetBottomY, blendedMiddleY, blendedTopY, blendedRadius,
            twilightTint > 0.01f);
        int hazeRed = Mth.m_14045_(Math.round(smooth[0] * 255.0f), 0, 255);
        int hazeGreen = Mth.m_14045_(Math.round(smooth[1] * 255.0f), 0, 255);
        int hazeBlue = Mth.m_14045_(Math.round(smooth[2] * 255.0f), 0, 255);
        // The primary ring uses the same two gradients as the back ring: zero at the bottom,
        // midAlpha at the middle and zero at the top.
        int midAlpha = Mth.m_14045_((int) (smooth[3] * 255.0f), 0, 255);
        int topAlpha = 0;

        BufferBuilder buffer = Render3DUtil.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        appendRingGradient(m, buffer, smooth[4], 0, smooth[5], midAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        appendRingGradient(m, buffer, smooth[5], midAlpha, smooth[6], topAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        drawBuffer(buffer);
    }

    /**
     * Comets are drawn only at night, with no rain or thunder and not within three seconds after
     * weather ends. Each slot is evaluated twice with the same worldTime, first into a glow buffer
     * and then into a buffer for tails and cores, and the glow buffer is drawn first.
     */
    public static void renderComets(PoseStack matrices, Matrix4f projectionMatrix, float tickDelta) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91074_ == null) {
            return;
        }
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return;
        }
        // A missing comet section is replaced with defaults and sanitized every frame before use.
        if (cfg.comets == null) {
            cfg.comets = new CometSettings();
        }
        cfg.comets.sanitize();
        CometSettings comets = cfg.comets;
        if (!comets.enabled) {
            return;
        }

        long dayTime = client.f_91073_.m_46468_() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        // getNightFactor is zero for dayTime below 14000, so daytime frames stop here.
        float night = getNightFactor(dayTime);
        if (night <= 0.001f) {
            return;
        }
        float rain = Mth.m_14036_(client.f_91073_.m_46722_(1.0f), 0.0f, 1.0f);
        float thunder = Mth.m_14036_(client.f_91073_.m_46661_(1.0f), 0.0f, 1.0f);
        long nowNanos = System.nanoTime();
        // Weather counts as active when either world check reports it or either level is above
        // zero.
        boolean weatherActive = client.f_91073_.m_46471_()
                || client.f_91073_.m_46470_()
                || rain > 0.0f
                || thunder > 0.0f;
        // Comets stay hidden during weather and for a few seconds after it clears
        if (weatherActive) {
            // Each weather frame pushes the end of the suppression at least three seconds ahead of
            // now.
            cometWeatherWasActive = true;
            cometWeatherSuppressUntilNanos = Math.max(cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
            return;
        } else {
            // On the first clear frame the three-second delay restarts from now, so comets return
            // three seconds after the weather clears.
            if (cometWeatherWasActive) {
                cometWeatherWasActive = false;
                cometWeatherSuppressUntilNanos = Math.max(cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
            }
            if (nowNanos < cometWeatherSuppressUntilNanos) {
                return;
            }
        }
        // visibility equals the night factor here; during the 14000 to 16000 ramp it grows from 0
        // to 1.
        float visibility = Mth.m_14036_(night, 0f, 1f);
        if (visibility <= 0.01f) {
            return;
        }

        // worldTime adds a fractional tick estimate to the game time so comets move smoothly
        // between ticks.
        long cometWorldTick = client.f_91073_.m_46467_();
        double worldTime = cometWorldTick + subTickProgress(cometWorldTick);

        Matrix4f m = matrices.m_85850_().m_252922_();
        // maxConcurrent is bounded to 1..24 slots; each slot shows at most one comet at a time.
        int slotCount = Mth.m_14045_(comets.maxConcurrent, 1, MAX_COMET_SLOTS);

        BufferBuilder glowBuffer = Render3DUtil.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int drawn = 0;
        for (int i = 0; i < slotCount; i++) {
            drawn += appendComet(m, null, glowBuffer, worldTime, i, visibility, comets);
        }
        // The glow builder is finished with the same call drawBuffer uses, but only drawn when at
        // least one comet was appended.
        if (drawn > 0) {
            drawBuffer(glowBuffer);
        } else {
            glowBuffer.m_231168_();
        }

        // This pass hands appendComet the main buffer and a null glow buffer, so only tails and
        // cores are emitted and its count is not needed.
        BufferBuilder buffer = Render3DUtil.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < slotCount; i++) {
            appendComet(m, buffer, null, worldTime, i, visibility, comets);
        }
        drawBuffer(buffer);
    }

    /**
     * Finishes the builder and draws the result with the shader set below, a white shader color so
     * vertex colors pass through unchanged, and default alpha blending. A null result means there
     * is nothing to draw.
     */
    private static void drawBuffer(BufferBuilder buffer) {
        BufferBuilder.RenderedBuffer built = buffer.m_231168_();
        if (built == null) {
            return;
        }
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Render3DUtil.drawBuilt(built);
    }

    /**
     * Returns null when the config, its biome list or the id is missing or empty; otherwise the
     * settings come from BiomeBlendUtil.
     */
    private static BiomeFogSettings getCurrentBiomeSettings(FogConfig cfg, String biomeId) {
        if (cfg == null || cfg.biomes == null || biomeId == null || biomeId.isEmpty()) {
            return null;
        }
        return BiomeBlendUtil.resolveSettings(cfg, biomeId);
    }

    /**
     * Maps horizonBlend times strength divided by 4 to an opacity that is linear up to 0.75 and
     * then approaches 1 slowly. Example: blend 2 and strength 2 give linear 1.0, so the result is
     * 0.75 + 0.25 * (1 - e^(-0.0375)), about 0.759. Negative products become 0.
     */
    private static float resolveHazeAlpha(float horizonBlend, float strength) {
        float linear = Math.max(0f, horizonBlend * strength / 4f);
        if (linear <= 0.75f) {
            return linear;
        }
        return Mth.m_14036_(0.75f + 0.25f * (1f - (float) Math.exp(-(linear - 0.75f) * 0.15f)), 0f, 1f);
    }

    /**
     * Eases a 0..1 fade toward 1 minus the stronger of rain and thunder with a 1.5 second time
     * constant. Full rain drives the target to 0, and one half-second step moves the fade 1 -
     * e^(-1/3), about 28 percent, of the way.
     */
    private static float getBackHazeWeatherFade(float rain, float thunder) {
        long now = System.nanoTime();
        float target = 1f - Mth.m_14036_(Math.max(rain, thunder), 0f, 1f);
        // The first call snaps to the target, so a world loaded during rain does not fade its back
        // haze out.
        if (backHazeWeatherFadeLastNanos == Long.MIN_VALUE) {
            backHazeWeatherFade = target;
        } else {
            // Elapsed time is held to 0..0.5 s, so a long pause between frames moves the value by
            // at most one capped step.
            float dt = Math.max(0f, Math.min(0.5f, (now - backHazeWeatherFadeLastNanos) / 1_000_000_000f));
            backHazeWeatherFade = Mth.m_14179_(expAlpha(dt, BACK_HAZE_WEATHER_FADE_TAU), backHazeWeatherFade, target);
        }
        backHazeWeatherFadeLastNanos = now;
        return backHazeWeatherFade;
    }

    /**
     * Keeps eight eased back haze values. The first call after a reset, and any frame where
     * AtmosphericsClient asks for instant apply for this biome or for "sky", copies the targets;
     * otherwise colors ease with the color time constant and alpha, heights and radius with the
     * distance one.
     */
    private static float[] getSmoothedBackHaze(FogConfig cfg, String biomeId, float targetR, float targetG, float targetB,
                                               float targetAlpha, float targetBottomY, float targetMiddleY,
                                               float targetTopY, float targetRadius) {
        long now = System.nanoTime();
        if (!hasBackHazeSmooth) {
            backHazeR = targetR;
            backHazeG = targetG;
            backHazeB = targetB;
            backHazeAlpha = targetAlpha;
            backHazeBottomY = targetBottomY;
            backHazeMiddleY = targetMiddleY;
            backHazeTopY = targetTopY;
            backHazeRadius = targetRadius;
            backHazeLastNanos = now;
            hasBackHazeSmooth = true;
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId)
                || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            backHazeR = targetR;
            backHazeG = targetG;
            backHazeB = targetB;
            backHazeAlpha = targetAlpha;
            backHazeBottomY = targetBottomY;
            backHazeMiddleY = targetMiddleY;
            backHazeTopY = targetTopY;
            backHazeRadius = targetRadius;
            backHazeLastNanos = now;
        } else {
            // Elapsed seconds are held to 0..0.5 so a stall does not jump the values toward their
            // targets.
            float dt = Math.max(0f, Math.min(0.5f, (now - backHazeLastNanos) / 1_000_000_000f));
            backHazeLastNanos = now;
            // Configured time constants are bounded to 0.05..2 s, scaled by the preset multiplier,
            // then bounded to 0.05..12 s. With a tau of 2 s and a 16 ms frame each value moves
            // about 0.8 percent toward its target.
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            float colorTau = (cfg == null ? 2.0f : Mth.m_14036_(cfg.transitionColorTau, 0.05f, 2.0f)) * blendBoost;
            float distTau = (cfg == null ? 2.0f : Mth.m_14036_(cfg.transitionDistanceTau, 0.05f, 2.0f)) * blendBoost;
            float colorAlpha = expAlpha(dt, Mth.m_14036_(colorTau, 0.05f, 12.0f));
            float distAlpha = expAlpha(dt, Mth.m_14036_(distTau, 0.05f, 12.0f));
            backHazeR = Mth.m_14179_(colorAlpha, backHazeR, targetR);
            backHazeG = Mth.m_14179_(colorAlpha, backHazeG, targetG);
            backHazeB = Mth.m_14179_(colorAlpha, backHazeB, targetB);
            backHazeAlpha = Mth.m_14179_(distAlpha, backHazeAlpha, targetAlpha);
            backHazeBottomY = Mth.m_14179_(distAlpha, backHazeBottomY, targetBottomY);
            backHazeMiddleY = Mth.m_14179_(distAlpha, backHazeMiddleY, targetMiddleY);
            backHazeTopY = Mth.m_14179_(distAlpha, backHazeTopY, targetTopY);
            backHazeRadius = Mth.m_14179_(distAlpha, backHazeRadius, targetRadius);
        }
        return backHazeValues();
    }

    /**
     * Builds a new array on each call, so a caller's copy is not changed by later smoothing steps.
     */
    private static float[] backHazeValues() {
        return new float[]{backHazeR, backHazeG, backHazeB, backHazeAlpha, backHazeBottomY, backHazeMiddleY, backHazeTopY, backHazeRadius};
    }

    /**
     * Same scheme as getSmoothedBackHaze for the primary haze, with one addition: when
     * fastTwilightColor is set, colors use whichever rate is faster, the normal one or one with 12
     * percent of the color time constant (at least 0.06 s).
     */
    private static float[] getSmoothedHaze(FogConfig cfg, String biomeId, float targetR, float targetG, float targetB,
                                           float targetStrength, float targetBottomY, float targetMiddleY,
                                           float targetTopY, float targetRadius, boolean fastTwilightColor) {
        long now = System.nanoTime();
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
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId)
                || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            hazeR = targetR;
            hazeG = targetG;
            hazeB = targetB;
            hazeStrength = targetStrength;
            hazeBottomY = targetBottomY;
            hazeMiddleY = targetMiddleY;
            hazeTopY = targetTopY;
            hazeRadius = targetRadius;
            hazeLastNanos = now;
        } else {
            float dt = Math.max(0f, Math.min(0.5f, (now - hazeLastNanos) / 1_000_000_000f));
            hazeLastNanos = now;
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            float colorTau = (cfg == null ? 2.0f : Mth.m_14036_(cfg.transitionColorTau, 0.05f, 2.0f)) * blendBoost;
            float distTau = (cfg == null ? 2.0f : Mth.m_14036_(cfg.transitionDistanceTau, 0.05f, 2.0f)) * blendBoost;
            colorTau = Mth.m_14036_(colorTau, 0.05f, 12.0f);
            distTau = Mth.m_14036_(distTau, 0.05f, 12.0f);
            float colorAlpha = expAlpha(dt, colorTau);
            // Example: colorTau 2 gives a twilight tau of 0.24 s, so a 16 ms frame moves color
            // about 6.4 percent instead of 0.8 percent.
            if (fastTwilightColor) {
                float twilightAlpha = expAlpha(dt, Math.max(0.06f, colorTau * 0.12f));
                colorAlpha = Math.max(colorAlpha, twilightAlpha);
            }
            float distAlpha = expAlpha(dt, distTau);
            hazeR = Mth.m_14179_(colorAlpha, hazeR, targetR);
            hazeG = Mth.m_14179_(colorAlpha, hazeG, targetG);
            hazeB = Mth.m_14179_(colorAlpha, hazeB, targetB);
            hazeStrength = Mth.m_14179_(distAlpha, hazeStrength, targetStrength);
            hazeBottomY = Mth.m_14179_(distAlpha, hazeBottomY, targetBottomY);
            hazeMiddleY = Mth.m_14179_(distAlpha, hazeMiddleY, targetMiddleY);
            hazeTopY = Mth.m_14179_(distAlpha, hazeTopY, targetTopY);
            hazeRadius = Mth.m_14179_(distAlpha, hazeRadius, targetRadius);
        }
        return new float[]{hazeR, hazeG, hazeB, hazeStrength, hazeBottomY, hazeMiddleY, hazeTopY, hazeRadius};
    }

    /**
     * Returns how strongly the twilight tint applies to the current view: the twilight time
     * factor, times how far the look vector points toward a sun direction derived from dayTime,
     * times how level the look is, times 0.85, bounded to 0..1. Looking away from that direction
     * gives 0.
     */
    private static float getTwilightLookTint(Minecraft client, FogConfig cfg, long dayTime) {
        if (client.f_91073_ == null || client.f_91074_ == null) {
            return 0f;
        }
        float twilightTime = getTwilightTimeFactor(cfg, dayTime);
        if (twilightTime <= 0f) {
            return 0f;
        }

        Vec3 look = client.f_91074_.m_20252_(1.0f).m_82541_();
        // The sun direction angle turns once per 24000-tick day, and the vector built from it has
        // no z part.
        float yaw = (dayTime / 24000f) * 6.2831855f - 1.5707964f;
        Vec3 sunDir = new Vec3(-Mth.m_14031_(yaw), Mth.m_14089_(yaw), 0.0).m_82541_();
        float towardSun = (float) Math.max(0.0, look.m_82526_(sunDir));
        // horizon is 1 minus the absolute vertical part of the look vector, so level views score
        // highest and straight up or down scores 0.
        float horizon = Mth.m_14036_(1.0f - Math.abs((float) look.f_82480_), 0f, 1f);
        float directional = towardSun * horizon;
        return Mth.m_14036_(twilightTime * directional * 0.85f, 0f, 1f);
    }

    /**
     * Returns the larger of the sunset and sunrise window factors, or 0 without config.
     */
    private static float getTwilightTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) {
            return 0f;
        }
        float sunset = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * Same as getTwilightTimeFactor but over the violet haze sunset and sunrise windows.
     */
    private static float getVioletHazeTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) {
            return 0f;
        }
        float sunset = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * The factor is 0 before 14000 and eases up to 1 by 16000. It stays 1 through 22000 and eases
     * back to 0 by 24000.
     */
    private static float getNightFactor(long dayTime) {
        if (dayTime < 14000L) {
            return 0f;
        }
        // Example: dayTime 15000 is halfway through the ramp and gives 0.5; 23000 gives 1 - 0.5 =
        // 0.5.
        if (dayTime < 16000L) {
            return smoothstep(14000f, 16000f, dayTime);
        }
        if (dayTime <= 22000L) {
            return 1f;
        }
        return 1f - smoothstep(22000f, 24000f, dayTime);
    }

    /**
     * Hermite ease: t is the position of x between the edges, bounded to 0..1, shaped as 3t^2 -
     * 2t^3. With edges 0 and 1, x of 0.25 gives 0.15625.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.m_14036_((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Computes one comet for a slot and appends it to whichever buffers are non-null, returning 1
     * when the comet is inside its visible span and passed its spawn roll, else 0. Every random
     * value comes from cycleSeed, so the same worldTime and slot always produce the same comet;
     * that lets renderComets call this twice per frame and get matching glow and core.
     */
    private static int appendComet(Matrix4f matrix, BufferBuilder buffer, BufferBuilder glowBuffer, double worldTime, int slot, float visibility, CometSettings comets) {
        // Config values are bounded here as well, so the cycle math below never divides by a spawn
        // rate under 0.3.
        float spawnRate = Mth.m_14036_(comets.spawnRate, 0.3f, 3.0f);
        float speedScale = Mth.m_14036_(comets.speed, 0.25f, 3.0f);
        float sizeScale = Mth.m_14036_(comets.size, 0.35f, 2.2f);
        float tailScale = Mth.m_14036_(comets.tailLength, 0.5f, 3.0f);
        float brightnessScale = Mth.m_14036_(comets.brightness, 0.2f, 1.0f);

        // Each slot runs its own deterministic spawn cycle derived from world time
        double timeline = worldTime + (double) slot * 47.0;
        // Cycle length in ticks shrinks as spawnRate grows: rate 1 gives 300, rate 3 gives 100,
        // rate 0.3 gives 1000, never below 72. The 47-tick offset per slot keeps slots from
        // starting together.
        int cycle = Math.max(72, Math.round(300f / spawnRate));
        long eventIndex = (long) Math.floor(timeline / cycle);
        // The seed mixes the cycle index and slot, so each cycle of each slot gets its own comet.
        long cycleSeed = mix64(eventIndex * 0x9E3779B97F4A7C15L + ((long) slot * -3335678366873096957L));
        // Active time is 54 to 80 ticks; with the 10 fade-out ticks the visible span is bounded to
        // 28..maxVisible. For a 300-tick cycle maxVisible is 300 - 36 = 264, so a comet shows for
        // 64 to 90 ticks and the rest of the cycle is empty sky.
        int activeTicks = Math.max(24, Math.round(54f + rand01(cycleSeed ^ 0x1F123BB5CAFE77L) * 26f));
        int fadeOutTicks = 10;
        int maxVisible = cycle - Math.max(8, Math.round(cycle * 0.12f));
        int visibleTicks = Mth.m_14045_(activeTicks + fadeOutTicks, 28, maxVisible);
        // phase is the tick offset inside the current cycle; the modulo path only runs if
        // floating-point rounding puts it outside 0..cycle.
        double phase = timeline - ((double) eventIndex * (double) cycle);
        if (phase < 0.0 || phase >= (double) cycle) {
            phase = ((phase % cycle) + cycle) % cycle;
        }
        if (phase >= visibleTicks) {
            return 0;
        }
        // Not every cycle spawns: spawnRate 1 gives a 55 percent chance, and the chance stays
        // between 35 and 95 percent.
        float spawnChance = Mth.m_14036_(0.35f + spawnRate * 0.20f, 0.35f, 0.95f);
        if (rand01(cycleSeed ^ 0x6A09E667F3BCC909L) > spawnChance) {
            return 0;
        }
        // life runs from 0 at spawn to 1 at the last visible tick.
        float life = (float) (phase / Math.max(1.0, visibleTicks - 1.0));
        life = Mth.m_14036_(life, 0f, 1f);

        // lifeStep is the offset used to sample the path on both sides of the head; for 80 visible
        // ticks it is 1/128.
        float lifeStep = 1f / Math.max(20f, visibleTicks * 1.6f);
        // Azimuth, elevation and base travel distance use different salts on the seed so they vary
        // independently.
        float azimuthDeg = randRange(cycleSeed ^ 0xBADC0FFEE0DDF00DL, -170f, 170f);
        float elevationDeg = randRange(cycleSeed ^ 0xC001D00D55AA77L, 24f, 78f);
        float baseTravelDistance = randRange(cycleSeed ^ 0xF00DFACE44332211L, 120f, 180f);
        float flightAngleDeg = Mth.m_14036_(comets.flightAngle, -180f, 180f);

        // The head starts 96 units out along the chosen direction and moves along the configured
        // flight direction, scaled by the travel distance and by speed.
        Vec3 startDir = dirFromSpherical(azimuthDeg, elevationDeg);
        Vec3 startHead = startDir.m_82490_(96.0);
        Vec3 motion = cometFlightMotion(flightAngleDeg);
        float travelDistance = cometTravelDistanceToHorizon(startHead, motion, baseTravelDistance) * speedScale;
        Vec3 head = startHead.m_82549_(motion.m_82490_(travelDistance * life));
        Vec3 headDir = head.m_82541_();

        // Direction of travel is measured between two path points around life, falling back to the
        // raw motion when they coincide.
        float lifeA = Math.max(0f, life - lifeStep);
        float lifeB = Math.min(1f, life + lifeStep);
        Vec3 dirA = startHead.m_82549_(motion.m_82490_(travelDistance * lifeA));
        Vec3 dirB = startHead.m_82549_(motion.m_82490_(travelDistance * lifeB));
        Vec3 sampledMotion = dirB.m_82546_(dirA).m_82541_();
        if (sampledMotion.m_82556_() < 1.0e-5) {
            sampledMotion = motion;
        }

        // side spans the comet's width; if the computed vector is near zero length, a horizontal
        // vector from headDir's x and z is tried, then the x axis.
        Vec3 side = sampledMotion.m_82537_(headDir).m_82541_();
        if (side.m_82556_() < 1.0e-5) {
            side = new Vec3(headDir.f_82481_, 0.0, -headDir.f_82479_).m_82541_();
            if (side.m_82556_() < 1.0e-5) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
        }

        // Preset 3 resolves to a per-comet choice; the head takes the color at position 0 of the
        // tail gradient.
        int cometColorMode = resolveCometColorMode(comets.colorPreset, cycleSeed);
        int[] headColor = getCometColorAt(cometColorMode, 0.0f);
        int headR = headColor[0];
        int headG = headColor[1];
        int headB = headColor[2];

        // Alpha fades in over the first 16 percent of life and out over the last 12 percent; at
        // life 0.08 appear is 0.5.
        float appear = smoothstep(0f, 0.16f, life);
        float disappear = 1.0f - smoothstep(0.88f, 1f, life);
        float lifeEnvelope = Mth.m_14036_(appear * disappear, 0f, 1f);
        // Night visibility and brightness scale the envelope, and the 1.2 factor lets mid-life
        // alpha reach the upper bound of 1.
        float alpha = Mth.m_14036_(visibility * lifeEnvelope * 1.20f * brightnessScale, 0f, 1f);
        // The head shrinks to 28 percent of its size over the last 28 percent of life.
        float sizeEnvelope = Mth.m_14179_(smoothstep(0.72f, 1f, life), 1f, 0.28f);

        float tailLength = randRange(cycleSeed ^ 0x9988776655443322L, 8f, 16f) * tailScale;
        float headWidth = randRange(cycleSeed ^ 0x1234432112344321L, 0.18f, 0.34f) * sizeScale * sizeEnvelope;
        float glowWidth = headWidth * 2.1f;
        // The tail grows between life 0.02 and 0.30 and shrinks to nothing over the last 12
        // percent, while tailFadeToCoreProgress makes its far end fade back toward the head across
        // the whole life.
        float tailAppearProgress = smoothstep(0.02f, 0.30f, life);
        float tailEndShrink = 1f - smoothstep(0.88f, 1f, life);
        float tailFadeToCoreProgress = smoothstep(0f, 1f, life);
        float effectiveTailLength = tailLength * tailAppearProgress * tailEndShrink;

        // Two tails are drawn: a narrow bright tail whose end keeps a faint alpha, and a wider
        // glow tail that fades to zero. Tails of 0.06 units or less are skipped.
        if (buffer != null && effectiveTailLength > 0.06f) {
            appendCometTail(matrix, buffer, head, sampledMotion, side, effectiveTailLength,
                headWidth, headWidth * 0.18f, cometColorMode,
                Mth.m_14045_((int) (alpha * 255f), 0, 255),
                Mth.m_14045_((int) (alpha * 22f), 0, 40),
                tailFadeToCoreProgress);
            appendCometTail(matrix, buffer, head, sampledMotion, side, effectiveTailLength,
                glowWidth, glowWidth * 0.24f, cometColorMode,
                Mth.m_14045_((int) (alpha * 136f), 0, 170),
                0,
                tailFadeToCoreProgress);
        }

        // coreUp is passed as the forward axis of the core diamonds, with world up as fallback
        // when it is near zero.
        Vec3 coreUp = headDir.m_82537_(side).m_82541_();
        if (coreUp.m_82556_() < 1.0e-5) {
            coreUp = new Vec3(0.0, 1.0, 0.0);
        }

        if (glowBuffer != null) {
            // The glow pulse phase advances with worldTime and is offset per slot and per comet,
            // so glows do not pulse in step.
            float glowPhase = (float) (worldTime * 0.62 + slot * 1.91 + rand01(cycleSeed ^ 0x51F15EEDBEEFL) * 6.2831855f);
            appendCoreGlow(matrix, glowBuffer, head, sampledMotion, side, headWidth, headR, headG, headB, alpha, glowPhase);
        }

        if (buffer != null) {
            appendCometCore(matrix, buffer, head, side, coreUp, headWidth, headR, headG, headB, alpha);
        }
        // Returns 1 in the second pass too; renderComets only uses the count from the glow pass.
        return 1;
    }

    /**
     * Splits the tail into 7 segments running back from the head along motion. Width and alpha are
     * interpolated from head to tail values at each segment end, alpha is then multiplied by the
     * tip fade, and colors follow the preset gradient, so each quad meets the next one with the
     * same values.
     */
    private static void appendCometTail(Matrix4f matrix, BufferBuilder buffer, Vec3 head, Vec3 motion, Vec3 side,
                                        float tailLength, float widthHead, float widthTail, int colorPreset,
                                        int alphaHead, int alphaTail, float fadeToCoreProgress) {
        int segments = 7;
        for (int i = 0; i < segments; i++) {
            float from = (float) i / (float) segments;
            float to = (float) (i + 1) / (float) segments;
            Vec3 segHead = head.m_82546_(motion.m_82490_(tailLength * from));
            Vec3 segTail = head.m_82546_(motion.m_82490_(tailLength * to));
            float segWidthHead = Mth.m_14179_(from, widthHead, widthTail);
            float segWidthTail = Mth.m_14179_(to, widthHead, widthTail);
            float baseAlphaHead = Mth.m_14179_(from, alphaHead, alphaTail);
            float baseAlphaTail = Mth.m_14179_(to, alphaHead, alphaTail);
            float tipFadeHead = getCometTipFade(from, fadeToCoreProgress);
            float tipFadeTail = getCometTipFade(to, fadeToCoreProgress);
            int segAlphaHead = Mth.m_14045_((int) (baseAlphaHead * tipFadeHead), 0, 255);
            int segAlphaTail = Mth.m_14045_((int) (baseAlphaTail * tipFadeTail), 0, 255);
            // Segments fully faded at both ends add no quads.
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
     * Returns 1 for tail positions before the cutoff and 0 beyond a 0.25-wide band after it, with
     * a smooth fall between. With progress 0.5 the cutoff is 0.5, position 0.625 gives 0.5 and 0.8
     * gives 0. Progress 0 leaves the whole tail visible.
     */
    private static float getCometTipFade(float positionOnTail, float fadeToCoreProgress) {
        float progress = Mth.m_14036_(fadeToCoreProgress, 0f, 1f);
        if (progress <= 0f) {
            return 1f;
        }
        float cutoff = 1f - progress;
        float fadeBand = 0.25f;
        return 1f - smoothstep(cutoff, Math.min(1f, cutoff + fadeBand), positionOnTail);
    }

    /**
     * Appends one tapered quad between two tail points, offset sideways by each end's half-width,
     * then a second quad over the same corners in the opposite order, so both windings are
     * present.
     */
    private static void appendTrailQuadGradient(Matrix4f matrix, BufferBuilder buffer, Vec3 head, Vec3 tail, Vec3 side,
                                                float widthHead, float widthTail, int rHead, int gHead, int bHead,
                                                int rTail, int gTail, int bTail, int alphaHead, int alphaTail) {
        // t1 lies on the minus side and t2 on the plus side, so h1, h2, t1, t2 go around the quad
        // instead of crossing it.
        Vec3 h1 = head.m_82549_(side.m_82490_(widthHead));
        Vec3 h2 = head.m_82546_(side.m_82490_(widthHead));
        Vec3 t1 = tail.m_82546_(side.m_82490_(widthTail));
        Vec3 t2 = tail.m_82549_(side.m_82490_(widthTail));

        // Front face
        buffer.m_252986_(matrix, (float) h1.f_82479_, (float) h1.f_82480_, (float) h1.f_82481_).m_6122_(rHead, gHead, bHead, alphaHead).m_5752_();
        buffer.m_252986_(matrix, (float) h2.f_82479_, (float) h2.f_82480_, (float) h2.f_82481_).m_6122_(rHead, gHead, bHead, alphaHead).m_5752_();
        buffer.m_252986_(matrix, (float) t1.f_82479_, (float) t1.f_82480_, (float) t1.f_82481_).m_6122_(rTail, gTail, bTail, alphaTail).m_5752_();
        buffer.m_252986_(matrix, (float) t2.f_82479_, (float) t2.f_82480_, (float) t2.f_82481_).m_6122_(rTail, gTail, bTail, alphaTail).m_5752_();

        // Back face with reversed winding
        buffer.m_252986_(matrix, (float) h1.f_82479_, (float) h1.f_82480_, (float) h1.f_82481_).m_6122_(rHead, gHead, bHead, alphaHead).m_5752_();
        buffer.m_252986_(matrix, (float) t2.f_82479_, (float) t2.f_82480_, (float) t2.f_82481_).m_6122_(rTail, gTail, bTail, alphaTail).m_5752_();
        buffer.m_252986_(matrix, (float) t1.f_82479_, (float) t1.f_82480_, (float) t1.f_82481_).m_6122_(rTail, gTail, bTail, alphaTail).m_5752_();
        buffer.m_252986_(matrix, (float) h2.f_82479_, (float) h2.f_82480_, (float) h2.f_82481_).m_6122_(rHead, gHead, bHead, alphaHead).m_5752_();
    }

    /**
     * Layers three diamonds at the head: a base-color edge diamond, a smaller hot diamond nudged
     * forward, and a small white highlight further forward and to one side. Example: a green
     * channel of 190 becomes 190 plus 72 percent of the remaining 65, about 236, with red forced
     * to 255.
     */
    private static void appendCometCore(Matrix4f matrix, BufferBuilder buffer, Vec3 center, Vec3 side, Vec3 forward,
                                        float headWidth, int r, int g, int b, float alpha) {
        int hotR = 255;
        int hotG = Mth.m_14045_(g + Mth.m_14143_(0.72f * (255 - g)), 0, 255);
        int hotB = Mth.m_14045_(b + Mth.m_14143_(0.72f * (255 - b)), 0, 255);
        int coreAlpha = Mth.m_14045_((int) (alpha * 255f), 0, 255);
        int edgeAlpha = Mth.m_14045_((int) (alpha * 185f), 0, 230);
        int highlightAlpha = Mth.m_14045_((int) (alpha * 235f), 0, 255);

        appendCoreDiamond(matrix, buffer, center, side, forward,
            headWidth * 1.25f, headWidth * 1.55f,
            r, g, b, edgeAlpha);
        appendCoreDiamond(matrix, buffer, center.m_82549_(forward.m_82490_(headWidth * 0.05f)), side, forward,
            headWidth * 0.72f, headWidth * 0.95f,
            hotR, hotG, hotB, coreAlpha);
        appendCoreDiamond(matrix, buffer, center.m_82549_(forward.m_82490_(headWidth * 0.22f)).m_82546_(side.m_82490_(headWidth * 0.1f)), side, forward,
            headWidth * 0.22f, headWidth * 0.34f,
            255, 255, 255, highlightAlpha);
    }

    /**
     * Appends one diamond as a single quad whose corners are the nose, left, tail and right
     * points, in order around the center.
     */
    private static void appendCoreDiamond(Matrix4f matrix, BufferBuilder buffer, Vec3 center, Vec3 side, Vec3 forward,
                                          float halfWidth, float halfLength, int r, int g, int b, int alpha) {
        Vec3 nose = center.m_82549_(forward.m_82490_(halfLength));
        Vec3 left = center.m_82549_(side.m_82490_(halfWidth));
        Vec3 tail = center.m_82546_(forward.m_82490_(halfLength));
        Vec3 right = center.m_82546_(side.m_82490_(halfWidth));

        buffer.m_252986_(matrix, (float) nose.f_82479_, (float) nose.f_82480_, (float) nose.f_82481_).m_6122_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) left.f_82479_, (float) left.f_82480_, (float) left.f_82481_).m_6122_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) tail.f_82479_, (float) tail.f_82480_, (float) tail.f_82481_).m_6122_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) right.f_82479_, (float) right.f_82480_, (float) right.f_82481_).m_6122_(r, g, b, alpha).m_5752_();
    }

    /**
     * Draws five concentric elliptical rings stretched 2.65 along axisX and 0.68 along axisY, with
     * alpha falling from the center to zero at 14.5 head widths. Two sine waves, one 2.73 times
     * faster, pulse brightness within 0.74..1.08 and size within 0.92..1.11.
     */
    private static void appendCoreGlow(Matrix4f matrix, BufferBuilder buffer, Vec3 center, Vec3 axisX, Vec3 axisY,
                                       float headWidth, int r, int g, int b, float alpha, float phase) {
        float slowPulse = 0.5f + 0.5f * Mth.m_14031_(phase);
        float fastFlicker = 0.5f + 0.5f * Mth.m_14031_(phase * 2.73f + 1.4f);
        float brightnessPulse = Mth.m_14036_(0.82f + slowPulse * 0.20f + fastFlicker * 0.08f, 0.74f, 1.08f);
        float sizePulse = Mth.m_14036_(0.96f + slowPulse * 0.11f + fastFlicker * 0.04f, 0.92f, 1.11f);

        Vec3 longAxis = axisX.m_82490_(2.65f * sizePulse);
        Vec3 wideAxis = axisY.m_82490_(0.68f * sizePulse);
        // The glow color moves 22 percent of the way toward white; the center uses a hotter mix
        // that moves 58 percent and forces red to 255.
        int glowR = Mth.m_14045_(r + Mth.m_14143_(0.22f * (255 - r)), 0, 255);
        int glowG = Mth.m_14045_(g + Mth.m_14143_(0.22f * (255 - g)), 0, 255);
        int glowB = Mth.m_14045_(b + Mth.m_14143_(0.22f * (255 - b)), 0, 255);
        int hotR = 255;
        int hotG = Mth.m_14045_(g + Mth.m_14143_(0.58f * (255 - g)), 0, 255);
        int hotB = Mth.m_14045_(b + Mth.m_14143_(0.58f * (255 - b)), 0, 255);
        int centerAlpha = Mth.m_14045_((int) (alpha * 220f * brightnessPulse), 0, 235);
        int innerAlpha = Mth.m_14045_((int) (alpha * 145f * brightnessPulse), 0, 190);
        int midAlpha = Mth.m_14045_((int) (alpha * 92f * brightnessPulse), 0, 132);
        int softAlpha = Mth.m_14045_((int) (alpha * 52f * brightnessPulse), 0, 82);
        int outerAlpha = Mth.m_14045_((int) (alpha * 24f * brightnessPulse), 0, 42);

        // Each ring's outer alpha is the next ring's inner alpha, so the steps meet without seams.
        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, 0f, headWidth * 1.6f, hotR, hotG, hotB, centerAlpha, innerAlpha);
        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, headWidth * 1.6f, headWidth * 3.4f, glowR, glowG, glowB, innerAlpha, midAlpha);
        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, headWidth * 3.4f, headWidth * 6.2f, glowR, glowG, glowB, midAlpha, softAlpha);
        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, headWidth * 6.2f, headWidth * 9.8f, glowR, glowG, glowB, softAlpha, outerAlpha);
        appendCoreGlowRing(matrix, buffer, center, longAxis, wideAxis, headWidth * 9.8f, headWidth * 14.5f, glowR, glowG, glowB, outerAlpha, 0);
    }

    /**
     * Appends 56 quads around an ellipse between two radii, inner vertices with innerAlpha and
     * outer ones with outerAlpha. An inner radius of 0 collapses the inner edge onto the center,
     * which fills the middle.
     */
    private static void appendCoreGlowRing(Matrix4f matrix, BufferBuilder buffer, Vec3 center, Vec3 axisX, Vec3 axisY,
                                           float innerRadius, float outerRadius, int r, int g, int b,
                                           int innerAlpha, int outerAlpha) {
        int segments = 56;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (i * Math.PI * 2.0 / segments);
            float a1 = (float) ((i + 1) * Math.PI * 2.0 / segments);

            Vec3 inner0 = center
                .m_82549_(axisX.m_82490_(Mth.m_14089_(a0) * innerRadius))
                .m_82549_(axisY.m_82490_(Mth.m_14031_(a0) * innerRadius));
            Vec3 inner1 = center
                .m_82549_(axisX.m_82490_(Mth.m_14089_(a1) * innerRadius))
                .m_82549_(axisY.m_82490_(Mth.m_14031_(a1) * innerRadius));
            Vec3 outer1 = center
                .m_82549_(axisX.m_82490_(Mth.m_14089_(a1) * outerRadius))
                .m_82549_(axisY.m_82490_(Mth.m_14031_(a1) * outerRadius));
            Vec3 outer0 = center
                .m_82549_(axisX.m_82490_(Mth.m_14089_(a0) * outerRadius))
                .m_82549_(axisY.m_82490_(Mth.m_14031_(a0) * outerRadius));

            buffer.m_252986_(matrix, (float) inner0.f_82479_, (float) inner0.f_82480_, (float) inner0.f_82481_)
                .m_6122_(r, g, b, innerAlpha).m_5752_();
            buffer.m_252986_(matrix, (float) inner1.f_82479_, (float) inner1.f_82480_, (float) inner1.f_82481_)
                .m_6122_(r, g, b, innerAlpha).m_5752_();
            buffer.m_252986_(matrix, (float) outer1.f_82479_, (float) outer1.f_82480_, (float) outer1.f_82481_)
                .m_6122_(r, g, b, outerAlpha).m_5752_();
            buffer.m_252986_(matrix, (float) outer0.f_82479_, (float) outer0.f_82480_, (float) outer0.f_82481_)
                .m_6122_(r, g, b, outerAlpha).m_5752_();
        }
    }

    /**
     * Returns RGB at position t along the tail: preset 1 goes from (120,190,255) to (80,240,255),
     * preset 2 is (255,255,255) throughout, and every other value goes from (255,190,95) to
     * (255,70,40). t is bounded to 0..1.
     */
    private static int[] getCometColorAt(int preset, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        return switch (preset) {
            case 1 -> lerpColor(120, 190, 255, 80, 240, 255, t);
            case 2 -> new int[]{255, 255, 255};
            default -> lerpColor(255, 190, 95, 255, 70, 40, t);
        };
    }

    private static int resolveCometColorMode(int preset, long cycleSeed) {
        // Preset 3 picks one of the other presets per comet
        if (preset != 3) {
            return preset;
        }
        // Each of the three presets gets about a third of the 0..1 range.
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
     * Interpolates each channel by t, then rounds and bounds it to 0..255.
     */
    private static int[] lerpColor(int r0, int g0, int b0, int r1, int g1, int b1, float t) {
        int r = Mth.m_14045_(Math.round(Mth.m_14179_(t, r0, r1)), 0, 255);
        int g = Mth.m_14045_(Math.round(Mth.m_14179_(t, g0, g1)), 0, 255);
        int b = Mth.m_14045_(Math.round(Mth.m_14179_(t, b0, b1)), 0, 255);
        return new int[]{r, g, b};
    }

    /**
     * Converts degrees to radians and builds a unit vector, with elevation setting the vertical
     * part and azimuth the horizontal heading.
     */
    private static Vec3 dirFromSpherical(float azimuthDeg, float elevationDeg) {
        float az = azimuthDeg * 0.017453292f;
        float el = elevationDeg * 0.017453292f;
        float cosEl = Mth.m_14089_(el);
        double x = Mth.m_14031_(az) * cosEl;
        double y = Mth.m_14031_(el);
        double z = Mth.m_14089_(az) * cosEl;
        return new Vec3(x, y, z).m_82541_();
    }

    /**
     * Turns the flight angle in degrees into a unit direction with no z part; a near-zero result
     * falls back to +x.
     */
    private static Vec3 cometFlightMotion(float flightAngleDeg) {
        float angle = flightAngleDeg * 0.017453292f;
        Vec3 motion = new Vec3(Mth.m_14089_(angle), -Mth.m_14031_(angle), 0.0).m_82541_();
        if (motion.m_82556_() < 1.0e-5) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        return motion;
    }

    /**
     * Chooses how far the head travels over its life. A steep descent travels until y reaches -50,
     * bounded between the fallback and 520; a near-level path travels at least 420; a rising path
     * uses the fallback.
     */
    private static float cometTravelDistanceToHorizon(Vec3 startHead, Vec3 motion, float fallbackDistance) {
        if (motion.f_82480_ < -0.08) {
            // Example: a start y of 48 and a motion y of -0.5 give (48 + 50) / 0.5 = 196 units.
            float distanceToHiddenHorizon = (float) ((startHead.f_82480_ + 50.0) / -motion.f_82480_);
            return Mth.m_14036_(Math.max(fallbackDistance, distanceToHiddenHorizon), fallbackDistance, 520f);
        }
        if (Math.abs(motion.f_82480_) < 0.08) {
            return Math.max(fallbackDistance, 420f);
        }
        return fallbackDistance;
    }

    // Estimates the fraction of the current world tick elapsed, from the observed tick rate
    private static double subTickProgress(long worldTick) {
        // Returns the fraction of the current tick already elapsed, from 0 to 0.999: time since
        // the tick last changed divided by the estimated tick length. Example: with a 50 ms
        // estimate and 20 ms since the last change, it returns 0.4.
        long now = System.nanoTime();
        if (lastCometWorldTick == Long.MIN_VALUE) {
            lastCometWorldTick = worldTick;
            lastCometTickNano = now;
            estimatedCometTickNanos = 50_000_000.0;
            return 0.0;
        }

        long deltaTicks = worldTick - lastCometWorldTick;
        // A backward jump or a gap of more than 40 ticks restarts tracking and the 50 ms estimate
        // instead of averaging that interval.
        if (deltaTicks < 0L || deltaTicks > 40L) {
            lastCometWorldTick = worldTick;
            lastCometTickNano = now;
            estimatedCometTickNanos = 50_000_000.0;
            return 0.0;
        }

        // When ticks advanced, the observed nanoseconds per tick, bounded to 5 ms..1 s, pulls the
        // estimate 35 percent of the way: 50 ms and an observed 60 ms give 53.5 ms. The fraction
        // restarts at 0 on this frame.
        if (deltaTicks > 0L) {
            long deltaNanos = Math.max(1L, now - lastCometTickNano);
            double observedPerTick = (double) deltaNanos / (double) deltaTicks;
            observedPerTick = Mth.m_14008_(observedPerTick, 5_000_000.0, 1_000_000_000.0);
            estimatedCometTickNanos = Mth.m_14139_(0.35, estimatedCometTickNanos, observedPerTick);
            lastCometWorldTick = worldTick;
            lastCometTickNano = now;
            return 0.0;
        }

        double dt = now - lastCometTickNano;
        // Guards the division below.
        if (estimatedCometTickNanos <= 1.0) {
            return 0.0;
        }
        return Mth.m_14008_(dt / estimatedCometTickNanos, 0.0, 0.999);
    }

    // SplitMix64 finalizer
    private static long mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Takes the top 24 bits of the mixed value divided by 2^24, giving a float in [0, 1).
     */
    private static float rand01(long seed) {
        long mixed = mix64(seed);
        return (mixed >>> 40 & 0xFFFFFFL) / 16777216f;
    }

    /**
     * Spreads rand01 of the seed across min..max.
     */
    private static float randRange(long seed, float min, float max) {
        return Mth.m_14179_(rand01(seed), min, max);
    }

    /**
     * Fraction to move toward a target after dtSeconds with time constant tauSeconds, 1 -
     * e^(-dt/tau); a non-positive tau moves all the way.
     */
    private static float expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0f) {
            return 1f;
        }
        return (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Adds overlay weighted by alpha and bounds the sum to 0..1, which brightens rather than
     * mixes.
     */
    private static float overlayAdd(float base, float overlay, float alpha) {
        return Mth.m_14036_(base + overlay * alpha, 0f, 1f);
    }

    /**
     * Reads the configured twilight color on every call, masked to 24 bits; the constant applies
     * only when no config exists.
     */
    private static int getTwilightHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0xFF9B00;
        }
        return cfg.twilightColor & 0xFFFFFF;
    }

    /**
     * Reads the configured violet haze color on every call, masked to 24 bits; the constant
     * applies only when no config exists.
     */
    private static int getVioletHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0x692C8F;
        }
        return cfg.violetHazeColor & 0xFFFFFF;
    }

    /**
     * Clears both smoothing flags so the next drawn frame copies its targets; through
     * resetPrimaryHaze it also forgets the world.
     */
    private static void resetHaze() {
        resetPrimaryHaze();
        hasBackHazeSmooth = false;
    }

    /**
     * Clears only the primary haze flag and the recorded world, leaving back haze smoothing
     * intact.
     */
    private static void resetPrimaryHaze() {
        hasHazeSmooth = false;
        hazeWorld = null;
    }

    /**
     * Appends one band around the vertical axis at the given radius from y0 to y1, one quad per
     * segment, with alpha0 on the y0 vertices and alpha1 on the y1 vertices.
     */
    private static void appendRingBand(Matrix4f matrix, BufferBuilder buffer, float y0, int alpha0, float y1, int alpha1,
                                       float radius, int red, int green, int blue) {
        for (int i = 0; i < HAZE_SEGMENTS; i++) {
            float angle0 = (float) (Math.PI * 2.0 * i / HAZE_SEGMENTS);
            float angle1 = (float) (Math.PI * 2.0 * (i + 1) / HAZE_SEGMENTS);
            float x0 = Mth.m_14089_(angle0) * radius;
            float z0 = Mth.m_14031_(angle0) * radius;
            float x1 = Mth.m_14089_(angle1) * radius;
            float z1 = Mth.m_14031_(angle1) * radius;
            buffer.m_252986_(matrix, x0, y0, z0).m_6122_(red, green, blue, alpha0).m_5752_();
            buffer.m_252986_(matrix, x1, y0, z1).m_6122_(red, green, blue, alpha0).m_5752_();
            buffer.m_252986_(matrix, x1, y1, z1).m_6122_(red, green, blue, alpha1).m_5752_();
            buffer.m_252986_(matrix, x0, y1, z0).m_6122_(red, green, blue, alpha1).m_5752_();
        }
    }

    /**
     * Splits a vertical alpha change into slices eased with smoothstep so the ring shows no
     * straight-line banding. A flat band or equal alphas goes straight to appendRingBand.
     */
    private static void appendRingGradient(Matrix4f matrix, BufferBuilder buffer, float y0, int alpha0, float y1,
                                           int alpha1, float radius, int red, int green, int blue) {
        if (Math.abs(y1 - y0) < 0.0001f || alpha0 == alpha1) {
            appendRingBand(matrix, buffer, y0, alpha0, y1, alpha1, radius, red, green, blue);
            return;
        }
        // Fade-ins from the bottom get finer slices and a steeper ease
        boolean bottomFade = alpha0 == 0 && alpha1 > 0;
        int verticalSteps = bottomFade ? HAZE_BOTTOM_VERTICAL_STEPS : HAZE_VERTICAL_STEPS;
        for (int step = 0; step < verticalSteps; step++) {
            float t0 = (float) step / verticalSteps;
            float t1 = (float) (step + 1) / verticalSteps;
            float eased0 = smoothstep(0f, 1f, t0);
            float eased1 = smoothstep(0f, 1f, t1);
            // The bottom fade-in raises the eased value to the 1.7 power so alpha stays low near
            // the bottom: at t 0.5 the ease 0.5 becomes about 0.31, so a fade from 0 to 200 gives
            // that slice edge an alpha of 62.
            if (bottomFade) {
                eased0 = (float) Math.pow(eased0, 1.7f);
                eased1 = (float) Math.pow(eased1, 1.7f);
            }
            float sliceY0 = Mth.m_14179_(t0, y0, y1);
            float sliceY1 = Mth.m_14179_(t1, y0, y1);
            int sliceAlpha0 = Mth.m_14045_(Math.round(Mth.m_14179_(eased0, alpha0, alpha1)), 0, 255);
            int sliceAlpha1 = Mth.m_14045_(Math.round(Mth.m_14179_(eased1, alpha0, alpha1)), 0, 255);
            appendRingBand(matrix, buffer, sliceY0, sliceAlpha0, sliceY1, sliceAlpha1, radius, red, green, blue);
        }
    }

}
