/*
 * Extends the vanilla cloud renderer with biome-blended cloud colours, packed shader parameters
 * and an optional second store-mode cloud layer. Each prepare call first rewrites its arguments:
 * the colour becomes a smoothed blend of biome, fog, twilight, weather and night colours, with
 * settings packed into its alpha byte, while height, camera position and ticks are shifted when
 * storeModeCloud is set. The two uniform vec3 writes are redirected to carry cell size, sun phase,
 * glow and visibility bits, and each is followed by an extra int. At the tail of the primary
 * prepare, a static secondary CloudRenderer is prepared with the second-layer settings after the
 * shared static smoothing state is swapped, and the render, OIT, endFrame and close hooks forward
 * to it. All state is static, so the swap and the layer index decide which layer every helper
 * sees.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.CloudsSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.WeatherSettings;
import com.briletro.atmospherics.mixin.accessor.CloudRendererAccessor;
import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;
import com.briletro.atmospherics.util.BiomeBlendUtil;
import com.briletro.atmospherics.util.DayCycleUtil;
import com.briletro.atmospherics.util.DayCycleWindowUtil;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CloudRenderer.class)
public abstract class CloudRendererMixin {

    /**
     * Appends one int to the std140 size computed during class initialization, so the cloud
     * uniform block has room for the extra int data written after the vec3 values in the two
     * putVec3 redirects below.
     */
    @Redirect(method = "<clinit>", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140SizeCalculator;get()I"))
    private static int ambientfog$extendCloudInfoSize(Std140SizeCalculator calculator) {
        return calculator.putInt().get();
    }

    /**
     * Full alpha used whenever the colour falls back to vanilla. Store-mode alpha tops out at 0xC0
     * | 62 and the non-store alpha always has bit 6 clear, so neither encoding produces this
     * value.
     */
    private static final int AMBIENTFOG_VANILLA_ALPHA = 0xFF000000;
    /**
     * Scale applied to both glow strengths before they are quantized to 0..31. With it, the sun
     * strength becomes round(1.0 × 0.5 × 31) = 16 and the moon strength round(0.5 × 0.5 × 31) = 8.
     */
    private static final float AMBIENTFOG_CELESTIAL_GLOW_FALLOFF = 0.5f;
    private static final float AMBIENTFOG_SUN_GLOW_STRENGTH = 1.0f;
    private static final float AMBIENTFOG_SUN_GLOW_RADIUS = 0.8f;
    /**
     * Sun and moon glow colours are packed at six bits per channel by dropping the two low bits of
     * each byte.
     */
    private static final int AMBIENTFOG_SUN_GLOW_COLOR = 0xFFF0C0;
    private static final float AMBIENTFOG_MOON_GLOW_STRENGTH = 0.5f;
    private static final float AMBIENTFOG_MOON_GLOW_RADIUS = 1.0f;
    private static final int AMBIENTFOG_MOON_GLOW_COLOR = 0xAFBDFF;
    private static final int AMBIENTFOG_MOON_GLOW_START_TIME = 13300;

    /**
     * Smoothed RGB of the final cloud colour in 0..1, with the nanoTime of its last update. When
     * hasSmooth is false, the next call snaps to the target instead of easing. While the second
     * layer is prepared, these fields hold that layer's values, swapped in and out by
     * renderSecondStoryLayer.
     */
    private static boolean ambientfog$hasSmooth = false;
    private static float ambientfog$r = 0.0f;
    private static float ambientfog$g = 0.0f;
    private static float ambientfog$b = 0.0f;
    private static long ambientfog$lastNanos = 0L;

    /**
     * Smoothed fog tint that feeds the colour mix in store mode. It follows the same snap-on-false
     * rule and the same swap as the colour fields above.
     */
    private static boolean ambientfog$hasFogTintSmooth = false;
    private static float ambientfog$fogTintR = 0.0f;
    private static float ambientfog$fogTintG = 0.0f;
    private static float ambientfog$fogTintB = 0.0f;
    private static long ambientfog$fogTintLastNanos = 0L;
    /**
     * Smoothed automatic horizon haze amount, on the 0..1000 scale used by horizonFogBlend.
     */
    private static boolean ambientfog$hasAutoHazeSmooth = false;
    private static float ambientfog$autoHazeBlend = 0.0f;
    private static long ambientfog$autoHazeLastNanos = 0L;
    /**
     * tickProgress of the latest prepare call, captured at its head so that camera drift and the
     * sun phase can use sub-tick time.
     */
    @Unique
    private static float ambientfog$storyTickProgress = 0.0f;
    /**
     * Smoothed store-mode cell width and length in blocks. A negative value or a zero timestamp
     * means unset, and the next call then snaps to the configured size.
     */
    @Unique
    private static float ambientfog$storySmoothCellX = -1.0f;
    @Unique
    private static float ambientfog$storySmoothCellZ = -1.0f;
    @Unique
    private static long ambientfog$storyCellLastNanos = 0L;
    /**
     * Last preset-blend generation seen. Starting at Long.MIN_VALUE makes the first call register
     * a change and restart the cell size from 36 blocks.
     */
    @Unique
    private static long ambientfog$storyPresetBlendGeneration = Long.MIN_VALUE;
    /**
     * 0 while the primary renderer is prepared and 1 during the nested prepare of the second
     * layer. getEnabledCloudSettings and modifyStoryCloudTicks branch on it.
     */
    @Unique
    private static int ambientfog$storyLayerIndex = 0;
    /**
     * Set once the second layer has been prepared and cleared when its mesh is drawn in render, so
     * the mesh is drawn at most once per primary prepare.
     */
    @Unique
    private static boolean ambientfog$secondPreparedThisFrame = false;
    /**
     * Records that the secondary renderer still owes an endFrame call for a prepare that ran.
     */
    @Unique
    private static boolean ambientfog$secondPendingEndFrame = false;
    /**
     * Second-layer copies of every smoothing field above. They keep the second layer's easing
     * between frames while the shared fields are in use by the primary.
     */
    @Unique
    private static boolean ambientfog$secondHasSmooth = false;
    @Unique
    private static float ambientfog$secondR = 0.0f;
    @Unique
    private static float ambientfog$secondG = 0.0f;
    @Unique
    private static float ambientfog$secondB = 0.0f;
    @Unique
    private static long ambientfog$secondLastNanos = 0L;
    @Unique
    private static boolean ambientfog$secondHasFogTintSmooth = false;
    @Unique
    private static float ambientfog$secondFogTintR = 0.0f;
    @Unique
    private static float ambientfog$secondFogTintG = 0.0f;
    @Unique
    private static float ambientfog$secondFogTintB = 0.0f;
    @Unique
    private static long ambientfog$secondFogTintLastNanos = 0L;
    @Unique
    private static boolean ambientfog$secondHasAutoHazeSmooth = false;
    @Unique
    private static float ambientfog$secondAutoHazeBlend = 0.0f;
    @Unique
    private static long ambientfog$secondAutoHazeLastNanos = 0L;
    @Unique
    private static float ambientfog$secondStorySmoothCellX = -1.0f;
    @Unique
    private static float ambientfog$secondStorySmoothCellZ = -1.0f;
    @Unique
    private static long ambientfog$secondStoryCellLastNanos = 0L;
    @Unique
    private static long ambientfog$secondStoryPresetBlendGeneration = Long.MIN_VALUE;
    /**
     * Camera position passed to the latest prepare, reused as the camera position for the second
     * layer.
     */
    @Unique
    private static Vec3 ambientfog$storyCameraPos = null;
    /**
     * Extra renderer that draws the second layer. It is itself a CloudRenderer, so every hook in
     * this mixin also runs on it, and the hooks below check for it to avoid recursing.
     */
    @Unique
    private static final CloudRenderer ambientfog$secondaryRenderer = new CloudRenderer();
    /**
     * Guards against closing the secondary renderer re-entering through the close hook.
     */
    @Unique
    private static boolean ambientfog$closingSecondaryRenderer = false;
    /**
     * When set, the next colour computation forces both renderers to rebuild and drops every
     * smoothing state.
     */
    @Unique
    private static boolean ambientfog$refreshRequested = false;

    /**
     * Replaces the first int argument of prepare, the cloud colour, with the biome-blended colour
     * and packed settings. The config, level and sample fallbacks return the vanilla RGB with
     * alpha forced to 0xFF, and they clear the colour and fog tint smoothing so that the next real
     * colour snaps instead of easing from a stale value.
     */
    @ModifyVariable(
            method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )

    private int ambientfog$modifyCloudColor(int originalColor) {
        // A pending refresh, local or consumed from the client, marks this renderer and the
        // secondary for rebuild. It also clears all six smoothing flags and the store-mode cell
        // state, so every eased value restarts from its target. Because || short-circuits, the
        // client request is not consumed on a call where the local flag is already set.
        if (ambientfog$refreshRequested || AtmosphericsClient.consumeCloudRendererRefreshRequest()) {
            ((CloudRendererAccessor) (Object) this).ambientfog$setNeedsRebuild(true);
            ambientfog$secondaryRenderer.markForRebuild();
            ambientfog$refreshRequested = false;
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            ambientfog$hasAutoHazeSmooth = false;
            ambientfog$secondHasSmooth = false;
            ambientfog$secondHasFogTintSmooth = false;
            ambientfog$secondHasAutoHazeSmooth = false;
            ambientfog$resetStoryCloudCellSmoothing();
        }
        // When the mod checked here is loaded, only the forced vanilla alpha is applied and none
        // of the blending runs.
        if (FabricLoader.getInstance().isModLoaded("vulkanmod")) {
            return ambientfog$forceVanillaColor(originalColor);
        }
        FogConfig cfg = AtmosphericsClient.getConfig();
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (cfg == null || clouds == null || cfg.biomes == null) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        BlockPos playerPos = BlockPos.containing(mc.player.getX(), mc.player.getY(), mc.player.getZ());

        final String biomeId = BiomeBlendUtil.getBiomeId(mc.level, playerPos);
        // Samples are biome weights gathered around the player position. An empty list leaves
        // nothing to blend, so the vanilla colour is kept.
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, mc.level, new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ()));
        if (samples.isEmpty()) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        // Only the RGB feeds the blend. The vanilla alpha is carried into packed and then
        // overwritten by encodeShaderMetadata.
        int origRgb = originalColor & 0x00FFFFFF;
        int alpha = originalColor & 0xFF000000;
        float weatherDark = ambientfog$getWeatherDarken(mc.level);
        // Rain and thunder levels are clamped to 0..1 because resolveTarget uses them directly as
        // lerp weights.
        float rain = Mth.clamp(mc.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(mc.level.getThunderLevel(1.0f), 0.0f, 1.0f);
        int rainCloudColor = ambientfog$getRainCloudColor();
        int thunderCloudColor = ambientfog$getThunderCloudColor();
        float weatherNightDarkening = ambientfog$getWeatherCloudNightDarkening();
        // The defaults apply when blendRgb needs a fallback. With globalNightColors set, the
        // config's single night cloud colour replaces the per-biome blend.
        int blendedCloudColor = BiomeBlendUtil.blendRgb(samples, s -> s.cloudColor, 0xFFFFFF);
        int blendedNightCloudColor = cfg.globalNightColors ? (cfg.nightCloudColor & 0x00FFFFFF) : BiomeBlendUtil.blendRgb(samples, s -> s.nightCloudColor, 0x080819);
        int blendedFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x96C8FA);
        int blendedNightFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightFogColor, 0x3A4D66);
        // Store mode eases the fog tint over time. Otherwise the tint follows day and night
        // immediately and its smoothing is reset.
        float[] smoothedFogTint = clouds.storeModeCloud
                ? ambientfog$getSmoothedFogTint(cfg, biomeId, blendedFogColor, blendedNightFogColor, mc.level.getOverworldClockTime())
                : ambientfog$getImmediateFogTint(blendedFogColor, blendedNightFogColor, mc.level.getOverworldClockTime());

        // The twilight factor passed as eveningViolet comes from the twilight cloud windows. The
        // result is the unsmoothed 0..1 target colour.
        float[] target = ambientfog$resolveTarget(clouds, blendedCloudColor, smoothedFogTint, mc.level.getOverworldClockTime(), origRgb, weatherDark,
                rain, thunder, rainCloudColor, thunderCloudColor, weatherNightDarkening, ambientfog$getTwilightCloudTimeFactor(cfg, mc.level.getOverworldClockTime()),
                cfg.twilightCloudColor, blendedNightCloudColor);
        // The target is eased with the config's colour tau, or snapped on first use and on
        // instant-apply requests.
        float[] smooth = ambientfog$getSmoothedTarget(cfg, biomeId, target);

        // The 0..1 channels are scaled to bytes; for example, 0.751 × 255 = 191.5, which rounds to
        // 192.
        int r = Mth.clamp(Math.round(smooth[0] * 255.0f), 0, 255);
        int g = Mth.clamp(Math.round(smooth[1] * 255.0f), 0, 255);
        int b = Mth.clamp(Math.round(smooth[2] * 255.0f), 0, 255);
        
        // The vanilla alpha is only a placeholder in this word; encodeShaderMetadata replaces the
        // top byte.
        int packed = alpha | (r << 16) | (g << 8) | b;
        return ambientfog$encodeShaderMetadata(packed, clouds);
    }

    /**
     * Records tickProgress and the camera position at the head of every prepare, including the
     * nested prepare of the secondary renderer, for use by the drift, sun-phase and second-layer
     * code.
     */
    @Inject(
            method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD")
    )
    private void ambientfog$captureStoryTickProgress(int color, CloudStatus cloudRenderMode, float cloudHeight,
                                                      int cloudDistance, Vec3 cameraPos, long ticks, float tickProgress,
                                                      CallbackInfo ci) {
        ambientfog$storyTickProgress = tickProgress;
        ambientfog$storyCameraPos = cameraPos;
    }

    /**
     * Raises the first float argument, the cloud height, by the layer height while store mode is
     * active. On the second layer that height includes the 0.75 added in
     * buildSecondStoryCloudLayer.
     */
    @ModifyVariable(
            method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private float ambientfog$modifyStoryCloudHeight(float original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        return clouds == null ? original : original + clouds.storeModeCloudLayerHeight;
    }

    /**
     * In store mode the camera is shifted along x by the layer's own drift. Outside store mode, or
     * when there is no camera, the store-mode cell smoothing is reset so that it snaps when store
     * mode returns.
     */
    @ModifyVariable(
            method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Vec3 ambientfog$modifyStoryCloudCameraPos(Vec3 original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (original == null || clouds == null) {
            ambientfog$resetStoryCloudCellSmoothing();
            return original;
        }

        // Example: game time 1000, tickProgress 0.5 and speed 2 give 1000.5 × 0.03 × 2 = 60.03;
        // subtracting 0.5 × 0.03 = 0.015 moves x by 60.015.
        double time = ambientfog$getStoryCloudTime();
        double distance = time * 0.03 * clouds.storeModeCloudSpeed;
        double vanillaXCompensation = ambientfog$storyTickProgress * 0.03;
        return new Vec3(original.x + (distance - vanillaXCompensation), original.y, original.z);
    }

    /**
     * For the primary store-mode layer, ticks are forced to 0, which leaves the camera shift above
     * as its only drift. The second layer keeps the original ticks, and outside store mode ticks
     * are unchanged.
     */
    @ModifyVariable(
            method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private long ambientfog$modifyStoryCloudTicks(long original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (clouds == null) {
            return original;
        }
        return ambientfog$storyLayerIndex == 1 ? original : 0L;
    }

    /**
     * Redirects the first putVec3 in prepare. In store mode, x and z are scaled by the smoothed
     * cell size divided by 12, and x uses the same eighth-of-a-block rounding that
     * encodeStoryCellX applies. The int written after the vec3 is the packed sun glow, or 0 when
     * no enabled settings exist.
     */
    @Redirect(
            method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;", ordinal = 0)
    )
    private Std140Builder ambientfog$writeCloudOffset(Std140Builder builder, float x, float y, float z) {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds != null && clouds.storeModeCloud) {
            float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
            // Example: width 1.5 gives an 18-block cell, 18 × 8 = 144 stays exact, so x is
            // multiplied by 18 / 12 = 1.5.
            x *= (Math.round(smoothedCell[0] * 8.0f) / 8.0f) / 12.0f;
            z *= smoothedCell[1] / 12.0f;
        }
        return builder.putVec3(x, y, z).putInt(ambientfog$encodeSunGlowData(clouds));
    }

    /**
     * Redirects the second putVec3 in prepare, turning the cell size values into carriers for
     * packed data and writing the packed moon glow as the following int.
     */
    @Redirect(
            method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;", ordinal = 1)
    )
    private Std140Builder ambientfog$writeCloudCellSize(Std140Builder builder, float x, float y, float z) {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds != null) {
            if (clouds.storeModeCloud) {
                float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
                // Store mode replaces x with the eighth-rounded width times 32 and z with the
                // smoothed length; for example, a width of 12 blocks gives 96 × 32 = 3072.
                x = ambientfog$encodeStoryCellX(clouds, smoothedCell[0]);
                z = smoothedCell[1];
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.level != null) {
                // The day phase is quantized to 0..4095 and stored in the fraction of x. Phase
                // 12000 gives 12000 × 0.17066666 ≈ 2048, which adds 2048 / 4096 = 0.5, so 3072
                // becomes 3072.5.
                float phase = DayCycleUtil.toConfigPhase(mc.level, mc.level.getOverworldClockTime() + ambientfog$storyTickProgress);
                int sunPhase = Mth.clamp((int)(phase * 0.17066666f), 0, 4095);
                x += sunPhase / 4096.0f;
            }
            // The glow index replaces the lowest seven mantissa bits of z, so z keeps nearly its
            // value while carrying 0..127. Rain or thunder fades the glow through a smoothstep: a
            // weather blend of 0.5 gives 0.25 × (3 − 1) = 0.5, which halves the strength.
            int cellZBits = Float.floatToRawIntBits(z);
            float glowStrength = clouds.celestialGlowStrength;
            if (mc != null && mc.level != null) {
                float weatherBlend = Mth.clamp(Math.max(mc.level.getRainLevel(1.0f), mc.level.getThunderLevel(1.0f)), 0.0f, 1.0f);
                float smoothWeatherBlend = weatherBlend * weatherBlend * (3.0f - 2.0f * weatherBlend);
                glowStrength *= 1.0f - smoothWeatherBlend;
            }
            // A strength of 1.0 gives round(63.5) = 64, and strengths of 2.0 and above clamp to
            // 127.
            int glowIndex = Mth.clamp(Math.round(glowStrength * 63.5f), 0, 127);
            z = Float.intBitsToFloat((cellZBits & ~0x7F) | glowIndex);
            // y keeps the cloud height and gains the packed visibility, haze and shading or
            // store-mode bits in its fraction.
            y = ambientfog$encodeCloudCellY(y, clouds);
        }
        return builder.putVec3(x, y, z).putInt(ambientfog$encodeMoonGlowData(clouds));
    }

    /**
     * Packs the sun glow into one int: strength in bits 0-4, six-bit red, green and blue in bits
     * 5-10, 11-16 and 17-22, radius in bits 23-27 and falloff in bits 28-31. Only a null argument
     * changes the result, which is then 0.
     */
    @Unique
    private static int ambientfog$encodeSunGlowData(CloudsSettings clouds) {
        if (clouds == null) {
            return 0;
        }
        int strength = Mth.clamp(Math.round(AMBIENTFOG_SUN_GLOW_STRENGTH * AMBIENTFOG_CELESTIAL_GLOW_FALLOFF * 31.0f), 0, 31);
        int red = ((AMBIENTFOG_SUN_GLOW_COLOR >> 16) & 0xFF) >> 2;
        int green = ((AMBIENTFOG_SUN_GLOW_COLOR >> 8) & 0xFF) >> 2;
        int blue = (AMBIENTFOG_SUN_GLOW_COLOR & 0xFF) >> 2;
        int radius = Mth.clamp(Math.round(1.6909093f), 0, 31);
        int falloff = Mth.clamp(Math.round(0.0f), 0, 15);
        return strength
                | (red << 5)
                | (green << 11)
                | (blue << 17)
                | (radius << 23)
                | (falloff << 28);
    }

    /**
     * Uses the same layout as the sun glow, with a start value in the top four bits. The start
     * value 9 sets bit 31, so the packed int is negative.
     */
    @Unique
    private static int ambientfog$encodeMoonGlowData(CloudsSettings clouds) {
        if (clouds == null) {
            return 0;
        }
        int strength = Mth.clamp(Math.round(AMBIENTFOG_MOON_GLOW_STRENGTH * AMBIENTFOG_CELESTIAL_GLOW_FALLOFF * 31.0f), 0, 31);
        int red = ((AMBIENTFOG_MOON_GLOW_COLOR >> 16) & 0xFF) >> 2;
        int green = ((AMBIENTFOG_MOON_GLOW_COLOR >> 8) & 0xFF) >> 2;
        int blue = (AMBIENTFOG_MOON_GLOW_COLOR & 0xFF) >> 2;
        int radius = Mth.clamp(Math.round(2.818182f), 0, 31);
        int start = Mth.clamp(Math.round(9.0f), 0, 15);
        return strength
                | (red << 5)
                | (green << 11)
                | (blue << 17)
                | (radius << 23)
                | (start << 28);
    }

    /**
     * Rounds the width to eighths of a block and multiplies by 32. The result is always an integer
     * multiple of 32, which leaves the fraction free for the sun phase added later.
     */
    private static float ambientfog$encodeStoryCellX(CloudsSettings clouds, float smoothedX) {
        int w8 = Math.round(smoothedX * 8.0f);
        return w8 * 32;
    }

    /**
     * Replaces the alpha byte with packed settings. Non-store: bit 7 set, distance index 0..7 in
     * bits 3-5 and haze 0..7 in bits 0-2; renderDistanceScale 1.0 with horizonFogBlend 420 gives
     * 0x80 | 7 << 3 | round(2.94) = 0xBB. Store mode: bits 6 and 7 set with opacity 0..62 below
     * them; opacity 0.5 gives 0xC0 | 31 = 0xDF.
     */
    private static int ambientfog$encodeShaderMetadata(int color, CloudsSettings clouds) {
        if (clouds == null) {
            return color;
        }
        // sanitize is applied to the settings before any field is read.
        clouds.sanitize();

        int alphaByte = (color >>> 24) & 0xFF;
        int red = (color >>> 16) & 0xFF;
        int green = (color >>> 8) & 0xFF;
        int blue = color & 0xFF;

        int distanceIndex = Mth.clamp(Math.round(clouds.renderDistanceScale * 7.0f), 0, 7);
        if (!clouds.storeModeCloud) {
            int hazeIndex = Mth.clamp(Math.round(clouds.horizonFogBlend / 1000.0f * 7.0f), 0, 7);
            alphaByte = 0x80
                    | (distanceIndex << 3)
                    | hazeIndex;
            return (alphaByte << 24) | (red << 16) | (green << 8) | blue;
        }

        Mth.clamp(Math.round(clouds.horizonFogBlend / 1000.0f * 15.0f), 0, 15);
        int opacityIndex = Mth.clamp(Math.round(clouds.storeModeCloudOpacity * 62.0f), 0, 62);
        alphaByte = 0xC0 | opacityIndex;
        red &= 0xFF;
        green &= 0xFF;
        blue &= 0xFF;
        return (alphaByte << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int ambientfog$forceVanillaColor(int color) {
        return AMBIENTFOG_VANILLA_ALPHA | (color & 0x00FFFFFF);
    }

    /**
     * Builds the target colour by layering steps in a fixed order, each lerp working on the
     * previous result: biome tint multiplied into the vanilla colour, fog tint mix and night
     * darkening, then the twilight, rain, thunder and night colours, and finally weather night
     * darkening and weather darkening. Each channel ends clamped to 0..1. Later layers win, so at
     * a night blend of 1 the night cloud colour replaces everything mixed before it, and only the
     * final darkening steps still apply.
     */
    private static float[] ambientfog$resolveTarget(CloudsSettings clouds, int cloudColor, float[] fogTint, long worldTime, int originalRgb,
                                                    float weatherDark, float rainBlend, float thunderBlend,
                                                    int rainCloudColor, int thunderCloudColor, float weatherNightDarkening,
                                                    float eveningViolet, int twilightCloudColor, int nightCloudColor) {
        float strength = Mth.clamp(clouds.tintStrength, 0.0f, 1.0f);
        float fogMix = Mth.clamp(clouds.fogColorMixStrength, 0.0f, 1.0f);
        float or = ((originalRgb >> 16) & 0xFF) / 255.0f;
        float og = ((originalRgb >> 8) & 0xFF) / 255.0f;
        float ob = (originalRgb & 0xFF) / 255.0f;
        float tr = ((cloudColor >> 16) & 0xFF) / 255.0f;
        float tg = ((cloudColor >> 8) & 0xFF) / 255.0f;
        float tb = (cloudColor & 0xFF) / 255.0f;
        float fr = fogTint[0];
        float fg = fogTint[1];
        float fb = fogTint[2];
        float nightBlend = ambientfog$getNightBlend(worldTime);

        // Example: white vanilla clouds with cloud colour 0x808080 (0.502 per channel) and
        // tintStrength 0.5 give lerp(0.5, 1, 0.502) = 0.751 per channel.
        float tintedR = or * tr;
        float tintedG = og * tg;
        float tintedB = ob * tb;
        float r = Mth.lerp(strength, or, tintedR);
        float g = Mth.lerp(strength, og, tintedG);
        float b = Mth.lerp(strength, ob, tintedB);
        r = Mth.lerp(fogMix, r, fr);
        g = Mth.lerp(fogMix, g, fg);
        b = Mth.lerp(fogMix, b, fb);

        // A nightDarkening of 0.4 at night blend 0.5 keeps 1 − 0.2 = 0.8 of each channel.
        float nightDark = Mth.clamp(clouds.nightDarkening, 0.0f, 1.0f) * nightBlend;
        float nightKeep = 1.0f - nightDark;
        r *= nightKeep;
        g *= nightKeep;
        b *= nightKeep;

        // Apply twilight cloud color blend over layered values during evening.
        if (eveningViolet > 0.0f) {
            float twilightR = ((twilightCloudColor >> 16) & 0xFF) / 255.0f;
            float twilightG = ((twilightCloudColor >> 8) & 0xFF) / 255.0f;
            float twilightB = (twilightCloudColor & 0xFF) / 255.0f;
            r = Mth.lerp(eveningViolet, r, twilightR);
            g = Mth.lerp(eveningViolet, g, twilightG);
            b = Mth.lerp(eveningViolet, b, twilightB);
        }

        if (rainBlend > 0.0f) {
            float weatherR = ((rainCloudColor >> 16) & 0xFF) / 255.0f;
            float weatherG = ((rainCloudColor >> 8) & 0xFF) / 255.0f;
            float weatherB = (rainCloudColor & 0xFF) / 255.0f;
            r = Mth.lerp(rainBlend, r, weatherR);
            g = Mth.lerp(rainBlend, g, weatherG);
            b = Mth.lerp(rainBlend, b, weatherB);
        }

        if (thunderBlend > 0.0f) {
            float weatherR = ((thunderCloudColor >> 16) & 0xFF) / 255.0f;
            float weatherG = ((thunderCloudColor >> 8) & 0xFF) / 255.0f;
            float weatherB = (thunderCloudColor & 0xFF) / 255.0f;
            r = Mth.lerp(thunderBlend, r, weatherR);
            g = Mth.lerp(thunderBlend, g, weatherG);
            b = Mth.lerp(thunderBlend, b, weatherB);
        }

        if (nightBlend > 0.0f) {
            float nightR = ((nightCloudColor >> 16) & 0xFF) / 255.0f;
            float nightG = ((nightCloudColor >> 8) & 0xFF) / 255.0f;
            float nightB = (nightCloudColor & 0xFF) / 255.0f;
            r = Mth.lerp(nightBlend, r, nightR);
            g = Mth.lerp(nightBlend, g, nightG);
            b = Mth.lerp(nightBlend, b, nightB);
        }

        // Weather night darkening applies only while rain or thunder is present, and it is scaled
        // by how far into the night it is.
        if (rainBlend > 0.0f || thunderBlend > 0.0f) {
            float weatherNightDark = nightBlend * weatherNightDarkening;
            if (weatherNightDark > 0.0f) {
                float keep = 1.0f - weatherNightDark;
                r *= keep;
                g *= keep;
                b *= keep;
            }
        }

        if (weatherDark > 0.0f) {
            float weatherKeep = 1.0f - weatherDark;
            r *= weatherKeep;
            g *= weatherKeep;
            b *= weatherKeep;
        }

        return new float[] {
                Mth.clamp(r, 0.0f, 1.0f),
                Mth.clamp(g, 0.0f, 1.0f),
                Mth.clamp(b, 0.0f, 1.0f)
        };
    }

    /**
     * Lerps the blended day and night fog colours by the night blend, then eases the stored tint
     * toward that target with the config colour tau, clamped to 0.05..2 s, or 2 s when there is no
     * config. The first call after a reset, and any instant-apply request for the biome, clouds or
     * weather, snaps to the target.
     */
    private static float[] ambientfog$getSmoothedFogTint(FogConfig cfg, String biomeId, int fogColor, int nightFogColor, long worldTime) {
        float fr = ((fogColor >> 16) & 0xFF) / 255.0f;
        float fg = ((fogColor >> 8) & 0xFF) / 255.0f;
        float fb = (fogColor & 0xFF) / 255.0f;
        float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0f;
        float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0f;
        float nfb = (nightFogColor & 0xFF) / 255.0f;
        float nightBlend = ambientfog$getNightBlend(worldTime);
        float targetR = Mth.lerp(nightBlend, fr, nfr);
        float targetG = Mth.lerp(nightBlend, fg, nfg);
        float targetB = Mth.lerp(nightBlend, fb, nfb);

        long now = System.nanoTime();
        if (!ambientfog$hasFogTintSmooth) {
            ambientfog$fogTintR = targetR;
            ambientfog$fogTintG = targetG;
            ambientfog$fogTintB = targetB;
            ambientfog$fogTintLastNanos = now;
            ambientfog$hasFogTintSmooth = true;
            return new float[] { targetR, targetG, targetB };
        }

        if (AtmosphericsClient.shouldInstantApplyFor(biomeId)
                || AtmosphericsClient.shouldInstantApplyFor("clouds")
                || AtmosphericsClient.shouldInstantApplyFor("weather")) {
            ambientfog$fogTintR = targetR;
            ambientfog$fogTintG = targetG;
            ambientfog$fogTintB = targetB;
            ambientfog$fogTintLastNanos = now;
            return new float[] { ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB };
        }

        // Elapsed time is capped at 0.5 s, so after a stall one step moves at most 1 − e^(−0.25) ≈
        // 22% of the way with a 2 s tau.
        float dt = Math.max(0.0f, Math.min(0.5f, (now - ambientfog$fogTintLastNanos) / 1_000_000_000.0f));
        ambientfog$fogTintLastNanos = now;
        float fogTintTau = (cfg == null) ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
        float alpha = ambientfog$expAlpha(dt, fogTintTau);
        ambientfog$fogTintR = Mth.lerp(alpha, ambientfog$fogTintR, targetR);
        ambientfog$fogTintG = Mth.lerp(alpha, ambientfog$fogTintG, targetG);
        ambientfog$fogTintB = Mth.lerp(alpha, ambientfog$fogTintB, targetB);
        return new float[] { ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB };
    }

    /**
     * Clears the fog tint smoothing so that switching back to store mode starts from a snap.
     */
    private static float[] ambientfog$getImmediateFogTint(int fogColor, int nightFogColor, long worldTime) {
        ambientfog$hasFogTintSmooth = false;
        float fr = ((fogColor >> 16) & 0xFF) / 255.0f;
        float fg = ((fogColor >> 8) & 0xFF) / 255.0f;
        float fb = (fogColor & 0xFF) / 255.0f;
        float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0f;
        float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0f;
        float nfb = (nightFogColor & 0xFF) / 255.0f;
        float nightBlend = ambientfog$getNightBlend(worldTime);
        return new float[] {
                Mth.lerp(nightBlend, fr, nfr),
                Mth.lerp(nightBlend, fg, nfg),
                Mth.lerp(nightBlend, fb, nfb)
        };
    }

    private static float ambientfog$getWeatherDarken(ClientLevel world) {
        return 0.0f;
    }

    /**
     * Each of the three weather getters resolves weather settings at the player position. Without
     * a level or player they return white, white and 0.
     */
    private static int ambientfog$getRainCloudColor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            return 0xFFFFFF;
        }
        WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                mc.level,
                new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );
        return settings.rainCloudColor & 0xFFFFFF;
    }

    private static int ambientfog$getThunderCloudColor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            return 0xFFFFFF;
        }
        WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                mc.level,
                new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );
        return settings.thunderCloudColor & 0xFFFFFF;
    }

    private static float ambientfog$getWeatherCloudNightDarkening() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            return 0.0f;
        }
        WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                mc.level,
                new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );
        return settings.cloudNightColorDarkening;
    }

    /**
     * Applies the same easing scheme as the fog tint to the final colour: a snap on first use or
     * on an instant-apply request, otherwise an exponential step toward the target.
     */
    private static float[] ambientfog$getSmoothedTarget(FogConfig cfg, String biomeId, float[] target) {
        long now = System.nanoTime();
        if (!ambientfog$hasSmooth) {
            ambientfog$r = target[0];
            ambientfog$g = target[1];
            ambientfog$b = target[2];
            ambientfog$lastNanos = now;
            ambientfog$hasSmooth = true;
            return target;
        }

        if (AtmosphericsClient.shouldInstantApplyFor(biomeId)
                || AtmosphericsClient.shouldInstantApplyFor("clouds")
                || AtmosphericsClient.shouldInstantApplyFor("weather")) {
            ambientfog$r = target[0];
            ambientfog$g = target[1];
            ambientfog$b = target[2];
            ambientfog$lastNanos = now;
            return new float[] { ambientfog$r, ambientfog$g, ambientfog$b };
        }

        // At 60 frames per second dt ≈ 0.0167 s, and with a 2 s tau alpha = 1 − e^(−0.0083) ≈
        // 0.0083, so each frame closes under 1% of the remaining gap.
        float dt = Math.max(0.0f, Math.min(0.5f, (now - ambientfog$lastNanos) / 1_000_000_000.0f));
        ambientfog$lastNanos = now;
        float colorTau = (cfg == null) ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
        float alpha = ambientfog$expAlpha(dt, colorTau);

        ambientfog$r = Mth.lerp(alpha, ambientfog$r, target[0]);
        ambientfog$g = Mth.lerp(alpha, ambientfog$g, target[1]);
        ambientfog$b = Mth.lerp(alpha, ambientfog$b, target[2]);
        return new float[] { ambientfog$r, ambientfog$g, ambientfog$b };
    }

    /**
     * Frame-rate independent factor: two steps of dt leave the same remaining gap as one step of
     * 2·dt. A non-positive tau snaps by returning 1.
     */
    private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0f) return 1.0f;
        return (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Night weight by day tick after DayCycleUtil conversion: 0 until 12000, a smoothstep rise to
     * 1 by 14000, 1 through 22000, a smoothstep fall to 0 by 24000, and 0 beyond that. Tick 13000
     * gives 0.5, and tick 12500 gives t = 0.25 and 0.0625 × 2.5 = 0.15625.
     */
    private static float ambientfog$getNightBlend(long worldTime) {
        long dayTime = DayCycleUtil.toConfigTicks(worldTime);
        if (dayTime < 12000L) return 0.0f;
        if (dayTime < 14000L) return ambientfog$smoothstep(12000.0f, 14000.0f, dayTime);
        if (dayTime <= 22000L) return 1.0f;
        if (dayTime <= 24000L) return 1.0f - ambientfog$smoothstep(22000.0f, 24000.0f, dayTime);
        return 0.0f;
    }

    /**
     * Strength of the twilight cloud colour, taken as the larger of the sunset and sunrise window
     * factors for the converted tick.
     */
    private static float ambientfog$getTwilightCloudTimeFactor(FogConfig cfg, long worldTime) {
        if (cfg == null) return 0.0f;
        worldTime = DayCycleUtil.toConfigTicks(worldTime);
        float sunset = DayCycleWindowUtil.factor(worldTime, cfg.twilightCloudSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(worldTime, cfg.twilightCloudSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * Works like the twilight factor, but reads the violet sunset and sunrise windows from the
     * config fetched here.
     */
    private static float ambientfog$getEveningVioletBlend(long worldTime) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 0.0f;
        worldTime = DayCycleUtil.toConfigTicks(worldTime);
        float sunset = DayCycleWindowUtil.factor(worldTime, cfg.violetSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(worldTime, cfg.violetSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * The window 14100..21900 lies inside the range where the night blend is 1, so prepare is
     * cancelled only while the colour is fully at night.
     */
    @Unique
    private static boolean ambientfog$isFullNight(long worldTime) {
        long dayTime = DayCycleUtil.toConfigTicks(worldTime);
        return dayTime >= 14100L && dayTime <= 21900L;
    }

    /**
     * The inverse of the night blend: 1 by day and 0 at full night, with the same smoothstep
     * edges.
     */
    @Unique
    private static float ambientfog$getNightCloudVisibility(long worldTime) {
        long dayTime = DayCycleUtil.toConfigTicks(worldTime);
        if (dayTime < 12000L) return 1.0f;
        if (dayTime < 14000L) return 1.0f - ambientfog$smoothstep(12000.0f, 14000.0f, dayTime);
        if (dayTime <= 22000L) return 0.0f;
        if (dayTime <= 24000L) return ambientfog$smoothstep(22000.0f, 24000.0f, dayTime);
        return 1.0f;
    }

    /**
     * Visibility on a 0..15 scale, or 15 when night clouds are rendered or there is no level. Tick
     * 13000 gives 0.5 × 15 = 7.5, which rounds to 8; the store-mode variant below uses 0..7 and
     * gives round(3.5) = 4.
     */
    @Unique
    private static int ambientfog$getCloudVisibilityIndex(CloudsSettings clouds) {
        if (clouds == null || clouds.renderNightClouds) {
            return 15;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return 15;
        }
        return Mth.clamp(Math.round(ambientfog$getNightCloudVisibility(mc.level.getOverworldClockTime()) * 15.0f), 0, 15);
    }

    @Unique
    private static int ambientfog$getStoreCloudVisibilityIndex(CloudsSettings clouds) {
        if (clouds == null || clouds.renderNightClouds) {
            return 7;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return 7;
        }
        return Mth.clamp(Math.round(ambientfog$getNightCloudVisibility(mc.level.getOverworldClockTime()) * 7.0f), 0, 7);
    }

    /**
     * Equal or reversed edges turn it into a hard step at edge0.
     */
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) return x < edge0 ? 0.0f : 1.0f;
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Returns the current layer's settings only when they are enabled and storeModeCloud is set,
     * otherwise null. The store-mode hooks use null to leave prepare's arguments alone.
     */
    @Unique
    private static CloudsSettings ambientfog$getActiveStoryCloudSettings() {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds == null || !clouds.storeModeCloud) {
            return null;
        }
        return clouds;
    }

    /**
     * Picks the settings for the layer being prepared: the config's clouds for layer 0, or a
     * freshly built second layer for layer 1. Disabled settings, a missing config or a missing
     * second layer yield null, which callers treat as a signal to keep vanilla behaviour.
     */
    @Unique
    private static CloudsSettings ambientfog$getEnabledCloudSettings() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.clouds == null) {
            return null;
        }
        CloudsSettings clouds = ambientfog$storyLayerIndex == 1
                ? ambientfog$buildSecondStoryCloudLayer(cfg.clouds)
                : cfg.clouds;
        if (clouds == null) {
            return null;
        }
        clouds.sanitize();
        return clouds.enabled ? clouds : null;
    }

    /**
     * Copies the shared fields and maps each second-layer field onto the matching store-mode
     * field, so the same helpers serve both layers. A new object is built on every call.
     */
    @Unique
    private static CloudsSettings ambientfog$buildSecondStoryCloudLayer(CloudsSettings source) {
        if (source == null || !source.enabled || !source.storeModeCloud || !source.secondStoreModeCloud) {
            return null;
        }

        CloudsSettings layer = new CloudsSettings();
        layer.enabled = source.enabled;
        layer.renderNightClouds = source.renderNightClouds;
        layer.vanillaShading = source.vanillaShading;
        layer.storeModeCloud = true;
        layer.storeModeCloudHeight = source.secondStoreModeCloudHeight;
        layer.storeModeCloudLayerHeight = source.secondStoreModeCloudLayerHeight + 0.75f;
        layer.storeModeCloudOpacity = source.secondStoreModeCloudOpacity;
        layer.storeModeCloudSpeed = source.secondStoreModeCloudSpeed;
        layer.storeModeCloudWidth = source.secondStoreModeCloudWidth;
        layer.storeModeCloudLength = source.secondStoreModeCloudLength;
        layer.storeModeCloudFade = source.secondStoreModeCloudFade;
        layer.storeModeCloudTopFade = source.secondStoreModeCloudTopFade;
        layer.renderDistanceScale = source.renderDistanceScale;
        layer.tintStrength = source.tintStrength;
        layer.celestialGlowStrength = source.celestialGlowStrength;
        layer.fogColorMixStrength = source.fogColorMixStrength;
        layer.nightDarkening = source.nightDarkening;
        layer.horizonFogBlend = source.horizonFogBlend;
        layer.autoHorizonFogBlend = source.autoHorizonFogBlend;
        layer.sanitize();
        return layer;
    }

    /**
     * Game time plus the captured tickProgress, or 0 when there is no level.
     */
    @Unique
    private static double ambientfog$getStoryCloudTime() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return 0.0d;
        }
        return (double)mc.level.getGameTime() + ambientfog$storyTickProgress;
    }

    @Unique
    private static void ambientfog$resetStoryCloudCellSmoothing() {
        ambientfog$storySmoothCellX = -1.0f;
        ambientfog$storySmoothCellZ = -1.0f;
        ambientfog$storyCellLastNanos = 0L;
    }

    /**
     * The target size is 12 blocks times width and length. A new preset-blend generation restarts
     * the size at 36 × 36 and eases from there, and an unset state snaps to the target. Otherwise
     * it eases with a fixed 0.18 s tau and dt capped at 0.25 s; at dt 0.016, alpha ≈ 0.085, so 36
     * easing toward 12 moves to about 33.96.
     */
    @Unique
    private static float[] ambientfog$getSmoothedStoryCellSize(CloudsSettings clouds) {
        float targetX = 12.0f * clouds.storeModeCloudWidth;
        float targetZ = 12.0f * clouds.storeModeCloudLength;
        long now = System.nanoTime();
        long presetGen = AtmosphericsClient.getPresetBlendGeneration();
        if (presetGen != ambientfog$storyPresetBlendGeneration) {
            // The timestamp is set during this reset, so the unset branch is skipped and the cell
            // eases from 36 instead of jumping.
            ambientfog$storySmoothCellX = 36.0f;
            ambientfog$storySmoothCellZ = 36.0f;
            ambientfog$storyCellLastNanos = now;
            ambientfog$storyPresetBlendGeneration = presetGen;
        }
        if (ambientfog$storySmoothCellX < 0.0f || ambientfog$storySmoothCellZ < 0.0f || ambientfog$storyCellLastNanos == 0L) {
            ambientfog$storySmoothCellX = targetX;
            ambientfog$storySmoothCellZ = targetZ;
            ambientfog$storyCellLastNanos = now;
            return new float[] { ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ };
        }

        float dt = Math.max(0.0f, Math.min(0.25f, (now - ambientfog$storyCellLastNanos) / 1_000_000_000.0f));
        ambientfog$storyCellLastNanos = now;
        float alpha = ambientfog$expAlpha(dt, 0.18f);
        ambientfog$storySmoothCellX = Mth.lerp(alpha, ambientfog$storySmoothCellX, targetX);
        ambientfog$storySmoothCellZ = Mth.lerp(alpha, ambientfog$storySmoothCellZ, targetZ);
        return new float[] { ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ };
    }

    /**
     * Adds packed bits to y as a fraction, dividing by 2^20; the packed value is below 2^20 in
     * both layouts, so it adds less than one block. Non-store layout: visibility 0..15 in bits
     * 0-3, vanilla shading in bit 4 and haze 0..63 in bits 5-10. Store-mode layout: distance in
     * bits 0-2, haze 3-6, height 7-10, visibility 11-13, fade 14-16 and top fade 17-19.
     */
    @Unique
    private static float ambientfog$encodeCloudCellY(float baseY, CloudsSettings clouds) {
        int visibilityIndex = ambientfog$getCloudVisibilityIndex(clouds);
        if (!clouds.storeModeCloud) {
            int hazeIndex = Mth.clamp(Math.round(ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0f * 63.0f), 0, 63);
            int packed = visibilityIndex
                    | (clouds.vanillaShading ? (1 << 4) : 0)
                    | (hazeIndex << 5);
            return baseY + packed / (float) (1 << 20);
        }

        int distanceIndex = Mth.clamp(Math.round(clouds.renderDistanceScale * 7.0f), 0, 7);
        int hazeIndex = Mth.clamp(Math.round(ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0f * 15.0f), 0, 15);
        // Height maps in half steps from 0.5: a height of 2.0 gives (2.0 − 0.5) / 0.5 = 3.
        int heightIndex = Mth.clamp(Math.round((clouds.storeModeCloudHeight - 0.5f) / 0.5f), 0, 15);
        int storeVisibilityIndex = ambientfog$getStoreCloudVisibilityIndex(clouds);
        // Fade values are clamped to 0..0.95 and spread over 0..7; a fade of 0.38 gives 0.4 × 7 =
        // 2.8, which rounds to 3.
        int fadeIndex = Mth.clamp(Math.round(Mth.clamp(clouds.storeModeCloudFade, 0.0f, 0.95f) / 0.95f * 7.0f), 0, 7);
        int topFadeIndex = Mth.clamp(Math.round(Mth.clamp(clouds.storeModeCloudTopFade, 0.0f, 0.95f) / 0.95f * 7.0f), 0, 7);
        int packed = distanceIndex
                | (hazeIndex << 3)
                | (heightIndex << 7)
                | (storeVisibilityIndex << 11)
                | (fadeIndex << 14)
                | (topFadeIndex << 17);
        return baseY + packed / (float) (1 << 20);
    }

    /**
     * Without auto mode, the configured horizonFogBlend is used (420 for null settings) and the
     * auto easing is reset. In auto mode the target is 1000 minus the endDistance of the player's
     * biome, clamped to 0..1000, with the plains entry used when the biome has none; an
     * endDistance of 300 gives 700. The value eases with a fixed 0.9 s tau and snaps on first use
     * or on an instant-apply request for the biome or clouds.
     */
    @Unique
    private static float ambientfog$getResolvedHorizonFogBlend(CloudsSettings clouds) {
        if (clouds == null || !clouds.autoHorizonFogBlend) {
            ambientfog$hasAutoHazeSmooth = false;
            return clouds == null ? 420.0f : clouds.horizonFogBlend;
        }

        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft mc = Minecraft.getInstance();
        if (cfg == null || cfg.biomes == null || mc == null || mc.level == null || mc.player == null) {
            return clouds.horizonFogBlend;
        }

        BlockPos playerPos = BlockPos.containing(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        String biomeId = BiomeBlendUtil.getBiomeId(mc.level, playerPos);
        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (settings == null) {
            settings = cfg.biomes.get("minecraft:plains");
        }
        if (settings == null) {
            return clouds.horizonFogBlend;
        }
        settings.sanitize();

        float target = Mth.clamp(1000.0f - settings.endDistance, 0.0f, 1000.0f);
        long now = System.nanoTime();
        if (!ambientfog$hasAutoHazeSmooth) {
            ambientfog$autoHazeBlend = target;
            ambientfog$autoHazeLastNanos = now;
            ambientfog$hasAutoHazeSmooth = true;
            return ambientfog$autoHazeBlend;
        }
        if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("clouds")) {
            ambientfog$autoHazeBlend = target;
            ambientfog$autoHazeLastNanos = now;
            return ambientfog$autoHazeBlend;
        }

        float dt = Math.max(0.0f, Math.min(0.5f, (now - ambientfog$autoHazeLastNanos) / 1_000_000_000.0f));
        ambientfog$autoHazeLastNanos = now;
        float alpha = ambientfog$expAlpha(dt, 0.9f);
        ambientfog$autoHazeBlend = Mth.lerp(alpha, ambientfog$autoHazeBlend, target);
        return ambientfog$autoHazeBlend;
    }

    /**
     * Cancels prepare during full night when night clouds are off, and clears both layers' colour
     * smoothing so colours snap once clouds return. The TAIL hook below does not run for a
     * cancelled call, so no second layer is prepared.
     */
    @Inject(
            method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ambientfog$cancelNightCloudRender(int color, CloudStatus cloudRenderMode, float cloudHeight,
                                                    int cloudDistance, Vec3 cameraPos, long ticks, float tickProgress,
                                                    CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.clouds == null || cfg.clouds.renderNightClouds) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;
        if (ambientfog$isFullNight(mc.level.getOverworldClockTime())) {
            ambientfog$hasSmooth = false;
            ambientfog$secondHasSmooth = false;
            ci.cancel();
        }
    }

    /**
     * At the end of the primary prepare, prepares the secondary renderer as the second layer. It
     * runs for layer 0 only: the nested prepare reaches this hook again with the layer index at 1
     * and returns after clearing the prepared flag, which is why that flag is set only after the
     * nested call returns.
     */
    @Inject(
            method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderSecondStoryLayer(int color, CloudStatus cloudRenderMode, float cloudHeight,
                                                   int cloudDistance, Vec3 cameraPos, long ticks, float tickProgress,
                                                   CallbackInfo ci) {
        ambientfog$secondPreparedThisFrame = false;
        if (ambientfog$storyLayerIndex != 0) {
            return;
        }
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds == null || !clouds.storeModeCloud || !clouds.secondStoreModeCloud) {
            return;
        }

        // Without a primary texture there is nothing for the second layer to draw from, so it is
        // skipped.
        CloudRendererAccessor primaryAccessor = (CloudRendererAccessor)(Object)this;
        CloudRendererAccessor secondaryAccessor = (CloudRendererAccessor)(Object)ambientfog$secondaryRenderer;
        CloudRenderer.TextureData primaryTexture = primaryAccessor.ambientfog$getTexture();
        if (primaryTexture == null) {
            return;
        }

        // The secondary renderer draws from the primary renderer's texture rather than building
        // its own. A new texture rebuilds its mesh.
        boolean textureChanged = secondaryAccessor.ambientfog$getTexture() != primaryTexture;
        secondaryAccessor.ambientfog$setTexture(primaryTexture);
        Vec3 secondaryCameraPos = ambientfog$storyCameraPos == null ? cameraPos : ambientfog$storyCameraPos;
        // A rebuild flagged on the primary also rebuilds the secondary mesh, which keeps both
        // layers in step with the shared texture.
        if (textureChanged || primaryAccessor.ambientfog$getNeedsRebuild()) {
            ambientfog$secondaryRenderer.markForRebuild();
        }

        // The shared static smoothing fields are saved for the primary and loaded with the second
        // layer's copies, and the layer index is set to 1. The nested prepare's hooks then ease
        // the second layer's values without disturbing the primary's.
        boolean primaryHasSmooth = ambientfog$hasSmooth;
        float primaryR = ambientfog$r;
        float primaryG = ambientfog$g;
        float primaryB = ambientfog$b;
        long primaryLastNanos = ambientfog$lastNanos;
        boolean primaryHasFogTintSmooth = ambientfog$hasFogTintSmooth;
        float primaryFogTintR = ambientfog$fogTintR;
        float primaryFogTintG = ambientfog$fogTintG;
        float primaryFogTintB = ambientfog$fogTintB;
        long primaryFogTintLastNanos = ambientfog$fogTintLastNanos;
        boolean primaryHasAutoHazeSmooth = ambientfog$hasAutoHazeSmooth;
        float primaryAutoHazeBlend = ambientfog$autoHazeBlend;
        long primaryAutoHazeLastNanos = ambientfog$autoHazeLastNanos;
        float primaryStorySmoothCellX = ambientfog$storySmoothCellX;
        float primaryStorySmoothCellZ = ambientfog$storySmoothCellZ;
        long primaryStoryCellLastNanos = ambientfog$storyCellLastNanos;
        long primaryStoryPresetBlendGeneration = ambientfog$storyPresetBlendGeneration;

        ambientfog$hasSmooth = ambientfog$secondHasSmooth;
        ambientfog$r = ambientfog$secondR;
        ambientfog$g = ambientfog$secondG;
        ambientfog$b = ambientfog$secondB;
        ambientfog$lastNanos = ambientfog$secondLastNanos;
        ambientfog$hasFogTintSmooth = ambientfog$secondHasFogTintSmooth;
        ambientfog$fogTintR = ambientfog$secondFogTintR;
        ambientfog$fogTintG = ambientfog$secondFogTintG;
        ambientfog$fogTintB = ambientfog$secondFogTintB;
        ambientfog$fogTintLastNanos = ambientfog$secondFogTintLastNanos;
        ambientfog$hasAutoHazeSmooth = ambientfog$secondHasAutoHazeSmooth;
        ambientfog$autoHazeBlend = ambientfog$secondAutoHazeBlend;
        ambientfog$autoHazeLastNanos = ambientfog$secondAutoHazeLastNanos;
        ambientfog$storySmoothCellX = ambientfog$secondStorySmoothCellX;
        ambientfog$storySmoothCellZ = ambientfog$secondStorySmoothCellZ;
        ambientfog$storyCellLastNanos = ambientfog$secondStoryCellLastNanos;
        ambientfog$storyPresetBlendGeneration = ambientfog$secondStoryPresetBlendGeneration;
        ambientfog$storyLayerIndex = 1;
        // The finally block stores what the nested prepare left into the second-layer copies, then
        // restores the primary's values and the layer index even if prepare throws. A failure
        // therefore cannot leave the primary running with second-layer state.
        try {
            ambientfog$secondaryRenderer.prepare(color, cloudRenderMode, cloudHeight, cloudDistance, secondaryCameraPos, ticks, tickProgress);
        } finally {
            ambientfog$secondHasSmooth = ambientfog$hasSmooth;
            ambientfog$secondR = ambientfog$r;
            ambientfog$secondG = ambientfog$g;
            ambientfog$secondB = ambientfog$b;
            ambientfog$secondLastNanos = ambientfog$lastNanos;
            ambientfog$secondHasFogTintSmooth = ambientfog$hasFogTintSmooth;
            ambientfog$secondFogTintR = ambientfog$fogTintR;
            ambientfog$secondFogTintG = ambientfog$fogTintG;
            ambientfog$secondFogTintB = ambientfog$fogTintB;
            ambientfog$secondFogTintLastNanos = ambientfog$fogTintLastNanos;
            ambientfog$secondHasAutoHazeSmooth = ambientfog$hasAutoHazeSmooth;
            ambientfog$secondAutoHazeBlend = ambientfog$autoHazeBlend;
            ambientfog$secondAutoHazeLastNanos = ambientfog$autoHazeLastNanos;
            ambientfog$secondStorySmoothCellX = ambientfog$storySmoothCellX;
            ambientfog$secondStorySmoothCellZ = ambientfog$storySmoothCellZ;
            ambientfog$secondStoryCellLastNanos = ambientfog$storyCellLastNanos;
            ambientfog$secondStoryPresetBlendGeneration = ambientfog$storyPresetBlendGeneration;
            ambientfog$storyLayerIndex = 0;

            ambientfog$hasSmooth = primaryHasSmooth;
            ambientfog$r = primaryR;
            ambientfog$g = primaryG;
            ambientfog$b = primaryB;
            ambientfog$lastNanos = primaryLastNanos;
            ambientfog$hasFogTintSmooth = primaryHasFogTintSmooth;
            ambientfog$fogTintR = primaryFogTintR;
            ambientfog$fogTintG = primaryFogTintG;
            ambientfog$fogTintB = primaryFogTintB;
            ambientfog$fogTintLastNanos = primaryFogTintLastNanos;
            ambientfog$hasAutoHazeSmooth = primaryHasAutoHazeSmooth;
            ambientfog$autoHazeBlend = primaryAutoHazeBlend;
            ambientfog$autoHazeLastNanos = primaryAutoHazeLastNanos;
            ambientfog$storySmoothCellX = primaryStorySmoothCellX;
            ambientfog$storySmoothCellZ = primaryStorySmoothCellZ;
            ambientfog$storyCellLastNanos = primaryStoryCellLastNanos;
            ambientfog$storyPresetBlendGeneration = primaryStoryPresetBlendGeneration;
        }
        ambientfog$secondPreparedThisFrame = true;
        ambientfog$secondPendingEndFrame = true;
    }

    /**
     * Draws the secondary mesh after the primary's render. The flag is cleared before the nested
     * render call, so that call's own run of this hook returns immediately.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/CloudStatus;Lcom/mojang/renderpearl/api/commands/RenderPass;)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderSecondStoryLayerMesh(CloudStatus cloudStatus, RenderPass renderPass, CallbackInfo ci) {
        if (!ambientfog$secondPreparedThisFrame) {
            return;
        }
        ambientfog$secondPreparedThisFrame = false;
        ambientfog$secondaryRenderer.render(cloudStatus, renderPass);
    }

    /**
     * Forwards OIT rendering to the secondary renderer, and the identity check stops the nested
     * call from recursing. This hook does not clear the prepared flag.
     */
    @Inject(
            method = "renderOit(Lnet/minecraft/client/CloudStatus;Lnet/minecraft/client/renderer/oit/OitStage;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lnet/minecraft/client/renderer/oit/OitRenderPassProvider$Parameters;)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderSecondStoryLayerOit(CloudStatus cloudStatus, OitStage stage,
                                                      GpuTextureView textureView,
                                                      OitRenderPassProvider.Parameters params,
                                                      CallbackInfo ci) {
        if (!ambientfog$secondPreparedThisFrame || (Object)this == (Object)ambientfog$secondaryRenderer) {
            return;
        }
        ambientfog$secondaryRenderer.renderOit(cloudStatus, stage, textureView, params);
    }

    /**
     * Calls endFrame on the secondary once for each primary endFrame that follows a second-layer
     * prepare. The secondary's own run of this hook returns at once.
     */
    @Inject(
            method = "endFrame",
            at = @At("TAIL")
    )
    private void ambientfog$endFrameSecondary(CallbackInfo ci) {
        if ((Object)this == (Object)ambientfog$secondaryRenderer) {
            return;
        }
        if (ambientfog$secondPendingEndFrame) {
            ambientfog$secondPendingEndFrame = false;
            ambientfog$secondaryRenderer.endFrame();
        }
    }

    /**
     * Closing the primary also closes the static secondary renderer. The identity check and the
     * guard flag keep the nested close from looping.
     */
    @Inject(
            method = "close",
            at = @At("TAIL")
    )
    private void ambientfog$closeSecondaryRenderer(CallbackInfo ci) {
        if ((Object)this == (Object)ambientfog$secondaryRenderer || ambientfog$closingSecondaryRenderer) {
            return;
        }
        ambientfog$closingSecondaryRenderer = true;
        try {
            ambientfog$secondaryRenderer.close();
        } finally {
            ambientfog$closingSecondaryRenderer = false;
        }
    }
}
