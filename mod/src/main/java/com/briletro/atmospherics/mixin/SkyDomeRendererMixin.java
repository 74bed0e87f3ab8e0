/*
 * Draws the sky as a full sphere instead of the vanilla flat sky disc, using a translucent custom
 * pipeline and a transform uniform whose color alpha carries how dark the night should be. The
 * hook runs at the start of the disc routine. It cancels the original only after the dome is
 * drawn, and on any early return the vanilla disc renders as usual. The pipeline is built once and
 * cached in a static field, while the mesh and its GPU buffer are built and released within each
 * call.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.util.DayCycleUtil;
import com.briletro.atmospherics.util.DayCycleWindowUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces vanilla sky-disc rendering with a sphere-shaped dome darkened by the day cycle.
 */
@Mixin(SkyRenderer.class)
public abstract class SkyDomeRendererMixin {
    /**
     * Number of azimuth slices around the vertical axis, so each slice is 2π/48, or 7.5 degrees,
     * wide.
     */
    private static final int DOME_AROUND = 48;
    /**
     * Number of latitude bands from pole to pole; with the ±π/2 range below, each band spans π/24,
     * also 7.5 degrees.
     */
    private static final int DOME_ELEVATION_STEPS = 24;
    private static final float DOME_RADIUS = 520.0f;
    /**
     * Elevation runs from -π/2 (straight down) to π/2 (straight up), so the bands cover the whole
     * sphere rather than only the upper half.
     */
    private static final float DOME_MIN_ELEV = -1.5707964f;
    private static final float DOME_MAX_ELEV = 1.5707964f;
    private static final float DOME_FOG_TOP = 0.030f;
    private static final float DOME_SKY_MID = 0.160f;
    /**
     * Cached pipeline, created on first use by getPipeline and reused for every later draw.
     */
    private static RenderPipeline domePipeline;

