/*
 * Recolors and adds to the level renderer's sky pass in three steps. At the start it blends the
 * sky color toward a biome-weighted night color that is eased over time. Right after the vanilla
 * sky draw it draws a horizontal haze band around the origin. At the end it draws comets on a
 * procedural schedule, with a separate glow pass. All three read the shared FogConfig each frame
 * and sanitize it in place. Haze and night-sky values are eased over real time through static
 * state that restarts when the world changes, and every mesh is built as quads, turned into
 * triangles and drawn through one cached translucent position-color pipeline into the sky
 * renderer's target.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.CometSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.HazeSettings;
import com.briletro.atmospherics.config.WeatherSettings;
import com.briletro.atmospherics.mixin.accessor.SkyRenderStateAccessor;
import com.briletro.atmospherics.mixin.accessor.SkyRendererAccessor;
import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;
import com.briletro.atmospherics.util.BiomeBlendUtil;
import com.briletro.atmospherics.util.DayCycleWindowUtil;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * State lives in static fields, so it is shared by every LevelRenderer instance and carries over
 * from frame to frame.
 */
@Mixin(LevelRenderer.class)
public abstract class WorldRendererMixin {
    /**
     * Angular slices per haze ring. Each ring band emits this many quads, so the three gradients
     * of one frame emit at most 3 × 8 × 64 = 1536 quads.
     */
    private static final int AMBIENTFOG_HAZE_SEGMENTS = 64;
    /**
     * Vertical slices used when a gradient's two edges have different alphas. The eased alpha ramp
     * is approximated by this many linear pieces.
     */
    private static final int AMBIENTFOG_HAZE_VERTICAL_STEPS = 8;
    /**
     * Upper bound for the comet slot loop; the configured maxConcurrent is clamped into 1..24.
     */
    private static final int AMBIENTFOG_MAX_COMET_SLOTS = 24;
    /**
     * Distance from the origin at which comets start. Start directions are unit vectors scaled by
     * this value.
     */
    private static final float AMBIENTFOG_COMET_RADIUS = 96f;

    /**
     * World that the haze smoothing belongs to. When the current level differs, smoothing restarts
     * so values from another world are not eased into this one.
     */
    private static ClientLevel ambientfog$hazeWorld;
    /**
     * False after a reset, so the next smoothing call copies its targets directly instead of
     * easing toward them.
     */
    private static boolean ambientfog$hasHazeSmooth;
    /**
     * Eased haze values: channels in 0..1, strength, a bottom edge relative to the player's Y,
     * middle and top edges with the Y offset applied, and the ring radius.
     */
    private static float ambientfog$hazeR;
    private static float ambientfog$hazeG;
    private static float ambientfog$hazeB;
    private static float ambientfog$hazeStrength;
    private static float ambientfog$hazeBottomY;
    private static float ambientfog$hazeMiddleY;
    private static float ambientfog$hazeTopY;
    private static float ambientfog$hazeRadius;
    /**
     * System.nanoTime of the last haze update, used to get the frame delta for the exponential
     * easing.
     */
    private static long ambientfog$hazeLastNanos;

    /**
     * Night-sky smoothing state is tied to a world like the haze state. Its channels are floats on
     * a 0..255 scale rather than 0..1.
     */
    private static ClientLevel ambientfog$nightSkyWorld;
    /**
     * Last biome id seen by the night-sky smoother; a reset clears it.
     */
    private static String ambientfog$nightSkyBiomeId;
    private static boolean ambientfog$hasNightSkySmooth;
    private static float ambientfog$nightSkyR;
    private static float ambientfog$nightSkyG;
    private static float ambientfog$nightSkyB;
    private static long ambientfog$nightSkyLastNanos;

    /**
     * Set while rain or thunder is seen, so the first clear frame can push the comet suppression
     * deadline forward.
     */
    private static boolean ambientfog$cometWeatherWasActive;
    /**
     * System.nanoTime until which comets stay hidden after weather.
     */
    private static long ambientfog$cometWeatherSuppressUntilNanos;
    /**
     * Long.MIN_VALUE marks that no world tick has been seen yet, and subTickProgress treats that
     * as a first call.
     */
    private static long ambientfog$lastCometWorldTick = Long.MIN_VALUE;
    private static long ambientfog$lastCometTickNano;
    /**
     * Running estimate of nanoseconds per world tick. It starts at 50 ms and is used to place
     * comets between ticks.
     */
    private static double ambientfog$estimatedCometTickNanos = 50_000_000.0;

    /**
     * Built on the first draw and reused for every mesh after that.
     */
    private static RenderPipeline ambientfog$pipeline;

    /**
     * Exposes this renderer's SkyRenderer so the accessor can read its render target for the extra
     * draws.
     */
    @Shadow
    public native SkyRenderer skyRenderer();

    /**
     * Runs at the head of the sky pass, before SkyRenderer.render. The color written back into the
     * SkyRenderState is therefore the one the vanilla sky is drawn with.
     */
    @Inject(method = "lambda$addSkyPass$0(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;)V", at = @At("HEAD"))
    private void ambientfog$applyNightSkyColor(GpuBufferSlice fogBuffer, SkyRenderState skyState, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft client = Minecraft.getInstance();
        // If any input is missing, the method returns and leaves the vanilla sky color as it is.
        if (cfg == null || cfg.sky == null || client == null || client.level == null || skyState == null) {
            return;
        }
        // The sky settings are sanitized in place before their flags are read.
        cfg.sky.sanitize();
        if (!cfg.sky.enabled || !cfg.sky.renderNightSky) {
            return;
        }

        // Reduces the overworld clock to a day time. Java's % keeps the sign of the dividend, so a
        // negative clock gives a negative remainder that the next step shifts up; for example -100
        // becomes 23900.
        long dayTime = client.level.getOverworldClockTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        // The night factor is 0 before 14000, so during the day this injection changes nothing.
        float nightFactor = ambientfog$getNightFactor(dayTime);
        if (nightFactor <= 0.0f) {
            return;
        }

        // The accessor mixin lets the state's sky color be read and replaced.
        SkyRenderStateAccessor accessor = (SkyRenderStateAccessor) skyState;
        Vector3fc originalColor = accessor.ambientfog$getSkyColor();
        if (originalColor == null) {
            return;
        }

        // The player's position decides which biomes feed the night color, so nothing changes
        // without a player.
        if (client.player == null) {
            return;
        }

        // Packs the float color into 0xRRGGBB. For example, (0.5, 0.25, 1.0) rounds to 128, 64 and
        // 255, which packs to 0x8040FF.
        int originalRgb = (Mth.clamp(Math.round(originalColor.x() * 255.0f), 0, 255) << 16)
            | (Mth.clamp(Math.round(originalColor.y() * 255.0f), 0, 255) << 8)
            | Mth.clamp(Math.round(originalColor.z() * 255.0f), 0, 255);

        // Gets the biome-blended night color, eased by the static night-sky smoother. Each call
        // also moves that smoother forward by one frame.
        int nightRgb = ambientfog$getSmoothedNightSkyColor(
            cfg,
            client.level,
            new Vec3(client.player.getX(), client.player.getY(), client.player.getZ())
        );
        // Each channel is interpolated on the 0..255 scale by the night factor. At a factor of
        // 0.5, an original red of 100 and a night red of 20 give 60.
        int r = Mth.clamp(Math.round(Mth.lerp(nightFactor, (originalRgb >>> 16) & 0xFF, (nightRgb >>> 16) & 0xFF)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerp(nightFactor, (originalRgb >>> 8) & 0xFF, (nightRgb >>> 8) & 0xFF)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerp(nightFactor, originalRgb & 0xFF, nightRgb & 0xFF)), 0, 255);

        // A new vector is written through the accessor, and the vanilla draw then uses this
        // blended color.
        accessor.ambientfog$setSkyColor(new Vector3f(r / 255.0f, g / 255.0f, b / 255.0f));
    }

