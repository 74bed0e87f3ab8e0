/*
 * Hooks the vanilla sky renderer so stars, sun, moon and the horizon disc follow the mod config
 * from AmbientFogClient.getConfig(). Stars are drawn in layers: after the vanilla renderStars
 * pass, its TAIL hook calls renderStars again for each extra layer with a rotated pose. Static
 * fields (the extra-stars flag, layer index, count factor and day flag) tell the HEAD and
 * drawIndexed hooks which pass they are changing. A TAIL hook on renderSunMoonAndStars repeats the
 * whole star path with the day settings when vanilla stars are nearly invisible. Sun and moon
 * quads are rescaled and followed by a lazily built bloom quad drawn in its own render pass. Sky
 * bodies and the twilight ring are skipped when the camera is below the world.
 */
package com.briletro.ambientfog.mixin;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.StarsSettings;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(SkyRenderer.class)
public abstract class SkyRenderingMixin {
    /**
     * Distance below the world's minimum Y at which the sky is hidden; with a minimum Y of -64,
     * hiding starts once the camera is below -65.5.
     */
    private static final double AMBIENTFOG_VOID_HIDE_OFFSET = 1.5D;
    /**
     * Brightness passed into the day-star pass; the HEAD brightness hook then multiplies it by
     * dayBrightness and the flicker.
     */
    private static final float AMBIENTFOG_DAY_STAR_BRIGHTNESS = 1.0F;
    /**
     * Sprite ids looked up in the celestials atlas; if a sprite is absent, its bloom is simply not
     * drawn.
     */
    private static final Identifier AMBIENTFOG_SUN_BLOOM_TEXTURE = Identifier.withDefaultNamespace("sun_glow");
    private static final Identifier AMBIENTFOG_MOON_BLOOM_TEXTURE = Identifier.withDefaultNamespace("moon_glow");
    /**
     * True while the TAIL hook draws extra layers, so the re-entered renderStars neither recurses
     * into more layers nor overwrites the captured base brightness.
     */
    private static boolean ambientfog$renderingExtraStars = false;
    /**
     * Set only inside renderDayStars; makes the getActive* helpers and the star size read the day*
     * settings.
     */
    private static boolean ambientfog$renderingDayStars = false;
    /**
     * 0 means the vanilla pass; 1 and up are extra layers, which choose their own count factor and
     * twinkle speed, phase and strength.
     */
    private static int ambientfog$starLayer = 0;
    /**
     * Fraction of the index count drawn by the current extra layer: 1 for a full layer, or the
     * leftover fraction for the last one.
     */
    private static float ambientfog$layerCountFactor = 1.0F;
    /**
     * Raw brightness argument captured from the last non-extra pass, so each extra layer starts
     * from the unmodified value and is not multiplied twice.
     */
    private static float ambientfog$baseStarBrightness = 1.0F;

    /**
     * Source of the bloom sprites and the texture bound in the overlay render pass.
     */
    @Final
    @Shadow
    private TextureAtlas celestialsAtlas;

    /**
     * Shared quad index buffer; the overlay asks it for 6 indices, enough for one quad.
     */
    @Final
    @Shadow
    private RenderSystem.AutoStorageIndexBuffer quadIndices;

    @Final
    @Mutable
    @Shadow
    private GpuBuffer starBuffer;

    @Shadow
    private int starIndexCount;

    /**
     * Calling this runs the full vanilla method again, including every hook in this class that
     * targets renderStars.
     */
    @Shadow
    private void renderStars(float starBrightness, PoseStack matrices) {
    }

    /**
     * Regenerates the star geometry; its 0.15 and 0.1 size constants are scaled by the configured
     * size below.
     */
    @Shadow
    private GpuBuffer buildStars() {
        return null;
    }

    /**
     * Builds the vertex buffer for one textured quad; used here for both bloom quads.
     */
    @Shadow
    private static GpuBuffer buildCelestialQuad(String name, TextureAtlasSprite sprite) {
        return null;
    }

    /**
     * Size the current starBuffer was built with; -1 can never match a clamped size (at least
     * 0.5), so the first renderStars call rebuilds.
     */
    @Unique
    private float ambientfog$appliedStarSize = -1.0F;

