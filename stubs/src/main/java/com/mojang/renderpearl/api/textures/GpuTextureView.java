// Stand-in of the render API's GpuTextureView (not the real game): a named view of a texture.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(String label) {
}
