/*
 * Adds two extra layers to the sky pass of LevelRenderer: a translucent haze ring around the
 * horizon, drawn right after the sun, moon and stars, and procedurally timed comets, drawn at the
 * end of the pass. The haze path resolves the haze settings of the biome at the player's position.
 * It blends day/night, rain, thunder, violet and twilight colors into a target, eases static
 * smoothed state toward that target each frame, then emits two quad bands. Each comet slot is
 * derived from world game time plus a sub-tick estimate through hashed seeds, so launches, paths,
 * sizes and colors are recomputed every frame rather than stored. Haze smoothing state is dropped
 * by the reset helper whenever haze is skipped or the level changes; comet timing state lives in
 * separate static fields.
 */
package com.briletro.ambientfog.mixin;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.CometSettings;
import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.HazeSettings;
import com.briletro.ambientfog.config.WeatherSettings;
import com.briletro.ambientfog.util.BiomeBlendUtil;
import com.briletro.ambientfog.util.DayCycleWindowUtil;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Both handlers are static because Mixin requires an injector to match the static-ness of its
 * target, here the sky-pass lambda inside LevelRenderer.
 */
@Mixin(LevelRenderer.class)
public abstract class WorldRendererMixin {
    /**
     * Each ring segment spans 2π/64 radians (about 5.6°), and each of the two bands gives 64
     * quads, so a haze frame emits 512 vertices.
     */
    private static final int AMBIENTFOG_HAZE_SEGMENTS = 64;
    /**
     * Upper bound for comets.maxConcurrent; the slot count is clamped to [1, 24].
     */
    private static final int AMBIENTFOG_MAX_COMET_SLOTS = 24;
    /**
     * Tail lengths and widths share these units: at radius 96, a 16-unit tail spans about 16/96
     * rad, roughly 9.5° of sky.
     */
    private static final float AMBIENTFOG_COMET_RADIUS = 96.0F;

    // Smoothed haze state to avoid abrupt color/height/strength jumps.
    private static ClientLevel ambientfog$hazeWorld = null;
    /**
     * While false, the next smoothing call copies the target directly instead of easing toward it.
     */
    private static boolean ambientfog$hasHazeSmooth = false;
    /**
     * Smoothed color channels in 0..1, eased by the color time constant.
     */
    private static float ambientfog$hazeR;
    private static float ambientfog$hazeG;
    private static float ambientfog$hazeB;
    /**
     * Smoothed alpha scale in 0..1; the target is already clamped, so easing keeps it in that
     * range.
     */
    private static float ambientfog$hazeStrength;
    /**
     * Bottom height is stored relative to the player's Y, while middle and top hold the
     * interpolated config values unchanged.
     */
    private static float ambientfog$hazeBottomY;
    private static float ambientfog$hazeMiddleY;
    private static float ambientfog$hazeTopY;
    private static float ambientfog$hazeRadius;
    /**
     * System.nanoTime of the last easing step; the frame delta computed from it is capped at 0.5
     * s.
     */
    private static long ambientfog$hazeLastNanos = 0L;
    /**
     * Set on any frame with weather, so the first clear frame can still start a suppression
     * window.
     */
    private static boolean ambientfog$cometWeatherWasActive = false;
    /**
     * System.nanoTime deadline; comets stay hidden until it passes.
     */
    private static long ambientfog$cometWeatherSuppressUntilNanos = 0L;
    /**
     * Long.MIN_VALUE means no game tick has been sampled yet.
     */
    private static long ambientfog$lastCometWorldTick = Long.MIN_VALUE;
    /**
     * nanoTime at which the current lastCometWorldTick was first observed.
     */
    private static long ambientfog$lastCometTickNano = 0L;
    /**
     * Running estimate of nanoseconds per game tick, seeded at 50 ms (20 ticks per second) and
     * reseeded after tick jumps.
     */
    private static double ambientfog$estimatedCometTickNanos = 50_000_000.0D;

