/*
 * Reshapes and recolors the vanilla clouds from the mod's cloud settings by hooking into
 * LevelRenderer. When clouds are enabled and storeModeCloud is set, the hook at the start of
 * renderClouds compares a clamped snapshot of the shape values and forces a mesh rebuild when it
 * changes. During buildClouds, the vertex, uv and color redirects then stretch x and z, scale
 * height from the first vertex's Y, and fade alpha by opacity and vertical position. The cloud
 * color redirect runs whenever clouds are enabled: it blends biome, weather, twilight and night
 * colors into a target and eases toward it through the shared CloudSmoothing state. Static fields
 * carry the per-build Y state from the vertex redirect to the color redirect.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.CloudsSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.WeatherSettings;
import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;
import com.briletro.atmospherics.util.BiomeBlendUtil;
import com.briletro.atmospherics.util.CloudSmoothing;
import com.briletro.atmospherics.util.DayCycleWindowUtil;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelRenderer.class, priority = 1500)
public abstract class WorldRendererCloudMixin {
    /**
     * Last clamped shape that caused a rebuild, or null while story clouds are off; compared by
     * content on every renderClouds call.
     */
    @Unique
    private static float[] ambientfog$lastAppliedCloudShape = null;

    /**
     * Y of the first vertex redirected in the current build while story clouds are active. It
     * stays NaN until then and is the fixed base for height scaling and fade normalization.
     */
    @Unique
    private static double ambientfog$cloudMinY = Double.NaN;

    /**
     * Scaled Y of the most recent vertex call, read by the color redirect to place that vertex
     * within the cloud's thickness.
     */
    @Unique
    private static double ambientfog$lastVertexY = Double.NaN;

    /**
     * The renderer's rebuild flag; setting it makes the next renderClouds regenerate the cloud
     * mesh so new shape values take effect.
     */
    @Shadow
    private boolean generateClouds;

    @Inject(method = "renderClouds(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;FDDD)V", at = @At("HEAD"))
    private void atmospherics$invalidateCloudBuffer(PoseStack matrices, Matrix4f projectionMatrix, float tickDelta, double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        // The clamps match the ones the redirects use, so edits outside a range do not rebuild
        // needlessly. For example, width 5 and width 6 both clamp to 3 and compare equal.
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        float[] shape = clouds == null ? null : new float[]{
                Mth.clamp(clouds.storeModeCloudOpacity, 0.0F, 1.0F),
                Mth.clamp(clouds.storeModeCloudWidth, 0.5F, 3.0F),
                Mth.clamp(clouds.storeModeCloudLength, 0.5F, 3.0F),
                Mth.clamp(clouds.storeModeCloudHeight, 0.5F, 8.0F),
                Mth.clamp(clouds.storeModeCloudFade, 0.0F, 0.95F),
                Mth.clamp(clouds.storeModeCloudTopFade, 0.0F, 0.95F)
        };

        // Arrays.equals treats two nulls as equal, so nothing rebuilds while story clouds stay
        // off. Turning them off (array to null) still rebuilds, which restores unscaled geometry.
        if (!Arrays.equals(shape, ambientfog$lastAppliedCloudShape)) {
            this.generateClouds = true;
            ambientfog$lastAppliedCloudShape = shape;
        }
    }

    @Inject(method = "buildClouds(Lcom/mojang/blaze3d/vertex/BufferBuilder;DDDLnet/minecraft/world/phys/Vec3;)Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;", at = @At("HEAD"))
    private void atmospherics$resetCloudBuildState(BufferBuilder buffer, double x, double y, double z, Vec3 color, CallbackInfoReturnable<BufferBuilder.RenderedBuffer> cir) {
        // Cleared at the start of each build so the new mesh's first vertex sets the base;
        // otherwise a base from an earlier build would carry over.
        ambientfog$cloudMinY = Double.NaN;
        ambientfog$lastVertexY = Double.NaN;
    }

    @Redirect(
            method = "buildClouds(Lcom/mojang/blaze3d/vertex/BufferBuilder;DDDLnet/minecraft/world/phys/Vec3;)Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferBuilder;vertex(DDD)Lcom/mojang/blaze3d/vertex/VertexConsumer;"),
            require = 0
    )
    private VertexConsumer atmospherics$scaleCloudThickness(BufferBuilder buffer, double x, double y, double z) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        // Inactive settings still record Y, but cloudMinY stays NaN, so the color redirect skips
        // its fade.
        if (clouds == null) {
            ambientfog$lastVertexY = y;
            return buffer.vertex(x, y, z);
        }

        double width = Mth.clamp(clouds.storeModeCloudWidth, 0.5F, 3.0F);
        double length = Mth.clamp(clouds.storeModeCloudLength, 0.5F, 3.0F);
        // Coordinates are scaled about zero of the mesh's local space, so clouds spread outward;
        // with width 2, x = 12 becomes 24.
        x *= width;
        z *= length;

        // Whichever vertex is emitted first becomes the base; vertices at that Y stay put and
        // others move away from it by the height factor.
        if (Double.isNaN(ambientfog$cloudMinY)) {
            ambientfog$cloudMinY = y;
        }

        float heightFactor = Mth.clamp(clouds.storeModeCloudHeight, 0.5F, 8.0F);
        // Example: base 0, y 4, heightFactor 2 gives scaledY 8; a vertex at the base stays at 0.
        double scaledY = ambientfog$cloudMinY + (y - ambientfog$cloudMinY) * heightFactor;
        ambientfog$lastVertexY = scaledY;
        return buffer.vertex(x, scaledY, z);
    }

    @Redirect(
            method = "buildClouds(Lcom/mojang/blaze3d/vertex/BufferBuilder;DDDLnet/minecraft/world/phys/Vec3;)Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;uv(FF)Lcom/mojang/blaze3d/vertex/VertexConsumer;"),
            require = 0
    )
    private VertexConsumer atmospherics$scaleCloudPattern(VertexConsumer consumer, float u, float v) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (clouds == null) {
            return consumer.uv(u, v);
        }

        // UVs are left unscaled while x and z use the width and length factors, so the pattern
        // stretches with the geometry instead of keeping its density.
        return consumer.uv(u, v);
    }

    @Redirect(
            method = "buildClouds(Lcom/mojang/blaze3d/vertex/BufferBuilder;DDDLnet/minecraft/world/phys/Vec3;)Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;color(FFFF)Lcom/mojang/blaze3d/vertex/VertexConsumer;"),
            require = 0
    )
    private VertexConsumer atmospherics$modifyCloudVertexColor(VertexConsumer consumer, float r, float g, float b, float a) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (clouds == null) {
            return consumer.color(r, g, b, a);
        }

        // Opacity multiplies the vanilla alpha, so 0 hides the clouds and 1 keeps vanilla
        // transparency.
        float alpha = a * Mth.clamp(clouds.storeModeCloudOpacity, 0.0F, 1.0F);
        float bottomFade = Mth.clamp(clouds.storeModeCloudFade, 0.0F, 0.95F);
        float topFade = Mth.clamp(clouds.storeModeCloudTopFade, 0.0F, 0.95F);

        // Fading needs a recorded base and vertex Y; cloudMinY is only set while story clouds are
        // active during this build.
        if ((bottomFade > 0.0F || topFade > 0.0F) && !Double.isNaN(ambientfog$cloudMinY) && !Double.isNaN(ambientfog$lastVertexY)) {
            // Thickness is 4 units times the height factor, matching the vertex scaling, so
            // normalizedY runs from 0 at the base to 1 at the scaled top.
            float thickness = 4.0F * Mth.clamp(clouds.storeModeCloudHeight, 0.5F, 8.0F);
            float normalizedY = thickness <= 0.0F ? 0.0F : Mth.clamp((float) ((ambientfog$lastVertexY - ambientfog$cloudMinY) / thickness), 0.0F, 1.0F);
            // Example: both fades 0.5 give a factor of 0.5 at the bottom (normalizedY 0), 0.5 at
            // the top, and 0.75 × 0.75 = 0.5625 at the middle.
            alpha *= (1.0F - bottomFade * (1.0F - normalizedY)) * (1.0F - topFade * normalizedY);
        }

        return consumer.color(r, g, b, alpha);
    }

    @Redirect(method = "renderClouds(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;FDDD)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getCloudColor(F)Lnet/minecraft/world/phys/Vec3;"), require = 0)
    private Vec3 atmospherics$modifyCloudColor(ClientLevel world, float tickDelta) {
        // The vanilla color is fetched first so every fallback can return it. Those fallbacks also
        // clear both smoothing flags so the next active frame snaps instead of easing from stale
        // values.
        Vec3 vanilla = world.getCloudColor(tickDelta);
        FogConfig cfg = AtmosphericsClient.getConfig();
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();

        if (cfg == null || clouds == null || cfg.biomes == null) {
            CloudSmoothing.hasSmooth = false;
            CloudSmoothing.hasFogTintSmooth = false;
            return vanilla;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            CloudSmoothing.hasSmooth = false;
            CloudSmoothing.hasFogTintSmooth = false;
            return vanilla;
        }

        Vec3 playerPos = new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        // The biome id serves only as a key for instant-apply checks; biomes without a registry
        // key fall back to "minecraft:plains".
        String biomeId = mc.level.getBiome(BlockPos.containing(playerPos)).unwrapKey().map(k -> k.identifier().toString()).orElse("minecraft:plains");
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, mc.level, playerPos);
        if (samples.isEmpty()) {
            CloudSmoothing.hasSmooth = false;
            CloudSmoothing.hasFogTintSmooth = false;
            return vanilla;
        }

        // Packed to 0xRRGGBB because resolveTarget takes the vanilla color as an int and unpacks
        // it again.
        int origRgb = ambientfog$packVec3(vanilla);
        long worldTime = mc.level.getOverworldClockTime();
        float weatherDark = ambientfog$getWeatherDarken();
        // Rain and thunder levels use partial tick 1.0, not the frame's tickDelta.
        float rain = Mth.clamp(mc.level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = Mth.clamp(mc.level.getThunderLevel(1.0F), 0.0F, 1.0F);
        int rainCloudColor = ambientfog$getRainCloudColor();
        int thunderCloudColor = ambientfog$getThunderCloudColor();
        float weatherNightDarkening = ambientfog$getWeatherCloudNightDarkening();
        // Each blend takes one color field from the weighted samples; the last argument is the
        // fallback color handed to blendRgb.
        int blendedCloudColor = BiomeBlendUtil.blendRgb(samples, s -> s.cloudColor, 0xFFFFFF);
        int blendedFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x96C8FA);
        int blendedNightFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightFogColor, 0x3A4D66);
        int blendedNightCloudColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightCloudColor, 0x080819);
        // Larger of the sunset and sunrise window factors, so either window drives the twilight
        // color.
        float twilightCloudBlend = ambientfog$getTwilightCloudTimeFactor(cfg, worldTime);

        // Story mode eases the fog tint with its own longer time constant. Otherwise the tint is
        // exact, and its smoothing flag is cleared so a later switch reseeds it.
        float[] fogTint = clouds.storeModeCloud
                ? ambientfog$getSmoothedFogTint(cfg, biomeId, blendedFogColor, blendedNightFogColor, worldTime)
                : ambientfog$getImmediateFogTint(blendedFogColor, blendedNightFogColor, worldTime);
        float[] target = ambientfog$resolveTarget(
                clouds,
                blendedCloudColor,
                fogTint,
                worldTime,
                origRgb,
                weatherDark,
                rain,
                thunder,
                rainCloudColor,
                thunderCloudColor,
                weatherNightDarkening,
                twilightCloudBlend,
                cfg.twilightCloudColor,
                blendedNightCloudColor
        );
        // Second smoothing stage over the whole resolved color; this is the value the renderer
        // uses.
        float[] smooth = ambientfog$getSmoothedTarget(cfg, biomeId, target);

        return new Vec3(smooth[0], smooth[1], smooth[2]);
    }

    @Redirect(method = "renderClouds(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;FDDD)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DimensionSpecialEffects;getCloudHeight()F"), require = 0)
    private float atmospherics$modifyCloudHeight(DimensionSpecialEffects effects) {
        float height = effects.getCloudHeight();
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        // Adds an offset to the dimension's cloud height rather than replacing it, so
        // per-dimension heights stay relative.
        return clouds == null ? height : height + clouds.storeModeCloudLayerHeight;
    }

    @ModifyConstant(method = "renderClouds(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;FDDD)V", constant = @Constant(floatValue = 0.03F), require = 0)
    private float atmospherics$modifyCloudSpeed(float original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        // Scales the drift-speed constant in renderClouds; speed 0 stops drift and speed 2 turns
        // 0.03 into 0.06.
        return clouds == null ? original : original * Mth.clamp(clouds.storeModeCloudSpeed, 0.0F, 10.0F);
    }

    @Unique
    private static int ambientfog$packVec3(Vec3 color) {
        // Clamping keeps a channel from overflowing into its neighbor; 1.2 × 255 rounds to 306 and
        // clamps to 255.
        int r = Mth.clamp(Math.round((float) color.x * 255.0F), 0, 255);
        int g = Mth.clamp(Math.round((float) color.y * 255.0F), 0, 255);
        int b = Mth.clamp(Math.round((float) color.z * 255.0F), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    @Unique
    private static float[] ambientfog$resolveTarget(CloudsSettings clouds, int cloudColor, float[] fogTint, long worldTime, int originalRgb, float weatherDark, float rainBlend, float thunderBlend, int rainCloudColor, int thunderCloudColor, float weatherNightDarkening, float twilightBlend, int twilightCloudColor, int nightCloudColor) {
        // Stages run in a fixed order, and later lerps override earlier ones in proportion to
        // their blend: tint, fog mix, night darkening, then rain, thunder, twilight and night
        // colors, then darkening, then clamp.
        float strength = Mth.clamp(clouds.tintStrength, 0.0F, 1.0F);
        float fogMix = Mth.clamp(clouds.fogColorMixStrength, 0.0F, 1.0F);
        float or = ((originalRgb >> 16) & 0xFF) / 255.0F;
        float og = ((originalRgb >> 8) & 0xFF) / 255.0F;
        float ob = (originalRgb & 0xFF) / 255.0F;
        float tr = ((cloudColor >> 16) & 0xFF) / 255.0F;
        float tg = ((cloudColor >> 8) & 0xFF) / 255.0F;
        float tb = (cloudColor & 0xFF) / 255.0F;
        float fr = fogTint[0];
        float fg = fogTint[1];
        float fb = fogTint[2];
        float nightBlend = ambientfog$getNightBlend(worldTime);
        // Tinting multiplies the vanilla color by the biome cloud color; strength 0 keeps vanilla.
        // With white vanilla, cloud color 0x808080 and strength 1, r = 0.502.
        float r = Mth.lerp(strength, or, or * tr);
        float g = Mth.lerp(strength, og, og * tg);
        float b = Mth.lerp(strength, ob, ob * tb);
        // Continuing the example: fogMix 0.5 with fog red 0.8 gives r = 0.651.
        r = Mth.lerp(fogMix, r, fr);
        g = Mth.lerp(fogMix, g, fg);
        b = Mth.lerp(fogMix, b, fb);

        // Darkening scales with nightBlend; nightDarkening 0.5 at full night keeps 0.5 of each
        // channel.
        float nightDark = Mth.clamp(clouds.nightDarkening, 0.0F, 1.0F) * nightBlend;
        float nightKeep = 1.0F - nightDark;
        r *= nightKeep;
        g *= nightKeep;
        b *= nightKeep;
        if (rainBlend > 0.0F) {
            r = Mth.lerp(rainBlend, r, ((rainCloudColor >> 16) & 0xFF) / 255.0F);
            g = Mth.lerp(rainBlend, g, ((rainCloudColor >> 8) & 0xFF) / 255.0F);
            b = Mth.lerp(rainBlend, b, (rainCloudColor & 0xFF) / 255.0F);
        }
        if (thunderBlend > 0.0F) {
            r = Mth.lerp(thunderBlend, r, ((thunderCloudColor >> 16) & 0xFF) / 255.0F);
            g = Mth.lerp(thunderBlend, g, ((thunderCloudColor >> 8) & 0xFF) / 255.0F);
            b = Mth.lerp(thunderBlend, b, (thunderCloudColor & 0xFF) / 255.0F);
        }
        // Twilight comes after weather, so at sunrise and sunset it pulls rain or thunder colors
        // toward the twilight color.
        if (twilightBlend > 0.0F) {
            r = Mth.lerp(twilightBlend, r, ((twilightCloudColor >> 16) & 0xFF) / 255.0F);
            g = Mth.lerp(twilightBlend, g, ((twilightCloudColor >> 8) & 0xFF) / 255.0F);
            b = Mth.lerp(twilightBlend, b, (twilightCloudColor & 0xFF) / 255.0F);
        }
        // At full night (blend 1) this lerp yields nightCloudColor exactly, so earlier stages only
        // show during transitions; the darkening below still applies.
        if (nightBlend > 0.0F) {
            r = Mth.lerp(nightBlend, r, ((nightCloudColor >> 16) & 0xFF) / 255.0F);
            g = Mth.lerp(nightBlend, g, ((nightCloudColor >> 8) & 0xFF) / 255.0F);
            b = Mth.lerp(nightBlend, b, (nightCloudColor & 0xFF) / 255.0F);
        }

        // This extra darkening happens only while rain or thunder is present, scaled by how far
        // into night it is.
        if (rainBlend > 0.0F || thunderBlend > 0.0F) {
            float weatherNightDark = nightBlend * weatherNightDarkening;
            if (weatherNightDark > 0.0F) {
                float keep = 1.0F - weatherNightDark;
                r *= keep;
                g *= keep;
                b *= keep;
            }
        }
        // weatherDark comes from getWeatherDarken, which returns zero, so this step currently
        // leaves the color unchanged.
        if (weatherDark > 0.0F) {
            float weatherKeep = 1.0F - weatherDark;
            r *= weatherKeep;
            g *= weatherKeep;
            b *= weatherKeep;
        }

        return new float[]{Mth.clamp(r, 0.0F, 1.0F), Mth.clamp(g, 0.0F, 1.0F), Mth.clamp(b, 0.0F, 1.0F)};
    }

    @Unique
    private static float[] ambientfog$getSmoothedFogTint(FogConfig cfg, String biomeId, int fogColor, int nightFogColor, long worldTime) {
        float fr = ((fogColor >> 16) & 0xFF) / 255.0F;
        float fg = ((fogColor >> 8) & 0xFF) / 255.0F;
        float fb = (fogColor & 0xFF) / 255.0F;
        float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0F;
        float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0F;
        float nfb = (nightFogColor & 0xFF) / 255.0F;
        float nightBlend = ambientfog$getNightBlend(worldTime);
        float targetR = Mth.lerp(nightBlend, fr, nfr);
        float targetG = Mth.lerp(nightBlend, fg, nfg);
        float targetB = Mth.lerp(nightBlend, fb, nfb);
        long now = System.nanoTime();

        if (!CloudSmoothing.hasFogTintSmooth) {
            CloudSmoothing.fogTintR = targetR;
            CloudSmoothing.fogTintG = targetG;
            CloudSmoothing.fogTintB = targetB;
            CloudSmoothing.fogTintLastNanos = now;
            CloudSmoothing.hasFogTintSmooth = true;
            return new float[]{targetR, targetG, targetB};
        }

        if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("clouds") || AtmosphericsClient.shouldInstantApplyFor("weather")) {
            CloudSmoothing.fogTintR = targetR;
            CloudSmoothing.fogTintG = targetG;
            CloudSmoothing.fogTintB = targetB;
            CloudSmoothing.fogTintLastNanos = now;
            return new float[]{CloudSmoothing.fogTintR, CloudSmoothing.fogTintG, CloudSmoothing.fogTintB};
        }

        // Elapsed time is capped at 0.5 s, so after a long pause one step closes at most 1 −
        // exp(−0.5/tau) of the gap; a negative difference counts as 0.
        float dt = Math.max(0.0F, Math.min(0.5F, (now - CloudSmoothing.fogTintLastNanos) / 1_000_000_000.0F));
        CloudSmoothing.fogTintLastNanos = now;
        float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
        float baseTau = (cfg == null ? 2.0F : Mth.clamp(cfg.transitionColorTau, 0.05F, 2.0F)) * blendBoost;
        baseTau = Mth.clamp(baseTau, 0.05F, 12.0F);
        // Example: transitionColorTau 1 and multiplier 1 give baseTau 1 and fogTintTau 4 s; the
        // 0.35–8 clamp bounds the result.
        float fogTintTau = Mth.clamp(baseTau * 4.0F, 0.35F, 8.0F);
        float alpha = ambientfog$expAlpha(dt, fogTintTau);
        CloudSmoothing.fogTintR = Mth.lerp(alpha, CloudSmoothing.fogTintR, targetR);
        CloudSmoothing.fogTintG = Mth.lerp(alpha, CloudSmoothing.fogTintG, targetG);
        CloudSmoothing.fogTintB = Mth.lerp(alpha, CloudSmoothing.fogTintB, targetB);
        return new float[]{CloudSmoothing.fogTintR, CloudSmoothing.fogTintG, CloudSmoothing.fogTintB};
    }

    @Unique
    private static float[] ambientfog$getImmediateFogTint(int fogColor, int nightFogColor, long worldTime) {
        // Clearing the flag makes the smoothed path reseed from its exact target when story mode
        // turns on again.
        CloudSmoothing.hasFogTintSmooth = false;
        float fr = ((fogColor >> 16) & 0xFF) / 255.0F;
        float fg = ((fogColor >> 8) & 0xFF) / 255.0F;
        float fb = (fogColor & 0xFF) / 255.0F;
        float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0F;
        float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0F;
        float nfb = (nightFogColor & 0xFF) / 255.0F;
        float nightBlend = ambientfog$getNightBlend(worldTime);
        return new float[]{
                Mth.lerp(nightBlend, fr, nfr),
                Mth.lerp(nightBlend, fg, nfg),
                Mth.lerp(nightBlend, fb, nfb)
        };
    }

    @Unique
    private static float[] ambientfog$getSmoothedTarget(FogConfig cfg, String biomeId, float[] target) {
        long now = System.nanoTime();
        if (!CloudSmoothing.hasSmooth) {
            CloudSmoothing.smoothR = target[0];
            CloudSmoothing.smoothG = target[1];
            CloudSmoothing.smoothB = target[2];
            CloudSmoothing.smoothLastNanos = now;
            CloudSmoothing.hasSmooth = true;
            // Seeding returns the caller's array itself; the other paths return new arrays built
            // from the shared state.
            return target;
        }

        if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("clouds") || AtmosphericsClient.shouldInstantApplyFor("weather")) {
            CloudSmoothing.smoothR = target[0];
            CloudSmoothing.smoothG = target[1];
            CloudSmoothing.smoothB = target[2];
            CloudSmoothing.smoothLastNanos = now;
            return new float[]{CloudSmoothing.smoothR, CloudSmoothing.smoothG, CloudSmoothing.smoothB};
        }

        float dt = Math.max(0.0F, Math.min(0.5F, (now - CloudSmoothing.smoothLastNanos) / 1_000_000_000.0F));
        CloudSmoothing.smoothLastNanos = now;
        float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
        float colorTau = (cfg == null ? 2.0F : Mth.clamp(cfg.transitionColorTau, 0.05F, 2.0F)) * blendBoost;
        colorTau = Mth.clamp(colorTau, 0.05F, 12.0F);
        float alpha = ambientfog$expAlpha(dt, colorTau);
        CloudSmoothing.smoothR = Mth.lerp(alpha, CloudSmoothing.smoothR, target[0]);
        CloudSmoothing.smoothG = Mth.lerp(alpha, CloudSmoothing.smoothG, target[1]);
        CloudSmoothing.smoothB = Mth.lerp(alpha, CloudSmoothing.smoothB, target[2]);
        return new float[]{CloudSmoothing.smoothR, CloudSmoothing.smoothG, CloudSmoothing.smoothB};
    }

    @Unique
    private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0F) {
            return 1.0F;
        }
        return (float) (1.0D - Math.exp(-dtSeconds / tauSeconds));
    }

    @Unique
    private static float ambientfog$getNightBlend(long worldTime) {
        long dayTime = worldTime % 24000L;
        // Java's % keeps the sign, so negative times are shifted into range; −1000 becomes 23000.
        if (dayTime < 0L) {
            dayTime += 24000L;
        }

        if (dayTime < 12000L) {
            return 0.0F;
        }
        if (dayTime < 14000L) {
            return ambientfog$smoothstep(12000.0F, 14000.0F, dayTime);
        }
        if (dayTime <= 22000L) {
            return 1.0F;
        }
        if (dayTime <= 24000L) {
            return 1.0F - ambientfog$smoothstep(22000.0F, 24000.0F, dayTime);
        }
        return 0.0F;
    }

    @Unique
    private static float ambientfog$getTwilightCloudTimeFactor(FogConfig cfg, long worldTime) {
        // Without a config there is no twilight window, so twilight tinting is off.
        if (cfg == null) {
            return 0.0F;
        }
        float sunset = DayCycleWindowUtil.factor(worldTime, cfg.twilightSunsetTime);
        float sunrise = DayCycleWindowUtil.factor(worldTime, cfg.twilightSunriseTime);
        return Math.max(sunset, sunrise);
    }


    @Unique
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0.0F : 1.0F;
        }
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    @Unique
    private static float ambientfog$getWeatherDarken() {
        return 0.0F;
    }

    @Unique
    private static int ambientfog$getRainCloudColor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return 0xFFFFFF;
        }
        WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                mc.level,
                new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );
        return settings.rainCloudColor & 0xFFFFFF;
    }


    @Unique
    private static int ambientfog$getThunderCloudColor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return 0xFFFFFF;
        }
        WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                mc.level,
                new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );
        return settings.thunderCloudColor & 0xFFFFFF;
    }

    @Unique
    private static float ambientfog$getWeatherCloudNightDarkening() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return 0.0F;
        }
        WeatherSettings settings = AtmosphericEnvironmentVisuals.resolveWeatherSettings(
                mc.level,
                new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );
        return settings.cloudNightColorDarkening;
    }

    @Unique
    private static CloudsSettings ambientfog$getEnabledCloudSettings() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.clouds == null) {
            return null;
        }
        CloudsSettings clouds = cfg.clouds;
        clouds.sanitize();
        return clouds.enabled ? clouds : null;
    }

    @Unique
    private static CloudsSettings ambientfog$getActiveStoryCloudSettings() {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        return clouds != null && clouds.storeModeCloud ? clouds : null;
    }
}
