// Stand-in of Blaze3D's RenderSystem (not the real game): the host has no GPU, so the render state
// the mod sets is only recorded, for the host to read.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.Identifier;

public final class RenderSystem {
    private static boolean depthMask = true;
    private static boolean cull;
    private static boolean blend;
    private static GlStateManager.SourceFactor blendSource;
    private static GlStateManager.DestFactor blendDest;
    private static Supplier<ShaderInstance> shader;
    private static final Identifier[] SHADER_TEXTURES = new Identifier[12];
    /** Host: the pipelines whose shaders have been loaded. */
    private static final java.util.Set<String> COMPILED = new java.util.HashSet<>();

    private static final com.mojang.renderpearl.api.GpuDevice DEVICE = new com.mojang.renderpearl.api.GpuDevice();
    private static final net.minecraft.client.renderer.DynamicUniforms DYNAMIC_UNIFORMS = new net.minecraft.client.renderer.DynamicUniforms();
    private static final org.joml.Matrix4fStack MODEL_VIEW_STACK = new org.joml.Matrix4fStack(16);
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] CLEAR_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static com.mojang.blaze3d.shaders.FogShape shaderFogShape = com.mojang.blaze3d.shaders.FogShape.SPHERE;

    private RenderSystem() {
    }

    public static com.mojang.renderpearl.api.GpuDevice getDevice() {
        return DEVICE;
    }

    public static net.minecraft.client.renderer.DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    /**
     * The host has no GPU: the pipeline is its own compiled form. On its first use its two shader
     * sources are loaded, as the game loads them (assets/NAMESPACE/shaders/PATH.vsh and .fsh, from
     * the resource packs, then the mods' own resources), and a missing one is reported as an error.
     * The game's own shaders (namespace minecraft) are not in the host and count as present.
     */
    public static com.mojang.renderpearl.api.pipeline.RenderPipeline getCompiledPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) {
        if (COMPILED.add(pipeline.getLocation())) {
            loadShader(pipeline, pipeline.getVertexShader(), ".vsh");
            loadShader(pipeline, pipeline.getFragmentShader(), ".fsh");
        }
        return pipeline;
    }

    private static void loadShader(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, String shader, String extension) {
        Identifier id = Identifier.parse(shader);
        if (id.getNamespace().equals("minecraft")) {
            return;
        }
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "shaders/" + id.getPath() + extension);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (net.minecraft.client.Minecraft.getInstance().getResourceManager().getResource(file).isEmpty()
                && (loader != null ? loader : RenderSystem.class.getClassLoader()).getResource("assets/" + file.getNamespace() + "/" + file.getPath()) == null) {
            System.out.println("[render] error: pipeline " + pipeline.getLocation() + " cannot compile: shader " + file + " not found");
        }
    }

    /**
     * An empty body in this stub. The game's RenderSystem binds its shared uniforms to the pass
     * here.
     */
    public static void bindDefaultUniforms(com.mojang.renderpearl.api.commands.RenderPass renderPass) {
    }

    public static org.joml.Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static org.joml.Matrix4f getModelViewMatrixCopy() {
        return new org.joml.Matrix4f(MODEL_VIEW_STACK);
    }

    /** The older generation's fog state. */
    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        SHADER_FOG_COLOR[0] = red;
        SHADER_FOG_COLOR[1] = green;
        SHADER_FOG_COLOR[2] = blue;
        SHADER_FOG_COLOR[3] = alpha;
    }

    public static void setShaderFogColor(float red, float green, float blue) {
        setShaderFogColor(red, green, blue, 1.0F);
    }

    /**
     * Returns a copy in this stub, so writing into the array does not change the fog colour. The
     * game returns its own array.
     */
    public static float[] getShaderFogColor() {
        return SHADER_FOG_COLOR.clone();
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogShape(com.mojang.blaze3d.shaders.FogShape shape) {
        shaderFogShape = shape;
    }

    public static com.mojang.blaze3d.shaders.FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        CLEAR_COLOR[0] = red;
        CLEAR_COLOR[1] = green;
        CLEAR_COLOR[2] = blue;
        CLEAR_COLOR[3] = alpha;
    }

    /** Host: the colour the frame is cleared with. */
    public static float[] getClearColor() {
        return CLEAR_COLOR.clone();
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static void defaultBlendFunc() {
        blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    /** The shared index buffer of quads, made on first use. */
    public static final class AutoStorageIndexBuffer {
        /**
         * Only the strides are kept in this stub; no index buffer is ever made or grown.
         */
        private final int vertexStride;
        private final int indexStride;

        public AutoStorageIndexBuffer(int vertexStride, int indexStride) {
            this.vertexStride = vertexStride;
            this.indexStride = indexStride;
        }
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        blendSource = source;
        blendDest = dest;
    }

    /**
     * This stub stores the supplier and calls it only in describeState. The game's RenderSystem
     * calls the supplier at once and keeps the shader it returns.
     */
    public static void setShader(Supplier<ShaderInstance> shaderSupplier) {
        shader = shaderSupplier;
    }

    public static void setShaderTexture(int slot, Identifier texture) {
        SHADER_TEXTURES[slot] = texture;
    }

    /** Host: the recorded state, one line. */
    public static String describeState() {
        ShaderInstance current = shader == null ? null : shader.get();
        return "depthMask=" + depthMask + " cull=" + cull + " blend=" + blend + " blendFunc=" + blendSource + "," + blendDest
                + " shader=" + current + " texture0=" + SHADER_TEXTURES[0];
    }
}