    /**
     * Rebuilds the star buffer lazily at the start of renderStars when the configured size changed
     * by 0.0001 or more. During the day pass the size comes from daySize, so a daySize unlike size
     * causes a rebuild whenever the active pass switches.
     */
    @Inject(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"))
    private void ambientfog$applyRealtimeStarSize(float starBrightness, PoseStack matrices,
            CallbackInfo ci) {
        float configured = ambientfog$getConfiguredStarSize();
        if (Math.abs(configured - this.ambientfog$appliedStarSize) < 0.0001F) {
            return;
        }
        try {
            // The new buffer is stored before the old one is closed, so the field never refers to
            // a closed buffer.
            GpuBuffer oldBuffer = this.starBuffer;
            GpuBuffer newBuffer = this.buildStars();
            this.starBuffer = newBuffer;
            if (oldBuffer != null) {
                oldBuffer.close();
            }
            // Records the size even after a failed rebuild (see catch), so the rebuild is not
            // retried every frame.
            this.ambientfog$appliedStarSize = configured;
        } catch (Throwable ignored) {
            // Keep vanilla star geometry if rebuild fails.
            this.ambientfog$appliedStarSize = configured;
        }
    }

    @ModifyArg(
            method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SkyRenderer;renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V"
            ),
            index = 0
    )
    private float ambientfog$forceDayStars(float starBrightness) {
        return starBrightness;
    }

    /**
     * Rewrites renderStars' brightness argument at HEAD, so it applies to the vanilla pass, every
     * extra layer and the day pass.
     */
    @ModifyVariable(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float ambientfog$modifyStarBrightness(float starBrightness) {
        // Only passes not started by the extra-layer loop record the raw brightness that the
        // layers reuse.
        if (!ambientfog$renderingExtraStars) {
            ambientfog$baseStarBrightness = starBrightness;
        }
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.stars == null) {
            return starBrightness;
        }

        StarsSettings stars = cfg.stars;
        stars.sanitize();
        if (!stars.enabled) {
            return starBrightness;
        }

        // The brightness multiplier is clamped to 0..2, so the stars can be dimmed or doubled
        // before the final clamp.
        float result = starBrightness;
        result *= getActiveBrightness(stars);

        // Game time drives the flicker; with no level it stays 0 and the flicker is a constant per
        // layer.
        long worldTime = 0L;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            worldTime = mc.level.getGameTime();
        }

