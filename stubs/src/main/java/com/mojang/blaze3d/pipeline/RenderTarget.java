// Stand-in of Minecraft's RenderTarget (not the real game): the host has no GPU, so the main target
// is a plain image of the frame's size, filled with the sky colour the host last drew.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int clearColor = 0xFF7BA4FF;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public com.mojang.renderpearl.api.textures.GpuTextureView getColorTextureView() {
        return new com.mojang.renderpearl.api.textures.GpuTextureView("color");
    }

    public com.mojang.renderpearl.api.textures.GpuTextureView getDepthTextureView() {
        return new com.mojang.renderpearl.api.textures.GpuTextureView("depth");
    }
}