    /**
     * Runs inside the sky pass just after renderSunMoonAndStars. Every early return clears the
     * smoothing state, so when haze resumes it starts at the new target instead of easing from
     * stale values.
     */
    @Inject(
            method = "lambda$addSkyPass$0(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;Lnet/minecraft/client/renderer/SkyRenderer;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SkyRenderer;renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V", shift = At.Shift.AFTER)
    )
    private static void ambientfog$renderHorizonHazeLayer(GpuBufferSlice fogBuffer, SkyRenderState skyState, SkyRenderer skyRendering, CallbackInfo ci) {
        FogConfig cfg = AmbientFogClient.getConfig();
        Minecraft client = Minecraft.getInstance();
        // Missing config, sky settings, level or player means nothing can be resolved this frame.
        if (cfg == null || cfg.sky == null || client == null || client.level == null || client.player == null) {
            ambientfog$resetHaze();
            return;
        }

        // The config is sanitized every frame before use; a horizon blend of zero or less disables
        // the haze entirely.
        cfg.sky.sanitize();
        if (cfg.sky.fogBlendHorizon <= 0.0F) {
            ambientfog$resetHaze();
            return;
        }

        // The global haze settings are created on demand and stored back into the config. Here
        // they only act as a master switch: every haze value used below comes from the biome's
        // haze block.
        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();
        HazeSettings ignoredHaze = cfg.haze;
        if (!ignoredHaze.enabled) {
            ambientfog$resetHaze();
            return;
        }

        // A different ClientLevel instance, for example after a dimension change, resets the state
        // so the first frame snaps to its target.
        if (ambientfog$hazeWorld != client.level) {
            ambientfog$resetHaze();
            ambientfog$hazeWorld = client.level;
        }

        // Rain and thunder levels are read at partial tick 1.0 and clamped so they can serve
        // directly as lerp weights.
        float rain = Mth.clamp(client.level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0F), 0.0F, 1.0F);
        // A default WeatherSettings is used when the config has none; unlike the haze settings, it
        // is not stored back.
        WeatherSettings weather = cfg.weather == null ? new WeatherSettings() : cfg.weather;
        weather.sanitize();
        // Java's % keeps the sign, so a negative clock is shifted into [0, 24000): for example,
        // -1000 becomes 23000.
        long dayTime = client.level.getOverworldClockTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        BlockPos playerPos = BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ());
        String biomeKey = BiomeBlendUtil.getBiomeId(client.level, playerPos);
        // Biome settings are resolved for the block containing the player; a missing biome or
        // missing haze block turns the haze off.
        BiomeFogSettings biome = ambientfog$getCurrentBiomeSettings(cfg, biomeKey);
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

        int dayColor = haze.color;
        int nightColor = haze.nightColor;
        // A single night factor drives the day-to-night lerp of strength, heights and radius, and
        // of color below.
        float nightFactor = ambientfog$getNightHazeFactor(dayTime);
        float strength = Mth.lerp(nightFactor, haze.strength, haze.nightStrength);
        float bottomY = Mth.lerp(nightFactor, haze.bottomY, haze.nightBottomY);
        float middleY = Mth.lerp(nightFactor, haze.middleY, haze.nightMiddleY);
        float topY = Mth.lerp(nightFactor, haze.topY, haze.nightTopY);
        float radius = Mth.lerp(nightFactor, haze.radius, haze.nightRadius);

        // The horizon blend scales strength by a quarter. A blend of 2 with strength 0.8 gives
        // 0.4; a blend of 4 or more with strength 1 saturates at 1.
        float targetStrength = Mth.clamp((cfg.sky.fogBlendHorizon / 4.0F) * strength, 0.0F, 1.0F);
        // Each 0xRRGGBB color is unpacked into 0..1 floats; for example, a channel byte of 128
        // becomes about 0.502.
        float dayR = ((dayColor >> 16) & 0xFF) / 255.0F;
        float dayG = ((dayColor >> 8) & 0xFF) / 255.0F;
        float dayB = (dayColor & 0xFF) / 255.0F;
        float nightR = ((nightColor >> 16) & 0xFF) / 255.0F;
        float nightG = ((nightColor >> 8) & 0xFF) / 255.0F;
        float nightB = (nightColor & 0xFF) / 255.0F;
        float targetR = Mth.lerp(nightFactor, dayR, nightR);
        float targetG = Mth.lerp(nightFactor, dayG, nightG);
        float targetB = Mth.lerp(nightFactor, dayB, nightB);

        // Rain pulls the color toward the rain haze color in proportion to its level. Thunder is
        // applied afterward, so at full thunder the thunder color wins whatever the rain level.
        if (rain > 0.0F) {
            // The mask drops any alpha byte stored in the config color.
            int rainColor = weather.rainHazeColor & 0xFFFFFF;
            float rainR = ((rainColor >> 16) & 0xFF) / 255.0F;
            float rainG = ((rainColor >> 8) & 0xFF) / 255.0F;
            float rainB = (rainColor & 0xFF) / 255.0F;
            targetR = Mth.lerp(rain, targetR, rainR);
            targetG = Mth.lerp(rain, targetG, rainG);
            targetB = Mth.lerp(rain, targetB, rainB);
        }
        if (thunder > 0.0F) {
            int thunderColor = weather.thunderHazeColor & 0xFFFFFF;
            float thunderR = ((thunderColor >> 16) & 0xFF) / 255.0F;
            float thunderG = ((thunderColor >> 8) & 0xFF) / 255.0F;
            float thunderB = (thunderColor & 0xFF) / 255.0F;
            targetR = Mth.lerp(thunder, targetR, thunderR);
            targetG = Mth.lerp(thunder, targetG, thunderG);
            targetB = Mth.lerp(thunder, targetB, thunderB);
        }

        // Darkening applies only while weather is present. With nightFactor 1 and darkening 0.3,
        // every channel is multiplied by 0.7.
        if (rain > 0.0F || thunder > 0.0F) {
            float nightDarken = nightFactor * weather.hazeNightColorDarkening;
            if (nightDarken > 0.0F) {
                float darkenMul = 1.0F - nightDarken;
                targetR *= darkenMul;
                targetG *= darkenMul;
                targetB *= darkenMul;
            }
        }

        // The stronger of rain and thunder fades out the violet and twilight tints; at full
        // weather both factors become zero.
        float weatherFactor = Mth.clamp(Math.max(rain, thunder), 0.0F, 1.0F);

        // The violet weight is boosted by 1.35 and clamped, so any raw factor at or above about
        // 0.74 already gives a full violet pull.
        float violetFactor = ambientfog$getVioletHazeTimeFactor(cfg, dayTime) * (1.0F - weatherFactor);
        if (violetFactor > 0.0F) {
            violetFactor = Mth.clamp(violetFactor * 1.35F, 0.0F, 1.0F);
            int violetColor = ambientfog$getVioletHazeColor();
            float violetR = ((violetColor >> 16) & 0xFF) / 255.0F;
            float violetG = ((violetColor >> 8) & 0xFF) / 255.0F;
            float violetB = (violetColor & 0xFF) / 255.0F;
            targetR = Mth.lerp(violetFactor, targetR, violetR);
            targetG = Mth.lerp(violetFactor, targetG, violetG);
            targetB = Mth.lerp(violetFactor, targetB, violetB);
        }

        // The twilight tint depends on where the player looks, not only on the time. With a look
        // factor of 0.3, addFactor is 0.555 and the hue pull is 0.472.
        float twilightFactor = ambientfog$getTwilightLookTint(client, cfg, dayTime) * (1.0F - weatherFactor);
        if (twilightFactor > 0.0F) {
            float addFactor = Mth.clamp(twilightFactor * 1.85F, 0.0F, 1.0F);
            int hazeColor = ambientfog$getTwilightHazeColor();
            float hazeR = ((hazeColor >> 16) & 0xFF) / 255.0F;
            float hazeG = ((hazeColor >> 8) & 0xFF) / 255.0F;
            float hazeB = (hazeColor & 0xFF) / 255.0F;

            // Additive overlay plus a pull toward the twilight hue.
            targetR = ambientfog$overlayAdd(targetR, hazeR, addFactor);
            targetG = ambientfog$overlayAdd(targetG, hazeG, addFactor);
            targetB = ambientfog$overlayAdd(targetB, hazeB, addFactor);

            // The hue pull is capped at 0.85, so the twilight color never fully replaces the
            // blended base.
            float hueSnap = Mth.clamp(addFactor * 0.85F, 0.0F, 0.85F);
            targetR = Mth.lerp(hueSnap, targetR, hazeR);
            targetG = Mth.lerp(hueSnap, targetG, hazeG);
            targetB = Mth.lerp(hueSnap, targetB, hazeB);
        }
        // Only the bottom height is made relative to the player's Y before smoothing.
        float targetBottomLocalY = bottomY - (float) client.player.getY();
        // The returned array is laid out as r, g, b, strength, bottom, middle, top, radius.
        // Indices 4 to 7 feed the ring bands below.
        float[] smooth = ambientfog$getSmoothedHaze(
                cfg,
                biomeKey,
                targetR,
                targetG,
                targetB,
                targetStrength,
                targetBottomLocalY,
                middleY,
                topY,
                radius,
                twilightFactor > 0.01F
        );

        // Smoothed channels are converted back to 0..255 bytes for vertex colors.
        int r = Mth.clamp(Math.round(smooth[0] * 255.0F), 0, 255);
        int g = Mth.clamp(Math.round(smooth[1] * 255.0F), 0, 255);
        int b = Mth.clamp(Math.round(smooth[2] * 255.0F), 0, 255);
        // With strength 0.5, the bottom alpha is 67 and the middle alpha 127. The top alpha stays
        // 0, so the upper band fades out into the sky.
        int alphaBottom = Mth.clamp((int) (135.0F * smooth[3]), 0, 180);
        int alphaMiddle = Mth.clamp((int) (255.0F * smooth[3]), 0, 255);
        int alphaTop = 0;

        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder bufferBuilder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Both bands share the middle height and the middle alpha, so they meet without a visible
        // seam.
        ambientfog$appendRingBand(bufferBuilder, smooth[4], alphaBottom, smooth[5], alphaMiddle, smooth[7], r, g, b);
        ambientfog$appendRingBand(bufferBuilder, smooth[5], alphaMiddle, smooth[6], alphaTop, smooth[7], r, g, b);

        // The mesh is closed in finally, so its buffer is released even if drawing throws; a null
        // build result is skipped.
        MeshData mesh = null;
        try {
            mesh = bufferBuilder.build();
            if (mesh != null) {
                RenderTypes.debugQuads().draw(mesh);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Runs at the end of the same sky lambda, after the haze layer. Comets are drawn only at
     * night, with comets enabled, and when no weather suppression window is active.
     */
    @Inject(
            method = "lambda$addSkyPass$0(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;Lnet/minecraft/client/renderer/SkyRenderer;)V",
            at = @At("TAIL")
    )
    private static void ambientfog$renderCometLayer(GpuBufferSlice fogBuffer, SkyRenderState skyState, SkyRenderer skyRendering, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) {
            return;
        }

        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null) {
            return;
        }
        // Like the haze settings, missing comet settings are created and stored into the config
        // before being sanitized.
        if (cfg.comets == null) {
            cfg.comets = new CometSettings();
        }
        cfg.comets.sanitize();
        CometSettings comets = cfg.comets;
        if (!comets.enabled) {
            return;
        }

        long dayTime = client.level.getOverworldClockTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        // The night factor is zero before tick 14000, so comets can appear only from tick 14000 up
        // to the end of the day.
        float nightFactor = ambientfog$getNightFactor(dayTime);
        if (nightFactor <= 0.001F) {
            return;
        }

        float rain = Mth.clamp(client.level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0F), 0.0F, 1.0F);
        long nowNanos = System.nanoTime();
        // Either the weather flags or any nonzero level count as weather. While weather lasts, the
        // deadline keeps moving to 3 s after the current frame; Math.max preserves any later
        // deadline.
        boolean weatherNow = client.level.isRaining() || client.level.isThundering() || rain > 0.0F || thunder > 0.0F;
        if (weatherNow) {
            ambientfog$cometWeatherWasActive = true;
            ambientfog$cometWeatherSuppressUntilNanos = Math.max(ambientfog$cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
            return;
        }
        if (ambientfog$cometWeatherWasActive) {
            // Leaving weather must not instantly spawn comets.
            ambientfog$cometWeatherWasActive = false;
            ambientfog$cometWeatherSuppressUntilNanos = Math.max(ambientfog$cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
        }
        if (nowNanos < ambientfog$cometWeatherSuppressUntilNanos) {
            return;
        }

        // Visibility equals the clamped night factor; this 0.01 cutoff is stricter than the 0.001
        // check above.
        float visibility = Mth.clamp(nightFactor, 0.0F, 1.0F);
        if (visibility <= 0.01F) {
            return;
        }

        // Fractional time lets comets move smoothly between ticks: at tick 1200 with 0.4 of a tick
        // elapsed, tickTime is 1200.4.
        long worldTicks = client.level.getGameTime();
        double tickTime = worldTicks + ambientfog$subTickProgress(worldTicks);
        BufferBuilder bufferBuilder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int builtComets = 0;
        // Each slot is an independent comet stream; the loop counts how many slots emitted
        // geometry this frame.
        int slots = Mth.clamp(comets.maxConcurrent, 1, AMBIENTFOG_MAX_COMET_SLOTS);
        for (int slot = 0; slot < slots; slot++) {
            builtComets += ambientfog$appendComet(bufferBuilder, tickTime, slot, visibility, comets);
        }
        // When no slot emitted geometry, the method returns without building or drawing a mesh.
        if (builtComets <= 0) {
            return;
        }

        MeshData mesh = null;
        try {
            mesh = bufferBuilder.build();
            if (mesh != null) {
                RenderTypes.debugQuads().draw(mesh);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * A missing biome map or a blank key yields null, which the caller treats as haze off.
     */
    private static BiomeFogSettings ambientfog$getCurrentBiomeSettings(FogConfig cfg, String biomeKey) {
        if (cfg == null || cfg.biomes == null || biomeKey == null || biomeKey.isEmpty()) {
            return null;
        }
        return BiomeBlendUtil.resolveSettings(cfg, biomeKey);
    }

    /**
     * Exponential smoothing toward the target. The first call, or any instant-apply request,
     * copies the target exactly. Otherwise each value moves by alpha = 1 − e^(−dt/τ): at 60 fps
     * with τ = 2 s, alpha is about 0.008 per frame.
     */
    private static float[] ambientfog$getSmoothedHaze(
            FogConfig cfg,
            String biomeKey,
            float targetR,
            float targetG,
            float targetB,
            float targetStrength,
            float targetBottomY,
            float targetMiddleY,
            float targetTopY,
            float targetRadius,
            boolean fastTwilightPreview
    ) {
        long nowNanos = System.nanoTime();
        if (!ambientfog$hasHazeSmooth) {
            ambientfog$hazeR = targetR;
            ambientfog$hazeG = targetG;
            ambientfog$hazeB = targetB;
            ambientfog$hazeStrength = targetStrength;
            ambientfog$hazeBottomY = targetBottomY;
            ambientfog$hazeMiddleY = targetMiddleY;
            ambientfog$hazeTopY = targetTopY;
            ambientfog$hazeRadius = targetRadius;
            ambientfog$hazeLastNanos = nowNanos;
            ambientfog$hasHazeSmooth = true;
        } else {
            // Instant apply can be requested for the current biome key or for the "sky" key. The
            // timestamp is still refreshed so the next easing step does not see an inflated delta.
            if (AmbientFogClient.shouldInstantApplyFor(biomeKey) || AmbientFogClient.shouldInstantApplyFor("sky")) {
                ambientfog$hazeR = targetR;
                ambientfog$hazeG = targetG;
                ambientfog$hazeB = targetB;
                ambientfog$hazeStrength = targetStrength;
                ambientfog$hazeBottomY = targetBottomY;
                ambientfog$hazeMiddleY = targetMiddleY;
                ambientfog$hazeTopY = targetTopY;
                ambientfog$hazeRadius = targetRadius;
                ambientfog$hazeLastNanos = nowNanos;
                return new float[] {
                    ambientfog$hazeR,
                    ambientfog$hazeG,
                    ambientfog$hazeB,
                    ambientfog$hazeStrength,
                    ambientfog$hazeBottomY,
                    ambientfog$hazeMiddleY,
                    ambientfog$hazeTopY,
                    ambientfog$hazeRadius
                };
            }
            // A stall of 3 s counts as only 0.5 s, so with τ = 2 the values move at most about 22%
            // in one step.
            float dtSeconds = Math.max(0.0F, Math.min(0.5F, (nowNanos - ambientfog$hazeLastNanos) / 1_000_000_000.0F));
            ambientfog$hazeLastNanos = nowNanos;

            // Config time constants are clamped to [0.05, 2], scaled by the preset blend
            // multiplier, then clamped to [0.05, 12]. For example, 1.5 × 4 gives 6.
            float blendBoost = AmbientFogClient.getPresetBlendTauMultiplier();
            float tauColor = cfg == null ? 2.0F : Mth.clamp(cfg.transitionColorTau, 0.05F, 2.0F);
            tauColor *= blendBoost;
            float tauDistance = cfg == null ? 2.0F : Mth.clamp(cfg.transitionDistanceTau, 0.05F, 2.0F);
            tauDistance *= blendBoost;
            tauColor = Mth.clamp(tauColor, 0.05F, 12.0F);
            tauDistance = Mth.clamp(tauDistance, 0.05F, 12.0F);

            float aColor = ambientfog$expAlpha(dtSeconds, tauColor);
            // The twilight time constant is 0.28 × τ with a floor of 0.12 s (τ = 2 gives 0.56).
            // Taking the maximum means twilight can only speed color up, never slow it down.
            if (fastTwilightPreview) {
                // Keep hue transitions responsive during twilight.
                float aTwilight = ambientfog$expAlpha(dtSeconds, Math.max(0.12F, tauColor * 0.28F));
                aColor = Math.max(aColor, aTwilight);
            }
            // The distance constant governs strength, heights and radius, so geometry and color
            // can settle at different rates.
            float aDistance = ambientfog$expAlpha(dtSeconds, tauDistance);

            ambientfog$hazeR = Mth.lerp(aColor, ambientfog$hazeR, targetR);
            ambientfog$hazeG = Mth.lerp(aColor, ambientfog$hazeG, targetG);
            ambientfog$hazeB = Mth.lerp(aColor, ambientfog$hazeB, targetB);
            ambientfog$hazeStrength = Mth.lerp(aDistance, ambientfog$hazeStrength, targetStrength);
            ambientfog$hazeBottomY = Mth.lerp(aDistance, ambientfog$hazeBottomY, targetBottomY);
            ambientfog$hazeMiddleY = Mth.lerp(aDistance, ambientfog$hazeMiddleY, targetMiddleY);
            ambientfog$hazeTopY = Mth.lerp(aDistance, ambientfog$hazeTopY, targetTopY);
            ambientfog$hazeRadius = Mth.lerp(aDistance, ambientfog$hazeRadius, targetRadius);
        }

        return new float[] {
                ambientfog$hazeR,
                ambientfog$hazeG,
                ambientfog$hazeB,
                ambientfog$hazeStrength,
                ambientfog$hazeBottomY,
                ambientfog$hazeMiddleY,
                ambientfog$hazeTopY,
                ambientfog$hazeRadius
        };
    }

    /**
     * Returns 0..0.85: the twilight time factor, scaled by how closely the look direction points
     * at the sun and by how level it is with the horizon.
     */
    private static float ambientfog$getTwilightLookTint(Minecraft client, FogConfig cfg, long dayTime) {
        if (client == null || client.level == null || client.player == null) {
            return 0.0F;
        }

        float twilightTimeFactor = ambientfog$getTwilightTimeFactor(cfg, dayTime);
        if (twilightTimeFactor <= 0.0F) {
            return 0.0F;
        }

        Vec3 look = client.player.getLookAngle().normalize();

        // The sun is modeled in the XZ=0 plane. Tick 0 gives direction (1,0,0), tick 6000 gives
        // (0,1,0) overhead, and tick 12000 gives (−1,0,0).
        float sunAngle = (dayTime / 24000.0F) * (float) (Math.PI * 2.0D) - (float) (Math.PI / 2.0D);
        Vec3 sunDir = new Vec3(-Mth.sin(sunAngle), Mth.cos(sunAngle), 0.0D).normalize();

        // Looking away from the sun gives zero. Looking straight up or down makes the horizon term
        // zero; a level gaze at the sun yields twilightTimeFactor × 0.85.
        float sunAlign = (float) Math.max(0.0D, look.dot(sunDir));
        float horizon = Mth.clamp(1.0F - Math.abs((float) look.y), 0.0F, 1.0F);
        float directional = sunAlign * horizon;
        return Mth.clamp(twilightTimeFactor * directional * 0.85F, 0.0F, 1.0F);
    }

    /**
     * Takes the stronger of the sunset and sunrise window factors, so overlapping windows never
     * add up.
     */
    private static float ambientfog$getTwilightTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) return 0f;

        float sunsetFactor = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunsetTime);
        float sunriseFactor = DayCycleWindowUtil.factor(dayTime, cfg.twilightSunriseTime);
        return Math.max(sunsetFactor, sunriseFactor);
    }

    /**
     * Same max-of-windows rule as twilight, using the violet sunset and sunrise windows.
     */
    private static float ambientfog$getVioletHazeTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) return 0f;

        float sunsetFactor = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunsetTime);
        float sunriseFactor = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunriseTime);
        return Math.max(sunsetFactor, sunriseFactor);
    }

    /**
     * Half-open range: tick 13000 counts as night, tick 23000 does not.
     */
    private static boolean ambientfog$isNight(long dayTime) {
        return dayTime >= 13000L && dayTime < 23000L;
    }

    /**
     * Rises from 0 at tick 14000 to 1 at tick 16000, holds until 22000, then falls toward 0 by
     * 24000. Tick 15000 gives 0.5, and so does tick 23000.
     */
    private static float ambientfog$getNightFactor(long dayTime) {
        if (dayTime < 14_000L) return 0.0F;
        if (dayTime < 16_000L) return ambientfog$smoothstep(14_000.0F, 16_000.0F, (float) dayTime);
        if (dayTime <= 22_000L) return 1.0F;
        if (dayTime <= 24_000L) {
            return 1.0F - ambientfog$smoothstep(22_000.0F, 24_000.0F, (float) dayTime);
        }
        return 0.0F;
    }

    /**
     * The haze curve starts earlier and ends sooner than the comet curve: it rises over
     * 12500–14500 and falls over 22600–23100. Tick 13000 gives t = 0.25, so about 0.156.
     */
    private static float ambientfog$getNightHazeFactor(long dayTime) {
        if (dayTime < 12_500L) return 0.0F;
        if (dayTime < 14_500L) return ambientfog$smoothstep(12_500.0F, 14_500.0F, (float) dayTime);
        if (dayTime <= 22_600L) return 1.0F;
        if (dayTime <= 23_100L) {
            return 1.0F - ambientfog$smoothstep(22_600.0F, 23_100.0F, (float) dayTime);
        }
        return 0.0F;
    }

    /**
     * Hermite easing 3t² − 2t³ on x normalized and clamped between the edges; t = 0.25 maps to
     * 0.15625.
     */
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Emits one comet for a slot and returns 1 if it is visible at tickTime, otherwise 0. Time is
     * cut into periods of max(72, round(300 / spawnRate)) ticks, for example 300 at rate 1 and 100
     * at rate 3. Hashing the period index with the slot gives a seed that stays constant across
     * frames, so the same comet is rebuilt every frame.
     */
    private static int ambientfog$appendComet(BufferBuilder bufferBuilder, double tickTime, int slot, float visibility, CometSettings comets) {
        float spawnRate = Mth.clamp(comets.spawnRate, 0.3F, 3.0F);
        float speedRate = Mth.clamp(comets.speed, 0.4F, 1.0F);
        float sizeRate = Mth.clamp(comets.size, 0.35F, 2.2F);
        float tailRate = Mth.clamp(comets.tailLength, 0.5F, 3.0F);
        float brightnessRate = Mth.clamp(comets.brightness, 0.2F, 1.0F);

        // A 47-tick offset per slot keeps slots from launching together.
        double shiftedTime = tickTime + slot * 47.0D;
        int frequency = Math.max(72, Math.round(300.0F / spawnRate));
        long launchIndex = (long) Math.floor(shiftedTime / (double) frequency);
        long launchSeed = ambientfog$mix64(launchIndex * -7046029254386353131L + (long) slot * -3335678366873096957L);
        // Lifetime is 34–50 ticks at speed 1 and 85–125 at speed 0.4. With frequency 300, the
        // cooldown is 36; a lifetime of 40 plus a 6-tick fade gives a 46-tick visible window.
        int cometLifetime = Math.max(14, Math.round((34.0F + ambientfog$rand01(launchSeed ^ 0x1F123BB5CAFE77L) * 16.0F) / speedRate));
        int fadeOutTail = Math.max(4, Math.round(6.0F / speedRate));
        int cooldown = Math.max(8, Math.round(frequency * 0.12F));
        int phaseWindow = Mth.clamp(cometLifetime + fadeOutTail, 16, frequency - cooldown);
        double launchPhase = shiftedTime - (double) launchIndex * (double) frequency;
        // The phase is normally already in [0, frequency); the wrap corrects floating-point edge
        // cases.
        if (launchPhase < 0.0D || launchPhase >= (double) frequency) {
            launchPhase = (launchPhase % frequency + frequency) % frequency;
        }
        if (launchPhase >= phaseWindow) {
            return 0;
        }

        // One roll per period decides whether the comet appears: 0.55 at rate 1 and 0.95 at rate
        // 3. A skipped period stays skipped on every frame.
        float spawnChance = Mth.clamp(0.35F + spawnRate * 0.2F, 0.35F, 0.95F);
        if (ambientfog$rand01(launchSeed ^ 0x6A09E667F3BCC909L) > spawnChance) {
            return 0;
        }

        // Travel runs over the lifetime, life over the longer window, so the head stops moving
        // while it fades. With life 40, window 46 and phase 20, travel is 0.513 and life 0.444.
        float travelProgress = Mth.clamp((float) (launchPhase / Math.max(1.0, cometLifetime - 1.0)), 0.0F, 1.0F);
        float lifeProgress = Mth.clamp((float) (launchPhase / Math.max(1.0, phaseWindow - 1.0)), 0.0F, 1.0F);
        float eased = travelProgress * travelProgress * (3.0F - 2.0F * travelProgress);
        // Step for the finite-difference tangent: with life 40, 1/max(20, 64) gives about 0.0156.
        float derivativeStep = 1.0F / Math.max(20.0F, cometLifetime * 1.6F);

        // Each path starts at a random azimuth within ±170° and a pitch of 24°–78°. It drifts
        // 26°–68° in yaw while its pitch eases down to −30°, below the horizon.
        float azimuth = ambientfog$randRange(launchSeed ^ 0xBADC0FFEE0DDF00DL, -170.0F, 170.0F);
        float startPitch = ambientfog$randRange(launchSeed ^ 0xC001D00D55AA77L, 24.0F, 78.0F);
        float chaosYaw = ambientfog$randRange(launchSeed ^ 0xF00DFACE44332211L, 26.0F, 68.0F);
        float endPitch = -30.0F;
        float chaosPitch = Math.max(0.0F, startPitch - endPitch);

        float yaw = azimuth + chaosYaw * eased;
        float pitch = startPitch - chaosPitch * eased;
        Vec3 head = ambientfog$dirFromSpherical(yaw, pitch);

        // The travel direction is the normalized difference between the eased path just before and
        // just after the current point; a vanishing difference falls back to straight down.
        float prevT = Math.max(0.0F, travelProgress - derivativeStep);
        float nextT = Math.min(1.0F, travelProgress + derivativeStep);
        float prevEased = prevT * prevT * (3.0F - 2.0F * prevT);
        float nextEased = nextT * nextT * (3.0F - 2.0F * nextT);
        Vec3 prevDir = ambientfog$dirFromSpherical(azimuth + chaosYaw * prevEased, startPitch - chaosPitch * prevEased);
        Vec3 nextDir = ambientfog$dirFromSpherical(azimuth + chaosYaw * nextEased, startPitch - chaosPitch * nextEased);
        Vec3 travel = nextDir.subtract(prevDir).normalize();
        if (travel.lengthSqr() < 1.0e-5D) {
            travel = new Vec3(0.0D, -1.0D, 0.0D);
        }

        // Rotating the head 90° in the XZ plane gives a horizontal side axis. It degenerates only
        // for a vertical head, which falls back to the travel × head product, then to +X.
        Vec3 horizon = new Vec3(head.z, 0.0D, -head.x).normalize();
        if (horizon.lengthSqr() < 1.0e-5D) {
            horizon = travel.cross(head).normalize();
            if (horizon.lengthSqr() < 1.0e-5D) {
                horizon = new Vec3(1.0D, 0.0D, 0.0D);
            }
        }

        // Color is chosen per launch; the head uses the t = 0 end of the gradient.
        int colorMode = ambientfog$resolveCometColorMode(comets.colorPreset, launchSeed);
        int[] headRgb = ambientfog$getCometColorAt(colorMode, 0.0F);
        int cr = headRgb[0];
        int cg = headRgb[1];
        int cb = headRgb[2];
        // The comet fades in over the first 16% of its life and out after 72%. Brightness is
        // visibility × life × 1.2 × rate, clamped, so full life at rate 1 saturates at 1.
        float easeIn = ambientfog$smoothstep(0.0F, 0.16F, lifeProgress);
        float easeOut = 1.0F - ambientfog$smoothstep(0.72F, 1.0F, lifeProgress);
        float lifeFactor = Mth.clamp(easeIn * easeOut, 0.0F, 1.0F);
        float brightness = Mth.clamp(visibility * lifeFactor * 1.2F * brightnessRate, 0.0F, 1.0F);

        // The tail is 8–16 units × tailRate, the core is 0.22–0.48 units × sizeRate, and the glow
        // is 2.5 times the core width.
        float tailLength = ambientfog$randRange(launchSeed ^ 0x9988776655443322L, 8.0F, 16.0F) * tailRate;
        float mainWidth = ambientfog$randRange(launchSeed ^ 0x1234432112344321L, 0.22F, 0.48F) * sizeRate;
        float glowWidth = mainWidth * 2.5F;

        // Tail grows in early, shrinks near the end and fades from its tip over the comet's life.
        float tailAttach = ambientfog$smoothstep(0.02F, 0.30F, lifeProgress);
        float tailTailShrink = 1.0F - ambientfog$smoothstep(0.62F, 1.0F, lifeProgress);
        float dissolveProgress = ambientfog$smoothstep(0.0F, 1.0F, lifeProgress);
        // At life 0.5 the tail has full length; at life 0.8 the shrink term is about 0.54.
        float adaptiveTailLength = tailLength * tailAttach * tailTailShrink;
        // Comets are placed on a fixed-radius sphere around the camera.
        Vec3 cometPos = head.scale((double) AMBIENTFOG_COMET_RADIUS);

        // Tails under 0.06 units are skipped. A narrow bright tail tapers to 18% width; a wide
        // glow tapers to 24% and fades to zero alpha at its end.
        if (adaptiveTailLength > 0.06F) {
            ambientfog$appendCometTail(
                    bufferBuilder,
                    cometPos,
                    travel,
                    horizon,
                    adaptiveTailLength,
                    mainWidth,
                    mainWidth * 0.18F,
                    colorMode,
                    Mth.clamp((int) (brightness * 255.0F), 0, 255),
                    Mth.clamp((int) (brightness * 22.0F), 0, 40),
                    dissolveProgress
            );
            ambientfog$appendCometTail(
                    bufferBuilder,
                    cometPos,
                    travel,
                    horizon,
                    adaptiveTailLength,
                    glowWidth,
                    glowWidth * 0.24F,
                    colorMode,
                    Mth.clamp((int) (brightness * 136.0F), 0, 170),
                    0,
                    dissolveProgress
            );
        }

        // The up axis is perpendicular to both head and side, so the core squares lie tangent to
        // the sphere and face the origin. They are drawn at 1.15× and 2.2× the core width.
        Vec3 upComet = head.cross(horizon).normalize();
        if (upComet.lengthSqr() < 1.0e-5D) {
            upComet = new Vec3(0.0D, 1.0D, 0.0D);
        }
        ambientfog$appendCoreSquare(bufferBuilder, cometPos, horizon, upComet, mainWidth * 1.15F, cr, cg, cb, Mth.clamp((int) (brightness * 255.0F), 0, 255));
        ambientfog$appendCoreSquare(bufferBuilder, cometPos, horizon, upComet, mainWidth * 2.2F, cr, cg, cb, Mth.clamp((int) (brightness * 65.0F), 0, 90));

        return 1;
    }

    /**
     * Splits the tail into 7 quads running back from the head along −travel. Width, alpha and
     * color interpolate from head (t = 0) to tip (t = 1), and the tip fade is multiplied in.
     * Segments fully transparent at both ends are skipped.
     */
    private static void ambientfog$appendCometTail(
            BufferBuilder bufferBuilder,
            Vec3 head,
            Vec3 travel,
            Vec3 horizon,
            float length,
            float baseWidth,
            float trailWidth,
            int colorPreset,
            int alphaMain,
            int alphaTrail,
            float dissolveProgress
    ) {
        int segments = 7;
        for (int i = 0; i < segments; i++) {
            float v0 = i / (float) segments;
            float v1 = (i + 1) / (float) segments;
            float w0 = Mth.lerp(v0, baseWidth, trailWidth);
            float w1 = Mth.lerp(v1, baseWidth, trailWidth);
            float a0 = Mth.lerp(v0, alphaMain, alphaTrail);
            float a1 = Mth.lerp(v1, alphaMain, alphaTrail);
            float tipFade0 = ambientfog$getCometTipFade(v0, dissolveProgress);
            float tipFade1 = ambientfog$getCometTipFade(v1, dissolveProgress);
            int q0 = Mth.clamp((int) (a0 * tipFade0), 0, 255);
            int q1 = Mth.clamp((int) (a1 * tipFade1), 0, 255);
            if (q0 <= 0 && q1 <= 0) {
                continue;
            }
            int[] rgb0 = ambientfog$getCometColorAt(colorPreset, v0);
            int[] rgb1 = ambientfog$getCometColorAt(colorPreset, v1);
            Vec3 p0 = head.subtract(travel.scale(length * v0));
            Vec3 p1 = head.subtract(travel.scale(length * v1));
            ambientfog$appendTrailQuadGradient(
                    bufferBuilder, p0, p1, horizon, w0, w1,
                    rgb0[0], rgb0[1], rgb0[2],
                    rgb1[0], rgb1[1], rgb1[2],
                    q0, q1
            );
        }
    }

    /**
     * Segments beyond 1 − progress fade out over a 0.25-wide ramp. With progress 0.4, a segment at
     * t = 0.714 keeps about 56% alpha. Zero progress leaves the whole tail opaque.
     */
    private static float ambientfog$getCometTipFade(float segmentT, float dissolveProgress) {
        float progress = Mth.clamp(dissolveProgress, 0.0F, 1.0F);
        if (progress <= 0.0F) {
            return 1.0F;
        }
        float threshold = 1.0F - progress;
        float softness = 0.25F;
        float edge = Math.min(1.0F, threshold + softness);
        return 1.0F - ambientfog$smoothstep(threshold, edge, segmentT);
    }

    /**
     * Single-color quad from head to tail. The corner order +side, −side, −side, +side keeps the
     * quad from crossing itself.
     */
    private static void ambientfog$appendTrailQuad(
            BufferBuilder bufferBuilder,
            Vec3 head,
            Vec3 tail,
            Vec3 horizon,
            float wHead,
            float wTail,
            int r,
            int g,
            int b,
            int alphaHead,
            int alphaTail
    ) {
        Vec3 h0 = head.add(horizon.scale(wHead));
        Vec3 h1 = head.subtract(horizon.scale(wHead));
        Vec3 t0 = tail.subtract(horizon.scale(wTail));
        Vec3 t1 = tail.add(horizon.scale(wTail));
        bufferBuilder.addVertex((float) h0.x, (float) h0.y, (float) h0.z).setColor(r, g, b, alphaHead);
        bufferBuilder.addVertex((float) h1.x, (float) h1.y, (float) h1.z).setColor(r, g, b, alphaHead);
        bufferBuilder.addVertex((float) t0.x, (float) t0.y, (float) t0.z).setColor(r, g, b, alphaTail);
        bufferBuilder.addVertex((float) t1.x, (float) t1.y, (float) t1.z).setColor(r, g, b, alphaTail);
    }

    /**
     * Same corner order as the single-color quad, but with separate colors at the head end and the
     * tail end.
     */
    private static void ambientfog$appendTrailQuadGradient(
            BufferBuilder bufferBuilder,
            Vec3 head,
            Vec3 tail,
            Vec3 horizon,
            float wHead,
            float wTail,
            int rHead,
            int gHead,
            int bHead,
            int rTail,
            int gTail,
            int bTail,
            int alphaHead,
            int alphaTail
    ) {
        Vec3 h0 = head.add(horizon.scale(wHead));
        Vec3 h1 = head.subtract(horizon.scale(wHead));
        Vec3 t0 = tail.subtract(horizon.scale(wTail));
        Vec3 t1 = tail.add(horizon.scale(wTail));
        bufferBuilder.addVertex((float) h0.x, (float) h0.y, (float) h0.z).setColor(rHead, gHead, bHead, alphaHead);
        bufferBuilder.addVertex((float) h1.x, (float) h1.y, (float) h1.z).setColor(rHead, gHead, bHead, alphaHead);
        bufferBuilder.addVertex((float) t0.x, (float) t0.y, (float) t0.z).setColor(rTail, gTail, bTail, alphaTail);
        bufferBuilder.addVertex((float) t1.x, (float) t1.y, (float) t1.z).setColor(rTail, gTail, bTail, alphaTail);
    }

    /**
     * Corners go (+A+B), (−A+B), (−A−B), (+A−B) in a consistent winding; halfSize is the distance
     * from the center along each axis.
     */
    private static void ambientfog$appendCoreSquare(
            BufferBuilder bufferBuilder,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            float halfSize,
            int r,
            int g,
            int b,
            int alpha
    ) {
        Vec3 a = axisA.scale(halfSize);
        Vec3 c = axisB.scale(halfSize);
        Vec3 v0 = center.add(a).add(c);
        Vec3 v1 = center.subtract(a).add(c);
        Vec3 v2 = center.subtract(a).subtract(c);
        Vec3 v3 = center.add(a).subtract(c);
        bufferBuilder.addVertex((float) v0.x, (float) v0.y, (float) v0.z).setColor(r, g, b, alpha);
        bufferBuilder.addVertex((float) v1.x, (float) v1.y, (float) v1.z).setColor(r, g, b, alpha);
        bufferBuilder.addVertex((float) v2.x, (float) v2.y, (float) v2.z).setColor(r, g, b, alpha);
        bufferBuilder.addVertex((float) v3.x, (float) v3.y, (float) v3.z).setColor(r, g, b, alpha);
    }

    /**
     * t runs from 0 at the head to 1 at the tip. Preset 1 uses its own gradient, preset 2 is
     * constant, and any other value uses the default gradient.
     */
    private static int[] ambientfog$getCometColorAt(int colorPreset, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return switch (colorPreset) {
            case 1 -> ambientfog$lerpColor(120, 190, 255, 80, 240, 255, t);
            case 2 -> new int[] {255, 255, 255};
            default -> ambientfog$lerpColor(255, 190, 95, 255, 70, 40, t);
        };
    }

    private static int ambientfog$resolveCometColorMode(int preset, long launchSeed) {
        // Preset 3 picks one of the other presets per comet.
        if (preset != 3) {
            return preset;
        }
        // The roll splits into thirds and uses the launch seed, so a comet keeps one color for its
        // whole life.
        float pick = ambientfog$rand01(launchSeed ^ 0xC6BC279692B5CC83L);
        if (pick < 0.33333334F) {
            return 0;
        }
        if (pick < 0.6666667F) {
            return 1;
        }
        return 2;
    }

    /**
     * Each channel is interpolated, rounded and clamped to a byte.
     */
    private static int[] ambientfog$lerpColor(int r0, int g0, int b0, int r1, int g1, int b1, float t) {
        int r = Mth.clamp(Math.round(Mth.lerp(t, r0, r1)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerp(t, g0, g1)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerp(t, b0, b1)), 0, 255);
        return new int[] {r, g, b};
    }

    /**
     * Yaw turns from +Z toward +X and pitch rises from the horizon: (0°, 0°) gives (0,0,1), (90°,
     * 0°) gives (1,0,0), and pitch 90° gives (0,1,0).
     */
    private static Vec3 ambientfog$dirFromSpherical(float yawDeg, float pitchDeg) {
        float yaw = yawDeg * ((float) Math.PI / 180.0F);
        float pitch = pitchDeg * ((float) Math.PI / 180.0F);
        float cosPitch = Mth.cos(pitch);
        double x = Mth.sin(yaw) * cosPitch;
        double y = Mth.sin(pitch);
        double z = Mth.cos(yaw) * cosPitch;
        return new Vec3(x, y, z).normalize();
    }

    /**
     * Estimates how far into the current game tick this frame lies. The first call, a backward
     * step, or a jump of more than 40 ticks reseeds the state. A new tick updates the estimate and
     * returns 0; otherwise it returns elapsed time over the estimate, for example 20 ms of 50 ms
     * gives 0.4.
     */
    private static double ambientfog$subTickProgress(long worldTicks) {
        long nowNano = System.nanoTime();
        if (ambientfog$lastCometWorldTick == Long.MIN_VALUE) {
            ambientfog$lastCometWorldTick = worldTicks;
            ambientfog$lastCometTickNano = nowNano;
            ambientfog$estimatedCometTickNanos = 50_000_000.0D;
            return 0.0D;
        }

        long tickDelta = worldTicks - ambientfog$lastCometWorldTick;
        if (tickDelta < 0L || tickDelta > 40L) {
            ambientfog$lastCometWorldTick = worldTicks;
            ambientfog$lastCometTickNano = nowNano;
            ambientfog$estimatedCometTickNanos = 50_000_000.0D;
            return 0.0D;
        }
        if (tickDelta > 0L) {
            long nanoDelta = Math.max(1L, nowNano - ambientfog$lastCometTickNano);
            double sampledTickNanos = nanoDelta / (double) tickDelta;
            sampledTickNanos = Mth.clamp(sampledTickNanos, 5_000_000.0D, 1_000_000_000.0D);
            // The estimate is a moving average with weight 0.35: an estimate of 50 ms and a sample
            // of 60 ms give 53.5 ms.
            ambientfog$estimatedCometTickNanos = Mth.lerp(0.35D, ambientfog$estimatedCometTickNanos, sampledTickNanos);
            ambientfog$lastCometWorldTick = worldTicks;
            ambientfog$lastCometTickNano = nowNano;
            return 0.0D;
        }

        double elapsedInTick = (double) (nowNano - ambientfog$lastCometTickNano);
        if (ambientfog$estimatedCometTickNanos <= 1.0D) {
            return 0.0D;
        }
        // Capping at 0.999 keeps tickTime below the next whole tick until that tick actually
        // arrives.
        return Mth.clamp(elapsedInTick / ambientfog$estimatedCometTickNanos, 0.0D, 0.999D);
    }

    /**
     * Xor-shift-multiply rounds scramble the input, so adjacent seeds give unrelated outputs.
     */
    private static long ambientfog$mix64(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    /**
     * The top 24 mixed bits divided by 2^24 give a float in [0, 1), never reaching 1.
     */
    private static float ambientfog$rand01(long seed) {
        long mixed = ambientfog$mix64(seed);
        long upper = (mixed >>> 40) & 0xFFFFFFL;
        return upper / 16_777_216.0F;
    }

    /**
     * Maps a seeded [0, 1) value linearly onto [min, max).
     */
    private static float ambientfog$randRange(long seed, float min, float max) {
        return Mth.lerp(ambientfog$rand01(seed), min, max);
    }

    /**
     * Frame-rate-independent easing weight; a non-positive time constant snaps immediately.
     */
    private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0F) return 1.0F;
        return (float) (1.0D - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Adds the scaled blend to the base and clamps the result to 0..1.
     */
    private static float ambientfog$overlayAdd(float base, float blend, float factor) {
        return Mth.clamp(base + blend * factor, 0.0F, 1.0F);
    }

    private static int ambientfog$getTwilightHazeColor() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null) {
            return 0xFF9B00;
        }
        // When only the shared twilight color was changed from the default, use it for the haze too.
        if (cfg.twilightFogColor == 0xFFCF59
                && cfg.twilightHazeColor == 0xFFCF59
                && cfg.twilightColor != 0xFFCF59) {
            return cfg.twilightColor & 0xFFFFFF;
        }
        // The alpha byte is masked off so only RGB reaches the haze blend.
        return cfg.twilightHazeColor & 0xFFFFFF;
    }

    private static int ambientfog$getVioletHazeColor() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null) {
            return 0x692C8F;
        }
        // The violet color is masked to RGB in the same way as the twilight color.
        return cfg.violetHazeColor & 0xFFFFFF;
    }

    /**
     * Only the flags are cleared. Stale smoothed values stay in place but are overwritten by the
     * next snap; comet state is untouched.
     */
    private static void ambientfog$resetHaze() {
        ambientfog$hasHazeSmooth = false;
        ambientfog$hazeWorld = null;
    }

    /**
     * Emits one vertical band of AMBIENTFOG_HAZE_SEGMENTS quads on a circle of the given radius
     * around the Y axis, from height yA to height yB. Alpha is interpolated vertically between the
     * two edges.
     */
    private static void ambientfog$appendRingBand(
            BufferBuilder bufferBuilder,
            float yA,
            int alphaA,
            float yB,
            int alphaB,
            float radius,
            int r,
            int g,
            int b
    ) {
        for (int i = 0; i < AMBIENTFOG_HAZE_SEGMENTS; i++) {
            float angle0 = (float) (Math.PI * 2.0D * i / AMBIENTFOG_HAZE_SEGMENTS);
            float angle1 = (float) (Math.PI * 2.0D * (i + 1) / AMBIENTFOG_HAZE_SEGMENTS);

            float x0 = Mth.cos(angle0) * radius;
            float z0 = Mth.sin(angle0) * radius;
            float x1 = Mth.cos(angle1) * radius;
            float z1 = Mth.sin(angle1) * radius;

            bufferBuilder.addVertex(x0, yA, z0).setColor(r, g, b, alphaA);
            bufferBuilder.addVertex(x1, yA, z1).setColor(r, g, b, alphaA);
            bufferBuilder.addVertex(x1, yB, z1).setColor(r, g, b, alphaB);
            bufferBuilder.addVertex(x0, yB, z0).setColor(r, g, b, alphaB);
        }
    }
}