        // Each layer's flicker speed is 0.22 + 0.05 × (layer mod 5): layer 0 gives 0.22, layer 3
        // gives 0.37, and layer 5 repeats layer 0's speed.
        float t = worldTime * (0.22F + (0.05F * (ambientfog$starLayer % 5)));
        float phase = ambientfog$starLayer * 1.73F;
        // The twinkle strength is scaled by 0.65 to 0.99 per layer from (layer × 37 mod 100) /
        // 100: layer 0 gives 0.65, layer 1 gives 0.65 + 0.35 × 0.37 ≈ 0.78.
        float layerTwinkle = getActiveTwinkle(stars) * (0.65F + 0.35F * (((ambientfog$starLayer * 37) % 100) / 100.0F));
        // Two sines with amplitudes 0.24 and 0.12 sum to at most ±0.36; with twinkle 1 on layer 0
        // the factor stays within 1 ± 0.234.
        float flicker = 1.0F + (float) ((Math.sin(t + phase) * 0.24D) + (Math.sin((t * 1.91F) + phase * 0.6F) * 0.12F))
                * layerTwinkle;
        // The result is clamped to 0..1, so a brightness multiplier above 1 saturates instead of
        // overflowing.
        return Mth.clamp(result * flicker, 0.0F, 1.0F);
    }

    /**
     * Replaces the index count that renderStars passes to drawIndexed, thinning or splitting the
     * star set per pass.
     */
    @ModifyArg(
            method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIII)V"
            ),
            index = 2
    )
    private int ambientfog$modifyStarCount(int originalIndexCount) {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.stars == null) {
            return originalIndexCount;
        }

        StarsSettings stars = cfg.stars;
        stars.sanitize();
        if (!stars.enabled) {
            return originalIndexCount;
        }

        float amount = getActiveAmount(stars);
        float factor;
        // Example: an amount of 250 gives factor 1 here; the extra 150% is drawn as extra layers
        // by the TAIL hook.
        if (ambientfog$starLayer == 0) {
            // The base layer controls vanilla stars (0..100%).
            factor = Mth.clamp(amount / 100.0F, 0.0F, 1.0F);
        } else {
            // Additional orbit layers are controlled via ambientfog$layerCountFactor.
            factor = Mth.clamp(ambientfog$layerCountFactor, 0.0F, 1.0F);
        }

        // The count is truncated and rounded down to a multiple of 6, so only whole six-index
        // quads are drawn; 9000 × 0.333 = 2997 becomes 2994.
        int count = Math.max(0, (int) (originalIndexCount * factor));
        return count - (count % 6);
    }

    /**
     * Runs after each renderStars call and draws the stars above 100% as extra rotated copies of
     * the same buffer.
     */
    @Inject(method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("TAIL"))
    private void ambientfog$renderExtraStars(float starBrightness, PoseStack matrices, CallbackInfo ci) {
        // Calls made by drawLayer reach this TAIL hook too; returning keeps the layers from
        // nesting.
        if (ambientfog$renderingExtraStars) {
            return;
        }

        FogConfig cfg = AmbientFogClient.getConfig();
        // Resets the layer state so a later pass does not inherit a stale layer index or count
        // factor.
        if (cfg == null || cfg.stars == null || matrices == null) {
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0F;
            return;
        }

        StarsSettings stars = cfg.stars;
        stars.sanitize();
        if (!stars.enabled) {
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0F;
            return;
        }

        // Example: an amount of 350 gives over = 2.5, so 2 full layers and one half layer; 100 or
        // less gives none, and the 1500 cap gives at most 14 full layers.
        float amount = getActiveAmount(stars);
        float over = Math.max(0.0F, amount - 100.0F) / 100.0F;
        int fullLayers = (int) Math.floor(over);
        float partialLayer = over - fullLayers;

        // Set before drawing so the re-entered hooks treat these calls as extra layers.
        ambientfog$renderingExtraStars = true;
        int layer = 1;

        // The rotation index is i + 1, and the partial layer uses fullLayers + 1, so every layer
        // gets a distinct orientation.
        for (int i = 0; i < fullLayers; i++) {
            ambientfog$drawLayer(matrices, ambientfog$baseStarBrightness, layer++, 1.0F, i + 1);
        }
        // A leftover under 1% is skipped rather than drawing a nearly empty layer.
        if (partialLayer > 0.01F) {
            ambientfog$drawLayer(matrices, ambientfog$baseStarBrightness, layer++, partialLayer, fullLayers + 1);
        }

        // Restores the vanilla state after the loop so the next renderStars call starts as layer
        // 0.
        ambientfog$renderingExtraStars = false;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0F;
    }

    /**
     * After the vanilla sky bodies, draws a second star pass with the day settings when vanilla
     * stars are too dim to see.
     */
    @Inject(
            method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderDayStars(PoseStack matrices, float sunAngle, float moonAngle, float starAngle,
            MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) {
            return;
        }

        StarsSettings stars = cfg.stars;
        stars.sanitize();
        // Runs only when vanilla's own star brightness is 0.05 or less, so day stars replace faint
        // stars instead of stacking on visible ones.
        if (!stars.enabled || !stars.dayStars || starBrightness > 0.05F) {
            return;
        }

        // The flag must stay set for the whole renderStars call, because the size, brightness,
        // count and layer hooks read it inside.
        ambientfog$renderingDayStars = true;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0F;
        // This call runs every renderStars hook with renderingDayStars set, so the day settings
        // apply, including extra layers. dayBrightness is applied at HEAD.
        renderStars(AMBIENTFOG_DAY_STAR_BRIGHTNESS, matrices);
        // Clearing it afterwards returns every getter to the night settings for the next frame.
        ambientfog$renderingDayStars = false;
    }

    /**
     * Amount is a percentage of the vanilla star count, clamped to 0..1500.
     */
    private static float getActiveAmount(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayAmount : stars.amount;
        return Mth.clamp(value, 0.0F, 1500.0F);
    }

    private static float getActiveBrightness(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayBrightness : stars.brightness;
        return Mth.clamp(value, 0.0F, 2.0F);
    }

    private static float getActiveTwinkle(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayTwinkle : stars.twinkle;
        return Mth.clamp(value, 0.0F, 1.0F);
    }

    /**
     * Rotates the pose by index × 31° about Y and index × 17° about X (index 2 gives 62° and 34°),
     * so each layer spreads the same stars over new sky positions. It then sets the statics the
     * re-entered hooks read and restores the pose afterwards.
     */
    private void ambientfog$drawLayer(PoseStack matrices, float brightness, int layer, float countFactor, int index) {
        matrices.pushPose();
        matrices.mulPose(Axis.YP.rotationDegrees(index * 31.0F));
        matrices.mulPose(Axis.XP.rotationDegrees(index * 17.0F));

        ambientfog$starLayer = layer;
        ambientfog$layerCountFactor = countFactor;
        renderStars(brightness, matrices);

        matrices.popPose();
    }

    /**
     * Scales the base star size in buildStars; a size of 2 turns 0.15 into 0.3.
     */
    @ModifyConstant(method = "buildStars()Lcom/mojang/blaze3d/buffers/GpuBuffer;", constant = @Constant(floatValue = 0.15F))
    private float ambientfog$modifyStarBaseSize(float original) {
        return original * ambientfog$getConfiguredStarSize();
    }

    /**
     * Scales the random part of the star size the same way; a size of 2 turns 0.1 into 0.2.
     */
    @ModifyConstant(method = "buildStars()Lcom/mojang/blaze3d/buffers/GpuBuffer;", constant = @Constant(floatValue = 0.1F))
    private float ambientfog$modifyStarRandomSize(float original) {
        return original * ambientfog$getConfiguredStarSize();
    }

    /**
     * Replaces the X and Z arguments of the sun quad's scale with 30 × the configured scale (1.5
     * gives 45) and leaves Y unchanged.
     */
    @ModifyArgs(
            method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"
            )
    )
    private void ambientfog$modifySunScaleArgs(Args args) {
        float scale = ambientfog$getConfiguredSunScale();
        args.set(0, 30.0F * scale);
        args.set(2, 30.0F * scale);
    }

    /**
     * Draws the sun bloom after the sun, in the same pose, fading with the sun's alpha.
     */
    @Inject(method = "renderSun(FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("TAIL"))
    private void ambientfog$renderSunBloom(float alpha, PoseStack matrices, CallbackInfo ci) {
        // A sun that is practically transparent gets no bloom and no render pass.
        if (alpha <= 0.001F) {
            return;
        }

        GpuBuffer bloomBuffer = ambientfog$getOrCreateSunBloomVertexBuffer();
        if (bloomBuffer == null) {
            return;
        }

        // The base scale 30 matches the sun quad. With the defaults (sun scale 1, bloom scale 5)
        // the bloom spans 150 units, and its alpha is the sun's alpha times the bloom brightness.
        ambientfog$renderCelestialOverlay(
                bloomBuffer,
                matrices,
                30.0F,
                ambientfog$getConfiguredSunScale() * ambientfog$getConfiguredSunBloomScale(),
                alpha * ambientfog$getConfiguredSunBloomBrightness(),
                "AmbientFog sun bloom"
        );
    }

    /**
     * The same as the sun: X and Z become 20 × the configured moon scale.
     */
    @ModifyArgs(
            method = "renderMoon(Lnet/minecraft/world/level/MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"
            )
    )
    private void ambientfog$modifyMoonScaleArgs(Args args) {
        float scale = ambientfog$getConfiguredMoonScale();
        args.set(0, 20.0F * scale);
        args.set(2, 20.0F * scale);
    }

    @Inject(method = "renderMoon(Lnet/minecraft/world/level/MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("TAIL"))
    private void ambientfog$renderMoonBloom(MoonPhase phase, float alpha, PoseStack matrices, CallbackInfo ci) {
        if (alpha <= 0.001F) {
            return;
        }

        GpuBuffer bloomBuffer = ambientfog$getOrCreateMoonBloomVertexBuffer();
        if (bloomBuffer == null) {
            return;
        }

        // Moon bloom mirrors the sun bloom with base scale 20, so the defaults give 100 units.
        ambientfog$renderCelestialOverlay(
                bloomBuffer,
                matrices,
                20.0F,
                ambientfog$getConfiguredMoonScale() * ambientfog$getConfiguredMoonBloomScale(),
                alpha * ambientfog$getConfiguredMoonBloomBrightness(),
                "AmbientFog moon bloom"
        );
    }

    /**
     * Draws one quad from the celestials atlas into the main target's color and depth with no
     * clears, placed 100 units up and scaled in X and Z. The model-view push is undone after the
     * render pass closes.
     */
    @Unique
    private void ambientfog$renderCelestialOverlay(
            GpuBuffer vertexBuffer,
            PoseStack matrices,
            float baseScale,
            float configuredScale,
            float alpha,
            String debugName
    ) {
        if (vertexBuffer == null || alpha <= 0.001F || matrices == null) {
            return;
        }

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.mul(matrices.last().pose());
        modelView.translate(0.0F, 100.0F, 0.0F);
        modelView.scale(baseScale * configuredScale, 1.0F, baseScale * configuredScale);

        DynamicUniforms dynamicUniforms = RenderSystem.getDynamicUniforms();
        // White tint with only the alpha varied, so the sprite keeps its own colors and fades as a
        // whole.
        GpuBufferSlice dynamicTransforms = dynamicUniforms.writeTransform(modelView, new Vector4f(1.0F, 1.0F, 1.0F, alpha), new Vector3f(), new Matrix4f());

        Minecraft client = Minecraft.getInstance();
        RenderTarget target = client.getMainRenderTarget();
        CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();

        // The try-with-resources block closes the pass before the matrix is popped.
        try (RenderPass renderPass = commandEncoder.createRenderPass(() -> debugName, target.getColorTextureView(), OptionalInt.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
            renderPass.setPipeline(RenderPipelines.CELESTIAL);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.bindTexture("Sampler0", this.celestialsAtlas.getTextureView(), this.celestialsAtlas.getSampler());
            renderPass.setVertexBuffer(0, vertexBuffer);
            renderPass.setIndexBuffer(this.quadIndices.getBuffer(6), this.quadIndices.type());
            renderPass.drawIndexed(0, 0, 6, 1);
        }

        modelView.popMatrix();
    }

    /**
     * Size falls back to 1 with no config and is clamped to 0.5..3; it is read both by buildStars
     * and by the rebuild check.
     */
    @Unique
    private static float ambientfog$getConfiguredStarSize() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.stars == null) {
            return 1.0F;
        }
        cfg.stars.sanitize();
        float value = ambientfog$renderingDayStars ? cfg.stars.daySize : cfg.stars.size;
        return Mth.clamp(value, 0.5F, 3.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredSunScale() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null) {
            return 1.0F;
        }
        // A value of 0 or less means unset and becomes 1; the result is clamped to 0.25..3.
        return Mth.clamp(cfg.sunTextureScale <= 0.0F ? 1.0F : cfg.sunTextureScale, 0.25F, 3.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredMoonScale() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null) {
            return 1.0F;
        }
        return Mth.clamp(cfg.moonTextureScale <= 0.0F ? 1.0F : cfg.moonTextureScale, 0.25F, 3.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredSunBloomScale() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null) {
            return 5.0F;
        }
        // A value of 0 or less falls back to 5; the result is clamped to 1..5, so the bloom is
        // never smaller than the sun.
        return Mth.clamp(cfg.sunBloomScale <= 0.0F ? 5.0F : cfg.sunBloomScale, 1.0F, 5.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredSunBloomBrightness() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null) {
            return 0.65F;
        }
        // There is no fallback for 0 here, so a brightness of 0 hides the bloom through the
        // overlay's alpha check.
        return Mth.clamp(cfg.sunBloomBrightness, 0.0F, 1.5F);
    }

    @Unique
    private static float ambientfog$getConfiguredMoonBloomScale() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null) {
            return 5.0F;
        }
        return Mth.clamp(cfg.moonBloomScale <= 0.0F ? 5.0F : cfg.moonBloomScale, 1.0F, 5.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredMoonBloomBrightness() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null) {
            return 0.4F;
        }
        return Mth.clamp(cfg.moonBloomBrightness, 0.0F, 1.5F);
    }

    /**
     * Built on first use, owned by this renderer and closed by the close() hook.
     */
    @Unique
    private GpuBuffer ambientfog$sunBloomVertexBuffer = null;

    @Unique
    private GpuBuffer ambientfog$moonBloomVertexBuffer = null;

    /**
     * Releases both bloom buffers when the renderer closes and nulls them, so a later call would
     * rebuild them.
     */
    @Inject(method = "close()V", at = @At("TAIL"))
    private void ambientfog$closeSunBloomBuffer(CallbackInfo ci) {
        if (this.ambientfog$sunBloomVertexBuffer != null) {
            this.ambientfog$sunBloomVertexBuffer.close();
            this.ambientfog$sunBloomVertexBuffer = null;
        }
        if (this.ambientfog$moonBloomVertexBuffer != null) {
            this.ambientfog$moonBloomVertexBuffer.close();
            this.ambientfog$moonBloomVertexBuffer = null;
        }
    }

    /**
     * A missing sprite returns null without caching, so the lookup is retried on the next frame.
     */
    @Unique
    private GpuBuffer ambientfog$getOrCreateSunBloomVertexBuffer() {
        if (this.ambientfog$sunBloomVertexBuffer != null) {
            return this.ambientfog$sunBloomVertexBuffer;
        }

        TextureAtlasSprite bloomSprite = this.celestialsAtlas.getSprite(AMBIENTFOG_SUN_BLOOM_TEXTURE);
        if (bloomSprite == null) {
            return null;
        }

        this.ambientfog$sunBloomVertexBuffer = buildCelestialQuad("AmbientFog sun bloom quad", bloomSprite);
        return this.ambientfog$sunBloomVertexBuffer;
    }

    @Unique
    private GpuBuffer ambientfog$getOrCreateMoonBloomVertexBuffer() {
        if (this.ambientfog$moonBloomVertexBuffer != null) {
            return this.ambientfog$moonBloomVertexBuffer;
        }

        TextureAtlasSprite bloomSprite = this.celestialsAtlas.getSprite(AMBIENTFOG_MOON_BLOOM_TEXTURE);
        if (bloomSprite == null) {
            return null;
        }

        this.ambientfog$moonBloomVertexBuffer = buildCelestialQuad("AmbientFog moon bloom quad", bloomSprite);
        return this.ambientfog$moonBloomVertexBuffer;
    }

    /**
     * Cancelling at HEAD skips the sun, the moon, the stars and this method's TAIL hooks,
     * including the day stars and the blooms.
     */
    @Inject(
            method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ambientfog$removeSkyBodiesInVoid(PoseStack matrices, float sunAngle, float moonAngle, float starAngle,
            MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && ambientfog$shouldHideSkyInVoid(mc.level, mc.gameRenderer.getMainCamera())) {
            ci.cancel();
        }
    }

    /**
     * Puts the clamped horizon radius (0.25..4, default 1) into the fourth component of the sky
     * disc's color vector and keeps its RGB.
     */
    @ModifyArg(
            method = "renderSkyDisc(I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/DynamicUniforms;writeTransform(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"
            ),
            index = 1
    )
    private Vector4fc ambientfog$injectHorizonRadius(Vector4fc original) {
        float radius = 1.0F;
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg != null && cfg.sky != null) {
            cfg.sky.sanitize();
            radius = Mth.clamp(cfg.sky.fogBlendHorizonRadius, 0.25F, 4.0F);
        }

        return new Vector4f(original.x(), original.y(), original.z(), radius);
    }

    /**
     * Replaces the sky disc's third transform argument: X carries the gradient strength (0..2), Y
     * the shift (-50..50), and Z is kept.
     */
    @ModifyArg(
            method = "renderSkyDisc(I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/DynamicUniforms;writeTransform(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"
            ),
            index = 2
    )
    private Vector3fc ambientfog$injectHorizonTuning(Vector3fc original) {
        float strength = 1.0F;
        float shift = 0.0F;
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg != null && cfg.sky != null) {
            cfg.sky.sanitize();
            strength = Mth.clamp(cfg.sky.fogBlendHorizonGradient, 0.0F, 2.0F);
            shift = Mth.clamp(cfg.sky.fogBlendHorizonShift, -50.0F, 50.0F);
        }

        return new Vector3f(strength, shift, original.z());
    }

    /**
     * Skips the sunrise and sunset ring when the config disables it or the camera is in the void.
     */
    @Inject(method = "renderSunriseAndSunset", at = @At("HEAD"), cancellable = true)
    private void ambientfog$disableTwilightRing(PoseStack matrices, float angleRadians, int color, CallbackInfo ci) {
        FogConfig cfg = AmbientFogClient.getConfig();
        Minecraft mc = Minecraft.getInstance();
        boolean hideInVoid = mc.level != null && ambientfog$shouldHideSkyInVoid(mc.level, mc.gameRenderer.getMainCamera());
        if ((cfg != null && cfg.disableTwilightRing) || hideInVoid) {
            ci.cancel();
        }
    }

    /**
     * Hides the sky only when removeSkyInVoid is set and the camera is more than the offset below
     * the world's minimum Y; missing inputs count as not in the void.
     */
    private static boolean ambientfog$shouldHideSkyInVoid(ClientLevel world, Camera camera) {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || !cfg.removeSkyInVoid || world == null || camera == null) {
            return false;
        }

        Vec3 cameraPos = camera.position();
        if (cameraPos == null) {
            return false;
        }

        return cameraPos.y < (double) world.getMinY() - AMBIENTFOG_VOID_HIDE_OFFSET;
    }
}
