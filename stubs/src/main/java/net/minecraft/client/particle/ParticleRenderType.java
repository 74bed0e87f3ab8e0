// Stand-in of Minecraft's ParticleRenderType (not the real game): a particle sheet, of the generation
// whose begin sets the render state and starts the sheet's batch.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);
}
