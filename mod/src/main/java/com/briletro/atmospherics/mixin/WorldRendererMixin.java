/*
 * Adds extra layers to the level renderer's sky pass: it tints the sky colour toward a night
 * colour before the sky is drawn, draws up to two translucent horizon haze rings right after it,
 * and draws comets at the end. Each layer reads the shared config and builds a target from time of
 * day, weather, biome and player position. Haze and night colour then ease toward that target
 * through exponential smoothing held in static fields, which persist across frames and are reset
 * on a level change or when a layer turns off. All geometry is built as quads, split into
 * triangles, uploaded to a new GPU buffer and drawn into the sky renderer's render target with one
 * lazily built translucent pipeline. Comets keep no stored list: each slot's comet comes from
 * hashing its time cycle index and slot, so the same game time gives the same comets.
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
import com.briletro.atmospherics.util.DayCycleUtil;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Merged into LevelRenderer; it is abstract only so the shadowed accessor below can be declared
 * without a body.
 */
@Mixin(LevelRenderer.class)
public abstract class WorldRendererMixin {
    /**
     * Angular segments per haze ring band, so each band appended by appendRingBand is 64 quads.
     */
    private static final int HAZE_SEGMENTS = 64;
    /**
     * Vertical slices used by appendRingGradient for a fade that does not start at zero alpha,
     * such as the middle-to-top fade-out.
     */
    private static final int HAZE_VERTICAL_STEPS = 8;
    /**
     * Finer slicing for the bottom fade-in band, where alpha rises from zero and the extra easing
     * curve needs more steps to look smooth.
     */
    private static final int HAZE_BOTTOM_VERTICAL_STEPS = 24;
    /**
     * Hard ceiling on comet slots, applied on top of the configured maxConcurrent.
     */
    private static final int MAX_COMET_SLOTS = 24;
    /**
     * Distance from the camera origin at which each comet's starting head is placed, in the same
     * units as the ring vertices.
     */
    private static final float COMET_RADIUS = 96.0f;
    /**
     * Time constant in seconds for the back-haze weather fade: after 1.5 s the fade has covered
     * about 63% of the gap to its target.
     */
    private static final float BACK_HAZE_WEATHER_FADE_TAU = 1.5f;

    /**
     * Level the primary haze smoothing belongs to; when the client level differs from it, the
     * smoothing is reset so the new level starts from its own target.
     */
    @Unique
    private static ClientLevel hazeWorld = null;

    /**
     * When false, the next getSmoothedHaze call copies the targets straight in instead of easing
     * toward them.
     */
    @Unique
    private static boolean hasHazeSmooth = false;
    /**
     * Smoothed primary haze colour channels, each in the 0 to 1 range.
     */
    @Unique
    private static float hazeR = 0.0f;
    @Unique
    private static float hazeG = 0.0f;
    @Unique
    private static float hazeB = 0.0f;
    /**
     * Smoothed primary haze alpha in 0 to 1, as produced by resolveHazeAlpha.
     */
    @Unique
    private static float hazeStrength = 0.0f;
    /**
     * Smoothed bottom edge, stored relative to the player's Y. The middle and top below hold
     * configured heights plus the offset, with no player Y subtracted.
     */
    @Unique
    private static float hazeBottomY = 0.0f;
    @Unique
    private static float hazeMiddleY = 0.0f;
    @Unique
    private static float hazeTopY = 0.0f;
    /**
     * Smoothed ring radius, eased with the distance time constant.
     */
    @Unique
    private static float hazeRadius = 0.0f;
    /**
     * nanoTime of the last primary haze update, used to measure the frame gap for smoothing.
     */
    @Unique
    private static long hazeLastNanos = 0L;

    /**
     * Smoothing state for the back haze layer, handled the same way as the primary fields but with
     * its own timestamp so each layer eases independently.
     */
    @Unique
    private static boolean hasBackHazeSmooth = false;
    @Unique
    private static float backHazeR = 0.0f;
    @Unique
    private static float backHazeG = 0.0f;
    @Unique
    private static float backHazeB = 0.0f;
    @Unique
    private static float backHazeAlpha = 0.0f;
    @Unique
    private static float backHazeBottomY = 0.0f;
    @Unique
    private static float backHazeMiddleY = 0.0f;
    @Unique
    private static float backHazeTopY = 0.0f;
    @Unique
    private static float backHazeRadius = 0.0f;
    @Unique
    private static long backHazeLastNanos = 0L;
    /**
     * Multiplier from 1 in clear weather down to 0 in full rain or thunder, applied to the back
     * haze alpha.
     */
    @Unique
    private static float backHazeWeatherFade = 1.0f;
    /**
     * Sentinel meaning the fade has never been updated, so the first call snaps to its target.
     */
    @Unique
    private static long backHazeWeatherFadeLastNanos = Long.MIN_VALUE;

    /**
     * Level the night sky smoothing belongs to; a different level resets it.
     */
    @Unique
    private static ClientLevel nightSkyWorld = null;
    @Unique
    private static String nightSkyBiomeId = null;
    @Unique
    private static boolean hasNightSkySmooth = false;
    /**
     * Smoothed night sky channels, kept in the 0 to 255 range rather than 0 to 1.
     */
    @Unique
    private static float nightSkyR = 0.0f;
    @Unique
    private static float nightSkyG = 0.0f;
    @Unique
    private static float nightSkyB = 0.0f;
    @Unique
    private static long nightSkyLastNanos = 0L;

    /**
     * True while the previous comet frame saw rain or thunder, so the frame where weather ends can
     * start one more hold period.
     */
    @Unique
    private static boolean cometWeatherWasActive = false;
    /**
     * nanoTime before which comets stay hidden after weather.
     */
    @Unique
    private static long cometWeatherSuppressUntilNanos = 0L;
    /**
     * Last game tick seen by subTickProgress; the sentinel value makes its first call start fresh.
     */
    @Unique
    private static long lastCometWorldTick = Long.MIN_VALUE;
    @Unique
    private static long lastCometTickNano = 0L;
    /**
     * Running estimate of real nanoseconds per game tick, starting at 50 ms, which is 20 ticks per
     * second.
     */
    @Unique
    private static double estimatedCometTickNanos = 50_000_000.0;

    /**
     * Built once by getPipeline and reused by every draw.
     */
    @Unique
    private static RenderPipeline pipeline = null;

    /**
     * Accessor for the level renderer's sky renderer, whose render target receives all three
     * layers.
     */
    @Shadow
    public native SkyRenderer skyRenderer();

    /**
     * Runs at the start of the sky pass, so the colour written here is already in the state when
     * the vanilla sky is drawn. It mixes the original sky colour toward a smoothed night colour by
     * the night factor.
     */
    @Inject(method = "lambda$addSkyPass$0(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;)V", at = @At("HEAD"))
    private void applyNightSkyColor(GpuBufferSlice fogBuffer, SkyRenderState skyState, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft client = Minecraft.getInstance();
        if (cfg == null || cfg.sky == null || client == null || client.level == null || skyState == null) {
            return;
        }

        // Config values are sanitized every frame before any flag or range is read.
        cfg.sky.sanitize();
        if (!cfg.sky.enabled || !cfg.sky.renderNightSky) {
            return;
        }

        // Clock time converted to config ticks, which feeds every day/night window in this class.
        long dayTime = DayCycleUtil.toConfigTicks(client.level, client.level.getOverworldClockTime());
        float nightFactor = getNightFactor(dayTime);
        // Outside the night window the sky colour is left untouched.
        if (nightFactor <= 0.0f) {
            return;
        }
        SkyRenderStateAccessor accessor = (SkyRenderStateAccessor) skyState;

        Vector3fc originalColor = accessor.ambientfog$getSkyColor();
        if (originalColor == null || client.player == null) {
            return;
        }

        // Packs the original 0 to 1 colour into 0xRRGGBB bytes so it can be mixed channel by
        // channel with the integer night colour; for example (1.0, 0.5, 0.0) becomes 0xFF8000,
        // since 127.5 rounds to 128.
        int originalRgb = (Mth.clamp(Math.round(originalColor.x() * 255.0f), 0, 255) << 16)
                | (Mth.clamp(Math.round(originalColor.y() * 255.0f), 0, 255) << 8)
                | Mth.clamp(Math.round(originalColor.z() * 255.0f), 0, 255);
        // Passes the player's exact position so biome blending samples around where the player
        // stands.
        int nightRgb = getSmoothedNightSkyColor(cfg, client.level, new Vec3(client.player.getX(), client.player.getY(), client.player.getZ()));

        // Per-channel mix: at night factor 0.5, an original red of 255 and a night red of 10 give
        // 132.5, which rounds to 133.
        int r = Mth.clamp(Math.round(Mth.lerp(nightFactor, (originalRgb >> 16) & 0xFF, (nightRgb >> 16) & 0xFF)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerp(nightFactor, (originalRgb >> 8) & 0xFF, (nightRgb >> 8) & 0xFF)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerp(nightFactor, originalRgb & 0xFF, nightRgb & 0xFF)), 0, 255);

        // Written back as 0 to 1 floats through the accessor, replacing the colour the sky
        // renderer will use.
        accessor.ambientfog$setSkyColor(new Vector3f(r / 255.0f, g / 255.0f, b / 255.0f));
    }