    /**
     * Builds the pipeline only while the cache is null. It takes position-only vertices as
     * triangle lists with translucent blending through the smooth-sky shaders. Culling is off so
     * the faces show from inside the sphere whatever their winding.
     */
    private static RenderPipeline getPipeline() {
        if (domePipeline == null) {
            domePipeline = RenderPipeline.builder()
                    .withLocation("atmospherics/sky_dome_triangles")
                    .withVertexShader(Identifier.fromNamespaceAndPath("atmospherics", "core/atmospherics_smooth_sky"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("atmospherics", "core/atmospherics_smooth_sky"))
                    .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withVertexBinding(0, DefaultVertexFormat.POSITION)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build();
        }
        return domePipeline;
    }

    /**
     * Cancellable, so a completed dome draw can stop the vanilla disc from rendering as well.
     */
    @Inject(method = "renderSkyDisc(Lcom/mojang/renderpearl/api/commands/RenderPass;Lorg/joml/Vector3fc;)V", at = @At("HEAD"), cancellable = true)
    private void atmospherics$drawSkyDome(RenderPass renderPass, Vector3fc skyColor, CallbackInfo ci) {
        FogConfig cfg = AtmosphericsClient.getConfig();
        // A missing config, a disabled sky or dome option, or an active shader pack returns
        // without cancelling, which leaves the vanilla disc in place.
        if (cfg == null || cfg.sky == null || !cfg.sky.enabled || !cfg.sky.domeEnabled || AtmosphericsClient.isShaderPackActive()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        int vertexSize = DefaultVertexFormat.POSITION.getVertexSize();
        // Two triangles per cell give 24 bands × 48 slices × 6 = 6912 vertices, which also sizes
        // the byte buffer exactly.
        int vertexCount = DOME_ELEVATION_STEPS * DOME_AROUND * 6;
        ByteBufferBuilder byteBuffer = new ByteBufferBuilder(vertexCount * vertexSize);
        BufferBuilder buffer = new BufferBuilder(byteBuffer, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION);
        for (int elevationStep = 0; elevationStep < DOME_ELEVATION_STEPS; elevationStep++) {
            // elev0 and elev1 are the lower and upper edges of this band; for step 0 they are -π/2
            // and -π/2 + π/24.
            float elev0 = Mth.lerp(elevationStep / (float) DOME_ELEVATION_STEPS, DOME_MIN_ELEV, DOME_MAX_ELEV);
            float elev1 = Mth.lerp((elevationStep + 1) / (float) DOME_ELEVATION_STEPS, DOME_MIN_ELEV, DOME_MAX_ELEV);
            // The radius-scaled cosine is the ring's radius in the horizontal plane and the scaled
            // sine is its height, so rings next to the poles shrink toward a point.
            float cos0 = Mth.cos(elev0) * DOME_RADIUS;
            float sin0 = Mth.sin(elev0) * DOME_RADIUS;
            float cos1 = Mth.cos(elev1) * DOME_RADIUS;
            float sin1 = Mth.sin(elev1) * DOME_RADIUS;
            for (int azimuthIndex = 0; azimuthIndex < DOME_AROUND; azimuthIndex++) {
                float az0 = (float) (Math.PI * 2.0 * azimuthIndex / DOME_AROUND);
                float az1 = (float) (Math.PI * 2.0 * (azimuthIndex + 1) / DOME_AROUND);
                float ca0 = Mth.cos(az0);
                float sa0 = Mth.sin(az0);
                float ca1 = Mth.cos(az1);
                float sa1 = Mth.sin(az1);
                // The b corners lie on the band's lower ring and the t corners on its upper ring,
                // at azimuths az0 and az1.
                float bx0 = cos0 * ca0;
                float by0 = sin0;
                float bz0 = cos0 * sa0;
                float bx1 = cos0 * ca1;
                float by1 = sin0;
                float bz1 = cos0 * sa1;
                float tx0 = cos1 * ca0;
                float ty0 = sin1;
                float tz0 = cos1 * sa0;
                float tx1 = cos1 * ca1;
                float ty1 = sin1;
                float tz1 = cos1 * sa1;
                // Each cell is split along the diagonal from b0 to t1 into the triangles (b0, t0,
                // t1) and (b0, t1, b1).
                buffer.addVertex(bx0, by0, bz0);
                buffer.addVertex(tx0, ty0, tz0);
                buffer.addVertex(tx1, ty1, tz1);
                buffer.addVertex(bx0, by0, bz0);
                buffer.addVertex(tx1, ty1, tz1);
                buffer.addVertex(bx1, by1, bz1);
            }
        }
        MeshData mesh = buffer.build();
        int drawnVertices = mesh.drawState().vertexCount();
        // The mesh bytes go into a new GPU buffer. The finally block closes it together with the
        // mesh and byte buffer, so none of them outlive this call even if drawing throws.
        GpuBuffer vertexBuffer = RenderSystem.getDevice().createBuffer(() -> "Atmospherics sky dome", 32, mesh.vertexBuffer());
        try {
            Matrix4f modelView = RenderSystem.getModelViewMatrixCopy();
            long configTicks = DayCycleUtil.toConfigTicks(level, level.getOverworldClockTime());
            // Night strength is the night factor reduced by twilight. For example, a night factor
            // of 1 with twilight 0.25 gives 0.75, and a nightDarkening of 0.8 then sends 0.6 as
            // the alpha.
            float night = DayCycleWindowUtil.nightFactor(configTicks) * (1.0f - DayCycleWindowUtil.twilightFactor(cfg, configTicks));
            // The sky color travels in the transform's color slot, and its fourth component holds
            // the darkening amount rather than an opacity.
            GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms().writeTransform(
                    new Matrix4f(modelView),
                    new Vector4f(skyColor.x(), skyColor.y(), skyColor.z(), night * cfg.sky.nightDarkening)
            );
            renderPass.setPipeline(RenderSystem.getCompiledPipeline(getPipeline()));
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", uniforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            // Uses the vertex count recorded by the built mesh, not the precomputed total.
            renderPass.draw(drawnVertices, 1, 0, 0);
        } finally {
            vertexBuffer.close();
            mesh.close();
            byteBuffer.close();
        }
        // This line is reached only after the draw completes; an exception thrown in the try block
        // propagates past it, so no cancel happens in that case.
        ci.cancel();
    }
}
