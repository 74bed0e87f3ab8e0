/*
 * Mixin into class_9955 that rewrites the arguments of its method_62168 call and adds a second
 * draw after it. Before the body runs, it recolours the int colour from blended biome, fog,
 * twilight, weather and night colours, and packs cloud options into that colour's alpha byte and
 * into the Y value passed to the second putVec3 call. In store mode it also raises the float
 * height, shifts the camera X by a time-based drift, and scales the cell size and offset. All
 * smoothing state lives in static fields, so every instance shares it. After the primary call
 * ends, renderSecondStoryLayer swaps in the second layer's saved state, sets storyLayerIndex to 1
 * so the settings getters return the derived second-layer settings, draws with one static
 * secondary instance, and then restores the primary state.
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
import com.briletro.atmospherics.util.DayCycleWindowUtil;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4063;
import net.minecraft.class_638;
import net.minecraft.class_9955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_9955.class)
public abstract class CloudRendererMixin {
    private static final int AMBIENTFOG_VANILLA_ALPHA = 0xFF000000;
    /**
     * Primary layer's colour state, read and stepped by getSmoothedTarget. While hasSmooth is
     * false, the next call seeds r, g and b from the target instead of easing toward it. Several
     * paths clear the flag, so the colour snaps after clouds reappear or after a fallback to the
     * unmodified colour.
     */
    private static boolean ambientfog$hasSmooth = false;
    private static float ambientfog$r;
    private static float ambientfog$g;
    private static float ambientfog$b;
    private static long ambientfog$lastNanos;
    /**
     * Fog tint state for getSmoothedFogTint. getImmediateFogTint clears the flag, so switching
     * back into store mode starts from the current target.
     */
    private static boolean ambientfog$hasFogTintSmooth = false;
    private static float ambientfog$fogTintR;
    private static float ambientfog$fogTintG;
    private static float ambientfog$fogTintB;
    private static long ambientfog$fogTintLastNanos;
    /**
     * Auto horizon haze state for getResolvedHorizonFogBlend. It holds the current value on the
     * 0..1000 scale and the System.nanoTime of its last step.
     */
    private static boolean ambientfog$hasAutoHazeSmooth = false;
    private static float ambientfog$autoHazeBlend;
    private static long ambientfog$autoHazeLastNanos;
    /**
     * Last tickProgress argument seen by captureStoryTickProgress. Both the drift time and the X
     * compensation in modifyStoryCloudCameraPos read it.
     */
    @Unique
    private static float ambientfog$storyTickProgress = 0.0F;
    /**
     * Current store-mode cell width and length in blocks. A value below zero marks the state as
     * unseeded, so the next getSmoothedStoryCellSize call snaps to the target.
     */
    @Unique
    private static float ambientfog$storySmoothCellX = -1.0F;
    @Unique
    private static float ambientfog$storySmoothCellZ = -1.0F;
    /**
     * Zero also marks the cell state unseeded; otherwise it holds the System.nanoTime of the last
     * step.
     */
    @Unique
    private static long ambientfog$storyCellLastNanos = 0L;
    /**
     * Preset generation the cell state was last seeded for, starting at Long.MIN_VALUE. When
     * getPresetBlendGeneration reports a different value, the cell size restarts from 36.
     */
    @Unique
    private static long ambientfog$storyPresetBlendGeneration = Long.MIN_VALUE;
    /**
     * 0 while the primary instance renders, and 1 only inside the secondary call made by
     * renderSecondStoryLayer. getEnabledCloudSettings, modifyStoryCloudTicks and
     * renderSecondStoryLayer branch on it.
     */
    @Unique
    private static int ambientfog$storyLayerIndex = 0;
    /**
     * Saved second-layer copies of the smoothing fields above. Only renderSecondStoryLayer reads
     * and writes them, swapping them into and out of the shared fields.
     */
    @Unique
    private static boolean ambientfog$secondHasSmooth = false;
    @Unique
    private static float ambientfog$secondR;
    @Unique
    private static float ambientfog$secondG;
    @Unique
    private static float ambientfog$secondB;
    @Unique
    private static long ambientfog$secondLastNanos;
    @Unique
    private static boolean ambientfog$secondHasFogTintSmooth = false;
    @Unique
    private static float ambientfog$secondFogTintR;
    @Unique
    private static float ambientfog$secondFogTintG;
    @Unique
    private static float ambientfog$secondFogTintB;
    @Unique
    private static long ambientfog$secondFogTintLastNanos;
    @Unique
    private static boolean ambientfog$secondHasAutoHazeSmooth = false;
    @Unique
    private static float ambientfog$secondAutoHazeBlend;
    @Unique
    private static long ambientfog$secondAutoHazeLastNanos;
    @Unique
    private static float ambientfog$secondStorySmoothCellX = -1.0F;
    @Unique
    private static float ambientfog$secondStorySmoothCellZ = -1.0F;
    @Unique
    private static long ambientfog$secondStoryCellLastNanos = 0L;
    @Unique
    private static long ambientfog$secondStoryPresetBlendGeneration = Long.MIN_VALUE;
    /**
     * Camera position argument last seen at the head of method_62168. The secondary draw uses it
     * in place of the argument handed to the TAIL hook.
     */
    @Unique
    private static class_243 ambientfog$storyCameraPos = null;
    /**
     * One secondary instance shared by all instances of class_9955, created when this class is
     * initialised. It draws the second store-mode layer from the primary's cell data.
     */
    @Unique
    private static final class_9955 ambientfog$secondaryRenderer = new class_9955();
    /**
     * Set while the secondary is being closed, so any close reached meanwhile returns at once.
     */
    @Unique
    private static boolean ambientfog$closingSecondaryRenderer = false;

    /**
     * Replaces the first int argument, the colour, before the body runs. It samples weighted biome
     * data around the player, blends cloud and fog colours from the samples, runs them through
     * resolveTarget and getSmoothedTarget, and repacks the result to RGB bytes.
     * encodeShaderMetadata then overwrites the alpha byte. Every fallback returns the input colour
     * with alpha forced to 0xFF, and most also clear the colour and fog-tint seeds so the next
     * real result starts fresh.
     */
    @ModifyVariable(
        method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private int ambientfog$modifyCloudColor(int originalColor) {
        // With vulkanmod loaded, no recolouring or metadata is applied; the colour only has its
        // alpha forced opaque.
        if (FabricLoader.getInstance().isModLoaded("vulkanmod")) {
            return ambientfog$forceVanillaColor(originalColor);
        }
        FogConfig cfg = AtmosphericsClient.getConfig();
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        // getEnabledCloudSettings already returns null for missing or disabled cloud settings, so
        // disabled clouds take this path too.
        if (cfg == null || clouds == null || cfg.biomes == null) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1687 != null && mc.field_1724 != null) {
            // Biome at the player's block position. A biome without a registry key counts as
            // minecraft:plains, and this ID decides whether instant-apply skips smoothing.
            String biomeId = mc.field_1687.method_23753(class_2338.method_49637(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321()))
                .method_40230()
                .map(key -> key.method_29177().toString())
                .orElse("minecraft:plains");
            List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, mc.field_1687, new class_243(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321()));
            // No weighted samples means no biome data to blend, so the input colour is kept.
            if (samples.isEmpty()) {
                ambientfog$hasSmooth = false;
                ambientfog$hasFogTintSmooth = false;
                return ambientfog$forceVanillaColor(originalColor);
            }
            int origRgb = originalColor & 0xFFFFFF;
            // Alpha is split off here, but encodeShaderMetadata later rebuilds the whole alpha
            // byte from the settings.
            int alpha = originalColor & -16777216;
            float weatherDark = ambientfog$getWeatherDarken(mc.field_1687);
            // Rain and thunder strengths are requested with argument 1.0 and bounded to 0..1
            // before they serve as blend weights.
            float rain = class_3532.method_15363(mc.field_1687.method_8430(1.0F), 0.0F, 1.0F);
            float thunder = class_3532.method_15363(mc.field_1687.method_8478(1.0F), 0.0F, 1.0F);
            int rainCloudColor = ambientfog$getRainCloudColor();
            int thunderCloudColor = ambientfog$getThunderCloudColor();
            float weatherNightDarkening = ambientfog$getWeatherCloudNightDarkening();
            int blendedCloudColor = BiomeBlendUtil.blendRgb(samples, (s) -> s.cloudColor, 16777215);
            // With globalNightColors set, one configured night colour replaces the per-biome
            // blend.
            int blendedNightCloudColor = cfg.globalNightColors ? cfg.nightCloudColor & 0xFFFFFF : BiomeBlendUtil.blendRgb(samples, (s) -> s.nightCloudColor, 526361);
            int blendedFogColor = BiomeBlendUtil.blendRgb(samples, (s) -> s.fogColor, 9881850);
            int blendedNightFogColor = BiomeBlendUtil.blendRgb(samples, (s) -> s.nightFogColor, 3820902);
            // Store mode eases the fog tint over time. The other mode computes the tint fresh each
            // frame and clears the fog-tint seed.
            float[] smoothedFogTint = clouds.storeModeCloud
                ? ambientfog$getSmoothedFogTint(cfg, biomeId, blendedFogColor, blendedNightFogColor, mc.field_1687.method_8532())
                : ambientfog$getImmediateFogTint(blendedFogColor, blendedNightFogColor, mc.field_1687.method_8532());
            // The twilight time factor is passed as the eveningViolet weight, together with the
            // configured twilight colour.
            float[] target = ambientfog$resolveTarget(clouds, blendedCloudColor, smoothedFogTint, mc.field_1687.method_8532(), origRgb, weatherDark, rain, thunder, rainCloudColor, thunderCloudColor, weatherNightDarkening, ambientfog$getTwilightCloudTimeFactor(cfg, mc.field_1687.method_8532()), cfg.twilightCloudColor, blendedNightCloudColor);
            float[] smooth = ambientfog$getSmoothedTarget(cfg, biomeId, target);
            // Channels return to 0..255 with rounding; for example, 0.5 becomes round(127.5) =
            // 128.
            int r = class_3532.method_15340(Math.round(smooth[0] * 255.0F), 0, 255);
            int g = class_3532.method_15340(Math.round(smooth[1] * 255.0F), 0, 255);
            int b = class_3532.method_15340(Math.round(smooth[2] * 255.0F), 0, 255);
            int packed = alpha | r << 16 | g << 8 | b;
            return ambientfog$encodeShaderMetadata(packed, clouds);
        } else {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }
    }

    /**
     * Records tickProgress and cameraPos at the head of each call, for later hooks and for the
     * secondary draw started from the TAIL hook. It changes no argument.
     */
    @Inject(
            method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
            at = @At("HEAD")
    )
    private void ambientfog$captureStoryTickProgress(int color, class_4063 cloudRenderMode, float cloudHeight, class_243 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
        ambientfog$storyTickProgress = tickProgress;
        ambientfog$storyCameraPos = cameraPos;
    }

    /**
     * In store mode only, raises the float argument, the cloud height, by the configured layer
     * height. For the second layer, that value carries an extra 0.75 from
     * buildSecondStoryCloudLayer.
     */
    @ModifyVariable(
            method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private float ambientfog$modifyStoryCloudHeight(float original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        return clouds == null ? original : original + clouds.storeModeCloudLayerHeight;
    }

    /**
     * In store mode, shifts the camera X by time × 0.03 × speed minus tickProgress × 0.03.
     * Example: 1000 ticks, tickProgress 0.5 and speed 2 give a distance of 1000.5 × 0.06 = 60.03
     * and a compensation of 0.015, so X grows by 60.015. Outside store mode, or with a null
     * position, the cell state is reset so it snaps when store mode returns.
     */
    @ModifyVariable(
            method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private class_243 ambientfog$modifyStoryCloudCameraPos(class_243 original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (original == null || clouds == null) {
            ambientfog$resetStoryCloudCellSmoothing();
            return original;
        }

        double time = ambientfog$getStoryCloudTime();
        double distance = time * 0.03 * clouds.storeModeCloudSpeed;
        double vanillaXCompensation = (double) ambientfog$storyTickProgress * 0.03;
        return new class_243(original.field_1352 + (distance - vanillaXCompensation), original.field_1351, original.field_1350);
    }

    /**
     * In store mode, the long ticks argument becomes 0 for the primary layer and stays as given
     * for the second layer (storyLayerIndex 1). Outside store mode it is unchanged.
     */
    @ModifyVariable(
            method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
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
     * Edits the arguments of the second putVec3 call in the body. In store mode, X and Z are
     * replaced by the current cell width and length. In any enabled mode, Y gains the packed
     * option bits from encodeCloudCellY as a small fraction.
     */
    @ModifyArgs(
            method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;",
                    ordinal = 1
            )
    )
    private void ambientfog$modifyStoryCloudCellSize(Args args) {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds == null) {
            return;
        }
        if (clouds.storeModeCloud) {
            float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
            args.set(0, smoothedCell[0]);
            args.set(2, smoothedCell[1]);
        }
        // args.get returns the boxed argument, so the Float cast must match the float parameter of
        // putVec3.
        args.set(1, ambientfog$encodeCloudCellY((Float) args.get(1), clouds));
    }

    /**
     * Edits the first putVec3 call, scaling its X and Z by cell size over 12, which is the size
     * when width and length are 1. Example: width 2 gives a 24-block cell, so X is multiplied by
     * 2.
     */
    @ModifyArgs(
            method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;",
                    ordinal = 0
            )
    )
    private void ambientfog$modifyStoryCloudOffset(Args args) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (clouds == null) {
            return;
        }

        // Each call advances the shared cell state, so this hook and the cell-size hook each take
        // their own step with their own dt.
        float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
        float scaleX = smoothedCell[0] / 12.0F;
        float scaleZ = smoothedCell[1] / 12.0F;
        args.set(0, (Float) args.get(0) * scaleX);
        args.set(2, (Float) args.get(2) * scaleZ);
    }

    /**
     * Keeps the RGB bytes and replaces the alpha byte with packed settings. Outside store mode,
     * the top bits are 10, followed by a 3-bit distance index and a 3-bit haze index: scale 0.5
     * gives round(3.5) = 4, haze 420 gives round(2.94) = 3, so alpha = 128 | 32 | 3 = 163. In
     * store mode, the top bits are 11 with a 6-bit opacity index of at most 62, so the byte tops
     * out at 254. Neither mode yields 255, the value forceVanillaColor writes.
     */
    private static int ambientfog$encodeShaderMetadata(int color, CloudsSettings clouds) {
        if (clouds == null) {
            return color;
        }
        // sanitize is called on the settings each time, before their fields are read.
        clouds.sanitize();
        int alphaByte = color >>> 24 & 0xFF;
        int red = color >>> 16 & 0xFF;
        int green = color >>> 8 & 0xFF;
        int blue = color & 0xFF;
        int distanceIndex = class_3532.method_15340(Math.round(clouds.renderDistanceScale * 7.0F), 0, 7);
        // This call also steps the auto-haze state that encodeCloudCellY shares.
        float resolvedHorizonFogBlend = ambientfog$getResolvedHorizonFogBlend(clouds);
        if (!clouds.storeModeCloud) {
            int hazeIndex = class_3532.method_15340(Math.round(resolvedHorizonFogBlend / 1000.0F * 7.0F), 0, 7);
            alphaByte = 128 | distanceIndex << 3 | hazeIndex;
            return alphaByte << 24 | red << 16 | green << 8 | blue;
        } else {
            int hazeIndex = class_3532.method_15340(Math.round(resolvedHorizonFogBlend / 1000.0F * 15.0F), 0, 15);
            // Opacity 0.5 gives round(31.0) = 31, so alpha is 192 | 31 = 223.
            int opacityIndex = class_3532.method_15340(Math.round(clouds.storeModeCloudOpacity * 62.0F), 0, 62);
            alphaByte = 192 | opacityIndex;
            red &= 0xFF;
            green &= 0xFF;
            blue &= 0xFF;
            return alphaByte << 24 | red << 16 | green << 8 | blue;
        }
    }

    /**
     * Keeps the RGB bytes and sets alpha to 0xFF. Every fallback path in modifyCloudColor returns
     * through here.
     */
    private static int ambientfog$forceVanillaColor(int color) {
        return -16777216 | color & 0xFFFFFF;
    }

    /**
     * Builds the target cloud colour as 0..1 channels through stages in a fixed order. It
     * multiplies the original colour by the biome cloud colour, weighted by tintStrength, then
     * mixes toward the fog tint by fogColorMixStrength, then scales by 1 − nightDarkening ×
     * nightBlend. After that it blends toward the twilight, rain, thunder and night colours, each
     * only when its weight is above zero. Later stages act on earlier results, so reordering them
     * changes the colour.
     */
    private static float[] ambientfog$resolveTarget(CloudsSettings clouds, int cloudColor, float[] fogTint, long worldTime, int originalRgb, float weatherDark, float rainBlend, float thunderBlend, int rainCloudColor, int thunderCloudColor, float weatherNightDarkening, float eveningViolet, int twilightCloudColor, int nightCloudColor) {
        float strength = class_3532.method_15363(clouds.tintStrength, 0.0F, 1.0F);
        float fogMix = class_3532.method_15363(clouds.fogColorMixStrength, 0.0F, 1.0F);
        float or = (float)(originalRgb >> 16 & 255) / 255.0F;
        float og = (float)(originalRgb >> 8 & 255) / 255.0F;
        float ob = (float)(originalRgb & 255) / 255.0F;
        float tr = (float)(cloudColor >> 16 & 255) / 255.0F;
        float tg = (float)(cloudColor >> 8 & 255) / 255.0F;
        float tb = (float)(cloudColor & 255) / 255.0F;
        float fr = fogTint[0];
        float fg = fogTint[1];
        float fb = fogTint[2];
        float nightBlend = ambientfog$getNightBlend(worldTime);
        // Per-channel product; with a white biome colour the tinted value equals the original.
        float tintedR = or * tr;
        float tintedG = og * tg;
        float tintedB = ob * tb;
        float r = class_3532.method_16439(strength, or, tintedR);
        float g = class_3532.method_16439(strength, og, tintedG);
        float b = class_3532.method_16439(strength, ob, tintedB);
        r = class_3532.method_16439(fogMix, r, fr);
        g = class_3532.method_16439(fogMix, g, fg);
        b = class_3532.method_16439(fogMix, b, fb);
        // tintStrength, fogColorMixStrength and nightDarkening are each bounded to 0..1 first, so
        // no setting can push nightKeep below zero. Example: nightDarkening 0.5 at full night
        // keeps half of each channel.
        float nightDark = class_3532.method_15363(clouds.nightDarkening, 0.0F, 1.0F) * nightBlend;
        float nightKeep = 1.0F - nightDark;
        r *= nightKeep;
        g *= nightKeep;
        b *= nightKeep;
        if (eveningViolet > 0.0F) {
            float twilightR = (float)(twilightCloudColor >> 16 & 255) / 255.0F;
            float twilightG = (float)(twilightCloudColor >> 8 & 255) / 255.0F;
            float twilightB = (float)(twilightCloudColor & 255) / 255.0F;
            r = class_3532.method_16439(eveningViolet, r, twilightR);
            g = class_3532.method_16439(eveningViolet, g, twilightG);
            b = class_3532.method_16439(eveningViolet, b, twilightB);
        }

        if (rainBlend > 0.0F) {
            float weatherR = (float)(rainCloudColor >> 16 & 255) / 255.0F;
            float weatherG = (float)(rainCloudColor >> 8 & 255) / 255.0F;
            float weatherB = (float)(rainCloudColor & 255) / 255.0F;
            r = class_3532.method_16439(rainBlend, r, weatherR);
            g = class_3532.method_16439(rainBlend, g, weatherG);
            b = class_3532.method_16439(rainBlend, b, weatherB);
        }

        if (thunderBlend > 0.0F) {
            float weatherR = (float)(thunderCloudColor >> 16 & 255) / 255.0F;
            float weatherG = (float)(thunderCloudColor >> 8 & 255) / 255.0F;
            float weatherB = (float)(thunderCloudColor & 255) / 255.0F;
            r = class_3532.method_16439(thunderBlend, r, weatherR);
            g = class_3532.method_16439(thunderBlend, g, weatherG);
            b = class_3532.method_16439(thunderBlend, b, weatherB);
        }

        if (nightBlend > 0.0F) {
            float nightR = (float)(nightCloudColor >> 16 & 255) / 255.0F;
            float nightG = (float)(nightCloudColor >> 8 & 255) / 255.0F;
            float nightB = (float)(nightCloudColor & 255) / 255.0F;
            r = class_3532.method_16439(nightBlend, r, nightR);
            g = class_3532.method_16439(nightBlend, g, nightG);
            b = class_3532.method_16439(nightBlend, b, nightB);
        }

        // Weather night darkening applies only while rain or thunder is above zero, and is scaled
        // by nightBlend. Example: nightBlend 1 and darkening 0.3 keep 70% of each channel.
        if (rainBlend > 0.0F || thunderBlend > 0.0F) {
            float weatherNightDark = nightBlend * weatherNightDarkening;
            if (weatherNightDark > 0.0F) {
                float keep = 1.0F - weatherNightDark;
                r *= keep;
                g *= keep;
                b *= keep;
            }
        }

        // getWeatherDarken returns 0, so with that input this step is skipped.
        if (weatherDark > 0.0F) {
            float weatherKeep = 1.0F - weatherDark;
            r *= weatherKeep;
            g *= weatherKeep;
            b *= weatherKeep;
        }

        // The final bound keeps each channel in 0..1 for the caller's 0..255 rounding.
        return new float[]{class_3532.method_15363(r, 0.0F, 1.0F), class_3532.method_15363(g, 0.0F, 1.0F), class_3532.method_15363(b, 0.0F, 1.0F)};
    }

    /**
     * Targets the day fog colour blended toward the night fog colour by nightBlend, then eases the
     * stored tint toward that target. The first call after the seed flag is cleared returns the
     * target directly. Instant-apply for the biome, "clouds" or "weather" also copies the target
     * without easing.
     */
    private static float[] ambientfog$getSmoothedFogTint(FogConfig cfg, String biomeId, int fogColor, int nightFogColor, long worldTime) {
        float fr = (float)(fogColor >> 16 & 255) / 255.0F;
        float fg = (float)(fogColor >> 8 & 255) / 255.0F;
        float fb = (float)(fogColor & 255) / 255.0F;
        float nfr = (float)(nightFogColor >> 16 & 255) / 255.0F;
        float nfg = (float)(nightFogColor >> 8 & 255) / 255.0F;
        float nfb = (float)(nightFogColor & 255) / 255.0F;
        float nightBlend = ambientfog$getNightBlend(worldTime);
        float targetR = class_3532.method_16439(nightBlend, fr, nfr);
        float targetG = class_3532.method_16439(nightBlend, fg, nfg);
        float targetB = class_3532.method_16439(nightBlend, fb, nfb);
        long now = System.nanoTime();
        if (!ambientfog$hasFogTintSmooth) {
            ambientfog$fogTintR = targetR;
            ambientfog$fogTintG = targetG;
            ambientfog$fogTintB = targetB;
            ambientfog$fogTintLastNanos = now;
            ambientfog$hasFogTintSmooth = true;
            return new float[]{targetR, targetG, targetB};
        } else if (!AtmosphericsClient.shouldInstantApplyFor(biomeId) && !AtmosphericsClient.shouldInstantApplyFor("clouds") && !AtmosphericsClient.shouldInstantApplyFor("weather")) {
            // dt is the time in seconds since the previous step, capped at 0.5, so after a long
            // pause one step still covers at most half a second.
            float dt = Math.max(0.0F, Math.min(0.5F, (float)(now - ambientfog$fogTintLastNanos) / 1.0E9F));
            ambientfog$fogTintLastNanos = now;
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            float baseTau = (cfg == null ? 2.0F : class_3532.method_15363(cfg.transitionColorTau, 0.05F, 2.0F)) * blendBoost;
            baseTau = class_3532.method_15363(baseTau, 0.05F, 12.0F);
            // The fog tint uses four times the colour time constant, bounded to 0.35..8 s; a
            // transitionColorTau of 1 with multiplier 1 gives 4 s.
            float fogTintTau = class_3532.method_15363(baseTau * 4.0F, 0.35F, 8.0F);
            // Example: dt 0.05 s and tau 4 s give 1 − e^(−0.0125) ≈ 0.0124 of the gap per step.
            float alpha = ambientfog$expAlpha(dt, fogTintTau);
            ambientfog$fogTintR = class_3532.method_16439(alpha, ambientfog$fogTintR, targetR);
            ambientfog$fogTintG = class_3532.method_16439(alpha, ambientfog$fogTintG, targetG);
            ambientfog$fogTintB = class_3532.method_16439(alpha, ambientfog$fogTintB, targetB);
            return new float[]{ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB};
        } else {
            ambientfog$fogTintR = targetR;
            ambientfog$fogTintG = targetG;
            ambientfog$fogTintB = targetB;
            ambientfog$fogTintLastNanos = now;
            return new float[]{ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB};
        }
    }

    /**
     * Gives the same night-blended fog colour as the eased path, but returns it directly. Clearing
     * the seed means a later switch to store mode starts from the target rather than an old value.
     */
    private static float[] ambientfog$getImmediateFogTint(int fogColor, int nightFogColor, long worldTime) {
        ambientfog$hasFogTintSmooth = false;
        float fr = (float)(fogColor >> 16 & 255) / 255.0F;
        float fg = (float)(fogColor >> 8 & 255) / 255.0F;
        float fb = (float)(fogColor & 255) / 255.0F;
        float nfr = (float)(nightFogColor >> 16 & 255) / 255.0F;
        float nfg = (float)(nightFogColor >> 8 & 255) / 255.0F;
        float nfb = (float)(nightFogColor & 255) / 255.0F;
        float nightBlend = ambientfog$getNightBlend(worldTime);
        return new float[]{class_3532.method_16439(nightBlend, fr, nfr), class_3532.method_16439(nightBlend, fg, nfg), class_3532.method_16439(nightBlend, fb, nfb)};
    }

    /**
     * Returns 0 for every world.
     */
    private static float ambientfog$getWeatherDarken(class_638 world) {
        return 0.0F;
    }

    /**
     * Rain cloud colour from the weather settings resolved at the player's position, reduced to
     * its RGB bits. Returns 16777215 (0xFFFFFF) when there is no client, world or player.
     */
    private static int ambientfog$getRainCloudColor() {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1687 != null && client.field_1724 != null) {
            WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(client.field_1687, new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321()));
            return settings.rainCloudColor & 16777215;
        } else {
            return 16777215;
        }
    }

    /**
     * Same lookup as the rain colour, but reads thunderCloudColor.
     */
    private static int ambientfog$getThunderCloudColor() {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1687 != null && client.field_1724 != null) {
            WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(client.field_1687, new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321()));
            return settings.thunderCloudColor & 16777215;
        } else {
            return 16777215;
        }
    }

    /**
     * Weather night darkening for the player's position, or 0 with no world or player;
     * resolveTarget scales it by nightBlend.
     */
    private static float ambientfog$getWeatherCloudNightDarkening() {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1687 != null && client.field_1724 != null) {
            WeatherSettings settings =
                    AtmosphericEnvironmentVisuals.resolveWeatherSettings(client.field_1687, new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321()));
            return settings.cloudNightColorDarkening;
        } else {
            return 0.0F;
        }
    }

    /**
     * Eases the shared colour state toward target using an exponential weight. The time constant
     * is transitionColorTau bounded to 0.05..2 s, times the preset blend multiplier, then bounded
     * to 0.05..12 s. The unseeded first call returns the caller's own array, not a copy.
     * Instant-apply for the biome, "clouds" or "weather" copies the target without easing.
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
        } else if (!AtmosphericsClient.shouldInstantApplyFor(biomeId) && !AtmosphericsClient.shouldInstantApplyFor("clouds") && !AtmosphericsClient.shouldInstantApplyFor("weather")) {
            // Capping dt at 0.5 s limits how far one step can move after a stall.
            float dt = Math.max(0.0F, Math.min(0.5F, (float)(now - ambientfog$lastNanos) / 1.0E9F));
            ambientfog$lastNanos = now;
            float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
            float colorTau = (cfg == null ? 2.0F : class_3532.method_15363(cfg.transitionColorTau, 0.05F, 2.0F)) * blendBoost;
            colorTau = class_3532.method_15363(colorTau, 0.05F, 12.0F);
            float alpha = ambientfog$expAlpha(dt, colorTau);
            ambientfog$r = class_3532.method_16439(alpha, ambientfog$r, target[0]);
            ambientfog$g = class_3532.method_16439(alpha, ambientfog$g, target[1]);
            ambientfog$b = class_3532.method_16439(alpha, ambientfog$b, target[2]);
            return new float[]{ambientfog$r, ambientfog$g, ambientfog$b};
        } else {
            ambientfog$r = target[0];
            ambientfog$g = target[1];
            ambientfog$b = target[2];
            ambientfog$lastNanos = now;
            return new float[]{ambientfog$r, ambientfog$g, ambientfog$b};
        }
    }

    /**
     * Fraction of the remaining gap covered in dtSeconds by an exponential approach with time
     * constant tauSeconds. Example: dt 0.05 s and tau 2 s give 1 − e^(−0.025) ≈ 0.025. A
     * non-positive tau returns 1, a jump straight to the target.
     */
    private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0F) {
            return 1.0F;
        } else {
            return (float)(1.0 - Math.exp(-dtSeconds / tauSeconds));
        }
    }

    /**
     * Returns 0 by day and 1 at night, with smoothstep ramps over 12000..14000 and 22000..24000.
     * For negative times the remainder is negative, so 24000 is added: −1000 becomes 23000, giving
     * 1 − smoothstep = 1 − 0.5 = 0.5.
     */
    private static float ambientfog$getNightBlend(long worldTime) {
        long dayTime = worldTime % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }

        if (dayTime < 12000L) {
            return 0.0F;
        } else if (dayTime < 14000L) {
            return ambientfog$smoothstep(12000.0F, 14000.0F, dayTime);
        } else if (dayTime <= 22000L) {
            return 1.0F;
        } else {
            return dayTime <= 24000L ? 1.0F - ambientfog$smoothstep(22000.0F, 24000.0F, dayTime) : 0.0F;
        }
    }

    /**
     * Larger of the sunset and sunrise window factors from DayCycleWindowUtil for the configured
     * twilight times, or 0 without a config.
     */
    private static float ambientfog$getTwilightCloudTimeFactor(FogConfig cfg, long worldTime) {
        if (cfg == null) {
            return 0.0F;
        }
        float sunset = DayCycleWindowUtil.factor(worldTime, cfg.twilightCloudSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(worldTime, cfg.twilightCloudSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * Same pattern as the twilight factor, but reads the violet sunset and sunrise times from the
     * current config.
     */
    private static float ambientfog$getEveningVioletBlend(long worldTime) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) {
            return 0.0F;
        }
        float sunset = DayCycleWindowUtil.factor(worldTime, cfg.violetSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(worldTime, cfg.violetSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * True for day times 14100..21900 inclusive, a span inside the 14000..22000 plateau where
     * getNightBlend is 1.
     */
    @Unique
    private static boolean ambientfog$isFullNight(long worldTime) {
        long dayTime = worldTime % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }

        return dayTime >= 14100L && dayTime <= 21900L;
    }

    /**
     * Equals 1 − getNightBlend: 1 by day, 0 from 14000 to 22000, with smoothstep ramps between. At
     * 13000 it gives 1 − 0.5 = 0.5.
     */
    @Unique
    private static float ambientfog$getNightCloudVisibility(long worldTime) {
        long dayTime = worldTime % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }

        if (dayTime < 12000L) {
            return 1.0F;
        }
        if (dayTime < 14000L) {
            return 1.0F - ambientfog$smoothstep(12000.0F, 14000.0F, dayTime);
        }
        if (dayTime <= 22000L) {
            return 0.0F;
        }
        if (dayTime <= 24000L) {
            return ambientfog$smoothstep(22000.0F, 24000.0F, dayTime);
        }
        return 1.0F;
    }

    /**
     * Night visibility as a 4-bit index for the non-store Y packing. It is 15 when night clouds
     * are allowed or no world exists. At day time 13000, 0.5 × 15 = 7.5 rounds to 8.
     */
    @Unique
    private static int ambientfog$getCloudVisibilityIndex(CloudsSettings clouds) {
        if (clouds == null || clouds.renderNightClouds) {
            return 15;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) {
            return 15;
        }

        return class_3532.method_15340(Math.round(ambientfog$getNightCloudVisibility(mc.field_1687.method_8532()) * 15.0F), 0, 15);
    }

    /**
     * 3-bit version for the store-mode packing, 7 when unrestricted; at day time 13000, 0.5 × 7 =
     * 3.5 rounds to 4.
     */
    @Unique
    private static int ambientfog$getStoreCloudVisibilityIndex(CloudsSettings clouds) {
        if (clouds == null || clouds.renderNightClouds) {
            return 7;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) {
            return 7;
        }

        return class_3532.method_15340(Math.round(ambientfog$getNightCloudVisibility(mc.field_1687.method_8532()) * 7.0F), 0, 7);
    }

    /**
     * Cubic ease 3t² − 2t³ of x's position between the edges, so halfway gives 0.5. Equal or
     * reversed edges act as a step at edge0.
     */
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0.0F : 1.0F;
        }
        float t = class_3532.method_15363((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Settings for the layer being drawn, or null unless store mode is on. The store-only hooks
     * begin here.
     */
    @Unique
    private static CloudsSettings ambientfog$getActiveStoryCloudSettings() {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        return clouds != null && clouds.storeModeCloud ? clouds : null;
    }

    /**
     * Picks the config's own cloud settings for layer 0, or a freshly built second layer for layer
     * 1. It calls sanitize on the chosen object each call, and returns null when the config, the
     * settings or the enabled flag is missing.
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
        if (!clouds.enabled) {
            return null;
        }
        return clouds;
    }

    /**
     * Derives the second layer from the second-layer fields of source, copying them into the
     * primary field names so every hook reads them unchanged. Colour, fog, haze and distance
     * settings are shared with the first layer. Returns null unless source is enabled, in store
     * mode and has the second layer switched on.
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
        // Adds 0.75 on top of the configured second-layer height; modifyStoryCloudHeight adds the
        // total to the height argument.
        layer.storeModeCloudLayerHeight = source.secondStoreModeCloudLayerHeight + 0.75F;
        layer.storeModeCloudOpacity = source.secondStoreModeCloudOpacity;
        layer.storeModeCloudSpeed = source.secondStoreModeCloudSpeed;
        layer.storeModeCloudWidth = source.secondStoreModeCloudWidth;
        layer.storeModeCloudLength = source.secondStoreModeCloudLength;
        layer.storeModeCloudFade = source.secondStoreModeCloudFade;
        layer.storeModeCloudTopFade = source.secondStoreModeCloudTopFade;
        layer.renderDistanceScale = source.renderDistanceScale;
        layer.tintStrength = source.tintStrength;
        layer.fogColorMixStrength = source.fogColorMixStrength;
        layer.nightDarkening = source.nightDarkening;
        layer.horizonFogBlend = source.horizonFogBlend;
        layer.autoHorizonFogBlend = source.autoHorizonFogBlend;
        layer.sanitize();
        return layer;
    }

    /**
     * Drift time in ticks: method_75260 on the world plus the captured tickProgress, or 0 without
     * a world.
     */
    @Unique
    private static double ambientfog$getStoryCloudTime() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) {
            return 0.0;
        }
        return (double) mc.field_1687.method_75260() + (double) ambientfog$storyTickProgress;
    }

    /**
     * Marks the cell state unseeded; any one of these sentinel values makes the next
     * getSmoothedStoryCellSize call snap to its target.
     */
    @Unique
    private static void ambientfog$resetStoryCloudCellSmoothing() {
        ambientfog$storySmoothCellX = -1.0F;
        ambientfog$storySmoothCellZ = -1.0F;
        ambientfog$storyCellLastNanos = 0L;
    }

    /**
     * Returns {width, length} in blocks, 12 per unit of storeModeCloudWidth and
     * storeModeCloudLength. The result eases toward the target with a fixed 0.18 s time constant
     * and dt capped at 0.25 s. An unseeded state snaps to the target.
     */
    @Unique
    private static float[] ambientfog$getSmoothedStoryCellSize(CloudsSettings clouds) {
        float targetX = 12.0F * clouds.storeModeCloudWidth;
        float targetZ = 12.0F * clouds.storeModeCloudLength;
        long now = System.nanoTime();
        long presetGen = AtmosphericsClient.getPresetBlendGeneration();
        // This runs before the seed check and sets non-negative sizes and the current time, so
        // after a preset generation change the cell eases from 36 rather than snapping.
        if (presetGen != ambientfog$storyPresetBlendGeneration) {
            ambientfog$storySmoothCellX = 36.0F;
            ambientfog$storySmoothCellZ = 36.0F;
            ambientfog$storyCellLastNanos = now;
            ambientfog$storyPresetBlendGeneration = presetGen;
        }
        if (ambientfog$storySmoothCellX < 0.0F || ambientfog$storySmoothCellZ < 0.0F || ambientfog$storyCellLastNanos == 0L) {
            ambientfog$storySmoothCellX = targetX;
            ambientfog$storySmoothCellZ = targetZ;
            ambientfog$storyCellLastNanos = now;
            return new float[]{ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ};
        }

        float dt = Math.max(0.0F, Math.min(0.25F, (float)(now - ambientfog$storyCellLastNanos) / 1.0E9F));
        ambientfog$storyCellLastNanos = now;
        // Example: dt 0.016 s gives 1 − e^(−0.0889) ≈ 0.085 of the gap per step.
        float alpha = ambientfog$expAlpha(dt, 0.18F);
        ambientfog$storySmoothCellX = class_3532.method_16439(alpha, ambientfog$storySmoothCellX, targetX);
        ambientfog$storySmoothCellZ = class_3532.method_16439(alpha, ambientfog$storySmoothCellZ, targetZ);
        return new float[]{ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ};
    }

    /**
     * Hides option indices in the low fraction of the Y value by adding packed / 2^20. Outside
     * store mode: bits 0–3 hold visibility, bit 4 vanillaShading and bits 5–10 haze, so packed is
     * at most 2047. In store mode: bits 0–2 distance, 3–6 haze, 7–10 height, 11–13 visibility,
     * 14–16 fade and 17–19 top fade fill 20 bits, so the added amount stays below 1.
     */
    @Unique
    private static float ambientfog$encodeCloudCellY(float baseY, CloudsSettings clouds) {
        int visibilityIndex = ambientfog$getCloudVisibilityIndex(clouds);
        if (!clouds.storeModeCloud) {
            // Haze 420 gives round(26.46) = 26, stored as 26 << 5 = 832.
            int hazeIndex = class_3532.method_15340(Math.round(ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0F * 63.0F), 0, 63);
            int packed = visibilityIndex | (clouds.vanillaShading ? 16 : 0) | hazeIndex << 5;
            return baseY + (float) packed / 1048576.0F;
        }

        int distanceIndex = class_3532.method_15340(Math.round(clouds.renderDistanceScale * 7.0F), 0, 7);
        int hazeIndex = class_3532.method_15340(Math.round(ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0F * 15.0F), 0, 15);
        // Height counts steps of 0.5 above 0.5, so a height of 1.5 gives index 2.
        int heightIndex = class_3532.method_15340(Math.round((clouds.storeModeCloudHeight - 0.5F) / 0.5F), 0, 15);
        int storeVisibilityIndex = ambientfog$getStoreCloudVisibilityIndex(clouds);
        // Fade is bounded to 0..0.95 and rescaled to 0..7; a fade of 0.475 gives round(3.5) = 4.
        int fadeIndex = class_3532.method_15340(Math.round(class_3532.method_15363(clouds.storeModeCloudFade, 0.0F, 0.95F) / 0.95F * 7.0F), 0, 7);
        int topFadeIndex = class_3532.method_15340(Math.round(class_3532.method_15363(clouds.storeModeCloudTopFade, 0.0F, 0.95F) / 0.95F * 7.0F), 0, 7);
        int packed = distanceIndex | hazeIndex << 3 | heightIndex << 7 | storeVisibilityIndex << 11 | fadeIndex << 14 | topFadeIndex << 17;
        return baseY + (float) packed / 1048576.0F;
    }

    /**
     * Returns the haze amount on a 0..1000 scale. With auto mode off, it is the fixed
     * horizonFogBlend (420 for null settings) and the auto seed is cleared. In auto mode, the
     * target is 1000 − endDistance for the player's biome, eased with transitionDistanceTau; for
     * example, endDistance 600 gives 400.
     */
    @Unique
    private static float ambientfog$getResolvedHorizonFogBlend(CloudsSettings clouds) {
        if (clouds == null || !clouds.autoHorizonFogBlend) {
            ambientfog$hasAutoHazeSmooth = false;
            return clouds == null ? 420.0F : clouds.horizonFogBlend;
        }
        FogConfig cfg = AtmosphericsClient.getConfig();
        class_310 mc = class_310.method_1551();
        if (cfg == null || cfg.biomes == null || mc == null || mc.field_1687 == null || mc.field_1724 == null) {
            return clouds.horizonFogBlend;
        }
        String biomeId = mc.field_1687.method_23753(class_2338.method_49637(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321()))
            .method_40230()
            .map(key -> key.method_29177().toString())
            .orElse("minecraft:plains");
        // Unknown biome IDs fall back to the plains entry; if that is missing too, the fixed value
        // is used.
        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (settings == null) {
            settings = cfg.biomes.get("minecraft:plains");
        }
        if (settings == null) {
            return clouds.horizonFogBlend;
        }
        settings.sanitize();
        float target = class_3532.method_15363(1000.0F - settings.endDistance, 0.0F, 1000.0F);
        long now = System.nanoTime();
        if (!ambientfog$hasAutoHazeSmooth) {
            ambientfog$autoHazeBlend = target;
            ambientfog$autoHazeLastNanos = now;
            ambientfog$hasAutoHazeSmooth = true;
            return ambientfog$autoHazeBlend;
        }
        // Unlike the colour paths, only the biome and "clouds" instant-apply keys snap the haze;
        // "weather" does not.
        if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("clouds")) {
            ambientfog$autoHazeBlend = target;
            ambientfog$autoHazeLastNanos = now;
            return ambientfog$autoHazeBlend;
        }
        // Each call takes a step, and both encoders call this in one render, so the later call
        // sees a very small dt.
        float dt = Math.max(0.0F, Math.min(0.5F, (float)(now - ambientfog$autoHazeLastNanos) / 1.0E9F));
        ambientfog$autoHazeLastNanos = now;
        float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
        float tau = (cfg == null ? 2.0F : class_3532.method_15363(cfg.transitionDistanceTau, 0.05F, 2.0F)) * blendBoost;
        tau = class_3532.method_15363(tau, 0.05F, 12.0F);
        float alpha = ambientfog$expAlpha(dt, tau);
        ambientfog$autoHazeBlend = class_3532.method_16439(alpha, ambientfog$autoHazeBlend, target);
        return ambientfog$autoHazeBlend;
    }

    /**
     * When night clouds are disabled, cancels the whole render call during full night. Cancelling
     * at the head also skips the TAIL hook, so the second layer is not drawn either. Both colour
     * seeds are cleared so the clouds snap to their target colour when rendering resumes, instead
     * of easing from an old value.
     */
    @Inject(
            method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ambientfog$cancelNightCloudRender(int color, class_4063 cloudRenderMode, float cloudHeight, class_243 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds == null || clouds.renderNightClouds) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) {
            return;
        }

        if (ambientfog$isFullNight(mc.field_1687.method_8532())) {
            ambientfog$hasSmooth = false;
            ambientfog$secondHasSmooth = false;
            ci.cancel();
        }
    }

    /**
     * After the primary call finishes, draws the second store-mode layer with the static secondary
     * instance. It copies the primary's cell data into the secondary and swaps the second layer's
     * smoothing values into the shared fields. It then sets storyLayerIndex to 1 so every hook
     * resolves second-layer settings, and calls method_62168 on the secondary. The finally block
     * saves the second layer's updated state and restores the primary's, even if the draw throws.
     */
    @Inject(
            method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderSecondStoryLayer(int color, class_4063 cloudRenderMode, float cloudHeight, class_243 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
        // This also stops recursion: the secondary call reaches this TAIL hook with
        // storyLayerIndex 1.
        if (ambientfog$storyLayerIndex != 0) {
            return;
        }

        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds == null || !clouds.storeModeCloud || !clouds.secondStoreModeCloud) {
            return;
        }

        CloudRendererAccessor primaryAccessor = (CloudRendererAccessor)(Object)this;
        CloudRendererAccessor secondaryAccessor = (CloudRendererAccessor)(Object)ambientfog$secondaryRenderer;
        class_9955.class_9957 primaryCells = primaryAccessor.ambientfog$getCells();
        // There is nothing to share until the primary holds cell data.
        if (primaryCells == null) {
            return;
        }

        // Both renderers draw the same cell data. When the cell data changes or the primary is
        // flagged for rebuild, the secondary is rebuilt as well so its mesh matches.
        boolean cellsChanged = secondaryAccessor.ambientfog$getCells() != primaryCells;
        secondaryAccessor.ambientfog$setCells(primaryCells);
        if (cellsChanged || primaryAccessor.ambientfog$getRebuild()) {
            ambientfog$secondaryRenderer.method_62166();
        }

        // Primary values are held in locals so the shared fields can serve the second layer and be
        // put back afterwards.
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
        // The second layer's colour, fog-tint, haze and cell-size smoothing are swapped in from
        // its own saved copy.
        ambientfog$storySmoothCellX = ambientfog$secondStorySmoothCellX;
        ambientfog$storySmoothCellZ = ambientfog$secondStorySmoothCellZ;
        ambientfog$storyCellLastNanos = ambientfog$secondStoryCellLastNanos;
        ambientfog$storyPresetBlendGeneration = ambientfog$secondStoryPresetBlendGeneration;
        ambientfog$storyLayerIndex = 1;
        try {
            // Uses the camera position captured at the head of the primary call instead of the
            // TAIL argument.
            class_243 secondaryCameraPos = ambientfog$storyCameraPos == null ? cameraPos : ambientfog$storyCameraPos;
            ambientfog$secondaryRenderer.method_62168(color, cloudRenderMode, cloudHeight, secondaryCameraPos, ticks, tickProgress);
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

            // The index returns to 0 so later calls on the primary resolve first-layer settings.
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
    }

    /**
     * Closing any instance other than the secondary also closes the shared secondary. The identity
     * check stops the secondary's own close hook from closing it again.
     */
    @Inject(
            method = "close",
            at = @At("TAIL")
    )
    private void ambientfog$closeSecondaryRenderer(CallbackInfo ci) {
        if ((Object) this == ambientfog$secondaryRenderer || ambientfog$closingSecondaryRenderer) {
            return;
        }

        ambientfog$closingSecondaryRenderer = true;
        try {
            ambientfog$secondaryRenderer.close();
        } finally {
            // Cleared in finally so a close that throws does not block later closes.
            ambientfog$closingSecondaryRenderer = false;
        }
    }
}
