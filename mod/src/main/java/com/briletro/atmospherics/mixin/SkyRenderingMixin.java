/*
 * Extends SkyRenderer so that the stars, sun, moon and twilight band follow the mod's config,
 * which is read from AtmosphericsClient.getConfig() on each call. Vanilla star drawing is reshaped
 * by injections into renderStars: its brightness gets a per-layer twinkle, its index count is
 * scaled, and a head handler can replace it with a procedurally built coloured star mesh. Amounts
 * over 100% and optional daytime stars are drawn by re-entering renderStars after setting the
 * static fields renderingExtraStars, renderingDayStars, starLayer and layerCountFactor. Every
 * handler and getter reads those fields to choose day or night settings and the layer's share of
 * stars, and the callers put them back once the re-entered call returns. The sun and moon are also
 * scaled and rotated, and the sky bodies and twilight band are skipped when the camera sinks below
 * the world floor and that option is on.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.StarsSettings;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.nio.ByteBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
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

/**
 * Abstract because Mixin never instantiates it; its members are merged into SkyRenderer, so
 * instance fields live on each SkyRenderer while the static fields are shared by all of them.
 */
@Mixin(SkyRenderer.class)
public abstract class SkyRenderingMixin {
    
    @Shadow @Final private RenderTarget renderTarget;
    @Shadow @Final private TextureAtlas celestialsAtlas;
    @Shadow @Final private RenderSystem.AutoStorageIndexBuffer quadIndices;
    @Shadow @Final @Mutable private GpuBuffer starBuffer;
    @Shadow private int starIndexCount;
    
    /**
     * Shadow stub: Mixin binds calls to SkyRenderer's own renderStars, so calling it re-enters
     * every injector on that method, including the ones in this class.
     */
    @Shadow private void renderStars(RenderPass renderPass, float brightness, PoseStack matrices) {}
    @Shadow private GpuBuffer buildStars() {
        return null;
    }

    // Star size the current star buffer was built with
    @Unique private float ambientfog$appliedStarSize = -1.0F;

    /**
     * Brightness passed to renderStars for day stars; the day brightness setting is applied on top
     * of it by whichever star path runs.
     */
    private static final float AMBIENTFOG_DAY_STAR_BRIGHTNESS = 1.0F;
    /**
     * Brightness the primary renderStars call arrived with, captured before modification so that
     * every extra layer starts from the same value and has its brightness and twinkle applied once
     * on re-entry.
     */
    private static float ambientfog$baseStarBrightness = 1.0F;
    /**
     * Number of blocks the camera must be below the world's minimum Y before the sky is hidden.
     */
    private static final double AMBIENTFOG_VOID_HIDE_OFFSET = 1.5;
    /**
     * RGB colours without alpha, one picked uniformly for each coloured star and split high byte
     * first into r, g and b.
     */
    private static final int[] AMBIENTFOG_STAR_PALETTE = new int[]{
            0xFFFFFF,
            0xF8F8FF,
            0xF2F5FF,
            0xEAF2FF,
            0xDCEBFF,
            0xC7DDFF,
            0xB8D4FF,
            0xAFC9FF,
            0xFFF8E8,
            0xFFF2C9,
            0xFFE3A8,
            0xFFD08A,
            0xFFC2A3,
            0xFFB6A0,
            0xD9E2FF
    };

