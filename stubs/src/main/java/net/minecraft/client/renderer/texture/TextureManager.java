// Stand-in of Minecraft's TextureManager (not the real game): handed to particle render types; the
// host has no GPU, so it holds no textures.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
