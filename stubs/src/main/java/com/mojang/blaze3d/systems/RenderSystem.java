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

    private RenderSystem() {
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