    /**
     * Rebuilds the vanilla star buffer whenever the configured size changes, since buildStars
     * bakes the size into vertex positions through the constant modifiers below.
     */
    @Inject(method = "renderStars(Lcom/mojang/renderpearl/api/commands/RenderPass;FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"))
    private void ambientfog$applyRealtimeStarSize(RenderPass renderPass, float brightness, PoseStack matrices, CallbackInfo ci) {
        // Only for vanilla uniform stars. Colored stars are built per frame.
        FogConfig cfg = AtmosphericsClient.getConfig();
        // The coloured path builds its mesh on each call from the size directly, so the baked
        // buffer need not follow it.
        if (cfg != null && cfg.stars != null && cfg.stars.colored) {
            return;
        }

        float size = ambientfog$getConfiguredStarSize();
        // The initial -1 lies outside the 0.5 to 3 range the getter returns, so the first call
        // always rebuilds, and later calls rebuild only after a change above 0.0001. While the day
        // flag is set the getter returns the day size, so the buffer follows whichever size the
        // current call uses.
        if (Math.abs(size - ambientfog$appliedStarSize) < 0.0001F) {
            return;
        }

        // The old buffer is closed only after the new one is built; if buildStars throws,
        // starBuffer still holds the old buffer.
        GpuBuffer oldBuffer = this.starBuffer;
        try {
            this.starBuffer = this.buildStars();
            if (oldBuffer != null) {
                oldBuffer.close();
            }
            ambientfog$appliedStarSize = size;
        } catch (Throwable ignored) {
            // Mark as applied to avoid per-frame rebuild spam if rebuild fails.
            ambientfog$appliedStarSize = size;
        }
    }
    
    /**
     * Set while extra layers are drawn; nested calls then skip spawning layers of their own, and
     * modifyStarBrightness leaves the recorded base brightness alone.
     */
    private static boolean ambientfog$renderingExtraStars = false;
    /**
     * Set only around the renderStars call made from renderDayStars; the getters then read the
     * day* settings, and the night-only time checks are bypassed.
     */
    private static boolean ambientfog$renderingDayStars = false;
    /**
     * 0 for the primary layer and 1 upward for extra layers; it selects the count factor, the
     * twinkle speed and phase, and the coloured star seed.
     */
    private static int ambientfog$starLayer = 0;
    /**
     * Share of stars for the current extra layer, from 0 to 1; it is ignored on layer 0, where the
     * amount setting decides.
     */
    private static float ambientfog$layerCountFactor = 1.0f;

    private static RenderPipeline ambientfog$pipeline;

    /**
     * Lazily builds one shared pipeline for non-indexed position/colour triangles with translucent
     * blending, so that star alpha fades them; culling is off, so quads show whatever their
     * winding.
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
     * Converts a mesh laid out as quads of POSITION_COLOR vertices into a triangle list, splitting
     * each quad 0-1-2-3 into triangles 0-1-2 and 0-2-3. The input mesh is always closed and the
     * caller owns the returned mesh; null input, or fewer than four vertices in the buffer, gives
     * null.
     */
    private static MeshData ambientfog$quadsToTriangles(MeshData mesh) {
        if (mesh == null) return null;
        ByteBuffer src = mesh.vertexBuffer();
        mesh.drawState();
        int vertexSize = DefaultVertexFormat.POSITION_COLOR.getVertexSize();
        // Counts by the buffer's capacity and drops leftover bytes: 8 vertices give 2 quads and 12
        // output vertices.
        int srcBytes = src.capacity();
        int quadVertexCount = srcBytes / vertexSize;
        int quadCount = quadVertexCount / 4;
        if (quadCount <= 0) {
            mesh.close();
            return null;
        }
        int triVertexCount = quadCount * 6;
        ByteBufferBuilder byteBuffer = new ByteBufferBuilder(triVertexCount * vertexSize);
        BufferBuilder dst = new BufferBuilder(byteBuffer, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        src.rewind();
        for (int i = 0; i < quadCount; i++) {
            // The reads assume each vertex is three position floats followed by one packed colour
            // int.
            float x0 = src.getFloat(), y0 = src.getFloat(), z0 = src.getFloat();
            int c0 = src.getInt();
            float x1 = src.getFloat(), y1 = src.getFloat(), z1 = src.getFloat();
            int c1 = src.getInt();
            float x2 = src.getFloat(), y2 = src.getFloat(), z2 = src.getFloat();
            int c2 = src.getInt();
            float x3 = src.getFloat(), y3 = src.getFloat(), z3 = src.getFloat();
            int c3 = src.getInt();

            // The packed colour is unpacked low byte first as r, g, b, a and handed back to
            // setColor component by component.
            int r0 = c0 & 0xFF, g0 = (c0 >> 8) & 0xFF, b0 = (c0 >> 16) & 0xFF, a0 = (c0 >> 24) & 0xFF;
            int r1 = c1 & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = (c1 >> 16) & 0xFF, a1 = (c1 >> 24) & 0xFF;
            int r2 = c2 & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = (c2 >> 16) & 0xFF, a2 = (c2 >> 24) & 0xFF;
            int r3 = c3 & 0xFF, g3 = (c3 >> 8) & 0xFF, b3 = (c3 >> 16) & 0xFF, a3 = (c3 >> 24) & 0xFF;

            // Tri 1 (0,1,2)
            dst.addVertex(x0, y0, z0).setColor(r0, g0, b0, a0);
            dst.addVertex(x1, y1, z1).setColor(r1, g1, b1, a1);
            dst.addVertex(x2, y2, z2).setColor(r2, g2, b2, a2);
            // Tri 2 (0,2,3)
            dst.addVertex(x0, y0, z0).setColor(r0, g0, b0, a0);
            dst.addVertex(x2, y2, z2).setColor(r2, g2, b2, a2);
            dst.addVertex(x3, y3, z3).setColor(r3, g3, b3, a3);
        }
        MeshData result = dst.build();
        mesh.close();
        byteBuffer.close();
        return result;
    }

    // ==================== Colored stars ====================

    /**
     * Renders one layer of colored stars as triangle quads on a sphere of radius 100. Star
     * positions are denser around a fixed set of random cluster points; each star gets a palette
     * colour, a size from the size and size-spread config, and a twinkle applied to its alpha.
     * A few stars are drawn as a five-block cross instead of a single quad.
     */
    @Unique
    private void ambientfog$renderColoredStars(RenderPass renderPass, float brightness, PoseStack matrices, float countFactor) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) {
            return;
        }
        // sanitize() runs before any setting is read, here and in each handler.
        cfg.stars.sanitize();
        // Both the incoming brightness and the active day or night brightness scale alpha; a zero
        // from either, or a zero count factor, draws nothing.
        float totalBrightness = brightness * getActiveBrightness(cfg.stars);
        if (totalBrightness <= 0.0f || countFactor <= 0.0f) {
            return;
        }

        // Without a level the twinkle clock stays at 0, so stars show an unanimated alpha.
        long gameTime = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            gameTime = mc.level.getGameTime();
        }

        float starSize = ambientfog$getConfiguredStarSize();
        float twinkleStrength = getActiveTwinkle(cfg.stars);
        // The seed depends only on the layer, so each layer restarts the same random sequence
        // every frame and each layer gets a different one: layer 0 uses 10842, layer 2 uses 26680.
        long seed = 10842L + ambientfog$starLayer * 7919L;
        RandomSource random = RandomSource.create(seed);
        float radius = 100.0f;
        int drawnStars = 0;
        // A full layer targets 1500 stars, so a factor of 0.5 targets 750.
        int targetStars = Math.round(1500.0f * countFactor);

        // Starting capacity is 144 bytes per target star, room for nine 16-byte vertices.
        ByteBufferBuilder byteBuffer = new ByteBufferBuilder(targetStars * 9 * 16);
        BufferBuilder buffer = new BufferBuilder(byteBuffer, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        // Cluster centres on the unit sphere; stars are more likely near them.
        RandomSource clusterRandom = RandomSource.create(seed ^ 0xABCD1234L);
        // The separate generator above keeps cluster placement from consuming the star sequence.
        int clusterCount = 10;
        Vector3f[] clusters = new Vector3f[clusterCount];
        // Rejection sampling: points inside the unit ball but away from its centre (squared length
        // between 0.01 and 1) are normalised onto the unit sphere, giving directions spread over
        // all of it.
        for (int c = 0; c < clusterCount; c++) {
            float cx, cy, cz, clenSq;
            do {
                cx = clusterRandom.nextFloat() * 2.0f - 1.0f;
                cy = clusterRandom.nextFloat() * 2.0f - 1.0f;
                cz = clusterRandom.nextFloat() * 2.0f - 1.0f;
                clenSq = cx * cx + cy * cy + cz * cz;
            } while (clenSq <= 0.01f || clenSq >= 1.0f);
            float invLen = 1.0f / (float)Math.sqrt(clenSq);
            clusters[c] = new Vector3f(cx * invLen, cy * invLen, cz * invLen);
        }

        // The loop stops once the target is reached or after max(3000, 6 × target) tries; a target
        // of 1500 allows 9000 tries, so sparse acceptance can leave fewer stars than the target.
        int maxCandidates = Math.max(3000, targetStars * 6);
        for (int i = 0; i < maxCandidates && drawnStars < targetStars; i++) {
            float rx = random.nextFloat() * 2.0f - 1.0f;
            float ry = random.nextFloat() * 2.0f - 1.0f;
            float rz = random.nextFloat() * 2.0f - 1.0f;
            float lenSq = rx * rx + ry * ry + rz * rz;
            // This is the same rejection test as for clusters, but the point is only normalised
            // later, so the cluster distance below is measured from the unnormalised point.
            if (lenSq <= 0.01f || lenSq >= 1.0f) {
                continue;
            }

            float minDistSq = Float.MAX_VALUE;
            for (int c = 0; c < clusterCount; c++) {
                float dx = rx - clusters[c].x();
                float dy = ry - clusters[c].y();
                float dz = rz - clusters[c].z();
                float dSq = dx * dx + dy * dy + dz * dz;
                if (dSq < minDistSq) {
                    minDistSq = dSq;
                }
            }
            // Acceptance probability falls off with the squared distance to the nearest cluster,
            // then lerp keeps a floor of 0.1. At d² = 0.25, exp(-2) ≈ 0.135 becomes 0.135 + 0.1 ×
            // 0.865 ≈ 0.22; far from every cluster it is 0.1.
            float density = (float)Math.exp(-minDistSq * 8.0f);
            density = Mth.lerp(0.1f, density, 1.0f);
            if (random.nextFloat() > density) {
                continue;
            }

            // Counted before the alpha test, so stars skipped as too dim still use up the target;
            // this count also indexes the twinkle.
            drawnStars++;
            // Half-size before scaling is 0.15 plus up to 0.1 × spread. With spread 1, a draw of
            // 0.5 and star size 2, this gives 0.2 × 2 = 0.4, a quad 0.8 across.
            float baseStarSize = 0.15f + random.nextFloat() * 0.1f * ambientfog$getConfiguredStarSizeSpread();
            float perStarSize = baseStarSize * starSize;
            int starColor = AMBIENTFOG_STAR_PALETTE[random.nextInt(AMBIENTFOG_STAR_PALETTE.length)];
            int r = (starColor >> 16) & 0xFF;
            int g = (starColor >> 8) & 0xFF;
            int b = starColor & 0xFF;

            // Speed cycles through five rates by star index (0.22 to 0.42 per tick), and the phase
            // is offset per star, so neighbouring stars flicker out of step.
            float t = gameTime * (0.22f + 0.05f * (drawnStars % 5));
            float phase = drawnStars * 1.73f;
            // The two sines give a flicker of 1 ± up to 0.36 × twinkle; clamping to [0,1] means
            // twinkle only dims a star and never raises it above totalBrightness.
            float flicker = 1.0f + (float)(Math.sin(t + phase) * 0.24 + Math.sin(t * 1.91f + phase * 0.6f) * 0.12f) * twinkleStrength;
            flicker = Mth.clamp(flicker, 0.0f, 1.0f);
            // totalBrightness can reach 2, so alpha is clamped to 255; an alpha of 2 or less is
            // skipped as invisible.
            int alpha = Mth.clamp((int)(totalBrightness * flicker * 255.0f), 0, 255);
            if (alpha <= 2) {
                continue;
            }

            Vector3f dir = new Vector3f(rx, ry, rz);
            dir.normalize();
            // Stars sit on a sphere of radius 100 around the view.
            Vector3f pos = new Vector3f(dir).mul(radius);
            // Random spin in radians, up to one full turn.
            float rotation = random.nextFloat() * 6.2831855f;
            Vector3f negDir = new Vector3f(dir).negate();
            // Maps the local XY plane onto the plane facing along the star direction, with world
            // up as the reference, after spinning it about the local Z axis.
            Matrix3f orient = new Matrix3f().rotateTowards(negDir, new Vector3f(0.0f, 1.0f, 0.0f)).rotateZ(-rotation);

            // About one star in twenty is drawn as a cross.
            if (random.nextFloat() < 0.05f) {
                // Cross of five blocks: centre plus four arms
                float blockSize = perStarSize * 1.2f;
                float halfB = blockSize * 0.5f;
                // The arm offset equals the block size, so each arm block touches the centre block
                // edge to edge; each block is 1.2 × perStarSize across, against 2 × perStarSize
                // for a plain star.
                float armOff = blockSize;
                for (int bi = 0; bi < 5; bi++) {
                    float dx, dy;
                    if (bi == 0) {
                        dx = 0.0f; dy = 0.0f;
                    } else if (bi == 1) {
                        dx = 0.0f; dy = armOff;
                    } else if (bi == 2) {
                        dx = 0.0f; dy = -armOff;
                    } else if (bi == 3) {
                        dx = -armOff; dy = 0.0f;
                    } else {
                        dx = armOff; dy = 0.0f;
                    }
                    Vector3f v0 = new Vector3f(-halfB + dx, -halfB + dy, 0.0f).mul(orient).add(pos);
                    Vector3f v1 = new Vector3f(halfB + dx, -halfB + dy, 0.0f).mul(orient).add(pos);
                    Vector3f v2 = new Vector3f(halfB + dx, halfB + dy, 0.0f).mul(orient).add(pos);
                    Vector3f v3 = new Vector3f(-halfB + dx, halfB + dy, 0.0f).mul(orient).add(pos);
                    // Each block is two triangles, 0-1-2 and 0-2-3, as the TRIANGLES pipeline
                    // expects.
                    buffer.addVertex(v0.x(), v0.y(), v0.z()).setColor(r, g, b, alpha);
                    buffer.addVertex(v1.x(), v1.y(), v1.z()).setColor(r, g, b, alpha);
                    buffer.addVertex(v2.x(), v2.y(), v2.z()).setColor(r, g, b, alpha);
                    buffer.addVertex(v0.x(), v0.y(), v0.z()).setColor(r, g, b, alpha);
                    buffer.addVertex(v2.x(), v2.y(), v2.z()).setColor(r, g, b, alpha);
                    buffer.addVertex(v3.x(), v3.y(), v3.z()).setColor(r, g, b, alpha);
                }
            } else {
                // A plain star is a square spanning ±perStarSize in the local plane.
                Vector3f v0 = new Vector3f(perStarSize, -perStarSize, 0.0f).mul(orient).add(pos);
                Vector3f v1 = new Vector3f(perStarSize, perStarSize, 0.0f).mul(orient).add(pos);
                Vector3f v2 = new Vector3f(-perStarSize, perStarSize, 0.0f).mul(orient).add(pos);
                Vector3f v3 = new Vector3f(-perStarSize, -perStarSize, 0.0f).mul(orient).add(pos);
                buffer.addVertex(v0.x(), v0.y(), v0.z()).setColor(r, g, b, alpha);
                buffer.addVertex(v1.x(), v1.y(), v1.z()).setColor(r, g, b, alpha);
                buffer.addVertex(v2.x(), v2.y(), v2.z()).setColor(r, g, b, alpha);
                buffer.addVertex(v0.x(), v0.y(), v0.z()).setColor(r, g, b, alpha);
                buffer.addVertex(v2.x(), v2.y(), v2.z()).setColor(r, g, b, alpha);
                buffer.addVertex(v3.x(), v3.y(), v3.z()).setColor(r, g, b, alpha);
            }
        }

        MeshData mesh = buffer.build();
        if (mesh != null) {
            // The vertex count comes from the built mesh, so it covers crosses and plain stars
            // alike.
            MeshData.DrawState drawState = mesh.drawState();
            int totalVertices = drawState.vertexCount();
            Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
            // The pose from matrices is combined with the model-view stack for this draw only;
            // popMatrix restores the stack afterwards.
            modelViewStack.pushMatrix();
            modelViewStack.mul(matrices.last().pose());
            GpuBuffer vertexBuffer = RenderSystem.getDevice().createBuffer(() -> "Colored stars", 32, mesh.vertexBuffer());
            GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms()
                    .writeTransform(new Matrix4f(modelViewStack), new Vector4f(1.0f, 1.0f, 1.0f, 1.0f));
            renderPass.setPipeline(RenderSystem.getCompiledPipeline(ambientfog$getPipeline()));
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", uniforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            // Draws non-indexed triangles; the temporary GPU buffer and the mesh are closed
            // straight after the draw is issued.
            renderPass.draw(totalVertices, 1, 0, 0);
            vertexBuffer.close();
            mesh.close();
            modelViewStack.popMatrix();
        }
        // Closed whether or not a mesh was built.
        byteBuffer.close();
    }

    /**
     * Replaces vanilla star rendering with the colored renderer when "colored" is enabled. When
     * disabled the original rendering is untouched. Amounts beyond 100% add extra rotated layers.
     */
    @Inject(method = "renderStars(Lcom/mojang/renderpearl/api/commands/RenderPass;FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"), cancellable = true)
    private void ambientfog$handleColoredStars(RenderPass renderPass, float brightness, PoseStack matrices, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        // With colored off, this handler returns at once and the vanilla body and the other
        // handlers run unchanged.
        if (cfg == null || cfg.stars == null || !cfg.stars.colored) {
            return;
        }
        cfg.stars.sanitize();
        // With colored on but stars disabled, it also returns without cancelling, leaving the
        // vanilla drawing.
        if (!cfg.stars.enabled) {
            return;
        }

        long timeOfDay = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // Clock time is folded into one day of 0 to 23999, with negative remainders fixed;
            // 37500 becomes 13500, the first tick counted as night.
            timeOfDay = mc.level.getOverworldClockTime() % 24000;
            if (timeOfDay < 0) timeOfDay += 24000;
        }
        // Night stars are dropped before tick 13500, and also when there is no level; day-star
        // calls skip this check.
        if (timeOfDay < 13500 && !ambientfog$renderingDayStars) {
            ci.cancel();
            return; // no night stars during daytime
        }

        // Amount up to 100% scales the primary layer; extra layers use their own count factor.
        float amount = getActiveAmount(cfg.stars);
        // On the primary layer, amount 60 gives 0.6 and anything from 100 up gives 1; extra layers
        // use the factor drawLayer set.
        float countFactor = ambientfog$starLayer == 0
                ? Mth.clamp(amount / 100.0f, 0.0f, 1.0f)
                : Mth.clamp(ambientfog$layerCountFactor, 0.0f, 1.0f);
        // A zero factor returns without cancelling, so the vanilla body runs and modifyStarCount
        // scales its index count by the same zero factor.
        if (countFactor <= 0.0f) {
            return;
        }

        // Our renderer handles this layer.
        ci.cancel();
        ambientfog$renderColoredStars(renderPass, brightness, matrices, countFactor);

        // Extra layers implied by amount > 100% are drawn as rotated copies. Only the layer that
        // spawned this trigger does so.
        if (ambientfog$renderingExtraStars) {
            return;
        }
        // Cancelling at the head returns before the TAIL handler renderExtraStars can run, so this
        // path draws its extra layers itself. Amount 350 gives 250 extra, or 2.5 layers: layers 1
        // and 2 at full count and layer 3 at half.
        float extraSum = Math.max(0.0f, amount - 100.0f);
        float layerFactor = extraSum / 100.0f;
        int fullLayers = (int)Math.floor(layerFactor);
        float partialLayer = layerFactor - fullLayers;

        // Extra layers get this call's incoming brightness. The flag stops each nested call from
        // spawning layers of its own, and the layer state is reset once all layers are drawn.
        ambientfog$renderingExtraStars = true;
        int layerNum = 1;
        for (int i = 0; i < fullLayers; i++) {
            ambientfog$drawLayer(renderPass, matrices, brightness, layerNum++, 1.0f, i + 1);
        }
        // A leftover fraction of 0.01 or less is not drawn.
        if (partialLayer > 0.01f) {
            ambientfog$drawLayer(renderPass, matrices, brightness, layerNum++, partialLayer, fullLayers + 1);
        }
        ambientfog$renderingExtraStars = false;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0f;
    }

    /**
     * Returns the brightness unchanged, so the renderStars call inside renderSunMoonAndStars keeps
     * vanilla's value.
     */
    @ModifyArg(method = "renderSunMoonAndStars(Lcom/mojang/renderpearl/api/commands/RenderPass;Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SkyRenderer;renderStars(Lcom/mojang/renderpearl/api/commands/RenderPass;FLcom/mojang/blaze3d/vertex/PoseStack;)V"), index = 1)
    private float ambientfog$forceDayStars(float brightness) {
        return brightness;
    }
    
    /**
     * Adjusts the brightness parameter at the head of renderStars for uniform (non-coloured)
     * stars, after recording the incoming value for extra layers.
     */
    @ModifyVariable(method = "renderStars(Lcom/mojang/renderpearl/api/commands/RenderPass;FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float ambientfog$modifyStarBrightness(float originalBrightness) {
        if (!ambientfog$renderingExtraStars) {
            // Nested extra-layer calls don't overwrite this value, so every layer starts from the
            // primary call's brightness.
            ambientfog$baseStarBrightness = originalBrightness;
        }
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) {
            return originalBrightness;
        }
        StarsSettings stars = cfg.stars;
        stars.sanitize();
        if (!stars.enabled) {
            return originalBrightness;
        }

        // The colored path does its own twinkle (alpha modulation); don't double up here.
        if (stars.colored) {
            return originalBrightness;
        }

        long timeOfDay = 0;
        long gameTime = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            gameTime = mc.level.getGameTime();
            timeOfDay = mc.level.getOverworldClockTime() % 24000;
            if (timeOfDay < 0) timeOfDay += 24000;
        }
        // Returning 0 hides uniform night stars before tick 13500, and also when there is no
        // level; day-star calls are exempt.
        if (timeOfDay < 13500 && !ambientfog$renderingDayStars) {
            return 0.0f;
        }

        // getActiveBrightness clamps the multiplier to the range 0 to 2.
        float newBrightness = originalBrightness * getActiveBrightness(stars);

        // Twinkle: per-layer sine modulation of the brightness over game time.
        float t = gameTime * (0.22f + 0.05f * (ambientfog$starLayer % 5));
        float phase = ambientfog$starLayer * 1.73f;
        // Each layer's twinkle strength is scaled between 0.65 and just under 1 by a fixed
        // per-layer value: layer 0 gets 0.65, and layer 1 gets 0.65 + 0.35 × 0.37 ≈ 0.78.
        float layerTwinkle = getActiveTwinkle(stars) * (0.65f + 0.35f * (((ambientfog$starLayer * 37) % 100) / 100.0f));
        float flicker = 1.0f + (float)(
            Math.sin(t + phase) * 0.24 +
            Math.sin(t * 1.91f + phase * 0.6f) * 0.12f
        ) * layerTwinkle;

        // Unlike the coloured path, a flicker above 1 is kept here, and only the final brightness
        // is clamped to [0,1].
        return Mth.clamp(newBrightness * flicker, 0.0f, 1.0f);
    }
    
    /**
     * Scales the argument at index 2 of the drawIndexed call in renderStars by the current layer's
     * share of stars.
     */
    @ModifyArg(method = "renderStars(Lcom/mojang/renderpearl/api/commands/RenderPass;FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/commands/RenderPass;drawIndexed(IIIII)V"), index = 2)
    private int ambientfog$modifyStarCount(int originalIndexCount) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) {
            return originalIndexCount;
        }
        
        StarsSettings stars = cfg.stars;
        stars.sanitize();
        
        if (!stars.enabled) {
            return originalIndexCount;
        }
        
        // Amount up to 100% scales within a single layer; beyond that, extra layers take over
        float amount = getActiveAmount(stars);
        // Same factor as the coloured path: amount/100 capped at 1 for layer 0, and the drawLayer
        // factor for extra layers.
        float countFactor = ambientfog$starLayer == 0 ? Mth.clamp(amount / 100.0f, 0.0f, 1.0f)
                : Mth.clamp(ambientfog$layerCountFactor, 0.0f, 1.0f);
        // Truncates, then drops any partial quad: 100 × 0.5 = 50 becomes 48.
        int newCount = Math.max(0, (int)(originalIndexCount * countFactor));
        // Keep the index count aligned to whole quads (6 indices each).
        return newCount - (newCount % 6);
    }
    
    /**
     * After uniform stars are drawn, draws the extra layers implied by an amount above 100%, each
     * one a rotated re-entry into renderStars.
     */
    @Inject(method = "renderStars(Lcom/mojang/renderpearl/api/commands/RenderPass;FLcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("TAIL"))
    private void ambientfog$renderExtraStars(RenderPass renderPass, float brightness, PoseStack matrices, CallbackInfo ci) {
        // Nested layer calls also reach this TAIL; the flag stops them from recursing.
        if (ambientfog$renderingExtraStars) return;
        
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) {
            // Early exits still reset the layer state, so the next call starts at layer 0.
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0f;
            return;
        }
        
        StarsSettings stars = cfg.stars;
        stars.sanitize();
        
        if (!stars.enabled) {
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0f;
            return;
        }
        
        // Amount beyond 100% renders additional rotated layers
        float amount = getActiveAmount(stars);
        float extraSum = Math.max(0.0f, amount - 100.0f);
        float layerFactor = extraSum / 100.0f;
        int fullLayers = (int)Math.floor(layerFactor);
        float partialLayer = layerFactor - fullLayers;
        
        ambientfog$renderingExtraStars = true;
        int layerNum = 1;
        for (int i = 0; i < fullLayers; i++) {
            // Layers start from the recorded unmodified brightness; modifyStarBrightness applies
            // brightness and twinkle to each layer on re-entry.
            ambientfog$drawLayer(renderPass, matrices, ambientfog$baseStarBrightness, layerNum++, 1.0f, i + 1);
        }
        if (partialLayer > 0.01f) {
            ambientfog$drawLayer(renderPass, matrices, ambientfog$baseStarBrightness, layerNum++, partialLayer, fullLayers + 1);
        }
        ambientfog$renderingExtraStars = false;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0f;
    }

    /**
     * After vanilla has drawn the sun, moon and stars, adds a separate day-star pass when the
     * option is on and the star brightness passed in is 0.05 or less.
     */
    @Inject(method = "renderSunMoonAndStars(Lcom/mojang/renderpearl/api/commands/RenderPass;Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V", at = @At("TAIL"))
    private void ambientfog$renderDayStars(
        RenderPass renderPass,
        PoseStack matrices,
        float sunAngle,
        float moonAngle,
        float starAngle,
        MoonPhase moonPhase,
        float rainGradient,
        float starBrightness,
        CallbackInfo ci
    ) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) {
            return;
        }
        StarsSettings stars = cfg.stars;
        stars.sanitize();
        if (!stars.enabled || !stars.dayStars) {
            return;
        }
        if (starBrightness > 0.05f) {
            return;
        }

        // The day flag makes every getter read the day settings and bypasses the night-time
        // checks. The re-entered renderStars also runs the TAIL handler, so day stars can get
        // extra layers of their own.
        ambientfog$renderingDayStars = true;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0f;
        float dayBrightness = AMBIENTFOG_DAY_STAR_BRIGHTNESS;
        // Day stars start at brightness 1; the day brightness setting is then applied by whichever
        // star path runs.
        renderStars(renderPass, dayBrightness, matrices);
        ambientfog$renderingDayStars = false;
    }

    /**
     * Active star amount in percent, day or night by the flag, clamped to 0 to 1500, which allows
     * up to 14 extra layers.
     */
    private static float getActiveAmount(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayAmount : stars.amount;
        return Mth.clamp(value, 0.0f, 1500.0f);
    }

    /**
     * Brightness and twinkle multipliers are both clamped to the range 0 to 2.
     */
    private static float getActiveBrightness(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayBrightness : stars.brightness;
        return Mth.clamp(value, 0.0f, 2.0f);
    }

    private static float getActiveTwinkle(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayTwinkle : stars.twinkle;
        return Mth.clamp(value, 0.0f, 2.0f);
    }

    /**
     * Draws one extra layer: it rotates the pose by layerIndex × 31° around Y, then layerIndex ×
     * 17° around X (layer 2 gives 62° and 34°), sets the layer state read by the renderStars
     * handlers and re-enters renderStars. Both callers pass the same number as layerNum and
     * layerIndex.
     */
    private void ambientfog$drawLayer(
        RenderPass renderPass,
        PoseStack matrices,
        float brightness,
        int layerNum,
        float countFactor,
        int layerIndex
    ) {
        // Push and pop keep the rotation from leaking into later layers or into the caller's pose.
        matrices.pushPose();
        // Rotate each extra layer differently to cover different sky regions
        matrices.mulPose(new Matrix4f().set(Axis.YP.rotationDegrees(layerIndex * 31.0f)));
        matrices.mulPose(new Matrix4f().set(Axis.XP.rotationDegrees(layerIndex * 17.0f)));
        ambientfog$starLayer = layerNum;
        ambientfog$layerCountFactor = countFactor;
        renderStars(renderPass, brightness, matrices);
        matrices.popPose();
    }

    // Star quad size constants in buildStars (base 0.15 and random 0.1), scaled by the configured
    // star size.
    @ModifyConstant(method = "buildStars()Lcom/mojang/renderpearl/api/buffers/GpuBuffer;", constant = @Constant(floatValue = 0.15F))
    private float ambientfog$modifyStarBaseSize(float original) {
        // Multiplying both constants by the size scales every star quad: at size 2, 0.15 plus up
        // to 0.1 becomes 0.3 plus up to 0.2.
        return original * ambientfog$getConfiguredStarSize();
    }

    @ModifyConstant(method = "buildStars()Lcom/mojang/renderpearl/api/buffers/GpuBuffer;", constant = @Constant(floatValue = 0.1F))
    private float ambientfog$modifyStarRandomSize(float original) {
        return original * ambientfog$getConfiguredStarSize();
    }

    // Celestial body scaling: the X and Z arguments of the scale() call are replaced with the
    // configured scale times the vanilla size.
    @ModifyArgs(method = "renderSun(Lcom/mojang/renderpearl/api/commands/RenderPass;FLcom/mojang/blaze3d/vertex/PoseStack;)V",
        at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"))
    private void ambientfog$modifySunScaleArgs(Args args) {
        // Only the X and Z arguments are replaced, and Y stays as passed; scale 2 gives 60.
        float scale = ambientfog$getConfiguredSunScale();
        args.set(0, scale * 30.0F);
        args.set(2, scale * 30.0F);
    }

    // Rotate the sun body a configurable number of degrees around the Y axis.
    @Inject(method = "renderSun(Lcom/mojang/renderpearl/api/commands/RenderPass;FLcom/mojang/blaze3d/vertex/PoseStack;)V",
        at = @At("HEAD"))
    private void ambientfog$rotateSunTexture(RenderPass renderPass, float alpha, PoseStack matrices, CallbackInfo ci) {
        // Degrees are normalised to the range 0 to 360, so 0 and whole turns skip the extra
        // rotation.
        float degrees = ambientfog$getConfiguredSunRotation();
        if (degrees != 0.0f) {
            matrices.mulPose(new Matrix4f().set(Axis.YP.rotationDegrees(degrees)));
        }
    }

    @ModifyArgs(method = "renderMoon(Lcom/mojang/renderpearl/api/commands/RenderPass;Lnet/minecraft/world/level/MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V",
        at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"))
    private void ambientfog$modifyMoonScaleArgs(Args args) {
        // Scale 1.5 gives 30 for X and Z.
        float scale = ambientfog$getConfiguredMoonScale();
        args.set(0, scale * 20.0F);
        args.set(2, scale * 20.0F);
    }

    // Rotate the moon body around the Y axis the same as the sun.
    @Inject(method = "renderMoon(Lcom/mojang/renderpearl/api/commands/RenderPass;Lnet/minecraft/world/level/MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V",
        at = @At("HEAD"))
    private void ambientfog$rotateMoonTexture(RenderPass renderPass, MoonPhase moonPhase, float alpha, PoseStack matrices, CallbackInfo ci) {
        float degrees = ambientfog$getConfiguredMoonRotation();
        if (degrees != 0.0f) {
            matrices.mulPose(new Matrix4f().set(Axis.YP.rotationDegrees(degrees)));
        }
    }

    @Unique
    private static float ambientfog$getConfiguredStarSize() {
        // Size multiplier for the active day or night pass, clamped to 0.5 to 3; it is 1 when
        // there is no config.
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) {
            return 1.0F;
        }
        cfg.stars.sanitize();
        float value = ambientfog$renderingDayStars ? cfg.stars.daySize : cfg.stars.size;
        return Mth.clamp(value, 0.5F, 3.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredStarSizeSpread() {
        // Spread multiplier for the random part of a coloured star's size; 0.5 without config,
        // otherwise clamped to 0 to 2.
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.stars == null) {
            return 0.5F;
        }
        cfg.stars.sanitize();
        float value = ambientfog$renderingDayStars ? cfg.stars.daySizeSpread : cfg.stars.sizeSpread;
        return Mth.clamp(value, 0.0F, 2.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredSunScale() {
        // A zero or negative scale falls back to 1 before clamping to 0.25 to 3: 0 gives 1 and 5
        // gives 3.
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 1.0F;
        return Mth.clamp(cfg.sunTextureScale <= 0.0F ? 1.0F : cfg.sunTextureScale, 0.25F, 3.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredMoonScale() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null) return 1.0F;
        return Mth.clamp(cfg.moonTextureScale <= 0.0F ? 1.0F : cfg.moonTextureScale, 0.25F, 3.0F);
    }

    @Unique
    private static float ambientfog$getConfiguredSunRotation() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        return cfg == null ? 0.0F : ambientfog$normalizeDegrees(cfg.sunTextureRotation);
    }

    @Unique
    private static float ambientfog$getConfiguredMoonRotation() {
        FogConfig cfg = AtmosphericsClient.getConfig();
        return cfg == null ? 0.0F : ambientfog$normalizeDegrees(cfg.moonTextureRotation);
    }

    @Unique
    private static float ambientfog$normalizeDegrees(float degrees) {
        if (!Float.isFinite(degrees)) return 0.0F;
        degrees %= 360.0F;
        return degrees < 0.0F ? degrees + 360.0F : degrees;
    }

    // Void sky hiding: skip the sun, moon and stars when the camera is below the world's minimum height.
    @Inject(method = "renderSunMoonAndStars(Lcom/mojang/renderpearl/api/commands/RenderPass;Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
        at = @At("HEAD"), cancellable = true)
    private void ambientfog$removeSkyBodiesInVoid(RenderPass renderPass, PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && ambientfog$shouldHideSkyInVoid(mc.level, mc.gameRenderer.mainCamera())) {
            ci.cancel();
        }
    }

    // Sunrise/sunset colour band ("twilight ring"): cancelled when disabled in config or when the
    // sky is hidden in the void.
    @Inject(method = "renderSunriseAndSunset", at = @At("HEAD"), cancellable = true)
    private void ambientfog$disableTwilightRing(RenderPass renderPass, PoseStack matrices, float angle, Vector4fc color, CallbackInfo ci) {
        // When cfg is null, only the void check can cancel.
        FogConfig cfg = AtmosphericsClient.getConfig();
        Minecraft mc = Minecraft.getInstance();
        boolean voidHide = mc.level != null && ambientfog$shouldHideSkyInVoid(mc.level, mc.gameRenderer.mainCamera());
        if ((cfg != null && cfg.disableTwilightRing) || voidHide) {
            ci.cancel();
        }
    }

    /**
     * True only when the option is on and the camera is more than 1.5 blocks below the world's
     * minimum Y; with a minimum of -64, that means below -65.5.
     */
    private static boolean ambientfog$shouldHideSkyInVoid(ClientLevel world, Camera camera) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || !cfg.removeSkyInVoid || world == null || camera == null) {
            return false;
        }

        Vec3 pos = camera.position();
        if (pos == null) {
            return false;
        }
        return pos.y < world.getMinY() - AMBIENTFOG_VOID_HIDE_OFFSET;
    }
}
