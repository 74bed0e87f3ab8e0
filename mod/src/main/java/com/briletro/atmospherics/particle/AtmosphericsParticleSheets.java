/*
 * Defines two particle render types that set GL state and open a quad buffer before a batch of
 * particles is drawn. Both turn off depth writes, bind the particle atlas, enable culling and
 * blending, and begin QUADS in the particle vertex format. They differ only in blend function and
 * shader. ADDITIVE_TRANSLUCENT reads the shared static noCutoffProgram on each begin call and
 * falls back to the vanilla particle shader while it is null.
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
    public static ShaderInstance noCutoffProgram;
    public static final ParticleRenderType ADDITIVE_TRANSLUCENT = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            // With depth writes off, overlapping translucent quads do not hide one another through
            // the depth buffer.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            // SRC_ALPHA with ONE adds the source colour scaled by its alpha onto the existing
            // pixel. Overlapping particles therefore only brighten, and alpha 0 adds nothing.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // The null check runs inside begin, so assigning noCutoffProgram later takes effect on
            // the next batch.
            RenderSystem.setShader(
                    AtmosphericsParticleSheets.noCutoffProgram != null
                            ? () -> AtmosphericsParticleSheets.noCutoffProgram
                            : GameRenderer::getParticleShader
            );
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "ATMOSPHERICS_ADDITIVE_TRANSLUCENT";
        }
    };
    public static final ParticleRenderType TRANSLUCENT = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            // Standard alpha blending mixes the source and destination colours. For example, alpha
            // 0.25 keeps 75% of the background.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "ATMOSPHERICS_TRANSLUCENT";
        }
    };

    private AtmosphericsParticleSheets() {
    }
}
