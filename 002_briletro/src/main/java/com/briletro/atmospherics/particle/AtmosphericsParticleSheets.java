/*
 * Sets up the GL state for two custom particle render types that both draw from the particle
 * texture atlas. Each begin call turns off depth writes, turns on face culling and blending, picks
 * a shader and starts a quad buffer in the particle vertex format. TRANSLUCENT uses normal alpha
 * blending with the vanilla particle shader. ADDITIVE_TRANSLUCENT adds colour onto the framebuffer
 * and uses noCutoffProgram when another part of the program has set it.
 */
package com.briletro.atmospherics.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

public final class AtmosphericsParticleSheets {
    /**
     * Read on every ADDITIVE_TRANSLUCENT.begin call rather than once, so assigning it later still
     * takes effect; while it is null the vanilla particle shader is used.
     */
    public static ShaderInstance noCutoffProgram;

    private AtmosphericsParticleSheets() {
    }

    public static final ParticleRenderType TRANSLUCENT = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tessellator, TextureManager textureManager) {
            // With depth writes off, particles drawn earlier do not block overlapping translucent
            // particles drawn after them.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "ATMOSPHERICS_TRANSLUCENT";
        }
    };

    public static final ParticleRenderType ADDITIVE_TRANSLUCENT = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tessellator, TextureManager textureManager) {
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            // Destination factor ONE adds source colour scaled by its alpha, so overlapping
            // particles brighten and an alpha of 0 adds nothing.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(noCutoffProgram != null ? () -> noCutoffProgram : GameRenderer::getParticleShader);
            return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "ATMOSPHERICS_ADDITIVE_TRANSLUCENT";
        }
    };
}
