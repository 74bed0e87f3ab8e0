// Stand-in of Minecraft's ParticleRenderType (not the real game): a particle sheet, of the generation
// whose begin sets the render state and starts the sheet's batch.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    /** The game's own sheets, which the particle engine draws in its render order. */
    ParticleRenderType PARTICLE_SHEET_OPAQUE = Sheets.of("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = Sheets.of("PARTICLE_SHEET_TRANSLUCENT");

    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);

    /** Host: the game's sheets, named. */
    final class Sheets {
        private Sheets() {
        }

        static ParticleRenderType of(String name) {
            return new ParticleRenderType() {
                @Override
                public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
                    return tesselator.begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.PARTICLE);
                }

                @Override
                public String toString() {
                    return name;
                }
            };
        }
    }
}