    /**
     * Runs right after SkyRenderer.render inside the sky pass. The haze is drawn over the vanilla
     * sky and before the comet layer, which is added at the method's tail.
     */
    @Inject(
        method = "lambda$addSkyPass$0(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SkyRenderer;render(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;)V", shift = At.Shift.AFTER)
    )
    private void ambientfog$renderHorizonHazeLayer(GpuBufferSlice fogBuffer, SkyRenderState skyState, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft client = Minecraft.getInstance();
        // Every early exit resets the haze smoother. The next visible frame then starts at its
        // target instead of easing from old values.
        if (cfg == null || cfg.sky == null || client == null || client.level == null || client.player == null) {
            ambientfog$resetHaze();
            return;
        }
        cfg.sky.sanitize();
        // A horizon blend of zero or less turns the haze off. A positive value also scales the
        // haze strength further down.
        if (cfg.sky.fogBlendHorizon <= 0.0f) {
            ambientfog$resetHaze();
            return;
        }

        // A missing global haze block is replaced with defaults so that its enabled flag can be
        // read.
        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();
        // The global flag gates the whole layer; the per-biome haze settings are checked again
        // further down.
        if (!cfg.haze.enabled) {
            ambientfog$resetHaze();
            return;
        }

        // On a world change the smoother is reset and the new world is recorded, so easing does
        // not run across worlds.
        if (ambientfog$hazeWorld != client.level) {
            ambientfog$resetHaze();
            ambientfog$hazeWorld = client.level;
        }

        // Rain and thunder levels are read at partial tick 1.0 and clamped into 0..1, because they
        // are used as blend weights.
        float rain = Mth.clamp(client.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0f), 0.0f, 1.0f);
        net.minecraft.world.phys.Vec3 playerPosVec = client.player.position();
        // Weather haze colors come from settings resolved for the player's position and are
        // sanitized before use.
        WeatherSettings weatherSettings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(client.level, playerPosVec);
        weatherSettings.sanitize();
        long dayTime = client.level.getOverworldClockTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        BlockPos playerPos = BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ());
        // The biome at the player's block selects the haze settings. Without an id or biome
        // settings, no haze is drawn.
        String biomeId = BiomeBlendUtil.getBiomeId(client.level, playerPos);
        BiomeFogSettings biome = ambientfog$getCurrentBiomeSettings(cfg, biomeId);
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
        // The day and night haze windows each give a 0..1 factor for the current day time.
        float hazeDayFactor = DayCycleWindowUtil.factor(dayTime, cfg.hazeTime);
        float hazeNightBlend = DayCycleWindowUtil.factor(dayTime, cfg.nightHazeTime);
        float twilightTimeFactor = ambientfog$getTwilightTimeFactor(cfg, dayTime);
        // The night haze blend is held back while the twilight window is active.
        float effectiveNightHazeBlend = hazeNightBlend * (1.0f - twilightTimeFactor);

        // Day strength is scaled by the day window, and each value is then blended toward its
        // night value. With a night blend of 0 and a day factor of 0.5, a strength of 0.8 becomes
        // 0.4.
        float blendedStrength = Mth.lerp(effectiveNightHazeBlend, haze.strength * hazeDayFactor, haze.nightStrength);
        float blendedBottomY = Mth.lerp(effectiveNightHazeBlend, haze.bottomY, haze.nightBottomY);
        float blendedMiddleY = Mth.lerp(effectiveNightHazeBlend, haze.middleY, haze.nightMiddleY);
        float blendedTopY = Mth.lerp(effectiveNightHazeBlend, haze.topY, haze.nightTopY);
        float blendedRadius = Mth.lerp(effectiveNightHazeBlend, haze.radius, haze.nightRadius);

        // Divides the horizon blend by 4, multiplies it into the strength and clamps the result to
        // 0..1. For example, a blend of 2 and a strength of 0.6 give a target of 0.3.
        float targetStrength = Mth.clamp((cfg.sky.fogBlendHorizon / 4.0f) * blendedStrength, 0.0f, 1.0f);
        // Unpacks the day and night colors from 0xRRGGBB into 0..1 channels, then blends them by
        // the effective night blend.
        float dayR = ((hazeColor >> 16) & 0xFF) / 255.0f;
        float dayG = ((hazeColor >> 8) & 0xFF) / 255.0f;
        float dayB = (hazeColor & 0xFF) / 255.0f;
        float nightR = ((hazeNightColor >> 16) & 0xFF) / 255.0f;
        float nightG = ((hazeNightColor >> 8) & 0xFF) / 255.0f;
        float nightB = (hazeNightColor & 0xFF) / 255.0f;
        float targetR = Mth.lerp(effectiveNightHazeBlend, dayR, nightR);
        float targetG = Mth.lerp(effectiveNightHazeBlend, dayG, nightG);
        float targetB = Mth.lerp(effectiveNightHazeBlend, dayB, nightB);
        // Rain, then thunder, pull the color toward their weather haze colors by their own levels.
        // Thunder is applied last, so at full thunder its color replaces the rain tint.
        if (rain > 0.0f) {
            // The mask drops any alpha byte before the channels are unpacked.
            int rainHazeColor = weatherSettings.rainHazeColor & 0x00FFFFFF;
            targetR = Mth.lerp(rain, targetR, ((rainHazeColor >> 16) & 0xFF) / 255.0f);
            targetG = Mth.lerp(rain, targetG, ((rainHazeColor >> 8) & 0xFF) / 255.0f);
            targetB = Mth.lerp(rain, targetB, (rainHazeColor & 0xFF) / 255.0f);
        }
        if (thunder > 0.0f) {
            int thunderHazeColor = weatherSettings.thunderHazeColor & 0x00FFFFFF;
            targetR = Mth.lerp(thunder, targetR, ((thunderHazeColor >> 16) & 0xFF) / 255.0f);
            targetG = Mth.lerp(thunder, targetG, ((thunderHazeColor >> 8) & 0xFF) / 255.0f);
            targetB = Mth.lerp(thunder, targetB, (thunderHazeColor & 0xFF) / 255.0f);
        }
        // In weather, the night blend times the configured darkening dims the color. A blend of 1
        // and a darkening of 0.4 keep 60% of each channel.
        if (rain > 0.0f || thunder > 0.0f) {
            float weatherNightDark = effectiveNightHazeBlend * weatherSettings.hazeNightColorDarkening;
            if (weatherNightDark > 0.0f) {
                float keep = 1.0f - weatherNightDark;
                targetR *= keep;
                targetG *= keep;
                targetB *= keep;
            }
        }

        // The stronger of rain and thunder fades out both the violet and the twilight tints; at
        // full weather neither is applied.
        float weatherBlend = Mth.clamp(Math.max(rain, thunder), 0.0f, 1.0f);
        float violetHazeTint = ambientfog$getVioletHazeTimeFactor(cfg, dayTime) * (1.0f - weatherBlend);
        if (violetHazeTint > 0.0f) {
            // The violet window factor is multiplied by 1.35 and clamped. A factor of 0.5 tints by
            // 0.675, and any factor above about 0.74 tints fully.
            violetHazeTint = Mth.clamp(violetHazeTint * 1.35f, 0.0f, 1.0f);
            int violetHazeColor = ambientfog$getVioletHazeColor();
            float violetR = ((violetHazeColor >> 16) & 0xFF) / 255.0f;
            float violetG = ((violetHazeColor >> 8) & 0xFF) / 255.0f;
            float violetB = (violetHazeColor & 0xFF) / 255.0f;
            targetR = Mth.lerp(violetHazeTint, targetR, violetR);
            targetG = Mth.lerp(violetHazeTint, targetG, violetG);
            targetB = Mth.lerp(violetHazeTint, targetB, violetB);
        }

        // The twilight tint depends on where the player looks relative to the sun, not only on the
        // time of day.
        float twilightTint = ambientfog$getTwilightLookTint(client, cfg, dayTime) * (1.0f - weatherBlend);
        if (twilightTint > 0.0f) {
            // Add the twilight color on top, then pull the hue toward it.
            float overlay = Mth.clamp(twilightTint * 1.85f, 0.0f, 1.0f);
            int twilightColor = ambientfog$getTwilightHazeColor();
            float twilightR = ((twilightColor >> 16) & 0xFF) / 255.0f;
            float twilightG = ((twilightColor >> 8) & 0xFF) / 255.0f;
            float twilightB = (twilightColor & 0xFF) / 255.0f;
            targetR = ambientfog$overlayAdd(targetR, twilightR, overlay);
            targetG = ambientfog$overlayAdd(targetG, twilightG, overlay);
            targetB = ambientfog$overlayAdd(targetB, twilightB, overlay);
            // The pull is capped at 0.85, so even at full overlay 15% of the brightened color
            // remains.
            float huePull = Mth.clamp(overlay * 0.85f, 0.0f, 0.85f);
            targetR = Mth.lerp(huePull, targetR, twilightR);
            targetG = Mth.lerp(huePull, targetG, twilightG);
            targetB = Mth.lerp(huePull, targetB, twilightB);
        }

        // The configured Y offset is added to all three band edges.
        float yOffset = cfg.hazeYOffset;
        // The bottom edge is converted from absolute world Y to a height relative to the player.
        float targetBottomRelativeY = blendedBottomY + yOffset - (float) client.player.getY();
        blendedMiddleY += yOffset;
        blendedTopY += yOffset;

        // Eases the eight values toward these targets over real time. When the twilight tint is
        // above 0.01, the color eases faster so it keeps up with the turning view.
        float[] smooth = ambientfog$getSmoothedHaze(cfg, biomeId, targetR, targetG, targetB, targetStrength, targetBottomRelativeY, blendedMiddleY, blendedTopY, blendedRadius, twilightTint > 0.01f);

        // Turns the smoothed 0..1 color back into 0..255 values for the vertex colors.
        int hazeRed = Mth.clamp(Math.round(smooth[0] * 255.0f), 0, 255);
        int hazeGreen = Mth.clamp(Math.round(smooth[1] * 255.0f), 0, 255);
        int hazeBlue = Mth.clamp(Math.round(smooth[2] * 255.0f), 0, 255);
        // Alpha rises from 0 below the band to at most 180 at the bottom edge and up to 255 at the
        // middle edge, then falls to 0 at the top. A smoothed strength of 0.5 gives 67 and 127.
        int lowAlpha = Mth.clamp((int) (135 * smooth[3]), 0, 180);
        int midAlpha = Mth.clamp((int) (255 * smooth[3]), 0, 255);
        int topAlpha = 0;

        // The fade under the bottom edge is 45% of the bottom-to-middle gap, with a minimum of 6.
        // A 40-block gap gives 18; a 10-block gap gives 4.5, which is raised to 6.
        float bottomFade = Math.max(6.0f, Math.max(1.0f, smooth[5] - smooth[4]) * 0.45f);
        // Three stacked gradients make the band, all at the smoothed radius around the origin: a
        // fade-in under the bottom edge, a rise to the middle, and a fade-out to the top.
        ByteBufferBuilder hazeBuffer = new ByteBufferBuilder(1536);
        BufferBuilder buffer = new BufferBuilder(hazeBuffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        ambientfog$appendRingGradient(buffer, smooth[4] - bottomFade, 0, smooth[4], lowAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        ambientfog$appendRingGradient(buffer, smooth[4], lowAlpha, smooth[5], midAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        ambientfog$appendRingGradient(buffer, smooth[5], midAlpha, smooth[6], topAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        // An empty build returns null and nothing is drawn. The byte buffer is closed in either
        // case.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            ambientfog$drawMesh(mesh, ((SkyRendererAccessor) skyRenderer()).ambientfog$getRenderTarget(), "Haze");
        }
        hazeBuffer.close();
    }

    /**
     * Runs at the tail of the sky pass, after the haze, so comets are drawn over both the sky and
     * the haze.
     */
    @Inject(
        method = "lambda$addSkyPass$0(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;)V",
        at = @At("TAIL")
    )
    private void ambientfog$renderCometLayer(GpuBufferSlice fogBuffer, SkyRenderState skyState, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) {
            return;
        }
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return;
        }
        // Missing comet settings get defaults and are sanitized in place each frame.
        if (cfg.comets == null) {
            cfg.comets = new com.briletro.atmospherics.config.CometSettings();
        }
        cfg.comets.sanitize();
        com.briletro.atmospherics.config.CometSettings comets = cfg.comets;
        if (!comets.enabled) {
            return;
        }
        long dayTime = client.level.getOverworldClockTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        // Comets are drawn only while the night factor is above 0.001, which is from just after
        // 14000 to just before 24000.
        float night = ambientfog$getNightFactor(dayTime);
        if (night <= 0.001f) {
            return;
        }

        float rain = Mth.clamp(client.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0f), 0.0f, 1.0f);
        long nowNanos = System.nanoTime();
        // Weather counts as active if the world reports rain or thunder, or if either level is
        // above zero.
        boolean weatherActive = client.level.isRaining() || client.level.isThundering() || rain > 0.0f || thunder > 0.0f;
        // While there is weather, comets are hidden and the suppression deadline is kept at least
        // 3 seconds ahead of now.
        if (weatherActive) {
            ambientfog$cometWeatherWasActive = true;
            ambientfog$cometWeatherSuppressUntilNanos = Math.max(ambientfog$cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
            return;
        }
        // On the first clear frame the deadline is pushed again, so comets stay hidden for 3
        // seconds after the sky clears.
        if (ambientfog$cometWeatherWasActive) {
            ambientfog$cometWeatherWasActive = false;
            ambientfog$cometWeatherSuppressUntilNanos = Math.max(ambientfog$cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
        }
        if (nowNanos < ambientfog$cometWeatherSuppressUntilNanos) {
            return;
        }

        // Visibility is the clamped night factor and scales each comet's alpha.
        float visibility = Mth.clamp(night, 0.0f, 1.0f);
        if (visibility <= 0.01f) {
            return;
        }
        // Game time plus the estimated fraction of the current tick gives a continuous time, so
        // comets move smoothly between ticks.
        long cometWorldTick = client.level.getGameTime();
        double worldTime = cometWorldTick + ambientfog$subTickProgress(cometWorldTick);
        ByteBufferBuilder cometByteBuffer = new ByteBufferBuilder(1536);
        BufferBuilder buffer = new BufferBuilder(cometByteBuffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Each slot runs its own schedule. This first pass writes tails and cores and counts how
        // many comets are visible.
        int slotCount = Mth.clamp(comets.maxConcurrent, 1, AMBIENTFOG_MAX_COMET_SLOTS);
        int drawn = 0;
        for (int i = 0; i < slotCount; i++) {
            drawn += ambientfog$appendComet(buffer, null, worldTime, i, visibility, comets);
        }
        MeshData cometMesh = buffer.build();
        if (cometMesh != null) {
            ambientfog$drawMesh(cometMesh, ((SkyRendererAccessor) skyRenderer()).ambientfog$getRenderTarget(), "Comet");
        }
        cometByteBuffer.close();
        // The glow pass reruns every slot with only the glow buffer. appendComet derives
        // everything from the same time and slot, so it rebuilds the same comets.
        if (drawn > 0) {
            ByteBufferBuilder glowByteBuffer = new ByteBufferBuilder(1536);
            BufferBuilder glowBuffer = new BufferBuilder(glowByteBuffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i < slotCount; i++) {
                ambientfog$appendComet(null, glowBuffer, worldTime, i, visibility, comets);
            }
            MeshData glowMesh = glowBuffer.build();
            if (glowMesh != null) {
                ambientfog$drawMesh(glowMesh, ((SkyRendererAccessor) skyRenderer()).ambientfog$getRenderTarget(), "Comet glow");
            }
            glowByteBuffer.close();
        }
    }

    /**
     * Returns null when there is no biome map or no id, and the caller then skips the haze.
     * Otherwise BiomeBlendUtil resolves the settings.
     */
    private static BiomeFogSettings ambientfog$getCurrentBiomeSettings(FogConfig cfg, String biomeId) {
        if (cfg == null || cfg.biomes == null) {
            return null;
        }
        if (biomeId == null || biomeId.isEmpty()) {
            return null;
        }
        return BiomeBlendUtil.resolveSettings(cfg, biomeId);
    }

    /**
     * Eases the stored haze values toward the targets and returns them as R, G, B, strength,
     * bottom, middle, top and radius. The easing uses the frame delta, so it does not depend on
     * frame rate. The first call after a reset, and any instant-apply request for the biome or for
     * "sky", copy the targets directly.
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
            // The frame delta in seconds is capped at 0.5, so after a long stall the values move
            // by at most one 0.5-second step.
            float dt = Math.max(0.0f, Math.min(0.5f, (now - ambientfog$hazeLastNanos) / 1_000_000_000.0f));
            ambientfog$hazeLastNanos = now;

            // The preset multiplier scales both time constants. The configured tau is first
            // clamped to 0.05..2, and the product is then clamped to 0.05..12 seconds.
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            float colorTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f)) * blendBoost;
            float distTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f)) * blendBoost;

            colorTau = Mth.clamp(colorTau, 0.05f, 12.0f);
            distTau = Mth.clamp(distTau, 0.05f, 12.0f);

            // The easing fraction is 1 - exp(-dt/tau). At dt of about 0.0167 (60 fps) and tau 1,
            // about 1.65% of the remaining gap closes each frame.
            float colorAlpha = ambientfog$expAlpha(dt, colorTau);
            // For twilight the color also uses a tau of 28% of the normal one, at least 0.12
            // seconds, and keeps whichever fraction is larger.
            if (fastTwilightColor) {
                float twilightAlpha = ambientfog$expAlpha(dt, Math.max(0.12f, colorTau * 0.28f));
                colorAlpha = Math.max(colorAlpha, twilightAlpha);
            }
            // Strength, edge heights and radius share the distance tau, which is separate from the
            // color tau.
            float distAlpha = ambientfog$expAlpha(dt, distTau);
            ambientfog$hazeR = Mth.lerp(colorAlpha, ambientfog$hazeR, targetR);
            ambientfog$hazeG = Mth.lerp(colorAlpha, ambientfog$hazeG, targetG);
            ambientfog$hazeB = Mth.lerp(colorAlpha, ambientfog$hazeB, targetB);
            ambientfog$hazeStrength = Mth.lerp(distAlpha, ambientfog$hazeStrength, targetStrength);
            ambientfog$hazeBottomY = Mth.lerp(distAlpha, ambientfog$hazeBottomY, targetBottomY);
            ambientfog$hazeMiddleY = Mth.lerp(distAlpha, ambientfog$hazeMiddleY, targetMiddleY);
            ambientfog$hazeTopY = Mth.lerp(distAlpha, ambientfog$hazeTopY, targetTopY);
            ambientfog$hazeRadius = Mth.lerp(distAlpha, ambientfog$hazeRadius, targetRadius);
        }

        return new float[] {ambientfog$hazeR, ambientfog$hazeG, ambientfog$hazeB, ambientfog$hazeStrength, ambientfog$hazeBottomY, ambientfog$hazeMiddleY, ambientfog$hazeTopY, ambientfog$hazeRadius};
    }

    /**
     * Multiplies the twilight window factor by how directly the player looks toward the sun, by
     * how level the gaze is, and by 0.85.
     */
    private static float ambientfog$getTwilightLookTint(Minecraft client, FogConfig cfg, long dayTime) {
        if (client == null || client.level == null || client.player == null) {
            return 0.0f;
        }
        float twilightTime = ambientfog$getTwilightTimeFactor(cfg, dayTime);
        if (twilightTime <= 0.0f) {
            return 0.0f;
        }
        net.minecraft.world.phys.Vec3 look = client.player.getLookAngle().normalize();
        // The yaw goes once around per 24000 ticks. At day time 0 the sun direction is (1, 0, 0),
        // and at 6000 it is (0, 1, 0), straight up.
        float yaw = (dayTime / 24000.0f) * Mth.TWO_PI - Mth.HALF_PI;
        net.minecraft.world.phys.Vec3 sunDir = new net.minecraft.world.phys.Vec3(-Mth.sin(yaw), Mth.cos(yaw), 0.0).normalize();
        // Looking away from the sun gives a negative dot product, which the max turns into 0.
        float towardSun = (float) Math.max(0.0, look.dot(sunDir));
        // The horizon weight is 1 for a level gaze and 0 for looking straight up or down.
        float horizon = Mth.clamp(1.0f - Math.abs((float) look.y), 0.0f, 1.0f);
        float directional = towardSun * horizon;
        // A level gaze straight at a sun on the horizon, with a full twilight window, gives 0.85.
        return Mth.clamp(twilightTime * directional * 0.85f, 0.0f, 1.0f);
    }

    /**
     * Takes the larger of the sunset and sunrise factors, so overlapping windows are not added
     * together.
     */
    private static float ambientfog$getTwilightTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) {
            return 0.0f;
        }
        float sunset = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * Uses the same max-of-two-windows rule as twilight, with the violet windows.
     */
    private static float ambientfog$getVioletHazeTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) {
            return 0.0f;
        }
        float sunset = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * True for day times 13000 through 22999.
     */
    private static boolean ambientfog$isNight(long dayTime) {
        return dayTime >= 13000L && dayTime < 23000L;
    }

    /**
     * 0 before 14000, rising smoothly to 1 at 16000 (0.5 at 15000), and held at 1 through 22000.
     * After 22000 it falls smoothly to 0 by 24000.
     */
    private static float ambientfog$getNightFactor(long dayTime) {
        if (dayTime < 14000L) {
            return 0.0f;
        }
        if (dayTime < 16000L) {
            return ambientfog$smoothstep(14000.0f, 16000.0f, dayTime);
        }
        if (dayTime <= 22000L) {
            return 1.0f;
        }
        // The fall mirrors the rise, so 23000 gives 0.5.
        return 1.0f - ambientfog$smoothstep(22000.0f, 24000.0f, dayTime);
    }

    /**
     * Cubic ease 3t² - 2t³ of x, clamped between the edges. At t = 0.25 it gives 0.15625.
     */
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Builds one comet for a slot at a given continuous time. Tail and core go into buffer and the
     * head glow into glowBuffer; either may be null. Each random choice is a hash of the event
     * index and the slot, so the same time and slot give the same comet. Returns 1 when this slot
     * shows a comet at this time, otherwise 0.
     */
    private static int ambientfog$appendComet(BufferBuilder buffer, BufferBuilder glowBuffer, double worldTime, int slot, float visibility, com.briletro.atmospherics.config.CometSettings comets) {
        float spawnRate = Mth.clamp(comets.spawnRate, 0.3f, 3.0f);
        float speedScale = Mth.clamp(comets.speed, 0.25f, 3.0f);
        float sizeScale = Mth.clamp(comets.size, 0.35f, 2.2f);
        float tailScale = Mth.clamp(comets.tailLength, 0.5f, 3.0f);
        float brightnessScale = Mth.clamp(comets.brightness, 0.2f, 1.0f);

        // Each slot is shifted by 47 ticks, so the slots' cycles do not all start on the same
        // tick.
        double timeline = worldTime + slot * 47.0;
        // Cycle length is 300 ticks divided by the spawn rate, at least 72. A rate of 1 gives 300,
        // 3 gives 100 and 0.3 gives 1000.
        int cycle = Math.max(72, Math.round(300.0f / spawnRate));
        // The cycle index identifies the event. Hashing it with the slot gives the seed for every
        // random value of that event.
        long eventIndex = (long) Math.floor(timeline / cycle);
        long cycleSeed = ambientfog$mix64(eventIndex * 0x9E3779B97F4A7C15L + slot * 0xD1B54A32D192ED03L);

        // Active time is 54 to 80 ticks: 54 plus a random share of 26. Ten fade-out ticks follow.
        int activeTicks = Math.max(24, Math.round(54 + (26 * ambientfog$rand01(cycleSeed ^ 0x1F123BB5CAFE77L))));
        int fadeOutTicks = 10;
        // Visible time is clamped between 28 and the cycle minus a gap of at least 8 ticks or 12%.
        // For a 300-tick cycle the limit is 264, so 70 active ticks give 80 visible ticks.
        int maxVisible = cycle - Math.max(8, Math.round(cycle * 0.12f));
        int visibleTicks = Mth.clamp(activeTicks + fadeOutTicks, 28, maxVisible);
        // Phase is the position inside the current cycle. The modulo branch brings it back into
        // 0..cycle if floating rounding puts it outside.
        double phase = timeline - (double) eventIndex * cycle;
        if (phase < 0.0 || phase >= cycle) {
            phase = ((phase % cycle) + cycle) % cycle;
        }
        if (phase >= visibleTicks) {
            return 0;
        }

        // Only some cycles spawn a comet. The chance is 0.35 plus 0.2 per unit of spawn rate,
        // capped at 0.95, so a rate of 1 gives 0.55.
        float spawnChance = Mth.clamp(0.35f + spawnRate * 0.20f, 0.35f, 0.95f);
        if (ambientfog$rand01(cycleSeed ^ 0x6A09E667F3BCC909L) > spawnChance) {
            return 0;
        }

        // Life runs from 0 to 1 across the visible ticks.
        float life = (float) (phase / Math.max(1.0, visibleTicks - 1.0));
        life = Mth.clamp(life, 0.0f, 1.0f);
        float movementLife = life;
        // The step is the path offset sampled on each side of the head. The divisor is at least
        // 20, so the step is at most 0.05.
        float lifeStep = 1.0f / Math.max(20.0f, visibleTicks * 1.6f);

        // The start uses an azimuth of -170..170 degrees and an elevation of 24..78 degrees, and
        // the base travel distance is 120..180.
        float azimuthDeg = ambientfog$randRange(cycleSeed ^ 0xBADC0FFEE0DDF00DL, -170f, 170f);
        float elevationDeg = ambientfog$randRange(cycleSeed ^ 0xC001D00D55AA77L, 24f, 78f);
        float baseTravelDistance = ambientfog$randRange(cycleSeed ^ 0xF00DFACE44332211L, 120f, 180f);

        float flightAngleDeg = Mth.clamp(comets.flightAngle, -180.0f, 180.0f);

        net.minecraft.world.phys.Vec3 startDir = ambientfog$dirFromSpherical(azimuthDeg, elevationDeg);

        net.minecraft.world.phys.Vec3 startHead = startDir.scale(AMBIENTFOG_COMET_RADIUS);
        // Motion lies in the x-y plane at the configured angle; positive angles point downward.
        net.minecraft.world.phys.Vec3 motion = ambientfog$cometFlightMotion(flightAngleDeg);
        // The distance is extended toward the hidden horizon for downward or level paths and then
        // scaled by the speed setting.
        float travelDistance = ambientfog$cometTravelDistanceToHorizon(startHead, motion, baseTravelDistance) * speedScale;
        net.minecraft.world.phys.Vec3 head = startHead.add(motion.scale(travelDistance * movementLife));
        net.minecraft.world.phys.Vec3 headDir = head.normalize();

        // Samples two points just before and after the head to get the heading. On this straight
        // path the result equals the motion direction, and a near-zero difference keeps the
        // original motion.
        float lifeA = Math.max(0.0f, movementLife - lifeStep);
        float lifeB = Math.min(1.0f, movementLife + lifeStep);
        net.minecraft.world.phys.Vec3 dirA = startHead.add(motion.scale(travelDistance * lifeA));
        net.minecraft.world.phys.Vec3 dirB = startHead.add(motion.scale(travelDistance * lifeB));
        net.minecraft.world.phys.Vec3 sampledMotion = dirB.subtract(dirA).normalize();
        if (sampledMotion.lengthSqr() >= 1.0e-5) {
            motion = sampledMotion;
        }

        // Side is perpendicular to both the motion and the ray to the head, so the ribbon faces
        // the origin. If the two are parallel, a horizontal perpendicular is used, and after that
        // the x axis.
        net.minecraft.world.phys.Vec3 side = motion.cross(headDir).normalize();
        if (side.lengthSqr() < 1.0e-5) {
            side = new net.minecraft.world.phys.Vec3(headDir.z, 0.0, -headDir.x).normalize();
            if (side.lengthSqr() < 1.0e-5) {
                side = new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0);
            }
        }

        // Preset 3 picks a mode per event; the head takes the gradient's color at t = 0.
        int cometColorMode = ambientfog$resolveCometColorMode(comets.colorPreset, cycleSeed);
        int[] headColor = ambientfog$getCometColorAt(cometColorMode, 0.0f);
        int headR = headColor[0];
        int headG = headColor[1];
        int headB = headColor[2];

        // The comet fades in over the first 16% of its life and out over the last 6%. Its size
        // shrinks to 35% over the last 12%.
        float appear = ambientfog$smoothstep(0.0f, 0.16f, life);
        float disappear = 1.0f - ambientfog$smoothstep(0.94f, 1.0f, life);
        float lifeEnvelope = Mth.clamp(appear * disappear, 0.0f, 1.0f);

        // At full night, mid-life and brightness 1, the alpha works out to 1.2, which is clamped
        // to 1.
        float alpha = Mth.clamp(visibility * lifeEnvelope * 1.2f * brightnessScale, 0.0f, 1.0f);
        float sizeEnvelope = Mth.lerp(ambientfog$smoothstep(0.88f, 1.0f, life), 1.0f, 0.35f);

        // Tail length is 8..16 times the tail setting. Head width is 0.18..0.34 times the size
        // setting and the size envelope.
        float tailLength = ambientfog$randRange(cycleSeed ^ 0x9988776655443322L, 8.0f, 16.0f) * tailScale;
        float headWidth = ambientfog$randRange(cycleSeed ^ 0x1234432112344321L, 0.18f, 0.34f) * sizeScale * sizeEnvelope;
        float glowWidth = headWidth * 2.1f;
        float tailAppearProgress = ambientfog$smoothstep(0.02f, 0.3f, life);
        float tailEndShrink = 1.0f - ambientfog$smoothstep(0.88f, 1.0f, life);
        float tailFadeToCoreProgress = ambientfog$smoothstep(0.0f, 1.0f, life);
        // The tail grows in between 2% and 30% of life and shrinks away over the last 12%.
        float effectiveTailLength = tailLength * tailAppearProgress * tailEndShrink;

        // Tails go only into the main buffer and only once they are longer than 0.06. The inner
        // tail fades from full alpha to at most 40; a wider outer tail fades from at most 170 to
        // 0.
        if (buffer != null && effectiveTailLength > 0.06f) {
            ambientfog$appendCometTail(buffer, head, motion, side, effectiveTailLength, headWidth, headWidth * 0.18f, cometColorMode, Mth.clamp((int) (alpha * 255f), 0, 255), Mth.clamp((int) (alpha * 22f), 0, 40), tailFadeToCoreProgress);
            ambientfog$appendCometTail(buffer, head, motion, side, effectiveTailLength, glowWidth, glowWidth * 0.24f, cometColorMode, Mth.clamp((int) (alpha * 136f), 0, 170), 0, tailFadeToCoreProgress);
        }

        // The core's forward axis is perpendicular to the view ray and the side. If it is
        // degenerate, world up is used.
        net.minecraft.world.phys.Vec3 coreUp = headDir.cross(side).normalize();
        if (coreUp.lengthSqr() < 1.0e-5) {
            coreUp = new net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0);
        }

        if (glowBuffer != null) {
            // The glow phase advances 0.62 radians per tick, with a per-slot and per-event offset,
            // so comets pulse out of step with each other.
            float glowPhase = (float) (worldTime * 0.62 + slot * 1.91 + ambientfog$rand01(cycleSeed ^ 0x51F15EEDBEEFL) * Mth.TWO_PI);
            ambientfog$appendCoreGlow(glowBuffer, head, motion, side, headWidth, headR, headG, headB, alpha, glowPhase);
        }

        if (buffer != null) {
            ambientfog$appendCometCore(buffer, head, side, coreUp, headWidth, headR, headG, headB, alpha);
        }
        return 1;
    }

    /**
     * Splits the tail into 7 segments stepping back from the head against the motion. Each segment
     * interpolates width, alpha and color between its ends, and segments invisible at both ends
     * are skipped.
     */
    private static void ambientfog$appendCometTail(BufferBuilder buffer, net.minecraft.world.phys.Vec3 head, net.minecraft.world.phys.Vec3 motion, net.minecraft.world.phys.Vec3 side, float tailLength, float widthHead, float widthTail, int colorPreset, int alphaHead, int alphaTail, float fadeToCoreProgress) {
        int segments = 7;
        for (int i = 0; i < segments; i++) {

            float from = (float) i / segments;
            float to = (float) (i + 1) / segments;
            net.minecraft.world.phys.Vec3 segHead = head.subtract(motion.scale(tailLength * from));
            net.minecraft.world.phys.Vec3 segTail = head.subtract(motion.scale(tailLength * to));

            float segWidthHead = Mth.lerp(from, widthHead, widthTail);
            float segWidthTail = Mth.lerp(to, widthHead, widthTail);

            float baseAlphaHead = Mth.lerp(from, (float) alphaHead, (float) alphaTail);
            float baseAlphaTail = Mth.lerp(to, (float) alphaHead, (float) alphaTail);
            // The tip fade multiplies the linear alpha, so the far end disappears as the comet
            // ages.
            float tipFadeHead = ambientfog$getCometTipFade(from, fadeToCoreProgress);
            float tipFadeTail = ambientfog$getCometTipFade(to, fadeToCoreProgress);
            int segAlphaHead = Mth.clamp((int) (baseAlphaHead * tipFadeHead), 0, 255);
            int segAlphaTail = Mth.clamp((int) (baseAlphaTail * tipFadeTail), 0, 255);
            if (segAlphaHead <= 0 && segAlphaTail <= 0) {
                continue;
            }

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

    /**
     * Returns 1 at the head end. Toward the tail end it mixes in, by up to 28%, a wave between
     * 0.78 and 1.13, so at the tail end the result stays between about 0.938 and 1.036.
     */
    private static float ambientfog$burnAlphaPulse(float phase, int segment, float positionOnTail) {
        float tailBias = positionOnTail * positionOnTail;
        float wave = 0.5f + 0.5f * Mth.sin(phase * 1.35f + segment * 2.17f);
        return Mth.lerp(tailBias * 0.28f, 1.0f, 0.78f + wave * 0.35f);
    }

    /**
     * The cut-off moves from the tail end toward the head as progress goes from 0 to 1, with a
     * soft edge 0.25 wide. At progress 0.5, the point at 0.5 along the tail is fully visible and
     * anything at or past 0.75 is invisible.
     */
    private static float ambientfog$getCometTipFade(float positionOnTail, float fadeToCoreProgress) {
        float progress = Mth.clamp(fadeToCoreProgress, 0.0f, 1.0f);
        if (progress <= 0.0f) {
            return 1.0f;
        }
        float cutoff = 1.0f - progress;
        float fadeBand = 0.25f;
        return 1.0f - ambientfog$smoothstep(cutoff, Math.min(1.0f, cutoff + fadeBand), positionOnTail);
    }

    /**
     * Emits one single-colored quad. The head corners sit at ±widthHead along side and the tail
     * corners at ±widthTail, in an order that winds around the edge.
     */
    private static void ambientfog$appendTrailQuad(BufferBuilder buffer, net.minecraft.world.phys.Vec3 head, net.minecraft.world.phys.Vec3 tail, net.minecraft.world.phys.Vec3 side, float widthHead, float widthTail, int r, int g, int b, int alphaHead, int alphaTail) {
        net.minecraft.world.phys.Vec3 h1 = head.add(side.scale(widthHead));
        net.minecraft.world.phys.Vec3 h2 = head.subtract(side.scale(widthHead));
        net.minecraft.world.phys.Vec3 t1 = tail.subtract(side.scale(widthTail));
        net.minecraft.world.phys.Vec3 t2 = tail.add(side.scale(widthTail));

        buffer.addVertex((float) h1.x, (float) h1.y, (float) h1.z).setColor(r, g, b, alphaHead);
        buffer.addVertex((float) h2.x, (float) h2.y, (float) h2.z).setColor(r, g, b, alphaHead);
        buffer.addVertex((float) t1.x, (float) t1.y, (float) t1.z).setColor(r, g, b, alphaTail);
        buffer.addVertex((float) t2.x, (float) t2.y, (float) t2.z).setColor(r, g, b, alphaTail);
    }

    /**
     * Same corners and winding as the single-color quad, but the head and tail ends have their own
     * colors, so the color blends along the segment.
     */
    private static void ambientfog$appendTrailQuadGradient(BufferBuilder buffer, net.minecraft.world.phys.Vec3 head, net.minecraft.world.phys.Vec3 tail, net.minecraft.world.phys.Vec3 side,
                                                             float widthHead, float widthTail,
                                                             int rHead, int gHead, int bHead,
                                                             int rTail, int gTail, int bTail,
                                                             int alphaHead, int alphaTail) {
        net.minecraft.world.phys.Vec3 h1 = head.add(side.scale(widthHead));
        net.minecraft.world.phys.Vec3 h2 = head.subtract(side.scale(widthHead));
        net.minecraft.world.phys.Vec3 t1 = tail.subtract(side.scale(widthTail));
        net.minecraft.world.phys.Vec3 t2 = tail.add(side.scale(widthTail));

        buffer.addVertex((float) h1.x, (float) h1.y, (float) h1.z).setColor(rHead, gHead, bHead, alphaHead);
        buffer.addVertex((float) h2.x, (float) h2.y, (float) h2.z).setColor(rHead, gHead, bHead, alphaHead);
        buffer.addVertex((float) t1.x, (float) t1.y, (float) t1.z).setColor(rTail, gTail, bTail, alphaTail);
        buffer.addVertex((float) t2.x, (float) t2.y, (float) t2.z).setColor(rTail, gTail, bTail, alphaTail);
    }

    /**
     * Emits a square 2 × halfSize wide, spanning both axes around the center, in one color.
     */
    private static void ambientfog$appendCoreSquare(BufferBuilder buffer, net.minecraft.world.phys.Vec3 center, net.minecraft.world.phys.Vec3 axisX, net.minecraft.world.phys.Vec3 axisY, float halfSize, int r, int g, int b, int alpha) {
        net.minecraft.world.phys.Vec3 x = axisX.scale(halfSize);
        net.minecraft.world.phys.Vec3 y = axisY.scale(halfSize);

        net.minecraft.world.phys.Vec3 v0 = center.add(x).add(y);
        net.minecraft.world.phys.Vec3 v1 = center.subtract(x).add(y);
        net.minecraft.world.phys.Vec3 v2 = center.subtract(x).subtract(y);
        net.minecraft.world.phys.Vec3 v3 = center.add(x).subtract(y);

        buffer.addVertex((float) v0.x, (float) v0.y, (float) v0.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) v1.x, (float) v1.y, (float) v1.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) v2.x, (float) v2.y, (float) v2.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) v3.x, (float) v3.y, (float) v3.z).setColor(r, g, b, alpha);
    }

    /**
     * Draws three nested diamonds: an outer one in the comet color, a hotter one nudged forward,
     * and a small white highlight shifted forward and toward negative side.
     */
    private static void ambientfog$appendCometCore(BufferBuilder buffer, net.minecraft.world.phys.Vec3 center, net.minecraft.world.phys.Vec3 side, net.minecraft.world.phys.Vec3 forward, float headWidth, int r, int g, int b, float alpha) {
        int hotR = 255;
        // Red is set to 255, and green and blue move 72% of the way to 255; for example, green 190
        // becomes 236.
        int hotG = Mth.clamp((int) Mth.lerp(0.72f, g, 255f), 0, 255);
        int hotB = Mth.clamp((int) Mth.lerp(0.72f, b, 255f), 0, 255);

        int coreAlpha = Mth.clamp((int) (alpha * 255f), 0, 255);
        int edgeAlpha = Mth.clamp((int) (alpha * 185f), 0, 230);
        int highlightAlpha = Mth.clamp((int) (alpha * 235f), 0, 255);

        ambientfog$appendCoreDiamond(buffer, center, side, forward, headWidth * 1.25f, headWidth * 1.55f, r, g, b, edgeAlpha);
        ambientfog$appendCoreDiamond(buffer, center.add(forward.scale(headWidth * 0.05f)), side, forward, headWidth * 0.72f, headWidth * 0.95f, hotR, hotG, hotB, coreAlpha);
        ambientfog$appendCoreDiamond(buffer, center.add(forward.scale(headWidth * 0.22f)).subtract(side.scale(headWidth * 0.1f)), side, forward, headWidth * 0.22f, headWidth * 0.34f, 255, 255, 255, highlightAlpha);
    }

    /**
     * Vertices run nose, left, tail, right, so the quad winds around the diamond's edge.
     */
    private static void ambientfog$appendCoreDiamond(BufferBuilder buffer, net.minecraft.world.phys.Vec3 center, net.minecraft.world.phys.Vec3 side, net.minecraft.world.phys.Vec3 forward, float halfWidth, float halfLength, int r, int g, int b, int alpha) {
        net.minecraft.world.phys.Vec3 nose = center.add(forward.scale(halfLength));
        net.minecraft.world.phys.Vec3 left = center.add(side.scale(halfWidth));
        net.minecraft.world.phys.Vec3 tail = center.subtract(forward.scale(halfLength));
        net.minecraft.world.phys.Vec3 right = center.subtract(side.scale(halfWidth));

        buffer.addVertex((float) nose.x, (float) nose.y, (float) nose.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) left.x, (float) left.y, (float) left.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) tail.x, (float) tail.y, (float) tail.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) right.x, (float) right.y, (float) right.z).setColor(r, g, b, alpha);
    }

    /**
     * The glow is an ellipse around the head, pulsing in brightness and size from two sine waves
     * on the phase.
     */
    private static void ambientfog$appendCoreGlow(BufferBuilder buffer, net.minecraft.world.phys.Vec3 center, net.minecraft.world.phys.Vec3 axisX, net.minecraft.world.phys.Vec3 axisY, float headWidth, int r, int g, int b, float alpha, float phase) {
        float slowPulse = 0.5f + 0.5f * Mth.sin(phase);
        float fastFlicker = 0.5f + 0.5f * Mth.sin(phase * 2.73f + 1.4f);

        // Brightness varies within 0.74..1.08 and size within 0.92..1.11.
        float brightnessPulse = Mth.clamp(0.82f + slowPulse * 0.20f + fastFlicker * 0.08f, 0.74f, 1.08f);
        float sizePulse = Mth.clamp(0.96f + slowPulse * 0.11f + fastFlicker * 0.04f, 0.92f, 1.11f);

        // Ring radii are multiplied by 2.65 along axisX (the motion) and 0.68 along axisY (the
        // side), which stretches the glow along the path.
        net.minecraft.world.phys.Vec3 longAxis = axisX.scale(2.65f * sizePulse);
        net.minecraft.world.phys.Vec3 wideAxis = axisY.scale(0.68f * sizePulse);
        int hotR = 255;
        int hotG = Mth.clamp((int) Mth.lerp(0.58f, g, 255f), 0, 255);
        int hotB = Mth.clamp((int) Mth.lerp(0.58f, b, 255f), 0, 255);

        int glowR = Mth.clamp((int) Mth.lerp(0.22f, r, 255f), 0, 255);
        int glowG = Mth.clamp((int) Mth.lerp(0.22f, g, 255f), 0, 255);
        int glowB = Mth.clamp((int) Mth.lerp(0.22f, b, 255f), 0, 255);

        // Alphas fall off from the center outward, each with its own cap.
        int centerAlpha = Mth.clamp((int) (alpha * 220f * brightnessPulse), 0, 235);
        int innerAlpha = Mth.clamp((int) (alpha * 145f * brightnessPulse), 0, 190);
        int midAlpha = Mth.clamp((int) (alpha * 92f * brightnessPulse), 0, 132);
        int softAlpha = Mth.clamp((int) (alpha * 52f * brightnessPulse), 0, 82);
        int outerAlpha = Mth.clamp((int) (alpha * 24f * brightnessPulse), 0, 42);

        // Each of the five rings fades from its inner alpha to its outer alpha, and each outer
        // edge matches the next ring's inner edge. The glow therefore falls smoothly to 0 at 14.5
        // head widths.
        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, 0f, headWidth * 1.6f, hotR, hotG, hotB, centerAlpha, innerAlpha);
        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 1.6f, headWidth * 3.4f, glowR, glowG, glowB, innerAlpha, midAlpha);
        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 3.4f, headWidth * 6.2f, glowR, glowG, glowB, midAlpha, softAlpha);
        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 6.2f, headWidth * 9.8f, glowR, glowG, glowB, softAlpha, outerAlpha);
        ambientfog$appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 9.8f, headWidth * 14.5f, glowR, glowG, glowB, outerAlpha, 0);
    }

    /**
     * Emits 56 quads per ring between two angles each. An inner radius of 0 puts the inner corners
     * on the center, which makes a filled disc.
     */
    private static void ambientfog$appendCoreGlowRing(BufferBuilder buffer, net.minecraft.world.phys.Vec3 center, net.minecraft.world.phys.Vec3 axisX, net.minecraft.world.phys.Vec3 axisY, float innerRadius, float outerRadius, int r, int g, int b, int innerAlpha, int outerAlpha) {
        int segments = 56;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / segments);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / segments);

            net.minecraft.world.phys.Vec3 inner0 = center.add(axisX.scale(Mth.cos(a0) * innerRadius)).add(axisY.scale(Mth.sin(a0) * innerRadius));
            net.minecraft.world.phys.Vec3 inner1 = center.add(axisX.scale(Mth.cos(a1) * innerRadius)).add(axisY.scale(Mth.sin(a1) * innerRadius));
            net.minecraft.world.phys.Vec3 outer1 = center.add(axisX.scale(Mth.cos(a1) * outerRadius)).add(axisY.scale(Mth.sin(a1) * outerRadius));
            net.minecraft.world.phys.Vec3 outer0 = center.add(axisX.scale(Mth.cos(a0) * outerRadius)).add(axisY.scale(Mth.sin(a0) * outerRadius));

            buffer.addVertex((float) inner0.x, (float) inner0.y, (float) inner0.z).setColor(r, g, b, innerAlpha);
            buffer.addVertex((float) inner1.x, (float) inner1.y, (float) inner1.z).setColor(r, g, b, innerAlpha);
            buffer.addVertex((float) outer1.x, (float) outer1.y, (float) outer1.z).setColor(r, g, b, outerAlpha);
            buffer.addVertex((float) outer0.x, (float) outer0.y, (float) outer0.z).setColor(r, g, b, outerAlpha);
        }
    }

    /**
     * t = 0 is the head and t = 1 the tail end. Preset 1 and the default are two-color gradients,
     * preset 2 is constant, and any other value uses the default.
     */
    private static int[] ambientfog$getCometColorAt(int preset, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        return switch (preset) {
            case 1 -> ambientfog$lerpColor(120, 190, 255, 80, 240, 255, t);
            case 2 -> new int[] {255, 255, 255};
            default -> ambientfog$lerpColor(255, 190, 95, 255, 70, 40, t);
        };
    }

    /**
     * Preset 3 picks mode 0, 1 or 2 from the event seed with equal odds; every other preset is
     * returned unchanged.
     */
    private static int ambientfog$resolveCometColorMode(int preset, long cycleSeed) {
        if (preset != 3) {
            return preset;
        }
        float pick = ambientfog$rand01(cycleSeed ^ 0xC6BC279692B5CC83L);
        if (pick < (1.0f / 3.0f)) {
            return 0;
        }
        if (pick < (2.0f / 3.0f)) {
            return 1;
        }
        return 2;
    }

    /**
     * Each channel is interpolated, rounded and clamped to 0..255.
     */
    private static int[] ambientfog$lerpColor(int r0, int g0, int b0, int r1, int g1, int b1, float t) {
        int r = Mth.clamp(Math.round(Mth.lerp(t, r0, r1)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerp(t, g0, g1)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerp(t, b0, b1)), 0, 255);
        return new int[] {r, g, b};
    }

    /**
     * Azimuth 0 points along +z and 90 along +x, and elevation lifts toward +y. Azimuth 0 with
     * elevation 30 gives (0, 0.5, 0.866).
     */
    private static net.minecraft.world.phys.Vec3 ambientfog$dirFromSpherical(float azimuthDeg, float elevationDeg) {
        float az = azimuthDeg * Mth.DEG_TO_RAD;
        float el = elevationDeg * Mth.DEG_TO_RAD;
        float cosEl = Mth.cos(el);
        double x = Mth.sin(az) * cosEl;
        double y = Mth.sin(el);
        double z = Mth.cos(az) * cosEl;
        return new net.minecraft.world.phys.Vec3(x, y, z).normalize();
    }

    /**
     * Angle 0 moves along +x and 90 straight down. The vector is already unit length; +x is the
     * fallback if it were zero.
     */
    private static net.minecraft.world.phys.Vec3 ambientfog$cometFlightMotion(float flightAngleDeg) {
        float angle = flightAngleDeg * Mth.DEG_TO_RAD;
        net.minecraft.world.phys.Vec3 motion = new net.minecraft.world.phys.Vec3(Mth.cos(angle), -Mth.sin(angle), 0.0);

        return motion.normalize().lengthSqr() < 1.0e-5 ? new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0) : motion.normalize();
    }

    /**
     * For motion falling faster than 0.08, the distance runs until the head is 50 below the
     * horizon plane, kept between the fallback and 520. Near-level motion gets at least 420, and
     * rising motion uses the fallback. Start y 48 with motion y -0.5 gives 196.
     */
    private static float ambientfog$cometTravelDistanceToHorizon(net.minecraft.world.phys.Vec3 startHead, net.minecraft.world.phys.Vec3 motion, float fallbackDistance) {
        if (motion.y < -0.08) {

            float distanceToHiddenHorizon = (float) ((startHead.y + 50.0) / -motion.y);
            return Mth.clamp(Math.max(fallbackDistance, distanceToHiddenHorizon), fallbackDistance, 520.0f);
        }
        if (Math.abs(motion.y) < 0.08) {

            return Math.max(fallbackDistance, 420.0f);
        }
        return fallbackDistance;
    }

    /**
     * Estimates how far into the current world tick this frame is, as 0..0.999. When the tick
     * changes, the per-tick estimate is updated and 0 is returned. Between ticks, the time since
     * the last change is divided by the estimate.
     */
    private static double ambientfog$subTickProgress(long worldTick) {
        long now = System.nanoTime();
        if (ambientfog$lastCometWorldTick == Long.MIN_VALUE) {
            ambientfog$lastCometWorldTick = worldTick;
            ambientfog$lastCometTickNano = now;
            ambientfog$estimatedCometTickNanos = 50_000_000.0;
            return 0.0;
        }

        long deltaTicks = worldTick - ambientfog$lastCometWorldTick;
        // A backwards step or a jump of more than 40 ticks restarts the estimate at 50 ms.
        if (deltaTicks < 0L || deltaTicks > 40L) {
            ambientfog$lastCometWorldTick = worldTick;
            ambientfog$lastCometTickNano = now;
            ambientfog$estimatedCometTickNanos = 50_000_000.0;
            return 0.0;
        }

        if (deltaTicks > 0L) {
            long deltaNanos = Math.max(1L, now - ambientfog$lastCometTickNano);
            // The observed duration is clamped to 5 ms..1 s and mixed in with weight 0.35. An
            // estimate of 50 ms and an observation of 60 ms give 53.5 ms.
            double observedPerTick = deltaNanos / (double) deltaTicks;
            observedPerTick = Mth.clamp(observedPerTick, 5_000_000.0, 1_000_000_000.0);
            ambientfog$estimatedCometTickNanos = Mth.lerp(0.35, ambientfog$estimatedCometTickNanos, observedPerTick);

            ambientfog$lastCometWorldTick = worldTick;
            ambientfog$lastCometTickNano = now;
            return 0.0;
        }

        double dt = now - ambientfog$lastCometTickNano;
        if (ambientfog$estimatedCometTickNanos <= 1.0) {
            return 0.0;
        }
        // Twenty-five ms after the last tick, with a 50 ms estimate, gives 0.5. The cap keeps the
        // fraction below the next whole tick.
        return Mth.clamp(dt / ambientfog$estimatedCometTickNanos, 0.0, 0.999);
    }

    /**
     * Scrambles a 64-bit value with xor-shifts and multiplications, so nearby seeds give unrelated
     * outputs.
     */
    private static long ambientfog$mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Takes the top 24 bits of the mixed value and divides by 2^24, giving a float in [0, 1).
     */
    private static float ambientfog$rand01(long seed) {
        long mixed = ambientfog$mix64(seed);
        return ((mixed >>> 40) & 0xFFFFFFL) / 16777216.0f;
    }

    /**
     * Maps the seed's [0, 1) value linearly onto [min, max).
     */
    private static float ambientfog$randRange(long seed, float min, float max) {
        return Mth.lerp(ambientfog$rand01(seed), min, max);
    }

    /**
     * Returns the fraction of the gap to close over dt for time constant tau; a non-positive tau
     * jumps at once. A dt equal to tau gives about 0.632.
     */
    private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0f) {
            return 1.0f;
        }
        return (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Returns the night sky color as 0xRRGGBB, eased over real time. It is blended from biome
     * samples around the position, or uses the global color when globalNightColors is set. Missing
     * inputs or an empty sample list reset the smoother and return the configured color.
     */
    private static int ambientfog$getSmoothedNightSkyColor(FogConfig cfg, ClientLevel world, net.minecraft.world.phys.Vec3 pos) {
        if (cfg == null || world == null || pos == null) {
            ambientfog$resetNightSky();
            return (cfg == null ? 0 : cfg.nightSkyColor) & 0x00FFFFFF;
        }

        String biomeId = BiomeBlendUtil.getBiomeId(world, pos);
        if (biomeId == null) {
            ambientfog$resetNightSky();
            return cfg.nightSkyColor & 0x00FFFFFF;
        }

        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            ambientfog$resetNightSky();
            return cfg.nightSkyColor & 0x00FFFFFF;
        }

        // Blends each sample's night color by weight, with the configured color as the fallback.
        int targetRgb = cfg.globalNightColors
            ? (cfg.nightSkyColor & 0x00FFFFFF)
            : BiomeBlendUtil.blendRgb(samples, s -> s.nightSkyColor, cfg.nightSkyColor);
        long now = System.nanoTime();
        // On a world change the smoother is reset, so the first value in the new world is copied
        // rather than eased.
        if (ambientfog$nightSkyWorld != world) {
            ambientfog$resetNightSky();
            ambientfog$nightSkyWorld = world;
        }

        if (!ambientfog$hasNightSkySmooth) {
            ambientfog$nightSkyR = (targetRgb >>> 16) & 0xFF;
            ambientfog$nightSkyG = (targetRgb >>> 8) & 0xFF;
            ambientfog$nightSkyB = targetRgb & 0xFF;
            ambientfog$nightSkyLastNanos = now;
            ambientfog$hasNightSkySmooth = true;
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            ambientfog$nightSkyR = (targetRgb >>> 16) & 0xFF;
            ambientfog$nightSkyG = (targetRgb >>> 8) & 0xFF;
            ambientfog$nightSkyB = targetRgb & 0xFF;
            ambientfog$nightSkyLastNanos = now;
        } else {
            // The frame delta is clamped to 0..0.5 seconds, as for the haze.
            float dt = Mth.clamp((now - ambientfog$nightSkyLastNanos) / 1_000_000_000.0f, 0.0f, 0.5f);
            ambientfog$nightSkyLastNanos = now;

            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            // Only the color tau applies here, clamped and scaled the same way as for the haze
            // color.
            float tau = Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f) * blendBoost;

            tau = Mth.clamp(tau, 0.05f, 12.0f);
            float alpha = ambientfog$expAlpha(dt, tau);

            ambientfog$nightSkyR = Mth.lerp(alpha, ambientfog$nightSkyR, (targetRgb >>> 16) & 0xFF);
            ambientfog$nightSkyG = Mth.lerp(alpha, ambientfog$nightSkyG, (targetRgb >>> 8) & 0xFF);
            ambientfog$nightSkyB = Mth.lerp(alpha, ambientfog$nightSkyB, targetRgb & 0xFF);
        }

        ambientfog$nightSkyBiomeId = biomeId;

        // Rounds the float channels back into a packed 0xRRGGBB value.
        return (Mth.clamp(Math.round(ambientfog$nightSkyR), 0, 255) << 16)
                | (Mth.clamp(Math.round(ambientfog$nightSkyG), 0, 255) << 8)
                | Mth.clamp(Math.round(ambientfog$nightSkyB), 0, 255);
    }

    /**
     * Adds the overlay scaled by alpha and clamps the result. Base 0.7 plus 0.6 at alpha 0.5 gives
     * 1.0.
     */
    private static float ambientfog$overlayAdd(float base, float overlay, float alpha) {
        return Mth.clamp(base + overlay * alpha, 0.0f, 1.0f);
    }

    /**
     * Uses a fixed fallback color when no config is loaded, otherwise the configured color without
     * its alpha byte.
     */
    private static int ambientfog$getTwilightHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0xFF9B00;
        }
        return cfg.twilightColor & 0x00FFFFFF;
    }

    /**
     * Same rule as the twilight color: a fixed fallback, or the configured color masked to RGB.
     */
    private static int ambientfog$getVioletHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0x692C8F;
        }
        return cfg.violetHazeColor & 0x00FFFFFF;
    }

    /**
     * Clearing the world as well makes the next haze frame record the current world again.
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
     * Emits one ring of 64 upright quads around the origin at the given radius, from y0 with
     * alpha0 to y1 with alpha1.
     */
    private static void ambientfog$appendRingBand(BufferBuilder buffer, float y0, int alpha0, float y1, int alpha1, float radius, int red, int green, int blue) {
        for (int i = 0; i < AMBIENTFOG_HAZE_SEGMENTS; i++) {
            float angle0 = (float) (Math.PI * 2.0 * i / AMBIENTFOG_HAZE_SEGMENTS);
            float angle1 = (float) (Math.PI * 2.0 * (i + 1) / AMBIENTFOG_HAZE_SEGMENTS);
            float x0 = Mth.cos(angle0) * radius;
            float z0 = Mth.sin(angle0) * radius;
            float x1 = Mth.cos(angle1) * radius;
            float z1 = Mth.sin(angle1) * radius;

            buffer.addVertex(x0, y0, z0).setColor(red, green, blue, alpha0);
            buffer.addVertex(x1, y0, z1).setColor(red, green, blue, alpha0);
            buffer.addVertex(x1, y1, z1).setColor(red, green, blue, alpha1);
            buffer.addVertex(x0, y1, z0).setColor(red, green, blue, alpha1);
        }
    }

    /**
     * Translucent position-color pipeline that draws triangles with culling off, so the rings and
     * diamonds show from both sides. It is built once and cached.
     */
    private static RenderPipeline ambientfog$getPipeline() {
        if (ambientfog$pipeline == null) {
            ambientfog$pipeline = RenderPipeline.builder()
                .withLocation("ambientfog/position_color_triangles")
                .withVertexShader("core/position_color")
                .withFragmentShader("core/position_color")
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
        }
        return ambientfog$pipeline;
    }

    /**
     * Splits each quad v0..v3 into the triangles (v0, v1, v2) and (v0, v2, v3) in the given
     * buffer, then closes the source mesh. If there is no whole quad, it closes the source and
     * returns null.
     */
    private static MeshData ambientfog$quadsToTriangles(MeshData mesh, ByteBufferBuilder byteBuffer) {
        if (mesh == null) return null;
        ByteBuffer src = mesh.vertexBuffer();
        // Each vertex is read as three floats followed by a packed int color.
        int vertexSize = DefaultVertexFormat.POSITION_COLOR.getVertexSize();
        int quadCount = (src.capacity() / vertexSize) / 4;
        if (quadCount <= 0) { mesh.close(); return null; }
        // Caller provides byteBuffer already sized for triangle output
        BufferBuilder dst = new BufferBuilder(byteBuffer, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        src.rewind();
        for (int i = 0; i < quadCount; i++) {
            float x0 = src.getFloat(); float y0 = src.getFloat(); float z0 = src.getFloat(); int c0 = src.getInt();
            float x1 = src.getFloat(); float y1 = src.getFloat(); float z1 = src.getFloat(); int c1 = src.getInt();
            float x2 = src.getFloat(); float y2 = src.getFloat(); float z2 = src.getFloat(); int c2 = src.getInt();
            float x3 = src.getFloat(); float y3 = src.getFloat(); float z3 = src.getFloat(); int c3 = src.getInt();
            // The packed color is read with red in the lowest byte and alpha in the highest, then
            // passed to setColor channel by channel.
            int r0 = c0 & 0xFF, g0 = (c0 >> 8) & 0xFF, b0 = (c0 >> 16) & 0xFF, a0 = (c0 >> 24) & 0xFF;
            int r1 = c1 & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = (c1 >> 16) & 0xFF, a1 = (c1 >> 24) & 0xFF;
            int r2 = c2 & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = (c2 >> 16) & 0xFF, a2 = (c2 >> 24) & 0xFF;
            int r3 = c3 & 0xFF, g3 = (c3 >> 8) & 0xFF, b3 = (c3 >> 16) & 0xFF, a3 = (c3 >> 24) & 0xFF;
            // triangle 1: v0, v1, v2
            dst.addVertex(x0, y0, z0).setColor(r0, g0, b0, a0);
            dst.addVertex(x1, y1, z1).setColor(r1, g1, b1, a1);
            dst.addVertex(x2, y2, z2).setColor(r2, g2, b2, a2);
            // triangle 2: v0, v2, v3
            dst.addVertex(x0, y0, z0).setColor(r0, g0, b0, a0);
            dst.addVertex(x2, y2, z2).setColor(r2, g2, b2, a2);
            dst.addVertex(x3, y3, z3).setColor(r3, g3, b3, a3);
        }
        MeshData result = dst.build();
        mesh.close();
        return result;
    }

    /**
     * Converts a quad mesh to triangles, uploads it to a new GPU buffer and draws it in one render
     * pass into the target's color and depth views. Afterwards it closes the GPU buffer, the mesh
     * and the byte buffer.
     */
    private static void ambientfog$drawMesh(MeshData mesh, RenderTarget renderTarget, String label) {
        if (mesh == null) {
            return;
        }
        int vertexSize = DefaultVertexFormat.POSITION_COLOR.getVertexSize();
        int quadCount = (mesh.vertexBuffer().capacity() / vertexSize) / 4;
        // Six triangle vertices per quad, so 64 quads need 384 vertices.
        int triVertexCount = quadCount * 6;
        ByteBufferBuilder byteBuffer = new ByteBufferBuilder(triVertexCount * vertexSize);
        mesh = ambientfog$quadsToTriangles(mesh, byteBuffer);
        if (mesh == null) { byteBuffer.close(); return; }
        MeshData.DrawState drawState = mesh.drawState();
        int vertexCount = drawState.vertexCount();
        Matrix4f modelView = RenderSystem.getModelViewMatrixCopy();
        // The transform uniform uses a copy of the current model-view matrix and a color
        // multiplier of 1 in every channel.
        GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms().writeTransform(
            new Matrix4f(modelView), new Vector4f(1.0f, 1.0f, 1.0f, 1.0f)
        );
        GpuBuffer vertexBuffer = RenderSystem.getDevice().createBuffer(() -> label, 32, mesh.vertexBuffer());
        GpuTextureView colorView = renderTarget.getColorTextureView();
        GpuTextureView depthView = renderTarget.getDepthTextureView();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // No clear color or clear depth value is passed to the pass.
        RenderPass renderPass = encoder.createRenderPass(() -> label, colorView, Optional.empty(), depthView, OptionalDouble.empty());
        // The finally block ends the pass even if a draw call throws.
        try {
            renderPass.setPipeline(RenderSystem.getCompiledPipeline(ambientfog$getPipeline()));
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", uniforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.draw(vertexCount, 1, 0, 0);
        } finally {
            renderPass.close();
        }
        vertexBuffer.close();
        mesh.close();
        byteBuffer.close();
    }

    /**
     * Emits a single band when the heights coincide or the alphas match. Otherwise it emits 8
     * slices with linearly spaced heights and alphas eased by Mth.smoothstep, which softens the
     * fade at both ends.
     */
    private static void ambientfog$appendRingGradient(BufferBuilder buffer, float y0, int alpha0, float y1, int alpha1, float radius, int red, int green, int blue) {
        if (Math.abs(y1 - y0) < 0.0001f || alpha0 == alpha1) {
            ambientfog$appendRingBand(buffer, y0, alpha0, y1, alpha1, radius, red, green, blue);
            return;
        }

        for (int step = 0; step < AMBIENTFOG_HAZE_VERTICAL_STEPS; step++) {
            float t0 = step / (float) AMBIENTFOG_HAZE_VERTICAL_STEPS;
            float t1 = (step + 1) / (float) AMBIENTFOG_HAZE_VERTICAL_STEPS;
            float eased0 = Mth.smoothstep(t0);
            float eased1 = Mth.smoothstep(t1);
            float sliceY0 = Mth.lerp(t0, y0, y1);
            float sliceY1 = Mth.lerp(t1, y0, y1);
            int sliceAlpha0 = Mth.clamp(Math.round(Mth.lerp(eased0, alpha0, alpha1)), 0, 255);
            int sliceAlpha1 = Mth.clamp(Math.round(Mth.lerp(eased1, alpha0, alpha1)), 0, 255);

            ambientfog$appendRingBand(buffer, sliceY0, sliceAlpha0, sliceY1, sliceAlpha1, radius, red, green, blue);
        }
    }
}
