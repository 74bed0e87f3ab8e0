/*
 * Changes how class_9975 draws the sky through Mixin hooks: star count, brightness, size and
 * twinkle, extra rotated star layers, a seeded coloured-star renderer, faint stars under day
 * settings, sun and moon scale and rotation, horizon fog parameters, and hiding sky bodies below
 * the world. Each hook reads FogConfig from AtmosphericsClient.getConfig() on every call, and most
 * leave the vanilla values in place when the config or its section is null. The star hooks share
 * static state: a layer number, a count factor, an extra-layer flag and a day flag. A caller sets
 * this state, calls method_62310 again, and then resets it, so the HEAD and TAIL hooks on that
 * method know which layer and which group of settings they serve. The flags stop the extra-layer
 * and day-star calls from recursing without end.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.StarsSettings;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_1059;
import net.minecraft.class_12131;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_9801;
import net.minecraft.class_9975;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9975.class)
public abstract class SkyRenderingMixin {

    /**
     * Shadowed vanilla fields. Only field_53145 is used here: it holds the star buffer that the
     * size hook replaces.
     */
    @Shadow @Final private class_1059 field_63580;
    @Shadow @Final private RenderSystem.class_5590 field_62961;
    @Shadow @Final @Mutable private GpuBuffer field_53145;

    /**
     * Vanilla builder for the star buffer. The two ModifyConstant hooks below scale its 0.15 and
     * 0.1 size constants, so calling it after a size change gives larger or smaller stars.
     */
    @Shadow protected abstract GpuBuffer method_65233();
    /**
     * Shadow of the star-drawing method. Mixin binds calls to it to the target's real method, so
     * calling it here runs vanilla star drawing again, along with every hook on it.
     */
    @Shadow private void method_62310(float starBrightness, class_4587 matrices) {
    }

    // Rebuild the vanilla star buffer when the configured star size changes
    @Inject(method = "method_62310(FLnet/minecraft/class_4587;)V", at = @At("HEAD"))
    private void ambientfog$applyRealtimeStarSize(float starBrightness, class_4587 matrices, CallbackInfo ci) {
        // This check is skipped when the coloured path is on, because that path cancels vanilla
        // drawing and builds its own quads each frame, so the vanilla buffer is not needed.
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg != null && cfg.stars != null && cfg.stars.colored) {
            return;
        }

        float configured = ambientfog$getConfiguredStarSize();
        // The field starts at -1. The configured size is bounded to 0.5..3, so the first call
        // always rebuilds. After that, the buffer is rebuilt only when the size moves by 0.0001 or
        // more.
        if (Math.abs(configured - ambientfog$appliedStarSize) < 0.0001F) {
            return;
        }

        // The new buffer is stored before the old one is closed, so the field never points at a
        // closed buffer.
        try {
            GpuBuffer old = this.field_53145;
            GpuBuffer newBuffer = this.method_65233();
            this.field_53145 = newBuffer;
            if (old != null) old.close();
            ambientfog$appliedStarSize = configured;
        } catch (Throwable ignored) {
            // The size is recorded even on failure, so a build that keeps failing is not retried
            // on every frame.
            ambientfog$appliedStarSize = configured;
        }
    }

    // Remember the last applied size to avoid rebuilding the buffer every frame
    @Unique
    private float ambientfog$appliedStarSize = -1.0F;

    // Draws tinted stars, denser around a few random cluster directions
    @Unique
    private void ambientfog$renderColoredStars(float starBrightness, class_4587 matrices, float countFactor) {
        // Draws the coloured stars directly into a fresh mesh on each call. Positions come from a
        // seeded random, so they stay the same from frame to frame, while alpha changes over time
        // for the twinkle.
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) return;
        cfg.stars.sanitize();
        // Combined brightness: the caller's value times the day or night brightness setting. A
        // zero result, or a zero count factor, returns before any mesh is started.
        float totalBrightness = starBrightness * getActiveBrightness(cfg.stars);
        if (totalBrightness <= 0.0F || countFactor <= 0.0F) return;

        long time = 0L;
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1687 != null) {
            // The time stays 0 when there is no client world, so the twinkle stays still.
            time = mc.field_1687.method_75260();
        }
        float starSize = ambientfog$getConfiguredStarSize();
        float twinkle = getActiveTwinkle(cfg.stars);
        // A quad builder that stores position and colour per vertex. Each star below adds 4 or 20
        // vertices.
        class_287 builder = class_289.method_1348().method_60827(VertexFormat.class_5596.field_27382, class_290.field_1576);
        Matrix4f pose = matrices.method_23760().method_23761();

        // Fixed seed per layer so the pattern stays stable between frames
        long seed = 10842L + ambientfog$starLayer * 7919L;
        // Example: layer 0 uses seed 10842, and layer 1 uses 10842 + 7919 = 18761. Each layer
        // therefore gets its own fixed pattern.
        class_5819 random = class_5819.method_43049(seed);
        float radius = 100.0F;
        int drawn = 0;
        // Example: a factor of 0.5 gives a target of 750 stars and, just below, a limit of
        // max(3000, 4500) = 4500 candidate points. The limit stops the loop when the cluster test
        // rejects most points.
        int target = Math.round(1500.0F * countFactor);

        // Cluster centres on the unit sphere
        class_5819 clusterRandom = class_5819.method_43049(seed ^ 0xABCD1234L);
        int clusterCount = 10;
        Vector3f[] clusters = new Vector3f[clusterCount];
        for (int c = 0; c < clusterCount; c++) {
            float cx, cy, cz, lenSq;
            do {
                cx = clusterRandom.method_43057() * 2.0F - 1.0F;
                cy = clusterRandom.method_43057() * 2.0F - 1.0F;
                cz = clusterRandom.method_43057() * 2.0F - 1.0F;
                lenSq = cx * cx + cy * cy + cz * cz;
            } while (lenSq <= 0.01F || lenSq >= 1.0F);
            float inv = 1.0F / (float)Math.sqrt(lenSq);
            clusters[c] = new Vector3f(cx * inv, cy * inv, cz * inv);
        }

        // The loop stops at whichever comes first: the target number of accepted stars or the
        // candidate limit. With strong clustering, fewer stars than the target can be drawn.
        int maxCandidates = Math.max(3000, target * 6);
        for (int i = 0; i < maxCandidates && drawn < target; i++) {
            float rx = random.method_43057() * 2.0F - 1.0F;
            float ry = random.method_43057() * 2.0F - 1.0F;
            float rz = random.method_43057() * 2.0F - 1.0F;
            float lenSq = rx * rx + ry * ry + rz * rz;
            // Same inside-the-ball test as for the clusters. Coordinates are not yet normalised,
            // so distances to clusters are measured from the raw point.
            if (lenSq <= 0.01F || lenSq >= 1.0F) continue;

            // Acceptance chance falls off with distance to the nearest cluster
            float minDistSq = Float.MAX_VALUE;
            // Finds the squared distance to the nearest of the 10 cluster directions.
            for (int c = 0; c < clusterCount; c++) {
                float dx = rx - clusters[c].x();
                float dy = ry - clusters[c].y();
                float dz = rz - clusters[c].z();
                float dSq = dx * dx + dy * dy + dz * dz;
                if (dSq < minDistSq) minDistSq = dSq;
            }
            // Example: a point on a cluster gives exp(0) = 1, and a squared distance of 0.25 gives
            // exp(-2) ≈ 0.135. The value then goes through class_3532.method_16439 with 0.1 and
            // 1.0 before the random acceptance test.
            float density = (float)Math.exp(-minDistSq * 8.0F);
            density = class_3532.method_16439(0.1F, density, 1.0F);
            if (random.method_43057() > density) continue;

            // The counter goes up before the alpha check, so a star that is too dim to draw still
            // counts towards the target.
            drawn++;
            // Example: with a spread of 0.5, the base size is between 0.15 and 0.2. A configured
            // size of 2 then doubles it.
            float baseSize = 0.15F + random.method_43057() * 0.1F * ambientfog$getConfiguredStarSizeSpread();
            float size = baseSize * starSize;
            // Palette entries are packed as 0xRRGGBB, and the shifts below unpack the three 8-bit
            // channels.
            int color = AMBIENTFOG_STAR_PALETTE[random.method_43048(AMBIENTFOG_STAR_PALETTE.length)];
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;

            // Twinkle
            float t = time * (0.22F + 0.05F * (drawn % 5));
            // Each star gets a phase from its index, and its speed from index mod 5: for example,
            // star 7 runs at 0.22 + 0.05 × 2 = 0.32 per tick.
            float phase = drawn * 1.73F;
            // The two sine terms together move flicker by up to ±0.36 times the twinkle setting.
            // For example, at twinkle 1 the range is 0.64..1.36 before the bound of 0..1 on the
            // next line.
            float flicker = 1.0F + (float)((Math.sin(t + phase) * 0.24) + (Math.sin(t * 1.91F + phase * 0.6F) * 0.12F)) * twinkle;
            flicker = class_3532.method_15363(flicker, 0.0F, 1.0F);
            int alpha = class_3532.method_15340((int)(totalBrightness * flicker * 255.0F), 0, 255);
            // Stars whose alpha is 2 or less are skipped, so no near-invisible quads are added.
            if (alpha <= 2) continue;

            Vector3f dir = new Vector3f(rx, ry, rz).normalize();
            // The star sits at radius 100 along its direction, in the space of the current pose.
            Vector3f pos = pose.transformPosition(new Vector3f(dir).mul(radius));
            float rotation = random.method_43057() * 6.2831855F;
            // The quad faces back along the star's direction, with world up as reference, and gets
            // a random roll. The pose's rotation part is then applied, so the quad follows the sky
            // rotation.
            Matrix3f orient = new Matrix3f(pose).mul(new Matrix3f().rotateTowards(new Vector3f(dir).negate(), new Vector3f(0.0F, 1.0F, 0.0F)).rotateZ(-rotation));

            // About 5% of stars are drawn as a plus shape instead of a single square.
            if (random.method_43057() < 0.05F) {
                // Rare plus-shaped star made of five small squares
                float block = size * 1.2F;
                float half = block * 0.5F;
                for (int k = 0; k < 5; k++) {
                    // k=0 is the centre square, k=1 and k=2 sit one square above and below, and
                    // k=3 and k=4 sit one square left and right. Each square has side 1.2 × size.
                    float ox = k == 3 ? -block : (k == 4 ? block : 0.0F);
                    float oy = k == 1 ? block : (k == 2 ? -block : 0.0F);
                    builder.method_60830(new Vector3f(-half + ox, -half + oy, 0.0F).mul(orient).add(pos)).method_1336(r, g, b, alpha);
                    builder.method_60830(new Vector3f(half + ox, -half + oy, 0.0F).mul(orient).add(pos)).method_1336(r, g, b, alpha);
                    builder.method_60830(new Vector3f(half + ox, half + oy, 0.0F).mul(orient).add(pos)).method_1336(r, g, b, alpha);
                    builder.method_60830(new Vector3f(-half + ox, half + oy, 0.0F).mul(orient).add(pos)).method_1336(r, g, b, alpha);
                }
            } else {
                // A single square with half-width `size`, so its full side is twice the size.
                builder.method_60830(new Vector3f(size, -size, 0.0F).mul(orient).add(pos)).method_1336(r, g, b, alpha);
                builder.method_60830(new Vector3f(size, size, 0.0F).mul(orient).add(pos)).method_1336(r, g, b, alpha);
                builder.method_60830(new Vector3f(-size, size, 0.0F).mul(orient).add(pos)).method_1336(r, g, b, alpha);
                builder.method_60830(new Vector3f(-size, -size, 0.0F).mul(orient).add(pos)).method_1336(r, g, b, alpha);
            }
        }

        // The built mesh is checked for null before use. When present, it is drawn through
        // class_12249.method_76023() and then closed.
        class_9801 mesh = builder.method_60794();
        if (mesh != null) {
            class_12249.method_76023().method_60895(mesh);
            mesh.close();
        }
    }

    // Injection: draw custom colored stars
    @Inject(method = "method_62310(FLnet/minecraft/class_4587;)V", at = @At("HEAD"), cancellable = true)
    private void ambientfog$handleColoredStars(float starBrightness, class_4587 matrices, CallbackInfo ci) {
        // At HEAD of method_62310, this hook takes over drawing when coloured stars are on, and
        // leaves everything else to the vanilla path.
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || !cfg.stars.colored) {
            return; // vanilla stars
        }
        StarsSettings s = cfg.stars;
        s.sanitize();
        if (!s.enabled) return;
        long day = 0L;
        net.minecraft.class_310 mc0 = net.minecraft.class_310.method_1551();
        if (mc0 != null && mc0.field_1687 != null) {
            // The day value is the world's method_8532 value mod 24000. Values below 13500 stop
            // drawing unless the day-star flag is set. At that point the call is cancelled, so
            // vanilla draws nothing either.
            day = mc0.field_1687.method_8532() % 24000L;
        }
        // Only draw at night unless rendering day stars
        if (day < 13500L && !ambientfog$renderingDayStars) {
            ci.cancel();
            return;
        }

        // Base layer scales with amount, extra layers use their own factor
        float amount = getActiveAmount(s);
        // Example: an amount of 60 gives a factor of 0.6 for layer 0. An extra layer uses the
        // factor its caller stored, such as 0.5 for a half layer.
        float factor = ambientfog$starLayer == 0 ? class_3532.method_15363(amount / 100.0F, 0.0F, 1.0F) : class_3532.method_15363(ambientfog$layerCountFactor, 0.0F, 1.0F);
        // Returning here without cancelling lets the vanilla drawing continue for this call.
        if (factor <= 0.0F) return; // no stars
        ci.cancel(); // cancel vanilla

        // The call was cancelled at HEAD, so the TAIL hook never runs. This path therefore draws
        // its own extra layers below.
        ambientfog$renderColoredStars(starBrightness, matrices, factor);
        // Additional layer rendering
        if (ambientfog$renderingExtraStars) return; // prevent recursion
        // Example: an amount of 250 gives over = 1.5. That means one full layer with index 1, and
        // a second layer with factor 0.5 and index 2.
        float over = Math.max(0.0F, amount - 100.0F) / 100.0F; // 0..14
        int fullLayers = (int)Math.floor(over);
        float partialLayer = over - fullLayers;
        // The flag makes the nested method_62310 calls return right after drawing their single
        // layer. The state is reset afterwards so the next frame starts at layer 0.
        ambientfog$renderingExtraStars = true;
        int layer = 1;
        // Full layers
        for (int i = 0; i < fullLayers; i++) {
            ambientfog$drawLayer(matrices, starBrightness, layer++, 1.0F, i + 1);
        }
        // Partial layer
        if (partialLayer > 0.01F) ambientfog$drawLayer(matrices, starBrightness, layer++, partialLayer, fullLayers + 1);
        ambientfog$renderingExtraStars = false;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0F;
    }

    // Passes the star brightness through unchanged
    @ModifyArg(method = "method_62307(Lnet/minecraft/class_4587;FFFLnet/minecraft/class_12131;FF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9975;method_62310(FLnet/minecraft/class_4587;)V"), index = 0)
    private float ambientfog$forceDayStars(float starBrightness) {
        // Keep original value
        return starBrightness;
    }

    // Compute brightness for vanilla stars
    @ModifyVariable(method = "method_62310(FLnet/minecraft/class_4587;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float ambientfog$modifyStarBrightness(float starBrightness) {
        // Only the outermost call records the brightness it was given. This parameter is changed
        // at HEAD, so the TAIL hook would otherwise see the changed value; the stored one lets
        // extra layers start from what the caller passed.
        if (!ambientfog$renderingExtraStars) {
            ambientfog$baseStarBrightness = starBrightness;
        }
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) return starBrightness;
        StarsSettings s = cfg.stars;
        s.sanitize();
        if (!s.enabled) return starBrightness;
        if (s.colored) return starBrightness; // colored path handled separately

        long time = 0L;
        long day = 0L;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null && mc.field_1687 != null) {
            time = mc.field_1687.method_75260();
            // Example: a day value of 30000 becomes 6000, which is below 13500. Without the day
            // flag the brightness becomes 0, so vanilla stars are not visible.
            day = mc.field_1687.method_8532() % 24000L;
        }
        if (day < 13500L && !ambientfog$renderingDayStars) return 0.0F; // hide vanilla outside night

        float result = starBrightness;
        result *= getActiveBrightness(s);
        // Twinkle
        float t = time * (0.22F + 0.05F * (ambientfog$starLayer % 5));
        float phase = ambientfog$starLayer * 1.73F;
        // Each layer scales the twinkle by 0.65 to 1.0. For example, layer 2 gives (74 mod 100) /
        // 100 = 0.74, so 0.65 + 0.35 × 0.74 ≈ 0.909. Layer 0 always gets 0.65.
        float layerTwinkle = getActiveTwinkle(s) * (0.65F + 0.35F * ((ambientfog$starLayer * 37) % 100 / 100.0F));
        double s1 = 0.24;
        float s2 = 0.12F;
        float flicker = 1.0F + (float)((Math.sin(t + phase) * s1) + (Math.sin(t * 1.91F + phase * 0.6F) * s2)) * layerTwinkle;
        return class_3532.method_15363(result * flicker, 0.0F, 1.0F);
    }

    // For vanilla star count
    @ModifyArg(method = "method_62310(FLnet/minecraft/class_4587;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIII)V"), index = 2)
    private int ambientfog$modifyStarCount(int originalIndexCount) {
        // Changes the index count passed to the vanilla draw call, so only the first part of the
        // star buffer is drawn.
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) return originalIndexCount;
        StarsSettings s = cfg.stars;
        s.sanitize();
        if (!s.enabled) return originalIndexCount;
        float amount = getActiveAmount(s);
        float factor = ambientfog$starLayer == 0 ? class_3532.method_15363(amount / 100.0F, 0.0F, 1.0F) : class_3532.method_15363(ambientfog$layerCountFactor, 0.0F, 1.0F);
        int count = Math.max(0, (int)(originalIndexCount * factor));
        // Example: 1000 indices with a factor of 0.5 gives 500. Rounding down to a multiple of 6
        // gives 498, so a whole number of two-triangle quads is drawn.
        count -= count % 6; // keep full quads
        return count;
    }

    // Extra rotated star layers when the amount exceeds 100
    @Inject(method = "method_62310(FLnet/minecraft/class_4587;)V", at = @At("TAIL"))
    private void ambientfog$renderExtraStars(float starBrightness, class_4587 matrices, CallbackInfo ci) {
        // The nested calls made by drawLayer reach this TAIL hook too. The flag makes them return
        // here, so layers do not spawn further layers.
        if (ambientfog$renderingExtraStars) return; // prevent recursion
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) {
            // The layer state is reset on every early exit too, so a stale layer number never
            // carries over into the next top-level call.
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0F;
            return;
        }
        StarsSettings s = cfg.stars;
        s.sanitize();
        if (!s.enabled) {
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0F;
            return; // no layers
        }
        // Uses the same layer split as the coloured path, but the brightness is the value the
        // outer call recorded at HEAD.
        float amount = getActiveAmount(s);
        float over = Math.max(0.0F, amount - 100.0F) / 100.0F; // 0..14
        int fullLayers = (int)Math.floor(over);
        float partialLayer = over - fullLayers; // 0..1
        ambientfog$renderingExtraStars = true;
        int layer = 1;
        // Full layers
        for (int i = 0; i < fullLayers; i++) {
            ambientfog$drawLayer(matrices, ambientfog$baseStarBrightness, layer++, 1.0F, i + 1);
        }
        // Partial layer
        if (partialLayer > 0.01F) ambientfog$drawLayer(matrices, ambientfog$baseStarBrightness, layer++, partialLayer, fullLayers + 1);
        ambientfog$renderingExtraStars = false;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0F;
    }

    // Render day stars (faint) during day
    @Inject(method = "method_62307(Lnet/minecraft/class_4587;FFFLnet/minecraft/class_12131;FF)V", at = @At("TAIL"))
    private void ambientfog$renderDayStars(class_4587 matrices, float sunAngle, float moonAngle, float starAngle, class_12131 moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) return;
        StarsSettings s = cfg.stars;
        s.sanitize();
        if (!s.enabled || !s.dayStars) return;
        // Only runs when the vanilla star brightness is 0.05 or less. Above that, the normal night
        // call already drew the stars.
        if (starBrightness > 0.05F) return; // night handled
        // While the flag is set, the getActive* helpers and the size helpers read the day
        // settings, and the day-value checks let drawing go ahead.
        ambientfog$renderingDayStars = true;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0F;
        // modifyStarBrightness and renderColoredStars apply dayBrightness.
        float brightness = AMBIENTFOG_DAY_STAR_BRIGHTNESS;
        // Brightness 1 is passed in; the day brightness setting is then applied by the brightness
        // hooks.
        method_62310(brightness, matrices); // will hit injections with day flag
        ambientfog$renderingDayStars = false;
    }


    @Inject(method = "method_62307(Lnet/minecraft/class_4587;FFFLnet/minecraft/class_12131;FF)V", at = @At("TAIL"))
    private void ambientfog$renderNightComets(class_4587 matrices, float sunAngle, float moonAngle, float starAngle, class_12131 moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
    }

    // Layer helpers
    @Unique private static final int[] AMBIENTFOG_STAR_PALETTE = new int[] {
            0xFFFFFF, 0xF8F8FF, 0xF2F5FF, 0xEAF2FF, 0xDCEBFF, 0xC7DDFF, 0xB8D4FF, 0xAFC9FF,
            0xFFF8E8, 0xFFF2C9, 0xFFE3A8, 0xFFD08A, 0xFFC2A3, 0xFFB6A0, 0xD9E2FF
    };
    /**
     * Distance in blocks below the world's method_31607 value at which the sky is hidden.
     */
    private static final double AMBIENTFOG_VOID_HIDE_OFFSET = 1.5D;

    /**
     * Count factor for the layer being drawn. It is read by the count hooks when the layer is
     * above 0, and reset to 1 after each pass.
     */
    private static float ambientfog$layerCountFactor = 1.0F;
    /**
     * The brightness the outermost star call received, saved for the TAIL extra layers.
     */
    private static float ambientfog$baseStarBrightness = 1.0F;

    /**
     * 0 means the base layer; 1 and up mean extra layers. It affects the seed, the twinkle and
     * which count factor is used.
     */
    private static int ambientfog$starLayer = 0;
    private static boolean ambientfog$renderingExtraStars = false;
    private static boolean ambientfog$renderingDayStars = false;

    /**
     * Brightness passed to the day-star call; the day brightness setting then scales it.
     */
    private static final float AMBIENTFOG_DAY_STAR_BRIGHTNESS = 1.0F;
    private static final int AMBIENTFOG_COMET_SLOTS = 18;
    private static final float AMBIENTFOG_COMET_RADIUS = 92.0F;

    /**
     * Picks the day or night amount based on the day flag and bounds it to 0..1500. That allows up
     * to 14 extra layers beyond the base 100.
     */
    private static float getActiveAmount(StarsSettings s) {
        float v = ambientfog$renderingDayStars ? s.dayAmount : s.amount;
        return class_3532.method_15363(v, 0.0F, 1500.0F);
    }

    /**
     * Day or night brightness, bounded to 0..2. Values above 1 can raise alpha until the later
     * bounds apply.
     */
    private static float getActiveBrightness(StarsSettings s) {
        float v = ambientfog$renderingDayStars ? s.dayBrightness : s.brightness;
        return class_3532.method_15363(v, 0.0F, 2.0F);
    }

    private static float getActiveTwinkle(StarsSettings s) {
        float v = ambientfog$renderingDayStars ? s.dayTwinkle : s.twinkle;
        return class_3532.method_15363(v, 0.0F, 2.0F);
    }

    /**
     * The matrix changes are bracketed by method_22903 and method_22909, so the layer rotation
     * does not leak into the caller's matrices. Example: index 2 rotates by 62 degrees about
     * field_40716 and by 34 degrees about field_40714.
     */
    private void ambientfog$drawLayer(class_4587 matrices, float brightness, int layer, float countFactor, int index) {
        matrices.method_22903();
        // vary rotation per layer
        matrices.method_22907(class_7833.field_40716.rotationDegrees(index * 31.0F));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(index * 17.0F));
        ambientfog$starLayer = layer;
        ambientfog$layerCountFactor = countFactor;
        // Re-enters vanilla star drawing with the layer state set. All the HEAD and TAIL hooks
        // then act on this single layer.
        method_62310(brightness, matrices);
        matrices.method_22909();
    }

    @org.spongepowered.asm.mixin.injection.ModifyConstant(method = "method_65233()Lcom/mojang/blaze3d/buffers/GpuBuffer;", constant = @org.spongepowered.asm.mixin.injection.Constant(floatValue = 0.15F))
    private float ambientfog$modifyStarBaseSize(float original) {
        // Both size constants in the buffer builder are multiplied by the configured size. For
        // example, a size of 2 turns 0.15 into 0.3 and 0.1 into 0.2.
        return original * ambientfog$getConfiguredStarSize();
    }

    @org.spongepowered.asm.mixin.injection.ModifyConstant(method = "method_65233()Lcom/mojang/blaze3d/buffers/GpuBuffer;", constant = @org.spongepowered.asm.mixin.injection.Constant(floatValue = 0.1F))
    private float ambientfog$modifyStarRandomSize(float original) {
        return original * ambientfog$getConfiguredStarSize();
    }

    @org.spongepowered.asm.mixin.injection.ModifyArgs(method = "method_62303(FLnet/minecraft/class_4587;)V", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"))
    private void ambientfog$modifySunScaleArgs(org.spongepowered.asm.mixin.injection.invoke.arg.Args args) {
        // Replaces the x and z scale arguments with 30 times the scale, and leaves the y argument
        // as it was.
        float scale = ambientfog$getConfiguredSunScale();
        args.<Float>set(0, 30.00F * scale);
        args.<Float>set(2, 30.00F * scale);
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "method_62303(FLnet/minecraft/class_4587;)V", at = @At("HEAD"))
    private void ambientfog$rotateSunTexture(float alpha, class_4587 matrices, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Applies the rotation at HEAD, before the vanilla transforms. A normalised value of
        // exactly 0 skips the extra rotation.
        float rotation = ambientfog$getConfiguredSunRotation();
        if (rotation != 0.0F) {
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation));
        }
    }

    @org.spongepowered.asm.mixin.injection.ModifyArgs(method = "method_62304(Lnet/minecraft/class_12131;FLnet/minecraft/class_4587;)V", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"))
    private void ambientfog$modifyMoonScaleArgs(org.spongepowered.asm.mixin.injection.invoke.arg.Args args) {
        float scale = ambientfog$getConfiguredMoonScale();
        args.<Float>set(0, 20.0F * scale);
        args.<Float>set(2, 20.0F * scale);
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "method_62304(Lnet/minecraft/class_12131;FLnet/minecraft/class_4587;)V", at = @At("HEAD"))
    private void ambientfog$rotateMoonTexture(class_12131 moonPhase, float alpha, class_4587 matrices, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        float rotation = ambientfog$getConfiguredMoonRotation();
        if (rotation != 0.0F) {
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation));
        }
    }

    @Unique
    private static float ambientfog$getConfiguredStarSize() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) return 1.0F;
        cfg.stars.sanitize();
        float v = ambientfog$renderingDayStars ? cfg.stars.daySize : cfg.stars.size;
        return class_3532.method_15363(v, 0.5F, 3.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredStarSizeSpread() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) return 0.5F;
        cfg.stars.sanitize();
        float v = ambientfog$renderingDayStars ? cfg.stars.daySizeSpread : cfg.stars.sizeSpread;
        return class_3532.method_15363(v, 0.0F, 2.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredSunScale() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 1.0F;
        // Zero or negative settings fall back to 1; other values are bounded to 0.25..3.
        float v = cfg.sunTextureScale <= 0.0F ? 1.0F : cfg.sunTextureScale;
        return class_3532.method_15363(v, 0.25F, 3.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredMoonScale() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 1.0F;
        float v = cfg.moonTextureScale <= 0.0F ? 1.0F : cfg.moonTextureScale;
        return class_3532.method_15363(v, 0.25F, 3.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredSunRotation() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 0.0F;
        return ambientfog$normalizeDegrees(cfg.sunTextureRotation);
    }

    @Unique
    private static float ambientfog$getConfiguredMoonRotation() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 0.0F;
        return ambientfog$normalizeDegrees(cfg.moonTextureRotation);
    }

    @Unique
    private static float ambientfog$normalizeDegrees(float degrees) {
        // NaN and infinite values become 0, which means no rotation.
        if (!Float.isFinite(degrees)) return 0.0F;
        degrees %= 360.0F;
        // Example: -90 stays -90 after the remainder and becomes 270; 450 becomes 90. Results are
        // in [0, 360).
        return degrees < 0.0F ? degrees + 360.0F : degrees;
    }

    @Unique
    private static int ambientfog$appendComet(class_287 builder, double worldTime, int slot, float intensityFactor) {
        final int period = 170;
        // Time is split into windows of 170. The slot offset of 73 gives different slots different
        // seeds in the same window.
        long cycleIndex = (long)Math.floor(worldTime / period) + (long)slot * 73L;
        long cycleSeed = ambientfog$mix64(cycleIndex * -7046029254386353131L + -3335678366873096957L);

        int gap = 28 + (int)(ambientfog$rand01(cycleSeed ^ 0xA5A5A5A5A5A5A5A5L) * 70.0);
        int duration = 58 + (int)(ambientfog$rand01(cycleSeed ^ 0x1F123BB5CAFE77L) * 44.0);
        int cycle = gap + duration;
        // Example: a gap of 40 and a duration of 70 make a cycle of 110. Phases 0..69 draw the
        // comet, and 70..109 return 0. The slot offset of 47 shifts each slot's phase.
        double phase = Math.floorMod((long)Math.floor(worldTime) + (long)slot * 47L, cycle);
        if (phase >= duration) return 0;

        float progress = (float)(phase / Math.max(1.0, duration - 1.0));
        // Smoothstep easing: a progress of 0.25 gives 0.0625 × 2.5 = 0.15625, and 0.5 gives 0.5.
        // The comet starts and ends slowly.
        float eased = progress * progress * (3.0F - 2.0F * progress);

        float startAzimuth = ambientfog$randRange(cycleSeed ^ 0xBADC0FFEE0DDF00DL, -170.0F, 170.0F);
        float startElevation = ambientfog$randRange(cycleSeed ^ 0xC001D00D55AA77L, 24.0F, 78.0F);
        float driftAz = ambientfog$randRange(cycleSeed ^ 0xF00DFACE44332211L, 26.0F, 68.0F);
        float driftEl = ambientfog$randRange(cycleSeed ^ 0xA0B0C0D0E0F0102L, 22.0F, 56.0F);

        float azimuth = startAzimuth + driftAz * eased;
        float elevation = startElevation - driftEl * eased;
        class_243 head = ambientfog$dirFromSpherical(azimuth, elevation);
        // A second point a little earlier on the same path, at eased - 0.035, gives the direction
        // of travel. A zero-length result falls back to straight down, and a zero side vector
        // falls back to the x axis.
        class_243 prev = ambientfog$dirFromSpherical(startAzimuth + driftAz * Math.max(0.0F, eased - 0.035F), startElevation - driftEl * Math.max(0.0F, eased - 0.035F));
        class_243 motion = head.method_1020(prev).method_1029();
        if (motion.method_1027() < 1.0E-5) motion = new class_243(0.0D, -1.0D, 0.0D);
        class_243 side = motion.method_1036(head).method_1029();
        if (side.method_1027() < 1.0E-5) side = new class_243(1.0D, 0.0D, 0.0D);

        // One random value sets all three channels, so colour moves from a warmer to a bluer tint
        // along one line.
        float temp = ambientfog$rand01(cycleSeed ^ 0x55AA44CC22EE11L);
        int r = class_3532.method_15340(Math.round(class_3532.method_16439(temp, 190.0F, 255.0F)), 0, 255);
        int g = class_3532.method_15340(Math.round(class_3532.method_16439(temp, 215.0F, 248.0F)), 0, 255);
        int b = class_3532.method_15340(Math.round(class_3532.method_16439(temp, 255.0F, 225.0F)), 0, 255);

        float fadeIn = (float)Math.sin(Math.PI * progress);
        // fadeIn is 0 at both ends and peaks halfway. Example: with an intensity of 1 and a
        // progress of 0.5, 0.35 + 0.95 gives 1.3, which is then bounded to 1.
        float alpha = class_3532.method_15363(intensityFactor * (0.35F + fadeIn * 0.95F), 0.0F, 1.0F);
        if (alpha < 0.03F) return 0;

        float trailLength = ambientfog$randRange(cycleSeed ^ 0x9988776655443322L, 13.0F, 27.0F);
        float headSize = ambientfog$randRange(cycleSeed ^ 0x1234432112344321L, 0.42F, 0.95F);
        float halo = headSize * 3.2F;

        // The head lies on a sphere of radius 92 and the tail trails behind it, 13..27 units back
        // along the motion.
        class_243 headPos = head.method_1021(AMBIENTFOG_COMET_RADIUS);
        class_243 tailPos = headPos.method_1020(motion.method_1021(trailLength));
        // Three overlapping quads: a bright trail that fades to nearly clear at the tail, a wider
        // halo that fades to fully clear, and a short bright core just behind the head.
        ambientfog$appendTrailQuad(builder, headPos, tailPos, side, headSize, headSize * 0.18F, r, g, b,
                class_3532.method_15340((int)(alpha * 255.0F), 0, 255),
                class_3532.method_15340((int)(alpha * 22.0F), 0, 40));
        ambientfog$appendTrailQuad(builder, headPos, tailPos, side, halo, halo * 0.24F, r, g, b,
                class_3532.method_15340((int)(alpha * 136.0F), 0, 170),
                0);

        class_243 headCore = headPos.method_1020(motion.method_1021(1.4F));
        ambientfog$appendTrailQuad(builder, headPos, headCore, side, headSize * 1.5F, headSize * 1.1F, 255, 245, 230,
                class_3532.method_15340((int)(alpha * 255.0F), 0, 255),
                class_3532.method_15340((int)(alpha * 180.0F), 0, 220));
        return 1;
    }

    @Unique
    private static void ambientfog$appendTrailQuad(class_287 builder, class_243 head, class_243 tail, class_243 side,
                                             float headWidth, float tailWidth, int r, int g, int b, int alphaA, int alphaB) {
        // Makes a quad that is headWidth to each side at the head and tailWidth at the tail. Alpha
        // is alphaA at the head vertices and alphaB at the tail vertices, so a narrowing trail
        // fades along its length.
        class_243 p0 = head.method_1019(side.method_1021(headWidth));
        class_243 p1 = head.method_1020(side.method_1021(headWidth));
        class_243 p2 = tail.method_1020(side.method_1021(tailWidth));
        class_243 p3 = tail.method_1019(side.method_1021(tailWidth));
        builder.method_22912((float)p0.field_1352, (float)p0.field_1351, (float)p0.field_1350).method_1336(r, g, b, alphaA);
        builder.method_22912((float)p1.field_1352, (float)p1.field_1351, (float)p1.field_1350).method_1336(r, g, b, alphaA);
        builder.method_22912((float)p2.field_1352, (float)p2.field_1351, (float)p2.field_1350).method_1336(r, g, b, alphaB);
        builder.method_22912((float)p3.field_1352, (float)p3.field_1351, (float)p3.field_1350).method_1336(r, g, b, alphaB);
    }

    @Unique
    private static class_243 ambientfog$dirFromSpherical(float azimuthDeg, float elevationDeg) {
        // Degrees are turned into radians first. y comes from the elevation alone, and x and z
        // come from the azimuth, each scaled by a factor from the elevation.
        float az = azimuthDeg * (float)(Math.PI / 180.0D);
        float el = elevationDeg * (float)(Math.PI / 180.0D);
        float cosEl = class_3532.method_15362(el);
        double x = class_3532.method_15374(az) * cosEl;
        double y = class_3532.method_15374(el);
        double z = class_3532.method_15362(az) * cosEl;
        return new class_243(x, y, z).method_1029();
    }

    @Unique
    private static long ambientfog$mix64(long z) {
        // Bit mixing by xor-shift and multiply, so nearby seeds give unrelated outputs.
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    @Unique
    private static float ambientfog$rand01(long seed) {
        long mixed = ambientfog$mix64(seed);
        // Keeps the top 24 bits of the mixed value and divides by 2^24, giving a value in [0, 1).
        return ((mixed >>> 40) & 0xFFFFFFL) / 16777216.0F;
    }

    @Unique
    private static float ambientfog$randRange(long seed, float min, float max) {
        return class_3532.method_16439(ambientfog$rand01(seed), min, max);
    }

    @Inject(method = "method_62307(Lnet/minecraft/class_4587;FFFLnet/minecraft/class_12131;FF)V", at = @At("HEAD"), cancellable = true)
    private void ambientfog$removeSkyBodiesInVoid(class_4587 matrices, float sunAngle, float moonAngle, float starAngle, class_12131 moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
        class_310 minecraftClient = class_310.method_1551();
        if (minecraftClient == null || minecraftClient.field_1687 == null) return;
        // Cancelling at HEAD skips the whole sky-bodies method, including every TAIL hook on it
        // such as the day stars.
        if (ambientfog$shouldHideSkyInVoid(minecraftClient.field_1687, minecraftClient.field_1773.method_19418())) ci.cancel();
    }

    /**
     * Keeps x, y and z of the vector argument, and puts the horizon radius, bounded to 0.25..4, in
     * w.
     */
    @org.spongepowered.asm.mixin.injection.ModifyArg(method = "method_62302(I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11282;method_71106(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"), index = 1)
    private org.joml.Vector4fc ambientfog$injectHorizonRadius(org.joml.Vector4fc original) {
        // Horizon radius travels in the w component
        float radius = 1.0F;
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg != null && cfg.sky != null) {
            cfg.sky.sanitize();
            radius = class_3532.method_15363(cfg.sky.fogBlendHorizonRadius, 0.25F, 4.0F);
        }
        return new org.joml.Vector4f(original.x(), original.y(), original.z(), radius);
    }

    @org.spongepowered.asm.mixin.injection.ModifyArg(method = "method_62302(I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11282;method_71106(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"), index = 2)
    private org.joml.Vector3fc ambientfog$injectHorizonTuning(org.joml.Vector3fc original) {
        float strength = 1.0F;
        float shift = 0.0F;
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg != null && cfg.sky != null) {
            cfg.sky.sanitize();
            strength = class_3532.method_15363(cfg.sky.fogBlendHorizonGradient, 0.0F, 2.0F);
            shift = class_3532.method_15363(cfg.sky.fogBlendHorizonShift, -50.0F, 50.0F);
        }
        // x carries the gradient strength (0..2) and y the shift (-50..50); z keeps the vanilla
        // value.
        return new org.joml.Vector3f(strength, shift, original.z());
    }

    @Inject(method = "method_62306", at = @At("HEAD"), cancellable = true)
    private void ambientfog$disableTwilightRing(class_4587 matrices, float angleRadians, int color, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        class_310 minecraftClient = class_310.method_1551();
        boolean hideInVoid = minecraftClient != null && minecraftClient.field_1687 != null && ambientfog$shouldHideSkyInVoid(minecraftClient.field_1687, minecraftClient.field_1773.method_19418());
        // Reads as (cfg present and ring disabled) or hidden in void, so the void check still
        // works when cfg is null.
        if (cfg != null && cfg.disableTwilightRing || hideInVoid) ci.cancel();
    }

    private static boolean ambientfog$shouldHideSkyInVoid(class_638 world, class_4184 camera) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || !cfg.removeSkyInVoid || world == null || camera == null) return false;
        class_243 pos = camera.method_71156();
        if (pos == null) return false;
        // The sky is hidden only when the option is on and the camera's y is more than 1.5 below
        // the world's method_31607 value.
        return pos.field_1351 < (double)world.method_31607() - AMBIENTFOG_VOID_HIDE_OFFSET;
    }
}