    /**
     * Runs right after SkyRenderer.render inside the sky pass, so the haze rings are drawn over
     * the finished vanilla sky. It draws the back haze first and the primary haze second.
     */
    @Inject(method = "lambda$addSkyPass$0(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SkyRenderer;render(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;)V", shift = At.Shift.AFTER))
    private void renderHorizonHazeLayer(GpuBufferSlice fogBuffer, SkyRenderState skyState, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft client = Minecraft.getInstance();
        // The Nether and the End get no haze, and their smoothing is cleared so returning to
        // another level starts fresh.
        if (cfg == null || cfg.sky == null || client == null || client.level == null || client.player == null
            || client.level.dimension() == Level.NETHER || client.level.dimension() == Level.END) {
            resetHaze();
            return;
        }

        cfg.sky.sanitize();
        // A horizon blend of zero or less would make resolveHazeAlpha return 0, so the layer is
        // skipped and reset instead.
        if (cfg.sky.fogBlendHorizon <= 0.0f) {
            resetHaze();
            return;
        }

        if (cfg.haze == null) {
            // Fills in default settings so the code below can read the haze block without null
            // checks.
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();
        if (!cfg.haze.enabled) {
            resetHaze();
            return;
        }

        // A level change drops both smoothing states; hazeWorld is set after the reset because
        // resetHaze clears it.
        if (hazeWorld != client.level) {
            resetHaze();
            hazeWorld = client.level;
        }

        // Weather levels are read at partial tick 1.0 and clamped to 0..1, so they act directly as
        // blend weights.
        float rain = Mth.clamp(client.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0f), 0.0f, 1.0f);
        Vec3 playerPosVec = client.player.position();
        // Weather colours may vary by position, so they are resolved at the player each frame.
        WeatherSettings weatherSettings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(client.level, playerPosVec);
        weatherSettings.sanitize();
        long dayTime = DayCycleUtil.toConfigTicks(client.level, client.level.getOverworldClockTime());

        BlockPos playerPos = BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ());
        String biomeId = BiomeBlendUtil.getBiomeId(client.level, playerPos);
        // Without settings for the biome there is nothing to draw, so both layers reset.
        BiomeFogSettings biome = getCurrentBiomeSettings(cfg, biomeId);
        if (biome == null) {
            resetHaze();
            return;
        }

        biome.sanitize();
        // The primary haze comes from the global block when globalHaze is on and otherwise from
        // the biome. The back haze follows the same choice through globalBackHaze, and it stays
        // null when the biome defines none and no global block applies.
        HazeSettings haze = cfg.globalHaze && cfg.haze != null ? cfg.haze : biome.haze;
        HazeSettings backHaze = biome.backHaze;
        if (cfg.globalBackHaze && cfg.backHaze != null) {
            cfg.backHaze.sanitize();
            backHaze = cfg.backHaze;
        }
        int hazeColor = haze.color;
        int hazeNightColor = haze.nightColor;
        // Two time windows: one scales daytime strength, the other sets how far values move toward
        // their night versions.
        float hazeDayFactor = DayCycleWindowUtil.factor(dayTime, cfg.hazeTime);
        float hazeNightBlend = DayCycleWindowUtil.factor(dayTime, cfg.nightHazeTime);
        float twilightTimeFactor = getTwilightTimeFactor(cfg, dayTime);
        // Twilight holds back the night blend; for example, a night blend of 1.0 with a twilight
        // factor of 0.4 gives 0.6.
        float effectiveNightHazeBlend = hazeNightBlend * (1.0f - twilightTimeFactor);
        // Daytime strength is scaled by the day window but night strength is not. With blend 0.6,
        // strength 2, day factor 0.5 and night strength 3, the result is lerp(0.6, 1.0, 3) = 2.2.
        float blendedStrength = Mth.lerp(effectiveNightHazeBlend, haze.strength * hazeDayFactor, haze.nightStrength);
        float blendedBottomY = Mth.lerp(effectiveNightHazeBlend, haze.bottomY, haze.nightBottomY);
        float blendedMiddleY = Mth.lerp(effectiveNightHazeBlend, haze.middleY, haze.nightMiddleY);
        float blendedTopY = Mth.lerp(effectiveNightHazeBlend, haze.topY, haze.nightTopY);
        float blendedRadius = Mth.lerp(effectiveNightHazeBlend, haze.radius, haze.nightRadius);

        // Horizon blend and strength become a 0 to 1 alpha through resolveHazeAlpha's soft cap.
        float targetStrength = resolveHazeAlpha(cfg.sky.fogBlendHorizon, blendedStrength);

        float dayR = ((hazeColor >> 16) & 0xFF) / 255.0f;
        float dayG = ((hazeColor >> 8) & 0xFF) / 255.0f;
        float dayB = (hazeColor & 0xFF) / 255.0f;
        float nightR = ((hazeNightColor >> 16) & 0xFF) / 255.0f;
        float nightG = ((hazeNightColor >> 8) & 0xFF) / 255.0f;
        float nightB = (hazeNightColor & 0xFF) / 255.0f;

        // Colour starts as the day/night mix of the two configured colours, then passes through
        // weather, night darkening, violet and twilight steps in this order.
        float targetR = Mth.lerp(effectiveNightHazeBlend, dayR, nightR);
        float targetG = Mth.lerp(effectiveNightHazeBlend, dayG, nightG);
        float targetB = Mth.lerp(effectiveNightHazeBlend, dayB, nightB);

        // Rain pulls the colour toward the rain haze colour by the rain level. Thunder is applied
        // afterwards, so with both at full strength the thunder colour wins.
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
        if (rain > 0.0f || thunder > 0.0f) {
            // During weather, night darkens the haze further: a night blend of 0.8 with darkening
            // 0.5 leaves 0.6 of each channel.
            float weatherNightDark = effectiveNightHazeBlend * weatherSettings.hazeNightColorDarkening;
            if (weatherNightDark > 0.0f) {
                float keep = 1.0f - weatherNightDark;
                targetR *= keep;
                targetG *= keep;
                targetB *= keep;
            }
        }

        // The stronger of rain or thunder cancels both the violet and the twilight tints, so
        // neither shows in bad weather.
        float weatherBlend = Mth.clamp(Math.max(rain, thunder), 0.0f, 1.0f);
        float violetHazeTint = getVioletHazeTimeFactor(cfg, dayTime) * (1.0f - weatherBlend);
        if (violetHazeTint > 0.0f) {
            // The 1.35 boost lets the tint reach full strength early in its window: a time factor
            // of 0.74 already gives about 1.0.
            violetHazeTint = Mth.clamp(violetHazeTint * 1.35f, 0.0f, 1.0f);
            int violetHazeColor = getVioletHazeColor();
            float violetR = ((violetHazeColor >> 16) & 0xFF) / 255.0f;
            float violetG = ((violetHazeColor >> 8) & 0xFF) / 255.0f;
            float violetB = (violetHazeColor & 0xFF) / 255.0f;
            targetR = Mth.lerp(violetHazeTint, targetR, violetR);
            targetG = Mth.lerp(violetHazeTint, targetG, violetG);
            targetB = Mth.lerp(violetHazeTint, targetB, violetB);
        }

        // Twilight tint also depends on where the player looks, so it is strongest when facing the
        // sun near the horizon.
        float twilightTint = getTwilightLookTint(client, cfg, dayTime) * (1.0f - weatherBlend);
        if (twilightTint > 0.0f) {
            // Two-step tint: first the twilight colour is added by up to 1.85 times the tint and
            // clamped, then the hue is pulled toward that colour by at most 0.85, so even full
            // tint keeps 15% of the mixed colour.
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

        float yOffset = cfg.hazeYOffset;
        float playerY = (float) client.player.getY();
        // The bottom edge is made relative to the player's Y so the ring hugs the view, while
        // middle and top stay as configured heights plus the offset.
        float primaryBottomRelativeY = blendedBottomY + yOffset - playerY;
        // Uses the same formula as effectiveNightHazeBlend, so both layers reach their night
        // values at the same pace.
        float backNightBlend = hazeNightBlend * (1.0f - twilightTimeFactor);
        // Infinity when there is no back layer, so it never wins the Math.min below.
        float backBottomRelativeY = backHaze == null ? Float.POSITIVE_INFINITY
            : Mth.lerp(backNightBlend, backHaze.bottomY, backHaze.nightBottomY) + yOffset - playerY;
        float lowestBottomRelativeY = Float.POSITIVE_INFINITY;
        if (haze.enabled) {
            lowestBottomRelativeY = primaryBottomRelativeY;
        }
        if (backHaze != null && backHaze.enabled) {
            lowestBottomRelativeY = Math.min(lowestBottomRelativeY, backBottomRelativeY);
        }
        // If the lowest enabled bottom sits above 64 below the player, both layers are pinned to
        // -64. For bottoms of -20 and -10 both draw from -64, while for -100 and -30 each keeps
        // its own bottom. With neither layer enabled the lowest stays at infinity, so the
        // alignment applies.
        boolean alignHazeBottoms = lowestBottomRelativeY > -64.0f;
        float sharedBottomRelativeY = alignHazeBottoms ? -64.0f : lowestBottomRelativeY;
        if (backHaze != null) {
            // The back haze strength is built like the primary's, from the back layer's own day
            // and night values.
            float backStrength = Mth.lerp(backNightBlend, backHaze.strength * hazeDayFactor, backHaze.nightStrength);
            float backWeatherFade = getBackHazeWeatherFade(rain, thunder);
            // The back haze thins as the raw night window rises, without the twilight hold used
            // for its other values.
            float backDaylightFade = 1.0f - hazeNightBlend;
            // A disabled back layer gets a target alpha of 0 instead of being skipped, so its
            // smoothed alpha eases down to nothing rather than vanishing at once.
            float backAlphaTarget = backHaze.enabled
                    ? resolveHazeAlpha(cfg.sky.fogBlendHorizon, backStrength) * backWeatherFade * backDaylightFade
                    : 0.0f;
            float backBottomY = alignHazeBottoms ? sharedBottomRelativeY : backBottomRelativeY;
            float backMiddleY = Mth.lerp(backNightBlend, backHaze.middleY, backHaze.nightMiddleY) + yOffset;
            float backTopY = Mth.lerp(backNightBlend, backHaze.topY, backHaze.nightTopY) + yOffset;
            float backRadius = Mth.lerp(backNightBlend, backHaze.radius, backHaze.nightRadius);
            int backDayColor = backHaze.color & 0xFFFFFF;
            int backNightColor = backHaze.nightColor & 0xFFFFFF;
            float backRed = Mth.lerp(backNightBlend, ((backDayColor >> 16) & 0xFF) / 255.0f, ((backNightColor >> 16) & 0xFF) / 255.0f);
            float backGreen = Mth.lerp(backNightBlend, ((backDayColor >> 8) & 0xFF) / 255.0f, ((backNightColor >> 8) & 0xFF) / 255.0f);
            float backBlue = Mth.lerp(backNightBlend, (backDayColor & 0xFF) / 255.0f, (backNightColor & 0xFF) / 255.0f);
            // The returned array holds colour at indices 0 to 2, alpha at 3, bottom, middle and
            // top at 4 to 6, and radius at 7.
            float[] backSmooth = getSmoothedBackHaze(cfg, biomeId, backRed, backGreen, backBlue,
                    backAlphaTarget, backBottomY, backMiddleY, backTopY, backRadius);
            // Alpha is truncated while the colour channels are rounded, so an alpha just below
            // 1/255 draws nothing.
            int backAlpha = Mth.clamp((int) (backSmooth[3] * 255.0f), 0, 255);
            int backRedByte = Mth.clamp(Math.round(backSmooth[0] * 255.0f), 0, 255);
            int backGreenByte = Mth.clamp(Math.round(backSmooth[1] * 255.0f), 0, 255);
            int backBlueByte = Mth.clamp(Math.round(backSmooth[2] * 255.0f), 0, 255);
            // Nothing is drawn when the alpha rounds to zero or the radius is not positive.
            if (backAlpha > 0 && backSmooth[7] > 0.0f) {
                ByteBufferBuilder backHazeBuffer = new ByteBufferBuilder(1536);
                BufferBuilder backBuffer = new BufferBuilder(backHazeBuffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
                // Two stacked bands make one vertical profile: alpha rises from 0 at the bottom to
                // full at the middle, then falls back to 0 at the top.
                appendRingGradient(backBuffer, backSmooth[4], 0, backSmooth[5], backAlpha, backSmooth[7], backRedByte, backGreenByte, backBlueByte);
                appendRingGradient(backBuffer, backSmooth[5], backAlpha, backSmooth[6], 0, backSmooth[7], backRedByte, backGreenByte, backBlueByte);
                MeshData backMesh = backBuffer.build();
                // A null mesh means nothing was built, and the draw is skipped.
                if (backMesh != null) {
                    drawMesh(backMesh, ((SkyRendererAccessor) skyRenderer()).ambientfog$getRenderTarget(), "Back haze");
                }
                // The builder's memory is released after the draw, which has already uploaded its
                // own copy of the vertices.
                backHazeBuffer.close();
            }
        }
        // The back layer has already been drawn here. Turning off the primary layer only resets
        // its smoothing, so turning it back on snaps to the target.
        if (!haze.enabled) {
            resetPrimaryHaze();
            return;
        }

        float targetBottomRelativeY = alignHazeBottoms ? sharedBottomRelativeY : primaryBottomRelativeY;
        blendedMiddleY += yOffset;
        blendedTopY += yOffset;
        // While the twilight factor is above 0.01, colour smoothing runs on a much shorter time
        // constant, so the twilight hue follows the sun quickly.
        float[] smooth = getSmoothedHaze(cfg, biomeId, targetR, targetG, targetB, targetStrength,
                targetBottomRelativeY, blendedMiddleY, blendedTopY, blendedRadius, twilightTimeFactor > 0.01f);
        int hazeRed = Mth.clamp(Math.round(smooth[0] * 255.0f), 0, 255);
        int hazeGreen = Mth.clamp(Math.round(smooth[1] * 255.0f), 0, 255);
        int hazeBlue = Mth.clamp(Math.round(smooth[2] * 255.0f), 0, 255);
        // Alpha at the middle of the ring, which is the peak of the vertical profile.
        int midAlpha = Mth.clamp((int) (smooth[3] * 255.0f), 0, 255);
        // Keep the haze anchored to the bottom/middle and fade to fully transparent by the top.
        int topAlpha = 0;

        ByteBufferBuilder hazeBuffer = new ByteBufferBuilder(1536);
        BufferBuilder buffer = new BufferBuilder(hazeBuffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Same two-band profile as the back haze, reusing the smoothed heights and radius.
        appendRingGradient(buffer, smooth[4], 0, smooth[5], midAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        appendRingGradient(buffer, smooth[5], midAlpha, smooth[6], topAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);

        MeshData mesh = buffer.build();
        if (mesh != null) {
            drawMesh(mesh, ((SkyRendererAccessor) skyRenderer()).ambientfog$getRenderTarget(), "Haze");
        }
        hazeBuffer.close();
    }

    /**
     * Runs at the end of the sky pass, so comets are drawn over both the sky and the haze. They
     * appear only at night and without weather.
     */
    @Inject(method = "lambda$addSkyPass$0(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;)V", at = @At("TAIL"))
    private void renderCometLayer(GpuBufferSlice fogBuffer, SkyRenderState skyState, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) {
            return;
        }

        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return;
        }
        if (cfg.comets == null) {
            // Creates default comet settings when the block is missing, so the rest of the method
            // can rely on it.
            cfg.comets = new CometSettings();
        }
        cfg.comets.sanitize();
        CometSettings comets = cfg.comets;
        if (!comets.enabled) {
            return;
        }

        long dayTime = DayCycleUtil.toConfigTicks(client.level, client.level.getOverworldClockTime());
        float night = getNightFactor(dayTime);
        // A near-zero night factor skips all comet work.
        if (night <= 0.001f) {
            return;
        }

        float rain = Mth.clamp(client.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0f), 0.0f, 1.0f);
        long nowNanos = System.nanoTime();
        // Both the weather flags and the levels are checked, so comets stay hidden while weather
        // is fading in or out.
        boolean weatherActive = client.level.isRaining() || client.level.isThundering() || rain > 0.0f || thunder > 0.0f;
        if (weatherActive) {
            cometWeatherWasActive = true;
            // Each frame with weather pushes the hold to 3 s past now, and the frame where weather
            // stops pushes it once more, so comets return only 3 s after the sky clears.
            cometWeatherSuppressUntilNanos = Math.max(cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
            return;
        }
        if (cometWeatherWasActive) {
            cometWeatherWasActive = false;
            cometWeatherSuppressUntilNanos = Math.max(cometWeatherSuppressUntilNanos, nowNanos + 3_000_000_000L);
        }
        if (nowNanos < cometWeatherSuppressUntilNanos) {
            return;
        }

        float visibility = Mth.clamp(night, 0.0f, 1.0f);
        if (visibility <= 0.01f) {
            return;
        }

        // Integer game time plus the estimated fraction of the current tick, so comets move
        // smoothly between ticks.
        long cometWorldTick = client.level.getGameTime();
        double worldTime = cometWorldTick + subTickProgress(cometWorldTick);

        ByteBufferBuilder cometByteBuffer = new ByteBufferBuilder(1536);
        BufferBuilder buffer = new BufferBuilder(cometByteBuffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // At least one slot is always evaluated and never more than MAX_COMET_SLOTS; each slot can
        // show at most one comet at a time.
        int slotCount = Mth.clamp(comets.maxConcurrent, 1, MAX_COMET_SLOTS);
        int drawn = 0;
        // The first pass fills the main buffer with tails and cores and counts visible comets,
        // each appendComet call adding 1 or 0.
        for (int i = 0; i < slotCount; i++) {
            drawn += appendComet(buffer, null, worldTime, i, visibility, comets);
        }

        MeshData cometMesh = buffer.build();
        if (cometMesh != null) {
            drawMesh(cometMesh, ((SkyRendererAccessor) skyRenderer()).ambientfog$getRenderTarget(), "Comet");
        }
        cometByteBuffer.close();

        // Glow is built in a second pass and drawn as its own mesh after the comets. Because every
        // comet is derived from worldTime and its slot, recomputing gives the same positions as
        // the first pass.
        if (drawn > 0) {
            ByteBufferBuilder glowByteBuffer = new ByteBufferBuilder(1536);
            BufferBuilder glowBuffer = new BufferBuilder(glowByteBuffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i < slotCount; i++) {
                appendComet(null, glowBuffer, worldTime, i, visibility, comets);
            }
            MeshData glowMesh = glowBuffer.build();
            if (glowMesh != null) {
                drawMesh(glowMesh, ((SkyRendererAccessor) skyRenderer()).ambientfog$getRenderTarget(), "Comet glow");
            }
            glowByteBuffer.close();
        }
    }

    /**
     * Returns null for a missing config, biome table or biome id; otherwise BiomeBlendUtil
     * resolves the settings for that id.
     */
    @Unique
    private static BiomeFogSettings getCurrentBiomeSettings(FogConfig cfg, String biomeId) {
        if (cfg == null || cfg.biomes == null || biomeId == null || biomeId.isEmpty()) {
            return null;
        }
        return BiomeBlendUtil.resolveSettings(cfg, biomeId);
    }

    /**
     * Maps horizon blend times strength to an alpha. Up to 0.75 the result is linear (blend 1,
     * strength 2 gives 0.5). Above 0.75 it approaches 1 exponentially: blend 4 with strength 4
     * gives 4.0, which maps to about 0.85. Negative products become 0.
     */
    @Unique
    private static float resolveHazeAlpha(float horizonBlend, float strength) {
        float linear = Math.max(0.0f, horizonBlend * strength / 4.0f);
        if (linear <= 0.75f) {
            return linear;
        }
        return Mth.clamp(0.75f + 0.25f * (1.0f - (float) Math.exp(-(linear - 0.75f) * 0.15f)), 0.0f, 1.0f);
    }

    /**
     * Eases the back haze weather multiplier toward 1 minus the stronger of rain or thunder. The
     * frame gap is capped at 0.5 s, so after a stall one step covers at most 1 - e^(-1/3), about
     * 28%, of the distance.
     */
    @Unique
    private static float getBackHazeWeatherFade(float rain, float thunder) {
        long now = System.nanoTime();
        float target = 1.0f - Mth.clamp(Math.max(rain, thunder), 0.0f, 1.0f);
        if (backHazeWeatherFadeLastNanos == Long.MIN_VALUE) {
            backHazeWeatherFade = target;
        } else {
            float dt = Math.max(0.0f, Math.min(0.5f, (now - backHazeWeatherFadeLastNanos) / 1_000_000_000.0f));
            backHazeWeatherFade = Mth.lerp(expAlpha(dt, BACK_HAZE_WEATHER_FADE_TAU), backHazeWeatherFade, target);
        }
        backHazeWeatherFadeLastNanos = now;
        return backHazeWeatherFade;
    }

    /**
     * Eases the back haze toward its targets. The first call copies the targets. An instant-apply
     * request for this biome or for "sky" also copies them. Otherwise colour uses the colour time
     * constant and alpha, heights and radius use the distance one. Each constant is clamped to
     * 0.05..2 s, multiplied by the preset blend multiplier and clamped again to 0.05..12 s.
     */
    @Unique
    private static float[] getSmoothedBackHaze(FogConfig cfg, String biomeId,
                                               float targetR, float targetG, float targetB, float targetAlpha,
                                               float targetBottomY, float targetMiddleY, float targetTopY, float targetRadius) {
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
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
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
            // The frame gap is capped at 0.5 s, so a long pause cannot jump the state straight to
            // its target.
            float dt = Math.max(0.0f, Math.min(0.5f, (now - backHazeLastNanos) / 1_000_000_000.0f));
            backHazeLastNanos = now;
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            float colorTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f)) * blendBoost;
            float distTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f)) * blendBoost;
            float colorAlpha = expAlpha(dt, Mth.clamp(colorTau, 0.05f, 12.0f));
            float distAlpha = expAlpha(dt, Mth.clamp(distTau, 0.05f, 12.0f));
            backHazeR = Mth.lerp(colorAlpha, backHazeR, targetR);
            backHazeG = Mth.lerp(colorAlpha, backHazeG, targetG);
            backHazeB = Mth.lerp(colorAlpha, backHazeB, targetB);
            backHazeAlpha = Mth.lerp(distAlpha, backHazeAlpha, targetAlpha);
            backHazeBottomY = Mth.lerp(distAlpha, backHazeBottomY, targetBottomY);
            backHazeMiddleY = Mth.lerp(distAlpha, backHazeMiddleY, targetMiddleY);
            backHazeTopY = Mth.lerp(distAlpha, backHazeTopY, targetTopY);
            backHazeRadius = Mth.lerp(distAlpha, backHazeRadius, targetRadius);
        }
        return new float[]{backHazeR, backHazeG, backHazeB, backHazeAlpha, backHazeBottomY,
                backHazeMiddleY, backHazeTopY, backHazeRadius};
    }

    /**
     * Same three-way scheme as getSmoothedBackHaze for the primary haze, plus an optional fast
     * colour path during twilight.
     */
    @Unique
    private static float[] getSmoothedHaze(FogConfig cfg, String biomeId,
                                           float targetR, float targetG, float targetB, float targetStrength,
                                           float targetBottomY, float targetMiddleY, float targetTopY, float targetRadius,
                                           boolean fastTwilightColor) {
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
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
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
            float dt = Math.max(0.0f, Math.min(0.5f, (now - hazeLastNanos) / 1_000_000_000.0f));
            hazeLastNanos = now;
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            float colorTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f)) * blendBoost;
            float distTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f)) * blendBoost;
            colorTau = Mth.clamp(colorTau, 0.05f, 12.0f);
            distTau = Mth.clamp(distTau, 0.05f, 12.0f);
            float colorAlpha = expAlpha(dt, colorTau);
            // The faster of the normal and twilight rates is used. With a colour time constant of
            // 2 s, the twilight one is 0.24 s, so a 16 ms frame moves the colour about 6.4%
            // instead of 0.8%.
            if (fastTwilightColor) {
                float twilightAlpha = expAlpha(dt, Math.max(0.06f, colorTau * 0.12f));
                colorAlpha = Math.max(colorAlpha, twilightAlpha);
            }
            float distAlpha = expAlpha(dt, distTau);
            hazeR = Mth.lerp(colorAlpha, hazeR, targetR);
            hazeG = Mth.lerp(colorAlpha, hazeG, targetG);
            hazeB = Mth.lerp(colorAlpha, hazeB, targetB);
            hazeStrength = Mth.lerp(distAlpha, hazeStrength, targetStrength);
            hazeBottomY = Mth.lerp(distAlpha, hazeBottomY, targetBottomY);
            hazeMiddleY = Mth.lerp(distAlpha, hazeMiddleY, targetMiddleY);
            hazeTopY = Mth.lerp(distAlpha, hazeTopY, targetTopY);
            hazeRadius = Mth.lerp(distAlpha, hazeRadius, targetRadius);
        }

        return new float[]{hazeR, hazeG, hazeB, hazeStrength, hazeBottomY, hazeMiddleY, hazeTopY, hazeRadius};
    }

    /**
     * Scales the twilight window by how directly the player looks toward the sun near the horizon,
     * times 0.85. It returns 0 outside twilight or without a player.
     */
    @Unique
    private static float getTwilightLookTint(Minecraft client, FogConfig cfg, long dayTime) {
        if (client == null || client.level == null || client.player == null) {
            return 0.0f;
        }
        // Twilight tint follows the configured time window.
        float twilightTime = getTwilightTimeFactor(cfg, dayTime);
        if (twilightTime <= 0.0f) {
            return 0.0f;
        }
        Vec3 look = client.player.getLookAngle().normalize();
        // The sun is placed by the day fraction. At 0 ticks it points along +X on the horizon, at
        // 6000 straight up, and at 12000 along -X.
        float yaw = (dayTime / 24000.0f) * (float) (Math.PI * 2.0f) - (float) (Math.PI / 2.0);
        Vec3 sunDir = new Vec3(-Mth.sin(yaw), Mth.cos(yaw), 0.0).normalize();
        // Only the half facing the sun counts; looking away gives 0.
        float towardSun = (float) Math.max(0.0, look.dot(sunDir));
        // Looking level scores 1, and looking straight up or down scores 0. Facing the sun level
        // at 0 ticks gives 0.85 times the twilight factor.
        float horizon = Mth.clamp(1.0f - Math.abs((float) look.y), 0.0f, 1.0f);
        float directional = towardSun * horizon;
        return Mth.clamp(twilightTime * directional * 0.85f, 0.0f, 1.0f);
    }

    @Unique
    private static float getTwilightTimeFactor(FogConfig cfg, long dayTime) {
        return DayCycleWindowUtil.twilightFactor(cfg, dayTime);
    }

    /**
     * Violet tint uses whichever of the sunset and sunrise windows is stronger, and 0 without a
     * config.
     */
    @Unique
    private static float getVioletHazeTimeFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) {
            return 0.0f;
        }
        float sunset = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(dayTime, cfg.violetHazeSunriseTime);
        return Math.max(sunset, sunrise);
    }

    @Unique
    private static boolean isNight(long dayTime) {
        return dayTime >= 13000 && dayTime < 23000;
    }

    @Unique
    private static float getNightFactor(long dayTime) {
        return DayCycleWindowUtil.nightFactor(dayTime);
    }

    /**
     * Hermite smoothstep: x is mapped to 0..1 between the edges and eased as 3t² - 2t³. For edges
     * 0 and 0.16, x = 0.08 gives 0.5.
     */
    @Unique
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Builds one comet for a slot at the given time and returns 1 if it is visible, else 0. Time
     * is split into cycles per slot. A hash of the cycle index and slot fixes whether the cycle
     * has a comet and its direction, size, tail and colour, so every frame in a cycle agrees.
     * Passing only the main buffer appends tails and core; passing only the glow buffer appends
     * the glow.
     */
    @Unique
    private static int appendComet(BufferBuilder buffer, BufferBuilder glowBuffer, double worldTime, int slot, float visibility, CometSettings comets) {
        // Configured scales are clamped to fixed ranges, so extreme settings cannot make cycles,
        // sizes or tails degenerate.
        float spawnRate = Mth.clamp(comets.spawnRate, 0.3f, 3.0f);
        float speedScale = Mth.clamp(comets.speed, 0.25f, 3.0f);
        float sizeScale = Mth.clamp(comets.size, 0.35f, 2.2f);
        float tailScale = Mth.clamp(comets.tailLength, 0.5f, 3.0f);
        float brightnessScale = Mth.clamp(comets.brightness, 0.2f, 1.0f);
        // Each slot is offset by 47 ticks so slots do not start their cycles together.
        double timeline = worldTime + slot * 47.0;
        // Cycle length in ticks is 300 divided by the spawn rate, but never below 72: rate 1 gives
        // 300, rate 3 gives 100 and rate 0.3 gives 1000.
        int cycle = Math.max(72, Math.round(300.0f / spawnRate));
        long eventIndex = (long) Math.floor(timeline / cycle);
        // The seed mixes cycle index and slot, so each pair gets its own fixed random values; the
        // XOR constants below only make each draw independent of the others.
        long cycleSeed = mix64(eventIndex * -7046029254386353131L + (long) slot * -3335678366873096957L);
        // The active time is 54 to 80 ticks, and never below 24.
        int activeTicks = Math.max(24, Math.round(54.0f + rand01(cycleSeed ^ 0x1F123BB5CAFE77L) * 26.0f));
        int fadeOutTicks = 10;
        // At least 8 ticks, or 12% of the cycle, stay empty at its end. A 300-tick cycle allows up
        // to 264 visible ticks, and a 72-tick cycle allows 63.
        int maxVisible = cycle - Math.max(8, Math.round(cycle * 0.12f));
        int visibleTicks = Mth.clamp(activeTicks + fadeOutTicks, 28, maxVisible);
        double phase = timeline - (double) eventIndex * cycle;
        if (phase < 0.0 || phase >= cycle) {
            // Wraps the phase back into 0..cycle if floating rounding puts it just outside.
            phase = ((phase % cycle) + cycle) % cycle;
        }
        if (phase >= visibleTicks) {
            return 0;
        }

        // Not every cycle shows a comet: the chance is 0.55 at rate 1, 0.95 at rate 3 and 0.41 at
        // rate 0.3.
        float spawnChance = Mth.clamp(0.35f + spawnRate * 0.2f, 0.35f, 0.95f);
        if (rand01(cycleSeed ^ 0x6A09E667F3BCC909L) > spawnChance) {
            return 0;
        }

        // Life runs from 0 at spawn to 1 at the last visible tick and drives every fade, shrink
        // and tail stage below.
        float life = (float) (phase / Math.max(1.0, visibleTicks - 1.0));
        life = Mth.clamp(life, 0.0f, 1.0f);
        float movementLife = life;
        // Half-width of the life interval used to sample the direction of travel around the
        // current point.
        float lifeStep = 1.0f / Math.max(20.0f, visibleTicks * 1.6f);

        // Start direction and travel are random within fixed ranges: azimuth within 170 degrees
        // either side, elevation 24 to 78 degrees, base travel 120 to 180 units.
        float azimuthDeg = randRange(cycleSeed ^ 0xBADC0FFEE0DDF00DL, -170.0f, 170.0f);
        float elevationDeg = randRange(cycleSeed ^ 0xC001D00D55AA77L, 24.0f, 78.0f);
        float baseTravelDistance = randRange(cycleSeed ^ 0xF00DFACE44332211L, 120.0f, 180.0f);
        float flightAngleDeg = Mth.clamp(comets.flightAngle, -180.0f, 180.0f);

        Vec3 startDir = dirFromSpherical(azimuthDeg, elevationDeg);
        Vec3 startHead = startDir.scale((double) COMET_RADIUS);
        Vec3 motion = cometFlightMotion(flightAngleDeg);
        // The travel distance may stretch so the comet reaches the horizon, and is then scaled by
        // the speed setting.
        float travelDistance = cometTravelDistanceToHorizon(startHead, motion, baseTravelDistance) * speedScale;
        Vec3 head = startHead.add(motion.scale(travelDistance * movementLife));
        Vec3 headDir = head.normalize();
        float lifeA = Math.max(0.0f, movementLife - lifeStep);
        float lifeB = Math.min(1.0f, movementLife + lifeStep);
        Vec3 dirA = startHead.add(motion.scale(travelDistance * lifeA));
        Vec3 dirB = startHead.add(motion.scale(travelDistance * lifeB));
        // Direction is taken from positions just before and after the current life. The unsampled
        // motion is kept when that difference is too small to normalise.
        Vec3 sampledMotion = dirB.subtract(dirA).normalize();
        if (sampledMotion.lengthSqr() >= 1.0e-5) {
            motion = sampledMotion;
        }

        // The side axis is perpendicular to both the motion and the line of sight, so the tail
        // ribbon faces the camera. If those are parallel, a horizontal perpendicular is used, then
        // plain +X.
        Vec3 side = motion.cross(headDir).normalize();
        if (side.lengthSqr() < 1.0e-5) {
            side = new Vec3(headDir.z, 0.0, -headDir.x).normalize();
            if (side.lengthSqr() < 1.0e-5) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
        }

        // The colour mode is fixed per cycle, and the head takes the colour at position 0 on the
        // gradient.
        int cometColorMode = resolveCometColorMode(comets.colorPreset, cycleSeed);
        int[] headColor = getCometColorAt(cometColorMode, 0.0f);
        int headR = headColor[0];
        int headG = headColor[1];
        int headB = headColor[2];

        // Fades in over the first 16% of life and out over the last 6%. The 1.2 boost lets a
        // mid-brightness comet reach full alpha before clamping.
        float appear = smoothstep(0.00f, 0.16f, life);
        float disappear = 1.0f - smoothstep(0.94f, 1.0f, life);
        float lifeEnvelope = Mth.clamp(appear * disappear, 0.0f, 1.0f);
        float alpha = Mth.clamp(visibility * lifeEnvelope * 1.20f * brightnessScale, 0.0f, 1.0f);
        // In the last 12% of life the head shrinks to 35% of its size.
        float sizeEnvelope = Mth.lerp(smoothstep(0.88f, 1.0f, life), 1.0f, 0.35f);
        float tailLength = randRange(cycleSeed ^ 0x9988776655443322L, 8.0f, 16.0f) * tailScale;
        float headWidth = randRange(cycleSeed ^ 0x1234432112344321L, 0.18f, 0.34f) * sizeScale * sizeEnvelope;
        float glowWidth = headWidth * 2.1f;
        // The tail grows from 2% to 30% of life and collapses in the last 12%. Meanwhile the tip
        // fade eats the tail from its far end across the whole life.
        float tailAppearProgress = smoothstep(0.02f, 0.30f, life);
        float tailEndShrink = 1.0f - smoothstep(0.88f, 1.0f, life);
        float tailFadeToCoreProgress = smoothstep(0.0f, 1.0f, life);
        float effectiveTailLength = tailLength * tailAppearProgress * tailEndShrink;

        // Tails go only into the main buffer and are skipped below 0.06 units. At full alpha the
        // narrow bright tail fades from 255 to 22, and the wider glow tail from 136 to 0.
        if (buffer != null && effectiveTailLength > 0.06f) {
            appendCometTail(buffer, head, motion, side, effectiveTailLength, headWidth, headWidth * 0.18f,
                    cometColorMode, Mth.clamp((int) (alpha * 255.0f), 0, 255), Mth.clamp((int) (alpha * 22.0f), 0, 40), tailFadeToCoreProgress);
            appendCometTail(buffer, head, motion, side, effectiveTailLength, glowWidth, glowWidth * 0.24f,
                    cometColorMode, Mth.clamp((int) (alpha * 136.0f), 0, 170), 0, tailFadeToCoreProgress);
        }

        // The core's forward axis is perpendicular to the view and side axes, with world up as a
        // fallback.
        Vec3 coreUp = headDir.cross(side).normalize();
        if (coreUp.lengthSqr() < 1.0e-5) {
            coreUp = new Vec3(0.0, 1.0, 0.0);
        }
        if (glowBuffer != null) {
            // The glow phase advances with world time, with slot and random offsets so comets do
            // not pulse in step.
            float glowPhase = (float) (worldTime * 0.62 + slot * 1.91 + rand01(cycleSeed ^ 0x51F15EEDBEEFL) * (float) (Math.PI * 2.0));
            appendCoreGlow(glowBuffer, head, motion, side, headWidth, headR, headG, headB, alpha, glowPhase);
        }
        if (buffer != null) {
            appendCometCore(buffer, head, side, coreUp, headWidth, headR, headG, headB, alpha);
        }
        return 1;
    }

    /**
     * Splits the tail into 7 quads running back from the head along -motion. Width and alpha move
     * linearly from head values to tail values, the tip fade trims the far end, and the colour
     * follows the comet gradient. Segments where both ends are fully transparent are skipped.
     */
    @Unique
    private static void appendCometTail(BufferBuilder buffer, Vec3 head, Vec3 motion, Vec3 side, float tailLength, float widthHead, float widthTail, int colorPreset, int alphaHead, int alphaTail,
                                        float fadeToCoreProgress) {
        int segments = 7;
        for (int i = 0; i < segments; i++) {
            float from = i / (float) segments;
            float to = (i + 1) / (float) segments;
            Vec3 segHead = head.subtract(motion.scale(tailLength * from));
            Vec3 segTail = head.subtract(motion.scale(tailLength * to));
            float segWidthHead = Mth.lerp(from, widthHead, widthTail);
            float segWidthTail = Mth.lerp(to, widthHead, widthTail);
            float baseAlphaHead = Mth.lerp(from, alphaHead, alphaTail);
            float baseAlphaTail = Mth.lerp(to, alphaHead, alphaTail);
            float tipFadeHead = getCometTipFade(from, fadeToCoreProgress);
            float tipFadeTail = getCometTipFade(to, fadeToCoreProgress);
            int segAlphaHead = Mth.clamp((int) (baseAlphaHead * tipFadeHead), 0, 255);
            int segAlphaTail = Mth.clamp((int) (baseAlphaTail * tipFadeTail), 0, 255);
            if (segAlphaHead <= 0 && segAlphaTail <= 0) {
                continue;
            }
            int[] segHeadColor = getCometColorAt(colorPreset, from);
            int[] segTailColor = getCometColorAt(colorPreset, to);
            int segHeadR = segHeadColor[0];
            int segHeadG = segHeadColor[1];
            int segHeadB = segHeadColor[2];
            int segTailR = segTailColor[0];
            int segTailG = segTailColor[1];
            int segTailB = segTailColor[2];
            appendTrailQuadGradient(buffer, segHead, segTail, side, segWidthHead, segWidthTail,
                    segHeadR, segHeadG, segHeadB, segTailR, segTailG, segTailB, segAlphaHead, segAlphaTail);
        }
    }

    @Unique
    private static float burnAlphaPulse(float phase, int segment, float positionOnTail) {
        float tailBias = positionOnTail * positionOnTail;
        float wave = 0.5f + 0.5f * Mth.sin(phase * 1.35f + segment * 2.17f);
        return Mth.lerp(tailBias * 0.28f, 1.0f, 0.78f + wave * 0.35f);
    }

    /**
     * Returns 1 up to a cutoff of 1 minus the progress, then eases to 0 over the next 0.25 of the
     * tail. At progress 0.4, positions up to 0.6 stay full and those past 0.85 are gone.
     */
    @Unique
    private static float getCometTipFade(float positionOnTail, float fadeToCoreProgress) {
        float progress = Mth.clamp(fadeToCoreProgress, 0.0f, 1.0f);
        if (progress <= 0.0f) {
            return 1.0f;
        }
        float cutoff = 1.0f - progress;
        float fadeBand = 0.25f;
        return 1.0f - smoothstep(cutoff, Math.min(1.0f, cutoff + fadeBand), positionOnTail);
    }

    @Unique
    private static void appendTrailQuad(BufferBuilder buffer, Vec3 head, Vec3 tail, Vec3 side, float widthHead, float widthTail, int r, int g, int b, int alphaHead, int alphaTail) {
        Vec3 h1 = head.add(side.scale(widthHead));
        Vec3 h2 = head.subtract(side.scale(widthHead));
        Vec3 t1 = tail.subtract(side.scale(widthTail));
        Vec3 t2 = tail.add(side.scale(widthTail));

        buffer.addVertex((float) h1.x, (float) h1.y, (float) h1.z).setColor(r, g, b, alphaHead);
        buffer.addVertex((float) h2.x, (float) h2.y, (float) h2.z).setColor(r, g, b, alphaHead);
        buffer.addVertex((float) t1.x, (float) t1.y, (float) t1.z).setColor(r, g, b, alphaTail);
        buffer.addVertex((float) t2.x, (float) t2.y, (float) t2.z).setColor(r, g, b, alphaTail);
    }

    /**
     * Vertices go head+side, head-side, tail-side, tail+side, a loop around the quad, so the later
     * split into triangles (0,1,2) and (0,2,3) covers it without overlap. Head and tail ends carry
     * their own colour and alpha.
     */
    @Unique
    private static void appendTrailQuadGradient(BufferBuilder buffer, Vec3 head, Vec3 tail, Vec3 side, float widthHead, float widthTail,
                                                int rHead, int gHead, int bHead, int rTail, int gTail, int bTail, int alphaHead, int alphaTail) {
        Vec3 h1 = head.add(side.scale(widthHead));
        Vec3 h2 = head.subtract(side.scale(widthHead));
        Vec3 t1 = tail.subtract(side.scale(widthTail));
        Vec3 t2 = tail.add(side.scale(widthTail));

        buffer.addVertex((float) h1.x, (float) h1.y, (float) h1.z).setColor(rHead, gHead, bHead, alphaHead);
        buffer.addVertex((float) h2.x, (float) h2.y, (float) h2.z).setColor(rHead, gHead, bHead, alphaHead);
        buffer.addVertex((float) t1.x, (float) t1.y, (float) t1.z).setColor(rTail, gTail, bTail, alphaTail);
        buffer.addVertex((float) t2.x, (float) t2.y, (float) t2.z).setColor(rTail, gTail, bTail, alphaTail);
    }

    @Unique
    private static void appendCoreSquare(BufferBuilder buffer, Vec3 center, Vec3 axisX, Vec3 axisY,
                                         float halfSize,
                                         int r, int g, int b, int alpha) {
        Vec3 x = axisX.scale(halfSize);
        Vec3 y = axisY.scale(halfSize);
        Vec3 v0 = center.add(x).add(y);
        Vec3 v1 = center.subtract(x).add(y);
        Vec3 v2 = center.subtract(x).subtract(y);
        Vec3 v3 = center.add(x).subtract(y);

        buffer.addVertex((float) v0.x, (float) v0.y, (float) v0.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) v1.x, (float) v1.y, (float) v1.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) v2.x, (float) v2.y, (float) v2.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) v3.x, (float) v3.y, (float) v3.z).setColor(r, g, b, alpha);
    }

    /**
     * Stacks three diamonds: a wide outer one in the comet colour, a smaller hot one tinted 72%
     * toward white, and a small white highlight shifted forward and to one side. The forward
     * argument receives the core's up axis from appendComet.
     */
    @Unique
    private static void appendCometCore(BufferBuilder buffer, Vec3 center, Vec3 side, Vec3 forward,
                                        float headWidth,
                                        int r, int g, int b, float alpha) {
        int hotR = 255;
        int hotG = Mth.clamp((int) Mth.lerp(0.72f, g, 255.0f), 0, 255);
        int hotB = Mth.clamp((int) Mth.lerp(0.72f, b, 255.0f), 0, 255);
        int coreAlpha = Mth.clamp((int) (alpha * 255.0f), 0, 255);
        int edgeAlpha = Mth.clamp((int) (alpha * 185.0f), 0, 230);
        int highlightAlpha = Mth.clamp((int) (alpha * 235.0f), 0, 255);

        appendCoreDiamond(buffer, center, side, forward, headWidth * 1.25f, headWidth * 1.55f, r, g, b, edgeAlpha);
        appendCoreDiamond(buffer, center.add(forward.scale(headWidth * 0.05f)), side, forward, headWidth * 0.72f, headWidth * 0.95f,
                hotR, hotG, hotB, coreAlpha);
        appendCoreDiamond(buffer, center.add(forward.scale(headWidth * 0.22f)).subtract(side.scale(headWidth * 0.10f)), side, forward, headWidth * 0.22f, headWidth * 0.34f,
                255, 255, 255, highlightAlpha);
    }

    /**
     * Vertices go nose, left, tail, right around the centre, a loop the triangle split covers with
     * two triangles.
     */
    @Unique
    private static void appendCoreDiamond(BufferBuilder buffer, Vec3 center, Vec3 side, Vec3 forward,
                                           float halfWidth, float halfLength,
                                           int r, int g, int b, int alpha) {
        Vec3 nose = center.add(forward.scale(halfLength));
        Vec3 left = center.add(side.scale(halfWidth));
        Vec3 tail = center.subtract(forward.scale(halfLength));
        Vec3 right = center.subtract(side.scale(halfWidth));

        buffer.addVertex((float) nose.x, (float) nose.y, (float) nose.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) left.x, (float) left.y, (float) left.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) tail.x, (float) tail.y, (float) tail.z).setColor(r, g, b, alpha);
        buffer.addVertex((float) right.x, (float) right.y, (float) right.z).setColor(r, g, b, alpha);
    }

    /**
     * Draws five stacked elliptical rings from the centre out to 14.5 head widths. Alpha steps
     * down from the centre to 0 at the outer edge, and all of it is scaled by a slow pulse and a
     * fast flicker. appendComet passes motion as axisX, so the glow stretches 2.65 times along
     * travel and 0.68 times across it.
     */
    @Unique
    private static void appendCoreGlow(BufferBuilder buffer, Vec3 center, Vec3 axisX, Vec3 axisY,
                                       float headWidth,
                                       int r, int g, int b, float alpha, float phase) {
        float slowPulse = 0.5f + 0.5f * Mth.sin(phase);
        float fastFlicker = 0.5f + 0.5f * Mth.sin(phase * 2.73f + 1.4f);
        // The pulse terms keep brightness within 0.74 to 1.08 and size within 0.92 to 1.11 of
        // their base values.
        float brightnessPulse = Mth.clamp(0.82f + slowPulse * 0.20f + fastFlicker * 0.08f, 0.74f, 1.08f);
        float sizePulse = Mth.clamp(0.96f + slowPulse * 0.11f + fastFlicker * 0.04f, 0.92f, 1.11f);

        // Blade-shaped core glow: long along comet motion, tight across trail direction.
        Vec3 longAxis = axisX.scale(2.65f * sizePulse);
        Vec3 wideAxis = axisY.scale(0.68f * sizePulse);
        int hotR = 255;
        int hotG = Mth.clamp((int) Mth.lerp(0.58f, g, 255.0f), 0, 255);
        int hotB = Mth.clamp((int) Mth.lerp(0.58f, b, 255.0f), 0, 255);
        int glowR = Mth.clamp((int) Mth.lerp(0.22f, r, 255.0f), 0, 255);
        int glowG = Mth.clamp((int) Mth.lerp(0.22f, g, 255.0f), 0, 255);
        int glowB = Mth.clamp((int) Mth.lerp(0.22f, b, 255.0f), 0, 255);
        int centerAlpha = Mth.clamp((int) (alpha * 220.0f * brightnessPulse), 0, 235);
        int innerAlpha = Mth.clamp((int) (alpha * 145.0f * brightnessPulse), 0, 190);
        int midAlpha = Mth.clamp((int) (alpha * 92.0f * brightnessPulse), 0, 132);
        int softAlpha = Mth.clamp((int) (alpha * 52.0f * brightnessPulse), 0, 82);
        int outerAlpha = Mth.clamp((int) (alpha * 24.0f * brightnessPulse), 0, 42);

        appendCoreGlowRing(buffer, center, longAxis, wideAxis, 0.0f, headWidth * 1.60f, hotR, hotG, hotB, centerAlpha, innerAlpha);
        appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 1.60f, headWidth * 3.40f, glowR, glowG, glowB, innerAlpha, midAlpha);
        appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 3.40f, headWidth * 6.20f, glowR, glowG, glowB, midAlpha, softAlpha);
        appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 6.20f, headWidth * 9.80f, glowR, glowG, glowB, softAlpha, outerAlpha);
        appendCoreGlowRing(buffer, center, longAxis, wideAxis, headWidth * 9.80f, headWidth * 14.50f, glowR, glowG, glowB, outerAlpha, 0);
    }

    /**
     * Appends a 56-segment ring between two radii on the ellipse given by the two axes. Alpha runs
     * from inner to outer edge, and an inner radius of 0 collapses the inner vertices into the
     * centre, giving a filled disc.
     */
    @Unique
    private static void appendCoreGlowRing(
            BufferBuilder buffer,
            Vec3 center,
            Vec3 axisX,
            Vec3 axisY,
            float innerRadius,
            float outerRadius,
            int r,
            int g,
            int b,
            int innerAlpha,
            int outerAlpha
    ) {
        int segments = 56;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (i * Math.PI * 2.0 / segments);
            float a1 = (float) ((i + 1) * Math.PI * 2.0 / segments);

            Vec3 inner0 = center
                    .add(axisX.scale(Mth.cos(a0) * innerRadius))
                    .add(axisY.scale(Mth.sin(a0) * innerRadius));
            Vec3 inner1 = center
                    .add(axisX.scale(Mth.cos(a1) * innerRadius))
                    .add(axisY.scale(Mth.sin(a1) * innerRadius));
            Vec3 outer1 = center
                    .add(axisX.scale(Mth.cos(a1) * outerRadius))
                    .add(axisY.scale(Mth.sin(a1) * outerRadius));
            Vec3 outer0 = center
                    .add(axisX.scale(Mth.cos(a0) * outerRadius))
                    .add(axisY.scale(Mth.sin(a0) * outerRadius));

            buffer.addVertex((float) inner0.x, (float) inner0.y, (float) inner0.z).setColor(r, g, b, innerAlpha);
            buffer.addVertex((float) inner1.x, (float) inner1.y, (float) inner1.z).setColor(r, g, b, innerAlpha);
            buffer.addVertex((float) outer1.x, (float) outer1.y, (float) outer1.z).setColor(r, g, b, outerAlpha);
            buffer.addVertex((float) outer0.x, (float) outer0.y, (float) outer0.z).setColor(r, g, b, outerAlpha);
        }
    }

    /**
     * Position t runs from 0 at the head to 1 at the tail end. Preset 1 and the default fade
     * between two fixed RGB colours, and preset 2 is plain white.
     */
    @Unique
    private static int[] getCometColorAt(int preset, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        return switch (preset) {
            case 1 -> lerpColor(120, 190, 255, 80, 240, 255, t);
            case 2 -> new int[]{255, 255, 255};
            default -> lerpColor(255, 190, 95, 255, 70, 40, t);
        };
    }

    /**
     * Preset 3 picks one of modes 0, 1 or 2 per cycle with equal odds from the cycle seed, so a
     * comet keeps its colour for its whole life. Any other preset is returned unchanged.
     */
    @Unique
    private static int resolveCometColorMode(int preset, long cycleSeed) {
        if (preset != 3) {
            return preset;
        }
        float pick = rand01(cycleSeed ^ 0xC6BC279692B5CC83L);
        if (pick < (1.0f / 3.0f)) {
            return 0;
        }
        if (pick < (2.0f / 3.0f)) {
            return 1;
        }
        return 2;
    }

    /**
     * Mixes two RGB triples at t, rounding and clamping each channel to 0..255.
     */
    @Unique
    private static int[] lerpColor(int r0, int g0, int b0, int r1, int g1, int b1, float t) {
        int r = Mth.clamp(Math.round(Mth.lerp(t, r0, r1)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerp(t, g0, g1)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerp(t, b0, b1)), 0, 255);
        return new int[]{r, g, b};
    }

    /**
     * Turns degrees into a unit vector, with azimuth measured from +Z toward +X and elevation
     * above the horizontal. Azimuth 0 with elevation 90 gives (0, 1, 0).
     */
    @Unique
    private static Vec3 dirFromSpherical(float azimuthDeg, float elevationDeg) {
        float az = azimuthDeg * 0.017453292f;
        float el = elevationDeg * 0.017453292f;
        float cosEl = Mth.cos(el);
        double x = Mth.sin(az) * cosEl;
        double y = Mth.sin(el);
        double z = Mth.cos(az) * cosEl;
        return new Vec3(x, y, z).normalize();
    }

    /**
     * Flight angle 0 moves along +X, 90 straight down and -90 straight up, always within the XY
     * plane.
     */
    @Unique
    private static Vec3 cometFlightMotion(float flightAngleDeg) {
        float angle = flightAngleDeg * 0.017453292f;
        Vec3 motion = new Vec3(Mth.cos(angle), -Mth.sin(angle), 0.0).normalize();
        return motion.lengthSqr() < 1.0e-5 ? new Vec3(1.0, 0.0, 0.0) : motion;
    }

    /**
     * A comet descending faster than 0.08 per unit travels far enough to drop to 50 below the
     * horizon. Starting at height 60 with a vertical motion of -0.5, that is 220 units, kept
     * between the fallback and 520. A near-horizontal comet travels at least 420, and a rising one
     * uses the fallback.
     */
    @Unique
    private static float cometTravelDistanceToHorizon(Vec3 startHead, Vec3 motion, float fallbackDistance) {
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
     * Estimates the fraction of the current game tick that has passed in real time, dividing the
     * time since the last tick by a running tick-length estimate. With the default 50 ms estimate
     * and 25 ms elapsed it returns 0.5. The result is capped at 0.999 so the comet time never
     * reaches the next tick early.
     */
    @Unique
    private static double subTickProgress(long worldTick) {
        long now = System.nanoTime();
        if (lastCometWorldTick == Long.MIN_VALUE) {
            lastCometWorldTick = worldTick;
            lastCometTickNano = now;
            estimatedCometTickNanos = 50_000_000.0;
            return 0.0;
        }

        long deltaTicks = worldTick - lastCometWorldTick;
        // A backward jump or a gap over 40 ticks, such as a world change or a long pause, restarts
        // the estimate at 50 ms.
        if (deltaTicks < 0 || deltaTicks > 40) {
            lastCometWorldTick = worldTick;
            lastCometTickNano = now;
            estimatedCometTickNanos = 50_000_000.0;
            return 0.0;
        }

        // On a new tick the observed tick length is clamped to 5 ms..1 s and blended into the
        // estimate with weight 0.35, and the fraction starts again at 0.
        if (deltaTicks > 0) {
            long deltaNanos = Math.max(1L, now - lastCometTickNano);
            double observedPerTick = deltaNanos / (double) deltaTicks;
            observedPerTick = Mth.clamp(observedPerTick, 5_000_000.0, 1_000_000_000.0);
            estimatedCometTickNanos = Mth.lerp(0.35, estimatedCometTickNanos, observedPerTick);
            lastCometWorldTick = worldTick;
            lastCometTickNano = now;
            return 0.0;
        }

        double dt = now - lastCometTickNano;
        if (estimatedCometTickNanos <= 1.0) {
            return 0.0;
        }
        return Mth.clamp(dt / estimatedCometTickNanos, 0.0, 0.999);
    }

    /**
     * Xor-shift and multiply rounds that spread each input bit across the whole output, so nearby
     * seeds give unrelated values.
     */
    @Unique
    private static long mix64(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    /**
     * Takes the top 24 bits of the mixed seed and divides by 2^24, giving a float in [0, 1) that
     * the float can hold exactly.
     */
    @Unique
    private static float rand01(long seed) {
        long mixed = mix64(seed);
        return (mixed >>> 40 & 0xFFFFFFL) / 16_777_216.0f;
    }

    @Unique
    private static float randRange(long seed, float min, float max) {
        return Mth.lerp(rand01(seed), min, max);
    }

    /**
     * Gives the fraction of the gap to close over dt, independent of frame rate. With dt equal to
     * tau it is about 0.632, and a tau of 0 or less gives 1, an instant snap.
     */
    @Unique
    private static float expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0f) {
            return 1.0f;
        }
        return (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Returns the night sky colour as 0xRRGGBB, eased toward its target. The target is the global
     * night colour when globalNightColors is set, and otherwise a biome-weighted blend around the
     * position. Missing inputs, biome or samples reset the smoothing and return the configured
     * colour unsmoothed, or 0 without a config.
     */
    @Unique
    private static int getSmoothedNightSkyColor(FogConfig cfg, ClientLevel world, Vec3 pos) {
        if (cfg == null || world == null || pos == null) {
            resetNightSky();
            return cfg == null ? 0 : cfg.nightSkyColor & 0xFFFFFF;
        }

        String biomeId = BiomeBlendUtil.getBiomeId(world, pos);
        if (biomeId == null) {
            resetNightSky();
            return cfg.nightSkyColor & 0xFFFFFF;
        }

        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            resetNightSky();
            return cfg.nightSkyColor & 0xFFFFFF;
        }

        int targetRgb = cfg.globalNightColors
                ? cfg.nightSkyColor & 0xFFFFFF
                : BiomeBlendUtil.blendRgb(samples, s -> s.nightSkyColor, cfg.nightSkyColor);
        long now = System.nanoTime();

        // The level check runs before the snap check, so a level change always starts from the new
        // target.
        if (nightSkyWorld != world) {
            resetNightSky();
            nightSkyWorld = world;
        }

        if (!hasNightSkySmooth) {
            nightSkyR = (targetRgb >> 16) & 0xFF;
            nightSkyG = (targetRgb >> 8) & 0xFF;
            nightSkyB = targetRgb & 0xFF;
            nightSkyLastNanos = now;
            hasNightSkySmooth = true;
        } else if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("sky")) {
            nightSkyR = (targetRgb >> 16) & 0xFF;
            nightSkyG = (targetRgb >> 8) & 0xFF;
            nightSkyB = targetRgb & 0xFF;
            nightSkyLastNanos = now;
        } else {
            // Only the colour time constant applies here, with the same clamping, preset
            // multiplier and 0.5 s gap cap as the haze colour.
            float dt = Mth.clamp((now - nightSkyLastNanos) / 1_000_000_000.0f, 0.0f, 0.5f);
            nightSkyLastNanos = now;
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            float tau = Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f) * blendBoost;
            tau = Mth.clamp(tau, 0.05f, 12.0f);
            float alpha = expAlpha(dt, tau);
            nightSkyR = Mth.lerp(alpha, nightSkyR, (targetRgb >> 16) & 0xFF);
            nightSkyG = Mth.lerp(alpha, nightSkyG, (targetRgb >> 8) & 0xFF);
            nightSkyB = Mth.lerp(alpha, nightSkyB, targetRgb & 0xFF);
        }

        nightSkyBiomeId = biomeId;
        return (Mth.clamp(Math.round(nightSkyR), 0, 255) << 16)
                | (Mth.clamp(Math.round(nightSkyG), 0, 255) << 8)
                | Mth.clamp(Math.round(nightSkyB), 0, 255);
    }

    /**
     * Adds a weighted overlay and clamps to 0..1: base 0.6 with overlay 0.8 at weight 1 gives 1.0.
     */
    @Unique
    private static float overlayAdd(float base, float overlay, float alpha) {
        return Mth.clamp(base + overlay * alpha, 0.0f, 1.0f);
    }

    /**
     * Falls back to a fixed orange when no config is loaded; otherwise only the low 24 colour bits
     * are used.
     */
    @Unique
    private static int getTwilightHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0xFF9B00;
        }
        return cfg.twilightColor & 0xFFFFFF;
    }

    @Unique
    private static int getVioletHazeColor() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0x692C8F;
        }
        return cfg.violetHazeColor & 0xFFFFFF;
    }

    /**
     * Clears both layers, so the next frame snaps each one to its target.
     */
    @Unique
    private static void resetHaze() {
        resetPrimaryHaze();
        hasBackHazeSmooth = false;
    }

    @Unique
    private static void resetPrimaryHaze() {
        // hazeWorld is cleared too, so the next frame reassigns it without another reset.
        hasHazeSmooth = false;
        hazeWorld = null;
    }

    @Unique
    private static void resetNightSky() {
        hasNightSkySmooth = false;
        nightSkyWorld = null;
        nightSkyBiomeId = null;
    }

    /**
     * Builds a vertical ring wall around the Y axis at the given radius, centred on the origin the
     * model-view matrix places at the camera. Alpha runs from y0 to y1, and each segment's quad
     * goes bottom-left, bottom-right, top-right, top-left.
     */
    @Unique
    private static void appendRingBand(BufferBuilder buffer, float y0, int alpha0, float y1, int alpha1, float radius, int r, int g, int b) {
        for (int i = 0; i < HAZE_SEGMENTS; i++) {
            float angle0 = (float) (2.0 * Math.PI * i / HAZE_SEGMENTS);
            float angle1 = (float) (2.0 * Math.PI * (i + 1) / HAZE_SEGMENTS);
            float x0 = Mth.cos(angle0) * radius;
            float z0 = Mth.sin(angle0) * radius;
            float x1 = Mth.cos(angle1) * radius;
            float z1 = Mth.sin(angle1) * radius;

            buffer.addVertex(x0, y0, z0).setColor(r, g, b, alpha0);
            buffer.addVertex(x1, y0, z1).setColor(r, g, b, alpha0);
            buffer.addVertex(x1, y1, z1).setColor(r, g, b, alpha1);
            buffer.addVertex(x0, y1, z0).setColor(r, g, b, alpha1);
        }
    }

    /**
     * Built once on first use. It uses position-colour shaders, translucent blending and triangle
     * topology, the last matching the output of quadsToTriangles. Culling is off because the
     * camera sits inside the rings and comet quads face either way.
     */
    @Unique
    private static RenderPipeline getPipeline() {
        if (pipeline == null) {
            pipeline = RenderPipeline.builder()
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
        return pipeline;
    }

    /**
     * Converts quad mesh data to triangle mesh data by splitting
     * each quad into two triangles: (v0,v1,v2) and (v0,v2,v3).
     * Vertex format must be POSITION_COLOR (position then packed color).
     * Always closes the input mesh.
     */
    @Unique
    private static MeshData quadsToTriangles(MeshData mesh, ByteBufferBuilder byteBuffer) {
        if (mesh == null) return null;
        ByteBuffer src = mesh.vertexBuffer();
        int vertexSize = DefaultVertexFormat.POSITION_COLOR.getVertexSize();
        // The quad count comes from the buffer's byte size. Each POSITION_COLOR vertex is three
        // floats and one packed int, read below in that order.
        int quadCount = src.capacity() / vertexSize / 4;
        if (quadCount <= 0) {
            mesh.close();
            return null;
        }

        BufferBuilder dst = new BufferBuilder(byteBuffer, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // Rewinds so reading starts at the first vertex whatever the buffer's position was.
        src.rewind();
        for (int i = 0; i < quadCount; i++) {
            float x0 = src.getFloat();
            float y0 = src.getFloat();
            float z0 = src.getFloat();
            int c0 = src.getInt();
            float x1 = src.getFloat();
            float y1 = src.getFloat();
            float z1 = src.getFloat();
            int c1 = src.getInt();
            float x2 = src.getFloat();
            float y2 = src.getFloat();
            float z2 = src.getFloat();
            int c2 = src.getInt();
            float x3 = src.getFloat();
            float y3 = src.getFloat();
            float z3 = src.getFloat();
            int c3 = src.getInt();
            // Unpacks each colour with red in the low byte and alpha in the high byte, the same
            // layout the builder writes back, so colours pass through unchanged.
            int r0 = c0 & 0xFF, g0 = (c0 >> 8) & 0xFF, b0 = (c0 >> 16) & 0xFF, a0 = (c0 >> 24) & 0xFF;
            int r1 = c1 & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = (c1 >> 16) & 0xFF, a1 = (c1 >> 24) & 0xFF;
            int r2 = c2 & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = (c2 >> 16) & 0xFF, a2 = (c2 >> 24) & 0xFF;
            int r3 = c3 & 0xFF, g3 = (c3 >> 8) & 0xFF, b3 = (c3 >> 16) & 0xFF, a3 = (c3 >> 24) & 0xFF;
            dst.addVertex(x0, y0, z0).setColor(r0, g0, b0, a0);
            dst.addVertex(x1, y1, z1).setColor(r1, g1, b1, a1);
            dst.addVertex(x2, y2, z2).setColor(r2, g2, b2, a2);
            dst.addVertex(x0, y0, z0).setColor(r0, g0, b0, a0);
            dst.addVertex(x2, y2, z2).setColor(r2, g2, b2, a2);
            dst.addVertex(x3, y3, z3).setColor(r3, g3, b3, a3);
        }
        MeshData result = dst.build();
        mesh.close();
        return result;
    }

    /**
     * Converts quads to triangles, uploads them to a new GPU buffer and draws them in a new render
     * pass on the given target's colour and depth views, with no clear. Every buffer and mesh
     * created here is closed before it returns.
     */
    @Unique
    private static void drawMesh(MeshData mesh, RenderTarget renderTarget, String label) {
        if (mesh == null) return;
        int vertexSize = DefaultVertexFormat.POSITION_COLOR.getVertexSize();
        int quadCount = mesh.vertexBuffer().capacity() / vertexSize / 4;
        int triVertexCount = quadCount * 6;
        // Sized exactly for six vertices per quad, the output of the triangle split.
        ByteBufferBuilder byteBuffer = new ByteBufferBuilder(triVertexCount * vertexSize);
        mesh = quadsToTriangles(mesh, byteBuffer);
        if (mesh == null) {
            byteBuffer.close();
            return;
        }
        MeshData.DrawState drawState = mesh.drawState();
        int vertexCount = drawState.vertexCount();

        Matrix4f modelView = RenderSystem.getModelViewMatrixCopy();
        // The transform uniform uses a copy of the current model-view matrix and a white colour
        // multiplier, so vertex colours draw as built.
        GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(modelView), new Vector4f(1.0f, 1.0f, 1.0f, 1.0f));

        GpuBuffer vertexBuffer = RenderSystem.getDevice().createBuffer(() -> label, 32, mesh.vertexBuffer());

        GpuTextureView colorView = renderTarget.getColorTextureView();
        GpuTextureView depthView = renderTarget.getDepthTextureView();

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        RenderPass renderPass = encoder.createRenderPass(() -> label, colorView, Optional.empty(), depthView, OptionalDouble.empty());
        // The pass is closed in finally, so an exception while drawing still ends it.
        try {
            renderPass.setPipeline(RenderSystem.getCompiledPipeline(getPipeline()));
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
     * Appends a band between y0 and y1 whose alpha eases from alpha0 to alpha1 over several
     * stacked slices. A flat band or equal alphas need one slice. A fade up from zero uses 24
     * slices and an extra power of 1.7. For example, at the halfway slice of a 0 to 200 fade, the
     * eased 0.5 becomes 0.5^1.7, about 0.31, giving alpha 62.
     */
    @Unique
    private static void appendRingGradient(BufferBuilder buffer, float y0, int alpha0, float y1, int alpha1, float radius, int r, int g, int b) {
        if (Math.abs(y1 - y0) < 0.0001f || alpha0 == alpha1) {
            appendRingBand(buffer, y0, alpha0, y1, alpha1, radius, r, g, b);
            return;
        }

        boolean bottomFade = alpha0 == 0 && alpha1 > 0;
        int verticalSteps = bottomFade ? HAZE_BOTTOM_VERTICAL_STEPS : HAZE_VERTICAL_STEPS;

        for (int step = 0; step < verticalSteps; step++) {
            float t0 = step / (float) verticalSteps;
            float t1 = (step + 1) / (float) verticalSteps;
            float eased0 = Mth.smoothstep(t0);
            float eased1 = Mth.smoothstep(t1);
            if (bottomFade) {
                // Ease in more slowly near the bottom edge.
                eased0 = (float) Math.pow(eased0, 1.7);
                eased1 = (float) Math.pow(eased1, 1.7);
            }
            // Slice heights stay linear in t, so only the alpha follows the eased curve.
            float sliceY0 = Mth.lerp(t0, y0, y1);
            float sliceY1 = Mth.lerp(t1, y0, y1);
            int sliceAlpha0 = Mth.clamp(Math.round(Mth.lerp(eased0, alpha0, alpha1)), 0, 255);
            int sliceAlpha1 = Mth.clamp(Math.round(Mth.lerp(eased1, alpha0, alpha1)), 0, 255);
            appendRingBand(buffer, sliceY0, sliceAlpha0, sliceY1, sliceAlpha1, radius, r, g, b);
        }
    }
}
